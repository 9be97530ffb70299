package com.pelvedex.touchutility;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

// Shows the CDC data of the touch controller read over USB
public class CDCToolUSBActivity extends Activity
{
	// result of the last USB transfer
	static int ret = -1;
	// USB command / response buffer
	static byte[] receivedata = new byte[256];
	// channel count on x
	int xch;
	
	// channel count on y
	int ych;
	int eachfacedeleytime;

	/**
	 * protocol_0 and protocol_1 pick the command set in the non-MMP path: (2,1), (2,2), (2, 3 or
	 * more) or 3.
	 */
	int protocol_0;
	int protocol_1;

	/**
	 * cdcMethod picks the read branch. PELVEDEX.SHORTMETHOD takes the short path, and 0 is the frame
	 * mode.
	 */
	int cdcMethod;
	int cdcType;
	int cdcFormat;
	// switch the device into test mode for every frame
	boolean test_and_nottest;

	/**
	 * These are the MMP region width and height, each a 16-bit value split into bytes: L + H*256.
	 */
	byte Region_Width_L;
	byte Region_Width_H;
	byte Region_Height_L;
	byte Region_Height_H;
	
	boolean isConnect;
	
	boolean wifi_tool;
	//coordinate
	int textLocationX;
	int textLocationY;
	/**
	 * These are the cell width and height in pixels for the streaming draw.
	 */
	float textPointX;
	float textPointY;
	boolean cdcGetSelf;
	/**
	 * This is the number of bytes per sample in the ic_2510 path: 2 for 16-bit samples, otherwise
	 * 1.
	 */
	int cdcFormat_bit;
	// second response buffer for long reads
	byte[] receivedata_again;
	
	int[] xdata_array;

	int[] x2data_array;
	
	int[] ydata_array;

	int[] y2data_array;
	
	byte[] receivedata_mmp;
	

	int flagout;
	/**
	 * These frame arrays are written alternately according to frame parity; the layouts are
	 * described where they are filled.
	 */
	int[] oddRawDataint;
	int[] evenRawDataint;
	int[] oddRawDataint_self;
	int[] evenRawDataint_self;
	/**
	 * Only the low byte of ictype is compared, against 0x23.
	 */
	int ictype;
	// CDCToolUSBActivity whether exit
	boolean isExit;
	// number of frames read so far
	int FFframeNum;
	// number of frames drawn so far
	int drawNum;
	/**
	 * This is the sample width in the MMP path: 8 or 16.
	 */
	int cdcbitlength;
	int readlength;
	/**
	 * A nonzero cdcSxd or cdcSyd mirrors the line or column position in the streaming draw.
	 */
	int cdcSxd;
	int cdcSyd;
	// 1--save, 0--no
	int cdcRecord;
	/**
	 * Setting these to 1 runs cdcDvdyes or cdcDldyes on each frame.
	 */
	int cdcDvd;
	int cdcDld;
	// cdcdata thread
	cdcdata cdcdatathread;
	// show data
	String recordData;
	Paint paint;
	// canvas
	Canvas canvas;

	// Handler get message from thread and handle
	Handler handler;

	// width of view
	int screenWidth;
	// height of view
	int screenHeight;
	
