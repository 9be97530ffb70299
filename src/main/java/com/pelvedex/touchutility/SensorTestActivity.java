/*
 * Runs a touch-sensor test through the native daemon and shows the resulting log, either straight
 * away or after a barcode has been entered. onCreate reads the ini file named by the FilePath
 * extra. With TriggerOption set to BarCode it shows an entry form and waits: a polling timer
 * starts the test when Barcode_Length is positive, and the Enter key starts it when that length is
 * zero. Otherwise onCreate calls SensorTest at once. SensorTest runs the daemon on a worker thread
 * and posts one message to handler, which builds the result screen on the UI thread or shows an
 * error and finishes. LogPath, total_result and error_msg carry the worker's results to the
 * handler.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SensorTestActivity extends Activity{
	Button back_btn;
	ProgressDialog progressDialog;
	/**
	 * Static, so the last verdict is shared by every instance of this activity; the worker sets it
	 * before posting ShowData, and the handler reads it for the text colour and the broadcast.
	 */
	static	boolean total_result = true;
	/**
	 * Message codes for handler: ShowData follows any run whose return is outside -101 to -104,
	 * the polling task sends ShowTimeOut, and the worker sends ShowErrorMsg when it throws.
	 */
	final int  ShowData = 0, 
			   ProtocolFail = 3,
			   ShowErrorMsg = 4,
			   ShowTimeOut = 5;
	String LogPath = "", ini_filepath, error_msg = "";
	TextView etrr, BarcodeTV;
	EditText BarcodeET, TimerET;
	String Barcode;
	boolean  BarCodeFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	    // getExtras() must be non-null and hold a FilePath string; every later step reads its
	    // configuration from this path.
	    ini_filepath = this.getIntent().getExtras().getString("FilePath");
        ShowLog.d("PELVEDEX","SensorTest ini file path = "+ini_filepath); 
        File ini_file = new File(ini_filepath);
        if(ini_file.exists()){
     	   IniReader reader = new IniReader(ini_filepath);
       	   if(reader.getValue("OP_Mode", "TriggerOption").equals("BarCode")){
       		    setContentView(R.layout.sensortestactivity);
       		    BarCodeFlag = true;
       		    BarcodeTV = (TextView)findViewById(R.id.BarcodeTV);
       		    BarcodeET = (EditText)findViewById(R.id.BarcodeET);
       		    TimerET = (EditText)findViewById(R.id.TimerET);
       		    // Both Report values go through Integer.parseInt, so a non-numeric value throws
       		    // NumberFormatException here.
       		    InitTimeout = Integer.parseInt(reader.getValue("Report", "Barcode_ScanInterval"));
       		    BarcodeLength = Integer.parseInt(reader.getValue("Report", "Barcode_Length"));
       		    Timeout = InitTimeout;	
       		   ShowLog.d("PELVEDEX","SensorTestActivity BarCodeFlag:"+BarCodeFlag+",Barcode_ScanInterval="+InitTimeout);
       		   TimerET.setText(Integer.toString(0)+"ms");
       		    // A positive length selects automatic start: the task first fires after 10 ms and
       		    // then every 10 ms, and the test starts once the field holds that many
       		    // non-whitespace characters. With length 0, only Enter in onKeyUp starts it.
       		    if(BarcodeLength>0){
       		    	timer.schedule(timerTaskTimeout , POLLINGTIMER , POLLINGTIMER);
       		    }
       		    BarcodeET.setOnTouchListener(new View.OnTouchListener(){
	        		public boolean onTouch(View v, MotionEvent event) 
	        		{
	        			// Switches the field to TYPE_NULL on every touch; returning false leaves
	        			// the touch to the EditText's own handling.
	        			BarcodeET.setInputType(InputType.TYPE_NULL);
	        			return false;
	        		}
       		    });
       	    }else{
       		 	SensorTest();
       	    }
        } else {
     	   ShowLog.d("PELVEDEX","ini profile don't exist, so use default data");
        }
	}
	/**
	 * Returns the file length cast to int, or -1 when f is missing or is not a regular file; a
	 * length above Integer.MAX_VALUE wraps on the cast.
	 */
	public static int getFileSize(File f){
	      int s = -1;
	      if (f.exists() && f.isFile()){
	          long fileS = f.length();
	          String fileName = f.getName();
	          s = (int)fileS;
	      }
		return s;   
	}
	public void SensorTest()
	{
	    // An indeterminate dialog that cannot be cancelled; every handler branch that ends a run
	    // dismisses it if it is still showing.
	    progressDialog=ProgressDialog.show(SensorTestActivity.this, "Info", "Testing...",true,false);
		
        new Thread()
        {
            public void run() 
            {
          	  try 
          	  {
          		   PELVEDEX.InitDevice();	
	               // Six fixed slots: unused options stay as empty strings rather than being
	               // dropped, so the daemon always receives six entries.
	               String[] argv = new String[6];
	               argv[0] = "SensorTest";
	               argv[1] = String.format("--input-file=%s", ini_filepath);
	               argv[2] = "--output-dir=/sdcard/Download";
	               argv[3] = "--force";
	               argv[4] = "";
	               argv[5] = "";
	               if(BarCodeFlag)
	            	   argv[4] = "--barcode="+Barcode;
	               ShowLog.d("PELVEDEX","String[] size"+argv.length);
	   	        if(PELVEDEX.GET_USB_DEVICE){
			           argv[5] = String.format("--interface=usb");
			        }		
	               // Blocks this worker thread until the daemon returns; 0 means pass, and any
	               // other value marks the run as failed.
	               int ret = CallShareLibrary.exeDaemonMain(argv);
	               for (int i = 0; i < argv.length; i++) 
	                   ShowLog.d("PELVEDEX","argv[" + i + "]=" + argv[i].toString());
	               ShowLog.d("PELVEDEX","SensorTest Result:"+ret);
	               total_result = true;
	               if (ret !=0){
	            	   total_result = false;
	               }
	               LogPath = CallShareLibrary.getLastSensorTestLogPath();
                   ShowLog.d("PELVEDEX","SensorTest Log Path:"+LogPath);                   
                   // The device is closed before any message is posted, so it is closed whichever
                   // branch the handler later takes.
                   PELVEDEX.CloseDevice();	
	               Message msg = new Message();
	               // these library error codes are forwarded to the handler as they are
	               switch(ret) {
	                   case -104:
	                   case -103:
	                   case -102:
	                   case -101:
	                	    msg.what = ret;	
	                	    handler.sendMessage(msg);
	                	    break;
	          		       // Every other return, failing ones included, goes to ShowData, which
	          		       // then shows FAIL because total_result is false.
	          		       default:
	        	            msg.what = ShowData;	                		                       	        	            
	                	    handler.sendMessage(msg);
	        		}
	  	      } 
	  	      catch(Exception e) {
                e.printStackTrace();
                // Kept for the handler, which appends it to the ERROR toast.
                error_msg = e.toString();
                handler.sendEmptyMessage(ShowErrorMsg);
              }	          		
            }
        }.start();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		 // Only in barcode mode; keyCode 66 is KEYCODE_ENTER. Enter is consumed even when
		 // BarcodeLength is positive, so in that case only the timer path starts the test.
		 if(BarCodeFlag){
			 ShowLog.d("PELVEDEX","keyCode Up:"+keyCode);
			 switch (keyCode) {
		        case 66:
		        	if(BarcodeLength==0){
		        		Barcode = BarcodeET.getText().toString();
		        		SensorTest();
		        	}
		        	return true;
			 }
		 }
	     return super.onKeyUp(keyCode, event);
	}
	/**
	 * Built during field initialisation on the UI thread, so it binds to the main looper; all view
	 * changes from the worker and the timer arrive here.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case ShowData:
					LinearLayout mainll = new LinearLayout(SensorTestActivity.this);
					mainll.setOrientation(LinearLayout.VERTICAL);
					mainll.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
 					
					ScrollView  sv = new ScrollView(SensorTestActivity.this);
					HorizontalScrollView hsv = new HorizontalScrollView(SensorTestActivity.this);
					
					sv.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							
					back_btn = new Button(SensorTestActivity.this);
					
					back_btn.setHeight(80);
					back_btn.setText("Back");
					back_btn.setOnClickListener(
						new View.OnClickListener()
						{
							public void onClick(View v) {
								finish();
								
							}
					});
					

					etrr=new TextView(SensorTestActivity.this);
					etrr.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT ));
					
					// Announces the verdict to other components: the value extra is 1 for pass and
					// 0 for fail.
					Intent mIntent = new Intent("com.pelvedex.touchutility.action.tp");  
					Bundle bundle = new Bundle();  
					bundle.putInt("value", (total_result?1:0));  		
					mIntent.putExtras(bundle);  
					sendBroadcast(mIntent);
					
    				FileReader file = null;
    				try {
    					file = new FileReader(LogPath);    					
    					SpannableStringBuilder valuestring = new  SpannableStringBuilder();
    					
      				    ShowLog.d("PELVEDEX","report exist, Path:"+LogPath);
      				    BufferedReader bfr = new BufferedReader(file);
    					String line = bfr.readLine();
    					
    					if (total_result)
    					{
    						valuestring.append("\t\t\tSensorTest_PASS\n\n");
    						// The span end of 18 covers the three tabs plus the 15 characters of
    						// SensorTest_PASS (or SensorTest_FAIL), leaving the two newlines
    						// unstyled.
    						valuestring.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 18,
    								            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    					}
    					else
    					{
    						valuestring.append("\t\t\tSensorTest_FAIL\n\n");
    						valuestring.setSpan(new ForegroundColorSpan(Color.RED), 0, 18,
    								            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    					}
    					valuestring.setSpan(new AbsoluteSizeSpan(100), 0, 18,
    								        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    					etrr.append(valuestring);
    					// The builder is emptied after each append, so the next spans start again
    					// at 0.
    					valuestring.delete(0, valuestring.length());

    					DisplayMetrics dm = new DisplayMetrics();  
    					getWindowManager().getDefaultDisplay().getMetrics(dm);
    					ShowLog.d("PELVEDEX","dm.widthPixels"+dm.widthPixels);
    					// Text size is the screen width divided by the smaller channel count and
    					// then by 3, in integer steps: 1080 px with 32 x and 18 y channels gives
    					// 1080/18=60, then 60/3=20.
    					int let_size = dm.widthPixels / (CallShareLibrary.info.x_ch > CallShareLibrary.info.y_ch ? 
    							                                                       CallShareLibrary.info.y_ch : CallShareLibrary.info.x_ch) / 3;
    					ShowLog.d("PELVEDEX","SensorTest Text size:"+let_size);
    					while (line != null) {
    						valuestring.append(line+"\n");
    						// Each line gets its own white and let_size spans over the whole
    						// builder, which holds only that line.
    						valuestring.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 
    								            valuestring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    						valuestring.setSpan(new AbsoluteSizeSpan(let_size), 0, 
					            valuestring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    						etrr.append(valuestring);
    						valuestring.delete(0, valuestring.length());
    						line = bfr.readLine();
    					}
    					// A horizontal scroll view nested inside a vertical one lets wide log
    					// lines scroll sideways and long logs scroll down.
    					hsv.addView(etrr);
    					sv.addView(hsv);
    					mainll.addView(back_btn);
					    mainll.addView(sv);
    				}
    				catch (IOException e) {
    					System.out.println(e);				
    				}
    				finally {
    						try {
    							file.close();
    						}
    						catch (Exception e) {}
    				}	
					
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					
					// Replaces the barcode form (or the window that has no layout yet) with the
					// back button and the log.
					SensorTestActivity.this.setContentView(mainll);
					break;
					
				case ShowErrorMsg:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "ERROR " + error_msg, Toast.LENGTH_LONG).show();
					break;
				case ShowTimeOut:
	        		// Counting runs only while the field holds text; an empty field leaves Timeout
	        		// untouched.
	        		if(BarcodeET.getText().length()>0){
	        			if(InitTimeout==Timeout){
	        				TimerET.setText(Integer.toString(Timeout)+"ms");
	        			}
	        			// Example: with InitTimeout 3000, the first tick shows 3000ms and each 10
	        			// ms tick then subtracts 10. The display refreshes at 2500, 2000 and so
	        			// on. After 300 ticks Timeout reaches 0, shows 0ms, is reset to 3000 and
	        			// the field is cleared.
	        			Timeout = Timeout - POLLINGTIMER;
	        			if(Timeout%500==0)
	        				TimerET.setText(Integer.toString(Timeout)+"ms");
	        			ShowLog.d("PELVEDEX","Timeout:"+Timeout+",Enter:"+BarcodeET.getText());
	        			// Whitespace is stripped only for the length check, and Barcode keeps the
	        			// raw text. StartTest together with cancelling the task means this starts
	        			// the test at most once per activity, even if ticks are already queued.
	        			if((BarcodeLength==(BarcodeET.getText().toString().replaceAll("\\s", "")).length())&&(!StartTest)){
			        			Barcode = BarcodeET.getText().toString();
			        			ShowLog.d("PELVEDEX","Enter Barcode:"+Barcode);
			        			StartTest = true;
			        			timerTaskTimeout.cancel();
			        			SensorTest();
	        			}
	        			if(Timeout<=0){
	        				Timeout = InitTimeout;
	        				ShowLog.d("PELVEDEX","Timeout:"+Timeout);
	        				BarcodeET.setText("");
	        			}
	        		}
					break;	
				case ProtocolFail:
	          		 if (progressDialog.isShowing())  
						progressDialog.dismiss();
	          		 Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show();
	          		 finish();
	          		 break;		     	        		 		  
	        	// These four cases match the codes the worker forwards unchanged; each one
	        	// dismisses the dialog, shows a toast and closes the activity.
	        	case -102:
	          		 if (progressDialog.isShowing())  
	          			progressDialog.dismiss();
	          		 Toast.makeText(getApplicationContext(), "Read profile is unexpected file type", Toast.LENGTH_LONG).show();
	          		 finish();
	          		 break;		     	        		 		  
	        	 	 case -101:
	       		 if (progressDialog.isShowing())  
	       			progressDialog.dismiss();
	       		 Toast.makeText(getApplicationContext(), "IC and Profile channel not match", Toast.LENGTH_LONG).show();
	       		 finish();
	       		 break;
	       	 case -103:
	       		 if (progressDialog.isShowing())  
	       			progressDialog.dismiss();
	       		 Toast.makeText(getApplicationContext(), "Transfer error", Toast.LENGTH_LONG).show();
	       		 finish();
	       		 break;	     	
	       	 case -104:
      		 if (progressDialog.isShowing())  
      			  progressDialog.dismiss();
      		 Toast.makeText(getApplicationContext(), "Test function\tdon't Support This MCU", Toast.LENGTH_LONG).show();
      		 finish();
      		 break;					   	        		 		  

	        		 		  
			}
			super.handleMessage(msg);	
		}
	};
	int Timeout;
	int InitTimeout;
	int BarcodeLength;
    Timer timer = new Timer();
    /**
     * Tick period in ms, used both as the timer's delay and period and as the Timeout decrement.
     */
    int POLLINGTIMER = 10;
    boolean StartTest = false;
    @Override
	protected void onDestroy() {
    	ShowLog.d("PELVEDEX", "SensorTestUSBActivity onDestroy()");
    	// Cancelled whenever a scan interval was read, even when BarcodeLength was 0 and the task
    	// was never scheduled; cancel on an unscheduled TimerTask just returns false.
    	if(InitTimeout>0){
    		timerTaskTimeout.cancel();        		
        }
	 	super.onDestroy();
	 	try{
	      	// Closed here whatever state the test is in; failures are only printed.
	      	PELVEDEX.CloseDevice();
	 	}
	    catch (Exception e) {
	      	e.printStackTrace();
	    }
	 	PELVEDEX.sleep(200);
	} 	
    /**
     * Runs on the Timer's own thread, so it only posts ShowTimeOut and leaves all view work to the
     * handler.
     */
    private TimerTask timerTaskTimeout = new TimerTask() {
	    public void run() {
	        Message message = new Message();
	        message.what = ShowTimeOut;
	        handler.sendMessage(message);
	    }
    };
}
