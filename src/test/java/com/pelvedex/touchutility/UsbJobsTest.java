/*
 * Drives the app's USB screens against SimulatedTouchController devices plugged into the
 * Robolectric USB manager. Each device may read a panel file that sets its channels, frames,
 * frequencies, chip or busy state. A test first runs main(): its MainActivity finds the device,
 * gets permission and fills PELVEDEX's static USB fields, which the later screens read, so that
 * order matters. setUp clears these statics, the setting file and the log. tearDown destroys every
 * activity built through start() and detaches every device plugged through plug(). Results are
 * read from screen texts, result files, log lines, dialogs, toasts, a recording surface, a socket
 * and the device's memory.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.usb.UsbEndpoint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.usb.SimulatedTouchController;
import standin.usb.SimulatedUsbDevice;
import standin.usb.StandInUsbManager;

/** The USB jobs with the stand-in USB touch device plugged in. */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {
	/**
	 * Devices plugged in this test; tearDown detaches each one.
	 */
	final List<SimulatedTouchController> plugged = new ArrayList<SimulatedTouchController>();
	/**
	 * Controllers built through start(); tearDown pauses, stops and destroys each one.
	 */
	final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		Start.allowStorage();
		// The setting file would outlive a test, so each test starts without one and writes its
		// own when it needs one.
		new File(PELVEDEX.SETTING_INI_FILENAME).delete();
		PELVEDEX.ENGINEERING_MODE = false;
		PELVEDEX.CONTROL_PERMISSION = false;
		PELVEDEX.GET_USB_DEVICE = false;
		PELVEDEX.USB_DEVICE = null;
		PELVEDEX.had_select_device = false;
		PELVEDEX.SUPPORT_MMP = false;
		PELVEDEX.ic_2510 = false;
		PELVEDEX.UPGRADING = false;
		PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH = null;
		// MainActivity's flags are static and would carry over between tests in the same process.
		MainActivity.thread_check = false;
		MainActivity.stop_serach = false;
		// Clears the log, so searches of it, such as asked(), see only this test's lines.
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		// Set before the activities are destroyed; setUp clears it again.
		MainActivity.stop_serach = true;
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		for (SimulatedTouchController d : plugged) {
			d.detach();
		}
		new File(PELVEDEX.SETTING_INI_FILENAME).delete();
	}

	/**
	 * panel is a file path or null, and permission tells attach whether the device arrives with
	 * permission already held.
	 */
	SimulatedTouchController plug(int pid, String panel, boolean permission) {
		SimulatedTouchController d = new SimulatedTouchController(pid, panel);
		d.attach(permission);
		plugged.add(d);
		return d;
	}

	static String panel(String text) throws Exception {
		// The temporary file lasts until the JVM exits, long enough for the device to reread it,
		// as one test does.
		File f = File.createTempFile("panel", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	static void idle(int ms) {
		// Advances the main looper's clock by ms and runs whatever falls due, on the test thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	MainActivity main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first 100 ms let MainActivity's posted work run before the test reads PELVEDEX's USB
		// fields.
		idle(100);
		return a;
	}

	<T extends Activity> T start(Class<T> type, Bundle extras) {
		// The controller is recorded before its activity is returned, so tearDown destroys it even
		// if the test fails.
		ActivityController<T> c = Robolectric.buildActivity(type,
				new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras)).setup();
		started.add(c);
		return c.get();
	}

	static Bundle ints(Object... keyValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			// Keys and values alternate. Example: ints("Method", 2, "Timeout", 5) puts Method=2
			// and Timeout=5. An odd count or a value that is not an Integer throws.
			b.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
		}
		return b;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void mainFindsTheDeviceGetsPermissionAndTheSensorTestRowRunsOverUsb() throws Exception {
		// The profile path goes into the setting file, and the sensor-test row reaches it through
		// that file.
		String profile = "/sdcard/Download/UsbJobsTest_Profile.ini";
		Files.write(Paths.get(profile), "[Test]\nName=usb\n".getBytes());
		Files.write(Paths.get(PELVEDEX.SETTING_INI_FILENAME), ("[Device_Info]\nVID=0x222a\n"
				+ "Data_Transfer_Length=2048\n[Sensor_Test]\nProfile_Path=" + profile + "\n").getBytes());
		// The device arrives without permission, so MainActivity must ask for it; the test then
		// expects it granted.
		SimulatedTouchController d = plug(0x0006, null, false);
		MainActivity main = main();
		assertTrue(PELVEDEX.USB_MANAGER.hasPermission(d.device));
		assertTrue(PELVEDEX.CONTROL_PERMISSION);
		assertTrue(PELVEDEX.GET_USB_DEVICE);
		assertEquals(d.device, PELVEDEX.USB_DEVICE);
		// The read endpoint is expected at address 0x81.
		assertEquals(0x81, PELVEDEX.USB_ENDPOINT_READ.getAddress());

		// Row 0 opens a file screen; that screen opens the test screen, and each is launched from
		// the intent its parent started.
		main.mplistview.performItemClick(null, 0, 0);
		Activity files = Start.launch(shadowOf(main).getNextStartedActivity());
		Activity test = Start.launch(shadowOf(files).getNextStartedActivity());
		// Waits up to 10 s for the result text, idling the looper while the test runs.
		Start.until(() -> Start.screen(test).contains("SensorTest_PASS"), 10000);
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PELVEDEX")) {
			log.add(item.msg);
		}
		// The argument lists logged for both commands must carry the USB interface flag.
		assertTrue(log.contains("argv[2]=--interface=usb"));	// PanelInfor
		assertTrue(log.contains("argv[5]=--interface=usb"));	// SensorTest
	}

	@Test
	public void unpluggingTheDeviceBringsBackNoControlPermission() {
		SimulatedTouchController d = plug(0x0006, null, true);
		MainActivity main = main();
		assertTrue(PELVEDEX.CONTROL_PERMISSION);
		// The device is pulled after permission was held; the idle lets the detach be handled
		// before the row is clicked.
		d.detach();
		idle(100);
		main.mplistview.performItemClick(null, 1, 0);
		idle(100);
		// Row 1 must now refuse with the no-permission dialog.
		assertEquals("No control permission.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The permission requests made so far. */
	static int asked() {
		int asked = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PELVEDEX")) {
			// Counts only log lines that equal the request message exactly.
			asked += item.msg.equals("MainActivity Select to open permission requestPermission") ? 1 : 0;
		}
		return asked;
	}

	@Test
	public void permissionIsAskedAgainOnlyAfterAnAnswer() throws Exception {
		plug(0x0006, null, false);
		// With userGrants off, a permission request is never answered. The flag is static, so
		// finally restores it.
		StandInUsbManager.userGrants = false;
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			int asked = asked();
			// No looper step happens during the sleep, so the count of requests must not grow
			// while the first one waits.
			Thread.sleep(1000);	// the main thread does not run: no answer comes meanwhile
			assertEquals(asked, asked());
			// a device without interfaces, after the polling thread has run
			SimulatedUsbDevice bare = new SimulatedUsbDevice(0x222a, 0x0009) {
				protected int control(int type, int request, int value, int index, byte[] buffer, int offset, int length) {
					return -1;
				}

				protected int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
					return -1;
				}
			};
			bare.attach(true);
			idle(100);
			bare.detach();
			// The toast shows that the device with no interfaces was seen and reported.
			assertEquals("device.getInterfaceCount() = 0", ShadowToast.getTextOfLatestToast());
		} finally {
			StandInUsbManager.userGrants = true;
		}
	}

	@Test
	public void initDeviceFailsAndCloseDeviceHoldsWhenTheDeviceGivesNoConnection() {
		SimulatedTouchController d = plug(0x0006, null, true);
		main();
		d.detach();	// pulled out between the permission check and the open
		shadowOf(PELVEDEX.USB_MANAGER).addOrUpdateUsbDevice(d.device, true);	// not yet off the system's list
		// InitDevice sees the device listed with permission but cannot open it, and the test
		// expects _FAIL. The call below must then return without throwing, because nothing is
		// asserted after it.
		assertEquals(PELVEDEX._FAIL, PELVEDEX.InitDevice());
		PELVEDEX.CloseDevice();	// as MainActivity does next
	}

	@Test
	public void deviceSelectListsBothPidsAndUsesTheOneChosen() {
		plug(0x0006, null, true);
		plug(0x0007, null, true);
		MainActivity main = main();
		// Two devices with permission bring up the Choice dialog instead of a silent pick.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choice", shadowOf(choice).getTitle().toString());
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < main.icselect.getChildCount(); i++) {
			listed.add(((RadioButton) main.icselect.getChildAt(i)).getText().toString());
		}
		// The labels show PIDs in decimal: 0x0006 is "PID:6".
		assertTrue(listed.containsAll(Arrays.asList("PID:6", "PID:7")));
		int first = PELVEDEX.device_pid[0];
		assertEquals(PELVEDEX.device_pid[1], PELVEDEX.USB_DEVICE.getProductId());	// the last one found
		// RadioGroup.check takes a view id; the test expects id 0 to stand for device_pid[0].
		main.icselect.check(0);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// After OK, both the open device and PID follow the choice and not the last device found.
		assertEquals(first, PELVEDEX.USB_DEVICE.getProductId());
		assertEquals(first, PELVEDEX.PID);

		PELVEDEX.ENGINEERING_MODE = true;
		// Device Select must build a new dialog and refill the group. A count of 2, not 4, shows
		// the old buttons were not kept.
		main.mplistview.performItemClick(null, 5, 5);	// Device Select
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != choice && again.isShowing());
		assertEquals(2, main.icselect.getChildCount());
	}

	/** Command started as `am start` starts it; returns the screen it opens. */
	static Intent command(String extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Command.class);
		Start.putExtras(intent, extras);
		// Returns the intent that Command starts, without launching that screen.
		return shadowOf(Robolectric.buildActivity(Command.class, intent).setup().get()).getNextStartedActivity();
	}

	@Test
	public void commandsUsbBranchesOpenTheUsbScreensWithTheirExtras() {
		plug(0x0006, null, true);
		main();
		Intent test = command("--es cmd sensortest");
		assertEquals(SensorTestUSBActivity.class.getName(), test.getComponent().getClassName());
		assertEquals(1, test.getIntExtra("JavaCommand", 0));
		// Values are passed as strings with --es, yet the screen's intent carries them as ints:
		// "50" becomes 50.
		Intent fre = command("--es cmd fre --es StartFre 50 --es EndFre 60 --es addvalue 5");
		assertEquals(CDCToolUSBFreActivity.class.getName(), fre.getComponent().getClassName());
		assertEquals(Arrays.asList(50, 60, 5), Arrays.asList(fre.getIntExtra("StartFre", 0),
				fre.getIntExtra("EndFre", 0), fre.getIntExtra("addvalue", 0)));
		Intent cdc = command("--es cmd cdctool --es Method 2 --es Type 0 --es Format 0 --es Sxd 0 --es Syd 0"
				+ " --es Record 0 --es Timeout 5");
		assertEquals(CDCToolUSBActivity.class.getName(), cdc.getComponent().getClassName());
		assertEquals(2, cdc.getIntExtra("Method", 0));
		assertEquals(5, cdc.getIntExtra("Timeout", 0));
	}

	@Test
	public void sensorTestUsbPassesOnAFlatPanel() throws Exception {
		// Every node reads 8100, so each limit is met.
		plug(0x0006, panel("frame=8100\n"), true);
		main();
		SensorTestUSBActivity a = start(SensorTestUSBActivity.class, ints("JavaCommand", 1));
		Start.until(() -> Start.screen(a).contains("SensorTest_PASS"), 15000);
		// The result file's name carries the verdict, and its contents hold the node values.
		assertTrue(a.fileName.startsWith("/sdcard/PELVEDEX/SensorTest_PASS_"));
		assertTrue(new String(Files.readAllBytes(Paths.get(a.fileName))).contains("8100, "));
	}

	/**
	 * JavaCommand=1 judges as on I2C: a slope along the rows is within the open-test deltas, and a
	 * 0x23 chip goes by the counts of cross differences, so one raised part of a column passes.
	 */
	@Test
	public void sensorTestUsbJudgesA23ChipAsI2CDoes() throws Exception {
		// Values rise 10 per column, so a row spans 8000..8070. Column 3 gets 150 more from y = 3
		// on, so (3, 3) reads 8180.
		plug(0x0006, panel(SensorTestRulesTest.nodes("frame", (x, y) -> 8000 + 10 * x + (x == 3 && y >= 3 ? 150 : 0))), true);
		main();
		SensorTestUSBActivity a = start(SensorTestUSBActivity.class, ints("JavaCommand", 1));
		// Waits for either verdict, then asserts PASS with the screen's text as the message.
		Start.until(() -> Start.screen(a).contains("SensorTest_"), 15000);
		assertTrue(Start.screen(a), Start.screen(a).contains("SensorTest_PASS"));
	}

	@Test
	public void sensorTestUsbFailsWithANodePastTheLimit() throws Exception {
		// The frame holds 9000, and the test expects that node to fail.
		plug(0x0006, panel("frame=9000 8100\n"), true);
		main();
		SensorTestUSBActivity a = start(SensorTestUSBActivity.class, ints("JavaCommand", 1));
		Start.until(() -> Start.screen(a).contains("SensorTest_NG"), 15000);
		assertTrue(a.fileName.startsWith("/sdcard/PELVEDEX/SensorTest_NG_"));
		// The failing value must appear in the file saved under the NG name.
		assertTrue(new String(Files.readAllBytes(Paths.get(a.fileName))).contains("9000, "));
	}

	/** The phone's surface: a canvas that keeps the texts drawn on it. */
	static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * The drawing side adds while the test thread checks the list; a copy-on-write list lets
		 * the checks run without a ConcurrentModificationException.
		 */
		final List<String> texts = new CopyOnWriteArrayList<String>();

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Each lock gives a fresh 480 x 800 canvas; only the text passed to drawText is kept,
			// and nothing is painted.
			return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(text);
				}
			};
		}

		/** The system creates the view's surface: its callbacks get this holder. */
		Surface created(SurfaceView view) {
			// The callbacks are those the activity registered on the view's own holder, yet this
			// holder is the one passed to them.
			for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(this);
			}
			return this;
		}

		/** The system takes the surface away (the app goes to the background). */
		void destroyed(SurfaceView view) {
			for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceDestroyed(this);
			}
		}
	}

	/** The system creates the activity's surface. */
	static Surface surface(CDCToolUSBActivity a) {
		Surface s = new Surface();
		// The activity's holder is replaced before the callbacks run, so its drawing lands on this
		// surface.
		a.surfaceholder = s;
		return s.created(a.surfaceview);
	}

	/**
	 * 3 x 2 channels whose six values are all different, so each one can be found among the drawn
	 * texts.
	 */
	static final String SMALL_PANEL = "x_ch=3\ny_ch=2\nframe=8101 8102 8103 8104 8105 8106\n";

	@Test
	public void cdcToolUsbDrawsThePanelsValues() throws Exception {
		plug(0x0006, panel(SMALL_PANEL), true);
		main();
		CDCToolUSBActivity a = start(CDCToolUSBActivity.class, ints("Method", 2, "Type", 0, "Format", 0,
				"Sxd", 0, "Syd", 0, "Recordplace", 0, "Timeout", 2));
		Surface s = surface(a);
		// Waits until all six node values have been drawn.
		Start.until(() -> s.texts.containsAll(Arrays.asList("8101", "8102", "8103", "8104", "8105", "8106")), 5000);
		Start.until(a::isFinishing, 5000);	// Timeout
	}

	@Test
	public void cdcToolUsbDldOfA2510ShowsNoChangeOnAStillPanel() throws Exception {
		// The panel file sets the chip before the same 3 x 2 frame.
		plug(0x0006, panel("chip=0x1025\n" + SMALL_PANEL), true);	// 16-bit nodes
		main();
		CDCToolUSBActivity a = start(CDCToolUSBActivity.class, ints("Method", 2, "Type", 0, "Format", 0,
				"Sxd", 0, "Syd", 0, "Recordplace", 0, "Timeout", 5, "Dld", 1));
		Surface s = surface(a);
		Start.until(() -> s.texts.contains("2500"), 5000);	// frame 0: its nodes, then the self values
		// On a still panel, the first six texts drawn are all "0".
		assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0"), new ArrayList<String>(s.texts).subList(0, 6));
		s.destroyed(a.surfaceview);	// the reader ends with its surface
	}

	@Test
	public void cdcToolUsbDvdOfA2510SpreadsEachNode() throws Exception {
		String file = panel("chip=0x1025\n" + SMALL_PANEL);	// 16-bit nodes
		SimulatedTouchController d = plug(0x0006, file, true);
		main();
		CDCToolUSBActivity a = start(CDCToolUSBActivity.class, ints("Method", 2, "Type", 0, "Format", 0,
				"Sxd", 0, "Syd", 0, "Recordplace", 0, "Timeout", 5, "Dvd", 1));
		Surface s = surface(a);
		Start.until(() -> s.texts.contains("2500"), 5000);
		// Every node rises by one, from 8101..8106 to 8102..8107.
		Files.write(Paths.get(file), "chip=0x1025\nx_ch=3\ny_ch=2\nframe=8102 8103 8104 8105 8106 8107\n".getBytes());
		// load rereads the file, so the device serves the new frame.
		ReflectionHelpers.callInstanceMethod(d, "load");	// every node rises by one
		// Waits for a run of six "1"s in a row, one per node.
		Start.until(() -> Collections.indexOfSubList(s.texts, Collections.nCopies(6, "1")) >= 0, 5000);
		s.destroyed(a.surfaceview);
	}

	@Test
	public void cdcToolUsbLetsGoOfItsSurfaceWhileTheDeviceStopsAnswering() throws Exception {
		boolean[] silent = { false };
		// While silent[0] is set, every control and bulk transfer returns -1, as if the device had
		// stopped answering.
		SimulatedTouchController d = new SimulatedTouchController(0x0006, panel(SMALL_PANEL)) {
			@Override
			protected int control(int type, int request, int value, int index, byte[] b, int off, int length) {
				return silent[0] ? -1 : super.control(type, request, value, index, b, off, length);
			}

			@Override
			protected int bulk(UsbEndpoint endpoint, byte[] b, int off, int length) {
				return silent[0] ? -1 : super.bulk(endpoint, b, off, length);
			}
		};
		d.attach(true);
		plugged.add(d);
		main();
		CDCToolUSBActivity a = start(CDCToolUSBActivity.class, ints("Method", 2, "Type", 0, "Format", 0,
				"Sxd", 0, "Syd", 0, "Recordplace", 0, "Timeout", 30));
		Surface s = surface(a);
		Start.until(() -> s.texts.contains("8106"), 5000);
		silent[0] = true;
		// Gives the reader time to be waiting on replies that now fail.
		Thread.sleep(200);	// the reader polls the status that no longer comes
		long t = System.currentTimeMillis();
		// Times how long surfaceDestroyed takes to return while the device stays silent.
		s.destroyed(a.surfaceview);
		long took = System.currentTimeMillis() - t;
		// The device answers again before the assertion, so tearDown finds it answering even when
		// the test fails.
		silent[0] = false;
		assertTrue("surfaceDestroyed took " + took + " ms", took < 2000);
	}

	@Test
	public void cdcToolUsbClosesWhenAnMmpDeviceGivesNoChannelCounts() throws Exception {
		// The comment's kernel version 0 marks the MMP case, and the device sends no information
		// report.
		plug(0x0006, panel("chip=0\n"), true);	// kernel version 0: an MMP device; no information report
		main();
		// Set after main(), so only the CDC screen runs with MMP support.
		PELVEDEX.SUPPORT_MMP = true;
		CDCToolUSBActivity a = start(CDCToolUSBActivity.class, ints("Method", 2, "Timeout", 5));
		Start.until(a::isFinishing, 5000);
		// With no channel counts, the screen is expected to toast this and finish.
		assertEquals("Read information error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cdcToolUsbAnswersThePcOnPort9527() throws Exception {
		plug(0x0006, panel(SMALL_PANEL), true);
		main();
		CDCToolUSBActivity a = start(CDCToolUSBActivity.class, ints("Method", 2, "Type", 0, "Format", 0,
				"Sxd", 0, "Syd", 0, "Recordplace", 0, "Timeout", 5, "wifi_tool", 1));
		surface(a);
		try (Socket pc = new Socket("127.0.0.1", 9527)) {
			// A reply that never comes fails the read after 5 s instead of hanging the test.
			pc.setSoTimeout(5000);
			PrintStream out = new PrintStream(pc.getOutputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(pc.getInputStream()));
			out.println("0x2A");
			out.flush();
			String line;
			// Lines that do not start with the reply's prefix are skipped.
			while (!(line = in.readLine()).startsWith(":0x2A")) {
			}
			// 3 and 2 are SMALL_PANEL's x_ch and y_ch.
			assertEquals(":0x2A,1,3,2:", line);
			out.println("0x26");
			out.flush();
			while (!(line = in.readLine()).startsWith(":0x26")) {
			}
			// The 0x26 reply lists the frame's values in order.
			assertTrue(line, line.startsWith(":0x26,8101, 8102, 8103, 8104, 8105, 8106, "));
		}
		// Closing the socket at the end of try is expected to make the screen finish.
		Start.until(a::isFinishing, 5000);	// the PC left
	}

	@Test
	public void cdcToolUsbFreShowsTheChartAndTheThreeLowestFrequencies() throws Exception {
		// Five readings for 50..52 kHz in 0.5 kHz steps, one per step.
		plug(0x0006, panel("freq=40 12 30 11 20\n"), true);
		main();
		CDCToolUSBFreActivity a = start(CDCToolUSBFreActivity.class, ints("StartFre", 50, "EndFre", 52, "addvalue", 5));
		Start.until(() -> ((EditText) a.findViewById(R.id.editText3)).getText().length() > 0, 15000);
		// stdev holds the five readings in order.
		assertArrayEquals(new double[] { 40, 12, 30, 11, 20 }, a.stdev, 0);
		assertTrue(((LinearLayout) a.findViewById(R.id.linearLayout1)).getChildAt(0) instanceof GraphicalView);
		// The three lowest readings, 11, 12 and 20, sit at steps 3, 1 and 4, which gives 50 + 0.5
		// * step = 51.5, 50.5 and 52.0 kHz.
		assertEquals("51.5kHZ", text(a, R.id.editText1));
		assertEquals("50.5kHZ", text(a, R.id.editText2));
		assertEquals("52.0kHZ", text(a, R.id.editText3));
	}

	@Test
	public void cdcToolUsbFreStopsScanningWhenItClosesOnABadPanelOrABusyDevice() throws Exception {
		// A panel file that sets only this protocol value, which the test expects the screen to
		// reject.
		String file = panel("protocol=0x010000\n");
		plug(0x0006, file, true);
		main();
		CDCToolUSBFreActivity bad = start(CDCToolUSBFreActivity.class, ints("StartFre", 50, "EndFre", 52, "addvalue", 5));
		idle(100);
		// The screen is expected to finish right away on this panel.
		assertTrue(bad.isFinishing());
		// The sleep passes the scan's 4 s start, and the series must still be empty.
		Thread.sleep(5000);	// the scan would begin 4 s after the screen opened
		idle(100);
		assertEquals(0, ((XYSeries) ReflectionHelpers.getField(bad, "series")).getItemCount());

		// The same device now reports busy, and the next screen must close with a toast and add no
		// points.
		Files.write(Paths.get(file), "busy=1\n".getBytes());
		CDCToolUSBFreActivity busy = start(CDCToolUSBFreActivity.class, ints("StartFre", 50, "EndFre", 52, "addvalue", 5));
		Start.until(busy::isFinishing, 20000);
		assertEquals("system busy", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		idle(100);
		assertEquals(0, ((XYSeries) ReflectionHelpers.getField(busy, "series")).getItemCount());
	}

	@Test
	public void cdcToolUsbFreScansWithAStepOfZero() throws Exception {
		plug(0x0006, panel("freq=40 12 30 11 20\n"), true);
		main();
		// Built by hand so that Start.setup can guard onCreate.
		ActivityController<CDCToolUSBFreActivity> c = Robolectric.buildActivity(CDCToolUSBFreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CDCToolUSBFreActivity.class)
						.putExtras(ints("StartFre", 50, "EndFre", 51, "addvalue", 0)));
		started.add(c);
		// If onCreate keeps running past 10 s, endFre = Integer.MIN_VALUE lets it end; the test
		// still expects the 20 points below.
		CDCToolUSBFreActivity a = Start.setup(c, spinning -> spinning.endFre = Integer.MIN_VALUE);
		Start.until(() -> text(a, R.id.editText3).length() > 0, 15000);
		// (510-500)*2 points; the panel's list repeats its last value
		assertEquals(20, ((XYSeries) ReflectionHelpers.getField(a, "series")).getItemCount());
		// The device repeats its last reading, 20, once the list runs out.
		assertArrayEquals(new double[] { 40, 12, 30, 11, 20, 20 }, Arrays.copyOf(a.stdev, 6), 0);
	}

	/** One Intel HEX record with its checksum. */
	static String record(int type, int addr, byte[] data) {
		// Fields are two hex digits of length, four of address and two of type.
		StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, addr, type));
		// The checksum counts the length, both address bytes, the type and each data byte.
		int sum = data.length + (addr >> 8) + (addr & 0xFF) + type;
		for (byte b : data) {
			s.append(String.format("%02X", b & 0xFF));
			sum += b & 0xFF;
		}
		// The checksum is the two's complement of the sum's low byte. Example: record(1, 0, empty)
		// sums to 1, giving ":00000001FF\r\n".
		return s.append(String.format("%02X\r\n", -sum & 0xFF)).toString();
	}

	static byte[] bytes(int n, int first, int step) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Each byte is first + step * i cut to 8 bits. Example: bytes(16, 0xA0, 1) gives
			// 0xA0..0xAF.
			b[i] = (byte) (first + step * i);
		}
		return b;
	}

	static int sum(byte[] b) {
		int s = 0;
		for (byte x : b) {
			// Bytes are summed unsigned. Example: bytes(32, 1, 3) sums to 32 + 3 * 496 = 1520, or
			// 0x5f0.
			s += x & 0xFF;
		}
		return s;
	}

	@Test
	public void upgradeFirmwareUsbWritesTheHexInBlModeAndComesBackInApMode() throws Exception {
		// 32 bytes of AP code and 16 bytes of data flash, each with a known sum.
		byte[] ap = bytes(32, 1, 3), df = bytes(16, 0xA0, 1);
		String hex = "/sdcard/Download/UsbJobsTest.hex";
		// The type-4 record sets the upper address to 0x0001, so the record at 0xF000 lands at
		// 0x1F000.
		Files.write(Paths.get(hex), (record(0, 0, Arrays.copyOf(ap, 16)) + record(0, 0x10, Arrays.copyOfRange(ap, 16, 32))
				+ record(4, 0, new byte[] { 0, 1 }) + record(0, 0xF000, df) + record(1, 0, new byte[0])).getBytes());
		SimulatedTouchController d = plug(0x0006, null, true);
		main();
		Bundle extras = new Bundle();
		extras.putString("Firmware", hex);
		UpgradeFirmwareUSBActivity a = start(UpgradeFirmwareUSBActivity.class, extras);
		// The screen's last step, back to AP mode, shows "Pass" once the rest has run.
		Start.until(() -> text(a, R.id.changetoapmodecontent).equals("Pass"), 15000);
		assertEquals(hex, text(a, R.id.hexfilenamecontent));
		assertEquals("0x0", text(a, R.id.apcodestartaddresscontent));
		// The AP code ends at 0x1f, its 32nd byte.
		assertEquals("0x1f", text(a, R.id.apcodeendaddresscontent));
		assertEquals("0x" + Integer.toHexString(sum(ap)), text(a, R.id.apcodechecksumcontent));
		// The data flash is reported from 0x1f000 to 0x1f010.
		assertEquals("0x1f000", text(a, R.id.dfstartaddresscontent));
		assertEquals("0x1f010", text(a, R.id.dfendaddresscontent));
		assertEquals("0x" + Integer.toHexString(sum(df)), text(a, R.id.dfchecksumcontent));
		assertEquals("Pass", text(a, R.id.changetoblmodecontent));
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.writeprogressBar)).getProgress());
		// The device's memory must hold the AP code at 0 and the data flash at 0x1F000.
		assertArrayEquals(ap, d.read(0, 32));
		assertArrayEquals(df, d.read(0x1F000, 16));
	}

	@Test
	public void upgradeFirmwareUsbRejectsAMalformedHexFile() throws Exception {
		String hex = "/sdcard/Download/UsbJobsTest_bad.hex";
		// The record declares 0x10 data bytes but carries four and no checksum.
		Files.write(Paths.get(hex), ":1000000001020304\r\n".getBytes());
		plug(0x0006, null, true);
		main();
		Bundle extras = new Bundle();
		extras.putString("Firmware", hex);
		start(UpgradeFirmwareUSBActivity.class, extras);
		Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// The error is expected in an alert dialog, not a toast.
		assertEquals("Parsing hex file error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void upgradeFirmwareUsbRejectsARecordWithABadChecksum() throws Exception {
		// Data 1, 4, ..., 46 sum to 376. With the length 16 added the total is 392, whose checksum
		// is -392 & 0xFF = 0x78.
		String good = record(0, 0, bytes(16, 1, 3));
		String hex = "/sdcard/Download/UsbJobsTest_badsum.hex";
		// The last four characters, the checksum and CRLF, are cut, and 00 takes the checksum's
		// place.
		Files.write(Paths.get(hex), (good.substring(0, good.length() - 4) + "00\r\n" + record(1, 0, new byte[0])).getBytes());
		plug(0x0006, null, true);
		main();
		Bundle extras = new Bundle();
		extras.putString("Firmware", hex);
		start(UpgradeFirmwareUSBActivity.class, extras);
		Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("Parsing hex file error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A finger moving through the points given. */
	static void trace(View v, int[][] points) {
		// All events share one timestamp; only their order and positions differ.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
		for (int i = 1; i < points.length; i++) {
			// Each segment is crossed in 50 moves. Example: from (1, 1) to (w, 1), move s lands at
			// x = 1 + (w - 1) * s / 50.
			for (int s = 1; s <= 50; s++) {
				float x = points[i - 1][0] + (points[i][0] - points[i - 1][0]) * s / 50f;
				float y = points[i - 1][1] + (points[i][1] - points[i - 1][1]) * s / 50f;
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		int[] last = points[points.length - 1];
		// The finger lifts at the last point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last[0], last[1], 0));
	}

	@Test
	public void edgeTestPassesWhenTheEdgesAreTraced() {
		// The results are static fields, so each test sets them before the screen opens.
		EdgeTestActivity.TestResult = false;
		EdgeTestActivity.pass_text = 1;
		EdgeTestActivity a = start(EdgeTestActivity.class, new Bundle());
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The corners lie 1 px in from every side of the view.
		int w = v.getWidth() - 2, h = v.getHeight() - 2;
		// Traces the rectangle through the four corners and back to the start.
		trace(v, new int[][] { { 1, 1 }, { w, 1 }, { w, h }, { 1, h }, { 1, 1 } });
		assertEquals(0, EdgeTestActivity.pass_text);
		assertTrue(EdgeTestActivity.TestResult);
		assertTrue(a.isFinishing());
	}

	@Test
	public void edgeTestLeftEarlyIsNotPassed() {
		EdgeTestActivity.TestResult = false;
		EdgeTestActivity.pass_text = 0;
		EdgeTestActivity a = start(EdgeTestActivity.class, new Bundle());
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Only the top edge is traced.
		trace(v, new int[][] { { 1, 1 }, { v.getWidth() - 2, 1 } });
		assertFalse(EdgeTestActivity.TestResult);
		a.onBackPressed();
		// This controller is destroyed here and removed, so tearDown does not destroy it a second
		// time.
		started.remove(started.size() - 1).pause().stop().destroy();
		// The test expects these static values after the back press and the destroy.
		assertTrue(EdgeTestActivity.pass_text != 0);
		assertTrue(EdgeTestActivity.TestResult);
	}
}
