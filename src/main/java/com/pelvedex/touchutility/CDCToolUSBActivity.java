/*
 * Opens the USB device held in PELVEDEX, works out its channel counts, sample width and command
 * set through control and bulk transfers, and then reads frame after frame of channel values until
 * isExit is set. onCreate does the probing and setup and posts UI states to handler.
 * surfaceCreated starts a cdcdata reader, which fills the int buffer matching FFframeNum's parity
 * and then starts a drawThread pass over the buffer matching drawNum's parity. The reader stays at
 * most one frame ahead of drawNum, so one buffer is filled while the other is shown or sent. In
 * wifi mode CommandProcessor answers a PC's line commands and advances drawNum itself. All
 * transfers share the static receivedata array, so each reply must be used before the next command
 * is built.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

/**
 * Shows the CDC data of the touch controller read over USB.
 *
 * Shows frames of raw values either as colored numbers on a surface or, when wifi_tool is set, as
 * text sent over TCP. Frames alternate between even and odd buffers by parity. The handler applies
 * connection and shutdown states on the UI thread, keyed by the what codes declared below.
 */
public class CDCToolUSBActivity extends Activity {
	Context tempMainContext;


	/**
	 * Shared by all instances. It serves as both the request and the reply buffer, so every
	 * transfer overwrites what the last one left.
	 */
	// result of the last USB transfer
	static int ret = -1;
	/**
	 * This buffer is static and shared by every command and reply, so each result must be read
	 * before the next transfer overwrites it.
	 */
	// USB command / response buffer
	static byte[] receivedata = new byte[256];

	/**
	 * Message.what codes handled in handleMessage below. Worker threads post these instead of
	 * touching views, because toasts, dialogs and finish have to run on the UI thread that owns
	 * handler.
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

	// cdcdata thread
	cdcdata cdcdatathread;
	int eachlinedeleytime = 1;
	/**
	 * Pause passed to PELVEDEX.sleep at the end of every frame in cdcdata.run, just before
	 * FFframeNum is advanced.
	 */
	int eachfacedeleytime = 1;
	/**
	 * timeout comes from the Timeout extra and is compared with timeoutcount, which the watchdog
	 * thread started in onCreate raises by one per pass of PELVEDEX.sleep(1000) while withoutstop
	 * is 0.
	 */
	int timeout = 0;
	int timeoutcount = 0;
	// channel count on x
	// channel count on y
	/**
	 * protocol_0 and protocol_1 pick the command set in the non-MMP path: (2,1), (2,2), (2, 3 or
	 * more) or 3. Only the low byte of ictype is compared, against 0x23.
	 */
	int xch = 0, ych = 0, protocol_0 = 0, protocol_1 = 0, ictype = 0;
	/**
	 * cdcMethod picks the read branch. PELVEDEX.SHORTMETHOD takes the short path, and 0 is the frame
	 * mode. A nonzero cdcSxd or cdcSyd mirrors the line or column position in the streaming draw.
	 */
	// 1--save, 0--no
	int cdcMethod = 0, cdcType = 0, cdcFormat = 0, cdcSxd = 0, cdcSyd = 0, cdcRecord = 0, recordplace = 0, datavalue = 0;
	/**
	 * cdcFormat_bit is the number of bytes per sample in the ic_2510 path: 2 for 16-bit samples,
	 * otherwise 1. Setting cdcDvd or cdcDld to 1 runs cdcDvdyes or cdcDldyes on each frame.
	 */
	int withoutstop = 0, cdcDvd = 0, cdcDld = 0, cdcFormat_bit = 0, oldMaxSize = 60, newMaxSize = 32;
	//signed or unsigned
	// CDCToolUSBActivity whether exit
	boolean isDataSigned = false, cdcGetSelf = false, isExit = false, wifi_get_rawdata_cmd = false;
	// second response buffer for long reads
	byte[] receivedata_again = new byte[256];
	/**
	 * Per-axis scratch for the SHORTMETHOD path. xdata_array and x2data_array take xch values and
	 * ydata_array and y2data_array take ych values, each copied from reply bytes starting at
	 * offset 6; the fixed length of 256 holds counts up to 256.
	 */
	int[] xdata_array = new int[256];
	int[] x2data_array = new int[256];
	int[] ydata_array = new int[256];
	int[] y2data_array = new int[256];
	/**
	 * Sized in onCreate's MMP setup to one region, width times height bytes for 8-bit data and
	 * twice that for 16-bit. Each region read in cdcdata lands here before it is copied into
	 * receivedata_Rawdata or receivedata_Rawdata16.
	 */
	byte[] receivedata_mmp = null;
	/**
	 * Shared by every draw pass and by the streaming draw in cdcdata; color and text size are set
	 * again before each value is drawn.
	 */
	Paint paint = new Paint();
	// show data
	String recordData = "";
	FileOutputStream fos = null;
	/**
	 * Built in onCreate from suffixes for cdcMethod, cdcType and cdcFormat. It starts empty, so
	 * every name begins with an underscore: method 1, type 0, format 1 gives _xdrv_CDC_8.
	 */
	String fileName = "";
	/**
	 * Built in onCreate only in wifi mode and shown by the WaitConnectTimeout case; its OK button
	 * clears startReportPointerToPC.
	 */
	AlertDialog alertDialogTimeout;
	/**
	 * Created by the StartServerAndWaitConnect case. The ConnectWithPC, WaitConnectTimeout and
	 * Disconnect cases call isShowing on it, so they rely on that message having been handled
	 * first, which onCreate arranges by posting it before the listener starts.
	 */
	ProgressDialog progressDialog;
	/**
	 * Frame layout: 1 means ych rows of xch values, 2 means xch rows of ych values. It picks the
	 * draw loops, the value returned for 0x2B, and which data code CommandProcessor answers (0x26
	 * and 0x28 for 1, 0x25 and 0x27 for 2).
	 */
	int flagout = 0;
	int flagin = 0;
	/**
	 * Minimums start at 65535 and maximums at 0, so the first 16-bit sample replaces both.
	 */
	// Odd
	// odd self
	int oddframe_maxint = 0, oddframe_minint = 65535, oddframe_maxint_self = 0, oddframe_minint_self = 65535;
	// Even
	// Even self
	int evenframe_maxint = 0, evenframe_minint = 65535, evenframe_maxint_self = 0, evenframe_minint_self = 65535;
	/**
	 * Scratch for one cell's shade, computed in drawThread just before draw reads it. Values
	 * between the frame minimum and maximum map to 0 through 255.
	 */
	int colorvalue = 0;
	/**
	 * These stay null until allocated. The mutual arrays need xch*ych entries and the self arrays
	 * need xch+ych. They are written alternately according to frame parity; the layouts are
	 * described where they are filled.
	 */
	int[] oddRawDataint = null, evenRawDataint = null, oddRawDataint_self = null, evenRawDataint_self = null;
	// switch the device into test mode for every frame
	boolean drawend = true, saveend = true, test_and_nottest = false;
	// number of frames read so far
	// number of frames drawn so far
	int drawNum = 0, FFframeNum = 0;
	/**
	 * Full paths named in the two header calls to saveCommand: fileNameSd under external storage
	 * and fileNameApk in the app's files directory. Both are set only when recording.
	 */
	String fileNameSd = "", fileNameApk = "";
	SurfaceView surfaceview;
	/**
	 * lockCanvas and unlockCanvasAndPost on this holder bracket each draw pass.
	 */
	SurfaceHolder surfaceholder;
	// canvas
	Canvas canvas;
	/**
	 * cdcbitlength is the sample width, 8 or 16, reported by read_cdcbitlength in MMP mode.
	 * mmp_readmax caps the bytes one region read may return, and readlength holds the current
	 * region's byte count.
	 */
	int cdcbitlength = 0, readlength = 0, mmp_readmax = 4096;

	/**
	 * Region size for MMP reads, split into low and high bytes the way MMP_readycdc sends them. A
	 * width of 300 is stored as L = 44 and H = 1 and rebuilt as 44 + 1 * 256 = 300.
	 */
	byte Start_Channel_X_L = 0, Start_Channel_X_H = 0, Start_Channel_Y_L = 0, Start_Channel_Y_H = 0, Region_Width_L = 0, Region_Width_H = 0, Region_Height_L = 0, Region_Height_H = 0;
	/**
	 * Replaced in onCreate by the wifi_tool extra: 1 gives true, any other value false.
	 */
	boolean wifi_tool = true;
	String wifi_send_msg = "";
	/**
	 * Text shown in the waiting dialog. isNetworkAvailable overwrites it with an address, and the
	 * dialog case sets No network when that call returns false.
	 */
	String ipaddressmessage = "Get ip address fail";
	//wifi
	ServerSocket tcpListener = null;
	/**
	 * Port for the PC listener; the listener in onCreate is created with the literal 9527, the
	 * same value.
	 */
	final int port = 9527;
	Socket socket = null;
	/**
	 * Set once an accepted socket reports connected and cleared when CommandProcessor fails. In
	 * wifi mode cdcdata.run reads no frame until it is true, and onCreate checks it before opening
	 * a listener.
	 */
	boolean isConnect = false;
	DataInputStream commandInputStream = null;
	PrintStream commandOutputStream = null;
	/**
	 * Runs CommandProcessor for the current socket; ListenForPCConnection joins the previous one
	 * for up to 1000 ms before replacing it.
	 */
	Thread getCommandThread = null;
	// width of view
	// height of view
	int screenWidth, screenHeight;

	/**
	 * textPointX and textPointY are the cell pitch set in onCreate from the screen size and
	 * channel counts, and textSize is the number height draw uses.
	 */
	float textSize, textPointX, textPointY;
	//coordinate
	int textLocationX, textLocationY;
	String myfileName1;

	/**
	 * Set to false by the 0x11 command and by the OK button of alertDialogTimeout; nothing here
	 * sets it to true.
	 */
	boolean startReportPointerToPC = false;

