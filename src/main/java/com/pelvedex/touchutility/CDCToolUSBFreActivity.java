/*
 * Runs a frequency sweep on a USB touch controller and draws one bar per frequency step, then
 * shows the three steps with the lowest values. onCreate opens the device through the shared
 * static fields on PELVEDEX, switches it to test mode, and reads the channel counts and protocol
 * version with control-transfer commands and bulk reads. It then starts a worker thread that sends
 * the sweep range and polls until the device reports ready. The worker reads the result bytes in
 * 64-byte packets and passes them one at a time to the UI-thread handler, gated by the showfreok
 * flag. Finally it picks the three smallest values, posts them for display, restores normal mode
 * and releases the connection. All frequencies are kept in tenths: the intent values are
 * multiplied by 10.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CDCToolUSBFreActivity extends Activity {
	/**
	 * Result of the last USB transfer. It is static and written by both the UI thread and the
	 * worker.
	 */
	static int ret = -1;
	/**
	 * Static buffer used both to build each outgoing command and to receive each 64-byte reply.
	 * Every command overwrites it, so reply fields must be read before the next send.
	 */
	static byte[] receivedata = new byte[256];

	/**
	 * Per-frame channel readings indexed [frame][channel], allocated by the worker as Freframe by
	 * ych.
	 */
	int RawData[][];

	
	private GraphicalView chart;
	private XYSeries series;
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer renderer;
	private Context context;
	/**
	 * Channel counts taken from bytes 8 and 9 of the resolution reply; the worker swaps them
	 * before use.
	 */
	int xch = 0, ych = 0;
	/**
	 * Bytes 4 and 5 of the protocol version reply.
	 */
	int	protocol_0 = 0, protocol_1 = 0;
	private int addX = -1;
	/**
	 * Number of sweep points. For example StartFre 30, EndFre 120 and addvalue 2 give (1200 - 300)
	 * / 2 + 1 = 451.
	 */
	int receivedata_length = 0;
	int oldMaxSize=60, newMaxSize=32;
	/**
	 * Row-major copy of RawData, with frame i and channel c at index ych * i + c.
	 */
	int [] RawData1;
	
	/**
	 * Set once the sweep finishes or a StopAndClose is handled; until then onBackPressed refuses
	 * to leave.
	 */
	boolean isExit = false;
	int screenWidth, screenHeight;
	int textLocationX, textLocationY;
	float textPointX, textPointY;


	/**
	 * Handshake flag: the worker clears it before posting showfre and the handler sets it after
	 * drawing, so at most one bar is pending at a time.
	 */
	boolean showfreok = true;
	
    /**
     * Reassembly buffer for one frame of channel bytes, so ych must stay within its 256 entries.
     */
    byte[] receivedata_again = new byte[256];
    /**
     * Sweep result bytes, sized to receivedata_length by the worker.
     */
    byte[] receivedata_again_fre = null;

	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    	// claimInterface with force set to true detaches any kernel driver holding the interface.
    	// The second interface is claimed only if it exists.
    	PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
    	PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
    	if (PELVEDEX.USB_INTERFACE1 != null)
    		PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
    	// The device is switched into test mode before any command below is sent.
    	PELVEDEX.intoTestMode();
    	ret = 1;
    	if (ret == 1)
    	{
    		DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            // The intent must carry StartFre, EndFre and addvalue. Start and end are scaled by 10
            // while addvalue is used as is, so the step is already in tenths.
            startFre = this.getIntent().getExtras().getInt("StartFre");
            endFre = this.getIntent().getExtras().getInt("EndFre");
            addvalue = this.getIntent().getExtras().getInt("addvalue");
            startFre = startFre * 10;
            endFre = endFre * 10;
            // Starts one step early because updateChart adds addvalue before plotting, so the
            // first bar lands on startFre.
            xpoint = startFre - addvalue;
            ShowLog.d("PELVEDEX", "startFre = " + startFre + "   endFre = " + endFre + "   addvalue = " + addvalue);
    		setContentView(R.layout.freactivity_main);
    		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
    		ViewGroup.LayoutParams lp =layout.getLayoutParams();
    		// Integer division comes first: a height of 1080 gives 108 * 9 = 972 pixels for the
    		// chart.
    		lp.height = screenHeight / 10 * 9;
    		layout.setLayoutParams(lp);
    		layout.invalidate();
    		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayoutvalue);
    		ViewGroup.LayoutParams lp2 =layout2.getLayoutParams();
    		lp2.height = screenHeight / 10 * 4;
    		layout2.setLayoutParams(lp2);
    		layout2.invalidate();
    		
    		context = getApplicationContext();        
    		series = new XYSeries(title);
    		mDataset = new XYMultipleSeriesDataset();
    		mDataset.addSeries(series);
    		int color = Color.GREEN;
    		PointStyle style = PointStyle.CIRCLE;
    		renderer = buildRenderer(color, style, true);
    		xpoint = startFre - addvalue;
    		// The x axis extends one step past each end so the edge bars are not cut off; the y
    		// axis is fixed at 0 to 100.
    		setChartSettings(renderer, "X","Y", startFre - addvalue, endFre + addvalue, 0, 100, Color.WHITE, Color.WHITE);
    		chart = ChartFactory.getBarChartView(context, mDataset, renderer, BarChart.Type.STACKED);
        	layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    		// Each command goes out as a class request to the interface (request type 0x21,
    		// request 9) carrying the first 5 bytes of the buffer. The reply is read from the bulk
    		// IN endpoint into the same buffer.
    		receivedata[0] = 3;
    		receivedata[1] = (byte)0xA3;
    		receivedata[2] = 1;
    		receivedata[3] = 0x0A;
    		receivedata[4] = 0x20;
    		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 5, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE
    		ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, ret = " + ret);
    		ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
    		ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, ret = " + ret);
    		xch = PELVEDEX.ByteToInt(receivedata[8]);
    		ych = PELVEDEX.ByteToInt(receivedata[9]);
    		// A value of 255 in either channel count aborts the activity.
    		if(xch == 255 || ych == 255)
    		{
    			Toast.makeText(getApplicationContext(), "xch or ych get value is 255", Toast.LENGTH_LONG).show();
    			// The abort goes through the handler instead of calling finish directly. The
    			// hasMessages check below then stops the worker from starting.
    			Message message = new Message();
    			message.what = StopAndClose;
    			handler.sendMessage(message);
    		}
    		receivedata[0] = 3;
    		receivedata[1] = (byte)0xA3;
    		receivedata[2] = 1;
    		receivedata[3] = 0x03;
    		receivedata[4] = 0x42;
    		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 5, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE
    		ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_PROTOCOL_VERSION, ret = " + ret);
    		ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
    		ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_PROTOCOL_VERSION, ret = " + ret);
    		protocol_0 = PELVEDEX.ByteToInt(receivedata[4]);
    		protocol_1 = PELVEDEX.ByteToInt(receivedata[5]);
    		// Accepts only when neither byte is 255 and protocol_0 is 2 or 3. For any other
    		// protocol_0, one of the last two clauses holds whatever protocol_1 is; for example
    		// 1,2 fails on the protocol_1 != 3 clause.
    		if(protocol_0 == 255 || protocol_1 == 255 || ((protocol_0 != 0x03) && (protocol_0 != 0x02) && (protocol_1 != 0x02)) || ((protocol_0 != 0x03) && (protocol_0 != 0x02) && (protocol_1 != 0x03)))
    		{
    			Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show();
    			Message message = new Message();
    			message.what = StopAndClose;
    			handler.sendMessage(message);    			
    		}   
    	    // The USB scan runs on this worker thread, unless a StopAndClose is already queued.
    	    // Chart and text updates go through the handler.
    	    if(!handler.hasMessages(StopAndClose))
    	    new Thread()
    	    {
    	    	// index1 also serves as the temporary for the channel swap below.
    	    	int index1 = 0,temp1 = 0,index2 = 0;
    	        public void run() 
    	        {
    	        	ShowLog.d("PELVEDEX", "ych =  "+ych +"   xch = " + xch);

    	        	// After the swap, ych holds the value read from reply byte 8 and sets how many
    	        	// channel bytes each frame carries.
    	        	index1 = ych;
    	        	ych = xch;
    	        	xch = index1; 
    	        	ShowLog.d("PELVEDEX", "2222222   ych =  "+ych +"   xch = " + xch);
    	        	float[] temp_f;
    	        	temp_f = new float[ych];
    	        	temp_f = new float[ych];
    	        	PELVEDEX.sleep(4000);
        			// stdev, xv and yv get one entry per sweep point, using the same formula as
        			// receivedata_length. When addvalue is 0 the count is twice the span, which
        			// avoids dividing by zero.
        			RawData = new int [Freframe][ych];
        			RawData1 = new int [Freframe * ych];
        			stdev = new double[addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2];
        			xv = new double[addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2];
        			yv = new double[addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2];        			
        			super.run();
        				// The CSV name sits in a PELVEDEX folder at the external storage root and
        				// carries a timestamp down to the second. mkdir creates only that single
        				// level.
        				File SDCardRoot = Environment.getExternalStorageDirectory();  
        				String path_PELVEDEX = SDCardRoot.getPath() + "/PELVEDEX";
        				File PELVEDEX_File = new File(path_PELVEDEX); 
        				if(!PELVEDEX_File.exists())
        					PELVEDEX_File.mkdir(); 
        				String fileName = SDCardRoot.getPath() + "/PELVEDEX/FreTool__";
        				SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");    
        				String    date    =    sDateFormat.format(new    java.util.Date());
        				fileName = fileName + date + ".csv";                
        				ShowLog.d("PELVEDEX", "record file name is: " + fileName);
        				fileNameSd = fileName;
        				try {		
        					SimpleDateFormat    sDateFormat1    =   new    SimpleDateFormat("yyyy_MM_dd_HH_mm_SS");  
        					String    date1    =    sDateFormat1.format(new    java.util.Date());
        					fileNameApk = "/data/data/com.pelvedex.touchutility/files/CDCTool__" + date1 + ".csv";
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				// Header block for save(2, ...). The first assignments are overwritten
        				// below, so index 3 ends up as 2 and index 0 is later replaced by the step
        				// index.
        				int [] tempx = new int[10];
        				tempx[0] = xch;
        				tempx[1] = ych;
        				tempx[2] = Freframe;
        				tempx[3] = 1;
        				tempx[4] = startFre;
        				tempx[5] = endFre;
        				tempx[6] = addvalue;

    	        		tempx[0] = xch;
    	        		tempx[1] = ych;
    	        		tempx[2] = Freframe;
    	        		tempx[3] = 2;
    	        		tempx[4] = startFre;
    	        		tempx[5] = endFre;
    	        		tempx[6] = addvalue;

						int gettemp = 0;
						ShowLog.d("PELVEDEX", "ALL\tnode ");

    	        		receivedata_length=(addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2);
    	        		ShowLog.d("PELVEDEX", "receivedata_length =  "+receivedata_length);
    	        		receivedata_again_fre = new byte[receivedata_length];

    	        		// The sweep command sends start and end as whole units (divided by 10) and
    	        		// the step as single bytes, so only the low 8 bits of each value reach the
    	        		// device. StartFre 30 is sent as 30.
    	        		receivedata[0] = 3;
    	        		receivedata[1] = (byte)0xA3;
    	        		receivedata[2] = 0x05;
    	        		receivedata[3] = 0x00;
    	        		receivedata[4] = (byte)0xF3;
    	        		receivedata[5] = 0x0F;
    	        		receivedata[6] = (byte)(startFre / 10); 
    	        		receivedata[7] = (byte)(endFre/ 10);
    	        		receivedata[8] = (byte)addvalue;

    	        		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 9, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE
    	        		ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
    	        		gettemp = 0;
    	        		// Polls every 5 ms, reading with a 50 ms timeout, until reply byte 4
    	        		// equals 0x50 or the counter passes SYSTEMBUSY_COUNT. A failed read leaves
    	        		// the query's own 0x80 in byte 4, so polling continues.
    	        		do{
    	        			PELVEDEX.sleep(5);
    	        			receivedata[0] = 3;
    	        			receivedata[1] = (byte)0xA3;
    	        			receivedata[2] = 1;
    	        			receivedata[3] = 1;
    	        			receivedata[4] = (byte)0x80;
    	        			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 5, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE
    	        			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 50);
    	        			ShowLog.d("PELVEDEX", "33333  1500\tGet PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4]+"  count = "+gettemp);
    	        			gettemp++;
    	        		}while(receivedata[4] !=0x50 && gettemp <= PELVEDEX.SYSTEMBUSY_COUNT);
    	        		// The abort is taken whenever the counter has reached SYSTEMBUSY_COUNT,
    	        		// whichever way the loop ended.
    	        		if(gettemp >= PELVEDEX.SYSTEMBUSY_COUNT)
    	        		{
    	        			// Toast needs a Looper on the calling thread; after posting the abort
    	        			// the thread returns without running the loop.
    	        			Looper.prepare();  
    	        			Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();
    						Message message = new Message();
    						message.what = StopAndClose;
    						handler.sendMessage(message);
    						return;
    	        		}

    	        		receivedata[0] = 3;
    	        		receivedata[1] = (byte)0xA3;
    	        		receivedata[2] = 1;
    	        		// Requests the point count plus 2, capped at 60. Data starts at byte 6 of
    	        		// each 64-byte packet, so each packet carries at most 58 values.
    	        		if(receivedata_length <= (64-6))
    	        			receivedata[3] = (byte)(receivedata_length + 2);
    	        		else
    	        			receivedata[3] = (byte)(64-4);
    	        		receivedata[4] = (byte)0xE4;
    	        		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 5, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE

						int index1 = 0,index3 = 0;
						// Each pass copies bytes 6 to 63 of the packet whatever ret is, until
						// enough values are gathered. 451 points take 8 reads: 7 * 58 = 406, plus
						// 45 more.
						do{
							ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 50);

							System.out.println("PELVEDEX 111111 receivedata ");
							for (index3 = 0; index3 < 64; index3++) {
								System.out.print(PELVEDEX.ByteToInt(receivedata[index3]) + ",");
							}
							System.out.println("\n");

							for(int i = 6; i < 64 && index1 < receivedata_length; i++,index1++)
    	        				receivedata_again_fre[index1] = receivedata[i];
							System.out.println("PELVEDEX 2222222222222222 receivedata_again ");
							for (index3 = 0; index3 < 64 && index3 < receivedata_length; index3++) {
								System.out.print(PELVEDEX.ByteToInt(receivedata_again_fre[index3]) + ",");
							}
							System.out.println("\n");
						}while(index1 < receivedata_length);

						System.out.println("PELVEDEX 2222222 ");
						// Values become unsigned 0 to 255 through ByteToInt; the offset of 6 only
						// mirrors the packet layout.
						for(int i = 6; i < receivedata_length + 6; i++)
    	        		{
							stdev[i-6] = PELVEDEX.ByteToInt(receivedata_again_fre[i-6]);
							System.out.print(stdev[i-6] + ",");
    	        		}
						System.out.println("\n");
        				// Waits for the handler to draw the previous bar, then puts the next value
        				// in onestdev and posts showfre. This keeps onestdev from changing before
        				// updateChart reads it.
        				for(int l = 0; l < (addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2); l++)
        				{
        					while(!showfreok)
        					{
        						PELVEDEX.sleep(5);
        					}
        					showfreok = false;
        					onestdev = stdev[l];
            				ShowLog.d("PELVEDEX", "onestdev = " + onestdev);
            				Message msg = new Message();
            				msg.what = showfre;
            				handler.sendMessage(msg);
        				}
        				Freframe = 20;
        				if(Freframe != 20)
        				{
        					// In this branch each step reads Freframe frames of ych channel bytes
        					// and saves them. It then raises the step's value to the largest
        					// per-channel deviation and draws it.
        					for (int fre = 1; fre <= (addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2) && !isExit; fre++) {        			

        						ShowLog.d("PELVEDEX", "," + "fre = " + (addvalue != 0 ? startFre + (fre-1) * addvalue : startFre + (fre-1) / 2));
        						ShowLog.d("PELVEDEX", "get all data ");
        						for (int i = 0; i < Freframe; i++) {         				

        							ShowLog.d("PELVEDEX", "FRE , Freframe i = " + i);
        							if(i == 0)
        							{
        								// Per-step commands require protocol 2 with a minor
        								// version of 3 or more, or protocol 3.
        								if(((protocol_0 == 0x02 && protocol_1 >= 0x03) || protocol_0 == 0x03 || protocol_0 == 0x03))
        								{		
        									receivedata[0] = 3;
        									receivedata[1] = (byte)0xA3;            				
        									receivedata[2] = 0x04;
        									receivedata[3] = 0x00;
        									receivedata[4] = (byte)0xF3;
        									receivedata[5] = 0x0F;
        									// Byte 6 carries the 1-based step index, not a
        									// frequency.
        									receivedata[6] = (byte)fre;
        									receivedata[7] = (byte)addvalue;
        									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 8, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE
        									ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
        								}
        								else
        								{
        									Toast.makeText(getApplicationContext(), "not support this protocol", Toast.LENGTH_LONG).show();
        									Message message = new Message();
        									message.what = StopAndClose;
        									ShowLog.d("PELVEDEX", "555 message.what = StopAndClose;");
        									handler.sendMessage(message);  						
        								}
        								gettemp = 0;
        								do{
        									PELVEDEX.sleep(5);
        									receivedata[0] = 3;
        									receivedata[1] = (byte)0xA3;
        									receivedata[2] = 1;
        									receivedata[3] = 1;
        									receivedata[4] = (byte)0x80;
        									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 5, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE
        									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 50);
        									ShowLog.d("PELVEDEX", "33333  1500  Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4]+"  count = "+gettemp);
        									gettemp++;
        								}while(receivedata[4] !=0x50 && gettemp <= PELVEDEX.SYSTEMBUSY_COUNT);
        								if(gettemp >= PELVEDEX.SYSTEMBUSY_COUNT)
        								{
        									Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();
        									Message message = new Message();
        									message.what = StopAndClose;
        									handler.sendMessage(message);  						
        								}
        							}

        							receivedata[0] = 0x03;
        							receivedata[1] = (byte)0xA3;
        							receivedata[2] = 1;
        							// Frame read length is ych plus 2, capped at 60 like the sweep
        							// read.
        							if(ych <= (64-6))
        								receivedata[3] = (byte)(ych+2);
        							else
        								receivedata[3] = (byte)(64-4);
        							receivedata[4] = (byte)0xE4;
        							// The read request is sent only before the first frame; later
        							// frames are read straight from the bulk endpoint.
        							if(i == 0)
        								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0X203, 0, receivedata, 5, 1000);// USB_TYPE_CLASS | USB_RECIP_INTERFACE

									index1 = 0;
									do{
										ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 50);
										System.out.println("PELVEDEX receivedata ");
										for (index3 = 0; index3 < 64; index3++) {
											System.out.print(PELVEDEX.ByteToInt(receivedata[index3]) + ",");
										}
										System.out.println("\n");

										for(int i1 = 6; i1 < 64 && index1 < ych; i1++,index1++)
											receivedata_again[index1] = receivedata[i1];
										System.out.println("PELVEDEX receivedata_again ");
										for (index3 = 0; index3 < 64; index3++) {
											System.out.print(PELVEDEX.ByteToInt(receivedata_again[index3]) + ",");
										}
										System.out.println("\n");
									}while(index1 < ych);

									System.out.println("PELVEDEX 2222222 ");
									for(int i1 = 6; i1 < ych + 6; i1++)
        							{
        								// Each channel byte is stored in both the 2-D and the
        								// flattened layout; RawData1 is what save(3, ...)
        								// receives.
        								RawData[i][i1-6] = PELVEDEX.ByteToInt(receivedata_again[i1-6]);
        								RawData1[ych * i + i1 - 6] = PELVEDEX.ByteToInt(receivedata_again[i1-6]);
        								System.out.print(RawData[i][i1-6] + ",");
        							}
									System.out.println("\n");
        						}//get one fre data end.
        						ShowLog.d("PELVEDEX", "get all data end fre = " + fre);
								// The header's first entry is replaced by the step index before
								// both save calls.
								tempx[0] = fre;
        						save(2, tempx, null);
        						save(3, RawData1, null);
        						this.index1 = 15;
        						index2 = 19;
        						// per channel: keep the largest standard deviation over the frames
        						for(int i=0;i<ych;i++)
        						{
        							// Population deviation, dividing by Freframe. Frames 10 and 12
        							// give a mean of 11, a variance of 1 and a deviation of 1. The
        							// entry starts at the device's sweep value, so it can only
        							// rise.
        							double sum=0;
        							for(int j=0;j<Freframe;j++)
        							{
        								sum+=(RawData[j][i]);
        							}
        							double avg = sum/Freframe;
        							sum=0;
        							for(int j=0;j<Freframe;j++)
        							{
        								sum += (RawData[j][i] - avg)*(RawData[j][i] - avg);
        							}                                        
        							if(stdev[fre-1] < (float)Math.sqrt(sum / Freframe))
        								stdev[fre-1] = (float)Math.sqrt(sum / Freframe);
        							onestdev = stdev[fre-1];
        						}
        						onestdev = onestdev;
        						ShowLog.d("PELVEDEX", "onestdev = " + onestdev);
        						Message msg = new Message();
        						msg.what = showfre;
        						handler.sendMessage(msg);
        						PELVEDEX.sleep(eachfacedeleytime);
        					}
        				}
        				// Three passes find the smallest, second-smallest and third-smallest
        				// entries, each skipping earlier picks. Strict > keeps the earliest index
        				// on ties: {5,3,3,7} gives 1, 2 and 0. Values of 65535 or more are never
        				// picked, leaving that index at 0.
        				double fre2=65535;
        				for(int i=0; i < (addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2); i++)
        				{
        					if(fre2 > stdev[i])
        					{
        						minFre_indexst = i;
        						fre2 = stdev[i];
        					}
        					ShowLog.d("PELVEDEX", "stdev = " + stdev[i]+"  fre = "+ (startFre+addvalue*i));
        				}
        				fre2=65535;
        				for(int i=0; i < (addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2); i++)
        				{
        					if(i != minFre_indexst)
        					{
        						if(fre2 > stdev[i])
        						{
        							minFre_indexnd = i;
        							fre2 = stdev[i];
        						}
        					}
        				}
        				fre2=65535;
        				for(int i=0; i < (addvalue != 0 ? (endFre - startFre) / addvalue +1 : (endFre - startFre) * 2); i++)
        				{
        					if(i != minFre_indexst && i != minFre_indexnd)
        					{
        						if(fre2 > stdev[i])
        						{
        							minFre_indexrd = i;
        							fre2 = stdev[i];
        						}
        					}
        				}
        				// The result is posted before the USB teardown. The worker releases the
        				// connection itself, and onDestroy repeats the release inside its own try
        				// block.
        				Message msg = new Message();
        				msg.what = showminvalue;
        				handler.sendMessage(msg);
        				PELVEDEX.intoNormalMode();
        				try {
        					ShowLog.d("PELVEDEX", "onDestroy");
        					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
        					if (PELVEDEX.USB_INTERFACE1 != null)
        						PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
        					PELVEDEX.USB_DEVICE_CONNECTION.close();
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				// Marks the run finished so the back key is accepted.
        				isExit = true;
    	        }
    	    }.start();  
    	}    	
    	else
    	{
    		new AlertDialog.Builder(this).setTitle("Info").setMessage("No control permission.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int witch) {
        	    	finish(); 
        	    }
    		}).show();    		
    	}
	}
    
	/**
	 * Defaults here are replaced in onCreate from the intent before any use.
	 */
	private int xpoint = 28;
	int startFre = 30, endFre = 120, addvalue = 2;
	private double addY;
	double onestdev = 0;
	/**
	 * Message codes for the handler below.
	 */
	final int StopAndClose = 0;
	final int showfre = 2;
	final int showminvalue = 3;
	int eachlinedeleytime = 1;
	/**
	 * Milliseconds the worker pauses after drawing each per-frame step.
	 */
	int eachfacedeleytime = 1;
	int timeout = 0;
	int timeoutcount = 0;
	String fileNameSd = "";
	String fileNameApk = "";
	FileOutputStream fos = null;

	private String title = "PELVEDEX Fre TOOL";
	
	/**
	 * Builds a single series renderer, matching the one series in mDataset at index 0.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3);
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, 
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		// The title arguments are overwritten further down with "Fre" and "stdev"; setXLabels(0)
		// turns off numeric x labels so only the text labels show.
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
		renderer.setGridColor(Color.GREEN);
		renderer.setXLabels(0);
		// A label slot is added at every step (every tenth when addvalue is 0), but text appears
		// only on multiples of 50 tenths. For example, 350 is shown as "35".
		for (int nom = startFre; nom <=endFre; nom += (addvalue != 0 ? addvalue : 1)) {
			if (nom % 50 == 0) {
				renderer.addTextLabel(nom, (nom / 10) + "");
			} else {
				renderer.addTextLabel(nom, "");
			}
		}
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
	double[] xv;
	double[] yv;
	double[] stdev;

	/**
	 * Adds the current onestdev value as a new bar at the next frequency and redraws the chart.
	 */
	private void updateChart(double yvalue) {      
		// Advances before plotting: with startFre 300 and addvalue 2, bars go to 300, 302 and so
		// on. With addvalue 0 every bar lands on startFre. The yvalue argument gets msg.arg1,
		// which no post sets, so the bar height comes from onestdev.
		xpoint += addvalue;
		addX = xpoint;
		addY = onestdev;
		// Remove series to be updated
		mDataset.removeSeries(series);
		// The series is rebuilt with the new point first and the old points after it. The old
		// points are copied through xv and yv, which the worker allocates before the first showfre
		// is posted.
		int length = series.getItemCount();
		ShowLog.d("PELVEDEX", "length = " + length);
		// Caps the copy at the size of xv and yv.
		if (length > (addvalue != 0 ? (endFre - startFre) / addvalue + 1 : (endFre - startFre) * 2)) {
			length = addvalue != 0 ? (endFre - startFre) / addvalue + 1 : (endFre - startFre) * 2;
		}
		for (int k = 0; k < length; k++) {
			xv[k] = series.getX(k);
			yv[k] = series.getY(k);
		}
		// Clear series for updating/moving and add new points
		series.clear();
		series.add(addX, addY);
		for (int k = 0; k < length; k++) {
			series.add(xv[k], yv[k]);
		}

		// Add updated series to dataset and refresh chart
		mDataset.addSeries(series);
		chart.invalidate();
	}
	
    /**
     * Back is ignored with a toast until isExit is set, so the sweep cannot be left halfway.
     */
    public void onBackPressed() {
    	if(isExit)
    		super.onBackPressed();
    	else
    		Toast.makeText(this, "NOT END, don't back press", Toast.LENGTH_SHORT).show();
    }
    /**
     * Restores normal mode and releases the interfaces even if the worker already did so. Any
     * exception from the repeated release is printed and ignored.
     */
    protected void onDestroy()
    {
		super.onDestroy();
		try {
			ShowLog.d("PELVEDEX", "onDestroy");
			PELVEDEX.intoNormalMode();
			PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
			if (PELVEDEX.USB_INTERFACE1 != null)
				PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
			PELVEDEX.USB_DEVICE_CONNECTION.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Native method called with 2 and the header array, then with 3 and the flattened frames; the
     * path is null in both calls.
     */
    native long save(long fd, int[] cmd, String toPath);
    /**
     * Indices into stdev of the three smallest values, shown as frequencies by the handler.
     */
    int minFre_indexst = 0, minFre_indexnd = 0, minFre_indexrd = 0;
    /**
     * Created during construction on the main thread, so its messages run there and can touch
     * views.
     */
    Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
    		case StopAndClose:
    			// Setting isExit first lets the later back press and onDestroy proceed; onDestroy
    			// then releases the USB connection.
    			isExit = true;
    			finish(); 
    			break;
    		case showfre:
    			updateChart(msg.arg1);
    			// Releases the worker's wait so it can post the next value.
    			showfreok = true;
    			break;  
    		case showminvalue:
				EditText value1 = (EditText) findViewById(R.id.editText1);
				EditText value2 = (EditText) findViewById(R.id.editText2);
				EditText value3 = (EditText) findViewById(R.id.editText3);
        		// The index is shown as an offset from startFre (kept in tenths of kHz). With StartFre
        		// 30, addvalue 2 and index 7, 300/10 plus 14 tenths gives "31.4kHZ".
        		value1.setText((startFre / 10 + (addvalue * minFre_indexst) / 10) + "." + ((addvalue * minFre_indexst) % 10) + "kHZ");
        		value2.setText((startFre / 10 + (addvalue * minFre_indexnd) / 10) + "." + ((addvalue * minFre_indexnd) % 10) + "kHZ");
        		value3.setText((startFre / 10 + (addvalue * minFre_indexrd) / 10) + "." + ((addvalue * minFre_indexrd) % 10) + "kHZ");
        		// Read-only fields, so the three results cannot be edited.
        		value1.setEnabled(false);//disable this object in layout, can not input and change
        		value2.setEnabled(false);
        		value3.setEnabled(false);
        		
        		break;
			default:
				break;
			}
    		super.handleMessage(msg);
		}	
    };
    /**
     * Frames per frequency step, used to size RawData and RawData1.
     */
    int Freframe = 20, drawNum = 0;
}
