package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Activity whose handler applies connection and shutdown states on the UI thread, keyed by the
 * what codes declared below.
 */
public class CDCToolUSBActivity extends Activity {
	Context tempMainContext;

	static int ret = -1;
	static byte[] receivedata = new byte[256];

	/**
	 * Message.what codes; only 0 to 5 have cases in the handler, and 6 to 9 fall to default.
	 */
	final int StopAndClose = 0;
	final int USBTransfererr = 1;
	final int StartServerAndWaitConnect = 2;
	final int ConnectWithPC = 3;
	final int WaitConnectTimeout = 4;
	final int Disconnect = 5;

	final int ShowReceiveFileDialog = 6;
	final int SetReceiveFileDialogProgress = 7;
	final int DismissReceiveFileDialog = 8;
	final int DismissSelectItemDialog = 9;

	cdcdata cdcdatathread;
	int eachlinedeleytime = 1;
	int eachfacedeleytime = 1;
	int timeout = 0;
	int timeoutcount = 0;
	int xch = 0, ych = 0, protocol_0 = 0, protocol_1 = 0, ictype = 0;
	int cdcMethod = 0, cdcType = 0, cdcFormat = 0, cdcSxd = 0, cdcSyd = 0, cdcRecord = 0, recordplace = 0, datavalue = 0;
	int withoutstop = 0, cdcDvd = 0, cdcDld = 0, cdcFormat_bit = 0, oldMaxSize = 60, newMaxSize = 32;
	boolean isDataSigned = false, cdcGetSelf = false, isExit = false, wifi_get_rawdata_cmd = false;
	byte[] receivedata_again = new byte[256];
	int[] xdata_array = new int[256];
	int[] x2data_array = new int[256];
	int[] ydata_array = new int[256];
	int[] y2data_array = new int[256];
	byte[] receivedata_mmp = null;
	Paint paint = new Paint();
	String recordData = "";
	FileOutputStream fos = null;
	String fileName = "";
	AlertDialog alertDialogTimeout;
	ProgressDialog progressDialog;
	int flagout = 0;
	int flagin = 0;
	/**
	 * Minimums start at 65535 and maximums at 0, so the first 16-bit sample replaces both.
	 */
	int oddframe_maxint = 0, oddframe_minint = 65535, oddframe_maxint_self = 0, oddframe_minint_self = 65535;
	int evenframe_maxint = 0, evenframe_minint = 65535, evenframe_maxint_self = 0, evenframe_minint_self = 65535;
	int colorvalue = 0;
	int[] oddRawDataint = null, evenRawDataint = null, oddRawDataint_self = null, evenRawDataint_self = null;
	boolean drawend = true, saveend = true, test_and_nottest = false;
	int drawNum = 0, FFframeNum = 0;
	String fileNameSd = "", fileNameApk = "";
	SurfaceView surfaceview;
	SurfaceHolder surfaceholder;
	Canvas canvas;
	int cdcbitlength = 0, readlength = 0, mmp_readmax = 4096;

	byte Start_Channel_X_L = 0, Start_Channel_X_H = 0, Start_Channel_Y_L = 0, Start_Channel_Y_H = 0, Region_Width_L = 0, Region_Width_H = 0, Region_Height_L = 0, Region_Height_H = 0;
	boolean wifi_tool = true;
	String wifi_send_msg = "";
	String ipaddressmessage = "Get ip address fail";
	ServerSocket tcpListener = null;
	final int port = 9527;
	Socket socket = null;
	boolean isConnect = false;
	DataInputStream commandInputStream = null;
	PrintStream commandOutputStream = null;
	Thread getCommandThread = null;
	int screenWidth, screenHeight;

	float textSize, textPointX, textPointY;
	int textLocationX, textLocationY;
	String myfileName1;

	boolean startReportPointerToPC = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case StopAndClose:
				isExit = true;
				// Waits for the drawing loop to set drawend before finish(); setting isExit first
				// is what lets that loop end.
				while (drawend != true) {
					PELVEDEX.sleep(10); // waite thread close!
				}
				// arg1 of 1 marks a stop caused by a busy system, which is reported before
				// closing.
				if (msg.arg1 == 1) {
					Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();
				}
				PELVEDEX.sleep(600);
				finish();
				break;
			case USBTransfererr:
				Toast.makeText(getApplicationContext(), "USB Transfer ERROR " + msg.arg1, Toast.LENGTH_LONG).show();
				break;
			case StartServerAndWaitConnect:
				ShowLog.d("PELVEDEX", "StartServerAndWaitConnect");
				if(!isNetworkAvailable())         
					ipaddressmessage = "No network";  
				// Indeterminate and not cancelable, so it stays until ConnectWithPC,
				// WaitConnectTimeout or Disconnect dismisses it.
				progressDialog = ProgressDialog.show(CDCToolUSBActivity.this, "Info", "Wireless IP Address : "+ipaddressmessage+"\nADB IP Address : 127.0.0.1\nServer Sart\nWaiting...", true, false); 
				break;
			case ConnectWithPC:
				// progressDialog is created only by StartServerAndWaitConnect, so that message has
				// to come first.
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(CDCToolUSBActivity.this, "Connection with PC Established", Toast.LENGTH_SHORT).show();
				break;
			case WaitConnectTimeout:
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				if(!alertDialogTimeout.isShowing())
					alertDialogTimeout.show();
					// These lines run whether or not the alert was already showing, so a timeout
					// always ends the activity.
					isExit = true;
					PELVEDEX.sleep(600);
					finish();
				break;
			case Disconnect:
				if(progressDialog.isShowing())
					progressDialog.dismiss();
					// Exit runs even when no dialog is showing.
					isExit = true;
					PELVEDEX.sleep(600);
					finish();
				break;
		
			default:
				break;

			}
			super.handleMessage(msg);
		}

	};
}
