/*
 * Drives each native-path screen through Robolectric using intent extras and a panel file of
 * key=value lines, then checks what the screen shows, records or returns. Each test writes the
 * panel file, named by the PELVEDEX_PANEL environment variable, before it starts its screen. setUp
 * notes the names already in /sdcard/PELVEDEX so that written() can tell which files a test made.
 * tearDown removes the panel file and the new record files. Screens that work on their own threads
 * are awaited with Start.until, or by idling the main looper by hand. ticksAfter checks that a
 * screen's thread stops posting once the screen is gone or the touch has ended.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens of the native path started by intent, each run to its result. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
	/**
	 * Names in /sdcard/PELVEDEX when setUp ran; written() treats any name absent here as made by
	 * the test, so files that were there beforehand are never deleted by tearDown.
	 */
	List<String> before;

	/** Writes the simulated panel (PELVEDEX_PANEL, pom.xml); no lines: removes it. */
	static void panel(String... lines) {
		// The file is deleted first, so a call with no lines leaves none behind; otherwise the
		// lines are joined by line feeds with one trailing line feed, e.g. panel("x_ch=8",
		// "y_ch=6") writes "x_ch=8\ny_ch=6\n".
		File file = new File(System.getenv("PELVEDEX_PANEL"));
		file.delete();
		if (lines.length > 0) {
			try (FileWriter out = new FileWriter(file)) {
				out.write(String.join("\n", lines) + "\n");
			} catch (IOException e) {
				// Wrapped unchecked so that tests and tearDown can call panel without declaring
				// IOException.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * setClass changes the given intent itself, so an intent reused across calls is retargeted
	 * each time; setup() runs the lifecycle up to visible before the live activity is returned.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
				.setup().get();
	}

	/**
	 * The first child of the android.R.id.content frame is the root of what the screen set as its
	 * content; tests touch or draw that view directly.
	 */
	static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Files of /sdcard/PELVEDEX made since setUp. */
	List<File> written(String prefix) {
		List<File> made = new ArrayList<File>();
		// Only names that start with prefix and are absent from before count; the result is a
		// modifiable ArrayList, which records() extends.
		for (File f : new File("/sdcard/PELVEDEX").listFiles()) {
			if (f.getName().startsWith(prefix) && !before.contains(f.getName())) {
				made.add(f);
			}
		}
		return made;
	}

	@Before
	public void setUp() {
		Start.allowStorage();
		// Taken before any screen starts, so every file a test writes is missing from this
		// snapshot and reaches tearDown.
		before = Arrays.asList(new File("/sdcard/PELVEDEX").list());
	}

	@After
	public void tearDown() {
		panel();
		// Each prefix is matched against the setUp snapshot, so only record files made during this
		// test are deleted.
		for (String prefix : new String[] { "SendCommand_Button_", "Noise_Debug_Data_Record_" }) {
			for (File f : written(prefix)) {
				f.delete();
			}
		}
	}

	@Test
	public void frequencyScanPlotsThePanelAndNamesItsThreeLowest() {
		// 21 readings for 300..400 by 5, where freq[k] belongs to 300 + 5k; the three lowest, 5,
		// 10 and 15 at k = 20, 5 and 12, sit at 400, 325 and 360, shown as 40.0, 32.5 and 36.0
		// kHZ.
		int[] freq = { 90, 80, 20, 70, 60, 10, 50, 40, 90, 80, 70, 60, 15, 50, 40, 30, 90, 80, 70, 60, 5 };
		// Arrays.toString gives "[90, 80, ...]"; the regex strips the brackets, leaving the
		// comma-separated list.
		panel("freq=" + Arrays.toString(freq).replaceAll("[\\[\\]]", ""));
		CDCToolI2CFreActivity activity = start(CDCToolI2CFreActivity.class,
				new Intent().putExtra("StartFre", 30).putExtra("EndFre", 40).putExtra("addvalue", 5));
		EditText third = (EditText) activity.findViewById(R.id.editText3);
		// Polls until the third field has text, up to 15 s, before all three fields are read.
		Start.until(() -> third.getText().length() > 0, 15000);
		// 300..400 by 5, both ends: the lowest is the last point
		assertEquals("40.0kHZ", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
		assertEquals("32.5kHZ", ((EditText) activity.findViewById(R.id.editText2)).getText().toString());
		assertEquals("36.0kHZ", third.getText().toString());
		// The plotted points run from 400 down to 300, so point i is x = 400 - 5i with y = freq[20
		// - i]; e.g. i = 0 is 400 with 5.
		XYSeries series = ReflectionHelpers.getField(activity, "series");
		assertEquals(21, series.getItemCount());
		for (int i = 0; i < 21; i++) {
			assertEquals(400 - 5 * i, series.getX(i), 0);
			assertEquals(freq[20 - i], series.getY(i), 0);
		}
	}

	@Test
	public void frequencyScanStopsWhenItClosesOnABadPanelOrABusyController() throws Exception {
		Intent scan = new Intent().putExtra("StartFre", 30).putExtra("EndFre", 40).putExtra("addvalue", 5);
		panel("protocol=0x010000");
		// With this protocol value the screen must close within 1 s.
		CDCToolI2CFreActivity bad = start(CDCToolI2CFreActivity.class, scan);
		Start.until(bad::isFinishing, 1000);
		Thread.sleep(5000);	// the scan would begin 4 s after the screen opened
		// Idling after the sleep delivers whatever the scan would have posted, so an empty series
		// shows that no point was added after the screen closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((XYSeries) ReflectionHelpers.getField(bad, "series")).getItemCount());

		// busy=1 keeps the status busy on every poll, so the screen gives up, shows "system busy"
		// and finishes.
		panel("busy=1");
		CDCToolI2CFreActivity busy = start(CDCToolI2CFreActivity.class, scan);
		Start.until(busy::isFinishing, 60000);	// 1000 status polls 50 ms apart
		assertEquals("system busy", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((XYSeries) ReflectionHelpers.getField(busy, "series")).getItemCount());
	}

	@Test
	public void frequencyScanTakesAStepOfZero() {
		panel("freq=40,12,30,11,20");
		// The lambda passed to Start.setup sets the activity's endFre to Integer.MIN_VALUE; the
		// assertions below still expect 20 points from a step of 0.
		CDCToolI2CFreActivity activity = Start.setup(Robolectric.buildActivity(CDCToolI2CFreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CDCToolI2CFreActivity.class).putExtra("StartFre", 30)
						.putExtra("EndFre", 31).putExtra("addvalue", 0)), spinning -> spinning.endFre = Integer.MIN_VALUE);
		EditText third = (EditText) activity.findViewById(R.id.editText3);
		Start.until(() -> third.getText().length() > 0, 15000);
		// (310-300)*2 points; the panel's list repeats its last value
		assertEquals(20, ((XYSeries) ReflectionHelpers.getField(activity, "series")).getItemCount());
		assertArrayEquals(new double[] { 40, 12, 30, 11, 20, 20 }, Arrays.copyOf(activity.stdev, 6), 0);
	}

	@Test
	public void typedCommandShowsSendAndReceive() {
		// The last two received bytes, 0xc and 0x9, match the panel's x_ch and y_ch of 12 and 9.
		panel("x_res=1280", "y_res=800", "x_ch=12", "y_ch=9");
		DataTransmitActivity activity = start(DataTransmitActivity.class, new Intent().putExtra("cmd", "20")
				.putExtra("read_bytes", "6").putExtra("repet", "1").putExtra("delay", "0").putExtra("outuse", "0"));
		// The fields are set after start, so the tap sends command 20 for 6 bytes whatever the
		// intent held.
		activity.ett.setText("20");
		activity.etrn.setText("6");
		((LinearLayout) activity.mainll.getChildAt(0)).getChildAt(8).performClick();
		Start.until(() -> activity.etrr.getText().length() > 0, 5000);
		// Each send appends one block: the command line, each received byte followed by ", ", and
		// a blank line.
		assertEquals("Send Command, 20\nReceive Byte, 0x0, 0x5, 0x20, 0x3, 0xc, 0x9, \n\n",
				activity.etrr.getText().toString());
	}

	/** Taps Send with that command and count (read length 6). */
	static void send(DataTransmitActivity activity, String cmd, int count) {
		activity.ett.setText(cmd);
		activity.etrn.setText("6");
		activity.etrc.setText(String.valueOf(count));
		((LinearLayout) activity.mainll.getChildAt(0)).getChildAt(8).performClick();
	}

	/** How often the text holds part. */
	static int count(String text, String part) {
		// split takes part as a regex, so part must hold no regex metacharacters; limit -1 keeps
		// trailing empty strings, so a match at the very end counts: "a,b," with "," splits into 3
		// pieces and gives 2, where the default limit would give 1.
		return text.split(part, -1).length - 1;
	}

	/** The record files of the screen: its private one and the one in /sdcard/PELVEDEX. */
	String records(DataTransmitActivity activity) {
		// New files in /sdcard/PELVEDEX since the setUp snapshot, then every matching file in the
		// app's private files dir, which is not snapshotted.
		List<File> files = written("SendCommand_Button_");
		files.addAll(Arrays.asList(activity.getFilesDir().listFiles((dir, name) -> name.startsWith("SendCommand_Button_"))));
		String text = "";
		for (File f : files) {
			try {
				// Contents are concatenated, so a count over the result is the sum across both
				// files.
				text += new String(Files.readAllBytes(f.toPath()));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return text;
	}

	@Test
	public void sendsAtStartAndTappedTwiceAreShownAndRecordedOnce() {
		DataTransmitActivity activity = start(DataTransmitActivity.class, new Intent().putExtra("cmd", "20")
				.putExtra("read_bytes", "6").putExtra("repet", "100").putExtra("delay", "0").putExtra("outuse", "1"));
		// The screen's own start sends 100 (repet 100, outuse 1), and the two taps add 100 each;
		// the wait needs exactly 300 and 600, so a block shown or written twice keeps it false
		// until the timeout.
		send(activity, "20", 100);
		send(activity, "20", 100);
		String one = "Send Command, 20\nReceive Byte, 0x0, 0x8, 0x0, 0x8, 0x8, 0x6, \n\n";
		// the screen shows each of the 300 sends once, both files hold them once each
		Start.until(() -> count(activity.etrr.getText().toString(), one) == 300 && count(records(activity), one) == 600, 10000);
	}

	@Test
	public void badHexCommandEndsItsSendAndTheNextRuns() {
		DataTransmitActivity activity = start(DataTransmitActivity.class, new Intent());
		// "zz" is not hex, so parsing it fails, and the toast carries the exception text.
		send(activity, "zz", 1);
		// String.valueOf turns a missing toast into "null", so polling before any toast has
		// appeared does not throw.
		Start.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("exception java.lang.NumberFormatException"), 5000);
		// A valid send made after the failed one must still reach the screen.
		send(activity, "20", 1);
		Start.until(() -> activity.etrr.getText().toString().startsWith("Send Command, 20\n"), 5000);
	}

	@Test
	public void flashDumpShowsAndRecordsItsLastPartialChunk() {
		DataTransmitActivity activity = start(DataTransmitActivity.class, new Intent());
		// Command FE starts the flash dump.
		send(activity, "FE", 1);
		// addresses 0..0xE030: "0x0, " each, a line feed before every 16th; the dump waits for the screen after every chunk
		for (long end = System.currentTimeMillis() + 60000; activity.etrr.length() < 0xE031 * 5 + 0xE031 / 16 + 1; ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(1);
		}
		// Each address appears once in each of the two record files, so "0x" occurs 2 * 0xE031 =
		// 114786 times.
		Start.until(() -> count(records(activity), "0x") == 2 * 0xE031, 5000);
	}

	@Test
	public void stableTimeReachesTheController() {
		SetStableTimeActivity activity = start(SetStableTimeActivity.class, new Intent());
		// Kept to show that a rejected save leaves the static value as it was.
		int usual = PELVEDEX.stabletimeusual;
		activity.stabletimeValue1.setText("45");
		// An empty second field makes the input invalid, so the save must toast, change nothing
		// and leave the screen open.
		activity.stabletimeValue2.setText("");
		activity.cdctimeoutvalue.setText("9");
		activity.savebackButton.performClick();
		assertEquals("Parameter input error", ShadowToast.getTextOfLatestToast());
		assertEquals(usual, PELVEDEX.stabletimeusual);
		assertTrue(!activity.isFinishing());
		activity.stabletimeValue2.setText("3");
		// With all three fields filled, the save stores 45, 3 and 9 in the PELVEDEX statics and
		// closes the screen.
		activity.savebackButton.performClick();
		List<Integer> kept = Arrays.asList(PELVEDEX.stabletimeusual, PELVEDEX.stabletimeFW, PELVEDEX.cdctimeout);
		// The statics are reset before asserting, so even a failing assertion leaves no value
		// behind for later tests.
		PELVEDEX.stabletimeusual = PELVEDEX.stabletimeFW = PELVEDEX.cdctimeout = 0;
		assertEquals(Arrays.asList(45, 3, 9), kept);
		// The stand-in keeps what 0x2009 sent as its register 0x080054 (8-bit read 0x2011).
		byte[] register = { 0x54, 0x00, 0x08 };
		CallShareLibrary.exeCommand(0x2011, register, null);
		assertEquals(45, register[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void functionKeyNamesVolumeKeyAndNotOthers() {
		FunctionKeyTestActivity activity = start(FunctionKeyTestActivity.class, new Intent());
		// Volume up must be shown by its KEYCODE_ name, while a key outside the screen's list,
		// here A, is shown by its number.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(Start.screen(activity).contains("KeyCode: KEYCODE_VOLUME_UP"));
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(Start.screen(activity).contains("Unlisted KeyCode: " + KeyEvent.KEYCODE_A));
	}

	@Test
	public void reportRateShownWhileTouched() {
		panel("report_rate=87");
		ReportRateTestActivity activity = start(ReportRateTestActivity.class, new Intent());
		// The stand-in reads the panel as the library loads; loaded before in this JVM, INIT reads it.
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
		// A press starts the rate polling, and the shown rate must reach "87/s" from
		// report_rate=87.
		content(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Start.until(() -> activity.tvShow.getText().toString().equals("87/s"), 3000);
		content(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// A cancelled touch (the screen left while held) ends the polling as a lift does.
		content(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		content(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		// SHOWRATE is the message the polling posts; none may still arrive after the cancel.
		assertFalse(ticksAfter(activity.handler, activity.SHOWRATE));
	}

	/** Whether a screen's thread still posts `what` to its handler once the main looper has run. */
	static boolean ticksAfter(Handler handler, int what) {
		// The first wait lets a still-running thread post, and the idle drains the queue, so only
		// a message posted during the second, longer wait is left for hasMessages.
		PELVEDEX.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		PELVEDEX.sleep(1200);
		return handler.hasMessages(what);
	}

	@Test
	public void noiseDataWritesFourSectionsAfterATouch() throws Exception {
		// frame8's 12 values fill the 4 by 3 channel grid that each section prints.
		panel("chip=0x0321", "x_ch=4", "y_ch=3", "frame8=1,2,3,4,5,6,7,8,9,10,11,12");
		GetNoiseDataActivity activity = start(GetNoiseDataActivity.class, new Intent());
		// A press triggers the capture, and the screen finishing marks the file as written.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Start.until(activity::isFinishing, 5000);
		List<File> files = written("Noise_Debug_Data_Record_");
		assertEquals(1, files.size());
		// Each row holds x_ch = 4 values, each followed by a comma, and ends with CRLF; the same
		// rows appear under all four headings.
		String rows = "1,2,3,4,\r\n5,6,7,8,\r\n9,10,11,12,\r\n";
		assertEquals("\r\n the BG is :\r\n" + rows + "\r\n the Rawdata is :\r\n" + rows
				+ "\r\n the SE data before DLCM is :\r\n" + rows + "\r\n the SE data after DLCM is :\r\n" + rows,
				new String(Files.readAllBytes(files.get(0).toPath())));
	}

	@Test
	public void noiseDataLeftUntouchedEndsItsThread() throws Exception {
		panel("chip=0x0321");
		ActivityController<GetNoiseDataActivity> screen = Robolectric.buildActivity(GetNoiseDataActivity.class).setup();
		GetNoiseDataActivity activity = screen.get();
		// Destroyed without a touch: the waiting thread must end within the 1 s join, and the
		// output stream must be closed.
		screen.pause().stop().destroy();
		activity.thread.join(1000);
		assertFalse(activity.thread.isAlive());
		assertFalse(activity.fos.getChannel().isOpen());
	}

	@Test
	public void noiseDataClosesWhenItsFileCannotBeMade() throws Exception {
		panel("chip=0x0321");
		// A plain file named PELVEDEX inside a temporary external storage dir takes the
		// directory's place, so the record file cannot be created there.
		File sdcard = Files.createTempDirectory("sdcard").toFile();
		new File(sdcard, "PELVEDEX").createNewFile();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		GetNoiseDataActivity activity = start(GetNoiseDataActivity.class, new Intent());
		// The screen must finish on its own within 3 s instead of staying open.
		Start.until(activity::isFinishing, 3000);
	}

	@Test
	public void systemNoiseReadsItsResultAtTheSixtiethTick() {
		// Rows start at noise_start = 3, and row i shows 3 + i against noise[i], so row 0 is "3 :
		// 10" and row 10 is "13 : 20"; noise_points fills row 11 and noise_done fills row 12.
		panel("noise_start=3", "noise=10,11,12,13,14,15,16,17,18,19,20", "noise_points=7", "noise_done=1");
		SystemNoiseTestActivity activity = start(SystemNoiseTestActivity.class, new Intent());
		SystemNoiseTestActivity.SystemNoiseTestView view = (SystemNoiseTestActivity.SystemNoiseTestView) content(activity);
		Start.until(() -> view.display, 3000);
		// The tick thread counts seconds in view.count: 58 of them are skipped, not waited for.
		view.count = 59;
		Start.until(() -> "Finished ? Yes".equals(view.textInfo[12]), 3000);
		assertEquals("3 : 10", view.textInfo[0]);
		assertEquals("13 : 20", view.textInfo[10]);
		assertEquals("Continuous Point : 7", view.textInfo[11]);
	}

	@Test
	public void systemNoiseDrawsANarrowRangeAndTheStatusRows() {
		// noise_start 3 with span 7 gives the eight rows 3 to 10, both ends included, each drawn
		// with no value since no readings are set, followed by the two status rows.
		panel("noise_start=3", "noise_span=7");
		SystemNoiseTestActivity activity = start(SystemNoiseTestActivity.class, new Intent());
		SystemNoiseTestActivity.SystemNoiseTestView view = (SystemNoiseTestActivity.SystemNoiseTestView) content(activity);
		Start.until(() -> view.display, 3000);
		List<String> drawn = new ArrayList<String>();
		// The canvas records each drawText string in order instead of painting it.
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertEquals(Arrays.asList("3 : ", "4 : ", "5 : ", "6 : ", "7 : ", "8 : ", "9 : ", "10 : ",
				"Continuous Point : ", "Finished ? No"), drawn.subList(0, 10));
	}

	@Test
	public void systemNoiseTicksEndWithTheScreen() {
		ActivityController<SystemNoiseTestActivity> screen = Robolectric.buildActivity(SystemNoiseTestActivity.class).setup();
		SystemNoiseTestActivity.SystemNoiseTestView view = (SystemNoiseTestActivity.SystemNoiseTestView) content(screen.get());
		Start.until(() -> view.display, 3000);
		// After destroy, the view's message with what = 1 must stop being posted.
		screen.pause().stop().destroy();
		assertFalse(ticksAfter(view.handler, 1));
	}

	@Test
	public void airGapPassesWhenTheTwentyTargetsReach25() {
		// The 20 targets of the 8 x 6 grid: the 2 x 2 blocks at the corners and at the centre.
		int[] x = { 0, 1, 6, 7 }, y = { 0, 1, 4, 5 };
		// The grid is row-major 8 by 6, so cell (x, y) is index 8y + x; e.g. the corner x = 7, y =
		// 5 is 47. The other 28 cells stay 0.
		int[] airgap = new int[48];
		for (int i : x) {
			for (int j : y) {
				airgap[8 * j + i] = 25;
			}
		}
		// The centre block, x and y 3..4, brings the count to 16 + 4 = 20.
		airgap[8 * 3 + 3] = airgap[8 * 3 + 4] = airgap[8 * 4 + 3] = airgap[8 * 4 + 4] = 25;
		panel("x_ch=8", "y_ch=6", "airgap=" + Arrays.toString(airgap).replaceAll("[\\[\\]]", ""));
		AirGapVariationTestActivity activity = start(AirGapVariationTestActivity.class, new Intent());
		List<String> drawn = new ArrayList<String>();
		// Drawing into a recording canvas collects the screen's strings, and the verdict "PASS"
		// must be among them.
		content(activity).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertTrue(drawn.contains("PASS"));
	}

	@Test
	public void airGapRefreshEndsWithTheScreen() {
		panel("airgap=0");
		ActivityController<AirGapVariationTestActivity> screen = Robolectric.buildActivity(AirGapVariationTestActivity.class).setup();
		AirGapVariationTestActivity.AirGapVariationTestView view = (AirGapVariationTestActivity.AirGapVariationTestView) content(screen.get());
		// Destroying the screen must stop its refresh message, what = 1, from being posted again.
		screen.pause().stop().destroy();
		assertFalse(ticksAfter(view.handler, 1));
	}
}
