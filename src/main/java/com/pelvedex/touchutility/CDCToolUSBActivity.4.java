package com.pelvedex.touchutility;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Shows frames of raw values either as colored numbers on a surface or, when wifi_tool is set, as
 * text sent over TCP. Frames alternate between even and odd buffers by parity.
 */
public class CDCToolUSBActivity extends Activity {
	int ictype;
	int screenWidth;
	int screenHeight;
	boolean cdcGetSelf;
	int cdcMethod;
	int cdcSxd;
	int cdcSyd;
	int cdcDvd;
	int cdcDld;
	boolean isDataSigned;	//signed or unsigned
	Paint paint;
	SurfaceHolder surfaceholder;
	Canvas canvas;

	int textLocationX;
	int textLocationY;
	float textPointX;
	float textPointY;
	float textSize;
	int xch;
	int ych;
	int oddframe_maxint;
	int oddframe_minint;
	int oddframe_maxint_self;
	int oddframe_minint_self;
	int evenframe_maxint;
	int evenframe_minint;
	int evenframe_maxint_self;
	int evenframe_minint_self;
	int colorvalue;
	int[] oddRawDataint;
	int[] evenRawDataint;
	int[] oddRawDataint_self;
	int[] evenRawDataint_self;
	int flagout;
	boolean drawend;
	int FFframeNum;

	/**
	 * Shared by all instances. It serves as both the request and the reply buffer, so every
	 * transfer overwrites what the last one left.
	 */
	static int ret = -1;
	static byte receivedata[] = new byte[256];
	int drawNum;
	//wifi
	ServerSocket tcpListener;
	Socket socket;
	DataInputStream commandInputStream;
	PrintStream commandOutputStream;
	Thread getCommandThread;
	String wifi_send_msg;
	boolean isExit;
	boolean wifi_tool;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {

				if(!PELVEDEX.SUPPORT_MMP){
					ShowLog.d("PELVEDEX","onDestroy");
					PELVEDEX.intoNormalMode();
					int count=0;
					do{
						PELVEDEX.sleep(5);
						receivedata[0] = 0x3;
						receivedata[1] = (byte) 0xA3;
						receivedata[2] = 0x1;
						receivedata[3] = 0x1;
						receivedata[4] = (byte) 0x80;
						// The USB HID SET_REPORT request is 0x21/0x09, and wValue 0x0203 selects
						// output report ID 3, which matches byte 0. The bulk read then lands in
						// the same array, so byte 4 below holds the reply.
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 5, 1000);
						ShowLog.d("PELVEDEX","111111 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
						ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
						ShowLog.d("PELVEDEX","111111 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret+"  receivedata[4] = "+receivedata[4]);
						count++;
					}while(receivedata[4]!=0x50 && count<=1000);
					receivedata[0] = 0x3;
					receivedata[1] = (byte) 0xA3;
					receivedata[2] = 0x2;
					receivedata[3] = 0x0;
					receivedata[4] = (byte) 0xF1;
					receivedata[5] = 0x0;
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 6, 1000);

					receivedata[0] = 0x3;
					receivedata[1] = (byte) 0xF1;
					receivedata[2] = 0x0;
					receivedata[3] = 0x0;
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 4, 1000);

					receivedata[0] = 0x3;
					receivedata[1] = (byte) 0xF2;
					receivedata[2] = 0x0;
					receivedata[3] = 0x0;
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 4, 1000);

