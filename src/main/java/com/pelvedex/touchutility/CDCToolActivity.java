/*
 * Shows live touch-panel readings as a colored grid on a full-screen landscape surface while a
 * background thread runs the CDC tool through CallShareLibrary.exeDaemonMain. Once the surface
 * exists, one thread launches the tool with arguments taken from the launching intent, and a
 * second thread waits for frames. Each frame comes in through receiveData, which keeps the arrays,
 * finds their min and max, and raises canDraw. The drawing thread then paints every value in a
 * cell shaded from blue (min) to yellow (max) and raises canReceive again. The two volatile flags
 * form a handshake so that only one frame is handled at a time, and isExit ends the drawing loop.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class CDCToolActivity extends Activity 
{
	/**
	 * Selects both the receiveData branch and the drawing layout; with any value other than 0 or
	 * 1, frames store nothing and only the gray background is drawn.
	 */
	static int cdcPense = 0; //0:finger,1:pen
	/**
	 * Default only; onCreate replaces it with the "Type" extra, which becomes part of the --cmd
	 * argument.
	 */
	String cdcType = "SE";
	int cdcSxd = 0;
	int cdcSyd = 0;
	int cdcFramecount = 0;
	int withoutstop = 0;
	SurfaceView surfaceview;
	SurfaceHolder surfaceholder;
	//拿到一个画布对象
	Canvas canvas;
	//声明画笔对象
	Paint paint = new Paint();
	
	//设置屏幕的宽和高
	int screenWidth,screenHeight;
	/**
	 * Row-major grid of x_ch*y_ch values, read at index x_ch*y + x.
	 */
	static int[] mc_raw = null;
	static int[] sc_x_raw = null;
    static int[] sc_y_raw = null;
	/**
	 * The 30000 entries are only a starting allocation; receiveData swaps in the arrays it is
	 * handed.
	 */
	static int[] pen_x = null;
	static int pen_x_line=0;
	static int[] pen_y = null;
	static int pen_y_line=0;
	/**
	 * canReceive is true while no frame is being drawn; canDraw is true while a stored frame waits
	 * to be drawn.
	 */
	static volatile boolean canReceive = true;
	static volatile boolean canDraw = false;
	volatile boolean isExit = false;
	/**
	 * Max starts low and min starts high so the first value replaces both; receiveData resets them
	 * on every frame.
	 */
	static int mc_raw_max = -32767;
	static int mc_raw_min = 65535;
	static int sc_x_raw_max = -32767;
    static int sc_x_raw_min = 65535;
    static int sc_y_raw_max = -32767;
    static int sc_y_raw_min = 65535;
	static int pen_x_max = -32767;
	static int pen_x_min = 65535;
	static int pen_y_max = -32767;
	static int pen_y_min = 65535;
	//颜色临时变量
	static int temp=0, temp_color=0;
	//绘制文本的大小、行、列坐标屏幕边框
	float textSize, textLenX, textLenY;
	/**
	 * The grid column and row that draw() paints next; the drawing thread sets both right before
	 * each call.
	 */
	int textLocationX, textLocationY;
	IntentFilter filter; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		filter = new IntentFilter(); 
		filter.addAction("com.pelvedex.touchutility.action.tp");
		registerReceiver(mBroadcastReceiver, filter);
		
		// Both extras must be present; a missing FrameCount reads as 0, and a missing bundle
		// throws here.
		cdcType = getIntent().getExtras().getString("Type");
		cdcFramecount = getIntent().getExtras().getInt("FrameCount");
		ShowLog.d("PELVEDEX", "cdcType = "+cdcType);
		ShowLog.d("PELVEDEX", "cdcFramecount = "+cdcFramecount);
		ShowLog.d("PELVEDEX", "cdcPense = "+cdcPense);
		//获得与设备相关的显示属性和显示界面大小
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		
	    screenWidth = size.x;
	    screenHeight = size.y;
	    ShowLog.d("PELVEDEX", "screenWidth = "+screenWidth+", screenHeight = "+screenHeight);
		// CallShareLibrary.info has to be filled before this activity starts, because its channel
		// counts size the arrays and the grid.
		mc_raw = new int[CallShareLibrary.info.x_ch*CallShareLibrary.info.y_ch];
		sc_x_raw = new int[CallShareLibrary.info.x_ch];
		sc_y_raw = new int[CallShareLibrary.info.y_ch];
		pen_x = new int[30000];
        pen_y = new int[30000];
        		
		textLenX = screenWidth - 2;
		textLenY = screenHeight - 2;

		// The extra column holds sc_y values and the extra row holds sc_x values; for example, a
		// width of 1920 with 40 channels gives 1918/41 ≈ 46.8 px per cell.
		textLenX = textLenX/(CallShareLibrary.info.x_ch+1);
		textLenY = textLenY/(CallShareLibrary.info.y_ch+1);
		
		if (CallShareLibrary.info.x_ch>CallShareLibrary.info.y_ch)//横
		{
			// The division is on ints, so 40/20 gives 2 and textSize = textLenX/1.25; any ratio of
			// 3 or more is capped at a divisor of 2.5/2.
			double temp = CallShareLibrary.info.x_ch/CallShareLibrary.info.y_ch; 
			textSize = (float)textLenX/((float)2.5/((temp>2.5)?2:(float)temp));
		}
		else
		{
			double temp = CallShareLibrary.info.y_ch/CallShareLibrary.info.x_ch; 
			textSize = (float)textLenY/((float)2.5/((temp>2.5)?2:(float)temp));
		}
		
		surfaceview = new SurfaceView(this);
		setContentView(surfaceview);
		surfaceholder = surfaceview.getHolder();
		// The drawing thread and the tool thread start only from surfaceCreated, once there is a
		// surface to lock.
		surfaceholder.addCallback(new callback());
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Key down is consumed so that back or volume never closes the screen directly; shutdown
        // happens on key up.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_BACK:
                // Event.ACTION_DOWN
                return true;
            default:
        	    break;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_BACK:
                // Event.ACTION_UP
                Message m = new Message();
                // Closing goes through the handler so that it runs on the handler's thread rather
                // than inside key dispatch.
                m.what = StopAndClose;
                handler.sendMessage(m);
                return true;
            default:
            	break;
        }
        return super.onKeyUp(keyCode, event);
    }
	
	@Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// If CloseDevice throws, unregisterReceiver is skipped and the exception is only printed.
		try 
		{	
			ShowLog.d("PELVEDEX", "CDCToolActivity onDestroy");
			PELVEDEX.CloseDevice();
			unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	final int StopAndClose=0;
    final int SystemBusy=1;	
	Handler handler = new Handler()
	{
		//主Handle
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// Setting isExit ends the drawing loop after its current pass; the tool thread
				// calls finish() once exeDaemonMain returns.
				case StopAndClose:
					PELVEDEX.CloseDevice();
					isExit = true;
					PELVEDEX.sleep(600);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	//surface生命周期
	class callback implements SurfaceHolder.Callback
	{
		//Surface大小发生改变时调用
		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
		{
			ShowLog.d("PELVEDEX", "CDCToolActivity surfaceChanged");
			
		}

		//创建Surface
		@Override
		public void surfaceCreated(SurfaceHolder arg0)
		{
			// Reset so that a recreated surface gets a drawing loop that runs.
			isExit = false;
			cdcdatathread = new cdcdata();
			cdcdatathread.start();
			
			Thread thread = new Thread(){
				public void run(){
					PELVEDEX.InitDevice();
					
					// For example, type "SE" with a frame count of 10 gives "--cmd=SE:10".
					String []argv = new String[5];
					argv[0] = "CDC";
					argv[1] = String.format("--cmd=%s:%d",cdcType,cdcFramecount);
					argv[2] = String.format("--output-dir=/sdcard/Download");
					argv[3] = String.format("--force");
					argv[4] = "";
					ShowLog.d("PELVEDEX", "String[] size"+argv.length);
					
					// When not on USB, argv[4] stays an empty string and is still passed to the
					// tool.
					if(PELVEDEX.GET_USB_DEVICE)
						argv[4] = String.format("--interface=usb");
					int  Result = 0;
					Result = CallShareLibrary.exeDaemonMain(argv);
					
					for(int i = 0;i<argv.length;i++)
					{
						ShowLog.d("PELVEDEX", "argv["+i+"]="+argv[i].toString());
					}
					ShowLog.d("PELVEDEX", "CDCTool Result = "+Result);	

					// Reached once the tool returns, whatever its result; finishing the activity
					// ends this screen.
					PELVEDEX.CloseDevice();
					finish();
				}
			};
			thread.start();
		}

		//Surface销毁
		@Override
		public void surfaceDestroyed(SurfaceHolder arg0)
		{
			ShowLog.d("PELVEDEX", "CDCToolActivity surfaceDestroyed");
			isExit = true;			
			
			// The loop tests only isExit, so join waits for any pass already in progress to
			// finish.
			cdcdatathread.interrupt();
			try 
			{
				cdcdatathread.join();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}	
		}	
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

	 	@Override
	 	public void onReceive(Context context, Intent intent) 
	 	{
	 		String action = intent.getAction();
	 		ShowLog.d("PELVEDEX", "CDCToolActivity BroadcastReceiver action is "+action);
	 		if (action.equals("com.pelvedex.touchutility.action.tp")) 
	 		{
	 			// If the extra is missing, string concatenation yields "null_001.csv".
	 			String FileName = intent.getStringExtra("save_data_path");
	 			String savePath=FileName+"_001.csv";
	 			Toast.makeText(CDCToolActivity.this, "Test save_data_path is \n"+savePath,Toast.LENGTH_SHORT).show();
			}
	 	}  
	}; 

	/**
	 * Fills the cell with a 1 px inset, then writes the value in green at its lower-left corner;
	 * it leaves the paint green, so callers set the fill color before every call.
	 */
	void draw(Canvas canvas, Paint paint, int value)
	{
		canvas.drawRect(textLocationX*textLenX + 1, textLocationY*textLenY + 1, textLocationX*textLenX + textLenX-1, textLocationY*textLenY + textLenY - 1, paint);
		paint.setColor(Color.GREEN);
		paint.setTextSize(textSize);
		canvas.drawText(Integer.toString(value), textLocationX*textLenX + 1, (textLocationY+1)*textLenY, paint);
	}

	public void receiveData(int []mc_raw_jintA,int []sc_x_raw_jintA,int []sc_y_raw_jintA,
			boolean key,int []key_mc_raw_jintA,int []key_sc_x_raw_jintA,int key_sc_y_raw_jintA,
			boolean pen,int []pen_x_jintA,int pen_x_line_jint,int []pen_y_jintA,int pen_y_line_jint)

	{
		ShowLog.d("PELVEDEX", "CDCToolActivity receiveData, , key = "+String.valueOf(key)+", pen = "+String.valueOf(pen)+", pen_x_line = "+String.valueOf(pen_x_line_jint)+", pen_y_line = "+String.valueOf(pen_y_line_jint));
		// Frames are dropped until the drawing thread is done with the previous frame and has set
		// canReceive back to true. This keeps the arrays and min/max from changing during a
		// redraw.
		if (canReceive == true)
		{
			canReceive = false;
		}
		else
		{
			ShowLog.d("PELVEDEX", "drawing, can't receive data");
			return;
		}

	 	String buf = "";
		for (int i = 0 ; i < CallShareLibrary.info.x_ch*CallShareLibrary.info.y_ch; i++)
			buf += Integer.toString(mc_raw_jintA[i]) + ",";
		ShowLog.d("PELVEDEX", "mc_raw_jintA "+buf);
		buf = "";
		for (int i = 0 ; i < CallShareLibrary.info.x_ch; i++)
			buf += Integer.toString(sc_x_raw_jintA[i]) + ",";
		ShowLog.d("PELVEDEX", "sc_x_raw_jintA "+buf);
		buf = "";
		for (int i = 0 ; i < CallShareLibrary.info.y_ch; i++)
			buf += Integer.toString(sc_y_raw_jintA[i]) + ",";
		ShowLog.d("PELVEDEX", "sc_y_raw_jintA "+buf);
		
		if (cdcPense==0)
		{
			// The arrays passed in are kept as they are, so their values must stay unchanged until
			// the frame has been drawn.
			mc_raw = mc_raw_jintA;
			sc_x_raw = sc_x_raw_jintA;
			sc_y_raw = sc_y_raw_jintA;
			mc_raw_max = -32767;
			mc_raw_min = 65535;
			sc_x_raw_max = -32767;
			sc_x_raw_min = 65535;
			sc_y_raw_max = -32767;
			sc_y_raw_min = 65535;
			//取出mc_raw_MAX/min
			for (int y = 0 ; y < CallShareLibrary.info.y_ch; y++)
			{
				for (int x = 0 ; x < CallShareLibrary.info.x_ch; x++)
				{
					if (mc_raw_max < mc_raw[CallShareLibrary.info.x_ch*y + x])
						mc_raw_max = mc_raw[CallShareLibrary.info.x_ch*y + x];
					if (mc_raw_min > mc_raw[CallShareLibrary.info.x_ch*y + x])
						mc_raw_min = mc_raw[CallShareLibrary.info.x_ch*y + x];
				}
			}
			//取出sc_x_raw_MAX/min
			for (int x = 0 ; x < CallShareLibrary.info.x_ch; x++)
			{
				if (sc_x_raw_max < sc_x_raw[x])
					sc_x_raw_max = sc_x_raw[x];
				if (sc_x_raw_min > sc_x_raw[x])
					sc_x_raw_min = sc_x_raw[x];
			}
			//取出sc_y_raw_MAX/min
			for (int y = 0 ; y < CallShareLibrary.info.y_ch; y++)
			{		
				if (sc_y_raw_max < sc_y_raw[y])
					sc_y_raw_max = sc_y_raw[y];
				if (sc_y_raw_min > sc_y_raw[y])
					sc_y_raw_min = sc_y_raw[y];
			}
		}
		else if (cdcPense==1)
		{
			pen_x = pen_x_jintA;
			pen_y = pen_y_jintA;
			pen_x_line = pen_x_line_jint;
			pen_y_line = pen_y_line_jint;
			pen_x_max = -32767;
			pen_x_min = 65535;
			pen_y_max = -32767;
			pen_y_min = 65535;
			//取出pen_X_MAX/min
			int count = 0;
			// pen_x is read as pen_x_line rows of x_ch values, so count equals y*x_ch + x.
			for(int y=0 ; y<pen_x_line; y++)
			{
				for(int x=0 ; x<CallShareLibrary.info.x_ch; x++)
				{
					if (pen_x_max < pen_x[count])
						pen_x_max = pen_x[count];
					if (pen_x_min > pen_x[count])
						pen_x_min = pen_x[count];
					ShowLog.d("PELVEDEX", "pen_x idx="+count);
					count++;
				}
			}
			//取出pen_Y_MAX/min
			int count2= 0;
			// pen_y is read as y_ch groups of pen_y_line values, so count2 equals y*pen_y_line +
			// x.
			for(int y=0 ; y<CallShareLibrary.info.y_ch; y++)
			{
				for(int x=0 ; x<pen_y_line; x++)
				{
					if (pen_y_max < pen_y[count2])
						pen_y_max = pen_y[count2];
					if (pen_y_min > pen_y[count2])
						pen_y_min = pen_y[count2];
					ShowLog.d("PELVEDEX", "pen_y idx="+count2);
					count2++;
				}
			}
		}
		// Raised last, so the drawing thread never sees a frame with its min and max half updated.
		canDraw  = true;
    }

	class cdcdata extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			// The loop polls canDraw with no wait between checks.
			while(isExit==false)
			{
				if(canDraw == true)
				{
					canDraw = false;
					try
					{
					// If lockCanvas returns null, the next call throws, and the catch still
					// reopens canReceive.
					canvas = surfaceholder.lockCanvas(new Rect(0,0,screenWidth,screenHeight));
					canvas.drawColor(Color.LTGRAY);
					if (cdcPense==0)
					{
						//显示mc
						for(int y=0 ; y<CallShareLibrary.info.y_ch; y++)
						{
							for(int x=0 ; x<CallShareLibrary.info.x_ch; x++)
							{
								// A zero range becomes 10 to avoid dividing by zero. Example: min
								// 100, max 300 and value 200 give 100*255/200 = 127, which is
								// rgb(127,127,128); the min maps to blue and the max to yellow.
								temp = Math.abs(mc_raw_max - mc_raw_min);
								if(temp == 0 )
									temp = 10;
								
								//颜色根据采样值，实时变换，采样最小值显示蓝色，最大值显示黄色
								temp_color = (mc_raw[CallShareLibrary.info.x_ch*y + x] - mc_raw_min)*255/temp;
								paint.setColor(Color.rgb(temp_color, temp_color, 255-temp_color));
								textLocationX = x;
								textLocationY = y;
								draw(canvas, paint, mc_raw[CallShareLibrary.info.x_ch*y + x]);
							}
						}
						//显示sc_x
						for(int x=0 ; x<CallShareLibrary.info.x_ch; x++)
						{
							temp = Math.abs(sc_x_raw_max - sc_x_raw_min);
							if(temp == 0 )
								temp = 10;

							temp_color = (sc_x_raw[x] - sc_x_raw_min)*255/temp;
							paint.setColor(Color.rgb(temp_color, temp_color, 255-temp_color));
							textLocationX = x;
							// sc_x values fill the extra bottom row, y_ch.
							textLocationY = CallShareLibrary.info.y_ch;
							draw(canvas, paint, sc_x_raw[x]);
						}
						
						//显示sc_y
						for(int y=0 ; y<CallShareLibrary.info.y_ch; y++)
						{
							temp = Math.abs(sc_y_raw_max - sc_y_raw_min);
							if(temp == 0 )
								temp = 10;
							
							temp_color = (sc_y_raw[y] - sc_y_raw_min)*255/temp;
							paint.setColor(Color.rgb(temp_color, temp_color, 255-temp_color));
							// sc_y values fill the extra right column, x_ch.
							textLocationX = CallShareLibrary.info.x_ch;
							textLocationY = y;
							draw(canvas, paint, sc_y_raw[y]);
						}
					}
					else if (cdcPense==1)
					{
						//绘制Pen interface
						//显示pen_x的值。				
						for(int x=0 ; x<CallShareLibrary.info.x_ch; x++)
						{
							// Row 1 carries the column index labels at 1.5× size; draw() later
							// resets the text size.
							textLocationX = x;
							textLocationY = 1;
							paint.setColor(Color.BLACK);
							paint.setTextSize(textSize*1.5f);
							canvas.drawText(Integer.toString(x), textLocationX*textLenX + 1, (textLocationY+1)*textLenY, paint);
						}
						int count = 0;
						for(int y=0 ; y<pen_x_line; y++)
						{
							for(int x=0 ; x<CallShareLibrary.info.x_ch; x++)
							{
								temp = Math.abs(pen_x_max - pen_x_min);
								if(temp == 0 )
									temp = 10;
								
								temp_color = (pen_x[count++] - pen_x_min)*255/temp;
								paint.setColor(Color.rgb(temp_color, temp_color, 255-temp_color));
								textLocationX = x;
								// Pen rows fill grid rows 2 through pen_x_line+1.
								textLocationY = y+2;
								draw(canvas, paint, pen_x[count - 1]);
							}
						}

						count = 0;
						//显示pen_y的值。
						for(int y=0 ; y<CallShareLibrary.info.y_ch; y++)
						{
							textLocationX = y;
							// The pen_y labels sit at row pen_x_line+3, which leaves one blank row
							// after the pen_x block.
							textLocationY = pen_x_line + 3;
							paint.setColor(Color.BLACK);
							paint.setTextSize(textSize*1.5f);
							canvas.drawText(Integer.toString(y), textLocationX*textLenX + 1, (textLocationY+1)*textLenY, paint);
						}						

						for(int y=0 ; y<CallShareLibrary.info.y_ch; y++)
						{
							for(int x=0 ; x<pen_y_line; x++)
							{
								temp = Math.abs(pen_y_max - pen_y_min);
								if(temp == 0 )
									temp = 10;
								
								temp_color = (pen_y[count++] - pen_y_min)*255/temp;
								paint.setColor(Color.rgb(temp_color, temp_color, 255-temp_color));
								textLocationX = y;
								// pen_y is drawn transposed: the column is the y channel and the
								// row is the sample index, starting at row pen_x_line+4.
								textLocationY = x + 4 + pen_x_line;
								draw(canvas, paint, pen_y[count - 1]);
							}
						}
					 }
						// Posting the canvas and then reopening canReceive lets the next frame in
						// only after this one is on screen.
						surfaceholder.unlockCanvasAndPost(canvas);
						canReceive = true;
					}
					catch(Exception e)
					{
						ShowLog.d("PELVEDEX", "CDC run Exception Exception = "+e.toString());
						e.printStackTrace();
						// Reopened on failure too; otherwise one bad frame would block every later
						// frame.
						canReceive = true;
					}
					
				}		
			}
			isExit = true;
		}
	}
	/**
	 * Created in surfaceCreated and joined in surfaceDestroyed.
	 */
	cdcdata cdcdatathread;
}
