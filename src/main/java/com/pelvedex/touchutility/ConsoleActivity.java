/*
 * Builds its layout in code in onCreate and opens a CSV log for appending. Pressing Send starts a
 * worker thread that parses the fields, builds the Console argv for exeDaemonMain and wraps the
 * call in InitDevice and CloseDevice. The static handler disables both buttons while a call runs,
 * re-enables them afterwards, and shows logText once receiveData posts it. Views, parsed values
 * and the log stream are static fields, so they belong to whichever instance last ran onCreate.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console that writes user-given bytes to the controller through the daemon, reads a chosen number
 * back, and logs each exchange to a CSV under external storage PELVEDEX.
 */
public class ConsoleActivity extends Activity implements View.OnClickListener {
	/**
	 * The only message code; arg1 picks the action: 0 disables the buttons, 1 enables them, and 2
	 * shows logText.
	 */
	static final int ShowStatus = 0;
	static LinearLayout mainll=null;
	static Button send_bt,back_bt;
	EditText write_et,read_len_et,run_count_et,interval_delay_et;
	static EditText read_result_et;
	static String logText="";
	/**
	 * Stays null if opening the CSV fails; the write in receiveData then throws, and the catch
	 * there swallows it.
	 */
	static FileOutputStream fos=null;
	static String write_data = "";
	/**
	 * Values parsed on the last Send; receiveData reads write_data and read_len, so a report is
	 * labelled with the most recent Send.
	 */
	static int read_len=0,run_count=0,interval_delay_time=0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		System.loadLibrary("pelvedex");
		
		mainll= new LinearLayout(this);
		mainll.setOrientation(LinearLayout.VERTICAL);
		