					// The device is polled again after the three commands, before its interfaces
					// are released.
					count=0;
					do{
						PELVEDEX.sleep(5);
					receivedata[0] = 0x3;
					receivedata[1] = (byte) 0xA3;
					receivedata[2] = 0x1;
					receivedata[3] = 0x1;
					receivedata[4] = (byte) 0x80;
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 5, 1000);
					ShowLog.d("PELVEDEX","111111 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
					ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
					ShowLog.d("PELVEDEX","111111 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret+"  receivedata[4] = "+receivedata[4]);
						count++;
					}while(receivedata[4]!=0x50 && count<=1000);
				}else{
						receivedata[0] = 0x3;
						receivedata[1] = (byte) 0x66;
						receivedata[2] = 0x1;
						receivedata[3] = 0x0;
						receivedata[4] = 0x0;
						receivedata[5] = 0x0;
						receivedata[6] = 0x0;
						System.out.printf("PELVEDEX:");
						// Logs only the first 14 bytes. The transfer below sends 64, and the bytes
						// past index 6 hold whatever the shared buffer last contained.
						for(int kk=0;kk<14;kk++){
							System.out.printf("0x%X ", receivedata[kk]);
						}
						System.out.printf("\n");
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 64, 1000);
						ret =checkbusy();
						// A busy result is only logged; the interfaces are still released and
						// closed.
						if(ret<0)
							ShowLog.d("PELVEDEX","busy");
				}
				// Interfaces are released before the connection is closed. Interface 1 may be
				// absent.
				PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
				if(PELVEDEX.USB_INTERFACE1 != null){
					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
				}
				PELVEDEX.USB_DEVICE_CONNECTION.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// This is outside the USB try, so it still runs when USB teardown throws. The first close
		// that throws skips the rest. The command thread gets at most 1 s to finish.
		if(wifi_tool){
							try{
								socket.close();
								commandInputStream.close();
								commandOutputStream.close();
								getCommandThread.join(1000);
								tcpListener.close();
							}catch (Exception ex) {
								ex.printStackTrace();
								ShowLog.d("PELVEDEX","Except in close connect");
							}
						}
	}


	/**
	 * width is the number printed, not a size. Flag 1 maps textLocationX to the horizontal axis,
	 * counted from the right. For example, with screenWidth 1080, textPointY 60 and textLocationX
	 * 0, x = 1021. Flag 2 swaps the two axes and triples the text size.
	 */
	void draw(Canvas mycanvas, Paint mypaint, int width, int flag) {
		if(flag ==1) {
			mypaint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
			mypaint.setTextSize(textSize);
			mycanvas.drawText(Integer.toString(width), screenWidth - (textLocationX + 1) * textPointY + 1, screenHeight - textLocationY * textPointX - 1, mypaint);
		}else if(flag == 2) {
			mypaint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
			mypaint.setTextSize(textSize * 3);
			mycanvas.drawText(Integer.toString(width), screenWidth - (textLocationY + 1) * textPointY + 1, screenHeight - textLocationX * textPointX - 1, mypaint);
		}
	}

	/**
	 * Renders one frame per run. It picks the even or odd buffer by drawNum parity; in wifi mode
	 * it sends that buffer instead of drawing it.
	 */
	class drawThread extends Thread {
		public void run() {
			if(!isExit){
			synchronized (this) {
					ShowLog.d("PELVEDEX","drawThread run start wifi_tool "+wifi_tool+"  flagout  "+flagout);
					drawend = false;
								// Every lock must be matched by the unlockCanvasAndPost below.
								canvas = surfaceholder.lockCanvas(new Rect(0, 0, screenWidth, screenHeight));
								canvas.drawColor(Color.WHITE);
					if(!wifi_tool){
								if (flagout == 1) {
										for (int i = 0; i < ych; i++) {
												for (int j = 0; j < xch; j++) {
														if(drawNum%2==0){
																		int evenRawData = evenRawDataint[i * xch + j];
																		{
																				// An equal max and min would divide by zero. The
																				// field is widened permanently, so later frames keep
																				// the +10.
																				if (evenframe_maxint == evenframe_minint) {
																						evenframe_maxint = evenframe_maxint + 10;
																				}
																				// For example, min 100, max 300 and a raw value of
																				// 200 give 100*255/200 = 127. The result stays
																				// within 0..255 only when the value lies between min
																				// and max.
																				colorvalue = (evenRawData - evenframe_minint) * 255 / Math.abs(evenframe_maxint - evenframe_minint);
																		}
																		// The palette is inverted when either cdcDld or
																		// cdcDvd is 1.
																		if (cdcDld == 1 || cdcDvd == 1) {
																				paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																		} 
																		else {
																				paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																		}
																		// A value of 0 mirrors the column order, and cdcSyd
																		// does the same for rows.
																		if (cdcSxd == 0)
																				textLocationY = xch-1-j;
																		else
																				textLocationY = j;
																		if (cdcSyd == 0)
																				textLocationX = ych-1-i;
																		else
																				textLocationX = i;
																		draw(canvas, paint, evenRawData, 1);
														}else{
																	int oddRawData = oddRawDataint[i * xch + j];
																	{
																			if (oddframe_maxint == oddframe_minint) {
																					oddframe_maxint = oddframe_maxint + 10;
																			}
																			colorvalue = (oddRawData - oddframe_minint) * 255 / Math.abs(oddframe_maxint - oddframe_minint);
																	}
																	if (cdcDld == 1 || cdcDvd == 1) {
																			paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																	}
																	else {
																			paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																	}
																	if (cdcSxd == 0)
																			textLocationY = xch-1-j;
																	else
																			textLocationY = j;
																	if (cdcSyd == 0)
																			textLocationX = ych-1-i;
																	else
																			textLocationX = i;
																	draw(canvas, paint, oddRawData, 1);
														}
												}
										}		
										// The self values exist only for these IC and method
										// combinations. There are xch+ych of them: the first xch
										// run along X, and the rest run along Y.
										if(((ictype&0xff) == 0x23&&cdcMethod == 3) || (PELVEDEX.ic_2510&&cdcMethod <3)){
												ShowLog.d("PELVEDEX","self draw");
												for(int l=0;l<xch+ych;l++){
														if(drawNum%2 == 0){
																int evenRawData = evenRawDataint_self[l];
																{
																		if (evenframe_maxint_self == evenframe_minint_self) {
																				evenframe_maxint_self = evenframe_maxint_self + 10;
																		}
																		colorvalue = (evenRawData - evenframe_minint_self) * 255 / Math.abs(evenframe_maxint_self - evenframe_minint_self);
																}
																if (cdcDld == 1 || cdcDvd == 1) {
																		paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																}
																else {
																		paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																}
																if(l<xch){
																				if (cdcSxd == 0)
																						textLocationY = xch-1-l;
																				else
																						textLocationY = l;
																				// Row ych is one past the mutual grid, so the X self
																				// values form an extra line.
																				textLocationX = ych;
																}else{
																		 textLocationY = xch;
																				if (cdcSyd == 0)
																						textLocationX = ych+xch-1-l;
																				else
																						textLocationX = l-xch;
																} 
																draw(canvas, paint, evenRawData, 1);
														}else{
																int oddRawData = oddRawDataint_self[l];
																{
																		if (oddframe_maxint_self == oddframe_minint_self) {
																				oddframe_maxint_self = oddframe_maxint_self + 10;
																		}
																		colorvalue = (oddRawData - oddframe_minint_self) * 255 / Math.abs(oddframe_maxint_self - oddframe_minint_self);
																}
																if (cdcDld == 1 || cdcDvd == 1) {
																		paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																}
																else {
																		paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																}
																if(l<xch){
																				if (cdcSxd == 0)
																						textLocationY = xch-1-l;
																				else
																						textLocationY = l;
																				textLocationX = ych;
																}else{
																		 textLocationY = xch;
																				if (cdcSyd == 0)
																						textLocationX = ych+xch-1-l;
																				else
																						textLocationX = l-xch;
																} 
																draw(canvas, paint, oddRawData, 1);
														}
												}
										}
								}else if(flagout == 2){
										for(int i = 0 ; i < xch ; i++){
												for(int j = 0 ; j < ych ; j ++){
														if(drawNum%2==0){
																		// Here X is the outer index, so the buffer is read
																		// as i * ych + j.
																		int evenRawData = evenRawDataint[i * ych + j];
																		{
																				if (evenframe_maxint == evenframe_minint) {
																						evenframe_maxint = evenframe_maxint + 10;
																				}
																				colorvalue = (evenRawData - evenframe_minint) * 255 / Math.abs(evenframe_maxint - evenframe_minint);
																		}
																		if (cdcDld == 1 || cdcDvd == 1) {
																				paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																		} 
																		else {
																				paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																		}
																		if (cdcSxd == 0)
																				textLocationX = xch-1-i;
																		else
																				textLocationX = i;
																		if (cdcSyd == 0)
																				textLocationY = ych-1-j;
																		else
																				textLocationY = j;
																		draw(canvas, paint, evenRawData, 2);
														}else{
																	int oddRawData = oddRawDataint[i * ych + j];
																	{
																			if (oddframe_maxint == oddframe_minint) {
																					oddframe_maxint = oddframe_maxint + 10;
																			}
																			colorvalue = (oddRawData - oddframe_minint) * 255 / Math.abs(oddframe_maxint - oddframe_minint);
																	}
																	if (cdcDld == 1 || cdcDvd == 1) {
																			paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																	}
																	else {
																			paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																	}
																	if (cdcSxd == 0)
																			textLocationX = xch-1-i;
																	else
																			textLocationX = i;
																	if (cdcSyd == 0)
																			textLocationY = ych-1-j;
																	else
																			textLocationY = j;
																	draw(canvas, paint, oddRawData, 2);
														}
												}
										}
								}
							}else{
								paint.setColor(Color.GREEN);
								paint.setTextSize(screenWidth/10);
								canvas.drawText("Send Data To PC", screenWidth/7, screenHeight/2,paint);
								wifi_send_msg ="";
								if(drawNum%2==0){
									wifi_send_msg = Arrays.toString(evenRawDataint);
								}else{
									wifi_send_msg = Arrays.toString(oddRawDataint);
								}
								// Drops the brackets from Arrays.toString, so "[1, 2]" becomes "1,
								// 2", which is then framed as ":1, 2:".
								wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length()-1);
								wifi_send_msg = ":"+wifi_send_msg +":";
								ShowLog.d("PELVEDEX","SendCommandMessageToRemote to pc end end"+"00000000000000000000000");
								SendCommandMessageToRemote(wifi_send_msg);
								ShowLog.d("PELVEDEX","SendCommandMessageToRemote to pc end end");
								// Self values are sent only when cdcGetSelf is set.
								if(cdcGetSelf){
								wifi_send_msg ="";
									if(drawNum%2==0){
										wifi_send_msg = Arrays.toString(evenRawDataint_self);
									}else{
										wifi_send_msg = Arrays.toString(oddRawDataint_self);
									}
								wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length()-1);
								wifi_send_msg = ":"+wifi_send_msg +":";
								ShowLog.d("PELVEDEX","SendCommandMessageToRemote to pc end self\n");
								SendCommandMessageToRemote(wifi_send_msg);
								}
							}
								surfaceholder.unlockCanvasAndPost(canvas);	
								drawend = true;
								// drawNum advances only in local mode, so wifi mode keeps sending
								// the buffer of the same parity.
								if(!wifi_tool)
									drawNum++;
								ShowLog.d("PELVEDEX","drawThread run end drawend = TRUE;");
			}}
			}
	}
	/**
	 * Converts a received byte frame into the int buffers that drawThread reads.
	 */
	class cdcdata extends Thread {

		/**
		 * Sized when the thread object is created, so xch and ych must already be set by then. It
		 * holds 2 bytes per node, plus a margin of 6 rows and 6 columns.
		 */
		byte[] receivedata_Rawdata = new byte[(xch + 6) * (ych + 6) * 2];
		int[] firstFrameDataInt = null;
		int[] maxDataInt = null;
		int[] minDataInt = null;
		short[] receivedata_Rawdata16 = null;
		int index = 0;
		int temp1 = 0;
		int one_frame_count = 0;
		
		public void getrawdata_16bits(int flagdir, int flagmode) {
			// Only non-MMP data with flagdir 1 is converted; any other call leaves the buffers
			// unchanged.
			if(!PELVEDEX.SUPPORT_MMP&&flagdir==1){
				// Both cursors restart so that each frame fills the buffer from its first element.
				index = 0;
				temp1 = 0;
				for (int i = 0; i < ych; i++) {
						for (int j = 0; j < xch; j++) {
								// little-endian 16-bit samples, stored by frame parity
								if (FFframeNum % 2 == 0) {
										// For example, bytes 0x34 then 0x12 give 0x1234.
										evenRawDataint[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
										// Sign extension from bit 15 applies only to ic_2510
										// signed data, so 0xFFFE becomes -2.
										if (PELVEDEX.ic_2510 && isDataSigned && (evenRawDataint[index - 1] & 0x8000) == 0x8000) {
												evenRawDataint[index - 1] = evenRawDataint[index - 1] | 0xffff0000;
										}
								} else {
										oddRawDataint[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
										if (PELVEDEX.ic_2510 && isDataSigned && (oddRawDataint[index - 1] & 0x8000) == 0x8000) {
												oddRawDataint[index - 1] = oddRawDataint[index - 1] | 0xffff0000;
										}
								}
								// Two bytes per sample. xch*ych samples therefore use xch*ych*2
								// bytes, which fits within the margin-sized buffer.
								temp1 += 2;
						}
				}
			}
		}

				
	}	

	//native method
	native long saveCommand(long NDKPointer, int[] methodvalue, String itemstring);
	
}
