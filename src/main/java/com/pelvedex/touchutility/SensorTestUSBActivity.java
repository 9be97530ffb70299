/*
 * Runs a touch-sensor panel test over a USB connection and reports pass or fail on screen, in
 * result files and through a broadcast. onCreate sets the test switches and thresholds from the
 * launching intent, then from a comma-separated text file on external storage, opens and claims
 * the USB interfaces, and starts a worker thread. The worker reads the channel counts and protocol
 * version and then runs the micro-short, open and all-node tests, using one of two command sets
 * chosen by PELVEDEX.SUPPORT_MMP. Every test writes shared fields: the per-channel arrays, the
 * RawData_* matrices and the static pass flag. The Handler later reads those fields on the UI
 * thread to build a coloured report, write the files and call saveCommand. All USB traffic goes
 * through the single receivedata buffer, so the commands must run one after another on the worker
 * thread, and each reply overwrites the command that came before it.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class SensorTestUSBActivity extends Activity {
	/**
	 * Overall verdict of a run. In this class it is set to true only when the worker thread
	 * starts, and the tests only ever set it to false. It is broadcast as 1 or 0 and decides
	 * between PASS and NG. Because it is static, its value outlives the activity instance.
	 */
	public static boolean pass = true;
	/**
	 * Test switches. A test runs only when its value is exactly 1. The intent extras set them
	 * first, JavaCommand equal to 1 forces them on, and test.txt can override them after that.
	 */
	int microshorttest = 0;
	int opentest = 0;
	int allnodetest = 0;
	int drawtest = 0;
	/**
	 * A channel fails the short test when its two readings differ by this amount or more. For
	 * example, with a window of 10, readings 100 and 110 fail and 100 and 109 pass.
	 */
	int microshorttestwindow = 0;
	/**
	 * A cell fails the open test when its raw value is less than or equal to this threshold. The
	 * report colours such cells red.
	 */
	int opentestthrehold = 0;
	/**
	 * w1 limits the vertical difference between a cell and the cell above it. w2 limits the cross
	 * difference of a 2x2 block. Only the non-MMP path uses w1 in its verdict.
	 */
	int allnodetestw1 = 0;
	int allnodetestw2 = 0;
	/**
	 * Each all-node cell must lie within ymin..ymax. The x bounds play no part in any verdict
	 * here; they are only logged, printed in the report and passed to saveCommand.
	 */
	int allnodetestymax = 0;
	int allnodetestymin = 0;
	int allnodetestxmax = 0;
	int allnodetestxmin = 0;
	/**
	 * MMP all-node tolerances. The test fails when the number of cells above ymax, the number
	 * below ymin, or the number of cross differences above w2 is strictly greater than the
	 * matching value. The check after parsing can raise all three together.
	 */
	int max_err_count_sum = 20;
	int min_err_count_sum = 20;
	int window2_err_count_sum = 20;

	/**
	 * allnodeTx is the largest number of failing cross differences allowed in one row of blocks.
	 * allnodemodule caps the total on the non-MMP path for icType1 0x23 or 2510 parts.
	 * allnodefault_point can raise the MMP tolerances.
	 */
	int allnodemodule = 20;
	int allnodeTx = 3;
	int allnodefault_point = 20;

	/**
	 * These are read from the extras or test.txt and forwarded in info[35..37]. The open tests
	 * here use a fixed run length of three instead.
	 */
	int open_err_count_sum = 1;
	int open_tx_err_count_sum = 2;
	int open_rx_err_count_sum = 3;
	/**
	 * Open-test limits on neighbour differences. The rx limit applies between adjacent cells of a
	 * row, and the tx limit applies between the same column in adjacent rows.
	 */
	int txdeltathrehold = 0;
	int rxdeltathrehold = 0;

	/**
	 * Result of the last USB transfer or checkbusy call. Every command overwrites it, so it is
	 * only meaningful right after the call that set it.
	 */
	int ret = -1;
	/**
	 * Channel counts reported by the device. The per-channel arrays are sized from them, and every
	 * matrix is indexed [ych][xch], that is, row by y and column by x.
	 */
	int xch = 0;
	int ych = 0;

	/**
	 * Protocol version bytes, most significant first. The MMP path uses all three; the non-MMP
	 * path sets only protocol_0 and protocol_1.
	 */
	int protocol_0 = 0;
	int protocol_1 = 0;
	int javacommand = 0;
	int protocol_2 = 0;
	/**
	 * True when the MMP version is at least 2.7.1. It switches on the open-test neighbour checks
	 * and changes how the all-node cross-difference verdict is made.
	 */
	boolean MMP_NEW_PROTOCOL = false;
	/**
	 * Device type bytes. icType1 equal to 0x23 selects a different start code for the MMP all-node
	 * test and 16-bit data on the non-MMP path. ictype is the two non-MMP bytes combined into one
	 * 16-bit value.
	 */
	int icType = 0;
	int icType1 = 0;
	int ictype = 0;
	/**
	 * Version and CRC bytes copied from the MMP information reply. They stay at -1 if that reply
	 * was never parsed, and they are only reported through info[15..20].
	 */
	int MMP_IC_Master_crc_0 = -1;
	int MMP_IC_Master_crc_1 = -1;

	int MMP_IC_Master_VER_0 = -1;
	int MMP_IC_Master_VER_1 = -1;
	int MMP_IC_Master_VER_2 = -1;
	int MMP_IC_Master_VER_3 = -1;

	/**
	 * Shared buffer for commands and replies. Every command is written into it and every reply
	 * overwrites it from index 0. The MMP path allocates 4096 bytes so one raw-data chunk fits;
	 * the non-MMP path allocates 256.
	 */
	byte[] receivedata = null;
	/**
	 * Second buffer, used when a non-MMP channel read needs two packets. Its payload is appended
	 * to receivedata from index 64.
	 */
	byte[] receivedata_again = null;
	/**
	 * On the MMP path this becomes true unless reply byte 40 or 41 equals 1. It is reported as
	 * info[23].
	 */
	boolean CDC_Inspect = false;
	/**
	 * Only decides whether info[14] is 1 or 0. Both branches fill info[15..22] the same way.
	 */
	boolean FW_check = true;
	boolean status = true;
	boolean err_flag = true;
	/**
	 * Kept true, so test.txt is always read when it exists.
	 */
	boolean force_test = true;
	/**
	 * Set by the worker once its tests are done. The draw-wait thread polls it together with
	 * EdgeTestActivity.TestResult.
	 */
	boolean sensor_test_result = false;
	/**
	 * Report view. The ShowData branch of the Handler creates a new one each time it runs.
	 */
	TextView etrr;
	ProgressDialog progressDialog;

	String totaldata = "";
	String statusdata = "";
	String xdata = "";
	String x2data = "";
	String ydata = "";
	String y2data = "";
	String otdata = "";
	String alldata = "";
	/**
	 * Micro-short readings, one entry per channel. The x/y arrays hold the first pass and the
	 * x2/y2 arrays hold the second pass, and the verdict compares each pair.
	 */
	int[] xdata_array = null;
	int[] x2data_array = null;
	int[] ydata_array = null;
	int[] y2data_array = null;
	/**
	 * Per-channel flags, 1 marking a short-test failure. The non-MMP report clears and recomputes
	 * them only to colour channels red.
	 */
	int[] err_flag_x_index = null;
	int[] err_flag_y_index = null;
	/**
	 * Raw frames from the open and all-node tests, stored row by row as [ych][xch]. The report and
	 * saveCommand read them after the worker finishes.
	 */
	int[][] RawData_open;
	int[][] RawData_short;
	int[][] RawData_all;

	/**
	 * Bits per cell reported by the MMP device. Only 8 and 16 are handled; any other value leaves
	 * the read length at 0. If the reply read fails, the previous value is kept.
	 */
	int cdcbitlength = 0;

	/**
	 * Upper limit for one MMP raw-data read. Chunk heights are derived from it so that one chunk
	 * never overflows receivedata.
	 */
	int mmp_readmax = 4096;
	byte Start_Channel_X_L = 0x00;
	byte Start_Channel_X_H = 0x00;
	byte Start_Channel_Y_L = 0x00;
	byte Start_Channel_Y_H = 0x00;
	/**
	 * Chunk width and height, each split into low and high bytes, as sent in the region command
	 * and used to compute read lengths.
	 */
	byte Region_Width_L = 0x00;
	byte Region_Width_H = 0x00;
	byte Region_Height_L = 0x00;
	byte Region_Height_H = 0x00;
	IntentFilter filter;

	/**
	 * Values of Message.what used between the worker threads and the Handler.
	 */
	final int ShowData = 0x00;
	final int SystemBusy = 0x01;
	final int ChannelFail = 0x02;
	final int ProtocolFail = 0x03;

	/**
	 * All-node statistics. The minimum starts at 32767 so that the first smaller value replaces
	 * it. The average is computed with integer division before it is stored as a double.
	 */
	int allnodeYdrivenMax = 0;
	int allnodeYdrivenMin = 32767;
	double allnodeYdrivenAverage = 0;
	/**
	 * Timestamped report paths, set in the ShowData branch before saveCommand and the CSV writes
	 * use them.
	 */
	String fileName = "";
	String fileNameApk = "";
	FileOutputStream fos = null;
	/**
	 * Native entry point. This class calls it with command codes 1 to 8, an int array, which is
	 * null for code 8, and a file path.
	 */
	native long saveCommand(long cmd, int[] info, String path);

	/**
	 * Sets up the run and returns while two threads continue. The parameters are resolved in
	 * order: intent extras, then the JavaCommand defaults, then test.txt, which wins because it is
	 * read last. The USB interfaces are claimed before the worker starts, because the worker uses
	 * the connection right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on while the test runs, since a run can take many seconds of polling.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Listens for the same action that the ShowData branch broadcasts, so the result value
		// also appears as a toast.
		filter = new IntentFilter();
		filter.addAction("com.midea.action.tp");
		registerReceiver (mBroadcastReceiver, filter);

		// This lookup has its own try block, so a failure while reading the thresholds below
		// cannot reset javacommand. If there are no extras at all, it stays 0.
		try{
			javacommand = getIntent().getExtras().getInt("JavaCommand");
			ShowLog.d("PELVEDEX", "javacommand = "+javacommand);
		}
		catch(Exception e)
		{
			ShowLog.d("PELVEDEX", "getIntent().getExtras().getInt Exception");
		}
		// Bundle.getInt returns 0 for a missing key. Once a bundle exists, every extra that is not
		// supplied overwrites the field's default with 0, for example allnodemodule goes from 20
		// to 0.
		try{
			microshorttest = getIntent().getExtras().getInt("Microshorttest");
			opentest = getIntent().getExtras().getInt("Opentest");
			allnodetest = getIntent().getExtras().getInt("Allnodetest");

			microshorttestwindow = getIntent().getExtras().getInt("Microw");
			opentestthrehold = getIntent().getExtras().getInt("Opent");
			txdeltathrehold = getIntent().getExtras().getInt("Open_Rx");
			rxdeltathrehold = getIntent().getExtras().getInt("Open_Tx");

			allnodetestw1 = getIntent().getExtras().getInt("Allw1");
			allnodetestw2 = getIntent().getExtras().getInt("Allw2");
			allnodetestymax = getIntent().getExtras().getInt("Allymax");
			allnodetestymin = getIntent().getExtras().getInt("Allymin");
			allnodetestxmax = getIntent().getExtras().getInt("Allxmax");
			allnodetestxmin = getIntent().getExtras().getInt("Allxmin");

			allnodemodule = getIntent().getExtras().getInt("AllModule");
			allnodeTx = getIntent().getExtras().getInt("Tx");
			allnodefault_point = getIntent().getExtras().getInt("AllFault_point");

			open_err_count_sum = getIntent().getExtras().getInt("Open_module");
			open_rx_err_count_sum = getIntent().getExtras().getInt("Open_Rxcnt");
			open_tx_err_count_sum = getIntent().getExtras().getInt("Open_Txcnt");
		}
		catch(Exception e)
		{
			ShowLog.d("PELVEDEX", "getIntent().getExtras().getInt Exception");
		}
		// A JavaCommand value of 1 turns on every test and replaces the thresholds with the
		// PELVEDEX constants and fixed delta limits of 120, ignoring the extras read above.
		if(javacommand==1)
		{
			microshorttest=1;
			opentest=1;
			allnodetest=1;
			if(PELVEDEX.SUPPORT_MMP)
			{
				drawtest = 1;
			}
			else
			{
				drawtest = 0;
			}
			microshorttestwindow=PELVEDEX.MICROSHORTTEST_WINDOW;
			opentestthrehold=PELVEDEX.OPENTEST_THRESHOLD;
			allnodetestw1=PELVEDEX.ALLNODETEST_WINDOW_1;
			allnodetestw2=PELVEDEX.ALLNODETEST_WINDOW_2;
			allnodetestymax=PELVEDEX.ALLNODETEST_YDri_MAX;
			allnodetestymin=PELVEDEX.ALLNODETEST_YDri_MIN;
			allnodetestxmax=PELVEDEX.ALLNODETEST_XDri_MAX;
			allnodetestxmin=PELVEDEX.ALLNODETEST_XDri_MIN;
			txdeltathrehold=120;
			rxdeltathrehold=120;
			allnodemodule=20;
			allnodeTx=3;
		}
		if(PELVEDEX.SUPPORT_MMP)
		{
			drawtest = 1;
		}
		else
		{
			drawtest = 0;
		}

		// Android's claimInterface with force set to true detaches a kernel driver if one holds
		// the interface. The second interface is claimed only when it exists.
		PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
		PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
		if(PELVEDEX.USB_INTERFACE1 != null)
			PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);



		// Creates the PELVEDEX folder on external storage, where the report files are written
		// later.
		File path = Environment.getExternalStorageDirectory();
		String path_PELVEDEX = path.getPath() + "/PELVEDEX";
		File file = new File(path_PELVEDEX);

		if(!file.exists())
		{
			file.mkdir();
		}

		// Path of the optional override file in the root of external storage.
		String fileNameTest = path.getPath() + "/test.txt"  ;
		ShowLog.d("PELVEDEX", "fileNameTest ="+fileNameTest);

		if(force_test)
		{
			FileReader fin = null;
			StringBuffer data = new StringBuffer();

			try {
				fin = new FileReader(fileNameTest);
				BufferedReader m_Readbuf = new BufferedReader(fin) ;
				int line_num = 0;
				while (true)
				{
					String str = m_Readbuf.readLine();
					if(str == null)
					{
						break;
					}
					ShowLog.d("PELVEDEX", "str ="+str);
					if(line_num>=3)
					{
						// StringTokenizer skips empty fields, so "1,,35" gives two tokens and 35
						// still becomes the second value. This shifts later positions instead of
						// leaving a gap.
						StringTokenizer token = new StringTokenizer(str ,"," );
						String array[];
						array = new String [token.countTokens()];
						int i = 0;
						while(token.hasMoreTokens())
						{
							array[i] = token.nextToken();
							ShowLog.d("PELVEDEX", "array[i] ="+array[i]+"  line_num = "+line_num);
							if(line_num==3)
							{
								if(i==0)
								{
									microshorttest=Integer.parseInt(array[i]);
									ShowLog.d("PELVEDEX", "line_num ="+line_num);
								}
								else if(i==1)
								{
									microshorttestwindow=Integer.parseInt(array[i]);
								}
							}
							else if(line_num==4)
							{
								if(i==0)
								{
									opentest=Integer.parseInt(array[i]);
								}
								else if(i==1)
								{
									opentestthrehold=Integer.parseInt(array[i]);
								}
								else if(i==2)
								{
									open_err_count_sum = Integer.parseInt(array[i]);
								}
								else if(i==3)
								{
									rxdeltathrehold = Integer.parseInt(array[i]);
								}
								else if(i==4)
								{
									txdeltathrehold = Integer.parseInt(array[i]);
								}
								else if(i==5)
								{
									open_rx_err_count_sum =Integer.parseInt(array[i]);
								}
								else if(i==6)
								{
									open_tx_err_count_sum = Integer.parseInt(array[i]);
								}
							}
							else if(line_num==5)
							{
								if(i==0)
								{
									allnodetest=Integer.parseInt(array[i]);
								}
								else if(i==1)
								{
									allnodetestw1 = Integer.parseInt(array[i]);
								}
								else if(i==2)
								{
									allnodetestw2 = Integer.parseInt(array[i]);
								}
								else if(i==3)
								{
									allnodetestymax = Integer.parseInt(array[i]);
								}
								else if(i==4)
								{
									allnodetestymin = Integer.parseInt(array[i]);
								}
								else if(i==5)
								{
									allnodetestxmax =Integer.parseInt(array[i]);
								}
								else if(i==6)
								{
									allnodetestxmin = Integer.parseInt(array[i]);
								}
								else if(i==7)
								{
									max_err_count_sum = Integer.parseInt(array[i]);
								}
								else if(i==8)
								{
									min_err_count_sum = Integer.parseInt(array[i]);
								}
								else if(i==9)
								{
									window2_err_count_sum = Integer.parseInt(array[i]);
								}
								else if(i==10)
								{
									allnodefault_point = Integer.parseInt(array[i]);
								}
								else if(i==11)
								{
									allnodemodule = Integer.parseInt(array[i]);
								}
								else if(i==12)
								{
									allnodeTx = Integer.parseInt(array[i]);
								}
							}
							else if(line_num==6)
							{
								if(i==0)
								{
									drawtest=Integer.parseInt(array[i]);
								}
							}
							i++;
						}
					}
					data.append(str);
					line_num++;
				}
				fin.close();
			}
			catch(Exception e)
			{
				// A missing test.txt arrives here as FileNotFoundException, and the intent or
				// default values stay in force.
				ShowLog.d("PELVEDEX", "ExceptionExceptionExceptionException=");
			} finally {
				try{
					if(fin!=null) fin.close();
				}
				catch(Exception e1){
				}
			}
		}
		// Only max_err_count_sum is compared. When the fault point is larger, all three tolerances
		// are raised to it. For example, a fault point of 30 raises 20, 20, 20 to 30, 30, 30,
		// while a fault point of 10 changes nothing.
		if(allnodefault_point>max_err_count_sum)
		{
			max_err_count_sum = allnodefault_point;
			min_err_count_sum = allnodefault_point;
			window2_err_count_sum = allnodefault_point;
		}
		ShowLog.d("PELVEDEX", "microshorttest = "+microshorttest);
		ShowLog.d("PELVEDEX", "opentest  = "+opentest);
		ShowLog.d("PELVEDEX", "allnodetest = "+allnodetest);
		ShowLog.d("PELVEDEX", "drawtest = "+drawtest);

		ShowLog.d("PELVEDEX", "microshorttestwindow = "+microshorttestwindow);
		ShowLog.d("PELVEDEX", "opentestthrehold = "+opentestthrehold);
		ShowLog.d("PELVEDEX", "allnodetestw1 = "+allnodetestw1);
		ShowLog.d("PELVEDEX", "allnodetestw2 = "+allnodetestw2);
		ShowLog.d("PELVEDEX", "allnodetestymax = "+allnodetestymax);
		ShowLog.d("PELVEDEX", "allnodetestymin = "+allnodetestymin);
		ShowLog.d("PELVEDEX", "allnodetestxmax = "+allnodetestxmax);
		ShowLog.d("PELVEDEX", "allnodetestxmin = "+allnodetestxmin);
		ShowLog.d("PELVEDEX", "max_err_count_sum = "+max_err_count_sum);
		ShowLog.d("PELVEDEX", "min_err_count_sum = "+min_err_count_sum);	
		ShowLog.d("PELVEDEX", "window2_err_count_sum = "+window2_err_count_sum);	


		// Indeterminate and not cancelable. It stays up until a Handler message dismisses it.
		progressDialog = ProgressDialog.show(this, "Info", "Testing...", true, false);

		if((!PELVEDEX.SUPPORT_MMP)||(drawtest!=1))
		{
		}
		else
		{
			ShowLog.d("PELVEDEX", "waiting sensor test and draw test result EdgeTestActivity.TestResult = "+EdgeTestActivity.TestResult);
			// On the MMP draw path this thread posts ShowData after both this activity and
			// EdgeTestActivity have reported. It polls every 100 ms and has no other way out of
			// the loop.
			new Thread() {
				@Override
				public void run() {
					while(true)
					{
						if(EdgeTestActivity.TestResult && sensor_test_result)
						{
							break;
						}
						PELVEDEX.sleep(100);
					}
					Message message = new Message();
					message.what = ShowData;
					handler.sendMessage(message);
					// Clears the shared flag after posting, so a later run has to wait for a fresh
					// result from EdgeTestActivity.
					EdgeTestActivity.TestResult = false;
				}
			}.start();
		}
		// Worker thread: it queries the device, runs the enabled tests in a fixed order and then
		// either posts ShowData or hands off to EdgeTestActivity. All USB calls stay on this
		// thread.
		new Thread() {
			@Override
			public void run() {

				try {
					// Resets the static verdict, because it is shared across runs.
					pass = true;
					if(PELVEDEX.SUPPORT_MMP)
					{
						ShowLog.d("PELVEDEX", "PELVEDEX.SUPPORT_MMP = "+PELVEDEX.SUPPORT_MMP);
						// Get protocol version
						receivedata = new byte[mmp_readmax]; 
						// The result only decides whether "busy" is logged; the sequence continues
						// either way.
						ret = checkbusy();
						if(ret<0)
						{
							ShowLog.d("PELVEDEX", "busy");
						}
						// Asks for the protocol information up to three times, 10 ms apart, and
						// stops at the first read that returns at least zero.
						for(int kk = 0 ; kk < 3 ; kk++)
						{
							receivedata[0] = 0x03;
							receivedata[1] = (byte) 0x88;
							receivedata[2] = (byte) 0xff;
							receivedata[3] = 0x00;
							receivedata[4] = 0x00;
							receivedata[5] = 0x00;

							// A bmRequestType of 0x21 marks a host-to-device class request
							// addressed to an interface, and 0xa1 marks the matching
							// device-to-host request. Each command writes the buffer and then
							// reads the reply back into it from index 0.
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);	
							ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);

							receivedata[0] = (byte) 0xff;

							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 0xff, 1000);
							ShowLog.d("PELVEDEX", "busy status = "+receivedata[0]+"   ret = "+ret);

							if(ret >= 0)
							{
								break;
							}
							else
							{
								ShowLog.d("PELVEDEX", "Read Device mode error    ret = "+ret);
							}
							PELVEDEX.sleep(10);
						}
						// ProtocolFail equals 3. When every attempt fails, the version check below
						// therefore sees protocol_0 greater than 2.
						if(ret<0)
						{
							protocol_0 = ProtocolFail;
						}
						else
						{
							protocol_0 = PELVEDEX.ByteToInt(receivedata[5]);
							protocol_1 = PELVEDEX.ByteToInt(receivedata[4]);
							protocol_2 = PELVEDEX.ByteToInt(receivedata[3]);
						}
						ShowLog.d("PELVEDEX", "protocol_0 = "+protocol_0+" protocol_1 = "+protocol_1+" protocol_2 = "+protocol_2);
						// Examples: 3.0.0 and 2.8.0 qualify, 2.7.1 qualifies, 2.7.0 does not, and
						// 2.6.9 does not.
						if((protocol_0>2)||((protocol_0==2)&&(protocol_1 > 0x07))||(((protocol_0==2)&&(protocol_1 == 0x07))&&(protocol_2 >= 0x01)))
						{
							MMP_NEW_PROTOCOL = true;
						}
						// Every MMP command that follows is preceded by a checkbusy poll, so that
						// the device has finished the previous command.
						ret = checkbusy();
						if(ret<0)
						{
							ShowLog.d("PELVEDEX", "busy");
						}
						// disable DP
						receivedata[0] = 0x03;
						receivedata[1] = 0x66;
						receivedata[2] = 0x01;
						receivedata[3] = 0x00;
						receivedata[4] = 0x00;
						receivedata[5] = 0x00;
						receivedata[6] = 0x00;
						receivedata[7] = 0x00;
						receivedata[8] = 0x00;

						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
						PELVEDEX.sleep(10);
						ret = checkbusy();
						if(ret<0)
						{
							ShowLog.d("PELVEDEX", "busy");
						}

						// Enter Test Mode 
						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0x88;
						receivedata[2] = 0x01;
						receivedata[3] = 0x00;
						receivedata[4] = 0x02;
						receivedata[5] = 0x00;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
						// Reads a one-byte reply to the test-mode command, which is not examined.
						// The disable command after it repeats the one sent before.
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 0x01, 1000);

						// disable DP
						receivedata[0] = 0x03;
						receivedata[1] = 0x66;
						receivedata[2] = 0x01;
						receivedata[3] = 0x00;
						receivedata[4] = 0x00;
						receivedata[5] = 0x00;
						receivedata[6] = 0x00;
						receivedata[7] = 0x00;
						receivedata[8] = 0x00;

						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
						PELVEDEX.sleep(10);

						ret = checkbusy();
						if(ret<0)
						{
							ShowLog.d("PELVEDEX", "busy");
						}

						// Get MaxXY (XCh/YCh)		
						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0x88;
						receivedata[2] = (byte) 0xff;
						receivedata[3] = 0x00;
						receivedata[4] = 0x00;
						receivedata[5] = 0x00;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 0xff, 1000);
						// Each count is stored little-endian as a 16-bit value. For example, byte
						// 105 = 0x20 and byte 106 = 0x01 give 1*256 + 32 = 288.
						xch = (PELVEDEX.ByteToInt(receivedata[106])*256) + PELVEDEX.ByteToInt(receivedata[105]);
						ych = (PELVEDEX.ByteToInt(receivedata[108])*256) + PELVEDEX.ByteToInt(receivedata[107]);
						ShowLog.d("PELVEDEX", "xch = "+xch+"   ych = "+ych);
						icType = PELVEDEX.ByteToInt(receivedata[6]);
						icType1 = PELVEDEX.ByteToInt(receivedata[7]);        
						MMP_IC_Master_VER_0 = PELVEDEX.ByteToInt(receivedata[16]);
						MMP_IC_Master_VER_1 = PELVEDEX.ByteToInt(receivedata[17]);
						MMP_IC_Master_VER_2 = PELVEDEX.ByteToInt(receivedata[18]);
						MMP_IC_Master_VER_3 = PELVEDEX.ByteToInt(receivedata[19]);
						MMP_IC_Master_crc_0 = PELVEDEX.ByteToInt(receivedata[37]);
						MMP_IC_Master_crc_1 = PELVEDEX.ByteToInt(receivedata[38]);

						ShowLog.d("PELVEDEX", "icType = "+Integer.toHexString(icType)+"   icType1 = "+Integer.toHexString(icType1));

						// The inspect flag is cleared when either of the two reply bytes equals 1,
						// and set otherwise.
						if((PELVEDEX.ByteToInt(receivedata[40])==1)||(PELVEDEX.ByteToInt(receivedata[41])==1))
						{
							CDC_Inspect = false;
						}
						else
						{
							CDC_Inspect = true;
						}
						// The arrays are sized from the reported counts before any test runs. The
						// tests index them up to xch and ych without checking the length again.
						xdata_array = new int [xch];
						x2data_array = new int [xch];
						ydata_array = new int [ych];
						y2data_array = new int [ych];

						PELVEDEX.sleep(100);
						err_flag_x_index = new int [xch];
						err_flag_y_index = new int [ych];
						// Tests run in the order short, open, all-node. Each one reuses
						// receivedata and finishes with the device command sequence before the
						// next begins.
						if(microshorttest == 1)
						{
							doMicroShortTest_MMP();
						}
						if(opentest == 1)
						{
							doOpenTest_MMP();
						}
						if(allnodetest == 1)
						{
							doAllNodeTest_MMP();
						}
					}
					else
					{
						// The non-MMP path sends short 5- or 8-byte commands over the control pipe
						// and reads 64-byte replies from the bulk endpoint.
						receivedata = new byte[256]; 
						receivedata_again = new byte[256];

						PELVEDEX.intoTestMode();
						// Get MaxXY (XCh/YCh)		
						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0xA3;
						receivedata[2] = 0x01;
						receivedata[3] = 0x0A;
						receivedata[4] = 0x20;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

						// The reply to the size request carries xch in byte 8 and ych in byte 9.
						ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
						xch = PELVEDEX.ByteToInt(receivedata[8]);
						ych = PELVEDEX.ByteToInt(receivedata[9]);
						// Posting ChannelFail does not stop this thread. The Handler shows a toast
						// and finishes the activity while the arrays are still sized from the
						// reported counts.
						if( (xch==255)||(ych==255))
						{
							Message message = new Message();
							message.what = ChannelFail;
							handler.sendMessage(message);
						}
						xdata_array = new int [xch];
						x2data_array = new int [xch];
						ydata_array = new int [ych];
						y2data_array = new int [ych];

						err_flag_x_index = new int [xch];
						err_flag_y_index = new int [ych];

						// Get Protocol version
						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0xA3;
						receivedata[2] = 0x01;
						receivedata[3] = 0x03;
						receivedata[4] = 0x42;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

						ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
						protocol_0 = PELVEDEX.ByteToInt(receivedata[4]);
						protocol_1 = PELVEDEX.ByteToInt(receivedata[5]);

						// Because protocol_1 cannot equal both 2 and 3, the last two clauses
						// together reject every protocol_0 other than 2 or 3. For example, 3.1
						// passes, while 1.2 and 1.3 fail. Either byte equal to 255 also fails.
						if( (protocol_0==255)||(protocol_1==255)||
							(((protocol_0!=3)&&(protocol_0!=2))&&(protocol_1!=2))||
							(((protocol_0!=3)&&(protocol_0!=2))&&(protocol_1!=3)))
						{
							Message message = new Message();
							message.what = ProtocolFail;
							handler.sendMessage(message);
						}

						// Get Kernel Version
						receivedata[0] = 0x03;
						receivedata[1] = (byte) 0xA3;
						receivedata[2] = 0x01;
						receivedata[3] = 0x03;
						receivedata[4] = 0x61;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
						ShowLog.d("PELVEDEX", "Sent  PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = "+ret);
						ShowLog.d("PELVEDEX", "PELVEDEX.USB_ENDPOINT_READ.getMaxPacketSize() = "+PELVEDEX.USB_ENDPOINT_READ.getMaxPacketSize());

						ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, PELVEDEX.USB_ENDPOINT_READ.getMaxPacketSize(), 3000);
						ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = "+ret);
						ShowLog.d("PELVEDEX", "ic type(kernel version) = "+PELVEDEX.ByteToInt(receivedata[4])+"."+PELVEDEX.ByteToInt(receivedata[5]));
						icType = PELVEDEX.ByteToInt(receivedata[4]);
						icType1 = PELVEDEX.ByteToInt(receivedata[5]);
						// Combines the two bytes with the first as the high byte. For example,
						// 0x10 and 0x25 give 0x1025, which sets PELVEDEX.ic_2510.
						ictype = (PELVEDEX.ByteToInt(receivedata[4])<<8)+PELVEDEX.ByteToInt(receivedata[5]);
						//2510
						if((ictype==0x1025)||(ictype==0x1125))
						{
							// This class only ever sets the static flag to true and never clears
							// it. It changes the short, open and all-node paths that follow.
							PELVEDEX.ic_2510= true;
							ShowLog.d("PELVEDEX", "sensor test PELVEDEX.ic_2510 = true");
						}
						// Each non-MMP test starts a device measurement, polls for completion,
						// reads the data and updates pass.
						if(microshorttest == 1)
						{  
							doMicroShortTest();
						}
						if(opentest == 1)
						{	
							doOpenTest();
						}
						if(allnodetest == 1)
						{	
							doAllNodeTest();
						}

					}
					// TestResult is cleared before sensor_test_result is set. The draw-wait thread
					// therefore needs EdgeTestActivity to set TestResult again after this point.
					EdgeTestActivity.TestResult = false;
					sensor_test_result = true;
					Message message = new Message();
					message.what = ShowData;
					// On the MMP draw path the USB connection is released before EdgeTestActivity
					// starts, and ShowData comes later from the draw-wait thread. Otherwise
					// ShowData is posted here directly.
					if((PELVEDEX.SUPPORT_MMP)&&(drawtest==1))
					{
						try{
							if(!PELVEDEX.SUPPORT_MMP)
							{
								PELVEDEX.intoNormalMode();
							}
							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null)
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							PELVEDEX.USB_DEVICE_CONNECTION.close();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						} 
						if(drawtest==1)
						{
							Intent intent = new Intent(SensorTestUSBActivity.this, EdgeTestActivity.class);
							startActivity(intent);
						}
					}
					else
					{
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					// Any exception, including one thrown by an array sized from a bad channel
					// count, ends the worker here and posts no message.
					e.printStackTrace();
				}
			}
		}.start();		

	}

	/**
	 * MMP micro-short test. The command with byte 6 set to 1 is sent, then start code 0xC1, then
	 * byte 6 set to 2. After that it reads 2*(xch+ych) result bytes, sends byte 6 = 1 again, stop
	 * code 0x42 and byte 6 = 0, and finally compares the two readings of each channel.
	 */
	public void doMicroShortTest_MMP()
	{
		// use Cmd 2 : Get test result
		for(int kk = 0 ; kk < 1 ; kk++)
		{
			// Each single-pass loop sends the command once and then waits on checkbusy. Only a log
			// line marks a busy timeout.
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x01;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			PELVEDEX.sleep(10);
			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "111 busy");
			}
		}

		// Start Short Test
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		receivedata[6] = (byte) 0xc1;
		receivedata[7] = 0x00;
		ShowLog.d("PELVEDEX", "0xC1  ");
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		// Waits 100 ms before polling, which gives the measurement time to run.
		PELVEDEX.sleep(100);
		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "22222 busy");
		}

		// use Cmd 2 : Get test result
		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x02;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			PELVEDEX.sleep(100);
			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "3333 busy");
			}
		}

		// Read Short Status
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0x88;
		// The byte count is split little-endian. For example, xch = 30 and ych = 20 give 100, so
		// byte 2 = 100 and byte 3 = 0.
		receivedata[2] = (byte) ((xch+ych)*2);
		receivedata[3] = (byte) (((xch+ych)*2)>>8);
		receivedata[4] = 0x01;
		receivedata[5] = 0x00;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "88 Sent read short error, ret = "+ret);
		}
		// The reply holds four blocks in a row: first X, first Y, second X, second Y. With xch = 3
		// and ych = 2 they occupy indexes 0-2, 3-4, 5-7 and 8-9.
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, ((xch*2)+(ych*2)), 1000);
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "read short error ret = "+ret);
		}
		for(int kk = 0 ; kk < xch ; kk++)
		{
			xdata_array[kk] = PELVEDEX.ByteToInt(receivedata[kk]);
		}
		for(int kk = 0 ; kk < ych ; kk++)
		{
			ydata_array[kk] = PELVEDEX.ByteToInt(receivedata[xch+kk]);
		}
		for(int kk = 0 ; kk < xch ; kk++)
		{
			x2data_array[kk] = PELVEDEX.ByteToInt(receivedata[xch+kk+ych]);
		}
		for(int kk = 0 ; kk < ych ; kk++)
		{
			y2data_array[kk] = PELVEDEX.ByteToInt(receivedata[xch+kk+ych+xch]);
		}

		// use Cmd 2 : Get test result
		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x01;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			PELVEDEX.sleep(100);
			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "4444 busy");
			}
		}

		// Stop Short Test
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		receivedata[6] = 0x42;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x00;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "5555 busy");
			}
		}

		// The first failing channel clears pass, and break stops scanning that axis only. The y
		// axis is still checked below.
		for(int j = 0 ; j < xch ; j++)
		{
			if(Math.abs(xdata_array[j]-x2data_array[j]) >= microshorttestwindow)
			{
				pass = false;
				status = false;
				break;
			}
		}

		for(int j = 0 ; j < ych ; j++)
		{
			if(Math.abs(ydata_array[j]-y2data_array[j]) >= microshorttestwindow)
			{
				pass = false;
				status = false;
				break;
			}
		}

	}

	/**
	 * Prepares one raw-data chunk on the MMP device. It resets state, starts the test, refreshes
	 * cdcbitlength, sends the chunk region and then sets state 2. Callers read the chunk right
	 * after it returns. Only test_type 1 (open) and 2 (all-node) set the start code and mode
	 * bytes.
	 */
	public void MMP_readycdc(int count, int test_type)
	{
		ShowLog.d("PELVEDEX", "MMP_readycdc count = "+count+"  test_type = "+test_type);
		// use Cmd 2 : Get test result
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x00;
		receivedata[5] = 0x00;
		receivedata[6] = 0x01;

		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}

		// Start test: 0x05 for open test, 0x03/0x06 for all node test
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		// The start code depends on the test and, for all-node, on whether icType1 equals 0x23.
		// The mode byte below follows the same choice.
		if(test_type==1)
		{
			receivedata[6] = 0x05;	 //  for open test   
			ShowLog.d("PELVEDEX", "05");
		}
		else if(test_type==2)
		{
			if(icType1==0x23)
			{
				receivedata[6] = 0x06;	 //  for allnodetest test  6
				ShowLog.d("PELVEDEX", "0x06  ");
			}
			else
			{
				receivedata[6] = 0x03;	 //  for allnodetest test  3
				ShowLog.d("PELVEDEX", "0x03  ");

			}
		}
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}

		// Refreshes cdcbitlength for every chunk. The caller uses the value left in the field to
		// compute its read length.
		read_cdcbitlength();
		// send CDC information
		receivedata[0] = 0x03; 
		receivedata[1] = 0x66;
		receivedata[2] = 0x09;
		receivedata[3] = 0x00;
		receivedata[4] = 0x02;
		receivedata[5] = 0x00;

		receivedata[6] = 0x00;
		receivedata[7] = 0x00;	

		// The starting row is the chunk height times count, split into two bytes. For example, a
		// height of 64 and count 2 give 128, so byte 8 = 0x80 and byte 9 = 0.
		receivedata[8] = (byte) (((PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256))*count));
		receivedata[9] = (byte) ((((PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256))*count))>>8);
		receivedata[10] = (byte) PELVEDEX.ByteToInt(Region_Width_L);
		receivedata[11] = (byte) PELVEDEX.ByteToInt(Region_Width_H);
		receivedata[12] = (byte) PELVEDEX.ByteToInt(Region_Height_L);
		receivedata[13] = (byte) PELVEDEX.ByteToInt(Region_Height_H);
		// The first chunk (count 0) uses the 0xC_ form of the mode code, and later chunks use the
		// 0x8_ form.
		if(count==0)
		{
			if(test_type==1)
			{
				receivedata[14] = (byte) 0xc5;   // for open test 
				ShowLog.d("PELVEDEX", "C5");
			}
			else if(test_type==2)
			{
				if(icType1==0x23)
				{
					receivedata[14] = (byte) 0xc6;   // for allnodetest test  C6
					ShowLog.d("PELVEDEX", "C6");

				}
				else
				{
					receivedata[14] = (byte) 0xc3;   // for allnodetest test  C3
					ShowLog.d("PELVEDEX", "C3");

				}
			}
		}
		else
		{
			if(test_type==1)
			{
				receivedata[14] = (byte) 0x85;   // for open test 
				ShowLog.d("PELVEDEX", "85");
			}
			else if(test_type==2)
			{
				if(icType1==0x23)
				{
					receivedata[14] = (byte) 0x86;   // for allnodetest test  86
					ShowLog.d("PELVEDEX", "86");

				}
				else
				{
					receivedata[14] = (byte) 0x83;   // for allnodetest test 83
					ShowLog.d("PELVEDEX", "83");

				}
			}
		}

		for(int kk = 0 ; kk < 15 ; kk++)
			ShowLog.d("PELVEDEX", "receivedata["+kk+"] = 0x"+Integer.toHexString(PELVEDEX.ByteToInt(receivedata[kk])));
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
		PELVEDEX.sleep(10);

		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}

		// use Cmd 2 : Get test result
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x00;
		receivedata[5] = 0x00;
		receivedata[6] = 0x02;

		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}

	}

	/**
	 * MMP open test. It starts the test, sizes chunks to fit mmp_readmax and reads the frame chunk
	 * by chunk into RawData_open. It then stops the test and checks every cell against the
	 * threshold. On the newer protocol it also checks runs of large neighbour differences.
	 */
	public void doOpenTest_MMP()
	{
		int readlength = 0;
		// A new matrix is allocated on every call, so a shorter read leaves zeros in the cells it
		// did not fill.
		RawData_open = new int[ych][xch];
		// use Cmd 2 : Get test result for open test
		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x01;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy");
			}
		}

		// Start Open Test for  0x05
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		receivedata[6] = 0x05;	 //  for open test   
		ShowLog.d("PELVEDEX", "0x05  ");
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}

		// Picks the chunk height that fits 4096 bytes. For example, 16-bit cells with xch = 40
		// give 4096/40/2 = 51 rows, and 51*40*2 = 4080 bytes. If the bit length is neither 8 nor
		// 16, the region keeps its earlier value, which starts at 0.
		read_cdcbitlength();
		if(cdcbitlength==8)
		{
			Region_Width_L = (byte)xch;
			Region_Width_H = (byte)(xch>>8);
			Region_Height_L = (byte)(mmp_readmax/xch);
			Region_Height_H = (byte)((mmp_readmax/xch)>>8);
		}
		else if(cdcbitlength==16)
		{
			Region_Width_L = (byte)xch;
			Region_Width_H = (byte)(xch>>8);
			Region_Height_L = (byte)(mmp_readmax/xch/2);
			Region_Height_H = (byte)((mmp_readmax/xch/2)>>8);
		}

		ShowLog.d("PELVEDEX", "Region_Width_L = "+PELVEDEX.ByteToInt(Region_Width_L)+"Region_Width_H = "+PELVEDEX.ByteToInt(Region_Width_H)+
				"Region_Height_L = "+PELVEDEX.ByteToInt(Region_Height_L)+"Region_Height_H = "+PELVEDEX.ByteToInt(Region_Height_H)+
				"   receivedata.length = "+receivedata.length);
		ShowLog.d("PELVEDEX", "read data start");
		int one_frame_count ;
		// Ceiling division gives the number of chunks. For example, ych = 70 with a height of 51
		// gives a remainder of 19, so 1 + 1 = 2 chunks. A height of 0 throws ArithmeticException,
		// which the worker's catch handles.
		if(((ych%(PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256)))!=0))
		{
			one_frame_count = (ych/(PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256)))+1;
		}
		else
		{
			one_frame_count = (ych/(PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256)));
		}
		ShowLog.d("PELVEDEX", "one_frame_count\t"+one_frame_count);
		int index = 0;
		for(int count = 0 ; count < one_frame_count ; count++)
		{
			// Each chunk needs its own region command before the read.
			MMP_readycdc(count,1);
			// Read raw data
			receivedata[0] = 0x03;  
			receivedata[1] = (byte) 0x88;

			// Full chunks read width*height cells. The last chunk reads only the rows that remain.
			// For example, with ych = 70 and a height of 51 it reads 19 rows, and 19*40*2 = 1520
			// bytes.
			if(cdcbitlength==8)
			{
				if(count!=(one_frame_count-1))
				{
					readlength = (PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(PELVEDEX.ByteToInt(Region_Height_L)+((PELVEDEX.ByteToInt(Region_Height_H)*256)));
				}
				else
				{
					readlength = (PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(ych-count*((PELVEDEX.ByteToInt(Region_Height_L))+((PELVEDEX.ByteToInt(Region_Height_H)*256))));
				}
			}
			else if(cdcbitlength==16)
			{
				if(count!=(one_frame_count-1))
				{
					readlength = ((PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(PELVEDEX.ByteToInt(Region_Height_L)+((PELVEDEX.ByteToInt(Region_Height_H)*256))))*2;
				}
				else
				{
					readlength = ((PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(ych-count*((PELVEDEX.ByteToInt(Region_Height_L))+((PELVEDEX.ByteToInt(Region_Height_H)*256)))))*2;
				}
			}

			// The read length is sent little-endian in bytes 2 and 3.
			receivedata[2] = (byte) readlength;
			receivedata[3] = (byte) (readlength>>8);
			receivedata[4] = 0x01;
			receivedata[5] = 0x00;

			receivedata[6] = 0x00;
			receivedata[7] = 0x00;
			receivedata[8] = 0x00;
			receivedata[9] = 0x00;

			System.out.printf("PELVEDEX (byte) receivedata length_l = 0x%02X ,(byte) receivedata length_h = 0x%02X \n",receivedata[2],receivedata[3]);

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

			// Reads readlength bytes into receivedata from index 0. The region sizing keeps this
			// at or below the 4096-byte buffer.
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, readlength, 1000);
			ShowLog.d("PELVEDEX", "readlength "+readlength+"\tret = "+ret);
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "read data error");
			}
			// store raw data
			if(cdcbitlength==8)
			{
				// index runs across all chunks, so row index/xch and column index%xch continue
				// where the previous chunk ended.
				for(int i = 0 ; i < readlength ; i++)
				{
					RawData_open[index/xch][index%xch] = PELVEDEX.ByteToInt(receivedata[i]);
					index++;				    
				}
				System.out.printf("PELVEDEX: index = %d\n",index);
			}
			else if(cdcbitlength==16)
			{
				// 16-bit cells are little-endian pairs. For example, bytes 0x2C and 0x01 give 300.
				for(int i = 0 ; i < readlength ; i+=2)
				{
					RawData_open[index/xch][index%xch] = PELVEDEX.ByteToInt(receivedata[i])+(PELVEDEX.ByteToInt(receivedata[i+1])*256);
					index++;				    
				}
				System.out.printf("PELVEDEX: index = %d\n",index);   
			}
		}

		// use Cmd 2 : Get test result for open test
		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x01;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy");
			}
		}
		// Stop Open Test 0x42
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		// Stop code 0x42 ends the test, as in the short test.
		receivedata[6] = 0x42;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x00;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy");
			}
		}

		// verify open test data
		for(int i = 0 ; i < ych ; i++)
		{					
			for(int j = 0 ; j < xch ; j++)
			{
				// No break here, so every cell is checked. Any single cell at or below the
				// threshold clears pass.
				int value = RawData_open[i][j];
				if(value<=opentestthrehold)
				{
					pass = false;
					status = false;
				}
			}
		}
		// Fails when three consecutive neighbour differences in one row exceed the rx limit.
		// Differences at j = 4, 5, 6 count 1, 2, 3 and fail. Differences at j = 4, 5, 8 reset to 1
		// at j = 8.
		if(MMP_NEW_PROTOCOL)
		{			
			// row
			for(int i = 0 ; i < ych ; i++)
			{					
				int rxfailindex = 0;
				int rxfail_count = 0;
				for(int j = 0 ; j < (xch-1) ; j++)
				{
					int value = Math.abs(RawData_open[i][j+1]-RawData_open[i][j]);
					if(value>rxdeltathrehold)
					{
						if(rxfail_count==0)
						{
							rxfailindex=j;		
							rxfail_count++;
						}
						else if((j-rxfailindex)==1)
						{
							rxfailindex=j;
							rxfail_count++;	
							if(rxfail_count>=3)
								pass = false;
						}
						else
						{
							rxfailindex=j;
							rxfail_count=1;
						}
					}
				}
			}
			// column
			for(int i = 0 ; i < (ych-1) ; i++)
			{					
				int txfailindex = 0;
				int txfail_count = 0;
				for(int j = 0 ; j < xch ; j++)
				{
					// Column check with the same rule: for rows i and i+1, three consecutive
					// columns whose vertical difference exceeds the tx limit fail.
					int value = Math.abs(RawData_open[i+1][j]-RawData_open[i][j]);
					if(value>txdeltathrehold)
					{
						if(txfail_count==0)
						{
							txfailindex=j;		
							txfail_count++;
						}
						else if((j-txfailindex)==1)
						{
							txfailindex=j;
							txfail_count++;	
							if(txfail_count>=3)
								pass = false;
						}
						else
						{
							txfailindex=j;
							txfail_count=1;
						}
					}
				}
			}
		}

	}

	/**
	 * MMP all-node test. It reads a full frame into RawData_all in chunks, the same way as the
	 * open test, counts out-of-range cells and large cross differences against the tolerances, and
	 * records the min, max and average values.
	 */
	public void doAllNodeTest_MMP()
	{
		ShowLog.d("PELVEDEX 1111111111111111111111111111111111111111111111111111", "pass = "+pass+"  MMP_NEW_PROTOCOL = "+MMP_NEW_PROTOCOL);
		int readlength = 0;
		RawData_all = new int[ych][xch];
		// use Cmd 2 : Get test result
		for(int kk = 0 ; kk < 3 ; kk++)
		{
			// The state-1 command is sent three times here, with a checkbusy after each one.
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x01;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy");
			}
		}

		// Start All Node Test for  0x03 or 06
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		if(icType1==0x23)
		{
			receivedata[6] = 0x06;	 //  for allnodetest test 06
			ShowLog.d("PELVEDEX", "0x06  ");

		}
		else
		{
			receivedata[6] = 0x03;	 //  for allnodetest test 03
			ShowLog.d("PELVEDEX", "0x03  ");

		}
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		ret = checkbusy();
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}

		// The chunk sizing and reading below match the open test, except that the data goes into
		// RawData_all.
		read_cdcbitlength();
		if(cdcbitlength==8)
		{
			Region_Width_L = (byte)xch;
			Region_Width_H = (byte)(xch>>8);
			Region_Height_L = (byte)(mmp_readmax/xch);
			Region_Height_H = (byte)((mmp_readmax/xch)>>8);
		}
		else if(cdcbitlength==16)
		{
			Region_Width_L = (byte)xch;
			Region_Width_H = (byte)(xch>>8);
			Region_Height_L = (byte)(mmp_readmax/xch/2);
			Region_Height_H = (byte)((mmp_readmax/xch/2)>>8);
		}

		ShowLog.d("PELVEDEX", "Region_Width_L = "+PELVEDEX.ByteToInt(Region_Width_L)+"Region_Width_H = "+PELVEDEX.ByteToInt(Region_Width_H)+
				"Region_Height_L = "+PELVEDEX.ByteToInt(Region_Height_L)+"Region_Height_H = "+PELVEDEX.ByteToInt(Region_Height_H)+
				"   receivedata.length = "+receivedata.length);
		ShowLog.d("PELVEDEX", "read data start");
		int one_frame_count ;
		if(((ych%(PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256)))!=0))
		{
			one_frame_count = (ych/(PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256)))+1;
		}
		else
		{
			one_frame_count = (ych/(PELVEDEX.ByteToInt(Region_Height_L)+(PELVEDEX.ByteToInt(Region_Height_H)*256)));
		}
		ShowLog.d("PELVEDEX", "one_frame_count\t"+one_frame_count);
		int index = 0;
		for(int count = 0 ; count < one_frame_count ; count++)
		{
			MMP_readycdc(count,2);
			// Read raw data
			receivedata[0] = 0x03;  
			receivedata[1] = (byte) 0x88;

			if(cdcbitlength==8)
			{
				if(count!=(one_frame_count-1))
				{
					readlength = (PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(PELVEDEX.ByteToInt(Region_Height_L)+((PELVEDEX.ByteToInt(Region_Height_H)*256)));
				}
				else
				{
					readlength = (PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(ych-count*((PELVEDEX.ByteToInt(Region_Height_L))+((PELVEDEX.ByteToInt(Region_Height_H)*256))));
				}
			}
			else if(cdcbitlength==16)
			{
				if(count!=(one_frame_count-1))
				{
					readlength = ((PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(PELVEDEX.ByteToInt(Region_Height_L)+((PELVEDEX.ByteToInt(Region_Height_H)*256))))*2;
				}
				else
				{
					readlength = ((PELVEDEX.ByteToInt(Region_Width_L)+((PELVEDEX.ByteToInt(Region_Width_H)*256)))*(ych-count*((PELVEDEX.ByteToInt(Region_Height_L))+((PELVEDEX.ByteToInt(Region_Height_H)*256)))))*2;
				}
			}

			receivedata[2] = (byte) readlength;
			receivedata[3] = (byte) (readlength>>8);
			receivedata[4] = 0x01;
			receivedata[5] = 0x00;

			receivedata[6] = 0x00;
			receivedata[7] = 0x00;
			receivedata[8] = 0x00;
			receivedata[9] = 0x00;

			System.out.printf("PELVEDEX (byte) receivedata length_l = 0x%02X ,(byte) receivedata length_h = 0x%02X \n",receivedata[2],receivedata[3]);

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, readlength, 1000);
			ShowLog.d("PELVEDEX", "readlength "+readlength+"\tret = "+ret);
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "read data error");
			}
			// store raw data
			if(cdcbitlength==8)
			{
				for(int i = 0 ; i < readlength ; i++)
				{
					RawData_all[index/xch][index%xch] = PELVEDEX.ByteToInt(receivedata[i]);
					index++;				    
				}
				System.out.printf("PELVEDEX: index = %d\n",index);
			}
			else if(cdcbitlength==16)
			{
				for(int i = 0 ; i < readlength ; i+=2)
				{
					RawData_all[index/xch][index%xch] = PELVEDEX.ByteToInt(receivedata[i])+(PELVEDEX.ByteToInt(receivedata[i+1])*256);
					index++;				    
				}
				System.out.printf("PELVEDEX: index = %d\n",index);   
			}
		}

		// use Cmd 2 : Get test result
		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x01;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy");
			}
		}
		// Stop Test 0x42
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0a;
		receivedata[5] = 0x00;
		receivedata[6] = 0x42;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

		for(int kk = 0 ; kk < 1 ; kk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = 0x66;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x00;

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


			ret = checkbusy();
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy");
			}
		}

		int total = 0;
		int[][] window1 = new int[ych][xch];
		int[][] window2 = new int[ych][xch];
		int[][] window3 = new int[ych][xch];
		int max_err_count = 0;
		int min_err_count = 0;
		int window2_err_count = 0;
		boolean tx_err_result = false;
		// verify All Node Test
		for(int i = 0 ; i < ych ; i++)
		{					
			for(int j = 0 ; j < xch ; j++)
			{
				int value = RawData_all[i][j];
				window1[i][j] = value;
				// The running max and min are fields and are not reset here, so they keep extremes
				// from earlier tests of the same instance.
				if(allnodeYdrivenMax<value)
				{ 
					allnodeYdrivenMax=value;
				}
				if(allnodeYdrivenMin>value)
				{ 
					allnodeYdrivenMin=value;
				}
				total += value;
				// Values are counted, not failed one by one. With ymax 3000 and a tolerance of 20,
				// 25 cells above 3000 fail and 20 pass.
				if(value>allnodetestymax)
				{
					ShowLog.d("PELVEDEX", "value > allnodetestymax value = "+value+"  x = "+i+","+"y="+j);
					max_err_count++;
				}
				if(value<allnodetestymin)
				{
					min_err_count++;
					ShowLog.d("PELVEDEX", "value < allnodetestymin value = "+value+ "x = "+i+","+"y="+j);
				}
			}
		}

		if((min_err_count>min_err_count_sum)||(max_err_count>max_err_count_sum))
		{
			pass = false;
			status = false;
		}		

		for(int i = 0 ; i < xch ; i++)
		{					
			for(int j = 1 ; j < ych ; j++)
			{
				window2[j-1][i] = Math.abs(window1[j][i]-window1[j-1][i]);
			}
		}
		for(int i = 1 ; i < ych ; i++)
		{					
			int tx_err_count=0;
			for(int j = 1 ; j < xch ; j++)
			{
				// Cross difference of a 2x2 block. For example, 100, 110 over 105, 130 gives
				// |(100-110)-(105-130)| = |-10+25| = 15.
				window3[i-1][j-1] = Math.abs((RawData_all[i-1][j-1]-RawData_all[i-1][j])-(RawData_all[i][j-1]-RawData_all[i][j]));
				if(window3[i-1][j-1]>allnodetestw2)
				{
					window2_err_count++;
					tx_err_count++;
					ShowLog.d("PELVEDEX", "Window2 > allnodetestw2 Window2 = "+ window3[i-1][j-1] +"  x = "+j+","+"y="+i);
				}
			}
			// Marks when any row of blocks has more than allnodeTx failing cross differences.
			if(tx_err_count>allnodeTx)
			{
				tx_err_result = true;
			}
		}		
		// On the newer protocol a failure needs both a row over allnodeTx and a total over the
		// tolerance. On the older protocol the total alone decides.
		if(MMP_NEW_PROTOCOL)
		{
			if(tx_err_result)
			{
				if(window2_err_count>window2_err_count_sum)
				{
					pass = false;
					status = false;
				}
			}
		}
		else
		{
			if(window2_err_count>window2_err_count_sum)
			{
				pass = false;
				status = false;
			}
		}
		ShowLog.d("PELVEDEX 22222222222222222222222222222222222222", "pass = "+pass);
		ShowLog.d("PELVEDEX", "window2_err_count = "+window2_err_count+",min_err_count ="+min_err_count+",max_err_count ="+max_err_count);
		// Integer division truncates before the value is stored. For example, 1003 over 4 cells
		// gives 250.
		allnodeYdrivenAverage = (total/(ych*xch));
		ShowLog.d("PELVEDEX", "total = "+total+",chnnal="+(ych*xch));		
	}

	/**
	 * Writes "Success" or "Fail" to Sensor_Test.txt, both in app-private storage and in the
	 * PELVEDEX folder, replacing any earlier content. The verdict needs the sensor pass together
	 * with one of three cases: the MMP draw passed with EdgeTestActivity.pass_text equal to 0,
	 * drawtest is 0, or the device is not MMP. For example, an MMP run with drawtest 1 and
	 * pass_text 2 writes Fail.
	 */
	public void save_sensor_test_result(boolean sensor_test_pass)
	{

		try {
			//=======save to app files==========//
			FileOutputStream fos = openFileOutput("Sensor_Test.txt", 
					MODE_PRIVATE);
			OutputStreamWriter osw= new OutputStreamWriter(fos);
			if((sensor_test_pass)&&(((PELVEDEX.SUPPORT_MMP)&&(EdgeTestActivity.pass_text==0)&&(drawtest==1))||(drawtest==0)||(!PELVEDEX.SUPPORT_MMP)))
			{
				osw.write("Success\n\n");
				osw.flush();			
			}
			else
			{
				osw.write("Fail\n\n");
				osw.flush();
			}
			osw.close();
			fos.close();

			//=======save sdcard==========//
			File path = Environment.getExternalStorageDirectory();
			String path_PELVEDEX = path.getPath() + "/PELVEDEX";
			File file = new File(path_PELVEDEX);

			if(!file.exists())
			{
				file.mkdir();
			}
			String fileName_sd = Environment.getExternalStorageDirectory().getPath() + "/PELVEDEX/Sensor_Test.txt";
			ShowLog.d("PELVEDEX", "fileName_sd = "+fileName_sd);
			// The false argument truncates the file, so only the latest result remains.
			FileOutputStream fos_sd = new FileOutputStream(fileName_sd, false);
			OutputStreamWriter osw_sd= new OutputStreamWriter(fos_sd);
			if((sensor_test_pass)&&(((PELVEDEX.SUPPORT_MMP)&&(EdgeTestActivity.pass_text==0)&&(drawtest==1))||(drawtest==0)||(!PELVEDEX.SUPPORT_MMP)))
			{
				osw_sd.write("Success\n\n");
				osw_sd.flush();
			}
			else
			{
				osw_sd.write("Fail\n\n");
				osw_sd.flush();
			}
			osw_sd.close();
			fos_sd.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the cell bit length and reads a one-byte reply. The field changes only when the
	 * read returns data, so on failure the previous value, initially 0, is returned.
	 */
	public int read_cdcbitlength()
	{
		int ret;

		// send read CDC information
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0x88;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0b;
		receivedata[5] = 0x00;

		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
		if(ret<0)
		{

			ShowLog.d("PELVEDEX", "read_cdcbitlength error, ret = "+ret);
		}
		// read  CDC information
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 0x01, 1000);
		if(ret<0)
		{
			ShowLog.d("PELVEDEX", "read_cdcbitlength error, ret = "+ret);
		}

		if(ret>0)
			cdcbitlength = PELVEDEX.ByteToInt(receivedata[0]);
		ShowLog.d("PELVEDEX", "read_cdcbitlength cdcbitlength = "+cdcbitlength);

		return cdcbitlength;
	}

	/**
	 * Polls up to 30 times, 100 ms apart, until a one-byte reply has bit 7 clear. For example,
	 * 0x80 means keep waiting and 0x00 means ready. Returns 0 when ready and -1 after 30 polls. It
	 * overwrites receivedata[0..7], so callers fill in their next command after calling it.
	 */
	public int checkbusy()
	{
		int ret = -1;
		int times =0;
		for(times = 0 ; times < 30 ; times++)
		{		
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0x88;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			receivedata[6] = 0x00;
			receivedata[7] = 0x00;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);
			}

			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 0x01, 1000);
			if(ret<0)
			{
				ShowLog.d("PELVEDEX", "busy status = "+receivedata[0]+"   ret = "+ret);
			}
			// Breaking out here skips the sleep, so a ready device adds no delay.
			if((ret>0)&&((receivedata[0]&0x80)==0))
			{
				ret = 0;
				break;
			}
			else
			{
				ShowLog.d("PELVEDEX", " busy  receivedata[0] = "+PELVEDEX.ByteToInt(receivedata[0])+"   times = "+times);
			}
			PELVEDEX.sleep(100);
		}

		if(times>=30)
			ret = -1;	
		return ret;
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages from both worker
	 * threads run on the UI thread, where the views can be touched.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch ( msg.what) {
			// Builds the report view, broadcasts the result, picks PASS or NG file names, saves
			// the result and then, depending on the path, calls saveCommand (MMP) or writes the
			// CSV text itself (non-MMP). Finally it releases USB and shows the report.
			case ShowData:
				LinearLayout mainll = new LinearLayout(SensorTestUSBActivity.this);
				mainll.setOrientation(LinearLayout.VERTICAL);
				mainll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				ScrollView sv = new ScrollView(SensorTestUSBActivity.this);
				HorizontalScrollView hsv = new HorizontalScrollView(SensorTestUSBActivity.this);
				sv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				etrr = new TextView(SensorTestUSBActivity.this);
				etrr.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				ShowLog.d("PELVEDEX", "S11111111111111111111111111111111111111");
				// Sends 1 or 0 as the value extra. This activity's own receiver turns it into a
				// toast.
				Intent mIntent = new Intent("com.midea.action.tp");
				Bundle mBundle = new Bundle();
				mBundle.putInt("value", pass?1:0);
				mIntent.putExtras(mBundle);
				sendBroadcast(mIntent);	
				try{
					File path = Environment.getExternalStorageDirectory();
					String path_PELVEDEX = path.getPath() + "/PELVEDEX";
					File file = new File(path_PELVEDEX);

					if(!file.exists())
					{
						file.mkdir();
					}
					// Same verdict rule as save_sensor_test_result, so the on-screen label matches
					// Sensor_Test.txt.
					if((pass)&&(((PELVEDEX.SUPPORT_MMP)&&(EdgeTestActivity.pass_text==0)&&(drawtest==1))||(drawtest==0)||(!PELVEDEX.SUPPORT_MMP)))
					{
						SpannableStringBuilder sb = new SpannableStringBuilder("\t\t\tSensorTest_PASS\n\n");

						fileName = Environment.getExternalStorageDirectory().getPath() + 
								"/PELVEDEX/SensorTest_PASS_"
								+(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"))
								.format(new Date())
								+".csv";

						// 设置字体前景色
						ForegroundColorSpan fcsBlue = new ForegroundColorSpan(Color.BLUE); 
						// The span covers three tabs plus the 15 characters of SensorTest_PASS, 18
						// in all. The NG label below uses 3 + 13 = 16.
						sb.setSpan(fcsBlue, 0, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						etrr.append(sb);

						try
						{
							// The pattern uses SS (milliseconds) where the external name uses ss
							// (seconds), so the two timestamps differ. openFileOutput creates or
							// truncates the private file that fileNameApk then points to.
							String dataTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_SS").format(new Date());
							FileOutputStream fos = openFileOutput("SensorTest_PASS_"+dataTime+".csv", MODE_PRIVATE);
							fileNameApk = "/data/data/com.pelvedex.touchutility/files/SensorTest_PASS_"+dataTime+".csv";
						}
						catch(Exception e)
						{
							e.printStackTrace(); 
						}

					}
					else
					{
						SpannableStringBuilder sb = new SpannableStringBuilder("\t\t\tSensorTest_NG\n\n");

						fileName = Environment.getExternalStorageDirectory().getPath() + 
								"/PELVEDEX/SensorTest_NG_"
								+(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"))
								.format(new Date())
								+".csv";

						// 获取前景色为红色的字符串
						ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
						sb.setSpan(fcsRed, 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						etrr.append(sb);

						try
						{
							String dataTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_SS").format(new Date());
							FileOutputStream fos = openFileOutput("SensorTest_NG_"+dataTime+".csv", MODE_PRIVATE);
							fileNameApk = "/data/data/com.pelvedex.touchutility/files/SensorTest_NG_"+dataTime+".csv";
						}
						catch(Exception e)
						{
							e.printStackTrace(); 
						}

					}
					// Writes the summary files before the detailed reports.
					save_sensor_test_result(pass);

					if(PELVEDEX.SUPPORT_MMP)
					{
						// Parameter block for saveCommand code 1. Entries 0-1 hold the channel
						// counts, 2-12 the thresholds, 13 the target (1 or 2), 14-22 firmware
						// data, 23-30 flags and switches, and 31-37 the extra limits. Entries
						// 38-49 stay 0.
						int info[]=new int[50];										

						//=======write to sdcard==========						
						info[0] = xch;
						info[1] = ych;   
						info[2] = microshorttestwindow;   
						info[3] = opentestthrehold;   
						info[4] = allnodetestw1;   
						info[5] = allnodetestw2;   
						info[6] = allnodetestymax;   
						info[7] = allnodetestymin;   
						info[8] = allnodetestxmax;   
						info[9] = allnodetestxmin;    
						info[10] = min_err_count_sum;  
						info[11] = max_err_count_sum;  
						info[12] = window2_err_count_sum;										

						// The block is written twice, once with target 1 for the external file and
						// once with target 2 for the private file; otherwise the entries are the
						// same.
						info[13] = 1;  // sdcard

						if(FW_check)
						{
							info[14] = 1;   
							info[15] = MMP_IC_Master_VER_0;   
							info[16] = MMP_IC_Master_VER_1;   
							info[17] = MMP_IC_Master_VER_2;   
							info[18] = MMP_IC_Master_VER_3;   
							info[19] = MMP_IC_Master_crc_0;  
							info[20] = MMP_IC_Master_crc_1;  
							info[21] = icType;  
							info[22] = icType1;  
						}
						else
						{
							info[14] = 0;
							info[15] = MMP_IC_Master_VER_0;
							info[16] = MMP_IC_Master_VER_1;
							info[17] = MMP_IC_Master_VER_2;
							info[18] = MMP_IC_Master_VER_3;
							info[19] = MMP_IC_Master_crc_0;  
							info[20] = MMP_IC_Master_crc_1;  
							info[21] = icType;   
							info[22] = icType1;   
						}
						if(CDC_Inspect)
						{
							info[23]=  1;
						}
						else
						{
							info[23]=  0;
						}
						info[24] = PELVEDEX.PID;  
						info[25] = microshorttest;  
						info[26] = opentest;   
						info[27] = allnodetest; 
						// Entry 28 is 1 exactly when EdgeTestActivity.pass_text is 0, which is the
						// same condition the verdict uses.
						if(EdgeTestActivity.pass_text == 0)
						{
							info[28] = 1;   
						}
						else
						{
							info[28] = 0;   
						}
						info[29] = drawtest;
						if(MMP_NEW_PROTOCOL)
						{
							info[30] = 1;
						}
						else
						{
							info[30] = 0;
						}

						info[31] = allnodeTx;
						info[32] = allnodemodule;

						info[33] =  rxdeltathrehold;
						info[34] =  txdeltathrehold;

						info[35] =  open_err_count_sum;
						info[36] =  open_rx_err_count_sum;
						info[37] =  open_tx_err_count_sum;

						saveCommand(0x1, info, fileName);

						//=======write to apk path==========
						info[0] = xch;
						info[1] = ych;   
						info[2] = microshorttestwindow;   
						info[3] = opentestthrehold;   
						info[4] = allnodetestw1;   
						info[5] = allnodetestw2;   
						info[6] = allnodetestymax;   
						info[7] = allnodetestymin;   
						info[8] = allnodetestxmax;   
						info[9] = allnodetestxmin;    
						info[10] = min_err_count_sum;  
						info[11] = max_err_count_sum;  
						info[12] = window2_err_count_sum;										

						info[13] = 2; // apk path   

						if(FW_check)
						{
							info[14] = 1;   
							info[15] = MMP_IC_Master_VER_0;   
							info[16] = MMP_IC_Master_VER_1;   
							info[17] = MMP_IC_Master_VER_2;   
							info[18] = MMP_IC_Master_VER_3;   
							info[19] = MMP_IC_Master_crc_0;  
							info[20] = MMP_IC_Master_crc_1;  
							info[21] = icType;  
							info[22] = icType1;  
						}
						else
						{
							info[14] = 0;
							info[15] = MMP_IC_Master_VER_0;
							info[16] = MMP_IC_Master_VER_1;
							info[17] = MMP_IC_Master_VER_2;
							info[18] = MMP_IC_Master_VER_3;
							info[19] = MMP_IC_Master_crc_0;  
							info[20] = MMP_IC_Master_crc_1;  
							info[21] = icType;   
							info[22] = icType1;   
						}
						if(CDC_Inspect)
						{
							info[23]=  1;
						}
						else
						{
							info[23]=  0;
						}

						info[24] = PELVEDEX.PID;  
						info[25] = microshorttest;  
						info[26] = opentest;   
						info[27] = allnodetest; 
						if(EdgeTestActivity.pass_text == 0)
						{
							info[28] = 1;   
						}
						else
						{
							info[28] = 0;   
						}
						info[29] = drawtest;
						if(MMP_NEW_PROTOCOL)
						{
							info[30] = 1;
						}
						else
						{
							info[30] = 0;
						}
						info[31] = allnodeTx;
						info[32] = allnodemodule;

						info[33] =  rxdeltathrehold;
						info[34] =  txdeltathrehold;

						info[35] =  open_err_count_sum;
						info[36] =  open_rx_err_count_sum;
						info[37] =  open_tx_err_count_sum;

						saveCommand(0x1, info, fileNameApk);

						//=======short test data==========
						if(microshorttest==1)
						{
							// Codes 2 to 5 send the four short-test arrays, and only to the
							// external file.
							saveCommand(0x2, xdata_array, fileName);
							saveCommand(0x3, x2data_array, fileName);
							saveCommand(0x4, ydata_array, fileName);
							saveCommand(0x5, y2data_array, fileName);
						}	

						//=======open test data==========
						int tmp_RawData_open[] = new int[xch*ych];
						// The same flat buffer is refilled row by row for the open frame (code 6)
						// and then the all-node frame (code 7). A frame is sent only when its test
						// was enabled.
						int index = 0;
						if(opentest==1)
						{
							for(int j = 0 ; j < ych ; j++)
							{
								for(int k = 0 ; k < xch ; k++)
								{
									tmp_RawData_open[index++] = RawData_open[j][k];
								}
							}
							saveCommand(0x6, tmp_RawData_open, fileName);
						}	

						//=======all node test data==========
						index=0;
						if(allnodetest==1)
						{
							for(int j = 0 ; j < ych ; j++)
							{
								for(int k = 0 ; k < xch ; k++)
								{
									tmp_RawData_open[index++] = RawData_all[j][k];
								}
							}
							saveCommand(0x7, tmp_RawData_open, fileName);
						}	

						//====== FORCE GOOD
						if((allnodetest==0)&&(opentest==0)&&(microshorttest==0)&&(drawtest==1))
						{
							// Code 8 is used only when the draw test is the only one enabled.
							saveCommand(0x8, null, null); //if draw and all test data bypass, the force set good
						}																										
					}
				}
				catch(Exception e)
				{
					ShowLog.d("PELVEDEX", "ExceptionExceptionExceptionException");
					e.printStackTrace();
				}
				try
				{
					FileOutputStream fos = new FileOutputStream(fileName, true);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				// Non-MMP path: the same text is appended to the on-screen report and to the
				// external CSV through the fos field, cell by cell.
				if(!PELVEDEX.SUPPORT_MMP)
				{
					//write microshort data to a .csv file
					try
					{
						fos = new FileOutputStream(fileName, true);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					// The condition comes down to microshorttest being 1.
					if((((microshorttest==1)&&(PELVEDEX.SUPPORT_MMP))||(microshorttest==1)))
					{
						// verify microshort test data 
						for(int k = 0 ; k < err_flag_x_index.length ; k++)
							err_flag_x_index[k] = 0;
						// The flags are recomputed here because the test itself kept only the pass
						// verdict.
						for(int j = 0 ; j < xch ; j++)
						{
							if(Math.abs(xdata_array[j]-x2data_array[j]) >= microshorttestwindow)
							{
								err_flag_x_index[j] = 1;
							}
						}

						SpannableStringBuilder sb1 = new SpannableStringBuilder("Short Test Window = "+String.format("%03d", microshorttestwindow)+"\n");            
						etrr.append(sb1);
						PELVEDEX.fos_write(fos,sb1.toString().getBytes());

						etrr.append(" __X__  ");            
						PELVEDEX.fos_write(fos, " __X__  ".getBytes());
						for(int j = 0 ; j < xch ; j++)
						{
							SpannableStringBuilder xchanel = new SpannableStringBuilder(String.format("CH%02d", (j))+", ");
							etrr.append(xchanel);
							PELVEDEX.fos_write(fos,xchanel.toString().getBytes());
						}

						etrr.append("\nX_Data  ");
						PELVEDEX.fos_write(fos, "\nX_Data  ".getBytes());
						for(int j = 0 ; j < xch ; j++)
						{
							SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%04d", xdata_array[j])+", ");
							if(err_flag_x_index[j] == 1)
							{
								sb.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}

							etrr.append(sb);
							PELVEDEX.fos_write(fos,sb.toString().getBytes());
						}

						etrr.append(" \nX2_Data ");
						PELVEDEX.fos_write(fos, " \nX2_Data ".getBytes());
						for(int j = 0 ; j < xch ; j++)
						{
							SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%04d", x2data_array[j] )+", ");
							if(err_flag_x_index[j] == 1)
							{
								sb.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}		    		   				   
							etrr.append(sb);
							PELVEDEX.fos_write(fos,sb.toString().getBytes());
						}

						etrr.append(" \n\n");
						PELVEDEX.fos_write(fos," \n\n".getBytes());


						// verify microshort test data 
						for(int k = 0 ; k < err_flag_y_index.length ; k++)
							err_flag_y_index[k] = 0;

						for(int j = 0 ; j < ych ; j++)
						{
							if(Math.abs(ydata_array[j]-y2data_array[j]) >= microshorttestwindow)
							{

								err_flag_y_index[j] = 1;
							}				    				   
						}

						etrr.append(" __Y__  ");
						PELVEDEX.fos_write(fos, " __Y__  ".getBytes());
						for(int j = 0 ; j < ych ; j++)
						{
							SpannableStringBuilder xchanel = new SpannableStringBuilder(String.format("CH%02d", (j))+", ");
							etrr.append(xchanel);
							PELVEDEX.fos_write(fos,xchanel.toString().getBytes());
						}
						etrr.append("\nY_Data  ");
						PELVEDEX.fos_write(fos, "\nY_Data  ".getBytes());

						for(int j = 0 ; j < ych ; j++)
						{
							SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%04d", ydata_array[j])+", ");	
							if(err_flag_y_index[j] == 1)
							{
								sb.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}     				   
							etrr.append(sb);
							PELVEDEX.fos_write(fos,sb.toString().getBytes());
						}

						etrr.append(" \nY2_Data ");
						PELVEDEX.fos_write(fos, " \nY2_Data ".getBytes());				
						for(int j = 0 ; j < ych ; j++)
						{
							SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%04d", y2data_array[j])+", ");
							if(err_flag_y_index[j] == 1)
							{
								sb.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}  		    		   
							etrr.append(sb);
							PELVEDEX.fos_write(fos,sb.toString().getBytes());
						}

						etrr.append(" \n\n");
						PELVEDEX.fos_write(fos, " \n\n".getBytes());
					}
					//wrtie open test data to a .csv file
					if(opentest==1)
					{
						SpannableStringBuilder sb1 = new SpannableStringBuilder("open Test Window = "+String.format("%03d", opentestthrehold)+"\n");

						etrr.append(sb1);
						PELVEDEX.fos_write(fos, sb1.toString().getBytes());
						etrr.append("      ");
						// The file gets a comma after the header blank where the screen shows
						// spaces, so the CSV columns line up under the comma-separated labels.
						PELVEDEX.fos_write(fos, "     ,".getBytes());

						for(int i = 0 ; i < xch ; i++)
						{
							SpannableStringBuilder xchanel = new SpannableStringBuilder(String.format("X_%02d", i)+", ");
							xchanel.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							etrr.append(xchanel);
							PELVEDEX.fos_write(fos,xchanel.toString().getBytes());
						}

						etrr.append("\n");
						PELVEDEX.fos_write(fos,"\n".getBytes());
						for(int i = 0 ; i < ych ; i++)
						{
							SpannableStringBuilder ychanel = new SpannableStringBuilder(String.format("Y_%02d", i)+", ");
							ychanel.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							etrr.append(ychanel);
							PELVEDEX.fos_write(fos,ychanel.toString().getBytes());
							for(int j = 0 ; j < xch ; j++)
							{
								SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%04d", RawData_open[i][j])+", ");
								// Uses the same at-or-below rule as the verdict, so every red cell
								// is one that failed.
								if(RawData_open[i][j]<=opentestthrehold)
								{		    				    
									sb.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								etrr.append(sb);
								PELVEDEX.fos_write(fos,sb.toString().getBytes());
							}
							etrr.append(" \n");
							PELVEDEX.fos_write(fos, "\n".getBytes());
						}		

						etrr.append(" \n");			   
						PELVEDEX.fos_write(fos, "\n".getBytes());
					}

					//wrtie all node test data to a .csv file
					if(allnodetest==1)
					{
						SpannableStringBuilder sb1 = new SpannableStringBuilder("All Node Test \n"+
								"Window1 = "+String.format("%03d", allnodetestw1)+"\n"+
								"Window2 = "+allnodetestw2+"\n"+
								"YDriven_Maximum = "+allnodetestymax+"\n"+
								"YDriven_Minimum = "+allnodetestymin+"\n"+
								"XDriven_Maximum = "+allnodetestxmax+"\n"+
								"XDriven_Minimum = "+allnodetestxmin+"\n"
								);
						etrr.append(sb1);
						PELVEDEX.fos_write(fos,sb1.toString().getBytes());
						etrr.append("      ");            
						PELVEDEX.fos_write(fos, "     ,".getBytes());

						for(int i = 0 ; i < xch ; i++)
						{
							SpannableStringBuilder xchanel = new SpannableStringBuilder(String.format("Rx%02d", i)+", ");
							xchanel.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							etrr.append(xchanel);
							PELVEDEX.fos_write(fos,xchanel.toString().getBytes());
						}
						etrr.append("\n");
						PELVEDEX.fos_write(fos,"\n".getBytes());
						for(int i = 0 ; i < ych ; i++)
						{
							SpannableStringBuilder ychanel = new SpannableStringBuilder(String.format("Tx%02d", i)+", ");
							ychanel.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							etrr.append(ychanel);
							PELVEDEX.fos_write(fos,ychanel.toString().getBytes());
							for(int j = 0 ; j < xch ; j++)
							{
								// A cell is red when it lies outside ymin..ymax, or when its cross
								// difference with the cells above and to the left exceeds w2. The
								// vertical difference over w1 also counts, but only for parts that
								// are neither 0x23 nor 2510.
								err_flag = true;
								if( (RawData_all[i][j]>allnodetestymax)|| 
										(RawData_all[i][j]<allnodetestymin)
										)
								{
									err_flag = false;
								}
								if(i>0)
								{
									if(Math.abs(RawData_all[i][j]-RawData_all[i-1][j]) > allnodetestw1)
									{
										if((icType1!=0x23)&&(!PELVEDEX.ic_2510))
										{
											err_flag = false;
										}
									}
									if(j>0)
									{
										// Algebraically the same as the window3 cross difference,
										// since (a-c)-(b-d) = (a-b)-(c-d). The example 100, 110
										// over 105, 130 gives 15 here too.
										if((Math.abs((RawData_all[i-1][j-1]-RawData_all[i][j-1])-(RawData_all[i-1][j]-RawData_all[i][j])) > allnodetestw2))
										{
											err_flag = false;
										}
									}
								}
								SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%04d", RawData_all[i][j])+", ");			    				    				    
								if(err_flag!=true)
								{		    					
									sb.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								etrr.append(sb);
								PELVEDEX.fos_write(fos,sb.toString().getBytes());
							}
							etrr.append(" \n");
							PELVEDEX.fos_write(fos, "\n".getBytes());
						}			   
						etrr.append(" \n");
						PELVEDEX.fos_write(fos, "\n".getBytes());		    
					}

					try 
					{
						fos.flush();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				ShowLog.d("PELVEDEX", "222222222222222222222222222222222222222"); 
				etrr.setTextColor(Color.GREEN);
				etrr.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// Non-MMP text size is the screen width over the smaller channel count, divided by
				// 3. For example, 1080 px with xch 40 and ych 24 gives 1080/24/3 = 15.
				if(PELVEDEX.SUPPORT_MMP)
					etrr.setTextSize(40);
				else
					etrr.setTextSize(dm.widthPixels/(xch>ych? ych: xch)/3);

				hsv.addView(etrr);
				sv.addView(hsv);    
				mainll.addView(sv);
				// Returns the non-MMP device to normal mode and hands the USB interfaces back once
				// the data has been shown.
				try{
					if(!PELVEDEX.SUPPORT_MMP)
					{
						PELVEDEX.intoNormalMode();
					}
					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
					if(PELVEDEX.USB_INTERFACE1 != null)
						PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
					PELVEDEX.USB_DEVICE_CONNECTION.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				SensorTestUSBActivity.this.setContentView(mainll);
				// On the MMP draw path the report is set and the activity finishes straight away.
				if((PELVEDEX.SUPPORT_MMP)&&(drawtest==1))
				{
					finish();
				}
				break;
			// Each failure message dismisses the dialog, shows a toast and finishes the activity,
			// but the worker thread that posted it keeps running.
			case SystemBusy:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG)
				.show();

				finish();
				break;
			case ChannelFail:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "xch or ych get value is 255", Toast.LENGTH_LONG)
				.show();

				finish();
				break;
			case ProtocolFail:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show();
				finish();

				break;			
			}
			// Handler's own handleMessage is reached only when the run was started with
			// JavaCommand 1.
			if(javacommand==1)
			{
				super.handleMessage(msg);
			}
		}
	};


	/**
	 * Non-MMP micro-short test in two passes. Each pass starts the X measurement, polls status,
	 * reads X, starts Y only for 0x23 or 2510 parts, and reads Y. The first pass uses 0x09 in byte
	 * 5 and fills xdata/ydata; the second uses 0x0a and fills x2data/y2data. The pairs are then
	 * compared.
	 */
	public void doMicroShortTest()
	{
		// Start Short Test
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0xa3;
		receivedata[2] = 0x04;
		receivedata[3] = 0x00;
		receivedata[4] = (byte) 0xf3;
		receivedata[5] = 0x09;
		receivedata[6] = 0x00;
		receivedata[7] = (byte) 0xe0;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 8, 1000);

		// The do-while polls at least once and stops when reply byte 4 equals 0x50 or when times
		// passes SYSTEMBUSY_COUNT. A status reached exactly on poll number SYSTEMBUSY_COUNT also
		// satisfies the check below and posts SystemBusy.
		int times=0;
		do
		{
			PELVEDEX.sleep(50);
			// Get Test Status
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 0x01;
			receivedata[4] = (byte) 0x80;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
			times++;
		}while( (receivedata[4]!=0x50) && (times<=PELVEDEX.SYSTEMBUSY_COUNT));

		if(times>=PELVEDEX.SYSTEMBUSY_COUNT)
		{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		// Read X channel data, X[0] to X[57] first
		// Get Data
		if(xch<=58)
		{
			// Payload starts at reply byte 6, so one 64-byte packet carries up to 58 channels. The
			// request size is the channel count plus 2.
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (xch+2);
			receivedata[4] = (byte) 0xe0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
		}
		else
		{
			// More than 58 channels need two reads. The payload of the second reply is appended to
			// receivedata from index 64, so receivedata[j+6] stays continuous for every channel.
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 60;
			receivedata[4] = (byte) 0xe0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (xch+2-58);
			receivedata[4] = (byte) 0xe0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);

			// For example, xch = 70: the second request asks for 14, and its bytes 6..17 go to
			// indexes 64..75, so channel 69 is at 75 = 69 + 6.
			int xx=64;
			for(int yy =6 ; yy< ((xch-58)+6) ; yy++)
			{
				receivedata[xx++]=receivedata_again[yy];
			}
		}
		// After either branch, channel j is at index j+6.
		for(int j = 0 ; j < xch ; j++)
		{
			xdata_array[j] = PELVEDEX.ByteToInt(receivedata[j+6]);
		}
		// Start Y channel short test for icType1 0x23 or ic_2510
		if((icType1==0x23)||(PELVEDEX.ic_2510))
		{
			// Start Short Test
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x04;
			receivedata[3] = 0x00;
			receivedata[4] = (byte) 0xf3;
			receivedata[5] = 0x09;
			receivedata[6] = 0x00;
			receivedata[7] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 8, 1000);

			times=0;
			do
			{
				PELVEDEX.sleep(50);
				// Get Test Status
				receivedata[0] = 0x03;
				receivedata[1] = (byte) 0xa3;
				receivedata[2] = 0x01;
				receivedata[3] = 0x01;
				receivedata[4] = (byte) 0x80;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
				times++;
			}while( (receivedata[4]!=0x50) && (times<=PELVEDEX.SYSTEMBUSY_COUNT));

			if(times>=PELVEDEX.SYSTEMBUSY_COUNT)
			{
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
		}

		// Read Y channel data, Y[0] to Y[57] first
		// Get Data
		if(ych<=58)
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (ych+2);
			receivedata[4] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
		}
		else
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 60;
			receivedata[4] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (ych+2-58);
			receivedata[4] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);

			int xx=64;
			for(int yy =6 ; yy< ((ych-58)+6) ; yy++)
			{
				receivedata[xx++]=receivedata_again[yy];
			}
		}
		for(int j = 0 ; j < ych ; j++)
		{
			ydata_array[j] = PELVEDEX.ByteToInt(receivedata[j+6]);
		}

		// Start Short Test
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0xa3;
		receivedata[2] = 0x04;
		receivedata[3] = 0x00;
		receivedata[4] = (byte) 0xf3;
		receivedata[5] = 0x0a;
		receivedata[6] = 0x00;
		receivedata[7] = (byte) 0xe0;
		// Second pass: byte 5 is 0x0a instead of 0x09. The reads that follow fill the x2 and y2
		// arrays.
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 8, 1000);

		times=0;
		do
		{
			PELVEDEX.sleep(50);
			// Get Test Status
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 0x01;
			receivedata[4] = (byte) 0x80;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
			times++;
		}while( (receivedata[4]!=0x50) && (times<=PELVEDEX.SYSTEMBUSY_COUNT));

		if(times>=PELVEDEX.SYSTEMBUSY_COUNT)
		{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}		

		// Read X channel data, X[0] to X[57] first
		// Get Data
		if(xch<=58)
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (xch+2);
			receivedata[4] = (byte) 0xe0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
		}
		else
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 60;
			receivedata[4] = (byte) 0xe0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (xch+2-58);
			receivedata[4] = (byte) 0xe0;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);

			int xx=64;
			for(int yy =6 ; yy< ((xch-58)+6) ; yy++)
			{
				receivedata[xx++]=receivedata_again[yy];
			}
		}
		for(int j = 0 ; j < xch ; j++)
		{
			x2data_array[j] = PELVEDEX.ByteToInt(receivedata[j+6]);
		}

		// Start Y channel short test for icType1 0x23 or ic_2510
		if((icType1==0x23)||(PELVEDEX.ic_2510))
		{
			// Start Short Test
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x04;
			receivedata[3] = 0x00;
			receivedata[4] = (byte) 0xf3;
			receivedata[5] = 0x0a;
			receivedata[6] = 0x00;
			receivedata[7] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 8, 1000);

			times=0;
			do
			{
				PELVEDEX.sleep(50);
				// Get Test Status
				receivedata[0] = 0x03;
				receivedata[1] = (byte) 0xa3;
				receivedata[2] = 0x01;
				receivedata[3] = 0x01;
				receivedata[4] = (byte) 0x80;
				ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
				times++;
			}while( (receivedata[4]!=0x50) && (times<=PELVEDEX.SYSTEMBUSY_COUNT));

			if(times>=PELVEDEX.SYSTEMBUSY_COUNT)
			{
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
		}

		// Read Y channel data, Y[0] to Y[57] first
		// Get Data
		if(ych<=58)
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (ych+2);
			receivedata[4] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
		}
		else
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 60;
			receivedata[4] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = (byte) (ych+2-58);
			receivedata[4] = (byte) 0xe1;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata_again, 64, 3000);

			int xx=64;
			for(int yy =6 ; yy< ((ych-58)+6) ; yy++)
			{
				receivedata[xx++]=receivedata_again[yy];
			}
		}
		y2data = y2data+"Y_Data_M_02,";
		for(int j = 0 ; j < ych ; j++)
		{
			y2data_array[j] = PELVEDEX.ByteToInt(receivedata[j+6]);
		}

		// verify microshort test data 
		for(int j = 0 ; j < xch ; j++)
		{
			// Same rule as the MMP test: each axis stops at its first failing channel.
			if(Math.abs(xdata_array[j]-x2data_array[j]) >= microshorttestwindow)
			{
				pass = false;
				status = false;
				break;
			}
		}
		for(int j = 0 ; j < ych ; j++)
		{
			if(Math.abs(ydata_array[j]-y2data_array[j]) >= microshorttestwindow)
			{
				pass = false;
				status = false;
				break;
			}
		}

	}

	/**
	 * Non-MMP open test. It starts the test, polls for completion, switches the device to the
	 * high-speed mode named in the code's comment, streams the whole frame in 64-byte bulk
	 * packets, checks every cell against the threshold and, for 0x23 or 2510 parts, checks runs of
	 * neighbour differences.
	 */
	public void doOpenTest()
	{
		ShowLog.d("PELVEDEX", " start doOpenTest  ");
		//Start Open Test
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0xa3;
		receivedata[2] = 0x04;		
		receivedata[3] = 0x00;
		receivedata[4] = (byte) 0xf3;
		receivedata[5] = 0x0c;
		receivedata[6] = 0x00;
		receivedata[7] = (byte) 0xe6;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 8, 1000);
		int times=0;
		do
		{
			PELVEDEX.sleep(50);

			// Get Test Status
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 0x01;
			receivedata[4] = (byte) 0x80;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
			times++;
		}while((receivedata[4]!=0x50) && (times<=PELVEDEX.SYSTEMBUSY_COUNT));

		// Posting SystemBusy does not stop the test; the frame read below still runs.
		if(times>=PELVEDEX.SYSTEMBUSY_COUNT)
		{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}
		// Goto High Speed mode
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0xa3;
		receivedata[2] = 0x02;
		receivedata[3] = 0x3c;
		receivedata[4] = (byte) 0xe6;
		receivedata[5] = 0x01;				
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

		// fast mode
		byte[] fastModeRawData = new byte[ych*xch*2];

		// The frame buffer holds 2 bytes per cell, enough for both layouts. The one-byte layout
		// uses only the first half.
		RawData_open = new int[ych][xch];
		int index = 0;
		if((icType1==0x23)||(PELVEDEX.ic_2510))
		{
			// Each packet adds bytes 6..63, which is 58 bytes. For example, 30x20 cells at 2 bytes
			// each make 1200 bytes, or 21 packets, and the last one contributes 40 bytes. The loop
			// has no limit on the number of reads; it ends only when the count is exact.
			do
			{
				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
				if(ret < 0)
					ShowLog.d("PELVEDEX", "open Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, ret = "+ret+" index = "+index);

				// The inner check stops copying at the frame size, so the final packet never
				// overruns.
				for(int kk = 6 ; kk < 64 ; kk++)
				{
					if(index < (ych*xch*2))
					{
						fastModeRawData[index++] = receivedata[kk];	
					}
					else
					{
						break;
					}

				}
			}while(index != ych*xch*2);
			index = 0;
			// The two bytes of each cell are little-endian, so 0x2C, 0x01 gives 300.
			for(int i = 0 ; i < ych ; i++)
			{
				for(int j = 0 ; j < xch ; j++)
				{
					RawData_open[i][j] = (PELVEDEX.ByteToInt(fastModeRawData[index+1])*256) + PELVEDEX.ByteToInt(fastModeRawData[index]);
					index=index+2;
				}
			}
		}
		else
		{
			do
			{
				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

				for(int kk = 6 ; kk < 64 ; kk++)
				{
					if(index < (ych*xch))
					{
						fastModeRawData[index++] = receivedata[kk];	
					}
					else
					{
						break;
					}

				}
			}while(index != (ych*xch));
			int totalindex = 0;
			for(int i = 0 ; i < ych ; i++)
			{
				for(int j = 0 ; j < xch ; j++)
				{
					RawData_open[i][j] = PELVEDEX.ByteToInt(fastModeRawData[totalindex++]);
				}
			}
		}
		// Decodes the frame again with the same layout and checks the same values stored in
		// RawData_open.
		index = 0;
		for(int i = 0 ; i < ych ; i++)
		{
			for(int j = 0 ; j < xch ; j++)
			{
				int value;
				if((icType1==0x23)||(PELVEDEX.ic_2510))
				{
					value = (PELVEDEX.ByteToInt(fastModeRawData[index+1])*256) + PELVEDEX.ByteToInt(fastModeRawData[index]);
					index=index+2;
				}
				else
				{
					value = PELVEDEX.ByteToInt(fastModeRawData[index++]);
				}
				if(value<=opentestthrehold)
				{
					pass = false;
					status = false;
				}
			}
		}
		// Neighbour-run checks apply only to 0x23 or 2510 parts, with the same three-in-a-row rule
		// as the MMP open test.
		if((icType1==0x23)||(PELVEDEX.ic_2510))
		{	
			// row
			for(int i = 0 ; i < ych ; i++)
			{					
				int rxfailindex = 0;
				int rxfail_count = 0;
				for(int j = 0 ; j < (xch-1) ; j++)
				{
					int value = Math.abs(RawData_open[i][j+1]-RawData_open[i][j]);
					if(value>rxdeltathrehold)
					{
						if(rxfail_count==0)
						{
							rxfailindex=j;		
							rxfail_count++;
						}
						else if((j-rxfailindex)==1)
						{
							rxfailindex=j;
							rxfail_count++;	
							if(rxfail_count>=3)
								pass = false;
						}
						else
						{
							rxfailindex=j;
							rxfail_count=1;
						}
					}
				}
			}
			// column
			for(int i = 0 ; i < (ych-1) ; i++)
			{					
				int txfailindex = 0;
				int txfail_count = 0;
				for(int j = 0 ; j < xch ; j++)
				{
					int value = Math.abs(RawData_open[i+1][j]-RawData_open[i][j]);
					if(value>txdeltathrehold)
					{
						if(txfail_count==0)
						{
							txfailindex=j;		
							txfail_count++;
						}
						else if((j-txfailindex)==1)
						{
							txfailindex=j;
							txfail_count++;	
							if(txfail_count>=3)
								pass = false;
						}
						else
						{
							txfailindex=j;
							txfail_count=1;
						}
					}
				}
			}
		}

	}

	/**
	 * Non-MMP all-node test. It reads a full frame the same way as the open test and fails on any
	 * cell outside ymin..ymax. It then judges the vertical and cross differences by a rule that
	 * depends on the part type, and records min, max and average.
	 */
	public void doAllNodeTest()
	{
		//Start All Node Test
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0xa3;
		receivedata[2] = 0x04;		
		receivedata[3] = 0x00;
		receivedata[4] = (byte) 0xf3;
		receivedata[5] = 0x0b;
		receivedata[6] = 0x00;
		receivedata[7] = (byte) 0xe6;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 8, 1000);
		int times = 0;
		do
		{
			PELVEDEX.sleep(50);
			// Get Test Status
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0xa3;
			receivedata[2] = 0x01;
			receivedata[3] = 0x01;
			receivedata[4] = (byte) 0x80;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
			ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
			times++;
		}while( (receivedata[4]!=0x50) && (times<=PELVEDEX.SYSTEMBUSY_COUNT));
		if(times>=PELVEDEX.SYSTEMBUSY_COUNT)
		{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}
		// Goto High Speed mode
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0xa3;
		receivedata[2] = 0x02;
		receivedata[3] = 0x3c;
		receivedata[4] = (byte) 0xe6;
		receivedata[5] = 0x01;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
		// The code 0x0b in byte 5 distinguishes this start command from the open test's 0x0c. The
		// polling and high-speed steps are the same.
		RawData_all = new int[ych][xch];
		int index = 0;
		byte[] fastModeRawData;
		if((icType1==0x23)||(PELVEDEX.ic_2510))
		{

			// 16-bit layout: two bytes per cell.
			fastModeRawData = new byte[ych*2*xch];
			do
			{
				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
				if(ret < 0)
					ShowLog.d("PELVEDEX", "allnode Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_ALL_POINT_X_DATA_UNDER_Y_DRIVING, ret = "+ret+" index = "+index);
				for(int kk = 6 ; kk < 64 ; kk++)
				{
					if(index < (ych*xch*2))
					{
						fastModeRawData[index++] = receivedata[kk];	
					}
					else
					{
						break;
					}
				}	
			}while(index != ych*2*xch);
			index = 0;

			for(int i = 0 ; i < ych ; i++)
			{
				for(int j = 0 ; j < xch ; j++)
				{
					RawData_all[i][j] = (PELVEDEX.ByteToInt(fastModeRawData[index+1])*256) + PELVEDEX.ByteToInt(fastModeRawData[index]);
					index=index+2;					
				}
			}
		}
		else
		{
			// One byte per cell for other parts.
			fastModeRawData = new byte[ych*xch];
			do
			{
				ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);

				for(int kk = 6 ; kk < 64 ; kk++)
				{
					if(index < (ych*xch))
					{
						fastModeRawData[index++] = receivedata[kk];	
					}
					else
					{
						break;
					}
				}
			}while(index != (ych*xch));
			int totalindex = 0;
			for(int i = 0 ; i < ych ; i++)
			{
				for(int j = 0 ; j < xch ; j++)
				{
					RawData_all[i][j] = PELVEDEX.ByteToInt(fastModeRawData[totalindex++]);            	
				}
			}
		}
		index = 0;
		int total = 0;
		int[][] window1 = new int[ych][xch];
		int[][] window2 = new int[ych][xch];
		int[][] window3 = new int[ych][xch];
		int Maximun_Window1 = 0;
		int Maximun_Window2 = 0;
		int moduleerror_count=0; 
		boolean txerror_result = false; 

		for(int i = 0 ; i < ych ; i++)
		{					
			for(int j = 0 ; j < xch ; j++)
			{
				int value;
				if((icType1==0x23)||(PELVEDEX.ic_2510))
				{
					value = (PELVEDEX.ByteToInt(fastModeRawData[index+1])*256) + PELVEDEX.ByteToInt(fastModeRawData[index]);
					index=index+2;				
				}
				else
				{
					value = PELVEDEX.ByteToInt(fastModeRawData[index++]);
				}
				window1[i][j] = value;
				if(allnodeYdrivenMax<value)
				{ 
					allnodeYdrivenMax=value;
				}
				if(allnodeYdrivenMin>value)
				{ 
					allnodeYdrivenMin=value;
				}
				total += value;
				// Unlike the MMP path there is no tolerance count here: a single cell outside the
				// range fails the run.
				if((value>allnodetestymax)||(value<allnodetestymin))
				{
					ShowLog.d("PELVEDEX", " pass = false 1111111 ");  
					pass = false;
					status = false;
				}
			}
		}

		// Tracks the largest vertical difference. It is used only in the verdict for parts other
		// than 0x23 and 2510.
		for(int i = 0 ; i < xch ; i++)
		{					
			for(int j = 1 ; j < ych ; j++)
			{
				window2[j-1][i] = Math.abs(window1[j][i]-window1[j-1][i]);
				if(Maximun_Window1<window2[j-1][i])
					Maximun_Window1=window2[j-1][i];
			}
		}
		for(int i = 1 ; i < ych ; i++)
		{					
			int txerror_count=0; 	
			for(int j = 1 ; j < xch ; j++)
			{
				// Same cross difference as the MMP test, computed from window1. It tracks both the
				// maximum and the counts per row and in total.
				window3[i-1][j-1] = Math.abs((window1[i-1][j-1]-window1[i][j-1])-(window1[i-1][j]-window1[i][j]));
				if(Maximun_Window2<window3[i-1][j-1])
					Maximun_Window2=window3[i-1][j-1];
				if(window3[i-1][j-1]>allnodetestw2)
				{
					txerror_count++; 
					moduleerror_count++;
				}
			}		
			// Marks a row of blocks with more than allnodeTx failures.
			if(txerror_count>allnodeTx)
			{
				txerror_result = true;
			}
		}

		// For 0x23 or 2510 parts a failure needs both a bad row and more than allnodemodule
		// failures in total. For example, with Tx 3 and module 20, a row with 4 failures and 21 in
		// total fails.
		if((icType1==0x23)||(PELVEDEX.ic_2510))
		{			
			if((txerror_result)&&(moduleerror_count>allnodemodule))
			{
				pass = false;
				ShowLog.d("PELVEDEX", "(txerror_count > allnodeTx) && (moduleerror_count > allnodemodule)"); 
			}
		}
		else
		{
			// Other parts fail when either maximum exceeds its window, however few cells reach it.
			if((Maximun_Window2>allnodetestw2)||(Maximun_Window1>allnodetestw1))
			{
				ShowLog.d("PELVEDEX", " pass = false 22222222222 ");
				pass = false;
				status = false;
			}
		}		
		// Integer average, truncated as in the MMP test.
		allnodeYdrivenAverage = (total/(ych*xch));
		ShowLog.d("PELVEDEX", "total = "+total+",chnnal="+(ych*xch));
	}



	/**
	 * Returns the device to normal mode (non-MMP), releases the interfaces and closes the
	 * connection. Exceptions from a connection that is already closed are only printed.
	 */
	@Override
	protected void onDestroy() {
		ShowLog.d("PELVEDEX", "start onDestroy ");
		super.onDestroy();
		if(javacommand==1)
		{
			finish();
		}
		try{
			if(!PELVEDEX.SUPPORT_MMP)
			{
				PELVEDEX.intoNormalMode();
			}
			else
			{
				for(int kk = 0 ; kk < 0 ; kk++)
				{
					receivedata[0] = 0x03;
					receivedata[1] = 0x66;
					receivedata[2] = 0x01;
					receivedata[3] = 0x00;
					receivedata[4] = 0x00;
					receivedata[5] = 0x00;
					receivedata[6] = 0x00;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);


					ret = checkbusy();
					if(ret<0)
					{
						ShowLog.d("PELVEDEX", "busy");
					}
				}
			}
			// The handler or the draw path may already have released and closed the connection.
			// The catch block absorbs what a second release or close throws.
			PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
			if(PELVEDEX.USB_INTERFACE1 != null)
				PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
			PELVEDEX.USB_DEVICE_CONNECTION.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		// Pauses the UI thread for 200 ms, then clears the shared draw flag so that a later
		// draw-wait thread does not see a stale result.
		PELVEDEX.sleep(200);
		EdgeTestActivity.TestResult = false;

	}

	/**
	 * Turns the broadcast result into a toast. The value extra falls back to 0 when it is missing.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ShowLog.d("PELVEDEX","SensorTestI2CActivity BroadcastReceiver action is " + action);
			if (action.equals("com.midea.action.tp"))
			{
				Toast.makeText(SensorTestUSBActivity.this, "Test result is " + intent.getIntExtra("value", 0),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