		//first view    write data layout
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView write_tv = new TextView(this);
		write_tv.setText("Write (Ex:0xcc,0x5a,0xa5, set cc,5a,a5)");
		write_et = new EditText(this);
		LayoutParams la = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f );
		write_et.setLayoutParams(la);
		
		TextView read_len_tv = new TextView(this);
		read_len_tv.setText("Read Length (Dec format, 0, 1, 2..)");
		read_len_et = new EditText(this);
		// Read length defaults to 2, and the filter limits input to six digits.
		read_len_et.setText("2");
		read_len_et.setInputType(InputType.TYPE_CLASS_NUMBER);
        read_len_et.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(6) });
		LayoutParams la1 = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f );
		read_len_et.setLayoutParams(la1);
		
		TextView run_count_tv = new TextView(this);
		run_count_tv.setText("Run Count (Dec format,1,2,3..)");
		run_count_et =new EditText(this);
		run_count_et.setText("1");
		// Run count and interval fields keep their defaults of 1 and 0: they are disabled and not
		// added to the layout, though onClick still parses them.
		run_count_et.setEnabled(false);
		run_count_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		run_count_et.setFilters(new InputFilter[] {
                 new InputFilter.LengthFilter(6) });
		LayoutParams la2 = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f );
		run_count_et.setLayoutParams(la2);
		
		TextView interval_delay_tv = new TextView(this);
		interval_delay_tv.setText("Interval delay time (Dec format,0,1,2..)");
		interval_delay_et = new EditText(this);
		LayoutParams la3 = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f );
		interval_delay_et.setLayoutParams(la3);
        interval_delay_et.setText("0");
        interval_delay_et.setEnabled(false);
        interval_delay_et.setInputType(InputType.TYPE_CLASS_NUMBER);
        
		LinearLayout llb = new LinearLayout(this);
		llb.setOrientation(LinearLayout.HORIZONTAL);
		
		send_bt = new Button(this);
		// Ids 0 and 1 are what onClick tests to tell Send from Back.
		send_bt.setId(0);
		send_bt.setText("Send");
		LayoutParams la4 = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f );
		send_bt.setLayoutParams(la4);
		send_bt.setOnClickListener(this);
		llb.addView(send_bt);
		
		back_bt = new Button(this);
		back_bt.setId(1);
		back_bt.setText("Back");
		LayoutParams la5 = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f );
		back_bt.setLayoutParams(la5);
		back_bt.setOnClickListener(this);
		llb.addView(back_bt);	
		
		ll.addView(write_tv);
		ll.addView(write_et);
		ll.addView(read_len_tv);
		ll.addView(read_len_et);
		ll.addView(llb);	
		
		mainll.addView(ll);
		
		//2nd view    read data layout
		ScrollView sv = new ScrollView(this);
		
		
		read_result_et = new EditText(this); 
		// Disabled so the result box is display-only.
		read_result_et.setEnabled(false);
		read_result_et.setVerticalScrollBarEnabled(true);
		
		sv.addView(read_result_et);
		mainll.addView(sv);
		setContentView(mainll);
		
		
		//  create PELVEDEX folder in sdcard
        File folder_path = new File(Environment.getExternalStorageDirectory().getPath()+"/PELVEDEX");
        
        // mkdir creates only the last folder level, and its result is not checked.
        if(folder_path.exists() == false)
        {
        	folder_path.mkdir();
        }
		
        // The name carries the current time to the second, so each start gets its own file; two
        // starts within the same second share one file, which append mode extends.
        String fileName = Environment.getExternalStorageDirectory().getPath()+"/PELVEDEX"+"/"+"Console_"+
        new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".csv";
        ShowLog.d("PELVEDEX","log file name is : " +fileName);
        
        //create a csv file.
        try
        {
        	fos= new FileOutputStream(fileName, true);
        }
        catch(Exception e)
        {
        	ShowLog.d("PELVEDEX","create log file exception");
        	e.printStackTrace();
        }
	}
	
	
	@Override
	public void onClick(View v) {
		//send command
		
		if(v.getId()==0)
		{
			// The daemon call blocks, so the work runs off the main thread; UI changes go through
			// handler or runOnUiThread.
			new Thread() {
				@Override
				public void run() {

			        // Reset before parsing so a parse failure leaves zeros rather than the
			        // previous run's values.
			        write_data="";
			        read_len=0;
			        run_count=0;
			        interval_delay_time=0;
			        String[] write_data_split;
		        	try 
		        	{
			        	write_data = write_et.getText().toString();
			        	ShowLog.d("PELVEDEX","write data = "+write_data);
			        	// Entries pass to the daemon as typed; "cc,5a,a5" gives three parts, and
			        	// empty input gives one empty part.
			        	write_data_split = write_data.split(",");
			        	ShowLog.d("PELVEDEX","write_data_split.length = "+write_data_split.length );
			        	
			        	for (int i=0;i<write_data_split.length;i++)
			        	{
					        ShowLog.d("PELVEDEX","write_data_split["+i+"] = "+write_data_split[i]);
			        	}
			        	
			        	// parseInt throws on empty or non-numeric text, which the catch below
			        	// reports as a parameter error.
			        	read_len = Integer.parseInt(read_len_et.getText().toString());
			        	ShowLog.d("PELVEDEX","read_len = "+read_len);
			        	
			        	run_count = Integer.parseInt(run_count_et.getText().toString());
			        	ShowLog.d("PELVEDEX","run_count = "+run_count);
			        	
			        	interval_delay_time = Integer.parseInt(interval_delay_et.getText().toString());
			        	ShowLog.d("PELVEDEX","interval_delay_time = "+interval_delay_time);
					} 
		        	catch (Exception e) 
					{
						// toasts must be shown from the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ConsoleActivity.this, "parameter error", Toast.LENGTH_SHORT).show();
							}
						});
						// Returns before any status message, so the buttons were never disabled
						// and need no re-enabling.
						return;
					}
	                
		        	try
		        	{
			        	Message message = new Message();
			            message.what = ShowStatus;
			            message.arg1 = 0;
			            // arg1 0 disables both buttons while the daemon call runs.
			            handler.sendMessage(message);                        
						
		                PELVEDEX.InitDevice();
							        
		        		//--------------------------------------------------------------------
		                // Build daemon arguments 
		                //--------------------------------------------------------------------
		                
		                String argv[] = 
		        		{
		        			"Console",
		        			String.format("--cmd=%d:%d:",write_data_split.length,read_len),
		        			"" 
		        		};
		                

		        		// Joins the parts with '-' after the count and read length; for example,
		        		// write "cc,5a,a5" with read length 2 gives --cmd=3:2:cc-5a-a5.
		        		for(int i=0; i<write_data_split.length; i++)
		        		{
		        			if(i>0)
		        				argv[1] += String.format("-");
		        			
		        			argv[1] += String.format("%s",write_data_split[i]);	        			
		        		}
		        		// argv[2] stays empty unless a USB device is present.
		        		if(PELVEDEX.GET_USB_DEVICE==true)
		        			argv[2] += String.format("--interface=usb");

		        		// The exit code is only logged and never shown on screen.
		        		int exe_daemon_main = CallShareLibrary.exeDaemonMain(argv);
		        		for(int i=0; i<argv.length; i++)
		        			ShowLog.d("PELVEDEX", "argv["+i+"]="+argv[i].toString());
		        		
		        		ShowLog.d("PELVEDEX","Console Result = "+exe_daemon_main);
		        		
		            	PELVEDEX.CloseDevice();
		            	
		            	Message msg = new Message();
		                msg.what = ShowStatus;
		                msg.arg1 = 1;
		                handler.sendMessage(msg);
		            }
		            catch(Exception e)
		            {
		            	e.printStackTrace();
		            	ShowLog.d("PELVEDEX","Exception Exception = "+e.toString());
		            	
		            	// Buttons are re-enabled on the error path too, so the screen stays
		            	// usable.
		            	Message msg = new Message();
		                msg.what = ShowStatus;
		                msg.arg1 = 1;
		                handler.sendMessage(msg);
		            }
		            finally 
		            {
		            	// Closes the device on every path, including when an exception is thrown.
		            	PELVEDEX.CloseDevice();
		            	
		            }
				}
			}.start();
		}
		else if(v.getId()==1)
		{
			finish();
		}
	}
   
    /**
     * Static, and acts on the static views, so it updates the views made by the latest onCreate.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
                case ShowStatus:
                    if(msg.arg1==0)
                    {
                    	send_bt.setEnabled(false);
                    	back_bt.setEnabled(false);
                    }
                    else if(msg.arg1==1)
                    {
	                    send_bt.setEnabled(true);
	                    back_bt.setEnabled(true);
                    }
                    else if(msg.arg1==2)
                    {
                    	read_result_et.setText(logText);
                    	mainll.invalidate();
                    }
                    
                    break;
          }
          super.handleMessage(msg);
        }
      };
    
    /**
     * Rebuilds logText from the last write string and the first read_len chars of Buffer as
     * unpadded hex, posts it for display and appends it to the CSV. Buffer must hold at least
     * read_len chars. For example, write "cc,5a", read_len 2 and chars 1 and 0xab give "Write
     * Data, cc,5a", then "Read Data, 0x1, 0xab, ", then a blank line.
     */
    public void receiveData(char []Buffer)  
    {
    	ShowLog.d("PELVEDEX", "ConsoleActivity receiveData");
		logText="";    
		// write data
		logText+="Write Data, "+write_data;
		if(read_len>0)
		{
			logText+="\nRead Data, ";
			for(int i=0;i<read_len;i++)
			{
				logText+="0x"+Integer.toHexString(Buffer[i])+", ";
			}
		}
		logText+="\n\n";
		Message mes =new Message();
		mes.what = ShowStatus;
		mes.arg1 = 2;
		handler.sendMessage(mes);
		
		try {
			fos.write(logText.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	
	/**
	 * Flushes and closes the CSV stream if it was opened, then closes the device.
	 */
	@Override
	protected void onDestroy() {
    	super.onDestroy();
    	
    	 if(fos!=null)
         {
    		 try
         	 {
    			 fos.flush();
    			 fos.close();
         	 } 
         	 catch (Exception e) 
    		 {
    			 e.printStackTrace();
         	 }	
         }
    	PELVEDEX.CloseDevice();
    }
}
