/*
 * Runs a touch-panel test. It opens the controller through CallShareLibrary, then repeatedly reads
 * one byte per grid cell and paints every cell colored by the highest value seen so far. Twenty
 * target cells turn green and set a sticky flag once their peak reaches topLevel: a 2x2 block in
 * each corner and four in the middle. All other cells are shaded by their peak. A background
 * thread posts a message to the view's handler at a fixed interval, and the handler invalidates
 * the view, so onDraw repeats the read-and-paint pass until all twenty flags are set and PASS is
 * drawn.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public  class AirGapVariationTestActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Initialization runs before the open attempt. Only a return of 0 from the open leads to
		// the test view; any other value shows the toast and ends the activity.
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
		
		if(CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null)==0)
		{
			setContentView(new AirGapVariationTestView(this));
		}
		else
		{
			Toast.makeText(this, "Permission denied or I2C/USB address is used by another process/driver", Toast.LENGTH_LONG).show();
			this.finish();
		}	
	}	
	
	protected void onDestroy()
	{
		super.onDestroy();
		// Close, then exit, in the reverse order of init and open in onCreate; this also runs
		// after an open that failed and called finish.
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
	}
	
	public class AirGapVariationTestView extends View
	{
		/**
		 * Buffer for one row read. Byte 0 is set to the requested count before each read, and cell
		 * values are read from index 2 on, so index 2+x stays inside the 256 bytes only while xch
		 * is at most 254.
		 */
		private byte[] channelData = new byte[256];
		private int viewWidth = 0;
		private int viewHeight = 0;
		private int xch = 0, ych =0;
		private boolean threadExit = false;
		private  Paint paint = new Paint();
		/**
		 * Shared six-byte reply buffer: the resolution call leaves the grid size in bytes 4 and 5,
		 * and the ready poll in onDraw reads its flag from byte 0.
		 */
		private byte[] receivrData = new byte[6];
		
		/**
		 * Peak a target cell must reach, inclusive, to turn green; a peak of 25 passes and 24
		 * stays red.
		 */
		public int topLevel =25;
		/**
		 * Per-cell peak indexed [x][y] and kept across frames; -1 marks a cell with no reading
		 * yet, so the first value read, even 0, replaces it.
		 */
		private int [][]  maxData;
		/**
		 * Twenty pass flags, one per target cell; they are only ever set to true, so a cell stays
		 * passed even if its later readings drop.
		 */
		public boolean check1 = false;
		public boolean check2 = false;
		public boolean check3 = false;
		public boolean check4 = false;
		public boolean check5 = false;
		public boolean check12 = false;
		public boolean check22 = false;
		public boolean check32 = false;
		public boolean check42 = false;
		public boolean check52 = false;
		public boolean check13 = false;
		public boolean check23 = false;
		public boolean check33 = false;
		public boolean check43 = false;
		public boolean check53 = false;
		public boolean check14 = false;
		public boolean check24 = false;
		public boolean check34 = false;
		public boolean check44 = false;
		public boolean check54 = false;
		
		/*When the value is greater than the set value will be a green box variety*/
	
		public AirGapVariationTestView(Context context) 
		{
			super(context);
			
			// Cell sizes come from the full display size, not from the view's measured size.
			WindowManager wm = (WindowManager) context.getSystemService("window");
			Display display = wm.getDefaultDisplay();
			viewWidth = display.getWidth();
			viewHeight = display.getHeight();
			
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, receivrData, null);
			// xch counts cells along the display height and ych along its width, as the drawing in
			// onDraw shows.
			xch = PELVEDEX.ByteToInt(receivrData[4]);
			ych = PELVEDEX.ByteToInt(receivrData[5]);
			CallShareLibrary.exeCommand(4306L, null, null);
			
			// The twenty target positions in onDraw are distinct only when both dimensions are
			// large enough; with xch of 3, x==1 is caught by the check12 branch before the xch-2
			// branch, so check2 is never set and PASS cannot appear.
			maxData = new int[xch][ych];
			
			/*reset maxData[x][y] to -1*/
			for(int a = 0; a < xch; a++)
			{
				for(int b = 0; b < ych; b++)
				{
					maxData[a][b]=-1;
				}
			}
			
			//1. send the refresh message every 30 ms,
			//2. the handler redraws the window until check1...check54 are all done
			Thread mthread = new Thread()
			{
				public void run() 
				{
					super.run();
					// threadExit is set only when the test passes, so invalidate messages go out
					// every 30 ms until then, or until the activity is destroyed.
					while(threadExit==false && !isDestroyed())
					{
						PELVEDEX.sleep(30);
						
						// Only message code 1 is handled, and the handler decides whether to
						// redraw, so this thread never touches the view itself.
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				}		
			};
			mthread.start();
		}
		
		protected void onDraw(Canvas c)
		{
			super.onDraw(c);
		
			int x, y;
			int value = 0;
			// fXVal is the cell height, with x counted up from the bottom, and fYVal the cell
			// width, with y counted left from the right edge; a 1282-pixel width with ych of 10
			// gives cells 128 pixels wide.
			float fXVal = (float)(viewHeight-1-1)/xch;
			float fYVal = (float)(viewWidth-1-1)/ych;			
			
			while(true)
			{
				/*The information has been enter to buffer*/
				CallShareLibrary.exeCommand(4307L, receivrData, null);				
				// Polls until the controller's ready flag in byte 0 is 1, pausing between tries;
				// this loop runs inside onDraw, so the frame is not drawn until the flag appears.
				if(receivrData[0]==1)
				{
					break;
				}
				PELVEDEX.sleep(100);				
			}
			
			for(y=0; y<ych; y++)
			{
				// Each row read asks for xch+2 bytes; the value for cell x sits at index 2+x.
				channelData[0] = (byte)(xch+2);
				CallShareLibrary.exeCommand(4308L, channelData, null);
				
				for(x=0; x<xch; x++)
				{
					value = PELVEDEX.ByteToInt(channelData[2+x]);
						
					// Keeps the running peak, so a cell's color and label never fall back after a
					// brief touch.
					if(value>maxData[x][y])
					{
						maxData[x][y]=value;
					}
										
					// Target cells are tested in this order and the first match wins, so positions
					// that coincide on a small grid go to the earlier flag.
					if(y==0 & x==(0))
					{
						//Left Below
						
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check1 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==0 & x==(1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check12 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==1 & x==(0))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check13 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==1 & x==(1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check14 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					//Rignt Below
					
					else if(y==0 & x==(xch-2))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check2 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==0 & x==(xch-1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check22 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==1 & x==(xch-2))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check23 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==1 & x==(xch-1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check24 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					//Left Up
					
					else if(y==(ych-2) & x==(0))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check3 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					else if(y==(ych-2) & x==(1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check32 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==(ych-1) & x==(0))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check33 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					else if(y==(ych-1) & x==(1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check34 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					//Right Up										
					
					else if(y==(ych-2) & x==(xch-2))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check4 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					else if(y==(ych-2) & x==(xch-1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check42 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==(ych-1) & x==(xch-2))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check43 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					else if(y==(ych-1) & x==(xch-1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check44 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					//Cent Big									
					
					else if(y==(ych/2+1) & x==(xch/2-1) )
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check5 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					else if(y==(ych/2+1) & x==(xch/2))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check52 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}
					
					else if(y==(ych/2) & x==(xch/2-1))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check53 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}					
					
					else if(y==(ych/2) & x==(xch/2))
					{
						if(maxData[x][y]>=topLevel)
						{
							paint.setColor(Color.GREEN);
							check54 = true;
						}
						else
						{
							paint.setColor(Color.RED);
						}											
					}

					else
					{					
						// Non-target cells are shaded from black at a peak of 0 up to full green
						// at 255.
						paint.setColor(Color.rgb(0, maxData[x][y], 0));
					}
					
					if(y == (ych-1) && x ==0)
					{
						// After the color is chosen, cell (0, ych-1) has its stored peak replaced
						// by the integer average of cell (1, ych-1), which still holds last
						// frame's value because x=1 is read later in this row, and cell (0, ych-2)
						// from the previous row; peaks of 30 and 41 give 35.
						maxData[x][y]=(maxData[x+1][ych-1]+maxData[x][ych-1-1])/2;
					}
					
					// Each rectangle is inset one pixel on every side; with viewWidth 1282 and
					// fYVal 128, the cell for y=0 spans 1154 to 1280 horizontally.
					c.drawRect(viewWidth-1-(y*fYVal+1), viewHeight-1-(x*fXVal+1), viewWidth-1-(y*fYVal+fYVal-1), viewHeight-1-(x*fXVal+fXVal-1), paint);
					
					/*update & show the maxData[x][y] on the view*/
					paint.setColor(Color.rgb(255, 255, 0));
					paint.setTextSize(20);
					// The yellow label with the stored peak goes near the cell's lower-right
					// corner, offset 35 pixels left and 16 up from the cell edge.
					c.drawText(Integer.toString(maxData[x][y]), viewWidth-(y*fYVal)-15-20, viewHeight-(x*fXVal)-1-15, paint);
					
					// threadExit is set only by an earlier frame that passed, so a later redraw
					// stops after its first cell.
					if(threadExit == true)
					{
						break;
					}
				}
				
				if(threadExit == true)
				{
					break;
				}
				
				PELVEDEX.sleep(1);
			}
			
			// Only when all twenty flags are set is threadExit raised, which ends the refresh
			// thread's loop, and PASS is centered over the grid.
			if(check1&check12&check13&check14&check2&check22&check23&check24&check3&check32&check33&check34&check4&check42&check43&check44&check5&check52&check53&check54)
			{
				threadExit = true;
				paint.setColor(Color.GREEN);
				paint.setTextSize(150);
				paint.setTextScaleX(1);		
				paint.setTextAlign(Paint.Align.CENTER);
				c.drawText("PASS", viewWidth/2, viewHeight/2, paint);			
			}
		}
		
		public Handler handler = new Handler()
		{			
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 1:
						// A redraw is requested only while some flag is still false, so no further
						// frames are requested once the test has passed.
						if(!(check1&check12&check13&check14&check2&check22&check23&check24&check3&check32&check33&check34&check4&check42&check43&check44&check5&check52&check53&check54))
						{
						      invalidate();
						}					
					        break;					
				}				
				super.handleMessage(msg);
			}
		};
	}	
}