	// Reads the CDC frames from the device and hands them to drawThread
	class cdcdata extends Thread
	{
		/**
		 * The size comes from xch and ych when the thread object is built, so both must be set
		 * before the surface is created. For xch = 10 and ych = 20 it is 16 * 26 * 2 = 832 bytes.
		 * Every read below stays within it, because xch*ych*2, (xch+ych)*2 and the per-line slots
		 * with stride xch+6 or ych+6 are all smaller.
		 */
		byte[] receivedata_Rawdata = new byte[(xch + 6) * (ych + 6) * 2];
		int[] firstFrameDataInt = null;
		int[] maxDataInt = null;
		int[] minDataInt = null;
		short[] receivedata_Rawdata16 = null;
		/**
		 * index is the write position shared by the bulk-read loops and the MMP path. Each use
		 * resets it to 0 first.
		 */
		int index = 0, one_frame_count = 0;
		// run
		@Override
		public void run()
		{
			// wait for the PC side when running as wifi tool
			while(wifi_tool && !isExit && !isConnect)
			{
				ShowLog.d("PELVEDEX", "ListenForPCConnection waiting waiting");
				PELVEDEX.sleep(500);
			}
			// Each pass of the loop below reads one frame, hands it to drawing and increments
			// FFframeNum.
			FFframeNum = 0;
			if(cdcDld == 1)
			{
				firstFrameDataInt = new int[(xch + 6) * (ych + 6)];
			}
			else if(cdcDvd == 1)
			{
				maxDataInt = new int[(xch + 6) * (ych + 6)];
				minDataInt = new int[(xch + 6) * (ych + 6)];
				for(int index = 0; index < (xch + 6) * (ych + 6); index++)
				{
					// Max starts at 0 and min at 65535, the unsigned 16-bit extremes, so the first
					// sample replaces both.
					maxDataInt[index] = 0;
					minDataInt[index] = 65535;
				}
			}
			if(cdcbitlength == 16)
			{
				// Only the MMP path writes this buffer, and only when cdcbitlength is 16. It holds
				// xch*ych samples.
				receivedata_Rawdata16 = new short[xch * ych];
			}
			
			// One drawThread instance serves all frames. Each frame wraps it in a new Thread, so
			// that instance's fields carry over from frame to frame.
			drawThread draw = new drawThread();
			// Thread.run only calls a Runnable passed to the constructor. This thread was built
			// without one, so the call returns at once.
			super.run();
			while(!isExit)
			{
				// The reader stays at most one frame ahead of drawing. With FFframeNum 5 it waits
				// while drawNum is 3 and goes on once drawNum reaches 4. If drawNum stops
				// advancing, only isExit ends this wait.
				ShowLog.d("PELVEDEX", "cdcdata run   111111111111 " + "drawNum = " + drawNum + "  FFframeNum = " + FFframeNum);
				// wait until the draw thread has caught up
				while(!isExit && drawNum + 1 < FFframeNum)
				{
					PELVEDEX.sleep(5);
				}
				
				try
				{
					ShowLog.d("PELVEDEX", "run PELVEDEX.SUPPORT_MMP = " + PELVEDEX.SUPPORT_MMP);
				    if(!PELVEDEX.SUPPORT_MMP)
					{
						// connect
						if(test_and_nottest)
						{
						 // The device is opened here and closed after the try/catch, so it is
						 // released every frame, even when a transfer throws.
						 PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
						 PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
						 if(PELVEDEX.USB_INTERFACE1 != null)
						 {
							 PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
						 }
						 PELVEDEX.intoTestMode();
						}
						if( cdcMethod == PELVEDEX.SHORTMETHOD)
						{
							flagout = 1;
							// Every command goes out as a HID class SET_REPORT for output report
							// 3, and byte 0 carries that report ID. Outside the MMP path, byte 2
							// always equals the transfer length minus 4: 8-byte commands carry
							// 0x04, 5-byte ones 0x01 and 6-byte ones 0x02.
							receivedata[0] = 0x03;
							receivedata[1] = (byte)0xa3;
							receivedata[2] = (byte)(0x04);
							receivedata[3] = (byte)(0x00);
							receivedata[4] = (byte)0xf3;
							receivedata[5] = 0x09;
							receivedata[6] = 0x00;
							receivedata[7] = (byte)0xe0;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
							// Each poll reply overwrites receivedata, so the poll command is
							// rebuilt on every pass. The poll stops when reply byte 4 equals 0x50
							// or after 1001 passes. With a 50 ms sleep per pass, that is over 50 s
							// before the timeout is reported.
							int count = 0;
							do
							{
								PELVEDEX.sleep(50);
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)(0x01);
								receivedata[3] = (byte)(0x01);
								receivedata[4] = (byte)0x80;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								count++;
							}while(receivedata[4] != (byte)(0x50) && count <= 1000);
							// A timed-out poll only posts what = 0 to the handler. Reading then
							// continues with the same frame.
							if(count >= 1000)
							{
								Message msg1 = new Message();
								msg1.what = 0;
								handler.sendMessage(msg1);
							}
							// One 64-byte reply carries values at bytes 6..63, so at most 58
							// channels fit in it. The requested count is xch+2, for example 12
							// when xch = 10.
							if(xch <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)((xch + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								// Wider panels take two replies. The first asks for 0x3c (60) and
								// fills 58 values at bytes 6..63. The second asks for xch+2-58,
								// and its values from offset 6 are appended at receivedata[64]
								// onward. For xch = 70 the second request is 14, and 12 values
								// land in 64..75, so receivedata[6..75] holds all 70 in order.
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)0x3c;
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)(xch + 2 - 58);
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
								
								// This local index shadows the field index, which these copies
								// leave untouched. receivedata is 256 bytes, so 64 + (xch - 58)
								// must fit, which means xch can be at most 250.
								int index = 64;
								for (int i = 6; i < xch - 58+6; i++)
								{
									receivedata[index] = receivedata_again[i];
									index++;
								}
							}
							
							
							
							// Short-method layout in the frame arrays: [0, xch) holds positive x,
							// [xch, 2*xch) negative x, [2*xch, 2*xch+ych) positive y, and the next
							// ych entries negative y. Both arrays need at least 2*(xch+ych)
							// entries.
							for(int i = 0; i < xch; i++)
							{
								xdata_array[i] = PELVEDEX.ByteToInt(receivedata[i+6]);
								// Frames alternate between the even and odd arrays by the parity
								// of FFframeNum, so filling frame n never writes the array that
								// holds frame n-1. Every part of one frame must use this same
								// parity test.
								if(FFframeNum % 2 == 0)
								{
									evenRawDataint[i] = xdata_array[i];
								
								}
								else
								{
									oddRawDataint[i] = xdata_array[i];
								
								}
							
							}
							
							
							//0x0a get y data
							if(PELVEDEX.icType1 == 0x23 || PELVEDEX.ic_2510)
							{
								// Y data gets its own command and status poll only for icType1
								// 0x23 or ic_2510. Otherwise the y read follows the x read
								// directly.
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x04;
								receivedata[3] = (byte)(0x00);
								receivedata[4] = (byte)0xf3;
								receivedata[5] = (byte)0x09;
								receivedata[6] = 0x00;
								receivedata[7] = (byte)0xe1;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
								count = 0;
								do
								{
									PELVEDEX.sleep(50);
									receivedata[0] = 0x03;
									receivedata[1] = (byte)0xa3;
									receivedata[2] = (byte)(0x01);
									receivedata[3] = (byte)(0x01);
									receivedata[4] = (byte)0x80;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
									count++;
								}while(receivedata[4] != (byte)(0x50) && count <= 1000);
								
								if(count >= 1000)
								{
									Message msg1 = new Message();
									msg1.what = 0;
									handler.sendMessage(msg1);
								}
							}
					
								
								
							if(ych <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)((ych + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)0x3c;
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)(ych + 2 - 58);
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
								int index = 64;
								for (int i = 6; i < ych - 58+6; i++)
								{
									receivedata[index] = receivedata_again[i];
									index++;
								}
							}
								
								
							for(int i = 0; i < ych; i++)
							{
								ydata_array[i] = PELVEDEX.ByteToInt(receivedata[i+6]);
								if(FFframeNum % 2 == 0)
								{
									evenRawDataint[xch * 2 + i ] = ydata_array[i];
								}
								else
								{
									oddRawDataint[xch * 2 + i ] = ydata_array[i];
								}
							
							}
							
							
							//GET negative data
							receivedata[0] = 0x03;
							// This second pass repeats the x and y reads with byte 5 = 0x0a
							// instead of 0x09, and fills the negative halves of the frame arrays.
							receivedata[1] = (byte)0xa3;
							receivedata[2] = (byte)(0x04);
							receivedata[3] = (byte)(0x00);
							receivedata[4] = (byte)0xf3;
							receivedata[5] = (byte)0x0a;
							receivedata[6] = 0x00;
							receivedata[7] = (byte)0xe0;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
							
							count = 0;
							do
							{
								PELVEDEX.sleep(50);
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)(0x01);
								receivedata[3] = (byte)(0x01);
								receivedata[4] = (byte)0x80;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								count++;
							}while(receivedata[4] != (byte)(0x50) && count <= 1000);
							
							if(count >= 1000)
							{
								Message msg1 = new Message();
								msg1.what = 0;
								handler.sendMessage(msg1);
							}
							
							
							if(xch <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)((xch + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)0x3c;
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)(xch + 2 - 58);
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
								
								int index = 64;
								for (int i = 6; i < xch + 6-58; i++)
								{
									receivedata[index] = receivedata_again[i];
									index++;
								}
							}
							for(int i = 0; i < xch; i++)
							{
								x2data_array[i] = PELVEDEX.ByteToInt(receivedata[i+6]);
								if(FFframeNum % 2 == 0)
								{
									evenRawDataint[xch + i ] = x2data_array[i];
								
								}
								else
								{
									oddRawDataint[xch + i ] = x2data_array[i];
								
								}
							
							}
								
