/*
 * Runs a noise-frequency scan on a touch device and charts the result as bars. onCreate reads the
 * sine, mutual swcap, self swcap and dump ranges from the launching Intent into the static freq,
 * builds the chart, and starts a worker thread that passes those ranges as arguments to
 * CallShareLibrary.exeDaemonMain. When that call returns, the thread closes the device, sets
 * isExit and posts messages to handler, which runs on the UI thread. The handler enables and
 * checks the radio buttons for each scanned data type and redraws through updateChart. The scanned
 * arrays arrive through receiveData, which stores a copy of each and fills the three lowest points
 * per statistic with findLowest. The back key is ignored until isExit is true.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.Arrays;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Listens to its own radio buttons so that checking any of them redraws the chart through the
 * handler.
 */
public class NoiseFrequencyActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	EditText first_et, second_et, third_et;
	RadioButton mc_sine_rd, mc_swcap_rd, sc_swcap_rd, max_value_rd, average_value_rd, frame_count_rd;
	LinearLayout chartengine_ll;
	Button back_btn;

	XYSeries xyseries = null;
	GraphicalView chart = null;
	Handler handler;
	XYMultipleSeriesRenderer xymsrenderer; // This object is used to set the
											// chart style, such as the color,
											// sequence,
	XYMultipleSeriesDataset xymsdataset; // Holds the series shown in the chart.
	int screenWidth, screenHeight;
	/**
	 * Number of data types requested, counted from the set bits of freq.scan_type in onCreate.
	 */
	int data_count;
	/**
	 * Message codes for handler: close the activity, report a daemon failure, enable the controls
	 * for a finished data type, or redraw the chart for the current selection.
	 */
	final int StopAndClose = 0;
	final int ReturnFail = 1;
	final int ScanDataUI = 2;
	final int ScanDataValue = 3;
	/**
	 * Static, so the value carries over between instances of this activity; each scan sets it
	 * false as it starts.
	 */
	static boolean isExit = false;

	/**
	 * Static and shared by onCreate, the scan thread, receiveData and the handler; holds each
	 * range with its scan results.
	 */
	static PELVEDEX.FREQUENCY_DATA freq = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.noisefrequencyactivity);
		chartengine_ll = (LinearLayout) findViewById(R.id.chartengine_ll);

		mc_sine_rd = (RadioButton) findViewById(R.id.mc_sine_rd);
		mc_sine_rd.setOnCheckedChangeListener(this);
		// Checking fires onCheckedChanged, which already queues a ScanDataValue message; handler
		// exists here because the instance initializer runs before onCreate.
		mc_sine_rd.setChecked(true);

		// The inner classes need an enclosing PELVEDEX instance. freq must be filled before
		// setChartSettings, which reads freq.sine for its pan limits.
		freq = new PELVEDEX().new FREQUENCY_DATA();
		freq.sine = new PELVEDEX().new _FREQUENCY_DATA();
		freq.sine.start = getIntent().getExtras().getInt("SineStart");
		freq.sine.end = getIntent().getExtras().getInt("SineEnd");
		freq.sine.step = getIntent().getExtras().getInt("SineStep");

		max_value_rd = (RadioButton) findViewById(R.id.max_value_rd);
		max_value_rd.setOnCheckedChangeListener(this);
		mc_swcap_rd = (RadioButton) findViewById(R.id.mc_swcap_rd);
		mc_swcap_rd.setOnCheckedChangeListener(this);
		sc_swcap_rd = (RadioButton) findViewById(R.id.sc_swcap_rd);
		sc_swcap_rd.setOnCheckedChangeListener(this);
		average_value_rd = (RadioButton) findViewById(R.id.average_value_rd);
		average_value_rd.setOnCheckedChangeListener(this);
		frame_count_rd = (RadioButton) findViewById(R.id.frame_count_rd);
		frame_count_rd.setOnCheckedChangeListener(this);

		freq.mc_swcap = new PELVEDEX().new _FREQUENCY_DATA();
		freq.mc_swcap.start = getIntent().getExtras().getInt("SwcapStart");
		freq.mc_swcap.end = getIntent().getExtras().getInt("SwcapEnd");
		freq.mc_swcap.step = getIntent().getExtras().getInt("SwcapStep");

		freq.sc_swcap = new PELVEDEX().new _FREQUENCY_DATA();
		freq.sc_swcap.start = getIntent().getExtras().getInt("SelfStart");
		freq.sc_swcap.end = getIntent().getExtras().getInt("SelfEnd");
		freq.sc_swcap.step = getIntent().getExtras().getInt("SelfStep");

		freq.dump1_value = getIntent().getExtras().getInt("Dump1Value");
		freq.dump1 = new PELVEDEX().new _FREQUENCY_DATA();
		freq.dump1.start = getIntent().getExtras().getInt("Dump1Start");
		freq.dump1.end = getIntent().getExtras().getInt("Dump1End");
		freq.dump1.step = getIntent().getExtras().getInt("Dump1Step");

		freq.dump2_value = getIntent().getExtras().getInt("Dump2Value");
		freq.dump2 = new PELVEDEX().new _FREQUENCY_DATA();
		freq.dump2.start = getIntent().getExtras().getInt("Dump2Start");
		freq.dump2.end = getIntent().getExtras().getInt("Dump2End");
		freq.dump2.step = getIntent().getExtras().getInt("Dump2Step");

		freq.frame_cnt = getIntent().getExtras().getInt("FrameNum");
		freq.mc_frame_cnt = getIntent().getExtras().getInt("McFrameNum");
		freq.dump_frame_cnt = getIntent().getExtras().getInt("DumpFrameNum");
		freq.scan_type = getIntent().getExtras().getInt("ScanData");

		first_et = (EditText) findViewById(R.id.first_et);
		second_et = (EditText) findViewById(R.id.second_et);
		third_et = (EditText) findViewById(R.id.third_et);

		// Without control permission, or when device init returns nonzero, only the dialog is
		// shown and its OK button finishes the activity.
		if (PELVEDEX.CONTROL_PERMISSION && PELVEDEX.InitDevice() == 0) {
			// The close is only queued, so the rest of setup below still runs before the activity
			// finishes, but no scan is started.
			if (CallShareLibrary.info.mode[0] != 0x5a) {
				Toast.makeText(getApplicationContext(), "Not support this protocol or get value is 255", Toast.LENGTH_LONG).show();
				Message message = new Message();
				message.what = StopAndClose;
				handler.sendMessage(message);
			}
			// Newer protocols may scan several data types; count the selected bits
			if (CallShareLibrary.info.protocol >= 393218) {
				// Only the low eight bits are counted; for example, scan_type 5 (bits 0 and 2)
				// gives data_count 2.
				data_count = 0;
				for (int i = 0; i < 8; ++i)
					if ((freq.scan_type & (1 << i)) >= 1)
						++data_count;
			} else {
				data_count = 1;
				// Older protocols scan only the first data type, bit 0.
				freq.scan_type = 1;
			}
			ShowLog.d("PELVEDEX", "freq.sine.start = " + freq.sine.start + ", freq.sine.end = " + freq.sine.end + ", freq.sine.step = " + freq.sine.step
					+ ", freq.sine.len = " + freq.sine.len);
			if (CallShareLibrary.info.protocol_flag == CallShareLibrary.PTL_V6) {
				ShowLog.d("PELVEDEX",
						"freq.mc_swcap.start= " + freq.mc_swcap.start + ", freq.mc_swcap.end = " + freq.mc_swcap.end + ", freq.mc_swcap.step = " + freq.mc_swcap.step
								+ ", freq.mc_swcap.len = " + freq.mc_swcap.len);
				ShowLog.d("PELVEDEX", "freq.sc_swcap.start = " + freq.sc_swcap.start + ", freq.sc_swcap.end = " + freq.sc_swcap.end + ", freq.sc_swcap.step = "
						+ freq.sc_swcap.step + ", freq.sc_swcap.len = " + freq.sc_swcap.len);
			}
			ShowLog.d("PELVEDEX", "data_count = " + data_count + ", freq.scan_type = " + freq.scan_type + ", freq.frame_cnt = " + freq.frame_cnt);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;

			ShowLog.d("PELVEDEX", "screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
			// Integer division happens first, so a height of 1080 gives 108 * 9 = 972 pixels for
			// the chart area.
			chartengine_ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, screenHeight / 10 * 9));
			chartengine_ll.invalidate();

			back_btn = new Button(this);
			back_btn.setText("Back");
			back_btn.setHeight(80);
			back_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onBackPressed();
				}
			});
			// The Back button goes into the same layout as the chart, so it takes part of the 9/10
			// height.
			chartengine_ll.addView(back_btn);
			xyseries = new XYSeries("Noise Frequency");
			xymsdataset = new XYMultipleSeriesDataset();
			xymsdataset.addSeries(xyseries);
			xymsrenderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
			// Must run after freq.sine is filled, because the pan limits are taken from its start
			// and end.
			setChartSettings(xymsrenderer, "Frequency", "Value", 0, 400, Color.BLUE, Color.WHITE);
			chart = ChartFactory.getBarChartView(getApplicationContext(), xymsdataset, xymsrenderer, BarChart.Type.STACKED);
			chartengine_ll.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// Reset here because the flag is static and an earlier instance may have left it true.
			isExit = false;
			// The scan only starts for the mode value checked above; any other value has already
			// queued StopAndClose.
			if (CallShareLibrary.info.mode[0] == 0x5a) new Thread() {
				public void run() {
					// The array has 13 slots; the last one, index 12, is a placeholder that only
					// becomes the interface option when a USB device is in use.
					String[] argv = { "Frequency", String.format("--sine=%d,%d,%d", freq.sine.start, freq.sine.end, freq.sine.step),
							String.format("--mc-swcap=%d,%d,%d", freq.mc_swcap.start, freq.mc_swcap.end, freq.mc_swcap.step),
							String.format("--sc-swcap=%d,%d,%d", freq.sc_swcap.start, freq.sc_swcap.end, freq.sc_swcap.step),
							String.format("--dump1=%d,%d,%d,%d", freq.dump1_value, freq.dump1.start, freq.dump1.end, freq.dump1.step),
							String.format("--dump2=%d,%d,%d,%d", freq.dump2_value, freq.dump2.start, freq.dump2.end, freq.dump2.step),
							String.format("--frame-cnt=%d", freq.frame_cnt), String.format("--mc-frame-cnt=%d", freq.mc_frame_cnt),
							String.format("--dump-frame-cnt=%d", freq.dump_frame_cnt), String.format("--scan-type=%d", freq.scan_type),
							"--output-dir=/sdcard/", "--force", "" };
					if (PELVEDEX.GET_USB_DEVICE)
						argv[12] = String.format("--interface=usb");
					int ret = CallShareLibrary.exeDaemonMain(argv);
					for (int i = 0; i < argv.length; i++)
						ShowLog.d("PELVEDEX", "argv[" + i + "]=" + argv[i].toString());
					// A negative return is sent as ReturnFail with the code in arg1; the thread
					// still goes on to close the device and post the data messages, which the
					// handler receives after the failure.
					if (ret < 0) {
						Message message = new Message();
						message.what = ReturnFail;
						message.arg1 = ret;
						handler.sendMessage(message);
					}
					// isExit is set only after the device is closed, so the back key stays blocked
					// for the whole scan.
					PELVEDEX.CloseDevice();
					isExit = true;
					// Posted in the order bit 2, bit 1, bit 0, so for a V6 protocol the max-value
					// button is the last one checked and stays selected.
					if ((freq.scan_type & 4) == 4) {
						Message message = new Message();
						message.what = ScanDataUI;
						message.arg1 = 2;
						handler.sendMessage(message);
					}

					if ((freq.scan_type & 2) == 2) {
						Message message = new Message();
						message.what = ScanDataUI;
						message.arg1 = 1;
						handler.sendMessage(message);
					}

					if ((freq.scan_type & 1) == 1) {
						Message message = new Message();
						message.what = ScanDataUI;
						message.arg1 = 0;
						handler.sendMessage(message);
					}
				}
			}.start();
		} else
			new AlertDialog.Builder(NoiseFrequencyActivity.this).setTitle("Info").setMessage("No control permission.").setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// An uncheck posts nothing, so switching between two buttons queues one redraw for the
		// button that became checked.
		if (isChecked) {
			Message message = new Message();
			message.what = ScanDataValue;
			handler.sendMessage(message);
		}
	}

	/**
	 * Builds a renderer with a single series renderer, matching the single xyseries in the
	 * dataset.
	 */
	public XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3f); // setting line
							// width(線寬)
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	public void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle("Noise Frequency");
		renderer.setChartTitleTextSize(15f);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);

		renderer.setAxisTitleTextSize(15f);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		renderer.setLabelsTextSize(15f);
		renderer.setYLabelsAlign(Paint.Align.RIGHT); // 靠右對齊 y 座標
		// Zero numeric x labels, so only the text labels added in updateChart appear under the
		// bars.
		renderer.setXLabels(0); // 顯示x軸標籤為 bar 為字串類型
		renderer.setYLabels(40);
		renderer.setShowGrid(true); // 顯示網格
		renderer.setGridColor(Color.GREEN); // 網格色為綠色
		renderer.setPointSize(2f);
		renderer.setShowLegend(false); // hide legend
		renderer.setBarSpacing(0.5);

		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true);
		renderer.setZoomRate(1.1f);

		// The limits are x min, x max, y min, y max, in that order; they use the unscaled sine
		// range and the yMax argument.
		double arr[] = { freq.sine.start, freq.sine.end, 0, yMax };
		renderer.setPanLimits(arr);
	}

	/**
	 * Each statistic occupies its own block of len values in data, and scandata selects the block
	 * (0 max, 1 average, 2 frame count).
	 */
	public void updateChart(PELVEDEX._FREQUENCY_DATA freq, int scandata) {
		// Remove data
		xymsdataset.removeSeries(xyseries);
		xyseries.clear();
		int start = freq.start;
		int end = freq.end;
		int step = freq.step;
		// Under protocol_flag 3 the range is shown in units of 100 Hz, so it is scaled by ten.
		// Example: start 5, end 20 and step 1 become 50, 200 and 10.
		if (CallShareLibrary.info.protocol_flag == CallShareLibrary.PTL_V3) {
			xymsrenderer.setXTitle("Frequency(100*Hz)");
			start *= 10;
			end *= 10;
			step *= 10;
		}
		// Padding of one step on each side keeps the end bars inside the axis; with start 50, end
		// 200 and step 10 the axis runs from 40 to 210.
		xymsrenderer.setXAxisMin(start - step);
		xymsrenderer.setXAxisMax(end + step);
		xymsrenderer.clearXTextLabels();
		// One label per step; a step of zero or less would never let this loop end.
		for (int i = start; i <= end; i += step)
			xymsrenderer.addXTextLabel(i, String.valueOf(i));
		// The maximum is taken over the whole data array, across all blocks, and an empty array
		// makes getAsInt throw; the y axis gets 40 units of headroom above it.
		int max = Arrays.stream(freq.data).max().getAsInt();
		xymsrenderer.setYAxisMax(max + 40);
		for (int i = 0; i < freq.len; ++i)
			xyseries.add(i * step + start, freq.data[(freq.len * scandata) + i]);
		xymsdataset.addSeries(xyseries);
		chart.invalidate();
	}

	/**
	 * Each array is optional, and a null array leaves that type's earlier data, length and lowest
	 * points unchanged.
	 */
	public void receiveData(int sine_data[], int sine_len, int mc_swcap_data[], int mc_swcap_len, int sc_swcap_data[], int sc_swcap_len) {
		if (sine_data != null) {
			// The clone makes later writes to the caller's array leave the stored data unchanged.
			freq.sine.data = sine_data.clone();
			freq.sine.len = sine_len;
			findLowest(freq.sine);
		}
		if (mc_swcap_data != null) {
			freq.mc_swcap.data = mc_swcap_data.clone();
			freq.mc_swcap.len = mc_swcap_len;
			findLowest(freq.mc_swcap);
		}
		if (sc_swcap_data != null) {
			freq.sc_swcap.data = sc_swcap_data.clone();
			freq.sc_swcap.len = sc_swcap_len;
			findLowest(freq.sc_swcap);
		}
	}

	/**
	 * For each statistic block, the three points of lowest value: [n][0] the value, [n][1] its
	 * frequency, lowest first.
	 */
	static void findLowest(PELVEDEX._FREQUENCY_DATA f) {
		// These three arrays are filled in place, so they must already hold at least three rows of
		// two values each.
		int[][][] lowest = { f.max_value, f.average_value, f.frame_count };
		for (int k = 0; k < 3; k++) {
			// Marks the indices already picked so that no point is chosen twice within a block.
			boolean[] taken = new boolean[f.len];
			// With fewer than three points, only len rows are written and the rest keep their old
			// values.
			for (int n = 0; n < 3 && n < f.len; n++) {
				int best = -1;
				for (int i = 0; i < f.len; i++)
					if (!taken[i] && (best < 0 || f.data[f.len * k + i] < f.data[f.len * k + best]))
						best = i;
				taken[best] = true;
				lowest[k][n][0] = f.data[f.len * k + best];
				// The frequency is computed from the unscaled range; with start 5 and step 1,
				// index 1 gives 6, even where updateChart shows the axis scaled by ten.
				lowest[k][n][1] = f.start + best * f.step;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Until the scan thread or the handler sets isExit, the key only shows a toast.
		if (isExit) {
			super.onBackPressed();
			return;
		} else
			Toast.makeText(this, "noise frequency, don't back press", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShowLog.d("PELVEDEX", "NoiseFrequencyActivity onDestroy()");
		// Closes the device on every destroy, including when the scan thread has already closed
		// it.
		isExit = true;
		PELVEDEX.CloseDevice();
	}

	{
		// Created in an instance initializer, so the handler exists before onCreate can post to
		// it; the no-argument Handler binds to the looper of the thread that constructs the
		// activity.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case StopAndClose:
					ShowLog.d("PELVEDEX", "StopAndClose NoiseFrequencyActivity.this.finish");
					isExit = true;
					NoiseFrequencyActivity.this.finish();
					break;
				case ReturnFail:
					ShowLog.d("PELVEDEX", "Fail");
					Toast.makeText(getApplicationContext(), "Fail, " + msg.arg1, Toast.LENGTH_LONG).show();
					isExit = true;
					NoiseFrequencyActivity.this.finish();
					break;
				case ScanDataUI:
					// Under V3 only the sine max-value view is offered, so both swcap sources are
					// disabled and arg1 is not read.
					if (CallShareLibrary.info.protocol_flag == CallShareLibrary.PTL_V3) {
						max_value_rd.setEnabled(true);
						max_value_rd.setChecked(true);
						mc_swcap_rd.setEnabled(false);
						sc_swcap_rd.setEnabled(false);
					} else if (CallShareLibrary.info.protocol_flag == CallShareLibrary.PTL_V6)
						if (msg.arg1 == 0) {
							max_value_rd.setEnabled(true);
							max_value_rd.setChecked(true);
						} else if (msg.arg1 == 1) {
							average_value_rd.setEnabled(true);
							average_value_rd.setChecked(true);
						} else if (msg.arg1 == 2) {
							frame_count_rd.setEnabled(true);
							frame_count_rd.setChecked(true);
						}
					// fall through to refresh the chart
				case ScanDataValue:
					// The source buttons choose the data set and the statistic buttons choose the
					// block; the three text fields then show the frequencies, column 1, of the
					// three lowest points.
					if (CallShareLibrary.info.protocol_flag == CallShareLibrary.PTL_V3) {
						// Only the sine source and its first block are drawn under V3, whatever
						// statistic button is checked.
						if (mc_sine_rd.isChecked()) {
							updateChart(freq.sine, 0);
							first_et.setText(String.valueOf(freq.sine.max_value[0][1]));
							second_et.setText(String.valueOf(freq.sine.max_value[1][1]));
							third_et.setText(String.valueOf(freq.sine.max_value[2][1]));
						}
					} else if (CallShareLibrary.info.protocol_flag == CallShareLibrary.PTL_V6) {
						if (mc_sine_rd.isChecked()) {
							if (max_value_rd.isChecked()) {
								updateChart(freq.sine, 0);
								first_et.setText(String.valueOf(freq.sine.max_value[0][1]));
								second_et.setText(String.valueOf(freq.sine.max_value[1][1]));
								third_et.setText(String.valueOf(freq.sine.max_value[2][1]));
							} else if (average_value_rd.isChecked()) {
								updateChart(freq.sine, 1);
								first_et.setText(String.valueOf(freq.sine.average_value[0][1]));
								second_et.setText(String.valueOf(freq.sine.average_value[1][1]));
								third_et.setText(String.valueOf(freq.sine.average_value[2][1]));
							} else if (frame_count_rd.isChecked()) {
								updateChart(freq.sine, 2);
								first_et.setText(String.valueOf(freq.sine.frame_count[0][1]));
								second_et.setText(String.valueOf(freq.sine.frame_count[1][1]));
								third_et.setText(String.valueOf(freq.sine.frame_count[2][1]));
							}
						} else if (mc_swcap_rd.isChecked()) {
							if (max_value_rd.isChecked()) {
								updateChart(freq.mc_swcap, 0);
								first_et.setText(String.valueOf(freq.mc_swcap.max_value[0][1]));
								second_et.setText(String.valueOf(freq.mc_swcap.max_value[1][1]));
								third_et.setText(String.valueOf(freq.mc_swcap.max_value[2][1]));
							} else if (average_value_rd.isChecked()) {
								updateChart(freq.mc_swcap, 1);
								first_et.setText(String.valueOf(freq.mc_swcap.average_value[0][1]));
								second_et.setText(String.valueOf(freq.mc_swcap.average_value[1][1]));
								third_et.setText(String.valueOf(freq.mc_swcap.average_value[2][1]));
							} else if (frame_count_rd.isChecked()) {
								updateChart(freq.mc_swcap, 2);
								first_et.setText(String.valueOf(freq.mc_swcap.frame_count[0][1]));
								second_et.setText(String.valueOf(freq.mc_swcap.frame_count[1][1]));
								third_et.setText(String.valueOf(freq.mc_swcap.frame_count[2][1]));
							}
						} else if (sc_swcap_rd.isChecked()) {
							if (max_value_rd.isChecked()) {
								updateChart(freq.sc_swcap, 0);
								first_et.setText(String.valueOf(freq.sc_swcap.max_value[0][1]));
								second_et.setText(String.valueOf(freq.sc_swcap.max_value[1][1]));
								third_et.setText(String.valueOf(freq.sc_swcap.max_value[2][1]));
							} else if (average_value_rd.isChecked()) {
								updateChart(freq.sc_swcap, 1);
								first_et.setText(String.valueOf(freq.sc_swcap.average_value[0][1]));
								second_et.setText(String.valueOf(freq.sc_swcap.average_value[1][1]));
								third_et.setText(String.valueOf(freq.sc_swcap.average_value[2][1]));
							} else if (frame_count_rd.isChecked()) {
								updateChart(freq.sc_swcap, 2);
								first_et.setText(String.valueOf(freq.sc_swcap.frame_count[0][1]));
								second_et.setText(String.valueOf(freq.sc_swcap.frame_count[1][1]));
								third_et.setText(String.valueOf(freq.sc_swcap.frame_count[2][1]));
							}
						}
					}
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
}
