package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CDCToolUSBActivity extends Activity {

	static int ret = -1;

	static byte[] receivedata = new byte[256];
	AlertDialog alertDialogTimeout;
	int screenWidth, screenHeight;
	SurfaceHolder surfaceholder;
	int timeout;
	int timeoutcount;
	float textPointX, textPointY;
	float textSize;
	int xch, ych;
	int protocol_0,protocol_1;
	int[] oddRawDataint, evenRawDataint,oddRawDataint_self,evenRawDataint_self;
	int ictype;
	int cdcMethod, cdcType, cdcFormat, cdcSxd, cdcSyd, cdcRecord, recordplace, withoutstop, cdcDvd, cdcDld, cdcFormat_bit;
	boolean isDataSigned;
	boolean isExit;
	String fileName;
	String fileNameSd;
	String fileNameApk;
	FileOutputStream fos;
	int flagout;
	int mmp_readmax,cdcbitlength;
	byte Region_Width_L,Region_Width_H,Region_Height_L,Region_Height_H;
	byte[] receivedata_mmp;
	boolean wifi_tool;
	Handler handler;
	SurfaceView surfaceview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (PELVEDEX.SUPPORT_MMP == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		
		
        ret=1;      
        if (ret != 1) {
			new AlertDialog.Builder(this).setTitle("Info").setMessage("No control permission.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CDCToolUSBActivity.this.finish();
				}
			}).show();
			return;
		}

		/** receive cdc string **/
		cdcMethod = this.getIntent().getExtras().getInt("Method");
		cdcType = this.getIntent().getExtras().getInt("Type");
		cdcFormat = this.getIntent().getExtras().getInt("Format");
		cdcSxd = this.getIntent().getExtras().getInt("Sxd");
		cdcSyd = this.getIntent().getExtras().getInt("Syd");
		cdcDvd = this.getIntent().getExtras().getInt("Dvd");
		cdcDld = this.getIntent().getExtras().getInt("Dld");
		timeout = this.getIntent().getExtras().getInt("Timeout");
		recordplace = this.getIntent().getExtras().getInt("Recordplace");
		withoutstop = this.getIntent().getExtras().getInt("Without_Stop");
		if(this.getIntent().getExtras().getInt("wifi_tool")==1){
			wifi_tool=true;
		}
		else{
			wifi_tool=false;
		}

		ShowLog.d("PELVEDEX", "cdcMethod  " + cdcMethod + "  cdcType " + cdcType + "  cdcFormat " + cdcFormat+ "  withoutstop " + withoutstop+"  cdcDvd "+cdcDvd+"  cdcDld "+cdcDld);
		if (recordplace == 1)
			cdcRecord = 1;
		else
			cdcRecord = 0;

		if (cdcMethod < 0 || cdcMethod > 5) {
		}
		if (cdcType < 0 || cdcType > 2) {
			cdcType = 0;
		}
		if (cdcFormat < 0 || cdcFormat > 1) {
			cdcFormat = 0;
		}
		if (cdcSxd < 0 || cdcSxd > 1) {
			cdcSxd = 0;
		}
		if (cdcSyd < 0 || cdcSyd > 1) {
			cdcSyd = 0;
		}
		if (cdcRecord < 0 || cdcRecord > 1) {
			cdcRecord = 0;
		}
		
		

		if (cdcMethod == 0) {
			fileName = fileName + "_ydrv";
		} else if (cdcMethod == 1) {
			fileName = fileName + "_xdrv";
		} else if (cdcMethod == 2) {
			fileName = fileName + "_Fast_ydrv";
		} else if (cdcMethod == 3) {
			fileName = fileName + "_Fast_xdrv";
		}

		if (cdcType == 0) {
			fileName = fileName + "_CDC";
		} else if (cdcType == 1) {
			fileName = fileName + "_SE";
		} else if (cdcType == 2) {
			fileName = fileName + "_BG";
		}

		if (cdcFormat == 0) {
			fileName = fileName + "_N";
		} else if (cdcFormat == 1) {
			fileName = fileName + "_8";
		}
		if (cdcRecord == 1) {

			File file, path = Environment.getExternalStorageDirectory();
			String path_PELVEDEX = path.getPath() + "/PELVEDEX";

			file = new File(path_PELVEDEX);
			if (!file.exists()) {
				file.mkdir();
			}
			String fileName1 = path.getPath() + "/PELVEDEX/CDCTool_" + fileName + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
			ShowLog.d("PELVEDEX", "record file name is: " + fileName1);
			
			fileNameSd=fileName1;
			try {
				String dataTime=new SimpleDateFormat("yyyy_MM_dd_HH_mm_SS").format(new Date());
				fos = openFileOutput("CDCTool_" + fileName + "_" + dataTime,
						Context.MODE_WORLD_WRITEABLE);
				fileNameApk="/data/data/com.pelvedex.touchutility/files/CDCTool_" + fileName + "_" + dataTime;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
		PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
		
		if (PELVEDEX.USB_INTERFACE1 != null)
			PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
			
		for (int kk = 0; kk < (PELVEDEX.MANUL_SUPPORT_MMP == true ? 3 : 0); kk++) {
			

			if (PELVEDEX.MANUL_SUPPORT_MMP == true) {
				// check whether the device answers the busy query (MMP) or not
				receivedata[0] = 3;
				receivedata[1] = (byte) 0x88;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0x00;
				receivedata[5] = 0x00;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);
				
				ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

				receivedata[0] = (byte) 0xFF;
				if (PELVEDEX.GET_USB_DEVICE_OLD_BL) {
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(161, 1, 0x103, 0, receivedata, 64, 1000);
				} else {
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(161, 1, 0x103, 0, receivedata, 1, 1000);
				}

				ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);

				if (ret < 0) {
					ShowLog.d("PELVEDEX", "Read Device mode error    ret = " + ret);
					PELVEDEX.sleep(10);
					continue;
				} else {
					if (receivedata[0] == (byte) 0xff) {
						ShowLog.d("PELVEDEX", "not SUPPORT_MMP ");
						PELVEDEX.SUPPORT_MMP = false;
					} else {
						ShowLog.d("PELVEDEX", "SUPPORT_MMP ");
						PELVEDEX.SUPPORT_MMP = PELVEDEX.MANUL_SUPPORT_MMP;
					}
					
					break;
				}
			}

		}

		if (PELVEDEX.SUPPORT_MMP == true) {
			
			for (int kk = 0; kk < 3; kk++) {

				receivedata[0] = 3;
				receivedata[1] = (byte) 0xA3;
				receivedata[2] = 1;
				receivedata[3] = 5;
				receivedata[4] = 0x61;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 5, 500);
				if (ret < 0) {
					continue;
				}
				ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);

				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 500);
				if (ret < 0) {
					continue;
				}
				
				if (((PELVEDEX.ByteToInt(receivedata[4]) == 0 && PELVEDEX.ByteToInt(receivedata[5]) == 0) || PELVEDEX.ByteToInt(receivedata[4]) == 0xff || PELVEDEX.ByteToInt(receivedata[5]) == 0xff)) {
					PELVEDEX.SUPPORT_MMP = true;
				} else {
					PELVEDEX.SUPPORT_MMP = false;
				}

				ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);

				PELVEDEX.sleep(5);

				break;
			}
			
			if(ret<0){
				PELVEDEX.SUPPORT_MMP = true;
			}
			
		}
		
		ShowLog.d("PELVEDEX", "cdctool oncreate PELVEDEX.SUPPORT_MMP "+PELVEDEX.SUPPORT_MMP);
			
		if (PELVEDEX.SUPPORT_MMP == false) {

			receivedata[0] = 3;
			receivedata[1] = (byte) 0xF1;
			receivedata[2] = 0;
			receivedata[3] = 0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 4, 1000);
			PELVEDEX.sleep(5);

			receivedata[0] = 3;
			receivedata[1] = (byte) 0xF1;
			receivedata[2] = 1;
			receivedata[3] = 0;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 4, 1000);
			PELVEDEX.sleep(5);

			
			
			receivedata[0] = 3;
			receivedata[1] = (byte) 0xF2;
			receivedata[2] = 1;
			receivedata[3] = 0;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 4, 1000);
			PELVEDEX.sleep(5);

			receivedata[0] = 3;
			receivedata[1] = (byte) 0xA3;
			receivedata[2] = 0;
			receivedata[3] = 0;
			receivedata[4] = (byte) 0xf4;
			receivedata[5] = (byte) 0x51;
			PELVEDEX.intoTestMode();

			for (int i = 0; i < 5; i++) {

				receivedata[0] = 3;
				receivedata[1] = (byte) 0xA3;
				receivedata[2] = 1;
				receivedata[3] = 10;
				receivedata[4] = 0x20;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 5, 1000);

				ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, ret = " + ret);

				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

				ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, ret = " + ret);

				PELVEDEX.sleep(5);

				xch = PELVEDEX.ByteToInt(receivedata[8]);
				ych = PELVEDEX.ByteToInt(receivedata[9]);

				ShowLog.d("PELVEDEX",  "Get xch = " + xch + "  ych = " + ych);

				if (xch != 0xff && ych != 0xff && xch != 0 && ych != 0) {
					break;
				}

			}

			if (xch == 0xff || ych == 0xff || xch == 0 || ych == 0) {                
				Toast.makeText(getApplicationContext(), "xch or ych get value is 255", Toast.LENGTH_LONG).show();
				isExit = true;
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}

			receivedata[0] = 3;
			receivedata[1] = (byte) 0xA3;
			receivedata[2] = 1;
			receivedata[3] = 5;
			receivedata[4] = 0x61;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 5, 1000);
			
			ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

			ictype = (PELVEDEX.ByteToInt(receivedata[4]) << 8) + PELVEDEX.ByteToInt(receivedata[5]);
			PELVEDEX.icType=PELVEDEX.ByteToInt(receivedata[4]);
			PELVEDEX.icType1=PELVEDEX.ByteToInt(receivedata[5]);
			
			ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);

			PELVEDEX.sleep(5);

			if (ictype == 0x1025 || ictype == 0x1125) {
				PELVEDEX.ic_2510=true;
				ShowLog.d("PELVEDEX", "cdc  PELVEDEX.ic_2510 = true");
			}

			if ( PELVEDEX.ic_2510) {

				receivedata[0] = 3;
				receivedata[1] = (byte) 0xA3;
				receivedata[2] = 1;
				receivedata[3] = 2;
				receivedata[4] = 0x25;

				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 5, 1000);
				ShowLog.d("PELVEDEX", "Sent 2510 send 0x25 cmd, ret = " + ret);

				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
				PELVEDEX.sleep(5);
				
				byte byte0=receivedata[4];
				byte byte1=receivedata[5];

				ShowLog.d("PELVEDEX", "Sent 2510 send 0x25 cmd, byte0 = "+PELVEDEX.ByteToInt(byte0)+"  byte1 = "+PELVEDEX.ByteToInt(byte1));
				
				int[] inMCValueLenth=new int[3];
				int[] inMCValueSinged=new int[3];
				
				if(cdcMethod<3){
					for(int i=0;i<3;i++){
						inMCValueLenth[i]=(byte0>>i)&1;
					    inMCValueSinged[i]=(byte1>>i)&1;
					}
					
					if(inMCValueLenth[cdcMethod]==1){
						cdcFormat=0;//2byte
						cdcFormat_bit=2;
					}
					else{
						cdcFormat=1;//1byte
						cdcFormat_bit=1;
					}
					
					if(inMCValueSinged[cdcMethod]==1){
						isDataSigned=false;
						cdcType=0;
					}
					else{
						isDataSigned=true;
						cdcType=1;
					}
				}
				else{
					cdcFormat=0;
					cdcFormat_bit=2;
					isDataSigned=false;
					cdcType=0;
				}

			}

			for (int i = 0; i < 5; i++) {

				receivedata[0] = 3;
				receivedata[1] = (byte) 0xA3;
				receivedata[2] = 1;
				receivedata[3] = 3;
				receivedata[4] = 0x42;

				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 5, 1000);

				ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_PROTOCOL_VERSION, ret = " + ret);

				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

				ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_PROTOCOL_VERSION, ret = " + ret);

				PELVEDEX.sleep(5);

				protocol_0=PELVEDEX.ByteToInt(receivedata[4]);
				protocol_1=PELVEDEX.ByteToInt(receivedata[5]);

				if (protocol_0 != 0xff && protocol_1 != 0xff && (protocol_0 == 3 || protocol_0 == 2 || protocol_1 == 2) && (protocol_0 == 3 || protocol_0 == 2 || protocol_1 == 3)) {
					break;
				}

			}
			
			
			


			if ((protocol_0 == 0xff || protocol_1 == 0xff) || (protocol_0 != 3 && protocol_0 != 2 && protocol_1 != 2) || (protocol_0 != 3 && protocol_0 != 2 && protocol_1 != 3)) {
				Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show();
				Message message = new Message();
				isExit = true;
				message.what = 0;
				handler.sendMessage(message);

			}

			
		}else {
			
			// report 88 checkbusy
			if(cdcType==0){
				cdcType=1;
			}else if(cdcType==1){
				cdcType=0;
			}
			ret = checkbusy();
            if (ret < 0) {
                ShowLog.d("PELVEDEX", "busy");
            }
			for (int kkk = 0; kkk < 10; kkk++) {
				
	            
				/**
				 * get information, channel counts are in receivedata[105..108]
				 **/
				receivedata[0] = 3;
				receivedata[1] = (byte) 0x88;
				receivedata[2] = (byte) 0x0ff;
				receivedata[3] = 0x00;
				receivedata[4] = 0;
				receivedata[5] = 0;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);

				
				ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);
				receivedata[0] = (byte) 0xFF;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x103, 0, receivedata, 255, 1000);
				if (ret < 0) {
					ShowLog.d("PELVEDEX", "Read information error    ret = " + ret);
					PELVEDEX.sleep(10);
					continue;
				}
				int readXch = PELVEDEX.ByteToInt(receivedata[106]) * 256 + PELVEDEX.ByteToInt(receivedata[105]);
				int readYch = PELVEDEX.ByteToInt(receivedata[108]) * 256 + PELVEDEX.ByteToInt(receivedata[107]);
				ShowLog.d("PELVEDEX", "xch: "+readXch+"  ych :"+readYch);
				if (readXch == 0 || readYch == 0 || (long) readXch * readYch + readXch + readYch > Integer.MAX_VALUE) {
					ShowLog.d("PELVEDEX", "Read information error    xch = " + readXch + "  ych = " + readYch);
					PELVEDEX.sleep(10);
					continue;
				}
				xch = readXch;
				ych = readYch;

				receivedata[0] = 3;
				receivedata[1] = 0x66;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0;
				receivedata[5] = 0;
				receivedata[6] = 0;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);

				ret = checkbusy();
	            if (ret < 0) {
	                ShowLog.d("PELVEDEX", "busy");
	            }

				receivedata[0] = 3;
				receivedata[1] = 0x66;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 1;
				receivedata[5] = 0;
				receivedata[6] = 0x55;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);
				PELVEDEX.sleep(100);

				receivedata[0] = 3;
				receivedata[1] = 0x66;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0;
				receivedata[5] = 0;
				receivedata[6] = 0x01;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);


				receivedata[0] = 3;
				receivedata[1] = (byte) 0x88;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0x00;
				receivedata[5] = 0x00;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x9, 0x203, 0, receivedata, 64, 1000);
				if(ret<0){
					ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);  
				}
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x103, 0, receivedata, 1, 1000);		
				if(ret<0){
					ShowLog.d("PELVEDEX","busy status = "+ receivedata[0]+"   ret = "+ret);  
				}
				
				
				receivedata[0] = 3;
				receivedata[1] = 0x66;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0x0a;
				receivedata[5] = 0;
				receivedata[6] = (byte) (cdcType + 2);
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);

	            //     -----------report 88----------------busy
				
				
				receivedata[0] = 3;
				receivedata[1] = (byte) 0x88;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0x00;
				receivedata[5] = 0x00;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x9, 0x203, 0, receivedata, 64, 1000);
				if(ret<0){
					ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);  
				}
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x103, 0, receivedata, 1, 1000);		
				if(ret<0){
					ShowLog.d("PELVEDEX","busy status = "+ receivedata[0]+"   ret = "+ret);  
				}
			
				read_cdcbitlength();
				
				ShowLog.d("PELVEDEX", "cdcbitlength = "+cdcbitlength);
				
				if(cdcbitlength==8){

					Region_Width_L=(byte)xch;
					Region_Width_H=(byte)(xch>>8);
					Region_Height_L=(byte) (mmp_readmax/xch);
					Region_Height_H=(byte) ((mmp_readmax/xch)>>8);	
					receivedata_mmp=new byte[(PELVEDEX.ByteToInt(Region_Width_L)+PELVEDEX.ByteToInt(Region_Width_H)*256)*(PELVEDEX.ByteToInt(Region_Height_L)+PELVEDEX.ByteToInt(Region_Height_H)*256)];
				}else if(cdcbitlength==16){				
					Region_Width_L=(byte)xch;
					Region_Width_H=(byte)(xch>>8);
					Region_Height_L=(byte) ((mmp_readmax/xch)/2);
					Region_Height_H=(byte) (((mmp_readmax/xch)/2)>>8);	
					receivedata_mmp=new byte[(PELVEDEX.ByteToInt(Region_Width_L)+PELVEDEX.ByteToInt(Region_Width_H)*256)*(PELVEDEX.ByteToInt(Region_Height_L)+PELVEDEX.ByteToInt(Region_Height_H)*256)*2];
				}
				
				ShowLog.d("PELVEDEX", "Region_Width_L = "+PELVEDEX.ByteToInt(Region_Width_L)+"Region_Width_H = "+PELVEDEX.ByteToInt(Region_Width_H)+"Region_Height_L = "+PELVEDEX.ByteToInt(Region_Height_L)+"Region_Height_H = "+PELVEDEX.ByteToInt(Region_Height_H)+"   receivedata_mmp.length = "+receivedata_mmp.length);
				
				break;

			}

		}
		
		oddRawDataint = new int[xch * ych + (xch+ ych)];
		evenRawDataint = new int[xch * ych + (xch + ych) ];	
		
		oddRawDataint_self = new int[(xch + ych) ];
		evenRawDataint_self = new int[(xch + ych) ];	

		if (((ictype & 0xff) == 0x23) || PELVEDEX.ic_2510) {
			flagout = 1;
		}
		else if (cdcMethod == 0 || cdcMethod == 2 || cdcMethod == 4) {
			flagout = 1;
		}
		else if (cdcMethod == 1 || cdcMethod == 3) {
			flagout = 2;
		}

		if (cdcRecord == 1) {
			if ((PELVEDEX.ic_2510 == true && cdcMethod < 3) || (((ictype & 0xff) == 0x23) && cdcMethod == 3)) {
				saveCommand(1, new int[] { xch, ych, flagout, 1,1 }, fileNameSd);
			}else{
				saveCommand(1, new int[] { xch, ych, flagout, 1,0 }, fileNameSd);
			}
			if ((PELVEDEX.ic_2510 == true && cdcMethod < 3) || (((ictype & 0xff) == 0x23) && cdcMethod == 3)) {
				saveCommand(1, new int[] { xch, ych, flagout, 2,1 }, fileNameApk);
			}else{
				saveCommand(1, new int[] { xch, ych, flagout, 2,0 }, fileNameApk);
			}
			
		}

		textPointX = screenHeight - 2;
		textPointY = screenWidth - 2;

		// get text size
		if (((ictype & 0xff) == 0x23) && cdcMethod == 3 || (PELVEDEX.ic_2510 == true && cdcMethod < 3)) {
			flagout = 1;
			textPointX /= (xch +1);
			textPointY /= (ych +1);
		} else {

			textPointX /= xch;
			textPointY /= ych;
		}
		if (xch > ych) {           
			textSize = textPointX / (2.5f / (xch/ych > 2.5 ? 2 : xch/ych));
		} else {
			textSize = textPointY / (2.5f / (ych/xch > 2.5 ? 2 : ych/xch));
		}
		textSize = textPointY / 2.5f;
		
		if (wifi_tool == true) {
			alertDialogTimeout = new AlertDialog.Builder(this).setCancelable(false).setTitle("Info").setMessage("Disconnect.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					startReportPointerToPC = false;

				}
			}).create();
			if (!isConnect) {
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
				ShowLog.d("PELVEDEX", "StartServerAndWaitConnect");
				try {
					if (tcpListener != null)
						tcpListener.close();
					tcpListener = new ServerSocket(9527);
					new Thread(new Runnable() {
						public void run() {
							ListenForPCConnection();
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
					ShowLog.d("PELVEDEX", "Except in create serversocket");
				}
			} else {
				try {
					socket.close();
					commandInputStream.close();
					commandOutputStream.close();
					getCommandThread.join(1000);
					tcpListener.close();
				} catch (Exception e) {
					e.printStackTrace();
					ShowLog.d("PELVEDEX", "Except in close connect");
				}
			}
		}

 
		surfaceview = new SurfaceView(this);
		this.setContentView(surfaceview);
		surfaceholder = surfaceview.getHolder();
		surfaceholder.addCallback(new callback());

		new Thread() {
			public void run() {
				do {
					if (withoutstop == 0)
						timeoutcount++;
					PELVEDEX.sleep(1000);
				} while (timeoutcount < timeout && !isExit);

				isExit = true;
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			};
		}.start();

	}

	class callback implements SurfaceHolder.Callback {

		public void surfaceCreated(SurfaceHolder holder) {

			cdcdatathread = new cdcdata();
			cdcdatathread.start();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			isExit = true;
			cdcdatathread.interrupt();
			try {
				cdcdatathread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	Thread getCommandThread;
	ServerSocket tcpListener;
	Socket socket;
	DataInputStream commandInputStream;
	PrintStream commandOutputStream;

	boolean isConnect = false;
	boolean startReportPointerToPC = false;

}