							//0x0a get y data
							if(PELVEDEX.icType1 == 0x23 || PELVEDEX.ic_2510)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x04;
								receivedata[3] = (byte)(0x00);
								receivedata[4] = (byte)0xf3;
								receivedata[5] = (byte)0x0a;
								receivedata[6] = 0x00;
								receivedata[7] = (byte)0xe1;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
								count = 0;
								do
								{
									PELVEDEX.sleep(50);
									receivedata[0] = 0x03;
									receivedata[1] = (byte)0xa3;
									receivedata[2] = (byte)(0x01);
									receivedata[3] = (byte)(0x01);
									receivedata[4] = (byte)0x80;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
									count++;
								}while(receivedata[4] != (byte)(0x50) && count <= 1000);
								
								if(count >= 1000)
								{
									Message msg1 = new Message();
									msg1.what = 0;
									handler.sendMessage(msg1);
								}
							}
							
							if(ych <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)((ych + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)0x3c;
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = (byte)0x01;
								receivedata[3] = (byte)(ych + 2 - 58);
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
								
								int index = 64;
								for (int i = 6; i < ych - 58 +6; i++)
								{
									receivedata[index] = receivedata_again[i];
									index++;
								}
							}
							
								
								
							for(int i = 0; i < ych; i++)
							{
								y2data_array[i] = PELVEDEX.ByteToInt(receivedata[i+6]);
								if(FFframeNum % 2 == 0)
								{
									evenRawDataint[xch * 2 + i +ych] = y2data_array[i];
								}
								else
								{
									oddRawDataint[xch * 2 + i +ych] = y2data_array[i];
								}
							
							}
							
							if( !wifi_tool )
							{
								findmaxandmin();
							}
							
