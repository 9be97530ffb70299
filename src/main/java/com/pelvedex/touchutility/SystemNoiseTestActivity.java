/*
 * Runs a timed intrinsic-noise test on the touch controller and shows the per-row results full
 * screen. onCreate initialises and opens the controller through CallShareLibrary, and it shows
 * SystemNoiseTestView only if the open succeeds; onDestroy resets, closes and exits the
 * controller. Inside the view, a background thread posts message codes to a Handler on the main
 * thread. Code 2 is sent once to fetch the row range and label the rows, code 1 each tick to count
 * seconds and redraw, and code 3 every 60 ticks to read results. textInfo, start, end, time and
 * display are shared between the handler and onDraw, and the test stops when a result reports
 * finished.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class SystemNoiseTestActivity extends Activity
{
    public class SystemNoiseTestView extends View
    {
		public int width;	
		public int height;
		public Bitmap bitmap,bitmapb,bitmapf,bitmapbw;
		public Bitmap bitmap18,bitmap26,bitmap31,bitmap27;
		public Paint textPaint = new Paint();
		public Paint textShowPaint = new Paint();
		public Paint textTimePaint = new Paint();
		public Paint backPaint = new Paint();
		/**
		 * start and end are the first and last row numbers the controller reports; count cycles up
		 * to 60 to pace result reads, while count1 only marks the first tick.
		 */
		public int start=0,end=0,temp_count=0,count=0,count1=0;
		/**
		 * Entries 0..10 hold row lines, 11 the continuous-point line and 12 the finished status;
		 * all stay null until message 2 arrives.
		 */
		public String[] textInfo = new String[13];
		public byte[] res = new byte[2];
		/**
		 * Result buffer: byte 0 is the finished flag, bytes 4..27 carry twelve 16-bit values.
		 */
		public byte[] res1 = new byte[32];
		public  boolean isExit=false;
		public int time=0;
		/**
		 * Stays false until message 2 fills textInfo, so onDraw never reads a null entry before
		 * then.
		 */
		public boolean display=false;
		
		public SystemNoiseTestView(Context c)
		{
			super(c);
            isExit=false;
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE); 
			Display display = wm.getDefaultDisplay(); 
			width = display.getWidth();
	        height = display.getHeight();
			count=0;
			bitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.black)).getBitmap();
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setColor(Color.YELLOW);
			textPaint.setTextSize(45);
			
			textShowPaint.setTextAlign(Paint.Align.CENTER);
			textShowPaint.setColor(Color.RED);
			textShowPaint.setTextSize(70);
		
			// Ticks once a second: first tick reads the range, every 60th tick reads the results
			Thread thread = new Thread()
			{
				@Override	
				public void run()
				{
					super.run();
					while(true&&!isExit)
					{
	                    if(isExit) break;
	                    		                    
						PELVEDEX.sleep(1000);	
						if(isDestroyed()) break;
						// count also rises on the first tick, so the first result read happens on
						// tick 60 and then every 60 ticks after that.
						count++;
						count1++;
						if(count1==1)
						{
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							continue;
						}
						else 
						{
							if(count==60)
							{
								count=0;
								Message msg = new Message();
								msg.what = 3;
								handler.sendMessage(msg);
							}
	                        // Each tick after the first sends code 1, so time grows by one per
	                        // tick; on a 60th tick, code 3 is queued just ahead of it.
	                        Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}
						
                        if(isExit) break;
					}	
				}
			};	
			thread.start();
	
		}
		@Override
		protected void onDraw(Canvas canvas)
		{
            super.onDraw(canvas);
	        
			canvas.drawBitmap(bitmap,0, 0, backPaint);
            int i;
			if(display)
			{
				// Draws rows 0 through end-start and the status rows 11 and 12, one row every
				// 50 px starting at y=100. textInfo holds 13 entries, so end-start must stay at
				// most 10. For example, start=3 and end=10 draws rows 0 to 7, 11 and 12.
				for(i=0;i<=12;i++)
					if(i<=end-start||i>10)
						canvas.drawText(textInfo[i], 50, (i+2)*50, textPaint);
	            
				textTimePaint.setTextAlign(Paint.Align.CENTER);
				textTimePaint.setColor(Color.GREEN);
				textTimePaint.setTextSize(45);
				// Time sits at y=750, one row below status row 12 at y=700.
				canvas.drawText(("Time : "+Integer.toString(time)),width/2,50*15,textTimePaint);
	            
				canvas.drawText("Don't Touch!",width/2,50*17,textShowPaint);
	
			}	
		}

		/**
		 * Handler() binds to the looper of the thread that builds the view, here the main thread
		 * from onCreate, so invalidate() is allowed in every case. Field initializers run before
		 * the constructor body, so the handler exists before the thread starts.
		 */
		public Handler handler = new Handler() 
		{
	        public void handleMessage(Message msg) 
	        {
	            int i;
				
							
				switch (msg.what) 
	            {	            
					case 1:
					{
						time++;
						invalidate();
						break;
					}	
					
					case 2:
					{			
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_START_IntrinsicNoise, res, null);
						start=PELVEDEX.ByteToInt(res[0]);
						end=PELVEDEX.ByteToInt(res[1]);
						// Labels rows start..end in order; with start=3 and end=10, textInfo[0]
						// becomes "3 : " and textInfo[7] becomes "10 : ".
						for(i=start;i<=end;i++)
							textInfo[i-start]=Integer.toString(i)+" : ";
						
						textInfo[11]="Continuous Point : ";
						textInfo[12]="Finished ? No";
			
						display=true;
						invalidate();
						break;			
					}
					
					case 3:
					{	
										
						textPaint.setTextAlign(Paint.Align.LEFT);
						textPaint.setColor(Color.YELLOW);
						textPaint.setTextSize(45);
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_IntrinsicNoise_RESULT, res1, null);
						// Little-endian 16-bit values starting at byte 4
						for(i=4;i<=26;i+=2)
						{
							// Twelve passes fill indices 0..11. With start=3, i=6 writes
							// textInfo[1] as "4 : " plus res1[7]*256+res1[6]. Index 11 is then
							// replaced below, using the same bytes 26 and 27 under its own label.
							textInfo[(i-4)/2]=	Integer.toString(start+(i-4)/2)+" : "+Integer.toString((PELVEDEX.ByteToInt(res1[i+1])*256+PELVEDEX.ByteToInt(res1[i])));
						}
						textInfo[11]="Continuous Point : "+Integer.toString(PELVEDEX.ByteToInt(res1[27])*256+PELVEDEX.ByteToInt(res1[26]));
						// If the flag is neither 0 nor 1, textInfo still changes but nothing
						// redraws here; the next code-1 tick repaints.
						if(res1[0]==0)
						{
							textInfo[12]="Finished ? No";
							invalidate();
						}
						if(res1[0]==1)
						{
							textInfo[12]="Finished ? Yes";
							// Stopping the tick thread freezes time. onDestroy sends another
							// software reset when the screen closes.
							isExit=true;
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SOFTWARE_RESET, null, null);
							PELVEDEX.sleep(100);
							isExit=true;
							invalidate();
						}							
	
						break;			
					}	
	
				}				
				
				
	            super.handleMessage(msg);
	        }			
		};
		
    }


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
		
		// A return of 0 from OPEN_CONTROLLER counts as success, and the controller is reset before
		// the test view starts polling it.
		if(0 == CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null))
		{
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SOFTWARE_RESET, null, null);
			setContentView(new SystemNoiseTestView(this));
		}
		else    
	    {
			Toast.makeText(this, "Permission denied or I2C/USB address is used by another process/driver", Toast.LENGTH_LONG).show();
			finish();
	    }
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown runs in reverse order of onCreate: reset, close, then exit.
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SOFTWARE_RESET, null, null);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
	}
    
}