	// Handler get message from thread and handle
	Handler handler = new Handler() {
		// Runs on the thread that created handler, the UI thread for this activity, one message at
		// a time in the order they were sent.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sets isExit so the reader, the poll loops and the watchdog stop, then spins until
			// drawend is true so finish does not run while a draw pass holds the canvas. The UI
			// thread is blocked for as long as that pass takes.
			case StopAndClose:
				isExit = true;
				while (drawend != true) {
					PELVEDEX.sleep(10); // waite thread close!
				}
				// arg1 is 1 only when a device status poll in cdcdata ran out of passes; every
				// other StopAndClose leaves arg1 at 0.
				if (msg.arg1 == 1) {
					Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();
				}
				// A fixed pause before finish; onDestroy then restores the device and releases the
				// USB interfaces.
				PELVEDEX.sleep(600);
				finish();
				break;
			// arg1 is the numeric tag passed to ToastmakeTextUSBerr and identifies the failing
			// transfer, for example 0 for the ic_2510 setup write and 1 or 2 for its status poll.
			case USBTransfererr:
				Toast.makeText(getApplicationContext(), "USB Transfer ERROR " + msg.arg1, Toast.LENGTH_LONG).show();
				break;
			// Handled before ListenForPCConnection can report anything, since onCreate posts it
			// first. isNetworkAvailable fills ipaddressmessage as a side effect, and the dialog
			// cannot be cancelled by the user.
			case StartServerAndWaitConnect:
				ShowLog.d("PELVEDEX", "StartServerAndWaitConnect");
				if(!isNetworkAvailable())         
					ipaddressmessage = "No network";  
				progressDialog = ProgressDialog.show(CDCToolUSBActivity.this, "Info", "Wireless IP Address : "+ipaddressmessage+"\nADB IP Address : 127.0.0.1\nServer Sart\nWaiting...", true, false); 
				break;
			// Posted by ListenForPCConnection right after accept returns a socket.
			case ConnectWithPC:
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(CDCToolUSBActivity.this, "Connection with PC Established", Toast.LENGTH_SHORT).show();
				break;
			// Posted when accept fails or passes its 25000 ms timeout. The progress dialog is
			// dismissed, the disconnect dialog shown if not already up, isExit set and the
			// activity finished after the pause.
			case WaitConnectTimeout:
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				if(!alertDialogTimeout.isShowing())
					alertDialogTimeout.show();
					isExit = true;
					PELVEDEX.sleep(600);
					finish();
				break;
			// Posted by CommandProcessor after a read or command fails; the activity is torn down
			// the same way, without the dialog.
			case Disconnect:
				if(progressDialog.isShowing())
					progressDialog.dismiss();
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The no-title feature and window flags are set before setContentView, since
		// requestWindowFeature has to be called before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Landscape is forced only if SUPPORT_MMP is already set on entry; the probes below may
		// still change SUPPORT_MMP.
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
		// Out-of-range values fall back to 0 for type, format, the two mirror flags and record;
		// cdcMethod is kept as received.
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
		
		

		// Suffixes are appended in the order method, type, format, so method 2, type 1, format 0
		// gives _Fast_ydrv_SE_N; methods 4 and above add no method suffix.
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
		// Record setup: creates the PELVEDEX folder on external storage if missing, builds the SD
		// path with a timestamp for saveCommand, and opens a second file in app-private storage
		// whose path goes in fileNameApk.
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
			// A failure to open the private file is only printed, and fileNameApk then stays empty
			// because its assignment comes after openFileOutput.
			try {
				String dataTime=new SimpleDateFormat("yyyy_MM_dd_HH_mm_SS").format(new Date());
				fos = openFileOutput("CDCTool_" + fileName + "_" + dataTime,
						Context.MODE_WORLD_WRITEABLE);
				fileNameApk="/data/data/com.pelvedex.touchutility/files/CDCTool_" + fileName + "_" + dataTime;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Screen size in pixels, read only here; it fixes the cell pitch and the numbers sent in
		// the 0x20 reply.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// Opens the device and claims interface 0, and interface 1 when present, with force set so
		// a kernel driver is detached. Every transfer below and in cdcdata goes through
		// PELVEDEX.USB_DEVICE_CONNECTION.
		PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
		PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
		
		if (PELVEDEX.USB_INTERFACE1 != null)
			PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
			
		// The probe runs up to three times when MANUL_SUPPORT_MMP is set and not at all otherwise.
		// A negative read result retries after a pause; any successful read sets SUPPORT_MMP and
		// ends the loop.
		for (int kk = 0; kk < (PELVEDEX.MANUL_SUPPORT_MMP == true ? 3 : 0); kk++) {
			

			if (PELVEDEX.MANUL_SUPPORT_MMP == true) {
				// check whether the device answers the busy query (MMP) or not
				receivedata[0] = 3;
				receivedata[1] = (byte) 0x88;
				receivedata[2] = 1;
				receivedata[3] = 0;
				receivedata[4] = 0x00;
				receivedata[5] = 0x00;
				// 33 equals 0x21 and 161 equals 0xA1, so these are the same write and read request
				// pairs written in hex elsewhere in this class. The write sends 64 bytes of
				// receivedata.
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 64, 1000);
				
				ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

				// Byte 0 is preset to 0xFF, so a reply that leaves it unchanged reads as the
				// not-MMP case below. Devices flagged GET_USB_DEVICE_OLD_BL are read with 64
				// bytes, others with 1.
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

		// Second check when MMP is assumed: a write with byte 4 = 0x61 and a 64-byte bulk read.
		// Reply bytes 4 and 5 both 0, or either one 0xFF, keep MMP; any other pair clears it. If
		// all three attempts fail, ret is negative and MMP stays set.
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
			
		// Non-MMP setup: three preparatory writes, test mode, then the resolution, kernel version,
		// ic_2510 format and protocol queries, each a control write followed by a 64-byte bulk
		// read into receivedata.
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
			receivedata[5] = 0x51;
			PELVEDEX.intoTestMode();

			// Up to five tries for the channel counts, taken from reply byte 8 (xch) and byte 9
			// (ych). A try is accepted when neither count is 0 or 0xFF.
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

			// Counts still 0 or 0xFF after five tries close the activity: isExit is set,
			// StopAndClose is posted and onCreate returns before buffers, listener or surface are
			// created.
			if (xch == 0xff || ych == 0xff || xch == 0 || ych == 0) {                
				Toast.makeText(getApplicationContext(), "xch or ych get value is 255", Toast.LENGTH_LONG).show();
				isExit = true;
				Message message = new Message();
				message.what = StopAndClose;
				handler.sendMessage(message);
				return;
			}

			receivedata[0] = 3;
			receivedata[1] = (byte) 0xA3;
			receivedata[2] = 1;
			receivedata[3] = 5;
			receivedata[4] = 0x61;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(33, 9, 0x203, 0, receivedata, 5, 1000);
			
			ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

			// ictype packs reply byte 4 as the high byte and byte 5 as the low byte, so 0x10 and
			// 0x25 give 0x1025. Later checks compare only the low byte with 0x23.
			ictype = (PELVEDEX.ByteToInt(receivedata[4]) << 8) + PELVEDEX.ByteToInt(receivedata[5]);
			PELVEDEX.icType=PELVEDEX.ByteToInt(receivedata[4]);
			PELVEDEX.icType1=PELVEDEX.ByteToInt(receivedata[5]);
			
			ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);

			PELVEDEX.sleep(5);

			// Either value sets PELVEDEX.ic_2510, which this class reads for the rest of the
			// session and never clears.
			if (ictype == 0x1025 || ictype == 0x1125) {
				PELVEDEX.ic_2510=true;
				ShowLog.d("PELVEDEX", "cdc  PELVEDEX.ic_2510 = true");
			}

			// For ic_2510, reply byte 4 holds a sample-width bit and byte 5 a sign bit for each of
			// methods 0 to 2, and bit cdcMethod of each is used. Byte 4 = 0x05 with method 1 reads
			// bit 1 as 0, giving 1-byte samples; a set byte-5 bit means unsigned. Methods 3 and up
			// use 2-byte unsigned samples.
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
						// Shifting a signed byte extends its sign only into bits above 7, so bits
						// 0 to 2 come out the same as for the unsigned value.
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

			// Protocol version, up to five tries reading reply bytes 4 and 5. Taken together the
			// two clauses accept a try exactly when protocol_0 is 2 or 3 and protocol_1 is not
			// 0xFF.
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
			
			
			


			// Any other result posts StopAndClose; onCreate still completes the setup below, and
			// the activity closes when the handler runs.
			if ((protocol_0 == 0xff || protocol_1 == 0xff) || (protocol_0 != 3 && protocol_0 != 2 && protocol_1 != 2) || (protocol_0 != 3 && protocol_0 != 2 && protocol_1 != 3)) {
				Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show();
				Message message = new Message();
				isExit = true;
				message.what = StopAndClose;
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
			// Up to ten tries. The first try with a good information reply configures the device
			// and ends the loop with break, so later passes only follow a failed read or bad
			// counts.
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
				// The 64-byte write carries 0xFF in byte 2; the 255-byte read then fills the
				// information block, whose bytes 105 to 108 give xch and ych low byte first. Bytes
				// 40, 0, 24, 0 give xch 40 and ych 24.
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
				// Zero counts are rejected, as are counts whose product plus sum, the size of each
				// mutual buffer allocated after setup, exceeds Integer.MAX_VALUE. The long cast
				// keeps the check itself from overflowing.
				if (readXch == 0 || readYch == 0 || (long) readXch * readYch + readXch + readYch > Integer.MAX_VALUE) {
					ShowLog.d("PELVEDEX", "Read information error    xch = " + readXch + "  ych = " + readYch);
					PELVEDEX.sleep(10);
					continue;
				}
				xch = readXch;
				ych = readYch;

				// Three 0x66 writes follow: byte 6 = 0 with a checkbusy wait, byte 4 = 1 with byte
				// 6 = 0x55 and a pause of 100, then byte 6 = 1. checkbusy overwrites receivedata,
				// so every command byte is written again each time.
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


				// A status read between writes; a failure is only logged.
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
				
				
				// Byte 4 = 0x0A carries the data type as cdcType + 2, using the swapped cdcType.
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
			
				// Sets cdcbitlength, which decides the region shape below and the unpack path in
				// cdcdata; a value other than 8 or 16 leaves the region bytes and receivedata_mmp
				// as they were.
				read_cdcbitlength();
				
				ShowLog.d("PELVEDEX", "cdcbitlength = "+cdcbitlength);
				
				// A region is as many whole rows of xch as fit in mmp_readmax bytes. With xch 40,
				// 8-bit gives 4096 / 40 = 102 rows and a 4080-byte buffer; 16-bit gives 51 rows
				// and 40 * 51 * 2 = 4080 bytes. The casts keep the low eight bits and the >> 8
				// parts the next eight.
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
			// xch is still 0 only when every one of the ten tries failed; the activity then closes
			// as in the non-MMP failure.
			if (xch == 0) {
				Toast.makeText(getApplicationContext(), "Read information error", Toast.LENGTH_LONG).show();
				isExit = true;
				Message message = new Message();
				message.what = StopAndClose;
				handler.sendMessage(message);
				return;
			}

		}
		
		// Mutual buffers hold the xch * ych grid followed by xch + ych self values; the
		// SHORTMETHOD path instead packs four axis lines, 2 * xch + 2 * ych values, from index 0.
		// With xch 20 and ych 12 each holds 240 + 32 = 272 ints.
		oddRawDataint = new int[xch * ych + (xch+ ych)];
		evenRawDataint = new int[xch * ych + (xch + ych) ];	
		
		oddRawDataint_self = new int[(xch + ych) ];
		evenRawDataint_self = new int[(xch + ych) ];	

		// flagout is 1 for an ictype low byte of 0x23 or for ic_2510; otherwise methods 0, 2 and 4
		// give 1 and methods 1 and 3 give 2. Other methods leave 0, for which drawThread draws no
		// values.
		if (((ictype & 0xff) == 0x23) || PELVEDEX.ic_2510) {
			flagout = 1;
		}
		else if (cdcMethod == 0 || cdcMethod == 2 || cdcMethod == 4) {
			flagout = 1;
		}
		else if (cdcMethod == 1 || cdcMethod == 3) {
			flagout = 2;
		}

		// When recording, two header calls go to saveCommand, one naming fileNameSd with 1 in the
		// fourth slot and one naming fileNameApk with 2. The last slot is 1 when frames carry a
		// self line (ic_2510 with method below 3, or 0x23 with method 3), otherwise 0.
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

		// The pitch uses the height for xch and the width for ych: textPointX = (screenHeight - 2)
		// / xch and textPointY = (screenWidth - 2) / ych. Frames with self values reserve one
		// extra row and column, so a width of 1082 with ych 19 gives 1080 / 20 = 54.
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
		// This last assignment sets the number size from the ych pitch, so a pitch of 54 gives
		// 21.6; draw uses it for layout 1 and three times it for layout 2.
		textSize = textPointY / 2.5f;
		
		// In wifi mode the waiting dialog is requested before the listener thread starts, so the
		// handler shows it before ConnectWithPC can try to dismiss it.
		if (wifi_tool == true) {
			alertDialogTimeout = new AlertDialog.Builder(this).setCancelable(false).setTitle("Info").setMessage("Disconnect.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					startReportPointerToPC = false;

				}
			}).create();
			// isConnect is false in a freshly created activity, so this path is the usual one; a
			// listener left from before is closed first.
			if (!isConnect) {
				Message message = new Message();
				message.what = StartServerAndWaitConnect;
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
				// Otherwise the old socket, streams, command thread and listener are closed and no
				// new listener is opened.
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

 
		// The surface becomes the content view; its callback starts the reader once the surface
		// exists and stops it when the surface is destroyed.
		surfaceview = new SurfaceView(this);
		this.setContentView(surfaceview);
		surfaceholder = surfaceview.getHolder();
		surfaceholder.addCallback(new callback());

		// Watchdog: raises timeoutcount once per pass while withoutstop is 0, stops at timeout
		// passes or on isExit, then sets isExit and posts StopAndClose. Timeout 30 ends after
		// about 30 passes. The test follows the pause, so timeout 0 ends after one pass, and with
		// withoutstop set a positive timeout lasts until isExit.
		new Thread() {
			public void run() {
				do {
					if (withoutstop == 0)
						timeoutcount++;
					PELVEDEX.sleep(1000);
				} while (timeoutcount < timeout && !isExit);

				isExit = true;
				Message message = new Message();
				message.what = StopAndClose;
				handler.sendMessage(message);
			};
		}.start();

	}

	/**
	 * Volume and back presses are consumed here so nothing happens on press; the matching release
	 * in onKeyUp closes the activity through StopAndClose.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_BACK:
				break;
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}

		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_BACK:
			{
				Message msgToUI = new Message();
				msgToUI.what = StopAndClose;
				ShowLog.d("PELVEDEX", "222 message.what = StopAndClose;");
				handler.sendMessage(msgToUI);
				break;
			}
			default:
			{
				return super.onKeyUp(keyCode, event);
			}
		}
		return true;
	}
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks for the sample width with a 64-byte write whose byte 4 is 0x0B, then reads one byte
	 * into receivedata[0]. The field changes only when that read returns data, so a failed read
	 * returns the previous cdcbitlength. The local ret is separate from the static ret.
	 */
	public int read_cdcbitlength()
	{
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0x88;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0B;
		receivedata[5] = 0x00;
		int ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "read_cdcbitlength error, ret = " + ret);
		}
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0xA1, 0x01, 0x103, 0,
				receivedata, 1, 1000);
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "read_cdcbitlength error, ret = " + ret);
		}
		if (ret > 0)
		{
			cdcbitlength = PELVEDEX.ByteToInt(receivedata[0]);
		}
		ShowLog.d("PELVEDEX", "read_cdcbitlength cdcbitlength = " + cdcbitlength);
		return cdcbitlength;
	}

	/**
	 * Polls up to 30 times, each pass writing the 0x88 query and reading one status byte. A set
	 * bit 7 or a failed read pauses 100 and retries; a clear bit returns 0 at once, so 0x80 is
	 * busy and 0x00 or 0x7F ready. Thirty busy passes return -1, which every caller here only
	 * logs.
	 */
	public int checkbusy()
	{
		int ret = -1;
		int kkk = 0;
		for (kkk = 0; kkk < 30; kkk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0x88;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
					0x21, 0x09, 0x203,
					0, receivedata, 64, 1000);
			if (ret < 0)
			{
				ShowLog.d("PELVEDEX",
						"88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);
			}
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
					0xA1, 0x01, 0x103,
					0, receivedata, 1, 1000);
			if (ret < 0)
			{
				ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);
			}
			// bit 7 of the status byte is set while the device is busy
			if (ret > 0 && ((receivedata[0] & 0x80) == 0))
			{
				ret = 0;
				break;
			} else
			{
				PELVEDEX.sleep(100);
			}
		}
		// kkk reaches 30 only when the loop ran out without a break, so -1 marks a timeout.
		if (kkk >= 30)
		{
			ret = -1;
		}
		return ret;
	}

	/**
	 * Prepares region count of an MMP frame through five writes, each followed by checkbusy so the
	 * device settles before the next: byte 6 = 1, the data type cdcType + 2, a fresh
	 * read_cdcbitlength, the region command, then byte 6 = 2. Sets the static ret along the way.
	 */
	public void MMP_readycdc(int count)
	{
		ShowLog.d("PELVEDEX", "MMP_readycdc count = " + count);
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0;
		receivedata[5] = 0;
		receivedata[6] = 0x01;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 10;
		receivedata[5] = 0x00;
		receivedata[6] = (byte) (cdcType + 2);
		ShowLog.d("PELVEDEX", "(cdcType + 2) = " + (cdcType + 2));
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
		cdcbitlength = read_cdcbitlength();
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 9;
		receivedata[3] = 0;
		receivedata[4] = 2;
		receivedata[5] = 0;
		receivedata[6] = 0;
		receivedata[7] = 0;
		// Bytes 8 and 9 give the region's first row, height times count, low byte first: height 51
		// and count 2 start at row 102, sent as 102 and 0. Bytes 10 to 13 repeat the region width
		// and height.
		receivedata[8] = (byte) ((PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256) * (count));
		receivedata[9] = (byte) (((PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256)* (count)) >> 8);
		receivedata[10] = (byte) PELVEDEX.ByteToInt(Region_Width_L);
		receivedata[11] = (byte) PELVEDEX.ByteToInt(Region_Width_H);
		receivedata[12] = (byte) PELVEDEX.ByteToInt(Region_Height_L);
		receivedata[13] = (byte) PELVEDEX.ByteToInt(Region_Height_H);
		// The flag byte is the data type ORed with 0xC0 for the first region and 0x80 for later
		// ones, so cdcType 0 sends 0xC2 and then 0x82.
		if (count == 0)
		{
			receivedata[14] = (byte) ((cdcType + 2) | 0xc0);
		} else
		{
			receivedata[14] = (byte) ((cdcType + 2) | 0x80);
		}
		for (int kk = 0; kk < 15; kk++)
		{
			ShowLog.d("PELVEDEX", "receivedata[" + kk + "] = 0x"
					+ Integer.toHexString(PELVEDEX.ByteToInt(receivedata[kk])));
		}
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		PELVEDEX.sleep(10);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0;
		receivedata[5] = 0;
		receivedata[6] = 0x02;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
	}

	/**
	 * Waits up to 25000 ms for one PC on tcpListener and accepts only one connection per call. On
	 * accept it posts ConnectWithPC, closes any earlier socket and streams, joins the old command
	 * thread for up to 1000 ms and starts CommandProcessor on the new socket. Any exception, the
	 * accept timeout included, returns the device to normal mode and posts WaitConnectTimeout.
	 */
	private void ListenForPCConnection()
	{
		ShowLog.d("PELVEDEX", "ListenForPCConnection======================");
		try
		{
			if (!tcpListener.isClosed())
			{
				tcpListener.setSoTimeout(25000);
				Socket tmpSocket = tcpListener.accept();
				Message msgToUI = new Message();
				msgToUI.what = ConnectWithPC;
				handler.sendMessage(msgToUI);
				ShowLog.d("PELVEDEX", "ConnectWithPC======================");
				if (socket != null)
				{
					socket.close();
				}
				if (commandInputStream != null)
				{
					commandInputStream.close();
				}
				if (commandOutputStream != null)
				{
					commandOutputStream.close();
				}
				if (getCommandThread != null)
				{
					getCommandThread.join(1000);
				}
				socket = tmpSocket;
				if(socket.isConnected())
				{
					isConnect = true;
				
					ShowLog.d("PELVEDEX", "socket.getReceiveBufferSize()"+socket.getReceiveBufferSize());
					// The receive buffer is raised to 2 * 1024 * 1024 = 2097152 bytes once the
					// socket is connected.
					socket.setReceiveBufferSize(2*1024*1024);
					
					commandInputStream = new DataInputStream(socket.getInputStream());
					commandOutputStream = new PrintStream(socket.getOutputStream());
					getCommandThread = new Thread(new Runnable()
					{
						public void run()
						{
							CommandProcessor();
						}
					});
					getCommandThread.start();
				}
			}
		} catch (Exception e)
		{
			PELVEDEX.intoNormalMode();
			e.printStackTrace();
			Message msgToUI = new Message();
			msgToUI.what = WaitConnectTimeout;
			handler.sendMessage(msgToUI);
			ShowLog.d("PELVEDEX", "Except in create socket");
		}
	}

	/**
	 * Reads one text line per command and matches it with contains in this order: 0x10, 0x11,
	 * 0x20, 0x2B, 0x2A or 0x2a, 0x26 or 0x25, 0x28 or 0x27. The first match wins, so a line with
	 * several codes is handled once. At end of stream readLine returns null and the contains call
	 * throws, which leads to the catch.
	 */
	private void CommandProcessor()
	{
		ShowLog.d("PELVEDEX", "CommandProcessor======================");
		while (socket != null && socket.isConnected())
		{
			try
			{
				ShowLog.d("PELVEDEX", "wait receive =================");
				String receive = commandInputStream.readLine();
				if (receive.contains("w") || receive.contains("W"))
				{
					ShowLog.d("PELVEDEX", "(receive.contains(w) || receive.contains(W))");
				}
				else
				{
					ShowLog.d("PELVEDEX", "not\t(receive.contains(w) || receive.contains(W))");
				}
				ShowLog.d("PELVEDEX", "Server get command," + receive);
				// 0x10 closes the activity only after a data request has been served, since
				// wifi_get_rawdata_cmd is set by the 0x25 to 0x28 commands and cleared here.
				if (receive.contains("0x10"))
				{
					ShowLog.d("PELVEDEX", "Get 0x10");
					if(wifi_get_rawdata_cmd)
					{
					ShowLog.d("PELVEDEX", "wifi stop ando close");
					Message msgToUI = new Message();
						msgToUI.what = StopAndClose;
						handler.sendMessage(msgToUI);
						wifi_get_rawdata_cmd=false;
					}
				} else if (receive.contains("0x11"))
				{
					ShowLog.d("PELVEDEX", "Get 0x11");
					startReportPointerToPC = false;
				} else if (receive.contains("0x20"))
				{
					ShowLog.d("PELVEDEX", "Get 0x20");
					// A 1080 by 1920 screen gives :0x20,1080,1920,10:.
					SendCommandMessageToRemote(":0x20," + screenWidth + "," + screenHeight + ",10:");
				} else if (receive.contains("0x2B"))
				{
					ShowLog.d("PELVEDEX", "Get 0x2B");
					// Replies 2 for layout 1 and 1 for layout 2, followed by 1, for example
					// :0x2B,2,1:.
					SendCommandMessageToRemote(":0x2B," + ((flagout == 1)
								? 2
								: 1) + ","+1+":");
				} else if (receive.contains("0x2A") || receive.contains("0x2a"))
				{
					ShowLog.d("PELVEDEX", "Get 0x2A");
					// For 20 by 12 channels the reply is :0x2A,1,20,12:.
					SendCommandMessageToRemote(":0x2A,1," + xch + "," + ych + ":");
				} else if (receive.contains("0x26")||receive.contains("0x25"))
				{
					// Waits while drawNum >= FFframeNum, that is until the reader has finished a
					// frame not yet sent, checking isExit every pause of 5. After frame 0 is sent
					// drawNum is 1, so the next request waits until FFframeNum reaches 2 and then
					// sends frame 1.
					wifi_get_rawdata_cmd=true;
					ShowLog.d("PELVEDEX", "Get 0x26 0r 0x25");
					// wait until a frame newer than the last one sent is available
					while (!isExit)
					{
						if(drawNum<FFframeNum){
					    ShowLog.d("PELVEDEX", "PC hander not not not not  waiting");
						break;
						}
						ShowLog.d("PELVEDEX", "PC hander fast waiting");
						PELVEDEX.sleep(5);
					}
					if(!isExit)
					{
					wifi_send_msg="";
					if(flagout == 1 && receive.contains("0x26"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						// The newest complete frame is FFframeNum - 1, so its parity picks the
						// buffer: FFframeNum 3 sends frame 2 from evenRawDataint. The whole array
						// is sent, xch * ych + xch + ych values.
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						// Arrays.toString gives [5, 7, 9]; the brackets are cut and the code and
						// colons added, giving :0x26,5, 7, 9:.
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x26,"+wifi_send_msg+":";
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					else if(flagout == 2 && receive.contains("0x25"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x25,"+wifi_send_msg+":";
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					// In wifi mode drawNum counts frames handed to the PC, which lets the reader
					// in cdcdata move on; it grows even when the code does not match flagout and
					// nothing was sent.
					drawNum++;
					}
					else
					{
					// Leaves the command loop once isExit is set, ending this thread.
					break;	
					}
					
				}
				else if (receive.contains("0x28")||receive.contains("0x27"))
				{
					
					// Same flow as 0x26 and 0x25, with 0x28 answered for layout 1 and 0x27 for
					// layout 2.
					wifi_get_rawdata_cmd=true;
					ShowLog.d("PELVEDEX", "Get 0x28 0r 0x27");
					// wait until a frame newer than the last one sent is available
					while (!isExit)
					{
						if(drawNum<FFframeNum){
					    ShowLog.d("PELVEDEX", "PC hander not not not not  waiting");
						break;
						}
						ShowLog.d("PELVEDEX", "PC hander fast waiting");
						PELVEDEX.sleep(5);
					}
					if(!isExit)
					{
					wifi_send_msg="";
					if(flagout == 1 && receive.contains("0x28"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x28,"+wifi_send_msg+":";
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					else if(flagout == 2 && receive.contains("0x27"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x27,"+wifi_send_msg+":";
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					drawNum++;
					}
					else
					{
						break;
					}
						
				}
			} catch (Exception e)
			{
				// Any failure closes socket, streams and listener, joins getCommandThread for up
				// to 1000 ms (it is the current thread, so the join waits the full time), returns
				// the device to normal mode and posts Disconnect.
				e.printStackTrace();
				isConnect = false;
				try
				{
					socket.close();
					commandInputStream.close();
					commandOutputStream.close();
					getCommandThread.join(1000);
					tcpListener.close();
				} catch (Exception close_e)
				{
					e.printStackTrace();
					ShowLog.d("PELVEDEX", "Except in CommandProcessor() do close");
				}
				ShowLog.d("PELVEDEX", e.toString());
				PELVEDEX.intoNormalMode();
				Message msgToUI = new Message();
				msgToUI.what = Disconnect;
				handler.sendMessage(msgToUI);
				ShowLog.d("PELVEDEX", "Except in CommandProcessor()");
				break;
			}
		}
	}

	/**
	 * Writes parm and a line separator through println and flushes, so each message reaches the PC
	 * as one line. PrintStream reports write errors through checkError rather than by throwing, so
	 * this catch sees runtime exceptions such as a null stream.
	 */
	public void SendCommandMessageToRemote(String parm)
	{
		ShowLog.d("PELVEDEX", "SendCommandMessageToRemote======================\n" + parm);
		try
		{
			commandOutputStream.println(parm);
			commandOutputStream.flush();
		} catch (Exception e)
		{
			PELVEDEX.intoNormalMode();
			e.printStackTrace();
			ShowLog.d("PELVEDEX", "Except in SendCommandMessageToRemote()");
		}
	}

	/**
	 * Returns true when an active network exists and, as a side effect, sets ipaddressmessage. The
	 * first connected network's type name picks the source: wifi reads the WifiInfo address,
	 * mobile takes the last non-loopback address over all interfaces. The local isConnect is
	 * separate from the field of the same name.
	 */
	private boolean isNetworkAvailable()
	{
		ShowLog.d("PELVEDEX", "isNetworkAvailable======================");
		boolean isConnect = false;
		String netWorkInterface = "";
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null)
			{// 如果网络是打开状态
				isConnect = true;
				NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
				for (int i = 0; i < networkInfos.length; i++)
				{
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
					{
						netWorkInterface = networkInfos[i].getTypeName();
						break;
					}
				}
				if (netWorkInterface.equalsIgnoreCase("wifi"))
				{
					WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wifiManager.getConnectionInfo();
					int ipAddress = wi.getIpAddress();
					// WifiInfo keeps the first octet in the lowest byte, so 0x04030201 formats as
					// 1.2.3.4.
					ipaddressmessage = String.format(
							"%d.%d.%d.%d",
							(ipAddress & 0xff),
							(ipAddress >> 8 & 0xff),
							(ipAddress >> 16 & 0xff),
							(ipAddress >> 24 & 0xff));
				} else if (netWorkInterface.equalsIgnoreCase("mobile"))
				{
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
					{
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
						{
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress())
							{
								ipaddressmessage = inetAddress.getHostAddress().toString();
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// Any exception returns false, and the waiting dialog then shows No network.
			return false;
		}
		return isConnect;
	}


	/**
	 * Runs after finish. Non-MMP devices get normal mode, a status poll until byte 4 reads 0x50 or
	 * SYSTEMBUSY_COUNT + 1 passes, three restore writes and the same poll again; MMP devices get
	 * one 0x66 write of zeros and a checkbusy wait. Both then release the interfaces claimed in
	 * onCreate and close the connection; an exception skips the rest of that block.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {

				if(!PELVEDEX.SUPPORT_MMP){
					ShowLog.d("PELVEDEX","onDestroy");
					PELVEDEX.intoNormalMode();
					int count=0;
					do{
						// Each reply overwrites receivedata, so the status command is rebuilt on
						// every pass.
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
					}while(receivedata[4]!=0x50 && count<=PELVEDEX.SYSTEMBUSY_COUNT);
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
					}while(receivedata[4]!=0x50 && count<=PELVEDEX.SYSTEMBUSY_COUNT);
				}else{
						receivedata[0] = 0x3;
						receivedata[1] = 0x66;
						receivedata[2] = 0x1;
						receivedata[3] = 0x0;
						receivedata[4] = 0x0;
						receivedata[5] = 0x0;
						receivedata[6] = 0x0;
						System.out.printf("PELVEDEX:");
						for(int kk=0;kk<14;kk++){
							System.out.printf("0x%X ", receivedata[kk]);
						}
						System.out.printf("\n");
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0x00, receivedata, 64, 1000);
						ret =checkbusy();
						if(ret<0)
							ShowLog.d("PELVEDEX","busy");
				}
				PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
				if(PELVEDEX.USB_INTERFACE1 != null){
					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
				}
				PELVEDEX.USB_DEVICE_CONNECTION.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Closing the socket makes a blocked readLine in CommandProcessor throw. If no client ever
		// connected the first close throws and only the stack trace is printed.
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
	 * Draws one value as text in grid cell (textLocationX, textLocationY), counted from the
	 * bottom-right corner. Layout 1 steps textLocationX by textPointY across the width and
	 * textLocationY by textPointX up the height; layout 2 swaps the two and uses three times the
	 * text size. With width 1080 and pitch 54, textLocationX 0 puts the text at x = 1080 - 54 + 1
	 * = 1027.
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
	 * cdcdata creates one instance and starts every frame as new Thread(draw), so run executes on
	 * a fresh thread while synchronized(this) locks the shared drawThread object and keeps two
	 * passes from overlapping. drawend is false during a pass, which StopAndClose waits on.
	 */
	class drawThread extends Thread {
		public void run() {
			if(!isExit){
			synchronized (this) {
					ShowLog.d("PELVEDEX","drawThread run start wifi_tool "+wifi_tool+"  flagout  "+flagout);
					drawend = false;
								// Locks the whole screen and clears it to white; in wifi mode only
								// the status text is drawn on it.
								canvas = surfaceholder.lockCanvas(new Rect(0, 0, screenWidth, screenHeight));
								canvas.drawColor(Color.WHITE);
					if(!wifi_tool){
								if (flagout == 1) {
										for (int i = 0; i < ych; i++) {
												for (int j = 0; j < xch; j++) {
														// drawNum parity picks the buffer, the one the
														// reader filled for that frame count, while the
														// reader may already be filling the other.
														if(drawNum%2==0){
																		int evenRawData = evenRawDataint[i * xch + j];
																		{
																				if (evenframe_maxint == evenframe_minint) {
																						evenframe_maxint = evenframe_maxint + 10;
																				}
																				// Shade scales the value between the frame bounds:
																				// min 100, max 200 and value 150 give 50 * 255 / 100
																				// = 127. Equal bounds would divide by zero, so max
																				// is raised by 10 first and a flat frame shades 0.
																				colorvalue = (evenRawData - evenframe_minint) * 255 / Math.abs(evenframe_maxint - evenframe_minint);
																		}
																		if (cdcDld == 1 || cdcDvd == 1) {
																				paint.setColor(Color.rgb(255 - colorvalue, 255 - colorvalue, colorvalue));
																		} 
																		else {
																				paint.setColor(Color.rgb(colorvalue, colorvalue, 255 - colorvalue));
																		}
																		// Mirror flags of 0 reverse the order, so with 20
																		// columns j = 0 lands at position 19; 1 keeps it.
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
										// Self values are drawn only for frames that carry them,
										// with their own bounds. The first xch go along the extra
										// row at textLocationX = ych, the rest along the extra
										// column at textLocationY = xch.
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
										// Layout 2 stores xch rows of ych values at i * ych + j;
										// the column position comes from i and the row position
										// from j.
										for(int i = 0 ; i < xch ; i++){
												for(int j = 0 ; j < ych ; j ++){
														if(drawNum%2==0){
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
								// Wifi mode: the screen shows a fixed notice and the buffer for
								// drawNum's parity is sent as one line wrapped in colons with no
								// code, followed by the self buffer on a second line when
								// cdcGetSelf is set. drawNum is left to CommandProcessor here.
								paint.setColor(Color.GREEN);
								paint.setTextSize(screenWidth/10);
								canvas.drawText("Send Data To PC", screenWidth/7, screenHeight/2,paint);
								wifi_send_msg ="";
								if(drawNum%2==0){
									wifi_send_msg = Arrays.toString(evenRawDataint);
								}else{
									wifi_send_msg = Arrays.toString(oddRawDataint);
								}
								wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length()-1);
								wifi_send_msg = ":"+wifi_send_msg +":";
								ShowLog.d("PELVEDEX","SendCommandMessageToRemote to pc end end"+"00000000000000000000000");
								SendCommandMessageToRemote(wifi_send_msg);
								ShowLog.d("PELVEDEX","SendCommandMessageToRemote to pc end end");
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
								// drawend turns true only after the canvas is posted, which
								// releases a StopAndClose waiting on it.
								surfaceholder.unlockCanvasAndPost(canvas);	
								drawend = true;
								if(!wifi_tool)
									drawNum++;
								ShowLog.d("PELVEDEX","drawThread run end drawend = TRUE;");
			}}
			}
	}
	/**
	 * Converts a received byte frame into the int buffers that drawThread reads.
	 */
	// Reads the CDC frames from the device and hands them to drawThread
	class cdcdata extends Thread {

		/**
		 * One frame of bytes as received, (xch + 6) * (ych + 6) * 2 long, room for rows strided
		 * with 6-byte headers or for packed 16-bit data. Sized from xch and ych when
		 * surfaceCreated constructs the reader, after onCreate has set them.
		 */
		byte[] receivedata_Rawdata = new byte[(xch + 6) * (ych + 6) * 2];
		/**
		 * Baseline for cdcDldyes; maxDataInt and minDataInt below keep running per-cell extremes
		 * for cdcDvdyes. All three are allocated in run.
		 */
		int[] firstFrameDataInt = null;
		int[] maxDataInt = null;
		int[] minDataInt = null;
		/**
		 * Unpacked 16-bit samples from MMP reads, allocated in run when cdcbitlength is 16.
		 */
		short[] receivedata_Rawdata16 = null;
		/**
		 * index and temp1 are cursors shared by every decode step and reset by each; the read
		 * loops in run also use index as the count of bytes copied.
		 */
		int index = 0;
		int temp1 = 0;
		/**
		 * Number of MMP regions per frame, set in run before the regions are read.
		 */
		int one_frame_count = 0;
		
		/**
		 * Non-MMP layout 1 only: byte pairs from receivedata_Rawdata, low byte first, become ych *
		 * xch values in the buffer for FFframeNum's parity. With ic_2510 and signed data bit 15 is
		 * extended, so bytes 0xFE, 0xFF give 65534 and then -2.
		 */
		public void getrawdata_16bits(int flagdir, int flagmode) {
			if(!PELVEDEX.SUPPORT_MMP&&flagdir==1){
				index = 0;
				temp1 = 0;
				for (int i = 0; i < ych; i++) {
						for (int j = 0; j < xch; j++) {
								// little-endian 16-bit samples, stored by frame parity
								if (FFframeNum % 2 == 0) {
										evenRawDataint[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
										if (PELVEDEX.ic_2510 && isDataSigned && (evenRawDataint[index - 1] & 0x8000) == 0x8000) {
												evenRawDataint[index - 1] = evenRawDataint[index - 1] | 0xffff0000;
										}
								} else {
										oddRawDataint[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
										if (PELVEDEX.ic_2510 && isDataSigned && (oddRawDataint[index - 1] & 0x8000) == 0x8000) {
												oddRawDataint[index - 1] = oddRawDataint[index - 1] | 0xffff0000;
										}
								}
								temp1 += 2;
						}
				}
			}
		}

		/**
		 * Decodes the xch + ych self samples the same way into the self buffer of FFframeNum's
		 * parity.
		 */
		public void getrawdata_16bits_self(int flagdir, int flagmode) {

			if (!PELVEDEX.SUPPORT_MMP) {
				if (flagdir == 1) {
					index = 0;
					temp1 = 0;
					for (int i = 0; i < ych + xch; i++) {
						System.out.printf("PELVEDEX:");
						if (FFframeNum % 2 == 0) {
							evenRawDataint_self[index++] = (PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]));

							// Sign-extend 16-bit values
							if (PELVEDEX.ic_2510 && isDataSigned) {
								if ((evenRawDataint_self[index - 1] & 0x8000) == 0x8000) {
									evenRawDataint_self[index - 1] = evenRawDataint_self[index - 1] | 0xFFFF0000;
								}
							}
						} else {
							oddRawDataint_self[index++] = (PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]));
							if (PELVEDEX.ic_2510 && isDataSigned) {
								if ((oddRawDataint_self[index - 1] & 0x8000) == 0x8000) {
									oddRawDataint_self[index - 1] = oddRawDataint_self[index - 1] | 0xFFFF0000;
								}
							}
						}
						temp1 = temp1 + 2;
					}
				}
			}
		}

		/**
		 * One byte per self value; with ic_2510 and signed data bit 7 is extended, so 0x80 becomes
		 * -128.
		 */
		public void getrawdata_self(int flagdir, int flagmode) {
			if (!PELVEDEX.SUPPORT_MMP) {
				if (flagdir == 1) {
					index = 0;
					temp1 = 0;
					for (int i = 0; i < ych + xch; i++) {
						if (FFframeNum % 2 == 0) {
							evenRawDataint_self[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
							if (PELVEDEX.ic_2510 && isDataSigned) {
								if ((evenRawDataint_self[index - 1] & 0x80) == 0x80) {
									evenRawDataint_self[index - 1] = evenRawDataint_self[index - 1] | 0xFFFFFF00;
								}
							}
						} else {
							oddRawDataint_self[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
							if (PELVEDEX.ic_2510 && isDataSigned) {
								if ((oddRawDataint_self[index - 1] & 0x80) == 0x80) {
									oddRawDataint_self[index - 1] = oddRawDataint_self[index - 1] | 0xFFFFFF00;
								}
							}
						}
						temp1 = temp1 + 1;
					}
				}
			}
		}

		/**
		 * Unpacks a frame into the parity buffer. Non-MMP mode 1 skips a 6-byte header per row:
		 * layout 1 reads row i column j at (xch + 6) * i + j + 6, so xch 20 puts row 2 column 0 at
		 * 58, and layout 2 strides by ych + 6. Mode 2 reads packed bytes at the value's own index.
		 * ic_2510 sign extension applies only to layout 1 mode 1.
		 */
		public void getrawdata(int flagdir, int flagmode) {
			if (!PELVEDEX.SUPPORT_MMP) {
				if (flagdir == 1) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < ych; i++) {
						for (int j = 0; j < xch; j++) {
							temp1 = index++;
							if (flagmode == 1) {
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
									if (PELVEDEX.ic_2510 && isDataSigned) {
										if ((evenRawDataint[temp1] & 0x80) == 0x80) {
											evenRawDataint[temp1] = evenRawDataint[temp1] | 0xFFFFFF00;
										}
									}
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
									if (PELVEDEX.ic_2510 && isDataSigned) {
										if ((oddRawDataint[temp1] & 0x80) == 0x80) {
											oddRawDataint[temp1] = oddRawDataint[temp1] | 0xFFFFFF00;
										}
									}
								}
							} else if (flagmode == 2) {
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}
					}
				} else if (flagdir == 2) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < xch; i++) {
						for (int j = 0; j < ych; j++) {
							temp1 = index++;
							if (flagmode == 1) {
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
								}
							} else if (flagmode == 2) {
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}
					}
				}
			} else {
				// MMP ignores flagmode: both layouts copy packed 8-bit bytes, or entries of
				// receivedata_Rawdata16 for 16-bit data, in storage order.
				if (cdcbitlength == 8) {
					if (flagdir == 1) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < ych; i++) {

							for (int j = 0; j < xch; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}

					} else if (flagdir == 2) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < xch; i++) {
							for (int j = 0; j < ych; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}

					}
				} else if (cdcbitlength == 16) {

					if (flagdir == 1) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < ych; i++) {

							for (int j = 0; j < xch; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								}
							}
						}

					} else if (flagdir == 2) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < xch; i++) {
							for (int j = 0; j < ych; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								}
							}
						}

					}
				}
			}

		}

		public void cdcDldyes(int flagdir, int flagmode) {

			if (flagdir == 1) {
				// Frame 0, as getrawdata decoded it, is kept as the baseline. Every frame, frame 0
				// included (which comes out all zero), is then reduced by it. This step must run
				// after getrawdata for the same frame.
				if (FFframeNum == 0) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < ych; i++) {
						for (int j = 0; j < xch; j++) {
							temp1 = index++;
							// Frame 0 has even parity, so its values sit in evenRawDataint.
							firstFrameDataInt[temp1] = evenRawDataint[temp1];
						}
					}
				}
				index = 0;
				temp1 = 0;

				for (int i = 0; i < ych; i++) {
					for (int j = 0; j < xch; j++) {
						temp1 = index++;
						if (FFframeNum % 2 == 0) {
							evenRawDataint[temp1] = evenRawDataint[temp1] - firstFrameDataInt[temp1];
						} else {
							oddRawDataint[temp1] = oddRawDataint[temp1] - firstFrameDataInt[temp1];
						}
					}
				}

			} else if (flagdir == 2) {
				if (FFframeNum == 0) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < xch; i++) {
						for (int j = 0; j < ych; j++) {
							temp1 = index++;
							firstFrameDataInt[temp1] = evenRawDataint[temp1];
						}
					}
				}

				index = 0;
				temp1 = 0;

				for (int i = 0; i < xch; i++) {
					for (int j = 0; j < ych; j++) {
						temp1 = index++;

						if (FFframeNum % 2 == 0) {
							evenRawDataint[temp1] = evenRawDataint[temp1] - firstFrameDataInt[temp1];
						} else {
							oddRawDataint[temp1] = oddRawDataint[temp1] - firstFrameDataInt[temp1];
						}
					}
				}
			}
		}

		/**
		 * Sends code 2 with the frame number in the first of two ints, then code 3 with the whole
		 * buffer of FFframeNum's parity. Most paths call it right after getrawdata, before the
		 * baseline and range steps; the ic_2510 path calls it after those steps and after the self
		 * values are copied in.
		 */
		public void cdcRecordyes() {
			int[] tmp = new int[2];
			tmp[0] = FFframeNum;
			saveCommand(2L, tmp, null);

			if (FFframeNum % 2 == 0) {
				saveCommand(3L, evenRawDataint, null);
			} else {
				saveCommand(3L, oddRawDataint, null);
			}
		}

		/**
		 * Keeps each cell's largest and smallest value over all frames so far and replaces the
		 * cell with their spread. Mode 1 reads the row-strided bytes, mode 2 the decoded buffer. A
		 * cell seen as 100, 130 and 90 holds 0, 30 and 40 after those frames.
		 */
		public void cdcDvdyes(int flagdir, int flagmode) {
			if (flagdir == 1) {
				index = 0;
				temp1 = 0;

				for (int i = 0; i < ych; i++) {
					for (int j = 0; j < xch; j++) {
						temp1 = index++;

						if (flagmode == 1) {

							if (maxDataInt[temp1] < PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]))
								maxDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);

							if (minDataInt[temp1] > PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]))
								minDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
						} else if (flagmode == 2) {
							if (maxDataInt[temp1] < (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1])
								maxDataInt[temp1] = (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1];

							if (minDataInt[temp1] > (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1])
								minDataInt[temp1] = (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1];
						}

					}
				}
				index = 0;
				temp1 = 0;

				for (int i = 0; i < ych; i++) {
					for (int j = 0; j < xch; j++) {
						temp1 = index++;

						if (FFframeNum % 2 == 0) {
							evenRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						} else {
							oddRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						}
					}
				}
			} else if (flagdir == 2) {
				index = 0;
				temp1 = 0;

				for (int i = 0; i < xch; i++) {
					for (int j = 0; j < ych; j++) {
						temp1 = index++;

						if (flagmode == 1) {
							if (maxDataInt[temp1] < PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]))
								maxDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);

							if (minDataInt[temp1] > PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]))
								minDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
						}

						else if (flagmode == 2) {
							if (maxDataInt[temp1] < (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1])
								maxDataInt[temp1] = (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1];

							if (minDataInt[temp1] > (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1])
								minDataInt[temp1] = (FFframeNum % 2 == 0 ? evenRawDataint : oddRawDataint)[temp1];
						}
					}

				}
				index = 0;
				temp1 = 0;

				for (int i = 0; i < xch; i++) {
					for (int j = 0; j < ych; j++) {
						temp1 = index++;
						if (FFframeNum % 2 == 0) {
							evenRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						} else {
							oddRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						}
					}

				}
			}

		}

		/**
		 * Resets the self bounds of the current parity to -32767 and 65535, then scans the xch +
		 * ych self values only for frames that carry them.
		 */
		public void findmaxandmin_sself() {
			index = 0;
			temp1 = 0;

			if (FFframeNum % 2 == 0) {
				evenframe_maxint_self = -32767;
				evenframe_minint_self = 65535;
			} else {
				oddframe_maxint_self = -32767;
				oddframe_minint_self = 65535;
			}

			if (((ictype & 0xFF) == 0x23 && (cdcMethod == 3)) || (PELVEDEX.ic_2510 && (cdcMethod < 3))) {
				for (int j = 0; j < xch + ych; j++) {
					temp1 = index++;
					if (FFframeNum % 2 == 0) {
						if (evenframe_maxint_self < evenRawDataint_self[temp1]) {
							evenframe_maxint_self = evenRawDataint_self[temp1];
						}

						if (evenframe_minint_self > evenRawDataint_self[temp1]) {
							evenframe_minint_self = evenRawDataint_self[temp1];
						}
					} else {

						if (oddframe_maxint_self < oddRawDataint_self[temp1]) {
							oddframe_maxint_self = oddRawDataint_self[temp1];
						}

						if (oddframe_minint_self > oddRawDataint_self[temp1]) {
							oddframe_minint_self = oddRawDataint_self[temp1];
						}
					}
				}
			}
		}

		/**
		 * Bounds over the xch * ych grid values of FFframeNum's parity for drawThread's shading;
		 * every caller runs it only when wifi_tool is false. Starting max at -32767 lets negative
		 * signed values count.
		 */
		public void findmaxandmin() {
			index = 0;
			temp1 = 0;

			if (FFframeNum % 2 == 0) {
				evenframe_maxint = -32767;
				evenframe_minint = 65535;
			} else {
				oddframe_maxint = -32767;
				oddframe_minint = 65535;
			}

			for (int i = 0; i < ych; i++) {
				for (int j = 0; j < xch; j++) {
					temp1 = index++;
					if (FFframeNum % 2 == 0) {
						if (evenframe_maxint < evenRawDataint[temp1]) {
							evenframe_maxint = evenRawDataint[temp1];
						}

						if (evenframe_minint > evenRawDataint[temp1]) {
							evenframe_minint = evenRawDataint[temp1];
						}
					} else {

						if (oddframe_maxint < oddRawDataint[temp1]) {
							oddframe_maxint = oddRawDataint[temp1];
						}

						if (oddframe_minint > oddRawDataint[temp1]) {
							oddframe_minint = oddRawDataint[temp1];
						}
					}
				}
			}
		}

		/**
		 * This posts a USBTransfererr message carrying arg to handler, so handler must be set before
		 * the call.
		 */
		public void ToastmakeTextUSBerr(int arg) {
			Message message = new Message();
			message.arg1 = arg;
			message.what = USBTransfererr;
			handler.sendMessage(message);
		}

		// run
		@Override
		public void run()
		{
			// wait for the PC side when running as wifi tool
			while(wifi_tool && !isExit && !isConnect)
			{
				// In wifi mode no frame is read until a PC has connected or the activity is
				// closing.
				ShowLog.d("PELVEDEX", "ListenForPCConnection waiting waiting");
				PELVEDEX.sleep(500);
			}
			// Counting restarts at 0, so the first frame is even and is the one cdcDldyes keeps as
			// baseline. The baseline and range arrays get (xch + 6) * (ych + 6) cells, more than
			// the xch * ych those steps index.
			FFframeNum = 0;
			if(cdcDld == 1)
			{
				firstFrameDataInt = new int[(xch + 6) * (ych + 6)];
			}
			else if(cdcDvd == 1)
			{
				maxDataInt = new int[(xch + 6) * (ych + 6)];
				minDataInt = new int[(xch + 6) * (ych + 6)];
				// min starts at 65535 and max at 0, so the first value sets both and the first
				// spread is 0.
				for(int index = 0; index < (xch + 6) * (ych + 6); index++)
				{
					maxDataInt[index] = 0;
					minDataInt[index] = 65535;
				}
			}
			if(cdcbitlength == 16)
			{
				receivedata_Rawdata16 = new short[xch * ych];
			}
			
			// One drawThread serves every frame; each frame wraps it in a new Thread.
			drawThread draw = new drawThread();
			super.run();
			while(!isExit)
			{
				ShowLog.d("PELVEDEX", "cdcdata run   111111111111 " + "drawNum = " + drawNum + "  FFframeNum = " + FFframeNum);
				// wait until the draw thread has caught up
				while(!isExit && drawNum + 1 < FFframeNum)
				{
					// With drawNum 0 the reader may read frames 0 and 1, then waits before frame 2
					// until drawNum is 1.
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
						 // With test_and_nottest the device is reopened and put into test mode at
						 // the start of every frame and released again at the end of the loop.
						 PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
						 PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
						 if(PELVEDEX.USB_INTERFACE1 != null)
						 {
							 PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
						 }
						 PELVEDEX.intoTestMode();
						}
						// SHORTMETHOD reads four axis lines per frame: x and y after a setup with
						// byte 5 = 0x09, then a second x and y after one with 0x0A. The y setup
						// and its poll are sent only for icType1 0x23 or ic_2510. No recording or
						// baseline step runs in this path.
						if( cdcMethod == PELVEDEX.SHORTMETHOD)
						{
							flagout = 1;
							receivedata[0] = 0x03;
							receivedata[1] = (byte)0xa3;
							receivedata[2] = 0x04;
							receivedata[3] = 0x00;
							receivedata[4] = (byte)0xf3;
							receivedata[5] = 0x09;
							receivedata[6] = 0x00;
							receivedata[7] = (byte)0xe0;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
							// Each poll reply overwrites receivedata, so the poll command is
							// rebuilt on every pass. The poll stops when reply byte 4 equals 0x50,
							// on isExit or after 1001 passes. With a 50 ms sleep per pass, that is
							// over 50 s before the timeout is reported.
							int count = 0;
							do
							{
								PELVEDEX.sleep(50);
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x01;
								receivedata[4] = (byte)0x80;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								count++;
							}while(receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
							// A timed-out poll only posts StopAndClose to the handler. Reading then
							// continues with the same frame.
							if(count >= PELVEDEX.SYSTEMBUSY_COUNT)
							{
								Message msg1 = new Message();
								msg1.what = StopAndClose;
								handler.sendMessage(msg1);
							}
							// A 64-byte reply carries 58 values in bytes 6 to 63. Up to 58
							// channels fit one request for xch + 2; more need a request for 0x3C
							// and a second for xch + 2 - 58, whose values are appended at
							// receivedata[64]. xch 70 reads 58 values, then 12 more from
							// receivedata_again[6..17] into receivedata[64..75].
							if(xch <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = (byte)((xch + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x3c;
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = (byte)(xch + 2 - 58);
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);// get data
								
								int index = 64;
								for (int i = 6; i < xch - 58+6; i++)
								{
									receivedata[index] = receivedata_again[i];
									index++;
								}
							}
							
							
							
							// First x line goes to indices 0 through xch - 1.
							for(int i = 0; i < xch; i++)
							{
								xdata_array[i] = PELVEDEX.ByteToInt(receivedata[i+6]);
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
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x04;
								receivedata[3] = 0x00;
								receivedata[4] = (byte)0xf3;
								receivedata[5] = 0x09;
								receivedata[6] = 0x00;
								receivedata[7] = (byte)0xe1;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
								count = 0;
								do
								{
									PELVEDEX.sleep(50);
									receivedata[0] = 0x03;
									receivedata[1] = (byte)0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x01;
									receivedata[4] = (byte)0x80;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
									count++;
								}while(receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
								
								if(count >= PELVEDEX.SYSTEMBUSY_COUNT)
								{
									Message msg1 = new Message();
									msg1.what = StopAndClose;
									handler.sendMessage(msg1);
								}
							}
					
								
								
							if(ych <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = (byte)((ych + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x3c;
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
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
								
								
							// First y line goes after both x slots, at xch * 2 + i.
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
							receivedata[1] = (byte)0xa3;
							receivedata[2] = 0x04;
							receivedata[3] = 0x00;
							receivedata[4] = (byte)0xf3;
							receivedata[5] = 0x0a;
							receivedata[6] = 0x00;
							receivedata[7] = (byte)0xe0;
							// This pass fills the second x line, stored at xch + i between the
							// first x line and the first y line.
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
							
							count = 0;
							do
							{
								PELVEDEX.sleep(50);
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x01;
								receivedata[4] = (byte)0x80;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								count++;
							}while(receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
							
							if(count >= PELVEDEX.SYSTEMBUSY_COUNT)
							{
								Message msg1 = new Message();
								msg1.what = StopAndClose;
								handler.sendMessage(msg1);
							}
							
							
							if(xch <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = (byte)((xch + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x3c;
								receivedata[4] = (byte)0xe0;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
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
								receivedata[2] = 0x04;
								receivedata[3] = 0x00;
								receivedata[4] = (byte)0xf3;
								receivedata[5] = 0x0a;
								receivedata[6] = 0x00;
								receivedata[7] = (byte)0xe1;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 1000);
								count = 0;
								do
								{
									PELVEDEX.sleep(50);
									receivedata[0] = 0x03;
									receivedata[1] = (byte)0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x01;
									receivedata[4] = (byte)0x80;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
									count++;
								}while(receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
								
								if(count >= PELVEDEX.SYSTEMBUSY_COUNT)
								{
									Message msg1 = new Message();
									msg1.what = StopAndClose;
									handler.sendMessage(msg1);
								}
							}
							
							if(ych <= 58)
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = (byte)((ych + 2));	// byt_counter_L = Resolution
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
							}
							else
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x3c;
								receivedata[4] = (byte)0xe1;// the command
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);// get data
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte)0xa3;
								receivedata[2] = 0x01;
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
							
								
								
							// Second y line comes last, at xch * 2 + ych + i, so the buffer holds
							// x, x2, y, y2 over 2 * xch + 2 * ych entries.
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
							receivedata[2] = 0x04;
							receivedata[3] = 0x00;
							receivedata[4] = (byte) 0xf3;
							switch(cdcMethod){	
			                case 0:
			                	 receivedata[5] = 0x01;
			                	break;
			                case 1:
			                	 receivedata[5] = 0x02;
			                	break;
			                case 2:
			                	 receivedata[5] = 0x03;
			                	break;
			                case 3:
			                	receivedata[5] = 0x0b;
			                   break;
			                case 4:
			                	receivedata[5] = 0x0c;
			                    break;
			                default:
			                    break;
			                }
							receivedata[6] = 0x00;
							receivedata[7] = (byte) 0xe6;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 8, 100);
							if (ret < 0)
							{
								ToastmakeTextUSBerr(0);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_RESET_XY_ALL_PONT, ret = " + ret);
							}
							
							// Polls with a pause of 5; failed transfers post USB error toasts 1
							// and 2 but do not end the loop.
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
							} while (receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
							
							ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
									+ ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
							
							// Only a poll that ran out while the activity is still open posts
							// StopAndClose, with arg1 of 1 for the busy toast.
							if (count >= PELVEDEX.SYSTEMBUSY_COUNT && !isExit)
							{
								Message msg1 = new Message();
								msg1.what = StopAndClose;
								msg1.arg1 = 1;
								handler.sendMessage(msg1);
							}
							PELVEDEX.sleep(2);

								
							{
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x01;
								receivedata[3] = 0x3c;
								receivedata[4] = (byte) 0xe6;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5, 1000);
								index = 0;
								do
								{
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 100);
									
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
									// Each packet adds up to 58 bytes from offsets 6 to 63 until
									// ych * xch * cdcFormat_bit bytes are in. 20 by 12 channels at
									// 2 bytes need 480: eight full packets give 464 and a ninth
									// adds 16.
									for (int i = 6; i < 64 && index < ych * xch * cdcFormat_bit; i++, index++)
									{
										receivedata_Rawdata[index] = receivedata[i];
									}
								} while (index != ych * xch * cdcFormat_bit);
								
								ShowLog.d("PELVEDEX", " PELVEDEX." + ", end cdcFormat_bit = " + cdcFormat_bit);
								
								// cdcFormat_bit 2 unpacks low-byte-first pairs; 1 reads packed
								// bytes through mode 2.
								if(cdcFormat_bit == 2)
									getrawdata_16bits(1, 2);
								else
									getrawdata(1, 2);
								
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
							
							// Methods 0 to 2 also read a self line with setup byte 5 = cdcMethod +
							// 4: (xch + ych) * cdcFormat_bit bytes, decoded into the self buffers,
							// bounded, then copied after the grid.
							if (cdcMethod < 3)
							{
								cdcGetSelf = true;
								PELVEDEX.sleep(3);
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x04;
								receivedata[3] = 0x00;
								receivedata[4] = (byte) 0xf3;
								receivedata[5] = (byte) (cdcMethod + 4);
								receivedata[6] = 0x00;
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
								} while (receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
								
								{
									ShowLog.d(
											"PELVEDEX",
											"33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = "
													+ ret + "\treceivedata[4] = " + receivedata[4]
													+ "  count = " + count);	
								}
								
								if (count >= PELVEDEX.SYSTEMBUSY_COUNT && !isExit)
								{
									Message msg1 = new Message();
									msg1.what = StopAndClose;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
								//get self data
								{
									PELVEDEX.sleep(5);
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x3c;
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
										
										for (int i = 6; i < 64 && index < (ych + xch) *cdcFormat_bit; i++, index++)
										{
											receivedata_Rawdata[index] = receivedata[i];
										}
									} while (index != (ych + xch) *cdcFormat_bit);
									
									if(cdcFormat_bit == 2)
										getrawdata_16bits_self(1, 2);
									else
										getrawdata_self(1, 2);
									
									findmaxandmin_sself();
									
									// Self values follow the grid at xch * ych, so a frame sent or
									// recorded later carries both.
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
							// more) or 3. Any other pair only posts StopAndClose to the handler and
							// sends no setup command.
							if (protocol_0 == 2 && protocol_1 == 1)
							{
								// Protocol (2,1): one write whose byte 3 is ych + 2 and whose byte
								// 4 follows cdcType (0xE7, 0xE2, 0xE9 for types 0 to 2), with no
								// status poll. Only method 1 reads data for this protocol, as a
								// stream of per-line packets.
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x02;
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
								// Protocol (2,2): an initial write with byte 5 from cdcMethod, a
								// poll, a write whose byte 5 encodes type and format (type 0 with
								// format 1 gives 0x06), and a second poll. Methods 0 to 3 read no
								// data for this protocol.
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x02;
								receivedata[3] = 0x00;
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
								} while (receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
								
								if (count >= PELVEDEX.SYSTEMBUSY_COUNT)
								{
									Message msg1 = new Message();
									msg1.what = StopAndClose;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
								
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x02;
								receivedata[3] = 0x00;
								receivedata[4] = (byte) (0xf3);
								if (cdcType == 1 && cdcFormat == 0)
								{
									receivedata[5] = 0x01;
								}
								else if (cdcType == 0 && cdcFormat == 0)
								{
									receivedata[5] = 0x02;
								}
								else if (cdcType == 1 && cdcFormat == 1)
								{
									receivedata[5] = 0x05;
								}
								else if (cdcType == 0 && cdcFormat == 1)
								{
									receivedata[5] = 0x06;
								}
								else if (cdcType == 2)
								{
									receivedata[5] = 0x08;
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
								} while (receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
								
								if (count >= PELVEDEX.SYSTEMBUSY_COUNT)
								{
									Message msg1 = new Message();
									msg1.what = StopAndClose;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
							}
							else if ((protocol_0 == 2 && protocol_1 >= 3) || protocol_0 == 3)
							{
								// Byte 5 first encodes type and format, then the method switch may
								// replace it for an ictype low byte of 0x23, and byte 7 names the
								// read command, 0xE6 for those devices or the per-method value
								// otherwise. A status poll follows.
								receivedata[0] = 0x03;
								receivedata[1] = (byte) 0xa3;
								receivedata[2] = 0x04;
								receivedata[3] = 0x00;
								receivedata[4] = (byte) (0xf3);
								if (cdcType == 1 && cdcFormat == 0)
								{
									receivedata[5] = 0x01;
								}
								else if (cdcType == 0 && cdcFormat == 0)
								{
									receivedata[5] = 0x02;
								}
								else if (cdcType == 1 && cdcFormat == 1)
								{
									receivedata[5] = 0x05;
								}
								else if (cdcType == 0 && cdcFormat == 1)
								{
									receivedata[5] = 0x06;
								}
								else if (cdcType == 2)
								{
									receivedata[5] = 0x08;
								}
								
								receivedata[6] = 0x00;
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
								} while (receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
								
								if (count >= PELVEDEX.SYSTEMBUSY_COUNT)
								{
									Message msg1 = new Message();
									msg1.what = StopAndClose;
									msg1.arg1 = 1;
									handler.sendMessage(msg1);
								}
							}
							else
							{
								Message msg1 = new Message();
								msg1.what = StopAndClose;
								handler.sendMessage(msg1);
							}
							// Method 0 with protocol (2, 3 or more) or 3 reads the grid: 0x23
							// devices as one request of packed bytes, others as one request per
							// row of xch values using the 58-value split.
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
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
										receivedata[4] = (byte) 0xe6;
										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 5,
												1000);
										if (ret < 0)
										{
											ToastmakeTextUSBerr(22);
										}
										
										// Packed grid: ych * xch bytes, 58 per packet, then
										// decoded with mode 2.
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
										// One request per row j; row j's values land at (xch + 6)
										// * j + 6 onward, the stride getrawdata mode 1 expects.
										// With xch 20, row 3 starts at 26 * 3 + 6 = 84.
										for (int j = 0; j < ych; j++)
										{
											receivedata[0] = 0x03;
											receivedata[1] = (byte) 0xa3;
											receivedata[2] = 0x01;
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
												receivedata[3] = 0x3c;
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
									
									Thread thread = new Thread(draw);
									thread.setPriority(Thread.MAX_PRIORITY);
									thread.start();
								}
							}
							else if (cdcMethod == 1)
							{
								if (protocol_0 == 2 && protocol_1 == 1)
								{
									boolean checkagain = false;
									for (int i = 0; i < xch; i++)
									{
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
										// When recording, recordData gains the ych + 2 bytes at
										// offsets 4 to ych + 5, line number bytes and values,
										// comma separated and ending in a newline.
										if (cdcRecord == 1)
										{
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
											
											// Green rises with the value: rgb(50, value, 0).
											paint.setColor(Color.rgb(50, data, 0));
											// In this streaming draw a mirror flag of 0 keeps the
											// line number and j as they are and 1 reverses them,
											// the opposite of drawThread.
											if (cdcSxd == 0)
											{
												textLocationY = PELVEDEX.ByteToInt(receivedata[4]);
											}
											else
											{
												textLocationY = xch - 1 - PELVEDEX.ByteToInt(receivedata[4]);
											}
											if (cdcSyd == 0)
											{
												textLocationX = j;
											}
											else
											{
												textLocationX = ych - 1 - j;
											}
											if (xch > ych)
											{
												// horizontal layout: cell rectangle, then its value
												canvas.drawRect(screenWidth - (1 + (textLocationY) * textPointX + 1), screenHeight - (1 + (textLocationX) * textPointY + 1), screenWidth - (1 + (textLocationY) * textPointX + textPointX - 1), screenHeight - (1 + (textLocationX) * textPointY + textPointY - 1), paint);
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
									// 0x23 devices read packed bytes as in method 0. Others
									// request one line per x channel with command 0xE3, each of
									// ych values, stored with stride ych + 6 and decoded as layout
									// 2 mode 1.
									if ((ictype & 0xFF) == 0x23)
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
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
										for (int j = 0; j < xch; j++)
										{
											receivedata[0] = 0x03;
											receivedata[1] = (byte) 0xa3;
											receivedata[2] = 0x01;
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
												
												receivedata[3] = 0x3c;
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
								// Method 2 reads a 16-bit grid, ych * xch * 2 bytes, for 0x23
								// devices and a packed 8-bit grid otherwise; both use command
								// 0xE6.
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
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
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
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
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
									// Method 3 on a 0x23 device reads a 16-bit grid, then a self
									// line after a setup with byte 5 = 0x10 and its own poll, (xch
									// + ych) * 2 bytes appended at xch * ych. Self bounds are
									// computed here only when drawing on screen.
									if ((ictype & 0xFF) == 0x23)
									{
										ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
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
										receivedata[2] = 0x04;
										receivedata[3] = 0x00;
										receivedata[4] = (byte) 0xf3;
										receivedata[5] = 0x10;
										receivedata[6] = 0x00;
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
										} while (receivedata[4] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT && !isExit);
										if (count >= PELVEDEX.SYSTEMBUSY_COUNT)
										{
											Message msg1 = new Message();
											msg1.what = StopAndClose;
											msg1.arg1 = 1;
											handler.sendMessage(msg1);
										}
										//get self data
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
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
										// Other devices read xch * ych packed bytes with command
										// 0xE7 and decode them as layout 2.
										receivedata[0] = 0x03;
										receivedata[1] = (byte) 0xa3;
										receivedata[2] = 0x01;
										receivedata[3] = 0x3c;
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
								
									ShowLog.d("PELVEDEX", " PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, start");
									receivedata[0] = 0x03;
									receivedata[1] = (byte) 0xa3;
									receivedata[2] = 0x01;
									receivedata[3] = 0x3c;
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
						// MMP frame: ych rows are read in regions of the region height, and
						// one_frame_count rounds up. ych 250 with height 16 needs 16 regions, the
						// last holding 250 % 16 = 10 rows.
						ShowLog.d("PELVEDEX", "read data start");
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
						// For each region MMP_readycdc sets it up, then a 64-byte 0x88 write asks
						// for readlength bytes, low byte in 2 and high in 3, and one read fetches
						// them into receivedata_mmp. Width 40 at 8 bits with 30 rows gives 1200
						// bytes, sent as 0xB0 and 0x04.
						for(int k = 0; k< one_frame_count; k++)
						{
							MMP_readycdc(k);
							receivedata[0] = 0x03;
							receivedata[1] = (byte) 0x88;
							if(cdcbitlength == 8)
							{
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
							receivedata[2] = (byte)readlength;
							receivedata[3] = (byte)(readlength >> 8);
							receivedata[4] = 1;
							receivedata[5] = 0;	// read
							receivedata[6] = 0;
							receivedata[7] = 0;
							receivedata[8] = 0;
							receivedata[9] = 0;
							
							System.out.printf("PELVEDEX (byte) receivedata length_l = 0x%02X ,(byte) receivedata length_h = 0x%02X \n", receivedata[2], receivedata[3]);
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 64, 1000);
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0x0, receivedata_mmp, readlength, 1000);
							ShowLog.d("PELVEDEX", "readlength " + readlength + "\tret = " + ret);
							if(ret < 0)
								ShowLog.d("PELVEDEX", "read data error");
							// 8-bit bytes append to receivedata_Rawdata; 16-bit pairs, low byte
							// first, append as shorts to receivedata_Rawdata16. index carries
							// across regions, so each region follows the previous one.
							if(cdcbitlength == 8)
							{
								for(int i=0;i<readlength;i++)	
								{
									receivedata_Rawdata[index++] = receivedata_mmp[i];
								}
								System.out.printf("PELVEDEX: index = %d\n", index);
							}
							else if(cdcbitlength == 16)
							{
								for(int i=0;i<readlength;i=i+2)	
								{
									receivedata_Rawdata16[index++] = (short) (PELVEDEX.ByteToInt(receivedata_mmp[i]) + PELVEDEX.ByteToInt(receivedata_mmp[i+1]) * 256);
								}
								System.out.printf("PELVEDEX: index = %d\n", index);
							}
						}
						
						// The frame is decoded only after every region is in; recording, baseline,
						// range and bounds follow as in the other paths.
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

						Thread thread = new Thread(draw);
						thread.setPriority(Thread.MAX_PRIORITY);
						thread.start();

						// After the draw starts, two more 0x66 writes run before the next frame:
						// byte 6 = 1 with a checkbusy wait, then byte 4 = 0x0A with byte 6 = 0x42.
						receivedata[0] = 0x03;
						receivedata[1] = 0x66;
						receivedata[2] = 0x01;
						receivedata[3] = 0x00;
						receivedata[4] = 0x00;
						receivedata[5] = 0x00;
						receivedata[6] = 0x01;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 64, 1000);
						ret = checkbusy();
						if (ret < 0)
						{
							ShowLog.d("PELVEDEX", "busy");
						}
						receivedata[0] = 0x03;
						receivedata[1] = 0x66;
						receivedata[2] = 0x01;
						receivedata[3] = 0x00;
						receivedata[4] = 0x0a;
						receivedata[5] = 0x00;
						receivedata[6] = 0x42;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0x0, receivedata, 64, 1000);
					}
				}
				catch (Exception E)
				{
					// An exception is printed and the loop carries on with the next frame.
					ShowLog.d("PELVEDEX","CDC run Exception");
					E.printStackTrace();
				}
				// Pairs with the reopen at the top of the loop: normal mode, release and close,
				// then a pause of 120 before the next open.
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
				PELVEDEX.sleep(eachfacedeleytime);// deley time
				
				// Advancing FFframeNum flips the buffer for the next frame and lets a waiting data
				// request in CommandProcessor proceed.
				FFframeNum++;
			}
			// Reached only once isExit is set; setting it again keeps the other loops stopping.
			isExit = true;
		}

				
	}	

	//native method
	native long saveCommand(long NDKPointer, int[] methodvalue, String itemstring);
	

	// Starts the cdcdata thread with the surface and stops it when the surface goes away
	class callback implements SurfaceHolder.Callback {

		// surfaceChanged
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		// surfaceCreated
		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			// A new reader starts each time the surface is created. After surfaceDestroyed has set
			// isExit, a later reader skips its frame loop and ends at once.
			cdcdatathread = new cdcdata();
			cdcdatathread.start();
		}

		// surfaceDestroyed
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			// Only the loops that test isExit stop early. join blocks this callback until run
			// returns, which can include the rest of the current frame's transfers.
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