							Thread thread = new Thread(draw);
							thread.setPriority(Thread.MAX_PRIORITY);
							thread.start();
							PELVEDEX.sleep(10);
						}
						else if(PELVEDEX.ic_2510) 
						{
							receivedata[0] = 0x03;
							receivedata[1] = (byte) 0xa3;
							receivedata[2] = (byte) (0x04);
							receivedata[3] = (byte) (0x00);
							receivedata[4] = (byte) 0xf3;
							// cdcMethod 0, 1, 2, 3 and 4 select byte 5 values 0x01, 0x02, 0x03,
							// 0x0b and 0x0c.
							switch(cdcMethod){	
			                case 0:
			                	 receivedata[5] = (byte) (0x01);
			                	break;
			                case 1:
			                	 receivedata[5] = (byte) (0x02);
			                	break;
			                case 2:
			                	 receivedata[5] = (byte) (0x03);
			                	break;
			                case 3:
			                	receivedata[5] = (byte) (0x0b);
			                   break;
			                case 4:
			                	receivedata[5] = (byte) (0x0c);
			                    break;
			                default:
			                    break;
			                }
							receivedata[6] = (byte) (0x00);
							receivedata[7] = (byte) 0xe6;
							// This branch uses 100 ms transfer timeouts and 5 ms poll sleeps, so
							// the sleeps of a timed-out poll add up to about 5 s.
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 100);
							if (ret < 0)
							{
								ToastmakeTextUSBerr(0);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
							}
							
							int count = 0;
							do
							{
								PELVEDEX.sleep(5);
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x01;
								receivedata[4] = (byte) 0x80;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
										100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(1);
									ShowLog.d("PELVEDEX", "33333 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
								}
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(2);
									ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
											+ ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
								}
								
								count++;
							} while (receivedata[4] != 0x50 && count <= 1000 && !isExit);
							
							ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
									+ ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
							
							// The poll above also ends on isExit, and the timeout message is then
							// skipped.
							if (count >= 1000 && !isExit)
							{
								Message msg1 = new Message();
								msg1.what = 0;
								msg1.arg1 = 1;
								handler.sendMessage(msg1);
							}
							PELVEDEX.sleep(2);

								
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = (byte) 0x01;
								receivedata[3] = (byte) (0x3c);
								receivedata[4] = (byte) 0xe6;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								index = 0;
								do
								{
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
									
									// A failed read is retried up to twice before the packet is
									// copied.
									if (ret < 0)
									{
										ShowLog.d("PELVEDEX", "4444 PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, ret = " + ret+ "  index = " + index);
										ToastmakeTextUSBerr(3);
										ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
										ShowLog.d("PELVEDEX", "retry PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, ret = " + ret);
										if(ret < 0)
										{
											ToastmakeTextUSBerr(4);
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
											ShowLog.d("PELVEDEX", " 222 PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, ret = " + ret);
										}
									}
									// Each 64-byte packet yields bytes 6..63, which is 58 payload
									// bytes. For xch = 10, ych = 20 and 2-byte samples, the 400
									// bytes take 7 packets: six full ones give 348 bytes and the
									// seventh gives 52. The inner bound stops at the total, so
									// index lands exactly on it and the != test ends the loop.
									for (int i = 6; i < 64 && index < ych * xch * cdcFormat_bit; i++, index++)
									{
										receivedata_Rawdata[index] = receivedata[i];
									}
								} while (index != ych * xch * cdcFormat_bit);
								
								ShowLog.d("PELVEDEX", " PELVEDEX." + ", end cdcFormat_bit = " + cdcFormat_bit);
								
								// cdcFormat_bit is the number of bytes per sample. A value of 2
								// selects the 16-bit decoder; any other value selects the 8-bit
								// one.
								if(cdcFormat_bit == 2)
									getrawdata_16bits(1, 2);
								else
									getrawdata(1, 2);
								
								// getrawdata, cdcDldyes and cdcDvdyes receive the same argument
								// pair in every path, so change them together.
								if (cdcDld == 1)
								{
									cdcDldyes(1, 2);
								}
								if (cdcDvd == 1)
								{
									cdcDvdyes(1, 2);
								}
								if( !wifi_tool )
								{
									findmaxandmin();
								}
							}
							
							// Self data follows only for methods 0 to 2.
							if (cdcMethod < 3)
							{
								cdcGetSelf = true;
								PELVEDEX.sleep(3);
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = (byte) (0x04);
								receivedata[3] = (byte) (0x00);
								receivedata[4] = (byte) 0xf3;
								// For methods 0, 1 and 2 this gives byte 5 = 4, 5 and 6.
								receivedata[5] = (byte) (cdcMethod + 4);
								receivedata[6] = (byte) (0x00);
								receivedata[7] = (byte) 0xe6;
								
								if (ret < 0)
								{
									ToastmakeTextUSBerr(5);
									ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, receivedata[5] = " + receivedata[5]);
								}
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(6);
									ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
								}
								
								count = 0;
								do
								{
									PELVEDEX.sleep(3);
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x01;
									receivedata[4] = (byte) 0x80;// the command
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
											100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(7);
										ShowLog.d("PELVEDEX", "33333 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
									}
									PELVEDEX.sleep(2);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(8);
										ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
												+ ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
									}// get data
									
									count++;
								} while (receivedata[4] != 0x50 && count <= 1000 && !isExit);
								
								{
									ShowLog.d(
											"PELVEDEX",
											"33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
													+ ret + "\treceivedata[4] = " + receivedata[4]
													+ "  count = " + count);	
								}
								
								if (count >= 1000 && !isExit)
								{
									Message msg1 = new Message();
									msg1.what = 0;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
								//get self data
								{
									PELVEDEX.sleep(5);
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = (byte) (0x01);
									receivedata[3] = (byte) (0x3c);
									receivedata[4] = (byte) 0xe6;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
											1000);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(9);
										ShowLog.d("PELVEDEX",	"Sent QQQQQQQQ PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, ret = " + ret);
									}
									index = 0;
									do
									{
										ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,100);
										
										if (ret < 0)
										{
											ToastmakeTextUSBerr(10);
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,100);
											ShowLog.d(
													"PELVEDEX",
													" PELVEDEX."
															+ "PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, self ret = "
															+ ret);
											if(ret < 0)
											{
												ToastmakeTextUSBerr(11);
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,100);
												ShowLog.d(
														"PELVEDEX",
														" 222 PELVEDEX."
																+ "PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, self ret = "
																+ ret);
											}
										}
										
										// Self data holds one value per channel, (ych + xch) *
										// cdcFormat_bit bytes. For 10 + 20 channels at 2 bytes
										// that is 60 bytes, or two packets (58 + 2).
										for (int i = 6; i < 64 && index < (ych + xch) *cdcFormat_bit; i++, index++)
										{
											receivedata_Rawdata[index] = receivedata[i];
										}
									} while (index != (ych + xch) *cdcFormat_bit);
									
									if(cdcFormat_bit == 2)
										getrawdata_16bits_self(1, 2);
									else
										getrawdata_self(1, 2);
									
									// Here findmaxandmin_sself runs even in wifi_tool mode, and
									// before the merge below.
									findmaxandmin_sself();
									
									// Self values go after the xch*ych mutual cells, so the frame
									// arrays need xch*ych + xch + ych entries. The same parity
									// test picks the array.
									for (int i = 0; i < xch + ych; i++)
									{
										if(FFframeNum % 2 == 0)
										{
											evenRawDataint[xch * ych + i] = evenRawDataint_self[i];
										}
										else
										{
											oddRawDataint[xch * ych + i ] = oddRawDataint_self[i];
										}
									
									}
								
								}
								
							}
							
							// In this branch, recording runs after the self values have been
							// merged into the frame arrays.
							if( cdcRecord == 1 )
							{
								cdcRecordyes();
							}
							
							Thread thread = new Thread(draw);
							thread.setPriority(Thread.MAX_PRIORITY);
							thread.start();
							PELVEDEX.sleep(10);
						}
						else
						{
							// protocol_0 and protocol_1 choose the setup: (2,1), (2,2), (2, 3 or
							// more) or 3. Any other pair only posts what = 0 to the handler and
							// sends no setup command.
							if (protocol_0 == 2 && protocol_1 == 1)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = (byte) 0x02;
								// Byte 3 is ych + 2, for example 22 when ych = 20.
								receivedata[3] = (byte) (ych + 2);
								if (cdcType == 0)
								{
									receivedata[4] = (byte) 0xe7;
								}
								else if (cdcType == 1)
								{
									receivedata[4] = (byte) 0xe2;
								}
								else if (cdcType == 2)
								{
									receivedata[4] = (byte) 0xe9;
								}
								receivedata[5] = 0x01;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 6, 100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(12);
								}
								ShowLog.d("PELVEDEX","Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_Y_DATA_UNDER_X_DRIVING or PELVEDEX_JAVA_CMD_GET_Y_ALL_POINT, ret = " + ret);
							}
							else if (protocol_0 == 2 && protocol_1 == 2)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = (byte) 0x02;
								receivedata[3] = (byte) (0x00);
								receivedata[4] = (byte) 0xef;
								if (cdcMethod == 0)
								{
									receivedata[5] = (byte) 0xe6;
								}
								else if (cdcMethod == 1)
								{
									receivedata[5] = (byte) 0xe7;
								}
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 6, 100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(13);
								}
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_SET_CDC_INITIAL, ret = " + ret);
								
								int count = 0;
								do
								{
									PELVEDEX.sleep(5);
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x01;
									receivedata[4] = (byte) 0x80;// the command
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
											100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(14);
									}
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(15);
									}
									ShowLog.d("PELVEDEX", "111111 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "  receivedata[4] = " + receivedata[4]);
									count++;
								} while (receivedata[4] != 0x50 && count <= 1000);
								
								if (count >= 1000)
								{
									Message msg1 = new Message();
									msg1.what = 0;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = (byte) (0x02);
								receivedata[3] = (byte) (0x00);
								receivedata[4] = (byte) (0xf3);
								// Byte 5 follows cdcType and cdcFormat. For cdcType 2 the format
								// is ignored.
								if (cdcType == 1 && cdcFormat == 0)
								{
									receivedata[5] = (byte) (0x01);
								}
								else if (cdcType == 0 && cdcFormat == 0)
								{
									receivedata[5] = (byte) (0x02);
								}
								else if (cdcType == 1 && cdcFormat == 1)
								{
									receivedata[5] = (byte) (0x05);
								}
								else if (cdcType == 0 && cdcFormat == 1)
								{
									receivedata[5] = (byte) (0x06);
								}
								else if (cdcType == 2)
								{
									receivedata[5] = (byte) (0x08);
								}
								
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 6, 100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(16);
								}
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
								
								count = 0;
								do
								{
									PELVEDEX.sleep(5);
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x01;
									receivedata[4] = (byte) 0x80;// the command
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
											100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(17);
									}
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(18);
									}
									ShowLog.d("PELVEDEX",	"22222 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "  receivedata[4] = " + receivedata[4]);
									count++;
								} while (receivedata[4] != 0x50 && count <= 1000);
								
								if (count >= 1000)
								{
									Message msg1 = new Message();
									msg1.what = 0;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
							}
							else if ((protocol_0 == 2 && protocol_1 >= 3) || protocol_0 == 3)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = (byte) (0x04);
								receivedata[3] = (byte) (0x00);
								receivedata[4] = (byte) (0xf3);
								if (cdcType == 1 && cdcFormat == 0)
								{
									receivedata[5] = (byte) (0x01);
								}
								else if (cdcType == 0 && cdcFormat == 0)
								{
									receivedata[5] = (byte) (0x02);
								}
								else if (cdcType == 1 && cdcFormat == 1)
								{
									receivedata[5] = (byte) (0x05);
								}
								else if (cdcType == 0 && cdcFormat == 1)
								{
									receivedata[5] = (byte) (0x06);
								}
								else if (cdcType == 2)
								{
									receivedata[5] = (byte) (0x08);
								}
								
								receivedata[6] = (byte) (0x00);
								// When the low byte of ictype is 0x23, the switch can override the
								// byte 5 chosen above. For example, cdcMethod 1 then always sends
								// 0x08.
								switch (cdcMethod)
								{
									case 0:
										if ((ictype & 0xFF) == 0x23)
										{
											if (cdcType == 0)
											{
												receivedata[5] = 0x02;
											}
											else if (cdcType == 1)
											{
												receivedata[5] = 0x01;
											}
											receivedata[7] = (byte) 0xe6;
										}
										else
										{
											receivedata[7] = (byte) 0xe2;
										}
										break;
									case 1:
										if ((ictype & 0xFF) == 0x23)
										{
											receivedata[5] = 0x08;
											receivedata[7] = (byte) 0xe6;
										}
										else
										{
											receivedata[7] = (byte) 0xe3;
										}
										break;
									case 2:
										if ((ictype & 0xFF) == 0x23)
										{
											receivedata[5] = 0x03;
										}
										receivedata[7] = (byte) 0xe6;
										break;
									case 3:
										// On ic_2210 without the 0x23 chip, method 3 also uses
										// 0xe6 and keeps byte 5 from above.
										if (PELVEDEX.ic_2210 || (ictype & 0xFF) == 0x23)
										{
											if ((ictype & 0xFF) == 0x23)
											{
												receivedata[5] = 0x03;
											}
											receivedata[7] = (byte) 0xe6;
										}
										else
										{
											receivedata[7] = (byte) 0xe7;
										}
										break;
									case 4:
										if ((ictype & 0xFF) == 0x23)
										{
											receivedata[5] = 0x0c;
										}
										receivedata[7] = (byte) 0xe6;
										break;
								}
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, receivedata[5] = " + receivedata[5]);
								
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 100);
								if (ret < 0)
								{
									ToastmakeTextUSBerr(19);
								}
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
								
								int count = 0;
								do
								{
									PELVEDEX.sleep(5);

									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x01;
									receivedata[4] = (byte) 0x80;// the command
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
											100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(20);
									}
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(21);
									}
									ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
											+ ret + "  receivedata[4] = " + receivedata[4] + "  count = " + count);
									count++;
								} while (receivedata[4] != 0x50 && count <= 1000);
								
								if (count >= 1000)
								{
									Message msg1 = new Message();
									msg1.what = 0;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
							}
							else
							{
								Message msg1 = new Message();
								msg1.what = 0;
								handler.sendMessage(msg1);
							}
							if (cdcMethod == 0)// FRAME_MODE
							{
								if ((protocol_0 == 2 && protocol_1 == 1) || (protocol_0 == 2 && protocol_1 == 2))
								{
									
								}
								else if ((protocol_0 == 2 && protocol_1 >= 3) || (protocol_0 == 3))
								{
									
									if ((ictype & 0xFF) == 0x23)
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) 0x01;
										receivedata[3] = (byte) (0x3c);
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
												1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(22);
										}
										
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,
													3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(23);
											}
											for (int i = 6; i < 64 && index < ych * xch; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != ych * xch);
										
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, end");
										
										getrawdata(1, 2);
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(1, 2);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(1, 2);
										}
										if( !wifi_tool )
										{
											findmaxandmin();// max & min
										}
									}
									else
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_GET_Y_ALL_POINT, start");
										// Without the 0x23 chip, frame mode reads one line per
										// request: ych lines of xch values. Line j lands at
										// (xch+6)*j + 6 onward; for xch = 10 and j = 2 that is
										// bytes 38..47. The first six bytes of each slot are not
										// written.
										for (int j = 0; j < ych; j++)
										{
											receivedata[0] = 0x03;
											receivedata[1] = (byte) 0xa3;
											receivedata[2] = (byte) 0x01;
											if (xch <= 58)
											{
												receivedata[3] = (byte) ((xch + 2));	// byt_counter_L = Resolution
												receivedata[4] = (byte) (0xe2);// the command
												ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0,
														receivedata, 5, 1000);
												if (ret < 0)
												{
													ToastmakeTextUSBerr(24);
												}
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata,
														64, 3000);// get data
												if (ret < 0)
												{
													ToastmakeTextUSBerr(25);
												}
												for (int i = 6; i < xch + 6; i++)
												{
													receivedata_Rawdata[(xch + 6) * j + i] = receivedata[i];
												}
											}
											else
											{
												receivedata[3] = (byte) 0x3c;
												receivedata[4] = (byte) 0xe2;// the command
												ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
												if (ret < 0)
												{
													ToastmakeTextUSBerr(26);
												}
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ,
														receivedata, 64, 3000);// get data
												if (ret < 0)
												{
													ToastmakeTextUSBerr(27);
												}
												
												receivedata[3] = (byte) (xch + 2 - 58);
												receivedata[4] = (byte) 0xe2;// the command
												ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
												if (ret < 0)
												{
													ToastmakeTextUSBerr(28);
												}
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
												if (ret < 0)
												{
													ToastmakeTextUSBerr(29);
												}
												int index = 64;
												for (int i = 6; i < xch - 58 + 6; i++)
												{
													receivedata[index] = receivedata_again[i];
													index++;
												}
												
												for (int i = 6; i < xch + 6; i++)
												{
													receivedata_Rawdata[(xch + 6) * j + i] = receivedata[i];
												}
											}
										}
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_GET_Y_ALL_POINT, end");
										
										getrawdata(1, 1);
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(1, 1);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(1, 1);
										}
										if( !wifi_tool )
										{
											findmaxandmin();// max & min
										}
									}
									
									// In frame mode, only the (2, 3 or more) and 3 protocols hand
									// a result to drawing.
									Thread thread = new Thread(draw);
									thread.setPriority(Thread.MAX_PRIORITY);
									thread.start();
								}
							}
							else if (cdcMethod == 1)
							{
								if (protocol_0 == 2 && protocol_1 == 1)
								{
									// A first packet with bytes 4 and 5 both 0 is still drawn, and
									// a second one ends the loop. Byte 4 = 60 with byte 5 = 0 ends
									// it at once.
									boolean checkagain = false;
									for (int i = 0; i < xch; i++)
									{
										// At most xch packets are read. Each carries ych values
										// from byte 6 onward, and byte 4 is used as the line
										// position.
										ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(30);
										}
										ShowLog.d("PELVEDEX", "Get Data, ret = " + ret + ", i = " + i);
										
										if ((PELVEDEX.ByteToInt(receivedata[4]) == 60 && PELVEDEX.ByteToInt(receivedata[5]) == 0) || (checkagain && PELVEDEX.ByteToInt(receivedata[4]) == 0 && PELVEDEX.ByteToInt(receivedata[5]) == 0))
										{
											break;
										}
										
										if (PELVEDEX.ByteToInt(receivedata[4]) == 0 && PELVEDEX.ByteToInt(receivedata[5]) == 0)
										{
											checkagain = true;
										}
										int index = 0;
										if (cdcRecord == 1)
										{
											// The record line holds bytes 4 through ych+5,
											// separated by commas, with a newline after the last.
											// For ych = 3 that is bytes 4..8.
											for (int j = 0; j < ych + 2 - 1; j++)
											{
												index = j + 4;
												recordData += (String.valueOf(PELVEDEX.ByteToInt(receivedata[index])) + ",");
											}
											index++;
											recordData += (String.valueOf(PELVEDEX.ByteToInt(receivedata[index])) + '\n');
										}
										
										for (int j = 0; j < ych; j++)
										{
											ShowLog.d("PELVEDEX", String.valueOf(PELVEDEX.ByteToInt(receivedata[j])));
										}
										
										int data;
										for (int j = 0; j < ych; j++)
										{
											data = PELVEDEX.ByteToInt(receivedata[j + 6]);
											
											// This path draws straight onto canvas from the reader
											// thread instead of handing the frame to drawThread.
											paint.setColor(Color.rgb(50, (int) data, 0));
											if (cdcSxd == 0)
											{
												textLocationY = PELVEDEX.ByteToInt(receivedata[4]);
											}
											else
											{
												// The line position is mirrored here: with xch = 10,
												// line 2 is placed at 7.
												textLocationY = xch - 1 - PELVEDEX.ByteToInt(receivedata[4]);
											}
											if (cdcSyd == 0)
											{
												textLocationX = j;
											}
											else
											{
												// The column is mirrored here: with ych = 20, column
												// 3 is placed at 16.
												textLocationX = ych - 1 - j;
											}
											// When xch > ych, the line position runs along the
											// width and the column along the height; otherwise
											// they swap. Positions are counted back from the right
											// and bottom edges, with textPointX and textPointY as
											// the cell sizes.
											if (xch > ych)
											{
												// horizontal layout: cell rectangle, then its value
												canvas.drawRect(screenWidth - (1 + (textLocationY) * textPointX + 1), screenHeight - (1 + (textLocationX) * textPointY + 1), screenWidth - (1 + (textLocationY) * textPointX + textPointX - 1), screenHeight - (1 + (textLocationX) * textPointY + textPointY - 1), paint);
												// The value text is yellow. The next cell's setColor
												// restores the fill color.
												paint.setColor(Color.YELLOW);
												paint.setTextSize(15);
												canvas.drawText(Integer.toString(data), screenWidth - ((textLocationY + 1) * textPointX) + 1, screenHeight - (textLocationX) * textPointY - 5, paint);
											}
											else
											{
												// vertical layout: cell rectangle, then its value
												canvas.drawRect(screenWidth - (1 + (textLocationX) * textPointY + 1), screenHeight - (1 + (textLocationY) * textPointX + 1), screenWidth - (1 + (textLocationX) * textPointY + textPointY - 1), screenHeight - (1 + (textLocationY) * textPointX + textPointX - 1), paint);
												paint.setColor(Color.YELLOW);
												paint.setTextSize(15);
												canvas.drawText(Integer.toString(data), screenWidth - ((textLocationX + 1) * textPointY) + 1, screenHeight - (textLocationY) * textPointX - 5, paint);
											}
										}
										// For cdcType 1, the line with byte 4 = 59 is the last one
										// read.
										if (cdcType == 1 && PELVEDEX.ByteToInt(receivedata[4]) == 59 && PELVEDEX.ByteToInt(receivedata[5]) == 0)
										{
											break;
										}
									}
								}
								else if ((protocol_0 == 2 && protocol_1 == 2))
								{
									
								}
								else if ((protocol_0 == 2 && protocol_1 >= 3) || (protocol_0 == 3))
								{
									if ((ictype & 0xFF) == 0x23)
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) 0x01;
										receivedata[3] = (byte) (0x3c);
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(31);
										}
										
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(32);
											}
											for (int i = 6; i < 64 && index < ych * xch; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != ych * xch);
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, end");
										
										getrawdata(1, 2);
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(1, 2);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(1, 2);
										}
										if( !wifi_tool )
										{
											findmaxandmin();// max & min
										}
									}
									else
									{
										// This is the same per-line read turned around: xch lines
										// of ych values each, with stride ych+6.
										for (int j = 0; j < xch; j++)
										{
											receivedata[0] = 0x03;
											receivedata[1] = (byte) 0xa3;
											receivedata[2] = (byte) 0x01;
											if (ych <= 58)
											{
												receivedata[3] = (byte) ((ych + 2));	// byt_counter_L = Resolution
												receivedata[4] = (byte) (0xe3);// the command
												ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
												if (ret < 0)
												{
													ToastmakeTextUSBerr(33);
												}
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
												if (ret < 0)
												{
													ToastmakeTextUSBerr(34);
												}
												for (int i = 6; i < ych + 6; i++)
												{
													receivedata_Rawdata[(ych + 6) * j + i] = receivedata[i];
												}
											}
											else
											{
												
												receivedata[3] = (byte) 0x3c;
												receivedata[4] = (byte) 0xe3;// the command
												ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
												if (ret < 0)
												{
													ToastmakeTextUSBerr(35);
												}
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ,	receivedata, 64, 3000);// get data
												if (ret < 0)
												{
													ToastmakeTextUSBerr(36);
												}
												
												receivedata[3] = (byte) (ych + 2 - 58);
												receivedata[4] = (byte) 0xe3;// the command
												ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
												if (ret < 0)
												{
													ToastmakeTextUSBerr(37);
												}
												ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
												if (ret < 0)
												{
													ToastmakeTextUSBerr(38);
												}
												int index = 64;
												for (int i = 6; i < ych - 58 + 6; i++)
												{
													receivedata[index] = receivedata_again[i];
													index++;
												}
												for (int i = 6; i < ych + 6; i++)
												{
													receivedata_Rawdata[(ych + 6) * j + i] = receivedata[i];
												}
											}
										}
										
										getrawdata(2, 1);// deltadata
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(2, 1);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(2, 1);
										}
										if( !wifi_tool )
										{
											findmaxandmin();// max & min
										}
									}
									
									Thread thread = new Thread(draw);
									thread.setPriority(Thread.MAX_PRIORITY);
									thread.start();
								}
							}
							else if (cdcMethod == 2)
							{
								if ((protocol_0 == 2 && protocol_1 == 1) || (protocol_0 == 2 && protocol_1 == 2))
								{
									
								}
								else if ((protocol_0 == 2 && protocol_1 >= 3) || (protocol_0 == 3))
								{
									if ((ictype & 0xFF) == 0x23)
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) 0x01;
										receivedata[3] = (byte) (0x3c);
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(39);
										}
										
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(40);
											}
											// Method 2 on the 0x23 chip reads 2-byte samples,
											// xch*ych*2 bytes in total.
											for (int i = 6; i < 64 && index < ych * xch * 2; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != ych * xch * 2);
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, end");
										
										getrawdata_16bits(1, 2);
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(1, 2);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(1, 2);
										}
										if( !wifi_tool )
										{
											findmaxandmin();
										}
									}
									else
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) 0x01;
										receivedata[3] = (byte) (0x3c);
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(41);
										}
										
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(42);
											}
											for (int i = 6; i < 64 && index < ych * xch; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != ych * xch);
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, end");
										
										getrawdata(1, 2);
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(1, 2);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(1, 2);
										}
										if( !wifi_tool )
										{
											findmaxandmin();// max & min
										}
									}
									Thread thread = new Thread(draw);
									thread.setPriority(Thread.MAX_PRIORITY);
									thread.start();
								}
							}
							else if (cdcMethod == 3)
							{
								if ((protocol_0 == 2 && protocol_1 == 1) || (protocol_0 == 2 && protocol_1 == 2))
								{
									
								}
								else if ((protocol_0 == 2 && protocol_1 >= 3) || (protocol_0 == 3))
								{
									if ((ictype & 0xFF) == 0x23)
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) 0x01;
										receivedata[3] = (byte) (0x3c);
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(43);
										}
										
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(44);
											}
											for (int i = 6; i < 64 && index < ych * xch * 2; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != ych * xch * 2);
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, end");
										
										getrawdata_16bits(1, 2);
										
										cdcGetSelf = true;
										
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) (0x04);
										receivedata[3] = (byte) (0x00);
										receivedata[4] = (byte) 0xf3;
										// Method 3 self data is requested with byte 5 = 0x10, then
										// polled for, then read as (ych+xch)*2 bytes.
										receivedata[5] = (byte) (0x10);
										receivedata[6] = (byte) (0x00);
										receivedata[7] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8,1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(45);
										}
										
										int count = 0;
										do
										{
											PELVEDEX.sleep(5);
											receivedata[0] = 0x03;
											receivedata[1] = (byte) 0xa3;
											receivedata[2] = 0x01;
											receivedata[3] = 0x01;
											receivedata[4] = (byte) 0x80;// the command
											ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,1000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(46);
											}
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,100);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(47);
											}
											ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
											count++;
										} while (receivedata[4] != 0x50 && count <= 1000);
										if (count >= 1000)
										{
											Message msg1 = new Message();
											msg1.what = 0;
											msg1.arg1 = 1;
											handler.sendMessage(msg1);
										}
										//get self data
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) (0x01);
										receivedata[3] = (byte) (0x3c);
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(48);
										}
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(49);
											}
											for (int i = 6; i < 64 && index < (ych + xch) * 2; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != (ych + xch) * 2);
										
										getrawdata_16bits_self(1, 2);
										
										for (int i = 0; i < xch + ych; i++)
										{
											if(FFframeNum % 2 == 0)
											{
												evenRawDataint[xch * ych + i] = evenRawDataint_self[i];
											}
											else
											{
												oddRawDataint[xch * ych + i ] = oddRawDataint_self[i];
											}
										
										}
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(1, 2);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(1, 2);
										}
										if( !wifi_tool )
										{
											findmaxandmin();
											findmaxandmin_sself();
										}
									}
									else
									{
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = (byte) 0x01;
										receivedata[3] = (byte) (0x3c);
										// Other chips read method 3 with a single 0xe7 request of
										// xch*ych bytes, one byte per cell.
										receivedata[4] = (byte) 0xe7;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(50);
										}
										
										index = 0;
										do
										{
											ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64,3000);
											if (ret < 0)
											{
												ToastmakeTextUSBerr(51);
											}
											for (int i = 6; i < 64 && index < xch * ych; i++, index++)
											{
												receivedata_Rawdata[index] = receivedata[i];
											}
										} while (index != xch * ych);
										
										getrawdata(2, 2);
										
										if (cdcRecord == 1)
										{
											cdcRecordyes();
										}
										if (cdcDld == 1)
										{
											cdcDldyes(2, 2);
										}
										if (cdcDvd == 1)
										{
											cdcDvdyes(2, 2);
										}
										if( !wifi_tool )
										{
											findmaxandmin();// max & min
										}
									}
									Thread thread = new Thread(draw);
									thread.setPriority(Thread.MAX_PRIORITY);
									thread.start();
								}
							}
							else if( (ictype & 0xFF) == 0x23 && 	cdcMethod == 4)
							{
								
									// Method 4 is read only on the 0x23 chip, and this branch
									// checks no protocol pair.
									ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = (byte) 0x01;
									receivedata[3] = (byte) (0x3c);
									receivedata[4] = (byte) 0xe6;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
									if (ret < 0)
									{
										ToastmakeTextUSBerr(52);
									}
									
									index = 0;
									do
									{
										ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(53);
										}
										for (int i = 6; i < 64 && index < ych * xch * 2; i++, index++)
										{
											receivedata_Rawdata[index] = receivedata[i];
										}
									} while (index != ych * xch * 2);
									ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, end");
									
									getrawdata_16bits(1, 2);
									
									if (cdcRecord == 1)
									{
										cdcRecordyes();
									}
									if (cdcDld == 1)
									{
										cdcDldyes(1, 2);
									}
									if (cdcDvd == 1)
									{
										cdcDvdyes(1, 2);
									}
									if( !wifi_tool )
									{
										findmaxandmin();
									}
									Thread thread = new Thread(draw);
									thread.setPriority(Thread.MAX_PRIORITY);
									thread.start();
									
							}
						}
					}
					else
					{
						ShowLog.d("PELVEDEX", "read data start");
						// Region height is Region_Height_L + Region_Height_H*256 and must be
						// nonzero. one_frame_count rounds ych / height up: ych = 20 with height 8
						// gives 3 regions, the last with 4 rows; ych = 16 gives 2 full regions.
						if(ych % (PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256) != 0)
							one_frame_count = (ych / (PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256))+1;
						else
							one_frame_count = (ych / (PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256));
						ShowLog.d("PELVEDEX", "one_frame_count  " + one_frame_count);
						// rows in the last region; a full region when ych divides evenly
						int lastRegionRows = ych % (PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256);
						if(lastRegionRows == 0)
							lastRegionRows = PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256;
						index = 0;
						for(int k = 0; k< one_frame_count; k++)
						{
							MMP_readycdc(k);
							receivedata[0] = 0x03;
							receivedata[1] = (byte) 0x88;
							if(cdcbitlength == 8)
							{
								// Each region is width * rows bytes, doubled for 16 bits. Width 10
								// and height 8 give 80 bytes per full region and 40 for a 4-row
								// last region, or 160 and 80 at 16 bits.
								if(k != (one_frame_count-1))
									readlength = (PELVEDEX.ByteToInt(Region_Width_L) + PELVEDEX.ByteToInt(Region_Width_H) * 256)*(PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256);
								else
									readlength = (PELVEDEX.ByteToInt(Region_Width_L) + PELVEDEX.ByteToInt(Region_Width_H) * 256)*lastRegionRows;
							}
							else if(cdcbitlength == 16)
							{
								if(k != (one_frame_count-1))
									readlength = (PELVEDEX.ByteToInt(Region_Width_L) + PELVEDEX.ByteToInt(Region_Width_H) * 256)*(PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256)*2;
								else
									readlength = (PELVEDEX.ByteToInt(Region_Width_L) + PELVEDEX.ByteToInt(Region_Width_H) * 256)*lastRegionRows*2;
							}
							// The length is sent low byte first: 1600 = 0x0640 sends 0x40 and then
							// 0x06. readlength must stay below 65536.
							receivedata[2] = (byte)readlength;
							receivedata[3] = (byte)(readlength >> 8);
							receivedata[4] = 1;
							receivedata[5] = 0;	// read
							receivedata[6] = 0;
							receivedata[7] = 0;
							receivedata[8] = 0;
							receivedata[9] = 0;
							
							System.out.printf("PELVEDEX (byte) receivedata length_l = 0x%02X ,(byte) receivedata length_h = 0x%02X \n", receivedata[2], receivedata[3]);
							// SET_REPORT of output report 3 requests the region. GET_REPORT of
							// input report 3 then returns readlength bytes into receivedata_mmp,
							// which must hold at least that many.
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 64, 1000);
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0x0, receivedata_mmp, readlength, 1000);
							ShowLog.d("PELVEDEX", "readlength " + readlength + "\tret = " + ret);
							if(ret < 0)
								ShowLog.d("PELVEDEX", "read data error");
							if(cdcbitlength == 8)
							{
								// Here index counts bytes across all regions, so width*ych must
								// fit in receivedata_Rawdata.
								for(int i=0;i<readlength;i++)	
								{
									receivedata_Rawdata[index++] = receivedata_mmp[i];
								}
								System.out.printf("PELVEDEX: index = %d\n", index);
							}
							else if(cdcbitlength == 16)
							{
								// Samples are two bytes, low byte first. Here index counts samples
								// across all regions, so width*ych must not exceed xch*ych.
								for(int i=0;i<readlength;i=i+2)	
								{
									receivedata_Rawdata16[index++] = (short) (PELVEDEX.ByteToInt(receivedata_mmp[i]) + PELVEDEX.ByteToInt(receivedata_mmp[i+1]) * 256);
								}
								System.out.printf("PELVEDEX: index = %d\n", index);
							}
						}
						
						getrawdata(1, 2);
						if(cdcRecord == 1)
						{
							cdcRecordyes();
						}
						if(cdcDld == 1)
						{
							cdcDldyes(1, 2);
						}
						if(cdcDvd == 1 )
						{
							cdcDvdyes(1, 2);
						}
						if( !wifi_tool )
						{
							findmaxandmin();// max & min
						}

						// The frame goes to drawing before the two trailing 0x66 commands are
						// sent.
						Thread thread = new Thread(draw);
						thread.setPriority(Thread.MAX_PRIORITY);
						thread.start();

						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0x66;
						receivedata[2] = 0x01;
						receivedata[3] = (byte) 0x00;
						receivedata[4] = (byte) 0x00;
						receivedata[5] = (byte) 0x00;
						receivedata[6] = (byte) 0x01;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 64, 1000);
						// A negative checkbusy result is only logged; the second 0x66 command is
						// sent regardless.
						ret = checkbusy();
						if (ret < 0)
						{
							ShowLog.d("PELVEDEX", "busy");
						}
						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0x66;
						receivedata[2] = 0x01;
						receivedata[3] = (byte) 0x00;
						receivedata[4] = 0x0a;
						receivedata[5] = (byte) 0x00;
						receivedata[6] = 0x42;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 64, 1000);
					}
				}
				catch (Exception E)
				{
					// A failure anywhere in the frame is logged and the loop continues. The
					// release below and FFframeNum++ still run, so a failed frame still counts.
					ShowLog.d("PELVEDEX","CDC run Exception");
					E.printStackTrace();
				}
				// This mirrors the open at the start of the frame. The same two conditions,
				// test_and_nottest and no MMP, guard both.
				if(test_and_nottest && !PELVEDEX.SUPPORT_MMP)
				{
					PELVEDEX.intoNormalMode();
					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
					if(PELVEDEX.USB_INTERFACE1 != null)
					{
						PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
					}
					PELVEDEX.USB_DEVICE_CONNECTION.close();
					PELVEDEX.sleep(120);	// connect time
				}
				// This pause between frames comes after the device has been released.
				PELVEDEX.sleep(eachfacedeleytime);// deley time
				
				FFframeNum++;
			}
			isExit = true;
		}
	}

	// Starts the cdcdata thread with the surface and stops it when the surface goes away
	class callback implements SurfaceHolder.Callback {

		// surfaceChanged
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		// surfaceCreated
		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			// A new reader is created for each surface. Its buffers take their size from xch and
			// ych at this moment.
			cdcdatathread = new cdcdata();
			cdcdatathread.start();
		}

		// surfaceDestroyed
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			// Only the loops that test isExit stop early. join blocks this callback until run
			// returns, which can include the rest of the current frame's transfers and polls.
			isExit = true;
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
}
