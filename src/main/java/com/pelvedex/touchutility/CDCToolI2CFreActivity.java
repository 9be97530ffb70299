/*
 * Runs a frequency scan on the touch controller through the native command bridge, plots one
 * received value per frequency step as a bar chart, and then shows the three frequencies whose
 * values are lowest. onCreate opens the controller, switches it to test mode, and checks the
 * protocol, the kernel version and the channel counts. Any failure queues StopAndClose; otherwise
 * it starts a worker thread that sends the scan range, polls the status byte and reads the results
 * in chunks. The worker hands each value to the UI thread through the handler and the showfreok
 * flag, so the worker and the UI thread share these fields. All commands go through the static
 * receivedata buffer, and onDestroy returns the controller to normal mode and closes it.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CDCToolI2CFreActivity extends Activity{

	/**
	 * Message codes that the handler dispatches on; both threads post them.
	 */
	final int StopAndClose = 0;
	final int SystemBusy = 1;
	final int showfre = 2;
	final int showminvalue = 3;
	int eachlinedeleytime = 1;//ms
	int eachfacedeleytime = 1;//ms
	int timeout = 10;
	int timeoutcount = 0;
	int xch = 0;
	int ych = 0;
	
	int protocol_0 = 0;
	int protocol_1 = 0;
	
	/**
	 * Number of values the scan returns, N = (endFre-startFre)/addvalue+1, or (endFre-startFre)*2
	 * when addvalue is 0.
	 */
	int receivedata_length = 0;
	
	int oldMaxSize = 60;
    /**
     * Largest size of one 0x2025 read, counting its 2 leading header bytes, so each read carries
     * at most 30 values.
     */
    int newMaxSize = 32;
    
    private Context context;
    /**
     * Y value of the point that updateChart adds; it is copied from onestdev.
     */
    private double addY;
    private String title = "PELVEDEX Fre TOOL";
    private int addX = -1;
    /**
     * X position of the last plotted bar; updateChart adds addvalue to it before each new bar.
     */
    private int xpoint = 28;
    
    
    private GraphicalView chart;
    /**
     * Set when the scan ends, on close, or in onDestroy; onBackPressed only lets the user leave
     * once it is true.
     */
    boolean isExit = false;
    /**
     * Handshake flag: the worker clears it before posting a point, and the UI thread sets it again
     * after drawing, so only one point is in flight at a time.
     */
    boolean showfreok = true;
    /**
     * Scratch buffer for chunked reads; one read uses at most newMaxSize bytes of it.
     */
    byte[] receivedata_again = new byte[256];
    byte[] receivedata_again_fre = null;
    Paint paint = new Paint();
	FileOutputStream fos = null;
	String fileNameSd = "";
	String fileNameApk = "";
	
	boolean icemode_flag = false;
	boolean ice_flag = false;
	int ictype = 0;
	int chip_id_H = 0;
	int chip_id_L = 0;
	int cdcafenum = 0;
	boolean drawend = true;
	
	/**
	 * After onCreate these hold tenths of kHz, because the intent extras are multiplied by 10, and
	 * addvalue is a step in the same tenth units.
	 */
	int startFre = 30;
	int endFre = 120;
	int addvalue = 2;
	int[][] RawData;
	int[] RawData1;
	/**
	 * Holds the N values received from the scan; they are plotted in order and then searched for
	 * the three smallest.
	 */
	double[] stdev;
	/**
	 * Value passed from the worker to updateChart for the next bar.
	 */
	double onestdev = 0;
	/**
	 * Indices into stdev of the smallest, second-smallest and third-smallest values.
	 */
	int minFre_indexst = 0;
	int minFre_indexnd = 0;
	int minFre_indexrd = 0;
	

	int Freframe = 20;
	/**
	 * Scratch copies of the series points; updateChart uses them while it rebuilds the series.
	 */
	double[] xv;
	double[] yv;
	int drawNum = 0;
	
    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer renderer;
    
    int screenWidth;
	int screenHeight;
    
	SurfaceView surfaceview;
	SurfaceHolder surfaceholder;

	float textPointX = 0, textPointY = 0;
	float textSize;
	int textLocationX, textLocationY;
   
	
	/**
	 * A Handler built with no Looper argument binds to the thread that creates it, here the UI
	 * thread, so every case below may touch views. The worker reaches the UI only through these
	 * messages.
	 */
	Handler handler = new Handler() 
	{
   		  public void handleMessage(Message msg)
   		  {
   			  switch (msg.what)
   			  {
   			   case StopAndClose:
   			    {
   			    	ShowLog.d("PELVEDEX","StopAndClose CDCToolI2CFreActivity.this.finish");
   			    	isExit = true;
   			    	// Polls every 10 ms on the UI thread until drawend is true, and only then
   			    	// finishes.
   			    	while(drawend == false)
   					{
   			    		PELVEDEX.sleep(10);
   					}
   			    	finish();
   			    }
   			    break;
   			    
   			   case SystemBusy:
   			    {
   			    	ShowLog.d("PELVEDEX","SystemBusy CDCToolI2CFreActivity.this.finish");
   			    	Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();
   			    	isExit = true;
   			    	finish();
   			    }
   			    break;
   			    
   			    
   			   case showfre:
    		    {
    		    	updateChart(msg.arg1);
    				// Releases the worker, which is waiting for this flag before it posts the next
    				// value.
    				showfreok = true;
    		    }
    		    break;
    		    
    		   case showminvalue:
    		    {
    		    	EditText stdevst = (EditText)findViewById(R.id.editText1);
        			EditText stdevnd = (EditText)findViewById(R.id.editText2);
        			EditText stdevrd = (EditText)findViewById(R.id.editText3);	
        			// Turns an index into kHz text, with tenths after the dot; startFre is the
        			// extra times 10, so it has no tenths of its own. Example: startFre 300,
        			// addvalue 2, index 7 gives 14 tenths, so the text is "31.4kHZ".
        			stdevst.setText(""+(startFre/10+(addvalue*minFre_indexst)/10)+"."+(addvalue*minFre_indexst)%10+"kHZ");
        			stdevnd.setText(""+(startFre/10+(addvalue*minFre_indexnd)/10)+"."+(addvalue*minFre_indexnd)%10+"kHZ");
        			stdevrd.setText(""+(startFre/10+(addvalue*minFre_indexrd)/10)+"."+(addvalue*minFre_indexrd)%10+"kHZ");
        			stdevst.setEnabled(false);
        			stdevnd.setEnabled(false);
        			stdevrd.setEnabled(false);
    		    }
   				break;
   				}
   			   super.handleMessage(msg);
   			  }
   	};
	 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// INIT is always sent; only a 0 result from OPEN_CONTROLLER sets the static ret to 1.
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null,null); 
		if(CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null,null) == 0)
			ret = 1;
		
		if(ret == 1)
		{
			DisplayMetrics dm = new DisplayMetrics();   
	        getWindowManager().getDefaultDisplay().getMetrics(dm);   
	        screenWidth = dm.widthPixels;   
	        screenHeight = dm.heightPixels;
	        
	        ShowLog.d("PELVEDEX", "screenWidth = "+screenWidth+"  screenHeight"+screenHeight);
	        
	        Bundle bundle = this.getIntent().getExtras();  
	        // getInt returns 0 for a missing key, so a missing addvalue makes the array sizes fall
	        // back to (endFre-startFre)*2.
	        startFre = bundle.getInt("StartFre");  
	        endFre = bundle.getInt("EndFre");
	        addvalue = bundle.getInt("addvalue");
	        startFre = startFre*10;
	        endFre = endFre*10;
	        // Starts one step before startFre so that the first updateChart call places its bar at
	        // startFre.
	        xpoint = (startFre)-addvalue;
	        
	        
	        ShowLog.d("PELVEDEX","startFre = "+startFre+"   endFre = "+endFre+"   addvalue = "+addvalue);
	        
	        
			setContentView(R.layout.freactivity_main);
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout1);
			
			ViewGroup.LayoutParams lp=layout.getLayoutParams(); 
			// Integer division truncates before the scaling: a height of 720 gives a chart area of
			// 648 and a value area of 288.
			lp.height = screenHeight/10*9;                                 
			layout.setLayoutParams(lp); 
			layout.invalidate();

			LinearLayout layoutvalue = (LinearLayout)findViewById(R.id.linearLayoutvalue);
			ViewGroup.LayoutParams lpvalue = layoutvalue.getLayoutParams(); 
			lpvalue.height = screenHeight/10*4;                                 
			layoutvalue.setLayoutParams(lpvalue); 
			layoutvalue.invalidate();

			context = getApplicationContext();
			series = new XYSeries(title);
			mDataset = new XYMultipleSeriesDataset();
			mDataset.addSeries(series);

			int color = Color.GREEN;
			PointStyle style = PointStyle.CIRCLE;
			renderer = buildRenderer(color, style, true);
			xpoint = (startFre)-addvalue;
			// The x range is padded by one step on each side, and the y axis is fixed at 0 to 200.
			setChartSettings(renderer, "X","Y",startFre-addvalue, endFre+addvalue, 0, 200, Color.WHITE, Color.WHITE);

			chart = ChartFactory.getBarChartView(context, mDataset, renderer, BarChart.Type.STACKED);
			
				
			layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			
			
			
			// Interrupts stay disabled while the scan runs; the worker and onDestroy enable them
			// again. Code 0x10F4 is sent with 0x51 here, and onDestroy sends it with 0x50.
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DISABLED_IRQ, null,null);
			receivedata[0] = 0x51;
			CallShareLibrary.exeCommand(0x10F4, receivedata,null);
			PELVEDEX.sleep(100);
			
			
			if(PELVEDEX.intoTestMode() == true)
	        {
				CallShareLibrary.exeCommand(0x1042, receivedata,null);//get protocol ver
				protocol_0 = PELVEDEX.ByteToInt(receivedata[0]);
				protocol_1 = PELVEDEX.ByteToInt(receivedata[1]);
				// Taken together, the clauses accept only a protocol_0 of 0x02 or 0x03 with
				// neither byte at 255. Example: 0x02,0x03 passes; 0x01,0x02 fails the third
				// clause.
				if((protocol_0 == 255) || (protocol_1 == 255) || (((protocol_0 != 0x03) && (protocol_0 != 0x02)) && (protocol_1 != 0x02)) || (((protocol_0 != 0x03) && (protocol_0 != 0x02)) && (protocol_1 != 0x03)) )
	        	{
					Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show() ;
					
					PELVEDEX.intoNormalMode();
					Message message = new Message(); 
	            	message.what = StopAndClose; 
	            	ShowLog.d("PELVEDEX","222 message.what = StopAndClose;");
	            	// The close is queued to this thread's handler, so finish runs only after
	            	// onCreate returns; the rest of onCreate still runs, but the worker thread
	            	// is not started.
	            	handler.sendMessage(message);	        		   			    	
	        	
	        	}
				
				
				
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, receivedata,null);
				// Packs the two version bytes into one number, so version 7.0 gives 0x0700 = 1792.
				ictype = (PELVEDEX.ByteToInt(receivedata[0]) << 8) + PELVEDEX.ByteToInt(receivedata[1]);                                               
				ShowLog.d("PELVEDEX","ic type(kernel version) = "+PELVEDEX.ByteToInt(receivedata[0])+"."+PELVEDEX.ByteToInt(receivedata[1])+"  ictype "+  ictype);   
				// Versions 7.0 and 8.0 mark ICE mode; they differ only in the chip id bytes and in
				// cdcafenum (6 or 12).
				if(((receivedata[0]==0x07) && (receivedata[1]==0x00)) || ((receivedata[0]==0x08) && (receivedata[1]==0x00)) )
				{
					icemode_flag = true;
					
				}
				
				if((receivedata[0]==0x07) && (receivedata[1]==0x00))
				{
					ice_flag = true;
					chip_id_H = 0x21;
					chip_id_L = 0x15;
					cdcafenum = 6;
					
				}
				
				if((receivedata[0]==0x08) && (receivedata[1]==0x00))
				{
					ice_flag = true;
					chip_id_H = 0x21;
					chip_id_L = 0x16;
					cdcafenum = 12;
				}
				
				
				// The chip id bytes are the request parameters of GET_RESOLUTION; they stay 0
				// unless the version matched 7.0 or 8.0.
				receivedata[0] = (byte) chip_id_H; //chip type = ILI2XXX
		        receivedata[1] = (byte) chip_id_L; //chip type = ILI2XXX
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, receivedata,null);
	        	// The channel counts come from bytes 4 and 5 of the reply; a value of 255 counts
	        	// as a failed read and closes the screen.
	        	xch = PELVEDEX.ByteToInt(receivedata[4]);
	        	ych = PELVEDEX.ByteToInt(receivedata[5]);
	        	ShowLog.d("PELVEDEX","receivedata[0] "+PELVEDEX.ByteToInt(receivedata[4])+"  receivedata[1] "+PELVEDEX.ByteToInt(receivedata[5]));
	        	if((xch == 255) || (ych == 255))
	        	{
	        		Toast.makeText(getApplicationContext(), "xch or ych get value is 255", Toast.LENGTH_LONG).show();
	        		Message message = new Message(); 
	            	message.what = StopAndClose; 
	            	ShowLog.d("PELVEDEX","111 message.what = StopAndClose;");
	            	handler.sendMessage(message);	        		   			    	
	        	}
	
	    		ShowLog.d("PELVEDEX","protocol_0 = "+protocol_0+"   protocol_1 = "+protocol_1+"  ice_flag = "+ice_flag);
	    		
	        }
			else
			{
				Toast.makeText(getApplicationContext(), "Into test mode fai",Toast.LENGTH_LONG).show();
				Message message = new Message(); 
				message.what = StopAndClose; 
				ShowLog.d("PELVEDEX","333 message.what = StopAndClose;");
    			handler.sendMessage(message);
			}
			
    		// Queued messages run only after onCreate returns, so this check sees every close
    		// requested above and then skips the scan.
    		if(!handler.hasMessages(StopAndClose))
    		new Thread()
    		{int index1 = 0;int temp1 = 0 ;int index2 = 0;
    			public void run() 
    			{
        			//swap xch and ych
        			ShowLog.d("PELVEDEX","ych =  "+ych+"   xch = "+xch);
        			// Swaps the two counts, so ych ends up with the value read from reply byte 4.
        			index1 = ych;
        			ych = xch;
        			xch = index1;
        			ShowLog.d("PELVEDEX","2222222   ych =  "+ych+"   xch = "+xch);
        			
        			
            		float[] rawdatanocom = new float[ych];
            		float[] tempdata = new float[ych];
            		// Waits 4 seconds before the scan starts.
            		PELVEDEX.sleep(4000);
            		RawData = new int[Freframe][ych];
            		RawData1 = new int[Freframe*ych];
            		// Integer division drops any remainder of the range. Example: 300 to 400 with
            		// step 3 gives 100/3+1 = 34 entries, and the last frequency is 399.
            		stdev = new double[(addvalue!=0)?(((endFre-startFre)/addvalue)+1):(endFre-startFre)*2];
            		
            		xv = new double[addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2];
            		yv = new double[addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2];
            		super.run();
            		File path = Environment.getExternalStorageDirectory();  
            		
    		    	{
    		    		String path_PELVEDEX = path.getPath()+"/PELVEDEX";
    		    		File file = new File(path_PELVEDEX);
    		    		// mkdir creates only the final PELVEDEX folder under the external storage
    		    		// root.
    		    		if (!file.exists())
    		    		{
    		    		    file.mkdir();
    		    		}
    		    		
    		    		// The file name carries a timestamp down to the second.
    		    		String FileName = path.getPath()+"/PELVEDEX/FreTool__" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date())+".csv";
    		        	ShowLog.d("PELVEDEX", "record file name is: "+FileName);
    		    		fileNameSd = FileName;
    		    		String apkfiles_path = "/data/data/com.pelvedex.touchutility/files/";
		    			
		    			try {
		    				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_SS");
			           		String date = sDateFormat.format(new java.util.Date());  
			           		fileNameApk = apkfiles_path+"CDCTool__" + date + ".csv";
		    			} catch (Exception e1) {
		    				e1.printStackTrace();
		    			}
    		    	}
            		

            		// Header values for save: the channel counts, the frame count, a mode, and
            		// start, end and step; the block below sets the mode slot to 2.
            		int[] ret = new int[10];
            		ret[0] = xch;ret[1] = ych;ret[2] = Freframe;
            		ret[3] = 1;
            		ret[4] = startFre;
            		ret[5] = endFre;
            		ret[6] = addvalue;

            		

                	{
                		ret[0] = xch;ret[1] = ych;ret[2] = Freframe;
                		ret[3] = 2;
                		ret[4] = startFre;
                		ret[5] = endFre;
                		ret[6] = addvalue;

                		
            			ShowLog.d("PELVEDEX","ALL  node ");
            			
            			receivedata_length = addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2;
            			ShowLog.d("PELVEDEX", "receivedata_length =  "+receivedata_length);
            			
    			    	receivedata_again_fre = new byte[receivedata_length];
        			    // Scan request: start and end go back to whole kHz, and the step stays in
        			    // tenths. The (byte) cast keeps only the low 8 bits, so kHz values above
        			    // 255 wrap.
        			    receivedata[0] = 0x05;
        				receivedata[1] = 0x00;
        				receivedata[2] = (byte) 0xF3;
        				receivedata[3] = 0x0F; 
        				receivedata[4] = (byte) (startFre/10);
        				receivedata[5] = (byte) (endFre/10);
        				receivedata[6] = (byte) addvalue;
            
        				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata,null);//fre send packet data command
        				int count = 0;
            			// Waits 50 ms before each status read, and stops on status byte 0x50 or
            			// after SYSTEMBUSY_COUNT+1 polls.
            			do
            			{
            				PELVEDEX.sleep(50);
            				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata,null);
            				count++;
            				ShowLog.d("PELVEDEX","333333333 PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES\t"+count);
            			}while((receivedata[0] != 0x50) && (count <= PELVEDEX.SYSTEMBUSY_COUNT));
            			if(count >= PELVEDEX.SYSTEMBUSY_COUNT)
            			{
            				
            				// Toast.makeText needs a Looper on the calling thread, and this worker
            				// has none until prepare runs; prepare may run only once per thread,
            				// and the return below makes sure it does.
            				Looper.prepare();                 
        	                Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();  
            				Message message = new Message(); 
            				ShowLog.d("PELVEDEX","111 message.what = SystemBusy;");
            				message.what = SystemBusy; 
            				
	            	    	handler.sendMessage(message);
	            	    	return;
            			}
                		
                		
    			    	// Asks the controller to deliver its receive buffer, which the 0x2025
    			    	// reads below then drain.
    			    	receivedata[0] = 0x01;
    					receivedata[1] = 0x00;
    					receivedata[2] = (byte) 0xE4;
        				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata,null);//read recivebuffer command
        				
        				int unRecievedChanelNO = receivedata_length ;
    					int jj = 0;
    					int index = 0;
        				do
        				{
        					int thistimerecevieNO;
        					// Limits each read to newMaxSize-2 values. Example: 41 values are read
        					// as 30 and then 11, while 21 values fit in one read.
        					if(unRecievedChanelNO+2 > newMaxSize)
        					{
        						thistimerecevieNO = newMaxSize-2;        
        						receivedata_again[0] = (byte)newMaxSize;
        					}
        					else
        					{
        						thistimerecevieNO = unRecievedChanelNO;    
        						receivedata_again[0] = (byte)(unRecievedChanelNO+2);
        					}
        					receivedata_again[0] = 0x00;
        					// Byte 1 gives the reply length including the 2 header bytes, so the
        					// values start at index 2.
        					receivedata_again[1] = (byte)(thistimerecevieNO+2);
        					CallShareLibrary.exeCommand(0x2025, receivedata_again,null);//read recivebuffer command
    						
        					
        					for(int ii=2;ii<thistimerecevieNO+2;ii++)
        					{
        						// index runs across all chunks, so stdev is filled from 0 to N-1
        						// in arrival order.
        						stdev[index++] =PELVEDEX.ByteToInt(receivedata_again[ii]);
        						jj++;
        						
        					}
        					unRecievedChanelNO  = unRecievedChanelNO -thistimerecevieNO;
        				}while(unRecievedChanelNO > 0);
        				

            			//show the received values on the chart one by one
                		int k=0;
		            	// Interrupts are enabled again once all the scan data is in.
		            	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null,null);
		            	for(k=0;k<(addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2);k++)
		                {
		            		// Waits until the UI thread has drawn the previous bar, so onestdev is
		            		// not overwritten before updateChart reads it.
		            		while(showfreok==false){
		            			PELVEDEX.sleep(5);
		            		}
		            		// The flag is cleared before the message is posted; clearing it
		            		// afterwards could wipe out the handler's reset and stall this loop.
		            		showfreok = false;
		            		onestdev = stdev[k];
		                	Message msg = new Message();
		    			    msg.what = showfre;
		    			    handler.sendMessage(msg);
		                }
		            	
		            	{
		            		{		
			            		for(int j = 1 ; j<= (addvalue!=0?(((endFre-startFre)/addvalue)+1):(endFre-startFre)*2); j++)
		                    	{	 
			            			if(Freframe == 20)
			            				break;
			            			if(isExit == true)
			            			{
			            				j = (addvalue!=0?(((endFre-startFre)/addvalue)+1):(endFre-startFre)*2);
			            				break;
			            			}
				            		ShowLog.d("PELVEDEX",",fre = "+(addvalue!=0?(startFre+(j-1)*addvalue):(startFre+(j-1)/2)));

				            		for(int k1 = 0;k1<Freframe;k1++)
			                    	{	 
				            			if(k1 == 0)
				            			{
					            			if(((protocol_0 ==0x02) && (protocol_1 ==0x03)) || (protocol_0 ==0x03))
						            		{
					            				receivedata[1] = 0x0F;
					            				receivedata[2] = (byte) j;
					            				receivedata[3] = (byte) addvalue;
					            				CallShareLibrary.exeCommand(0x10F3, receivedata,null);
					            			}
						            		else
						            		{
						            			Toast.makeText(getApplicationContext(), "not support this protocol",Toast.LENGTH_LONG).show();
						                   	  		Message message = new Message(); 
						                      		message.what = StopAndClose; 
						                      		ShowLog.d("PELVEDEX","555 message.what = StopAndClose;");
						               	       		handler.sendMessage(message);
						            		}
					            			int count1 = 0;
					            			do
					            			{
					            				PELVEDEX.sleep(50);
				
					            				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata,null);
					            				count1++;
					            			}while((receivedata[0] != 0x50) && (count1 <= PELVEDEX.SYSTEMBUSY_COUNT));
					            			
					            			if(count1 >= PELVEDEX.SYSTEMBUSY_COUNT)
						            			{
						            				Message message = new Message(); 
						            				ShowLog.d("PELVEDEX","111 message.what = SystemBusy;");
						            				message.what = SystemBusy; 
						            				
							            	    	handler.sendMessage(message);
						            			}
				                		
						                    receivedata[0] = 0x01;
							    			receivedata[1] = 0x00;
							    			receivedata[2] = (byte) 0xE4;
				        					CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata,null);//read recivebuffer command
				            			}
				            			unRecievedChanelNO = ych;
				            			int jj1 = 0;
				            			System.out.print("PELVEDEX,");
		        						do
		        						{
		        							int thistimerecevieNO;
		        		    				if(unRecievedChanelNO+2 > newMaxSize)
		        		    				{
		        		    					thistimerecevieNO = newMaxSize-2;     
			        							receivedata_again[0] = (byte)newMaxSize;
		        		    				}
		        							else
		        							{
		        								thistimerecevieNO = unRecievedChanelNO;    
		        		    					receivedata_again[0] = (byte)(unRecievedChanelNO+2);
		        							}
		        							receivedata_again[0] = 0x00;
		        		    				receivedata_again[1] = (byte)(thistimerecevieNO+2);
		        		    				CallShareLibrary.exeCommand(0x2025, receivedata_again,null);//read recivebuffer command
		    		    					
		        		    				for(int ii=2;ii<thistimerecevieNO+2;ii++)
		        		    				{
		        		    					RawData[k1][jj1] =PELVEDEX.ByteToInt(receivedata_again[ii]);
		        		    					RawData1[ych*k1+jj1] =PELVEDEX.ByteToInt(receivedata_again[ii]);
		        		    					System.out.print(RawData[k1][jj1]+",");
		        		    					jj1++;
		        		    				}
		        		    				unRecievedChanelNO  = unRecievedChanelNO -thistimerecevieNO;
		        		    			}while(unRecievedChanelNO > 0);
		        		    			System.out.println("\n");
		        					}
				            		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null,null);
			                		
			                		ret[0] = j;
			        				save(2,ret,null); 
			        				save(3,RawData1,null); 
			        				index1 = 15;
			        				index2 = 19;
			                		
				                	for(int jjj = 0;jjj<ych;jjj++)
				                	{
				                 		
				                		double avg = 0;
				                		double total = 0;
				                		for(int i=0;i<Freframe;i++)
				        				{
				        					total+=RawData[i][jjj];
				        				}
				        				avg = total/Freframe;
				        				double v = 0;
				                		for(int i=0;i<Freframe;i++)
				        				{
				        					v+=((RawData[i][jjj]-avg)*(RawData[i][jjj]-avg));
				        				}
				                		
				                		if(stdev[j-1] < (float)Math.sqrt(v/Freframe))
					        			{
				                			
						                	stdev[j-1] = (float)Math.sqrt(v/Freframe);
					        			}
				                		
				                		onestdev = stdev[j-1];
					                	
		            				}
				                	
				                	
				                	onestdev = onestdev;
		        					
		        					Message msg = new Message();
		        				    msg.what = showfre;
		        				    handler.sendMessage(msg);
		        				    PELVEDEX.sleep(eachfacedeleytime);
				            }
		            	}
		            }
		            	
		            	// 65535 starts above any value a single byte can hold, so the first entry
		            	// always becomes the minimum. The strict comparison keeps the earliest
		            	// index on ties.
		            	double minvalue = 65535;
		            	int i=0;
		            	for(i=0;i<(addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2);i++)
	                	{	
	                		if(minvalue > (stdev[i]))
	                		{
	                			minFre_indexst = i;
	                			minvalue = stdev[i];
	                		}
	    					ShowLog.d("PELVEDEX","stdev = "+stdev[i]+"  fre = "+(startFre+addvalue*i));
	                	}
		            	
		            	// The second and third passes skip the indices already chosen. Example:
		            	// values [5,3,3,9] give indices 1, 2 and then 0. With N=1 no index passes,
		            	// and the later indices keep their old value of 0.
		            	double minvalue2 = 65535;
		            	for(i=0;i<(addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2);i++)
	                	{	
	                		if(i != minFre_indexst)
	                		{
		                		if(minvalue2 > (stdev[i]))
		                		{
		                			minFre_indexnd = i;
		                			minvalue2 = stdev[i];
		                		}
	                		}
	                	}
		            	minvalue2 = 65535;
		            	for(i=0;i<(addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2);i++)
	                	{	
	                		if((i != minFre_indexst) && (i != minFre_indexnd))
	                		{
		                		if(minvalue2 > (stdev[i]))
		                		{
		                			minFre_indexrd = i;
		                			minvalue2 = stdev[i];
		                		}
	                		}
	                	}
		            	
		            	{
		            		// The labels are filled on the UI thread once all three indices are
		            		// set.
		            		Message msg = new Message();
						    msg.what = showminvalue;
						    handler.sendMessage(msg);
		            	}
		            	
		            	// Leaves test mode and sets isExit, which allows the back button from now
		            	// on.
		            	PELVEDEX.intoNormalMode();
		            	isExit = true;
        		}
            }
        }.start();
	}		else
	{
		// Shown when the controller was not opened; the dialog cannot be cancelled, so only OK
		// closes the screen.
		new AlertDialog.Builder(this)
		.setTitle("Info")
		.setMessage("No control permission.")
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();

	}
	}
	@Override
	 public void onBackPressed() {
	  // While the scan runs, back only shows a toast, so the user cannot leave mid-transfer.
	  if (isExit)
	  {
	   super.onBackPressed();
	  }
	  else
	  {
	   Toast.makeText(this, "NOT END, don't back press", Toast.LENGTH_SHORT).show();
	  }
	 }
	 
	/**
	 * Builds a renderer with a single series style, matching the single series in mDataset.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style,
			boolean fill)
	{
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
        r.setLineWidth(3);
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	/**
	 * Configures the axes, the grid, the zoom and the bar spacing; setXLabels(0) hides the default
	 * numeric x labels, so only the text labels added below appear.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax, double yMin,
			double yMax, int axesColor, int labelsColor)
	{
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GREEN);//设置网络线颜色
		renderer.setXLabels(0);
		
		// Every step (every tenth when addvalue is 0) gets a slot, but only multiples of 50 tenths
		// (5 kHz) are labeled, in kHz.
		// Example: x = 350 shows "35".
		for(int x = startFre; x <= endFre; x+=(addvalue!=0?addvalue:1))
		{
			if(x%50==0)
			{
				renderer.addTextLabel(x, ""+x/10);
			}
			else
			{
				renderer.addTextLabel(x, "");
			}
		}

		// Asks for about 20 labels along the stdev axis.
		renderer.setYLabels(20);
		renderer.setXTitle("Fre");
		renderer.setYTitle("stdev");
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(2f);
		renderer.setShowLegend(false);

		renderer.setZoomEnabled(true);
		renderer.setZoomRate(1.1f);
		renderer.setBarSpacing(0.5);
	    renderer.setZoomButtonsVisible(true);
	}
	
	 /**
	  * Adds one bar at xpoint with height onestdev. The series is removed, rebuilt with the new
	  * point first and the old points after it, and added back. Callers must run this on the UI
	  * thread.
	  */
	 private void updateChart(double yvalue) {
		 	// Each call moves one step to the right, so the k-th call plots at
		 	// startFre+(k-1)*addvalue.
		 	xpoint += addvalue;
		 	addX = xpoint;
	        mDataset.removeSeries(series);
	        int length = series.getItemCount();
	        ShowLog.d("PELVEDEX", "length = "+length);
	        // Caps the copy at the length of xv and yv, so the copy never writes past the scratch
	        // arrays.
	        if (length > (addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2)) 
	        {
	        	length = addvalue!=0?((endFre-startFre)/addvalue+1):(endFre-startFre)*2;
	        }
	        for (int i = 0; i < length; i++) 
			 {
	            xv[i] = series.getX(i);
	            yv[i] = series.getY(i);
	        }
	        series.clear();
	        addY = onestdev;
	        series.add(addX, addY);
	        for (int k = 0; k < length; k++) 
			 {
	        	series.add(xv[k], yv[k]);
	        }
	        mDataset.addSeries(series);
	 
	        //视图更新，没有这一步，曲线不会呈现动态
	        //如果在非UI主线程中，需要调用postInvalidate()，具体参考api
	        chart.invalidate();
	    }
	
	@Override
 	protected void onDestroy() 
 	{
 		// Sets isExit, then sends ICE exit (0x2008) only for the two ICE versions. It sends the
 		// 0x50 counterpart of the onCreate 0x10F4 command, enables interrupts, and closes and
 		// exits the bridge.
 		super.onDestroy();
 		ShowLog.d("PELVEDEX","onDestroy");
 		isExit = true;
 		if(ice_flag == true)
 			CallShareLibrary.exeCommand(0x2008, null,null);
 		PELVEDEX.intoNormalMode();
		receivedata[0] = 0x50;
		CallShareLibrary.exeCommand(0x10F4, receivedata,null);
		PELVEDEX.sleep(100);
		ShowLog.d("PELVEDEX","no reset ");
		
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null,null);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null,null); 
        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null,null); 
 	}
	
	/**
	 * One static buffer serves as both request and reply for every command, so the UI thread and
	 * the worker both write to it.
	 */
	static byte[] receivedata = new byte[1024];	
	/**
	 * Static, so it keeps its value across instances; the code shown only ever sets it to 1.
	 */
	static int ret = -1;
	
	 /**
	  * Packs a 24-bit address into bytes 0 to 2 and a 32-bit value into bytes 3 to 6, low byte
	  * first, with the length in byte 7, and sends command 0x200B. The local ret hides the static
	  * one and is returned as 0.
	  */
	 int outwrite(int address, int data, int len) 
	 {
			int ret = 0;
			receivedata[0] = ((byte)((address&0x000000FF)>>0));
			receivedata[1] = ((byte)((address&0x0000FF00)>>8));
			receivedata[2] = ((byte)((address&0x00FF0000)>>16));
			receivedata[3] = ((byte)((data&0x000000FF)>>0));
			receivedata[4] = ((byte)((data&0x0000FF00)>>8));
			receivedata[5] = ((byte)((data&0x00FF0000)>>16));
			receivedata[6] = ((byte)((data&0xFF000000)>>24));
			receivedata[7] = ((byte)len);
			CallShareLibrary.exeCommand(0x200B, receivedata,null);//outwrite command
			return ret;
	 }
			
	 /**
	  * Sends the 24-bit address low byte first with command 0x200C.
	  */
	 int inwrite(int address) 
	 {
		receivedata[0] = ((byte)((address&0x000000FF)>>0));
		receivedata[1] = ((byte)((address&0x0000FF00)>>8));
		receivedata[2] = ((byte)((address&0x00FF0000)>>16));
		CallShareLibrary.exeCommand(0x200C, receivedata,null);//inwrite command
		// Builds the 32-bit reply low byte first. Example: bytes 0x78,0x56,0x34,0x12 give
		// 0x12345678.
		return PELVEDEX.ByteToInt(receivedata[0])+
			   (PELVEDEX.ByteToInt(receivedata[1])<<8)+
			   (PELVEDEX.ByteToInt(receivedata[2])<<16)+
			   (PELVEDEX.ByteToInt(receivedata[3])<<24);
	}
	
	 /**
	  * Implemented in native code; it takes a command code, an int array and a name.
	  */
	 native long save(long cmd,int[] data,String name); 
}
