/*
 * Runs sensor self-tests on a controller with X and Y channels, then shows the outcome as a
 * coloured grid and saves it to a CSV file. onCreate takes enable flags and limits from the
 * launching intent (fixed values when JavaCommand is 1), shows a progress dialog and starts a
 * worker thread. That thread opens the controller, enters test mode, reads the channel counts and
 * calls one family of test methods chosen by chip type: the 2120 methods, the ICE register
 * methods, the X/Y-driven CDC methods or the generic Rx/Tx methods. Each test stores raw values in
 * fields and can only clear the shared pass flag; the worker then posts ShowData, and the handler
 * re-checks the shown values to colour them, writes the result files, sets the activity result and
 * broadcasts it. Every device command shares the receivedata buffer, including the outwrite,
 * inwrite and inwrite_1byte helpers, so a reply must be read before the next command overwrites
 * it.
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
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

public class SensorTestI2CActivity extends Activity
{
	/**
	 * Packet size for chunked reads: a request asks for at most 32 bytes and the first two reply
	 * bytes are skipped, so one packet carries at most 30 byte values. For example, 40 channels
	 * take one 32-byte read and one 12-byte read. The per-channel arrays below get newMaxSize * 8
	 * = 256 slots.
	 */
	private static final int newMaxSize = 32;

	// 1 -> do short test , 0 -> nothing
	int microshorttest = 0;
	// 1 -> do opentest test , 0 -> nothing
	int opentest = 0;
	// 1 -> do allnode test , 0 -> nothing
	int allnodetest = 0;

	// limits
	int microshorttestwindow = 0;
	/**
	 * Open-test limit: any raw value at or below it fails, both in the test methods and in the red
	 * marking on screen.
	 */
	int opentestthrehold = 0;
	/**
	 * Delta limits for neighbouring open-test cells, used only in doOpenTest when ictype_1 is 0x23
	 * or ic_2510 is set. txdeltathrehold compares a row with the next row, and rxdeltathrehold
	 * compares neighbouring columns in one row.
	 */
	int txdeltathrehold = 0;
	int rxdeltathrehold = 0;
	/**
	 * Window1 limits the step between a cell and the cell in the previous row. Window2 limits the
	 * cross term, which is the difference between two such steps in neighbouring columns.
	 */
	int allnodetestw1 = 0;
	int allnodetestw2 = 0;
	/**
	 * Range limits for all-node values. The X pair is used only by the X-driven 8-bit test and its
	 * table; every other all-node check uses the Y pair.
	 */
	int allnodetestymax = 0;
	int allnodetestymin = 0;
	int allnodetestxmax = 0;
	int allnodetestxmin = 0;
	int uniformorty = 0xff;

	// for allnodemodule test
	int allnodemodule = 20;
	/**
	 * Used only by doAllNodeTest on 0x23 and 2510 chips. A row with more than allnodeTx cross-term
	 * errors sets a flag, and the run fails only when that flag is set and the total error count
	 * exceeds allnodemodule.
	 */
	int allnodeTx = 3;

	int x_cdc_normal_threhold = 200;
	int y_cdc_normal_threhold = 200;
	int x_cdc_8bits_max = 220;
	int x_cdc_8bits_min = 80;
	int x_cdc_8bits_diff = 40;
	int y_cdc_8bits_max = 220;
	int y_cdc_8bits_min = 80;
	int y_cdc_8bits_diff = 40;

	// how many sense channel exist
	int xch = 0;
	// how many driver channel exist
	int ych = 0;

	/**
	 * The two bytes of the command 4162 reply. The CDC methods pick the command form from them:
	 * 0x02,0x02 uses repeated 4335 and 4339 calls, while 0x02,0x03 or any 0x03 first byte uses a
	 * single four-byte 4339 command.
	 */
	int protocol_0 = 0;
	int protocol_1 = 0;

	// java command
	int javacommand = 0;

	/**
	 * Shared in/out buffer for nearly every device command: request bytes are written into it and
	 * the reply is read back from the same array. Any value needed from a reply must be copied out
	 * before the next command, outwrite or inwrite call, because each of these overwrites its
	 * first bytes.
	 */
	byte[] receivedata = new byte[256];
	/**
	 * Chunk buffer for reads that come in packets. Before the call, byte 0 (byte 1 for command
	 * 8229) holds the number of bytes requested, and the payload is taken from index 2 onward.
	 */
	byte[] receivedata_again = new byte[256];
	byte[] readdata = new byte[256];

	/**
	 * Overall verdict. It starts true, and each test only clears it, either by assigning false or
	 * by ANDing in a result, so nothing in this class turns it back to true.
	 */
	boolean pass = true;
	boolean status = true;
	/**
	 * Reused by the display code one cell at a time: each cell resets it to true, and any broken
	 * rule sets it false, which paints that cell red.
	 */
	boolean err_flag = true;
	/**
	 * Selects what doICEOpenTest stores and checks: 0 fills RawData_open and applies the open
	 * limit, and 1 fills RawData_all and applies the all-node range and window limits.
	 */
	int mode = 0;

	/**
	 * Row and column order differs between these grids: RawData_open, RawData_all and
	 * RawData_Ydriven_* are [ych][xch], while RawData_Xdriven_* are [xch][ych]. The display loops
	 * follow the same order.
	 */
	int[][] RawData_open;
	int[][] RawData_all;
	int[][] RawData_short;
	int[][] RawData_Xdriven_Normal;
	int[][] RawData_Ydriven_Normal;
	int[][] RawData_Xdriven_8bits;
	int[][] RawData_Ydriven_8bits;

	/**
	 * Shown by onCreate before the worker starts. Every handler case and the worker's own error
	 * paths dismiss it only if it is still showing.
	 */
	ProgressDialog progressDialog;

	/**
	 * Rebuilt on every ShowData message. The handler appends plain text and coloured spans to it,
	 * then puts it inside a horizontal scroll view that sits inside a vertical one.
	 */
	TextView etrr = null;

	/**
	 * Shown unchanged in the plain display mode, the branch taken when SENSORTEST_SHOW_DETAIL is
	 * true.
	 */
	String totaldata = "";
	String xdata = "";
	String x2data = "";
	String ydata = "";
	String y2data = "";
	String otdata = "";
	String alldata = "";

	String x_cdc_normal = "";
	String y_cdc_normal = "";
	String x_cdc_8bits = "";
	String y_cdc_8bits = "";

	// for Micro Short
	int xdata_array[] = new int[newMaxSize * 8];
	/**
	 * With xdata_array above, these hold the first and second micro-short reading per channel; the
	 * Y arrays work the same way. A channel fails when its two readings differ by at least
	 * microshorttestwindow, so window 7 fails 120 against 113.
	 */
	int x2data_array[] = new int[newMaxSize * 8];
	int ydata_array[] = new int[newMaxSize * 8];
	int y2data_array[] = new int[newMaxSize * 8];

	// for ICE mode
	int xdata_address[] = new int[40 + 1];
	/**
	 * With xdata_address, one address byte per channel for the ICE chips, filled by
	 * doreadyICEtest. It has 41 entries, the larger of the two channel values set for ICE chips.
	 */
	int ydata_address[] = new int[40 + 1];

	/**
	 * Per-channel red markers for the short table. They are fields, so the display clears them
	 * before recomputing them on each ShowData.
	 */
	int err_flag_x_index[] = new int[newMaxSize * 8];
	int err_flag_y_index[] = new int[newMaxSize * 8];

	/**
	 * One byte per scanned ICE channel (channel is 31 or 41), written by doICEMicroShortTest and
	 * then read back through the address tables.
	 */
	byte[] tempbuff = new byte[41];

	/**
	 * Message codes the worker posts to handler; each value selects one case of handleMessage.
	 */
	final int ShowData = 0;
	final int SystemBusy = 1;
	final int ChannelFail = 2;
	final int ProtocolFail = 3;
	final int IntoTestModeFail = 4;

	/**
	 * 16-bit chip type built from the two kernel-version reply bytes. ictype_0 and ictype_1 keep
	 * the high and low byte separately for the branch tests.
	 */
	int ictype = 0x00;

	// ICE mode
	// chip id
	int chip_id_H = 0;
	/**
	 * Chip id pair set only for the two ICE chips. It is loaded into receivedata[0..1] before
	 * commands 8199 and 8206 in doreadyICEtest.
	 */
	int chip_id_L = 0;
	/**
	 * Channels per segment on ICE chips (6 or 12). totalsegnum is the number of segments needed
	 * for xch channels, rounded up: xch 31 with 6 per segment gives 5 remainder 1, so 6.
	 */
	int cdcafenum = 0;

	int totalsegnum = 1;
	int ictype_0 = 0;
	int ictype_1 = 0;
	/**
	 * Register values captured by doreadyICEtest before each ICE scan; doICEOpenTest writes them
	 * back while it sets up the scan.
	 */
	int CDC_YCKSH = 0;
	int CDC_PANELCFG = 0;
	int CDC_PANELCFG_b16 = 0;
	int CDC_AFETIME0 = 0;
	int CDC_AFETIME1 = 0;
	int CDC_RXMAP = 0;
	int CDC_RXMAP2 = 0;

	/**
	 * Computed in doICEOpenTest from ych and totalsegnum, then written to register 0x00072000.
	 */
	int BUF0CON0 = 0;
	int BUF0CON1 = 0;

	/**
	 * Read from register 0x00080348 by doreadyICEtest. The ICE all-node run passes it to
	 * doICEOpenTest as the gain argument.
	 */
	int CDC_GAIN0 = 0;

	/**
	 * Snapshots of further ICE registers taken in doreadyICEtest and restored by doICEOpenTest.
	 * READ8C is ORed with the register's current value rather than written on its own.
	 */
	int READ30;
	int READ78;
	int READ80;
	int READ84;
	int READ8C;
	int READ90;
	int READ94;
	int READ98;

	int READC8;
	int READ0C;

	/**
	 * Set when the kernel-version reply identifies an ICE chip; it sends the worker down the
	 * register-level test path instead of the firmware-command tests.
	 */
	boolean ice_flag = false;

	/**
	 * Number of channels the ICE micro-short scan walks through, and so the number of tempbuff
	 * entries it fills.
	 */
	int channel = 0;

	/**
	 * When true, onCreate reads the test flags and limits from a text file after the intent extras
	 * have been applied.
	 */
	boolean force_test = false;
	/**
	 * Running extremes over all ICE all-node cells. The minimum starts at 9999 so the first
	 * smaller reading replaces it, and neither value is reset between calls.
	 */
	int allnodeYdrivenMax = 0;
	int allnodeYdrivenMin = 9999;
	double allnodeYdrivenAverage = 0;

	/**
	 * CSV stream for the coloured display, opened in append mode by the handler and written
	 * through fos_write.
	 */
	FileOutputStream fos = null;
	String fileName = "";
	IntentFilter filter;

	/**
	 * One self-test value per Rx channel for the 2120 chip, built from two little-endian bytes per
	 * channel.
	 */
	int[] RawData_all_self = new int[newMaxSize * 8];
	/**
	 * Fixed self-test limits: a value above 3500 or below 1800 fails, so 1800 and 3500 themselves
	 * pass.
	 */
	int allnodetestymax_self = 3500;
	int allnodetestymin_self = 1800;
	/**
	 * The all-point reads (0x2015/0x2016): up to 255 rows of 255 + 2 bytes.
	 */
	byte[] save_data_for_diff = new byte[65535];

	/**
	 * Created when the activity is constructed, so it is bound to the main thread's Looper. The
	 * worker thread posts one message per run here, and all view work happens in these cases.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Final step of a run: saves the verdict, reports it, builds the result view, returns
			// the chip to normal mode and replaces the progress dialog with the view.
			case ShowData: {
				LinearLayout mainll = new LinearLayout(SensorTestI2CActivity.this);
				mainll.setOrientation(1);
				mainll.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				ScrollView sv = new ScrollView(SensorTestI2CActivity.this);
				HorizontalScrollView hsv = new HorizontalScrollView(
						SensorTestI2CActivity.this);
				sv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				etrr = new TextView(SensorTestI2CActivity.this);
				etrr.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				// Saves Success or Fail from the pass value the tests left, before any view is
				// built.
				save_sensor_test_result(pass);
				if (pass) {
					ShowLog.d("PELVEDEX","setResult(10)");
					// Result code 10 for pass and 20 for fail reaches a caller that started this
					// activity for a result.
					setResult(10);
				}else {
					ShowLog.d("PELVEDEX","setResult(20)");
					setResult(20);
				}
				// The verdict also goes out as a broadcast with value 1 or 0. The receiver
				// registered in onCreate listens for the same action, so it shows a toast with the
				// value.
				Intent mIntent = new Intent("com.midea.action.tp");
				Bundle bundle = new Bundle();
				bundle.putInt("value", pass ? 1 : 0);
				mIntent.putExtras(bundle);
				sendBroadcast(mIntent);

				// When SENSORTEST_SHOW_DETAIL is false, this branch builds the coloured grid and
				// the CSV file. When it is true, the else branch shows totaldata on a green or red
				// background instead.
				if (PELVEDEX.SENSORTEST_SHOW_DETAIL == false) {
					etrr.setTextColor(Color.GREEN);
					mainll.setGravity(Gravity.CENTER);

					try {
						// Creates one folder level on external storage if it is missing. The CSV
						// name carries PASS or NG and a yyyy_MM_dd_HH_mm_ss timestamp.
						File path = Environment.getExternalStorageDirectory();
						String path_PELVEDEX = path.getPath()
								+ "/PELVEDEX";
						File file = new File(path_PELVEDEX);
						if (!file.exists()) {
							file.mkdir();
						}

						if (pass == true) {
							SpannableStringBuilder ssbpass = new SpannableStringBuilder(
									"\t\t\tSensorTest_PASS\n\n");

							// The span covers 18 characters: the three tabs plus
							// "SensorTest_PASS". The NG span below covers 16, the three tabs plus
							// "SensorTest_NG".
							ssbpass.setSpan(
									new ForegroundColorSpan(Color.BLUE),
									0, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							etrr.append(ssbpass);
							fileName = Environment.getExternalStorageDirectory()
									.getPath()
									+ "/PELVEDEX/"
									+ "SensorTest_PASS_"
									+ new SimpleDateFormat(
											"yyyy_MM_dd_HH_mm_ss")
											.format(new Date()) + ".csv";
						} else {
							SpannableStringBuilder ssbng = new SpannableStringBuilder(
									"\t\t\tSensorTest_NG\n\n");
							ssbng.setSpan(
									new ForegroundColorSpan(Color.RED),
									0, 16,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							etrr.append(ssbng);

							fileName = Environment.getExternalStorageDirectory()
									.getPath()
									+ "/PELVEDEX/"
									+ "SensorTest_NG_"
									+ new SimpleDateFormat(
											"yyyy_MM_dd_HH_mm_ss")
											.format(new Date()) + ".csv";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// Opened in append mode, so two runs within the same second write into the
						// same file instead of replacing it.
						fos = new FileOutputStream(fileName, true);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// Screen metrics are read here so the text size can be fitted to the grid
					// width at the end of this branch.
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// X/Y-driven chips: the open tables show the CDC normal data and the all-node
					// tables show the 8-bit data, each once as X-driven and once as Y-driven.
					if (ictype_0 == 0x05) {
						if (opentest == 1) {
							ShowLog.d("PELVEDEX","opentest == 1");
							SpannableStringBuilder ssbpass = new SpannableStringBuilder(
									"open Test Window = " + String.format("%03d",opentestthrehold)+"\n");
							etrr.append(ssbpass);
							String ssstr ="open Test Window = " + String.format("%03d",opentestthrehold)+"\n";
							PELVEDEX.fos_write(fos, ssstr.getBytes());

							// X_Driven
							etrr.append("X_Driven\n");
							etrr.append("      ");
							PELVEDEX.fos_write(fos, ("X_Driven\n").getBytes());
							PELVEDEX.fos_write(fos, ("     ,").getBytes());
							for (int i = 0; i < ych; i++) {
								ssbpass = new SpannableStringBuilder(
										String.format("Y_%02d", i) + ", ");
								// Each header label is "Y_nn, ", and the span 0..5 colours "Y_nn,"
								// without the trailing space. Value cells use the same
								// five-character span on the "%04d," text.
								ssbpass.setSpan(
										new ForegroundColorSpan(Color.BLUE), 0,
										5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
							}
							etrr.append("\n");
							PELVEDEX.fos_write(fos, ("\n").getBytes());

							for (int i = 0; i < xch; i++) {
								ssbpass = new SpannableStringBuilder(
										String.format("X_%02d", i) + ", ");
								ssbpass.setSpan(
										new ForegroundColorSpan(Color.BLUE), 0,
										5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								for (int j = 0; j < ych; j++) {
									// X-driven grids are indexed [X channel][Y channel], the order
									// doXDriven_CDC_Normal fills them in, so rows here are X
									// channels.
									int show_data =RawData_Xdriven_Normal[i][j];
									err_flag = true;
									// Same rule as the test method: a cell at or below the open
									// limit is red, so with limit 600 a value of 600 is red and
									// 601 is not.
									if (show_data <= opentestthrehold) {
										ShowLog.d("PELVEDEX","X value <= opentestthrehold\t" + "i = " + i + "\tj = " + j);
										err_flag = false;
									}

									ssbpass = new SpannableStringBuilder(
											String.format("%04d",show_data)+  ", ");
									if(err_flag == false) {
										ssbpass.setSpan(new ForegroundColorSpan(
														Color.RED), 0, 5,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
								}
								etrr.append(" \n");
								PELVEDEX.fos_write(fos, (" \n").getBytes());
							}
							// Y_Driven
							etrr.append(" \n");
							etrr.append("Y_Driven\n");
							etrr.append("      ");
							PELVEDEX.fos_write(fos, (" \nY_Driven\n     ,").getBytes());

							for (int j = 0; j < xch; j++) {
								ssbpass = new SpannableStringBuilder(
										String.format("X_%02d", j) + ", ");
								ssbpass.setSpan(
										new ForegroundColorSpan(Color.BLUE), 0,
										5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
							}
							etrr.append("\n");
							PELVEDEX.fos_write(fos, ("\n").getBytes());

							for (int i = 0; i < ych; i++) {
								ssbpass = new SpannableStringBuilder(
										String.format("Y_%02d", i) + ", ");
								ssbpass.setSpan(
										new ForegroundColorSpan(Color.BLUE), 0,
										5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								for (int j = 0; j < xch; j++) {
									int show_data =
											RawData_Ydriven_Normal[i][j];
									err_flag = true;
									if (show_data <= opentestthrehold) {
										ShowLog.d("PELVEDEX","X value <= opentestthrehold" + "\t" + "i = " + i + "\t" + "j = " + j);
										err_flag = false;
									}
									ssbpass = new SpannableStringBuilder(
											String.format("%04d",show_data) + ", ");
									if(err_flag == false){
										ssbpass.setSpan(new ForegroundColorSpan(
														Color.RED), 0, 5,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
								}
								etrr.append(" \n");
								PELVEDEX.fos_write(fos, (" \n").getBytes());
							}
						}

						etrr.append(" \n");
						PELVEDEX.fos_write(fos, (" \n").getBytes());
						// The all-node block prints its limits first and then the X-driven and
						// Y-driven 8-bit grids. Each cell is re-checked with the rules
						// doXDriven_CDC_8bits and doYDriven_CDC_8bits use.
						if (allnodetest == 1) {
							ShowLog.d("PELVEDEX","allnodetest == 1");
							SpannableStringBuilder ssball = new SpannableStringBuilder(
									"All Node Test \n"
									+ "Window1 = " + String.format("%03d",allnodetestw1) + "\n"
									+ "Window2 = " + allnodetestw2 + "\n"
									+ "YDriven_Maximum = " + allnodetestymax + "\n"
									+ "YDriven_Minimum = " + allnodetestymin + "\n"
									+ "XDriven_Maximum = " + allnodetestxmax + "\n"
									+ "XDriven_Minimum = " + allnodetestxmin + "\n");
							etrr.append(ssball);
							PELVEDEX.fos_write(fos, ssball.toString().getBytes());

							// X_Driven
							etrr.append("X_Driven\n");
							etrr.append("      ");
							PELVEDEX.fos_write(fos, ("X_Driven\n     ,").getBytes());

							for (int j = 0; j < ych; j++) {
								ssball = new SpannableStringBuilder(
										String.format("Y_%02d", j) + ", ");
								ssball.setSpan(new ForegroundColorSpan(
												Color.BLUE), 0, 5,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssball);
								PELVEDEX.fos_write(fos, ssball.toString().getBytes());
							}
							etrr.append("\n");
							PELVEDEX.fos_write(fos, ("\n").getBytes());

							for (int i = 0; i < xch; i++) {
								ssball = new SpannableStringBuilder(
										String.format("X_%02d", i) + ", ");
								ssball.setSpan(new ForegroundColorSpan(Color.BLUE),
										0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssball);
								PELVEDEX.fos_write(fos, ssball.toString().getBytes());

								for (int j = 0; j < ych; j++) {
									int show_data = RawData_Xdriven_8bits[i][j];
									err_flag = true;

									// Both ends count as failures here: with max 220 and min 80,
									// both 220 and 80 are red while 219 and 81 are not.
									if ((show_data >= allnodetestxmax) || (show_data <= allnodetestxmin)){
										ShowLog.d("PELVEDEX","X allnodetestymax  allnodetestymin\t" + "i = " + i + "\t" + "j = " + j);
										err_flag = false;
									}

									// From the second row on, Window1 checks the step from the
									// cell above. Window2 checks the cross term: with a[1][1]=150,
									// a[0][1]=100, a[1][0]=120 and a[0][0]=110, the term is
									// (150-100)-(120-110)=40, which fails a Window2 of 40.
									if (i >= 1){
										if(Math.abs(RawData_Xdriven_8bits[i][j] - RawData_Xdriven_8bits[i - 1][j]) >= allnodetestw1){
											ShowLog.d("PELVEDEX","X allnodetestw1\t" + "i = " + i + "\t" + "j = " + j);
											err_flag = false;
										}
										if(j >= 1){
											if(Math.abs(RawData_Xdriven_8bits[i][j] - RawData_Xdriven_8bits[i - 1][j]
														- (RawData_Xdriven_8bits[i][j - 1] - RawData_Xdriven_8bits[i - 1][j - 1])) >= allnodetestw2){
												ShowLog.d("PELVEDEX","X allnodetestw2\t" + "i = " + i + "\t" + "j = " + j);
												err_flag = false;
											}
										}
									}

									ssball = new SpannableStringBuilder(
											String.format("%04d",show_data) + ", ");
									if(err_flag == false) {
										ssball.setSpan(new ForegroundColorSpan(
											Color.RED), 0, 5,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssball);
									PELVEDEX.fos_write(fos, ssball.toString().getBytes());
								}
								etrr.append(" \n");
								PELVEDEX.fos_write(fos, (" \n").getBytes());
							}

							// Y_Driven
							etrr.append(" \n");
							etrr.append("Y_Driven\n");
							etrr.append("      ");
							PELVEDEX.fos_write(fos, (" \nY_Driven\n     ,").getBytes());

							for (int j = 0; j < xch; j++) {
								ssball = new SpannableStringBuilder(
										String.format("X_%02d", j) + ", ");
								ssball.setSpan(new ForegroundColorSpan(
												Color.BLUE), 0, 5,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssball);
								PELVEDEX.fos_write(fos, ssball.toString().getBytes());
							}
							etrr.append("\n");
							PELVEDEX.fos_write(fos, ("\n").getBytes());

							for (int i = 0; i < ych; i++) {
								ssball = new SpannableStringBuilder(
										String.format("Y_%02d", i) + ", ");
								ssball.setSpan(new ForegroundColorSpan(Color.BLUE),
										0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssball);
								PELVEDEX.fos_write(fos, ssball.toString().getBytes());

								for (int j = 0; j < xch; j++) {
									int show_data = RawData_Ydriven_8bits[i][j];
									err_flag = true;

									// Y-driven cells use the Y range with the same inclusive test,
									// so a value equal to allnodetestymax is red.
									if ((show_data >= allnodetestymax) || (show_data <= allnodetestymin)){
										ShowLog.d("PELVEDEX","X allnodetestymax  allnodetestymin\t" + "i = " + i + "\t" + "j = " + j);
										err_flag = false;
									}

									if (i >= 1){
										if(Math.abs(RawData_Ydriven_8bits[i][j] - RawData_Ydriven_8bits[i - 1][j]) >= allnodetestw1){
											ShowLog.d("PELVEDEX","X allnodetestw1\t" + "i = " + i + "\t" + "j = " + j);
											err_flag = false;
										}
										if(j >= 1){
											if(Math.abs(RawData_Ydriven_8bits[i][j] - RawData_Ydriven_8bits[i - 1][j]
													- (RawData_Ydriven_8bits[i][j - 1] - RawData_Ydriven_8bits[i - 1][j - 1])) >= allnodetestw2){
												ShowLog.d("PELVEDEX","X allnodetestw2\t" + "i = " + i + "\t" + "j = " + j);
												err_flag = false;
											}
										}
									}

									ssball = new SpannableStringBuilder(
											String.format("%04d",show_data) + ", ");
									if(err_flag == false) {
										ssball.setSpan(new ForegroundColorSpan(
												Color.RED), 0, 5,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssball);
									PELVEDEX.fos_write(fos, ssball.toString().getBytes());
								}
								etrr.append(" \n");
								PELVEDEX.fos_write(fos, (" \n").getBytes());
							}

							etrr.append(" \n");
							PELVEDEX.fos_write(fos, (" \n").getBytes());
						}
						try {
							fos.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (ictype_0 == 0x03
							|| ictype_0 == 0x09
							|| ictype_0 == 0x07
							|| ictype_0 == 0x08
							|| ictype_1 == 0x23
							|| PELVEDEX.ic_2510
							|| PELVEDEX.ic_2210
							|| PELVEDEX.ic_2120) {
						// This branch covers ictype_0 0x03, 0x07, 0x08 or 0x09, ictype_1 0x23, and
						// the 2510, 2210 and 2120 flags. The ICE chips (0x07 and 0x08) and the
						// 2120 path therefore share these tables, and any other chip type gets
						// only the PASS/NG line.
						if (microshorttest == 1) {
							int j,k;
							// The whole marker array is cleared, not just the first xch entries,
							// so flags left from a wider earlier grid cannot show.
							for(k=0;k<err_flag_x_index.length;k++)
							{
								err_flag_x_index[k]=0;
							}
							for (j = 0; j < xch; j++) {
								// Same test as the short tests: a channel is red when its two
								// readings differ by at least the window.
								if (Math.abs(xdata_array[j]
										- x2data_array[j]) >= microshorttestwindow) {
									ShowLog.d("PELVEDEX","short x\t" + "j = " + j);
									err_flag_x_index[j] = 1;
								}
							}

							SpannableStringBuilder ssbpass = new SpannableStringBuilder(
									"Short Test Window = " + String.format("%03d",microshorttestwindow)+"\n");

							etrr.append(ssbpass);
							String ssstr ="Short Test Window = " + String.format("%03d",microshorttestwindow)+"\n";
							PELVEDEX.fos_write(fos, ssstr.getBytes());
							etrr.append(" __X__  ");
							PELVEDEX.fos_write(fos, " __X__  ".getBytes());
							for (j = 0; j < xch; j++) {
								ssbpass = new SpannableStringBuilder(String.format("CH%02d",j) + ", ");
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
							}
							etrr.append("\nX_Data  ");
							PELVEDEX.fos_write(fos, "\nX_Data  ".getBytes());
							for (j = 0; j < xch; j++) {
								ssbpass = new SpannableStringBuilder(String.format("%04d",xdata_array[j]) + ", ");
								if (err_flag_x_index[j] == 1) {
									ssbpass.setSpan(new ForegroundColorSpan(Color.RED),
											0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
							}

							etrr.append(" \nX2_Data ");
							PELVEDEX.fos_write(fos, " \nX2_Data ".getBytes());

							for (j = 0; j < xch; j++) {
								ssbpass = new SpannableStringBuilder(String.format("%04d",x2data_array[j]) + ", ");
								if (err_flag_x_index[j] == 1) {
									ssbpass.setSpan(new ForegroundColorSpan(Color.RED),
											0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

							}

							etrr.append(" \n\n");
							PELVEDEX.fos_write(fos, " \n\n".getBytes());

							// The 2120 short test fills only the X arrays, so the Y rows are left
							// out for that chip.
							if(!PELVEDEX.ic_2120) {
								for(k=0;k<err_flag_y_index.length;k++)
								{
									err_flag_y_index[k]=0;
								}
								for (j = 0; j < ych; j++) {
									if (Math.abs(ydata_array[j]
											- y2data_array[j]) >= microshorttestwindow) {
										ShowLog.d("PELVEDEX", "short y\t" + "j = " + j);
										err_flag_y_index[j] = 1;
									}
								}

								etrr.append(" __Y__  ");
								PELVEDEX.fos_write(fos, " __Y__  ".getBytes());
								for (j = 0; j < ych; j++) {
									ssbpass = new SpannableStringBuilder(String.format("CH%02d",j) + ", ");
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								}
								etrr.append("\nY_Data  ");
								PELVEDEX.fos_write(fos, "\nY_Data  ".getBytes());

								for (j = 0; j < ych; j++) {
									ssbpass = new SpannableStringBuilder(String.format("%04d",ydata_array[j]) + ", ");
									if (err_flag_y_index[j] == 1) {
										ssbpass.setSpan(new ForegroundColorSpan(Color.RED),
												0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								}
								etrr.append(" \nY2_Data ");
								PELVEDEX.fos_write(fos, " \nY2_Data ".getBytes());

								for (j = 0; j < ych; j++) {
									ssbpass = new SpannableStringBuilder(String.format("%04d",y2data_array[j]) + ", ");
									if (err_flag_y_index[j] == 1) {
										ssbpass.setSpan(new ForegroundColorSpan(Color.RED),
												0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								}
								etrr.append(" \n\n");
								PELVEDEX.fos_write(fos, " \n\n".getBytes());

							}
						}

						// Open table with one row per Y channel and one column per X channel,
						// matching RawData_open as every open test fills it.
						if (opentest == 1) {

							SpannableStringBuilder ssbpass = new SpannableStringBuilder(
									"open Test Window = " + String.format("%03d",opentestthrehold) + "\n");
							etrr.append(ssbpass);
							PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

							etrr.append("      ");
							PELVEDEX.fos_write(fos, "     ,".getBytes());

							for (int i = 0; i < xch; i++) {
								ssbpass = new SpannableStringBuilder(
										String.format("X_%02d", i) + ", ");
								ssbpass.setSpan(
										new ForegroundColorSpan(Color.BLUE), 0,
										5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
							}
							etrr.append("\n");
							PELVEDEX.fos_write(fos, "\n".getBytes());

							for (int i = 0; i < ych; i++) {
								ssbpass = new SpannableStringBuilder(
										String.format("Y_%02d", i) + ", ");
								ssbpass.setSpan(
										new ForegroundColorSpan(Color.BLUE), 0,
										5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								for (int j = 0; j < xch; j++) {

									int show_data = RawData_open[i][j];
									ssbpass = new SpannableStringBuilder(String.format("%04d",show_data) + ", ");
									// Red at or below the open limit, the same comparison the open
									// tests use to clear pass.
									if (RawData_open[i][j] <= opentestthrehold) {
										ShowLog.d("PELVEDEX","opentest x\t" + "i = " + i + "  " + "j = " + j + "  " + "RawData_open[i][j] = " + RawData_open[i][j]);
										ssbpass.setSpan(new ForegroundColorSpan(Color.RED),
												0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
								}

								etrr.append(" \n");
								PELVEDEX.fos_write(fos, "\n".getBytes());
							}

							etrr.append(" \n");
							PELVEDEX.fos_write(fos, "\n".getBytes());
						}

						// Tx rows run over ych and Rx columns over xch, matching the [ych][xch]
						// order RawData_all is filled in.
						if (allnodetest == 1) {
							SpannableStringBuilder ssball = new SpannableStringBuilder(
									"All Node Test \n"
											+ "Window1 = " + String.format("%03d",allnodetestw1) + "\n"
											+ "Window2 = " + allnodetestw2 + "\n"
											+ "YDriven_Maximum = " + allnodetestymax + "\n"
											+ "YDriven_Minimum = " + allnodetestymin + "\n"
											+ "XDriven_Maximum = " + allnodetestxmax + "\n"
											+ "XDriven_Minimum = " + allnodetestxmin + "\n");
							etrr.append(ssball);
							PELVEDEX.fos_write(fos, ssball.toString().getBytes());

							etrr.append("      ");
							PELVEDEX.fos_write(fos, "     ,".getBytes());

							for (int j = 0; j < xch; j++) {
								ssball = new SpannableStringBuilder(
										String.format("Rx%02d", j) + ", ");
								ssball.setSpan(new ForegroundColorSpan(
												Color.BLUE), 0, 5,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssball);
								PELVEDEX.fos_write(fos, ssball.toString().getBytes());

							}

							etrr.append("\n");
							PELVEDEX.fos_write(fos, "\n".getBytes());
							for (int i = 0; i < ych; i++) {

								ssball = new SpannableStringBuilder(String.format("Tx%02d", i) + ", ");
								ssball.setSpan(new ForegroundColorSpan(Color.BLUE),
										0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								etrr.append(ssball);
								PELVEDEX.fos_write(fos, ssball.toString().getBytes());

								for (int j = 0; j < xch; j++) {
									err_flag = true;

									// Here both limits are strict, unlike the X/Y-driven branch: a
									// value equal to allnodetestymax or allnodetestymin stays
									// uncoloured.
									if ((RawData_all[i][j] > allnodetestymax ) || (RawData_all[i][j] < allnodetestymin)) {
										ShowLog.d("PELVEDEX", "allnodetestymax  allnodetestymin   x\t" + "i = " + i + "  " + "j = " + j);
										err_flag = false;
									}

									// The first row has no row above it, and the 2120 chip skips
									// the neighbour and cross checks altogether, so such cells are
									// judged only by the range.
									if ((PELVEDEX.ic_2120) || (i <= 0))
									{
										;
									}
									else {
										if (Math.abs(RawData_all[i][j] - RawData_all[i - 1][j]) > allnodetestw1) {
											ShowLog.d("PELVEDEX", "allnodetestw1    i = " + i + "  " + "j = " + j);
											// When ictype_1 is 0x23 or ic_2510 is set, neighbour
											// steps are logged but not marked red.
											if ((ictype_1 == 0x23) || (PELVEDEX.ic_2510)) {
												;
											} else
												err_flag = false;
										}
										if (j <= 0)
											;
										else {
											// This cross term is the same quantity as in the
											// X/Y-driven tables, written with both differences
											// negated: (a[i-1][j-1]-a[i][j-1]) -
											// (a[i-1][j]-a[i][j]).
											if (Math.abs(RawData_all[i - 1][j - 1] - RawData_all[i][j - 1] - (RawData_all[i - 1][j] - RawData_all[i][j])) > allnodetestw2) {
												ShowLog.d("PELVEDEX", "allnodetestw2    i = " + i + "\t" + "j = " + j);
												err_flag = false;
											}
										}
									}

									ssball = new SpannableStringBuilder(
											String.format("%04d",RawData_all[i][j]) + ", ");
									// On 0x23 and 2510 chips doAllNodeTest decides pass from error
									// counts, so a cell made red here by the per-cell Window2 rule
									// need not mean that the run failed.
									if(err_flag == false){
										ShowLog.d("PELVEDEX","allnodetestw2\t" + "i = " + i + "\t" + "j = " + j + "  " + "RawData_all[i][j] = " + RawData_all[i][j]);
										ssball.setSpan(new ForegroundColorSpan(
														Color.RED), 0, 5,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssball);
									PELVEDEX.fos_write(fos, ssball.toString().getBytes());

								}

								etrr.append(" \n");
								PELVEDEX.fos_write(fos, "\n".getBytes());
							}
							etrr.append(" \n");
							PELVEDEX.fos_write(fos, "\n".getBytes());

							// The self table is a single row of xch values, shown only for the
							// 2120 chip, whose self test fills RawData_all_self.
							if(PELVEDEX.ic_2120) {
								SpannableStringBuilder ssbpass = new SpannableStringBuilder(
										"All Node Self Test \n"
												+ "YDriven_Maximum_self = " + allnodetestymax_self + "\n"
												+ "YDriven_Minimum_self = " + allnodetestymin_self + "\n");
								etrr.append(ssbpass);
								PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());
								for (int j = 0; j < xch; j++) {
									ssbpass = new SpannableStringBuilder(
											String.format("Rx%02d", j) + ", ");
									ssbpass.setSpan(
											new ForegroundColorSpan(Color.BLUE), 0,
											5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								}

								etrr.append("\n");
								PELVEDEX.fos_write(fos, "\n".getBytes());
								for (int i = 0; i < xch; i++) {
									err_flag = true;

									// Strict on both ends, like doAllNodeTest_self_2120: with the
									// defaults, 3600 is red while 1800 and 3500 are not.
									if (RawData_all_self[i] > allnodetestymax_self ||
											RawData_all_self[i] < allnodetestymin_self ) {
										ShowLog.d("PELVEDEX", "allnodetestymax_self allnodetestymin_self   x" + " i = " + i);
										err_flag = false;
									}

									ssbpass = new SpannableStringBuilder(String.format("%04d", RawData_all_self[i]) + ", ");
									if(err_flag == false) {
										ssbpass.setSpan(new ForegroundColorSpan(Color.RED),
												0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									etrr.append(ssbpass);
									PELVEDEX.fos_write(fos, ssbpass.toString().getBytes());

								}
								etrr.append(" \n");
								PELVEDEX.fos_write(fos, "\n".getBytes());
							}
						}
					}
					etrr.append(" \n");
					PELVEDEX.fos_write(fos, "\n".getBytes());

					// The text size in sp is the screen width divided by the smaller channel count
					// plus one, divided by 3. On a 1080-pixel-wide screen with 18 Y and 30 X
					// channels this gives 1080/19=56, then 56/3=18.
					if (xch > ych) {
						etrr.setTextSize(dm.widthPixels/ (ych+ 1) / 3);
					}else{
						ShowLog.d("PELVEDEX","setTextSize = " + dm.widthPixels/ (xch+ 1) / 3);
						etrr.setTextSize(dm.widthPixels/ (xch+ 1) / 3);
						ShowLog.d("PELVEDEX","getTextSize = " + etrr.getTextSize());
					}
					etrr.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

					hsv.addView(etrr);
					sv.addView(hsv);
					mainll.addView(sv);

				} else {
					// Plain mode shows totaldata and colours the whole layout green or red by the
					// verdict.
					etrr.setText(totaldata);
					etrr.setTextColor(Color.BLACK);
					etrr.setTextSize(20.0F);
					etrr.append("\n"	+ " hello world");

					hsv.addView(etrr);
					sv.addView(hsv);
					mainll.addView(sv);
					if (pass)
						mainll.setBackgroundColor(Color.GREEN);
					else
						mainll.setBackgroundColor(Color.RED);
				}

				// The chip is returned to normal mode on every ShowData. A failure here only shows
				// a toast and does not change the verdict.
				if (PELVEDEX.intoNormalMode() != true) {
					Toast.makeText(getApplicationContext(),
							"Back to normal mode fail",
							Toast.LENGTH_LONG).show();
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Replaces the activity content, which until now was empty behind the progress
				// dialog.
				SensorTestI2CActivity.this.setContentView(mainll);

				break;
			}
			// SystemBusy can arrive while the worker is still testing. The activity finishes here,
			// but the worker is not stopped and still posts ShowData at the end.
			case SystemBusy:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Toast.makeText(getApplicationContext(),
						"system busy", Toast.LENGTH_LONG).show();
				SensorTestI2CActivity.this.finish();
				break;
			// Posted when either channel count read as 0xFF.
			case ChannelFail:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Toast.makeText(getApplicationContext(),
						"xch or ych get value is 255", Toast.LENGTH_LONG)
						.show();
				SensorTestI2CActivity.this.finish();
				break;
			case ProtocolFail:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Toast.makeText(getApplicationContext(),
						"Not support this protocol or get value is 255",
						Toast.LENGTH_LONG).show();
				SensorTestI2CActivity.this.finish();
				break;
			case IntoTestModeFail:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Toast.makeText(getApplicationContext(),
						"Into testmode fail", Toast.LENGTH_LONG).show();
				SensorTestI2CActivity.this.finish();
				break;
			default:
				break;
			}
			if(javacommand == 1){
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Registered in onCreate for the result action. It shows the value extra as a toast, with 0
	 * when the extra is missing.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ShowLog.d("PELVEDEX", "SensorTestI2CActivity BroadcastReceiver action is " + action);
			if (action.equals("com.midea.action.tp")) {
				Toast.makeText(SensorTestI2CActivity.this, "Test result is " + intent.getIntExtra("value", 0),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Writes "Success" or "Fail" to a private file, then the same text to PELVEDEX/Sensor_Test.txt
	 * on external storage, replacing its contents. Any exception skips the remaining steps,
	 * including the external copy.
	 */
	public void save_sensor_test_result(boolean pass)
	{
		try {
			// MODE_PRIVATE replaces the app-private file on every call, so it holds only the
			// latest verdict.
			FileOutputStream fos = openFileOutput("Sensor_Test.txt",
					MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);

			if (pass==true) {

				osw.write("Success" + "\n\n");
				osw.flush();
			} else {

				osw.write("Fail" + "\n\n");
				osw.flush();
			}

			osw.close();
			fos.close();

			// copy to sdcard
			File path = Environment
							.getExternalStorageDirectory();
			String path_PELVEDEX = path.getPath() + "/PELVEDEX";
			File file = new File(path_PELVEDEX);
			if (!file.exists()) {
				file.mkdir();
			}
			String fileName_sd = Environment
					.getExternalStorageDirectory().getPath()
					+ "/PELVEDEX/" + "Sensor_Test.txt";
			ShowLog.d("PELVEDEX","fileName_sd = " + fileName_sd);
			// Passing false truncates the file, so Sensor_Test.txt on external storage also holds
			// only the latest verdict.
			FileOutputStream fos_sd = new FileOutputStream(
					fileName_sd, false);
			OutputStreamWriter osw_sd = new OutputStreamWriter(fos_sd);

			if (pass==true) {

				osw_sd.write("Success" + "\n\n");
				osw_sd.flush();
			} else {

				osw_sd.write("Fail" + "\n\n");
				osw_sd.flush();
			}

			osw_sd.close();
			fos_sd.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the limits, optionally overrides them, then starts the worker thread that runs the
	 * tests. Every step after that happens on the worker or in handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//set screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Loads libpelvedex before the worker thread issues its first command.
		System.loadLibrary("pelvedex");

		filter = new IntentFilter();
		filter.addAction("com.midea.action.tp");
		// Registered before the worker can send its first result broadcast.
		registerReceiver(mBroadcastReceiver, filter);
		try {
			// Kept in its own try block: with no extras at all, getExtras() returns null and the
			// call throws, so javacommand stays 0 and the next block fails the same way, leaving
			// every limit at its field default.
			javacommand = getIntent().getExtras().getInt("JavaCommand");
			ShowLog.d("PELVEDEX", "javacommand = "+javacommand);
		} catch (Exception e) {
			ShowLog.d("PELVEDEX", "getIntent().getExtras().getInt Exception");
		}
		try {
			// When extras exist, Bundle.getInt returns 0 for a missing key. A partly filled intent
			// therefore sets absent limits to 0 rather than to the defaults above; for example, a
			// missing "AllModule" makes allnodemodule 0.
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
			uniformorty = getIntent().getExtras().getInt("Unifor");
		} catch (Exception e) {
			ShowLog.d("PELVEDEX", "getIntent().getExtras().getInt Exception");
		}

		// JavaCommand 1 replaces every limit from the extras with fixed values. The X limits come
		// from PELVEDEX constants.
		if (javacommand == 1) {
			microshorttest = 1;
			opentest = 1;
			allnodetest = 1;
			microshorttestwindow = 7;
			opentestthrehold = 600;
			txdeltathrehold = 120;
			rxdeltathrehold = 120;
			allnodetestw1 = 140;
			allnodetestw2 = 140;
			allnodetestymax = 8435;
			allnodetestymin = 7900;
			allnodetestxmax = PELVEDEX.ALLNODETEST_XDri_MAX;
			allnodetestxmin = PELVEDEX.ALLNODETEST_XDri_MIN;
			allnodemodule = 20;
			allnodeTx = 3;
		}

		// The file overrides the limits last, after both the extras and the JavaCommand presets.
		if (force_test == true){
			FileReader fin = null;
			StringBuffer data = new StringBuffer();

			try{
				fin = new FileReader("/sdcard/test.txt");

				BufferedReader m_Readbuf = new BufferedReader(fin);

				int line_num = 0 ;
				while (true){

					String str = m_Readbuf.readLine();
					if(null == str){
						break;
					}
					ShowLog.d("PELVEDEX","str ="+ str);
					if ( line_num >= 3){
						StringTokenizer token = new StringTokenizer(str, ",");
						String[] array = new String[token.countTokens()];
						for (int k = 0; token.hasMoreTokens(); k++) {
							array[k] = token.nextToken();
							ShowLog.d("PELVEDEX","array[i] ="+ array[k] +"  line_num = " + line_num);

							if (line_num == 3) {//microshort test
								if( k == 0)
								{
									microshorttest = Integer.parseInt( array[k]);

									ShowLog.d("PELVEDEX","line_num ="+ line_num);
								} else if(k == 1)
								{
									microshorttestwindow = Integer.parseInt( array[k]);
								}
							}
							else if (line_num == 4) {//open test
								if( k == 0)
								{
									opentest = Integer.parseInt( array[k]);
								}
								else if( k == 1)
								{
									opentestthrehold = Integer.parseInt( array[k]);
								}
							}
							else if (line_num == 5) {//allnode test
								if( k == 0)
								{
									allnodetest = Integer.parseInt( array[k]);
								}
								else if( k == 1)
								{
									allnodetestw1 = Integer.parseInt( array[k]);
								}
								else if( k == 2)
								{
									allnodetestw2 = Integer.parseInt( array[k]);
								}
								else if( k == 3)
								{
									allnodetestymax = Integer.parseInt( array[k]);
								}
								else if( k == 4)
								{
									allnodetestymin = Integer.parseInt( array[k]);
								}
								else if( k == 5)
								{
									allnodetestxmax = Integer.parseInt( array[k]);
								}
								else if( k == 6)
								{
									allnodetestxmin = Integer.parseInt( array[k]);
								}
							}
						}
					}
					data.append(str);
					line_num++;
				}
			}
			catch(Exception e)
			{
				// A number that fails to parse ends the read. Values parsed before it stay in
				// effect.
				ShowLog.d("PELVEDEX","ExceptionExceptionExceptionException=" );
			}
			finally
			{
				try
				{
					// fin is still null when the file could not be opened; the empty catch absorbs
					// the resulting exception.
					fin.close();
				}
				catch (Exception e)
				{
					;
				}
			}
		}
		ShowLog.d("PELVEDEX","microshorttest = "+microshorttest);
		ShowLog.d("PELVEDEX","opentest  = "+opentest);
		ShowLog.d("PELVEDEX","allnodetest = "+allnodetest);
		ShowLog.d("PELVEDEX","microshorttestwindow = "+microshorttestwindow);
		ShowLog.d("PELVEDEX","opentestthrehold = "+opentestthrehold);
		ShowLog.d("PELVEDEX","allnodetestw1 = "+allnodetestw1);
		ShowLog.d("PELVEDEX","allnodetestw2 = "+allnodetestw2);
		ShowLog.d("PELVEDEX","allnodetestymax = "+allnodetestymax);
		ShowLog.d("PELVEDEX","allnodetestymin = "+allnodetestymin);
		ShowLog.d("PELVEDEX","allnodetestxmax = "+allnodetestxmax);
		ShowLog.d("PELVEDEX","allnodetestxmin = "+allnodetestxmin);
		// Indeterminate and not cancelable, so the user waits until a handler case or a worker
		// error path dismisses it.
		progressDialog = ProgressDialog.show(this, "Info", "Testing...", true, false);

		// create new thread to be in charge of data transfer
		new Thread() {
			// Worker body: all device I/O and all test methods run here, off the main thread, and
			// the results reach the screen only through handler messages.
			@Override
			public void run() {

				Message message = null;
				ShowLog.d("PELVEDEX","PELVEDEX.sleep(1000) ");
				// Waits one second before the first command.
				PELVEDEX.sleep(1000);

				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null,null);
				// A non-zero return from the open command aborts the run on this thread.
				if (CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null,null) == 0) {
					ShowLog.d("PELVEDEX","PELVEDEX_JAVA_CMD_OPEN_CONTROLLER ok ");
				} else {
					Intent mIntent = new Intent("com.midea.action.tp");
					Bundle bundle = new Bundle();
					bundle.putInt("value", pass ? 1 : 0);
					mIntent.putExtras(bundle);
					sendBroadcast(mIntent);
					// The worker has no Looper of its own, so one is prepared to show the toast.
					// Looper.loop() then blocks this thread, so none of the later steps run.
					Looper.prepare();
					Toast.makeText(SensorTestI2CActivity.this,"NO CONTROL PERMISSION",
							Toast.LENGTH_SHORT).show();

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					SensorTestI2CActivity.this.finish();
					Looper.loop();
				}
				// Interrupts stay disabled during the tests. ENABLED_IRQ is sent before ShowData
				// and before the ChannelFail and ProtocolFail returns.
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DISABLED_IRQ,null,null);
				// Skipped for the 2120 chip. onDestroy sends the same command code with 0x50 when
				// the activity closes.
				if(!PELVEDEX.ic_2120)
				{
					receivedata[0] = 0x51;
					CallShareLibrary.exeCommand(4340L, receivedata, null);
					PELVEDEX.sleep(100);
				}
				// If test mode cannot be entered, IntoTestModeFail is posted and no test runs.
				if (PELVEDEX.intoTestMode() == true) {
					if(PELVEDEX.ic_2120)
					{
						// Polls command 8227 up to ten times, 5 ms apart, until the first reply
						// byte is not 0xFF. The channel counts are taken from bytes 6 and 7 even
						// if all ten tries returned 0xFF.
						for(int i=0;i<10;i++)
						{
							CallShareLibrary.exeCommand(8227L, receivedata, null);
							ShowLog.d("PELVEDEX"," = " + PELVEDEX.ByteToInt(receivedata[0]) + "." + PELVEDEX.ByteToInt(receivedata[1]));
							if(PELVEDEX.ByteToInt(receivedata[0]) != 0xFF)break;
							PELVEDEX.sleep(5);
						}
						// For the 2120 chip the order is open, then short, then all-node together
						// with the self test.
						xch = PELVEDEX.ByteToInt(receivedata[6]);
						ych = PELVEDEX.ByteToInt(receivedata[7]);
						if (opentest == 1) {
							doOpenTest_2120();
						}
						if (microshorttest == 1) {
							doMicroShortTest_2120();
						}
						if (allnodetest == 1) {
							doAllNodeTest_2120();
							doAllNodeTest_self_2120();
						}
					}
					else
					{
						// Other chips report the channel counts in bytes 4 and 5 of the resolution
						// reply.
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, receivedata, null);
						xch = PELVEDEX.ByteToInt(receivedata[4]);
						ych = PELVEDEX.ByteToInt(receivedata[5]);
						// After ChannelFail (or ProtocolFail below) this thread only turns the IRQ
						// back on and stops; the handler finishes the activity.
						if (xch == 0xFF || ych == 0xFF) {
							message = new Message();
							message.what = ChannelFail;
							handler.sendMessage(message);
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);
							return;
						}
						// Command 4162 returns the two protocol bytes that the CDC methods branch
						// on.
						CallShareLibrary.exeCommand(4162L, receivedata, null);
						protocol_0 = PELVEDEX.ByteToInt(receivedata[0]);
						protocol_1 = PELVEDEX.ByteToInt(receivedata[1]);
						ShowLog.d("PELVEDEX","protocol_0 =  "+ protocol_0 + "   protocol_1 = "+protocol_1 );
						// Traced case by case, this accepts the protocol only when protocol_0 is
						// 0x02 or 0x03 and protocol_1 is not 0xFF. For example, 0x03,0x01 passes,
						// while 0x04,0x02 is rejected by the third clause.
						if (protocol_0 == 0xFF || protocol_1 == 0xFF
								|| ((protocol_0 != 0x03) && (protocol_0 != 0x02) && (protocol_1 != 0x02))
								|| ((protocol_0 != 0x03) && (protocol_0 != 0x02) && (protocol_1 != 0x03))) {
							message = new Message();
							message.what = ProtocolFail;
							handler.sendMessage(message);
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);
							return;
						}

						try{
							// If this command throws, ictype and its bytes keep their earlier
							// values and the chip checks below use whatever receivedata holds.
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, receivedata,null);
							ShowLog.d("PELVEDEX","ic type(kernel version) = "+ PELVEDEX.ByteToInt(receivedata[0]) + "." + PELVEDEX.ByteToInt(receivedata[1]));
							// The two reply bytes form a 16-bit type: 0x10, 0x25 give 0x1025,
							// which sets PELVEDEX.ic_2510 below.
							ictype = (PELVEDEX.ByteToInt(receivedata[0]) << 8) + PELVEDEX.ByteToInt(receivedata[1]);
							ictype_0 = PELVEDEX.ByteToInt(receivedata[0]);
							ictype_1 = PELVEDEX.ByteToInt(receivedata[1]);
						}catch(Exception e)
						{
							ShowLog.d("PELVEDEX","read ic type error read value is : "+ receivedata[0] +"." +receivedata[1]);
						}
						// ICE mode chips
						if((receivedata[0] == 0x07)&&(receivedata[1] == 0x00)) {
							// The two ICE chips are recognised from the raw reply bytes 0x07,0x00
							// and 0x08,0x00. Each gets its own chip id, segment width and channel
							// count.
							ice_flag = true;
							chip_id_H = 0x21;	//33
							chip_id_L = 0x15;	//21
							cdcafenum = 0x06;

							channel = 31 ;
						}

						if((receivedata[0] == 0x08)&&(receivedata[1] == 0x00)) {
							ice_flag = true;
							chip_id_H = 0x21;	//33
							chip_id_L = 0x16;	//22
							cdcafenum = 0x0c;

							channel = 41;
						}

						// These types set the 2210 or 2510 flag. This class only ever sets the
						// flags to true.
						if ((ictype == 0x1022)||(ictype == 0x1122)||(ictype == 0x1721)) {
							PELVEDEX.ic_2210 = true;
							ShowLog.d("PELVEDEX","sensor test PELVEDEX.ic_2210 = true");
						}

						if ((ictype == 0x1025) || (ictype == 0x1125)) {
							PELVEDEX.ic_2510 = true;
							ShowLog.d("PELVEDEX","sensor test PELVEDEX.ic_2510 = true");
						}

						// Preloaded with the chip id; doreadyICEtest writes the same two bytes
						// again before its first command.
						receivedata[0] = (byte) chip_id_H;
						receivedata[1] = (byte) chip_id_L;

						/* ICE mode when find chip id 0x21 0x15 or 0x21 0x16 */
						if(ice_flag) {
							// Every ICE test runs the same sequence: leave and re-enter test mode,
							// read and prepare the registers in doreadyICEtest, run the scan, then
							// send command 8200.
							if(microshorttest == 1) {
								ShowLog.d("PELVEDEX","microshorttest == 1");
								PELVEDEX.intoNormalMode();
								PELVEDEX.intoTestMode();

								doreadyICEtest();
								doICEMicroShortTest();	//test by ICE Mode

								CallShareLibrary.exeCommand(8200L, receivedata, null);
							}

							if(opentest == 1) {
								ShowLog.d("PELVEDEX","opentest == 1");
								PELVEDEX.intoNormalMode();
								PELVEDEX.intoTestMode();

								mode = 0;

								doreadyICEtest();
								doICEOpenTest(0x0f, mode);	//test by ICE Mode
								CallShareLibrary.exeCommand(8200L, receivedata, null);
							}

							//All Node test
							if(allnodetest == 1) {
								ShowLog.d("PELVEDEX","allnodetest == 1");
								PELVEDEX.intoNormalMode();
								PELVEDEX.intoTestMode();

								CDC_GAIN0 = CDC_GAIN0 & 0x0f;
								mode = 1;

								doreadyICEtest();
								doICEOpenTest(CDC_GAIN0, mode);

								CallShareLibrary.exeCommand(8200L, receivedata, null);
							}
						}
						else if(ictype_0 == 0x05) {
							// X/Y-driven chips read the Y-driven grid before the X-driven one in
							// both the open and the all-node pass.
							if(opentest == 1){
								ShowLog.d("PELVEDEX","opentest == 1");
								doYDriven_CDC_Normal();//Y_Driven
								doXDriven_CDC_Normal();//X_Driven
							}

							// Test mode is re-entered between the two passes even when the open
							// pass was skipped.
							PELVEDEX.intoNormalMode();
							PELVEDEX.intoTestMode();

							if(allnodetest == 1){
								ShowLog.d("PELVEDEX","allnodetest == 1");
								doYDriven_CDC_8bits();//Y_Driven
								doXDriven_CDC_8bits();//X_Driven
							}
						}else {

							// All remaining chips use the firmware-command tests in the order
							// short, open, all-node.
							if(microshorttest==1 ){
								doMicroShortTest();//Rx/Tx
							}
							if(opentest==1){
								doOpenTest();//Rx/Tx
							}
							if(allnodetest==1){
								doAllNodeTest();//Rx/Tx
							}
						}
					}

					// Runs after all tests, even when SystemBusy was sent.
					CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);

					// ShowData is posted whatever the tests found; the verdict travels in pass,
					// not in the message.
					message = new Message();
					message.what = ShowData;
					handler.sendMessage(message);
				} else {
					// The handler shows a toast and finishes the activity.
					message = new Message();
					message.what = IntoTestModeFail;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * Prepares an ICE scan. It sends the chip id, reads one address byte per Y channel (from
	 * 0x80+i) and per X channel (from 0xC0+i) with command 8209, then captures the CDC registers,
	 * rebuilds the panel configuration and writes the setup registers.
	 */
	public void doreadyICEtest() {

		receivedata[0] = (byte) chip_id_H;//Chip_ID high byte
		receivedata[1] = (byte) chip_id_L;//Chip_ID low byte
		CallShareLibrary.exeCommand(8199L, receivedata, null);

		//get y channel address
		for (int i=0; i < ych; i++) {
			receivedata[0] = (byte) (0x80+i);//Address low byte
			receivedata[1] = 0x00;//Address high byte
			receivedata[2] = 0x08;
			CallShareLibrary.exeCommand(8209L, receivedata, null);
			// The reply byte is sign-extended into the int table, so a reply of 0 or of 0x80 to
			// 0xFF gives a value of zero or below and takes the abort path.
			ydata_address[i] = receivedata[0];

			// On a bad address this leaves ICE and test mode, resets the chip, dismisses the
			// dialog and finishes the activity, then shows a toast from a prepared Looper.
			// Looper.loop() blocks the worker, so the lines after it do not run.
			if(ydata_address[i] <= 0){
				ShowLog.d("PELVEDEX","ydata_address[i] =" + ydata_address[i]);
				CallShareLibrary.exeCommand(8200L, receivedata, null);
				PELVEDEX.intoNormalMode();
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SOFTWARE_RESET, receivedata, null);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				SensorTestI2CActivity.this.finish();
				Looper.prepare();
				Toast.makeText(getApplicationContext(), "ydata_address[ "+ i + "] = " + ydata_address[i], Toast.LENGTH_LONG).show();
				Looper.loop();
				CallShareLibrary.exeCommand(8200L, receivedata, null);
				PELVEDEX.intoNormalMode();
				return;
			}
		}

		//get x channel address
		for (int i=0; i < xch; i++) {
			receivedata[0] = (byte) (0xC0+i);//Address low byte
			receivedata[1] = 0x00;//Address high byte
			receivedata[2] = 0x08;
			CallShareLibrary.exeCommand(8209L, receivedata, null);
			xdata_address[i] = receivedata[0];

			if(xdata_address[i] <= 0){
				ShowLog.d("PELVEDEX","xdata_address[i] =" + xdata_address[i]);
				CallShareLibrary.exeCommand(8200L, receivedata, null);
				PELVEDEX.intoNormalMode();
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SOFTWARE_RESET, receivedata, null);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				SensorTestI2CActivity.this.finish();
				Looper.prepare();
				Toast.makeText(getApplicationContext(), "xdata_address[ "+ i + "] = "+ xdata_address[i], Toast.LENGTH_LONG).show();
				Looper.loop();
				return;
			}
		}

		// Each inwrite returns the register's 32-bit value; the captured values are written back
		// by doICEOpenTest.
		CDC_YCKSH = inwrite(0x00080020);

		CDC_PANELCFG = inwrite(0x00080040);
		// Keeps only bit 16 of the original value and rebuilds the rest from the channel counts.
		// With ych 18, xch 31 and 6 channels per segment this is 18 + (6<<8) = 0x612, plus 0x10000
		// if bit 16 was set.
		CDC_PANELCFG_b16 = (CDC_PANELCFG & 0x10000);
		totalsegnum = (xch/cdcafenum);
		if(xch%cdcafenum != 0) {
			totalsegnum++;
		}
		CDC_PANELCFG = ych + (totalsegnum<<8) + CDC_PANELCFG_b16;

		CDC_AFETIME0 = inwrite(0x00080010);
		CDC_AFETIME1 = inwrite(0x00080014);
		// These two reads are issued, but their values are not kept.
		inwrite(0x00080018);
		inwrite(0x0008001C);

		CDC_RXMAP = inwrite(0x00080048);
		CDC_RXMAP2 = inwrite(0x00080058);

		CDC_GAIN0 = inwrite(0x00080348);

		READ30 = inwrite(0x00080330);
		READ8C = inwrite(0x0008038C);
		READ90 = inwrite(0x00080390);
		READ94 = inwrite(0x00080394);
		READ0C = inwrite(0x0008000C);

		READ98 = inwrite(0x00080398);
		READ84 = inwrite(0x00080384);
		READ80 = inwrite(0x00080380);

		READC8 = inwrite(0x000802C8);
		READ78 = inwrite(0x00080378);

		receivedata[0]=0;
		receivedata[1]=0x3c;
		receivedata[2]=0;
		receivedata[3]=(byte)0xae;
		CallShareLibrary.exeCommand(8205L, receivedata, null);

		outwrite(0x00042000,0x0F154927,4);
		receivedata[0] = (byte) chip_id_H;//Chip_ID high byte
		receivedata[1] = (byte) chip_id_L;//Chip_ID low byte
		CallShareLibrary.exeCommand(8206L, receivedata, null);

		// Read-modify-write that sets bit 26 (0x04000000) and keeps the other bits of the
		// register.
		int data = inwrite(0x00042008);
		data = data | (1<<26);
		outwrite(0x00042008,data,4);
		outwrite(0x00040024,1,4);
		PELVEDEX.sleep(100);
		outwrite(0x0008031C, 0x00001FFF, 4);
	}

	/**
	 * Micro-short scan for ICE chips. The first pass fires one conversion and reads one byte per
	 * channel into tempbuff, which is mapped through the address tables into xdata_array and
	 * ydata_array. The second pass fires once per channel with the receive maps shifted, builds
	 * the second readings, and clears pass for any channel whose readings differ by at least the
	 * window.
	 */
	public void doICEMicroShortTest() {

		ShowLog.d("PELVEDEX","doICEMicroShortTest" );
		outwrite(0x00080388, 1, 4);
		outwrite(0x0008033C, 3, 4);
		outwrite(0x00080348, 1, 4);
		outwrite(0x0008004C, 7, 4);
		outwrite(0x00080050, 0, 4);

		outwrite(0x00080000, 0x021F0000, 4);

		outwrite(0x00080000, 0x021F0001, 4);

		//confirm cmd
		for ( int i = 0; i<50; i++  ) {
			inwrite(0x00080050);
			// inwrite leaves the register's low byte in receivedata[0]. The loop stops once bit 1
			// is set and the byte is not 0xFF, or after 50 reads, without the 5 ms sleep the other
			// polls use.
			if( ((receivedata[0]&0x02)==0x02) && (receivedata[0] != (byte) 0xff)) {
				break;
			}
		}

		outwrite(0x00080000, 0x021F0000, 4);

		PELVEDEX.sleep(5);

		//get_CDC_data
		for(int i=0; i<channel; i++) {
			// i % cdcafenum cycles through cdcafenum result registers: with 6 per segment, channel
			// 7 reads 0x00080281.
			inwrite_1byte(0x00080280 + i%cdcafenum );
			tempbuff[i] = receivedata[0];
		}

		for( int i = 0; i < xch; i++ ) {
			// Maps an address byte to a tempbuff slot in the range 0 to cdcafenum-1. With 6 per
			// segment, address 13 gives slot 0 and address 12 gives slot 5.
			if(xdata_address[i] % cdcafenum != 0) {
				xdata_array[i] = PELVEDEX.ByteToInt(tempbuff[(xdata_address[i] % cdcafenum) - 1]);
			} else {
				xdata_array[i] = PELVEDEX.ByteToInt(tempbuff[(xdata_address[i] % cdcafenum) + (cdcafenum - 1)]);
			}
		}

		for( int i = 0; i < ych; i++ ) {
			if(ydata_address[i] % cdcafenum != 0) {
				ydata_array[i] = PELVEDEX.ByteToInt(tempbuff[(ydata_address[i] % cdcafenum) - 1]);
			} else {
				ydata_array[i] = PELVEDEX.ByteToInt(tempbuff[(ydata_address[i] % cdcafenum) + (cdcafenum - 1)]);
			}
		}

		outwrite(0x00080388, 1, 4);
		outwrite(0x0008033C, 3, 4);
		outwrite(0x00080348, 1, 4);
		outwrite(0x0008034C, 7, 4);

		inwrite(0x00080040);
		int data = receivedata[0] + (receivedata[1] << 8) + (receivedata[2] << 16) + ((receivedata[3] | 7) << 24);
		outwrite(0x00080040, data, 4);

		inwrite(0x00080040);
		// The & 0 clears the top byte, so only the low three bytes of the register are written
		// back.
		data = (receivedata[0] & 0xff) + ((receivedata[1] & 0xff) << 8) + ((receivedata[2] & 0xff) << 16) + ((receivedata[3] & 0) << 24);
		outwrite(0x00080040, data, 4);

		outwrite(0x00080044, 0xffffffff, 4);

		outwrite(0x00080054, 0x000001ff, 4);

		for(int i=0; i<channel; i++) {

			// Every 32 channels the map registers restart: rxmap2 becomes i/32 and rxmap is that
			// value XOR 1. Channel 0 gives 0 and 1, and channel 32 gives 1 and 0; between those
			// steps both are shifted left by one bit.
			if( (i%32) == 0 ) {
				int rxmap2 = ((i/32) ^ (0x00000000));
				outwrite(0x00080058, rxmap2, 1);

				int rxmap = (rxmap2 ^ (0x00000001));
				outwrite(0x00080048, rxmap, 1);
			}
			else {
				outwrite(0x00080048, inwrite(0x00080048)<<1, 1);
				outwrite(0x00080058, inwrite(0x00080058)<<1, 1);
			}

			int temp2 = inwrite(0x000800C0);
			// Puts the channel number plus one into the low byte of 0x000800C0 and keeps the upper
			// three bytes, so channel 4 writes 5.
			outwrite(0x000800C0, (temp2 & 0xffffff00) | (i+1), 4);

			outwrite(0x00080050, 0, 4);
			//fire
			outwrite(0x00080000, 0x021F1000, 4);
			outwrite(0x00080000, 0x021F1001, 4);

			//confirm command
			for ( int j = 0; j<50; j++ ) {
				PELVEDEX.sleep(5);
				inwrite(0x00080050);
				if( ((receivedata[0]&0x02)==0x02) && (receivedata[0] != (byte) 0xff)) {
					break;
				}
			}

			outwrite(0x00080000, 0x021F1000, 4);

			//getCDCData
			inwrite_1byte(0x00080280 + (i%cdcafenum));

			// tempbuff now holds the second reading per scan channel, in scan order.
			tempbuff[i] = receivedata[0];
		}

		for( int i = 0; i < xch; i++ ) {
			// The second reading is indexed by the address byte minus one, not through the modulo
			// mapping used for the first reading.
			x2data_array[i] = PELVEDEX.ByteToInt(tempbuff[xdata_address[i] - 1]);
			if(Math.abs(xdata_array[i] - x2data_array[i]) >= microshorttestwindow) {
				pass = false;
			}
		}

		for( int i = 0; i < ych; i++ ) {
			y2data_array[i] = PELVEDEX.ByteToInt(tempbuff[ydata_address[i] - 1]);
			if(Math.abs(ydata_array[i] - y2data_array[i]) >= microshorttestwindow) {
				pass = false;
				status = false;
			}
		}
	}

	/**
	 * One ICE scan. It restores the registers captured by doreadyICEtest, programs the buffer and
	 * address registers, sets the gain, fires the conversion and then starts sensing, polling a
	 * status register after each step. It then reads ych*xch words and checks them against the
	 * open limit (mode 0) or the all-node limits (mode 1).
	 */
	public void doICEOpenTest(int gain, int mode) {

		ShowLog.d("PELVEDEX","Open test start");
		outwrite(0x00042038,0x01010000,4);
		outwrite(0x0004203c,0x00000101,4);

		outwrite(0x00080388, 0x00000001, 4);
		outwrite(0x00080330, READ30, 4);
		// Written as the saved value ORed with the register's current value, so bits already set
		// stay set.
		outwrite(0x0008038C, READ8C | inwrite(0x0008038C), 4);
		outwrite(0x00080390, READ90, 4);
		outwrite(0x00080394, READ94, 4);

		outwrite(0x0008000C, READ0C, 4);
		outwrite(0x00080398, READ98, 4);

		outwrite(0x00080384, READ84, 4);
		outwrite(0x00080380, READ80, 4);
		outwrite(0x000802C8, READC8, 4);
		outwrite(0x00080378, READ78, 4);
		outwrite(0x0008037C, 0x00000000, 4);
		outwrite(0x00080000, 0x021F0000, 4);
		outwrite(0x00080044, 0xffffffff, 4);
		outwrite(0x00080054, 0x000001ff, 4);
		outwrite(0x00080020, CDC_YCKSH, 4);

		outwrite(0x00080040, CDC_PANELCFG, 4);

		outwrite(0x00080010, CDC_AFETIME0, 4);
		outwrite(0x00080014, CDC_AFETIME1, 4);

		outwrite(0x00072030, 0x00000101, 4);
		outwrite(0x00072034, 0x00000201, 4);

		outwrite(0x0007203C, 0x04000004, 4);

		// BUF0CON0 packs the last row index and the last segment index: ych 18 with 6 segments
		// gives 17 + (5<<8) = 0x511.
		BUF0CON0 = ych - 1 + ((totalsegnum - 1) << 8);
		outwrite(0x00072000, BUF0CON0, 4);
		int temp = cdcafenum - 1;
		// The same value cdcafenum-1 goes into all four bytes: 6 per segment gives 0x05050505.
		outwrite(0x00072004, (temp << 8) + temp + (temp << 16) + (temp << 24), 4);

		outwrite(0x00072014,0x00010001,4);
		outwrite(0x00072018,0x00010101,4);

		outwrite(0x00072040,0x00028000,4);
		outwrite(0x00072044,0x00029000,4);
		outwrite(0x00072048,0x0002a000,4);

		// Packs four address bytes per 32-bit word, lowest first, and moves the register by four
		// per word. Addresses 3, 5, 7 and 9 become 0x09070503.
		for(int i=0;i<ych;i+=4) {
			outwrite((0x00080080 + i), ydata_address[i] + (ydata_address[i+1]<<8) + (ydata_address[i+2]<<16) + (ydata_address[i+3]<<24), 4);
		}
		for(int i=0;i<xch;i+=4) {
			outwrite((0x000800C0 + i), xdata_address[i] + (xdata_address[i+1]<<8) + (xdata_address[i+2]<<16) + (xdata_address[i+3]<<24), 4);
		}

		outwrite(0x00080048, CDC_RXMAP, 4);
		outwrite(0x00080058, CDC_RXMAP2, 4);

		outwrite(0x00080348, gain, 4);

		// The open scan (mode 0) writes three extra registers that the all-node scan leaves as
		// set.
		if(mode == 0) {
			outwrite(0x0008033C,0x00000003,4);
			outwrite(0x00080330,0x00000012,4);
			outwrite(0x0008038C,inwrite(0x0008038C),4);
		}

		outwrite(0x0008019C,0x00000200,4);
		outwrite(0x00080198,0x00000100,4);

		outwrite(0x00080190, 0, 4);
		outwrite(0x00080194, 0, 4);

		outwrite(0x0008004C, 7, 4);
		outwrite(0x00080050, 0, 4);

		//fire cmd
		outwrite(0x00080000, 0x021F0001, 4);

		//confirm cmd
		for (int i = 0; i < 50; i++) {
			PELVEDEX.sleep(5);
			inwrite(0x00080050);
			if (((receivedata[0] & 0x02) == 0x02) && (receivedata[0] != (byte) 0xff)) {
				break;
			}
		}

		outwrite(0x00080000, 0x021F0000, 4);

		// Writes 0x00080198 back with its own current value.
		outwrite(0x00080198, inwrite(0x00080198), 4);

		outwrite(0x00072024, 0x00000000, 4);

		//start sensing
		outwrite(0x00080000, 0x031F0000, 4);

		//confirm cmd
		for (int i = 0; i < 50; i++) {
			PELVEDEX.sleep(5);
			inwrite(0x00072024);
			// Sensing is taken as done once bit 0 or bit 4 of the status byte is set and the byte
			// is not 0xFF, or after 50 tries at 5 ms each.
			int tmp = ((receivedata[0] & 0x11));
			if ((tmp == 0x01 || tmp == 0x10 || tmp == 0x11) && (receivedata[0] != (byte) 0xff)) {
				break;
			}
		}
		outwrite(0x00080000, 0x021F0000, 4);

		int index = 0;
		if(mode == 0) {
			RawData_open = new int[ych][xch];
		}
		else if (mode == 1) {
			RawData_all = new int[ych][xch];
		}

		for (int i = 0; i < ych; i++) {
			for (int j = 0; j < xch; j++) {
				if(mode == 0) {
					// Results are 32-bit words from 0x00028000 in row-major order, so cell (i, j)
					// is at 0x28000 + 4*(i*xch + j). With xch 31, cell (1, 2) is at offset 132,
					// which is 0x28084.
					RawData_open[i][j] = inwrite(0x00028000+index);
				}
				else if(mode == 1) {
					RawData_all[i][j] = inwrite(0x00028000+index);
				}
				index += 4;
			}
		}

		// Any single cell at or below the open limit fails the run.
		if(mode == 0) {		//open test compare
			int value = 0;
			for (int i = 0; i < ych; i++) {
				for (int j = 0; j < xch; j++) {
					value = RawData_open[i][j];
					if (value <= opentestthrehold) {
						pass = false;
						status = false;
					}
				}
			}
		}

		if (mode == 1){//all node test
			int diff = 0;
			int sum = 0;
			int[][] window1 = new int[ych][xch];
			int[][] window2 = new int[ych][xch];
			int[][] window3 = new int[ych][xch];
			int Maximun_Window1 = 0;
			int Maximun_Window2 = 0;
			//store for each ych and xch to window1
			for (int i = 0; i < ych; i++) {
				for (int j = 0; j < xch; j++) {
					int value = RawData_all[i][j];
					window1[i][j] = value;

					// The extremes and the sum cover every cell, while the range test fails on a
					// single value strictly outside the Y limits.
					if(allnodeYdrivenMax < value){
						allnodeYdrivenMax = value;
					}
					if(allnodeYdrivenMin > value){
						allnodeYdrivenMin = value;
					}
					sum += value;
					if((value > allnodetestymax)||(value < allnodetestymin)){
						pass = false;
						status = false;
					}
				}
			}

			//get maximum neighbour diff value
			for (int i = 0; i < xch; i++) {
				// window2 holds the signed step from each row to the next per column. The loops
				// run over columns on the outside and rows on the inside, so window2[j-1][i] is
				// the step into row j.
				for (int j = 1; j < ych; j++) {
					// This is the signed step down a column. The largest step either way is
					// kept in Maximun_Window1.
					diff = window1[j][i] - window1[j-1][i];
					window2[j-1][i] = diff;

					if(Maximun_Window1 < Math.abs(diff)){
						Maximun_Window1 = Math.abs(diff);
					}
				}
			}

			//get maximum cross diff value
			for (int i = 0; i < ych-1; i++) {
				for (int j = 1; j < xch; j++) {
					// Takes the difference of neighbouring vertical steps across columns, the same
					// cross term as Window2 elsewhere. The largest value either way counts.
					diff = window2[i][j] - window2[i][j-1];
					window3[i][j-1] = diff;

					if(Maximun_Window2 < Math.abs(diff)){
						Maximun_Window2 = Math.abs(diff);
					}
				}
			}

			// The run fails when the largest step or the largest cross term is strictly greater
			// than its window.
			if((Maximun_Window2 > allnodetestw2)||(Maximun_Window1 > allnodetestw1)){
				pass = false;
				status = false;
			}
			// sum/(ych*xch) is integer division done before the result is widened to double, so a
			// sum of 1000 over 3 cells stores 333.0.
			allnodeYdrivenAverage = (sum/(ych*xch));
		}
	}

	public void doICEAllNodeTest(){
	}


	/**
	 * X-driven normal read. With protocol 0x02,0x02 it sends command 4335 with 0xE3 and then 4339
	 * with 0x02,0x02, each twice. With 0x02,0x03 or a 0x03 first byte it sends one 4339 command.
	 * It then waits for status 0x50, reads the X all-point reply and checks every value against
	 * the open limit.
	 */
	public void doXDriven_CDC_Normal() {
		ShowLog.d("PELVEDEX","doXDriven_CDC_Normal   start");
		int test_count = 0;
		PELVEDEX.sleep(40);
		if ((protocol_0 == 0x02) && (protocol_1 == 0x02)) {
			receivedata[0] = (byte) (0xE3);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			PELVEDEX.sleep(10);
			receivedata[0] = (byte) (0xE3);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			test_count=0;
			do {
				PELVEDEX.sleep(5);
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
				test_count++;
			} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

			// SystemBusy is posted, but the method does not stop and goes on to read the data.
			if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT) {
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}

			receivedata[0] = 0x02;
			receivedata[1] = 0x02;
			CallShareLibrary.exeCommand(4339L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		} else if((protocol_0 == 0x02) && (protocol_1 == 0x03)||(protocol_0 == 0x03))
		{
			receivedata[0] = 0x04;
			receivedata[1] = 0x02;
			receivedata[2] = 0x00;
			receivedata[3] = (byte)0xE3;
			CallShareLibrary.exeCommand(4339L, receivedata,null);
		}
		test_count=0;
		do {
			PELVEDEX.sleep(5);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
			test_count++;
		} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

		if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT) {
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		boolean result = true;
		boolean x_cdc_normal_pass = true;
		RawData_Xdriven_Normal = new int[xch][ych];

		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_X_ALL_POINT_NEW, save_data_for_diff, null);
		for (int i = 0; i < xch; i++) {
			for (int j = 0; j < ych; j++) {

				// Each reply row has two leading bytes followed by ych values, so row i starts at
				// i*(ych+2)+2. With ych 18, row 1 column 0 is at byte 22.
				int show_data = PELVEDEX.ByteToInt(save_data_for_diff[i*(ych+2)+j+2]);

				RawData_Xdriven_Normal[i][j] = show_data;

				if (show_data <= opentestthrehold) {
					x_cdc_normal_pass = false;
				}
			}
		}

		result = x_cdc_normal_pass;

		// ANDing keeps a failure from an earlier test: this result can only clear pass.
		pass = pass & result;

		ShowLog.d("PELVEDEX","doXDriven_CDC_Normal   end");
	}

	/**
	 * Y-driven version of the normal read. It uses 0xE2 and the Y all-point reply, and its rows
	 * are Y channels, each xch values long.
	 */
	public void doYDriven_CDC_Normal() {
		ShowLog.d("PELVEDEX", "doYDriven_CDC_Normal   start");
		int test_count = 0;
		PELVEDEX.sleep(40);
		if ((protocol_0 == 0x02) && (protocol_1 == 0x02)) {
			receivedata[0] = (byte) (0xE2);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			test_count=0;
			do {
				PELVEDEX.sleep(5);
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
				test_count++;
			} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

			if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT) 	{
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
			receivedata[0] = 0x02;
			receivedata[1] = 0x02;
			CallShareLibrary.exeCommand(4339L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		} else if((protocol_0 == 0x02) && (protocol_1 == 0x03)||(protocol_0 == 0x03))
		{
			receivedata[0] = 0x04;
			receivedata[1] = 0x02;
			receivedata[2] = 0x00;
			receivedata[3] = (byte) (0xE2);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		}
		test_count=0;
		do {
			//wait I2CINT down
			PELVEDEX.sleep(5);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
			test_count++;
		} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

		if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT) {
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}
		ShowLog.d("PELVEDEX"," test 11111111111 start");
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_Y_ALL_POINT_NEW, save_data_for_diff,null);
		boolean result = true;
		boolean y_cdc_normal_pass = true;
		RawData_Ydriven_Normal = new int[ych][xch];

		for (int i = 0; i < ych; i++) {
			for (int j = 0; j < xch; j++) {

				// Row i starts at i*(xch+2)+2 because Y rows carry xch values behind two leading
				// bytes.
				int show_data = PELVEDEX.ByteToInt(save_data_for_diff[i*(xch+2)+j+2]);
				RawData_Ydriven_Normal[i][j] = show_data;

				if (show_data <= opentestthrehold) {
					y_cdc_normal_pass = false;
				}
			}
		}

		result = y_cdc_normal_pass;

		pass = pass & result;

		ShowLog.d("PELVEDEX","doYDriven_CDC_Normal   end");
	}

	/**
	 * X-driven 8-bit read. It uses the same command sequence as the normal read with 0x06 in place
	 * of 0x02, then checks each value against the X range and the Window1 and Window2 rules.
	 */
	public void doXDriven_CDC_8bits() {
		ShowLog.d("PELVEDEX", "doXDriven_CDC_8bits   start");
		int test_count = 0;
		PELVEDEX.sleep(40);
		if ((protocol_0 == 0x02) && (protocol_1 == 0x02)) {
			receivedata[0] = (byte) (0xE3);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			test_count = 0;
			do {
				PELVEDEX.sleep(5);
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata,null);
				test_count++;
			} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

			if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT)
			{
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
			receivedata[0] = 0x02;
			receivedata[1] = 0x06;
			CallShareLibrary.exeCommand(4339L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		} else if((protocol_0 == 0x02) && (protocol_1 == 0x03) || (protocol_0 == 0x03))
		{
			receivedata[0] = 0x04;
			receivedata[1] = 0x06;
			receivedata[2] = 0x00;
			receivedata[3] = (byte) (0xE3);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		}
		test_count = 0;
		do {
			PELVEDEX.sleep(5);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
			test_count++;
		} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

		if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT) 	{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		boolean result = true;
		boolean x_cdc_8bits_pass = true;
		byte MaxArray[] = new byte[ych];
		RawData_Xdriven_8bits = new int[xch][ych];

		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_X_ALL_POINT_NEW, save_data_for_diff, null);
		for (int i = 0; i < xch; i++) {
			for (int j = 0; j < ych; j++) {

				int show_data = PELVEDEX.ByteToInt(save_data_for_diff[i * (ych + 2) + j + 2]);
				RawData_Xdriven_8bits[i][j] = show_data;

				// An out-of-range value is collected in x_cdc_8bits_pass and ANDed in at the end,
				// while a window failure clears pass at once. Both end with pass false.
				if ((show_data >= allnodetestxmax) || (show_data <= allnodetestxmin)){
					ShowLog.d("PELVEDEX","X allnodetestymax  allnodetestymin   i = " + i + "   j = " + j);
					x_cdc_8bits_pass = false;
				}

				// The window rules compare with the previous X row, so they start at i = 1, and
				// the cross term also needs j >= 1.
				if (i >= 1){
					if(Math.abs(RawData_Xdriven_8bits[i][j] - RawData_Xdriven_8bits[i - 1][j]) >= allnodetestw1){
						ShowLog.d("PELVEDEX","X allnodetestw1  i = " + i + "   j = " + j);
						pass = false;
					}
					if(j >= 1){
						if(Math.abs(RawData_Xdriven_8bits[i][j] - RawData_Xdriven_8bits[i - 1][j]
								- (RawData_Xdriven_8bits[i][j - 1] - RawData_Xdriven_8bits[i - 1][j - 1])) >= allnodetestw2){
							ShowLog.d("PELVEDEX","X allnodetestw2  i = " + i + "   j = " + j);
							pass = false;
						}
					}
				}

			}
		}

		result = x_cdc_8bits_pass;

		pass = pass & result;
		ShowLog.d("PELVEDEX","doXDriven_CDC_8bits   end");
	}

	/**
	 * Y-driven 8-bit read. It uses 0xE2 and checks the values against the Y range with the same
	 * inclusive bounds and window rules.
	 */
	public void doYDriven_CDC_8bits() {
		ShowLog.d("PELVEDEX","doYDriven_CDC_8bits   start");
		int test_count = 0;

		PELVEDEX.sleep(40);
		if ( ( protocol_0 == 0x02 ) &&  (protocol_1 == 0x02) ) {
			receivedata[0] = (byte) (0xE2);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4335L, receivedata, null);
			test_count = 0;
			do
			{
				PELVEDEX.sleep(5);
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata,null);
				test_count++;
			} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

			if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT)
			{
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
			receivedata[0] = 0x02;
			receivedata[1] = 0x06;
			CallShareLibrary.exeCommand(4339L, receivedata, null);
			PELVEDEX.sleep(10);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		} else if ( ( protocol_0 == 0x02 ) &&  (protocol_1 == 0x03) || (protocol_0 == 0x03))
		{
			receivedata[0] = 0x04;
			receivedata[1] = 0x06;
			receivedata[2] = 0x00;
			receivedata[3] = (byte) (0xE2);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
		}
		test_count=0;
		do
		{
			PELVEDEX.sleep(5);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata,null);
			test_count++;
		} while ((receivedata[0] != 0x50) && (test_count <= PELVEDEX.SYSTEMBUSY_COUNT));

		if (test_count >= PELVEDEX.SYSTEMBUSY_COUNT)
		{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		boolean result = true;
		boolean y_cdc_8bits_pass = true;
		byte[] MaxArray = new byte[xch];
		RawData_Ydriven_8bits = new int[ych][xch];
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_Y_ALL_POINT_NEW, save_data_for_diff, null);

		for (int i = 0; i < ych; i++) {
			for (int j = 0; j < xch; j++) {

				int show_data = PELVEDEX.ByteToInt(save_data_for_diff[i*(xch+2)+j+2]);

				RawData_Ydriven_8bits[i][j] = show_data;

				// Both range ends count as failures: a value equal to allnodetestymax or
				// allnodetestymin fails.
				if ((show_data >= allnodetestymax) || (show_data <= allnodetestymin)){
					ShowLog.d("PELVEDEX","Y allnodetestymax  allnodetestymin  i = " + i + "   j = " + j);
					y_cdc_8bits_pass = false;
				}

				if (i >= 1){
					if(Math.abs(RawData_Ydriven_8bits[i][j] - RawData_Ydriven_8bits[i - 1][j]) >= allnodetestw1){
						ShowLog.d("PELVEDEX"," Y allnodetestw1  i = " + i + "   j = " + j);
						pass = false;
					}
					if(j >= 1){
						if(Math.abs(RawData_Ydriven_8bits[i][j] - RawData_Ydriven_8bits[i - 1][j]
								- (RawData_Ydriven_8bits[i][j - 1] - RawData_Ydriven_8bits[i - 1][j - 1])) >= allnodetestw2){
							pass = false;
							ShowLog.d("PELVEDEX","Y allnodetestw2  i = " + i + "   j = " + j);
						}
					}
				}
			}
		}

		result = y_cdc_8bits_pass;

		pass = pass & result;
		ShowLog.d("PELVEDEX","doYDriven_CDC_8bits   end");
	}


	/**
	 * 2120 micro-short read. Three transfers request the data, with a 200 ms pause after the
	 * first. The reply is read in 32-byte packets into receivedata; its first xch bytes are the
	 * first readings, the next xch the second readings, and any channel whose two readings differ
	 * by at least the window clears pass.
	 */
	public void doMicroShortTest_2120()
	{
		int test_32 = 0;
		int index = 0;
		PELVEDEX.sleep(40);

		ShowLog.d("PELVEDEX", "doMicroShortTest_2120   start");

		this.receivedata[0] = 0x03;
		this.receivedata[1] = 0x00;
		this.receivedata[2] = (byte) (0xf1);
		this.receivedata[3] = 0x04;
		this.receivedata[4] = 0x00;
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, this.receivedata, null);
		PELVEDEX.sleep(200);

		this.receivedata[0] = 0x02;
		this.receivedata[1] = 0x00;
		this.receivedata[2] = (byte) (0xF6);
		this.receivedata[3] = (byte) (0xF2);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, this.receivedata, null);

		this.receivedata[0] = 0x01;
		this.receivedata[1] = 0x00;
		this.receivedata[2] = (byte) (0xF2);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, this.receivedata, null);

		//Get Data
		test_32 = (xch * 2) / 30;
		// The packet count is (2*xch)/30 rounded up: xch 20 gives 40 bytes, so two packets.
		if ((xch * 2) % 30 != 0) {
			test_32 += 1;
		}
		index = 0;

		ShowLog.d("PELVEDEX", "doMicroShortTest_2120   ===================");
		for(int i = 0; i < test_32; i++) {
			// The last packet asks only for the remaining bytes plus the two header bytes, 40 % 30
			// + 2 = 12 in the example above.
			if(((xch*2) % 30 != 0) && (i == (test_32 -1))) {
				receivedata_again[0] = 0;
				receivedata_again[1] = (byte) ((xch * 2) % 30 + 2);
				CallShareLibrary.exeCommand(8229L, receivedata_again, null);
			} else {
				receivedata_again[0] = 0;
				receivedata_again[1] = 32;
				CallShareLibrary.exeCommand(8229L, receivedata_again, null);
			}

			// Thirty bytes are copied from every packet, including a short last one, so
			// receivedata fills 30 bytes per packet in order.
			for(int ii = 2; ii < 32; ii++) {
				receivedata[index++] = receivedata_again[ii];
			}
		}

		for( int i = 0; i < xch; i++ ) {
			xdata_array[i] = PELVEDEX.ByteToInt(receivedata[i]);
		}

		// The second readings start right after the first ones, at index xch.
		for( int i = 0; i < xch; i++ ) {
			x2data_array[i] = PELVEDEX.ByteToInt(receivedata[i+xch]);
		}

		// Stops at the first failing channel. The display recomputes the flags for every channel
		// itself.
		for( int i = 0; i < xch; i++ ) {
			if(Math.abs(xdata_array[i] - x2data_array[i]) >= microshorttestwindow) {
				ShowLog.d("PELVEDEX", "(Math.abs(xdata_array[j] - x2data_array[j]) >= microshorttestwindow)");
				pass = false;

				break;
			}
		}
	}

	/**
	 * 2120 open read. It starts the test, waits 350 ms, requests the data and reads all packets at
	 * once with command 8231. It then decodes 16-bit little-endian values, 15 per packet, stores
	 * them in RawData_open and fails the run when the smallest value is at or below the open
	 * limit.
	 */
	public void doOpenTest_2120()
	{
		int test_32 = 0;
		int index = 0;
		int minvalue = 0;

		ShowLog.d("PELVEDEX", "doOpenTest_2120   start");
		PELVEDEX.sleep(40);

		receivedata[0] = 0x03;
		receivedata[1] = 0x00;
		receivedata[2] = (byte) (0xf1);
		receivedata[3] = 0x06;
		receivedata[4] = 0x00;
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);
		PELVEDEX.sleep(350);

		receivedata[0] = 0x02;
		receivedata[1] = 0x00;
		receivedata[2] = (byte) (0xF6);
		receivedata[3] = (byte) (0xF2);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);

		//Get Data
		test_32 = (ych * xch * 2) / 30;
		if ((ych * xch * 2) % 30 != 0) {
			test_32 += 1;
		}

		// ych*xch*2 bytes rounded up to whole 30-byte payloads: 6 by 10 channels gives 120 bytes,
		// so 4 packets of 32.
		byte[] receivedata_all = new byte[32 * test_32];
		CallShareLibrary.exeCommand(8231L, receivedata_all, null);

		// The extra newMaxSize slots give headroom beyond the ych*xch values decoded.
		int[] fastModeRawData = new int[xch * ych + newMaxSize];

		RawData_open = new int[ych][xch];

		index = 0;
		// Decoding stops as soon as ych*xch values have been taken, so padding in the last packet
		// is ignored.
		for(int i = 0; i < test_32 && index != ( ych * xch ); i++) {
			for(int ii = 2; ii < 32 && index != ( ych * xch ); ii+=2 ) {
				fastModeRawData[index++] = PELVEDEX.ByteToInt(receivedata_all[i * 32 + ii +1]) * 256
						+ PELVEDEX.ByteToInt(receivedata_all[i * 32 + ii]);
			}
		}
		PELVEDEX.sleep(60);

		index = 0;
		for(int i = 0; i < ych; i++) {
			for(int ii = 0; ii < xch; ii++) {
				RawData_open[i][ii] = fastModeRawData[index++];
			}
		}

		index = 0;
		minvalue = 0xffff;
		for(int i = 0; i < ych; i++) {
			for(int ii = 0; ii < xch; ii++) {
				int value = fastModeRawData[index++];

				if(value  <  minvalue) {
					minvalue = value;
				}
			}
		}

		// Only the smallest value is compared, and it fails when it is at or below the limit.
		if(minvalue <= opentestthrehold) {
			ShowLog.d("PELVEDEX", "(minvalue <= opentestthrehold)");
			pass = false;
		}
	}

	/**
	 * 2120 all-node read. It uses the same transfer and decoding as doOpenTest_2120 with 0x08 in
	 * the start command, stores the grid in RawData_all and checks the extremes against the Y
	 * range.
	 */
	public void doAllNodeTest_2120()
	{
		int test_32 = 0;
		int index   = 0;
		int maxvalue = 0;
		int minvalue = 0;

		ShowLog.d("PELVEDEX", "doAllNodeTest_2120   start");
		PELVEDEX.sleep(40);

		receivedata[0] = 0x03;
		receivedata[1] = 0x00;
		receivedata[2] = (byte) (0xf1);
		receivedata[3] = 0x08;
		receivedata[4] = 0x00;
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);

		PELVEDEX.sleep(350);

		receivedata[0] = 0x02;
		receivedata[1] = 0x00;
		receivedata[2] = (byte) (0xF6);
		receivedata[3] = (byte) (0xF2);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);

		//Get Data
		test_32 = (ych * xch * 2) / 30;
		if ((ych * xch * 2) % 30 != 0) {
			test_32 += 1;
		}

		byte[] receivedata_all = new byte[32 * test_32];
		CallShareLibrary.exeCommand(8231L, receivedata_all, null);

		RawData_all = new int[ych][xch];

		int[] fastModeRawData = new int[xch * ych + newMaxSize];

		index = 0;
		for(int i = 0; i < test_32 && index != ( ych * xch ); i++) {
			for(int ii = 2; ii < 32 && index != ( xch * ych ); ii+=2 ) {
				fastModeRawData[index++] = PELVEDEX.ByteToInt(receivedata_all[32 * i + ii +1]) * 256
						+ PELVEDEX.ByteToInt(receivedata_all[32 * i + ii]);
			}
		}

		index = 0;
		for(int i = 0; i < ych ; i++ ) {
			for(int ii = 0 ; ii < xch; ii++ ) {
				RawData_all[i][ii] = fastModeRawData[index];
				index++;
			}
		}
		maxvalue = 0;
		minvalue = 0xffff;
		int maxneighborDiff = 0;
		int maxintercrossdiff = 0;
		for(int i = 0; i < ych; i++) {
			for(int ii = 0; ii < xch; ii++) {
				if(RawData_all[i][ii] > maxvalue) {
					maxvalue = RawData_all[i][ii];
				}

				if(RawData_all[i][ii] < minvalue) {
					minvalue = RawData_all[i][ii];
				}

				// This class calls doAllNodeTest_2120 only when PELVEDEX.ic_2120 is set. The
				// neighbour and cross-difference terms are therefore skipped, and only the max/min
				// range decides.
				if((PELVEDEX.ic_2120) || (i <=0)) {
					;
				}
				else
				{
					int diff = Math.abs(RawData_all[i][ii] - RawData_all[i-1][ii]);
					if(diff > maxneighborDiff) {
						maxneighborDiff = diff;
					}
					if(ii <= 0 ){
						;
					}
					else
					{
						diff = Math.abs(Math.abs(RawData_all[i-1][ii-1] - RawData_all[i][ii-1])
								- Math.abs(RawData_all[i-1][ii] - RawData_all[i][ii]));
						if(diff > maxintercrossdiff) {
							maxintercrossdiff = diff;
						}
					}
				}
			}
		}
		// Strict bounds: the run fails only when the maximum is above allnodetestymax or the
		// minimum is below allnodetestymin.
		if((maxvalue > allnodetestymax) || (minvalue < allnodetestymin)) {
			pass = false;
			ShowLog.d("PELVEDEX", "maxvalue > allnodetestymax || minvalue < allnodetestymin");
		}

		if(!PELVEDEX.ic_2120) {
			if(maxneighborDiff > allnodetestw1) {
				pass = false;
				ShowLog.d("PELVEDEX", "maxneighborDiff > allnodetestw1");
			}

			if(maxintercrossdiff > allnodetestw2) {
				pass = false;
				ShowLog.d("PELVEDEX", "maxintercrossdiff > allnodetestw2");
			}
		}
	}

	/**
	 * 2120 self read. It uses the same packet sequence as doMicroShortTest_2120 with 0x0b in the
	 * start command, then builds one 16-bit value per X channel into RawData_all_self and checks
	 * it against the fixed self limits.
	 */
	public void doAllNodeTest_self_2120()
	{
		int test_32 = 0;
		int index = 0;

		PELVEDEX.sleep(40);

		ShowLog.d("PELVEDEX", "doMicroShortTest_2120   start");

		this.receivedata[0] = 0x03;
		this.receivedata[1] = 0x00;
		this.receivedata[2] = (byte) (0xf1);
		this.receivedata[3] = 0x0b;
		this.receivedata[4] = 0x00;
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, this.receivedata, null);
		PELVEDEX.sleep(200);

		this.receivedata[0] = 0x02;
		this.receivedata[1] = 0x00;
		this.receivedata[2] = (byte) (0xF6);
		this.receivedata[3] = (byte) (0xF2);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, this.receivedata, null);

		this.receivedata[0] = 0x01;
		this.receivedata[1] = 0x00;
		this.receivedata[2] = (byte) (0xF2);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, this.receivedata, null);

		//Get Data
		test_32 = (xch * 2) / 30;
		if ((xch * 2) % 30 != 0) {
			test_32 += 1;
		}
		index = 0;

		ShowLog.d("PELVEDEX", "doMicroShortTest_2120   ===================");
		for(int i = 0; i < test_32; i++) {
			if(((xch*2) % 30 != 0) && (i == (test_32 -1))) {
				receivedata_again[0] = 0;
				receivedata_again[1] = (byte) ((xch * 2) % 30 + 2);
				CallShareLibrary.exeCommand(8229L, receivedata_again, null);
			} else {
				receivedata_again[0] = 0;
				receivedata_again[1] = 32;
				CallShareLibrary.exeCommand(8229L, receivedata_again, null);
			}

			for(int ii = 2; ii < 32; ii++) {
				receivedata[index++] = receivedata_again[ii];
			}
		}
		for(int i = 0; i < xch; i ++){
			// Channel i is little-endian in bytes 2i and 2i+1: bytes 0x34 and 0x0C give 0x0C34,
			// which is 3124.
			RawData_all_self[i] = PELVEDEX.ByteToInt(receivedata[i*2+1] )* 256 + PELVEDEX.ByteToInt(receivedata[i*2] );
			if(RawData_all_self[i] > allnodetestymax_self || RawData_all_self[i] < allnodetestymin_self){
				pass = false;
			}
		}
	}


	/**
	 * Generic micro-short read. For each of the two readings it sends command 4339, waits for
	 * status 0x50 at 100 ms steps, reads the X channels with command 4320 and the Y channels with
	 * 4321 in chunks, and copies them into the per-channel arrays. It then clears pass when any
	 * channel's two readings differ by at least the window.
	 */
	public void doMicroShortTest() {

		PELVEDEX.sleep(40);
		ShowLog.d("PELVEDEX","doMicroShortTest   start");
		receivedata[0] = 0x04;
		receivedata[1] = 0x09;
		receivedata[2] = 0x00;
		receivedata[3] = (byte) (0xE0);
		CallShareLibrary.exeCommand(4339L, receivedata, null);
		int count = 0;
		do {
			PELVEDEX.sleep(100);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
			count++;
		} while ((receivedata[0] != 0x50) && (count < PELVEDEX.SYSTEMBUSY_COUNT));

		if (count >= PELVEDEX.SYSTEMBUSY_COUNT) 	{
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}
		PELVEDEX.sleep(60);

		// Channels are received in chunks of at most 30 until none remain.
		int unRecievedChanelNO = xch;
		int jj = 0;
		do {
			int thistimerecevieNO = 0;
			// A chunk asks for newMaxSize bytes when more than 30 channels remain; otherwise it
			// asks for the remaining count plus two header bytes.
			if ((unRecievedChanelNO + 2) > newMaxSize) {
				thistimerecevieNO = newMaxSize - 2;
				receivedata_again[0] = (byte) newMaxSize;
			} else {
				thistimerecevieNO = unRecievedChanelNO;
				receivedata_again[0] = (byte) (unRecievedChanelNO + 2);
			}

			CallShareLibrary.exeCommand(4320L, receivedata_again, null);
			PELVEDEX.sleep(10);

			int i = 2;
			// Each chunk lands in receivedata after the channels already received, starting at
			// index 2. With xch 40, the first 30 go to indices 2 to 31 and the last 10 to 32 to
			// 41.
			jj = (xch - unRecievedChanelNO) + 2;
			for (; i < thistimerecevieNO + 2; i++, jj++) {
				receivedata[jj] = receivedata_again[i];
			}
			unRecievedChanelNO -= thistimerecevieNO;
		} while (unRecievedChanelNO > 0);

		for( int i = 0; i < xch; i++ ) {
			xdata_array[i] = PELVEDEX.ByteToInt(receivedata[i + 2]);
		}
		// For 0x23 and 2510 chips a second command (0xE1) is sent and awaited before the Y
		// channels are read.
		if(ictype_1 == 0x23 || PELVEDEX.ic_2510) {
			receivedata[0] = 0x04;
			receivedata[1] = 0x09;
			receivedata[2] = 0x00;
			receivedata[3] = (byte) (0xE1);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
			count = 0;
			do {
				PELVEDEX.sleep(100);
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
				count++;
			} while ((receivedata[0] != 0x50) && (count < PELVEDEX.SYSTEMBUSY_COUNT));

			if (count >= PELVEDEX.SYSTEMBUSY_COUNT) {
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
		}

		unRecievedChanelNO = ych;
		do {
			int thistimerecevieNO = 0;
			if ((unRecievedChanelNO + 2) > newMaxSize) {
				thistimerecevieNO = newMaxSize - 2;
				receivedata_again[0] = (byte) newMaxSize;
			} else {
				thistimerecevieNO = unRecievedChanelNO;
				receivedata_again[0] = (byte) (unRecievedChanelNO + 2);
			}

			CallShareLibrary.exeCommand(4321L, receivedata_again, null);
			PELVEDEX.sleep(10);
			int i = 2;
			jj = ych - unRecievedChanelNO + 2;
			for (; i < thistimerecevieNO + 2; i++, jj++) {
				receivedata[jj] = receivedata_again[i];
			}
			unRecievedChanelNO -= thistimerecevieNO;
		} while (unRecievedChanelNO > 0);

		for( int i = 0; i < ych; i++ ) {
			ydata_array[i] = PELVEDEX.ByteToInt(receivedata[i + 2]);
		}

		PELVEDEX.sleep(30);
		// The second reading uses 0x0a in place of 0x09 and is stored in the x2 and y2 arrays.
		receivedata[0] = 0x04;
		receivedata[1] = 0x0a;
		receivedata[2] = 0x00;
		receivedata[3] = (byte) (0xE0);
		CallShareLibrary.exeCommand(4339L, receivedata,null);
		count = 0;
		do {
			PELVEDEX.sleep(100);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
			count++;
		} while ((receivedata[0] != 0x50) && (count < PELVEDEX.SYSTEMBUSY_COUNT));

		if (count >= PELVEDEX.SYSTEMBUSY_COUNT) {
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		PELVEDEX.sleep(60);
		unRecievedChanelNO = xch;

		do {
			int thistimerecevieNO = 0;
			if ((unRecievedChanelNO + 2) > newMaxSize) {
				thistimerecevieNO = newMaxSize - 2;
				receivedata_again[0] = (byte) newMaxSize;
			} else {
				thistimerecevieNO = unRecievedChanelNO;
				receivedata_again[0] = (byte) (unRecievedChanelNO + 2);
			}

			CallShareLibrary.exeCommand(4320L, receivedata_again, null);
			PELVEDEX.sleep(10);
			int i = 2;
			jj = xch - unRecievedChanelNO + 2;
			for (; i < thistimerecevieNO + 2; i++, jj++) {
				receivedata[jj] = receivedata_again[i];
			}

			unRecievedChanelNO -= thistimerecevieNO;
		} while (unRecievedChanelNO > 0);

		for( int i = 0; i < xch; i++ ) {
			x2data_array[i] = PELVEDEX.ByteToInt(receivedata[i + 2]);
		}

		if(ictype_1 == 0x23 || PELVEDEX.ic_2510) {
			receivedata[0] = 0x04;
			receivedata[1] = 0x0a;
			receivedata[2] = 0x00;
			receivedata[3] = (byte) (0xE1);
			CallShareLibrary.exeCommand(4339L, receivedata, null);
			count = 0;
			do {
				PELVEDEX.sleep(100);
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
				count++;
			} while ((receivedata[0] != 0x50) && (count < PELVEDEX.SYSTEMBUSY_COUNT));

			if (count >= PELVEDEX.SYSTEMBUSY_COUNT) {
				Message message = new Message();
				message.what = SystemBusy;
				handler.sendMessage(message);
			}
		}

		unRecievedChanelNO = ych;
		do {
			int thistimerecevieNO = 0;
			if ((unRecievedChanelNO + 2) > newMaxSize) {
				thistimerecevieNO = newMaxSize - 2;
				receivedata_again[0] = (byte) newMaxSize;
			} else {
				thistimerecevieNO = unRecievedChanelNO;
				receivedata_again[0] = (byte) (unRecievedChanelNO + 2);
			}

			CallShareLibrary.exeCommand(4321L, receivedata_again, null);
			PELVEDEX.sleep(10);
			int i = 2;
			jj = ych - unRecievedChanelNO + 2;
			for (; i < thistimerecevieNO + 2; i++, jj++) {
				receivedata[jj] = receivedata_again[i];
			}
			unRecievedChanelNO -= thistimerecevieNO;
		} while (unRecievedChanelNO > 0);

		for( int i = 0; i < ych; i++ ) {
			y2data_array[i] = PELVEDEX.ByteToInt(receivedata[i + 2]);
		}

		// X channels are checked first. The Y loop runs only while pass is still true, which
		// includes the case where a test before this one has already cleared it.
		for( int i = 0; i < xch; i++ ) {
			if(Math.abs(xdata_array[i] - x2data_array[i]) >= microshorttestwindow) {
				pass = false;
				break;
			}
		}

		if (pass == true) {
			for( int i = 0; i < ych; i++ ) {
				if(Math.abs(ydata_array[i] - y2data_array[i]) >= microshorttestwindow) {
					pass = false;
					return;
				}
			}
		}
	}

	/**
	 * Generic open read. It sends command 4339 with 0xE6 for 2210, 2510 and 0x23 chips and 0xE2
	 * otherwise, waits for status 0x50, then reads the grid in one of three ways. It stores
	 * RawData_open, fails on a minimum at or below the open limit, and on 0x23 and 2510 chips also
	 * applies the neighbour-delta rules.
	 */
	public void doOpenTest() {
		ShowLog.d("PELVEDEX","doOpenTest   start");
		PELVEDEX.sleep(40);
		receivedata[0] = 0x04;
		receivedata[1] = 0x0c;
		receivedata[2] = 0x00;
		if(PELVEDEX.ic_2210 || (PELVEDEX.ic_2510 || ictype_1 == 0x23)) {
			receivedata[3] = (byte) (0xE6);
		} else {
			receivedata[3] = (byte) (0xE2);
		}

		CallShareLibrary.exeCommand(4339L, receivedata,null);

		//confirm fw command
		int count = 0;
		do {
			PELVEDEX.sleep(100);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata,null);
			count++;
		} while ((receivedata[0] != 0x50) && (count < PELVEDEX.SYSTEMBUSY_COUNT));

		if (count >= PELVEDEX.SYSTEMBUSY_COUNT){
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		PELVEDEX.sleep(60);

		// Sized for two bytes per cell; the 8-bit paths fill only the first ych*xch bytes.
		byte[] fastModeRawData = new byte[ych * xch * 2];

		RawData_open = new int[ych][xch];

		// Sixteen-bit bulk read: 2510 uses command 8246, and 0x23 chips use command 8215 with 0x23
		// in the first buffer byte.
		if((ictype_1 == 0x23) || (PELVEDEX.ic_2510))
		{
			int test_32 = (ych * xch * 2) / 30;
			if((ych * xch * 2) % 30 != 0) {
				test_32 += 1;
			}

			byte[] receivedata_all = new byte[32 * test_32];

			int index = 0;
			if(PELVEDEX.ic_2510){
				CallShareLibrary.exeCommand(8246L, receivedata_all, null);
			}else{
				receivedata_all[0] = 0x23;
				CallShareLibrary.exeCommand(8215L, receivedata_all, null);
			}
			// Thirty payload bytes per 32-byte packet: 16 by 28 channels gives 896 bytes, so 30
			// packets.
			for(int i = 0; i < test_32 && index != ych * xch * 2; i++) {
				for(int ii = 2; ii < 32 && index != ych * xch * 2; ii++ ) {
					fastModeRawData[index++] = receivedata_all[32 * i + ii];
				}
			}
		}
		else if(PELVEDEX.ic_2210)
		{
			// 2210 chips send one byte per cell, so the packet count uses ych*xch without the
			// factor of two.
			int test_32 = (ych * xch) / 30;
			if((ych * xch) % 30 != 0) {
				test_32 += 1;
			}

			byte[] receivedata_all = new byte[32 * test_32];
			CallShareLibrary.exeCommand(8215L, receivedata_all, null);

			int index = 0;
			for(int i = 0; i < test_32 && index != ych * xch; i++) {
				for(int ii = 2; ii < 32 && index != ych * xch; ii++ ) {
					fastModeRawData[index++] = receivedata_all[32 * i + ii];
				}
			}
		}
		else
		{
			// jj is not reset per row, so the rows are stored one after another in the byte
			// buffer.
			int jj = 0;
			for(int i = 0; i < ych; i++) {
				int unRecievedChanelNO = xch;
				do {
					int thistimerecevieNO = 0;
					if((unRecievedChanelNO + 2) > newMaxSize) {
						thistimerecevieNO = newMaxSize - 2;
						receivedata_again[0] = (byte)newMaxSize;
					}else{
						thistimerecevieNO = unRecievedChanelNO;
						receivedata_again[0] = (byte)(unRecievedChanelNO + 2);
					}

					CallShareLibrary.exeCommand(4322L, receivedata_again, null);
					PELVEDEX.sleep(10);
					for(int ii = 2; ii < thistimerecevieNO + 2; ii++, jj++) {
						fastModeRawData[jj] = receivedata_again[ii];
					}

					unRecievedChanelNO -= thistimerecevieNO;
				} while(unRecievedChanelNO > 0);
			}
		}

		// On 16-bit chips each cell is two little-endian bytes; otherwise each cell is one
		// unsigned byte.
		int index = 0;
		for(int i = 0; i < ych; i++){
			for(int ii = 0; ii < xch; ii++){
				if((ictype_1 == 0x23) || (PELVEDEX.ic_2510)) {
					RawData_open[i][ii] = PELVEDEX.ByteToInt( fastModeRawData[index+1] ) * 256 + PELVEDEX.ByteToInt( fastModeRawData[index] );
					index += 2;
				} else {
					RawData_open[i][ii] = PELVEDEX.ByteToInt(fastModeRawData[index++]);
				}
			}
		}

		index = 0;
		int minvalue = 0xffff;
		int value = 0;
		for(int i = 0; i < ych; i++) {
			for(int ii = 0; ii < xch; ii++) {
				if((ictype_1 == 0x23) || (PELVEDEX.ic_2510)) {
					value = PELVEDEX.ByteToInt( fastModeRawData[index+1] ) * 256 + PELVEDEX.ByteToInt( fastModeRawData[index] );
					index += 2;
				} else {
					value = PELVEDEX.ByteToInt(fastModeRawData[index++]);
				}
				if(value < minvalue) {
					minvalue = value;
				}
			}
		}

		// One cell at or below the open limit fails the run.
		if(minvalue <= opentestthrehold) {
			pass = false;
		}

		if(ictype_1 == 0x23 || PELVEDEX.ic_2510)
		{
			// three or more neighbouring Rx deltas over the limit fail the test
			for(int i = 0; i < ych; i++) {
				// In each row, a run of at least three neighbouring column pairs whose delta
				// exceeds rxdeltathrehold fails the run. Deltas over the limit at pairs 4, 5 and 6
				// fail, while 4, 5 and 7 do not, because the gap at 7 resets the count to 1.
				int rxfailindex = 0;
				int rxfail_count = 0;
				for(int ii = 0; ii < xch - 1; ii++) {
					value = Math.abs(RawData_open[i][ii+1] - RawData_open[i][ii]);

					if(value > rxdeltathrehold) {
						if(rxfail_count == 0) {
							rxfailindex = ii;
							rxfail_count++;
						} else if((ii - rxfailindex) == 1) {
							rxfailindex = ii;
							rxfail_count++;

							if(rxfail_count >= 3)
							{
								pass = false;
							}
						} else {
							rxfailindex = ii;
							rxfail_count = 1;
						}
					}
				}
			}

			// same check for the Tx deltas
			for(int i=0; i<ych-1; i++) {
				// The same run rule across columns, applied to the deltas between row i and row
				// i+1 against txdeltathrehold.
				int txfailindex = 0;
				int txfail_count = 0;

				for(int ii=0; ii<xch; ii++){

					value = Math.abs(RawData_open[i+1][ii] - RawData_open[i][ii]);

					if(value > txdeltathrehold){
						if(txfail_count == 0) {
							txfailindex = ii;
							txfail_count++;
						} else if((ii - txfailindex) == 1) {
							txfailindex = ii;
							txfail_count++;

							if(txfail_count >= 3) {
								pass = false;
							}
						} else {
							txfailindex = ii;
							txfail_count = 1;
						}
					}
				}
			}
		}
	}


	/**
	 * Generic all-node read. It sends command 4339 with the chip-specific bytes, waits for status
	 * 0x50, reads the grid as 16-bit bulk, 8-bit bulk or chunked bytes, then tracks the extremes,
	 * neighbour steps and cross terms. It decides the result by the Y range plus either the error
	 * counts (0x23 and 2510) or the two windows (all other chips).
	 */
	public void doAllNodeTest() {
		ShowLog.d("PELVEDEX","doAllNodeTest   start");

		PELVEDEX.sleep(40);
		receivedata[0] = 0x04;
		// 2210 chips use 0x02 as the second command byte, and all other chips use 0x0b.
		if(PELVEDEX.ic_2210) {
			receivedata[1] = 0x02;
		} else {
			receivedata[1] = 0x0b;
		}
		receivedata[2] = 0x00;
		if(PELVEDEX.ic_2210 || (PELVEDEX.ic_2510 || ictype_1 == 0x23)) {
			receivedata[3] = (byte) (0xE6);
		} else {
			receivedata[3] = (byte) (0xE2);
		}

		CallShareLibrary.exeCommand(4339L, receivedata, null);
		int count = 0;

		do {
			PELVEDEX.sleep(100);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
			count++;
		} while ((receivedata[0] != 0x50) && (count < PELVEDEX.SYSTEMBUSY_COUNT));

		if (count >= PELVEDEX.SYSTEMBUSY_COUNT) {
			Message message = new Message();
			message.what = SystemBusy;
			handler.sendMessage(message);
		}

		PELVEDEX.sleep(60);

		RawData_all = new int[ych][xch];
		if((ictype_1 == 0x23) || (PELVEDEX.ic_2510))
		{
			int test_32_temp = (ych * xch * 2) / 30;
			if( (ych * xch * 2) % 30 != 0) {
				test_32_temp += 1;
			}
			byte[] receivedata_all = new byte[32 * test_32_temp];
			int index = 0;
			if(PELVEDEX.ic_2510){
				CallShareLibrary.exeCommand(8246L, receivedata_all, null);
			} else {
				receivedata_all[0] = 0x23;
				CallShareLibrary.exeCommand(8215L, receivedata_all, null);
			}
			// compact the payload of each 32-byte packet in place
			for(int i = 0; i < test_32_temp && index != ( ych * xch * 2 ); i++) {
				for(int ii = 2; ii < 32 && index != ( ych * xch * 2 ); ii++ ) {
					// Safe to do in place: packet i byte ii is read from 32*i+ii and written to at
					// most 30*i+ii-2, so the write position never passes the read position.
					receivedata_all[index++] = receivedata_all[32 * i + ii];
				}
			}
			index = 0;
			for(int i = 0; i < ych; i++){
				for(int ii = 0; ii < xch; ii++){
					RawData_all[i][ii] = PELVEDEX.ByteToInt(receivedata_all[index+1]) * 256 + PELVEDEX.ByteToInt(receivedata_all[index]);
					index += 2;
				}
			}
		}
		else if(PELVEDEX.ic_2210)
		{
			int test_32_temp = (ych * xch) / 30;
			if( (ych * xch) % 30 != 0) {
				test_32_temp += 1;
			}
			byte[] receivedata_all = new byte[32 * test_32_temp];
			CallShareLibrary.exeCommand(8215L, receivedata_all, null);
			int index = 0;
			for(int i = 0; i < test_32_temp && index != ( ych * xch ); i++) {
				for(int ii = 2; ii < 32 && index != ( ych * xch ); ii++ ) {
					receivedata_all[index++] = receivedata_all[32 * i + ii];
				}
			}
			index = 0;
			for(int i = 0; i < ych; i++){
				for(int ii = 0; ii < xch; ii++){
					RawData_all[i][ii] = PELVEDEX.ByteToInt(receivedata_all[index++]);
				}
			}
		}
		else
		{
			for(int i = 0; i < ych; i++) {
				int unRecievedChanelNO = xch;
				// jj restarts for each row because the chunks are written straight into
				// RawData_all[i].
				int jj = 0;
				do {
					int thistimerecevieNO = 0;

					if((unRecievedChanelNO + 2) > newMaxSize) {
						thistimerecevieNO = newMaxSize - 2;
						receivedata_again[0] = (byte)newMaxSize;
					}else{
						thistimerecevieNO = unRecievedChanelNO;
						receivedata_again[0] = (byte)(unRecievedChanelNO + 2);
					}

					CallShareLibrary.exeCommand(4322L, receivedata_again, null);
					PELVEDEX.sleep(10);

					for(int ii = 2; ii < thistimerecevieNO + 2; ii++, jj++) {
						RawData_all[i][jj] = PELVEDEX.ByteToInt(receivedata_again[ii]);
					}

					unRecievedChanelNO -= thistimerecevieNO;
				} while(unRecievedChanelNO > 0);
			}
		}

		int maxvalue = 0;
		// The minimum starts at 32767, so any reading below it replaces it.
		int minvalue = 32767;
		int maxdiffneighbor = 0;
		int maxdiffintercross = 0;
		int moduleerror_count = 0;

		boolean txerror_result = false;

		for(int i = 0; i < ych; i++) {
			int txerror_count = 0;

			for(int ii = 0; ii <xch; ii++) {
				if(RawData_all[i][ii] > maxvalue) {
					maxvalue=RawData_all[i][ii];
				}

				if( RawData_all[i][ii] < minvalue ) {
					minvalue=RawData_all[i][ii];
				}

				if( i > 0 ) {
					int diff = Math.abs( RawData_all[i][ii] - RawData_all[i-1][ii] );

					if( diff > maxdiffneighbor ) {
						maxdiffneighbor = diff;
					}

					if( ii > 0 ) {
						diff = Math.abs(RawData_all[i-1][ii-1] - RawData_all[i][ii-1] - ( RawData_all[i-1][ii] - RawData_all[i][ii] ));

						if(diff > maxdiffintercross) {
							maxdiffintercross = diff;
						}

						// A cross term above Window2 counts once toward the total and once toward
						// the current row.
						if( diff > allnodetestw2 ) {
							moduleerror_count++;
							txerror_count++;
						}
					}
				}
			}
			// With the defaults allnodeTx 3 and allnodemodule 20, a row with 4 errors and 21
			// errors in total fails the run. 25 errors spread 3 per row do not, because no row
			// exceeds 3.
			if(txerror_count > allnodeTx) {
				txerror_result = true;
			}
		}

		// Strict bounds against the Y range, checked for every chip type.
		if( (maxvalue > allnodetestymax) || (minvalue < allnodetestymin) ) {
			pass = false;
			ShowLog.d("PELVEDEX","maxvalue > allnodetestymax || minvalue < allnodetestymin maxvalue = " +maxvalue + "  minvalue = " + minvalue + "   allnodetestymax = " + allnodetestymax + "  allnodetestymin = " +allnodetestymin);
		}

		// On 0x23 and 2510 chips the error counts replace the Window1 and Window2 maxima as the
		// pass rule.
		if((ictype_1 == 0x23) || (PELVEDEX.ic_2510)) {
			if(txerror_result && moduleerror_count > allnodemodule) {
				pass=false;
				ShowLog.d("PELVEDEX","(txerror_count > allnodeTx)");
			}
		} else {
			if(maxdiffneighbor > allnodetestw1) {
				pass = false;
				ShowLog.d("PELVEDEX","maxneighborDiff > allnodetestw1");
			}

			if(maxdiffintercross > allnodetestw2) {
				pass = false;
				ShowLog.d("PELVEDEX","maxintercrossdiff > allnodetestw2");
			}
		}
	}

	/**
	 * Register write. The 24-bit address goes into bytes 0 to 2 and the 32-bit data into bytes 3
	 * to 6, low byte first, with the length in byte 7, and command 8203 is sent. It always returns
	 * 0.
	 */
	int outwrite(int address,int data,int len){
		int ret = 0;
		// Address 0x00080050 becomes 0x50, 0x00, 0x08; any address bits above bit 23 are dropped.
		receivedata[0]=(byte)((address&0x000000ff)>>0);
		receivedata[1]=(byte)((address&0x0000ff00)>>8);
		receivedata[2]=(byte)((address&0x00ff0000)>>16);
		receivedata[3]=(byte)((data&0x000000ff)>>0);
		receivedata[4]=(byte)((data&0x0000ff00)>>8);
		receivedata[5]=(byte)((data&0x00ff0000)>>16);
		receivedata[6]=(byte)((data&0xff000000)>>24);

		// The length byte is sent with the request: 4 for a full word and 1 for the single-byte
		// map writes.
		receivedata[7]=(byte)len;
		CallShareLibrary.exeCommand(8203L, receivedata, null);

		return ret;
	}

	/**
	 * Register read with command 8204. It rebuilds the 32-bit value from reply bytes 0 to 3, low
	 * byte first, so 0x12, 0x34, 0x56, 0x78 gives 0x78563412. The reply stays in receivedata,
	 * which is why callers can also test receivedata[0] right after the call.
	 */
	int inwrite(int address){
		receivedata[0] = (byte)((address&0x000000ff)>>0);
		receivedata[1] = (byte)((address&0x0000ff00)>>8);
		receivedata[2] = (byte)((address&0x00ff0000)>>16);
		CallShareLibrary.exeCommand(8204L, receivedata, null);

		int data = PELVEDEX.ByteToInt(receivedata[0])+
			  (PELVEDEX.ByteToInt(receivedata[1])<<8)+
			  (PELVEDEX.ByteToInt(receivedata[2])<<16)+
			  (PELVEDEX.ByteToInt(receivedata[3])<<24);

		return data;
	}

	/**
	 * Same as inwrite but sent with command 8209. Callers here use only the low byte, either from
	 * receivedata[0] or from the returned value.
	 */
	int inwrite_1byte(int address) {
		receivedata[0] = (byte)((address&0x000000ff)>>0);
		receivedata[1] = (byte)((address&0x0000ff00)>>8);
		receivedata[2] = (byte)((address&0x00ff0000)>>16);
		CallShareLibrary.exeCommand(8209L, receivedata, null);

		int data = PELVEDEX.ByteToInt(receivedata[0])+
			  (PELVEDEX.ByteToInt(receivedata[1])<<8)+
			  (PELVEDEX.ByteToInt(receivedata[2])<<16)+
			  (PELVEDEX.ByteToInt(receivedata[3])<<24);

		return data;
	}

	/**
	 * Runs after super.onDestroy(). It waits one second, returns the chip to normal mode, sends
	 * command 4340 with 0x50, then closes the controller and sends the exit command. Any exception
	 * is only printed.
	 */
	@Override
	protected void onDestroy() {
		ShowLog.d("PELVEDEX","sensor onDestroy");

		super.onDestroy();
		try
		{
			PELVEDEX.sleep(1000);
			PELVEDEX.intoNormalMode();

			ShowLog.d("PELVEDEX","no reset ");
			receivedata[0] = 0x50;
			CallShareLibrary.exeCommand(4340L, receivedata, null);

			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
			if(javacommand == 1){
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
