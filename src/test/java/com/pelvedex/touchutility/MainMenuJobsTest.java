/*
 * Drives each main-menu row of MainActivity through its screens on the native path, from the click
 * to the result shown or written. Tests describe the panel by writing key=value lines to the file
 * named by PELVEDEX_PANEL, and put profiles and hex files in /sdcard/TouchUtilityTest; tearDown
 * deletes both. clickRow returns the intent a row starts, pickFile walks FileDialogPage to a file,
 * and waitFor lets worker threads finish while the main looper runs.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The main menu's jobs on the native path, each from its row to its result. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
	/**
	 * Read when the class loads, so the variable must be set in the test environment. Each test
	 * that needs a panel writes this file, and tearDown deletes it.
	 */
	static final File PANEL = new File(System.getenv("PELVEDEX_PANEL"));
	static final File DIR = new File("/sdcard/TouchUtilityTest");

	@Before
	public void setUp() {
		Start.allowStorage();
		PELVEDEX.ENGINEERING_MODE = false;
		DIR.mkdirs();
	}

	@After
	public void tearDown() throws IOException {
		PANEL.delete();
		// Only files directly in DIR are removed. A test that makes a folder deletes it itself,
		// because File.delete leaves a non-empty folder in place.
		for (File f : DIR.listFiles()) {
			f.delete();
		}
		DIR.delete();
	}

	static void write(File file, String text) throws IOException {
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}

	/** Clicks the row of that title and returns the screen it opens, or null. */
	static Intent clickRow(MainActivity main, String title) {
		List<String> rows = MainActivityTest.rows(main);
		ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// A laid-out child view is passed when there is one, and the position is the row's index
		// in rows(). The looper is idled so the click's work is done before the started intent is
		// read. That intent is null for rows that open a dialog or menu instead.
		list.performItemClick(list.getChildCount() > 0 ? list.getChildAt(0) : null, rows.indexOf(title), rows.indexOf(title));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Runs the main looper, while worker threads go on, until the screen shows the text. */
	static String waitFor(Activity activity, String text) {
		Start.until(() -> Start.screen(activity).contains(text), 20000);
		return Start.screen(activity);
	}

	static void clickListRow(FileDialogPage page, String label) {
		ListView list = page.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Folders are listed with a trailing '/', so callers pass "TouchUtilityTest/" to enter
			// one.
			if (list.getAdapter().getItem(i).equals(label)) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	/** Picks DIR/name in the file dialog the row opened and returns the screen it starts. */
	static Intent pickFile(Intent dialog, String name) {
		FileDialogPage page = (FileDialogPage) Start.launch(dialog);
		// The dialog opens in /sdcard, as the root walk in
		// fileDialogShowsAFolderItCannotListAndStopsAtTheRoot shows, so one click enters DIR.
		clickListRow(page, DIR.getName() + "/");
		clickListRow(page, name);
		// The positive button confirms the pick; the page then finishes and starts the next
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void sensorTestRowRunsTheChosenProfile() throws IOException {
		write(new File(DIR, "profile.ini"), "[OP_Mode]\nTriggerOption=Auto\n");
		write(new File(DIR, "notes.txt"), "not a profile");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent dialog = clickRow(main, "Sensor Test");
		// type 2 opens the file dialog for a profile; the upgrade row uses 1.
		assertEquals(2, dialog.getIntExtra("type", 0));

		FileDialogPage page = (FileDialogPage) Start.launch(dialog);
		clickListRow(page, DIR.getName() + "/");
		// With the extension filter on, only one of the two files is listed. Toggling the filter
		// off shows both.
		assertEquals(1, countRows(page, "notes.txt") + countRows(page, "profile.ini"));
		((ToggleButton) page.findViewById(R.id.ExtFilterToggle)).performClick();
		assertEquals(2, countRows(page, "notes.txt") + countRows(page, "profile.ini"));
		clickListRow(page, "profile.ini");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent test = shadowOf(page).getNextStartedActivity();
		assertEquals(DIR + "/profile.ini", test.getStringExtra("FilePath"));
		// The chosen path is also saved as LastFilePath.
		assertEquals(DIR + "/profile.ini", page.getSharedPreferences("PELVEDEX_PARMETERS", 0).getString("LastFilePath", ""));

		// The result is computed on a worker thread and shown together with the profile's name.
		String screen = waitFor(Start.launch(test), "SensorTest_PASS");
		assertTrue(screen, screen.contains("profile.ini"));
	}

	@Test
	public void fileDialogShowsAFolderItCannotListAndStopsAtTheRoot() {
		File gone = new File(DIR, "gone");
		gone.mkdir();
		FileDialogPage page = (FileDialogPage) Start.launch(
				new Intent(RuntimeEnvironment.getApplication(), FileDialogPage.class).putExtra("type", 1));
		clickListRow(page, DIR.getName() + "/");
		clickListRow(page, "gone/");
		// The folder is removed after it is entered, so the toggle's refresh lists a folder that
		// no longer exists; the page still shows two rows.
		gone.delete();
		((ToggleButton) page.findViewById(R.id.ExtFilterToggle)).performClick();
		assertEquals(2, page.getListView().getAdapter().getCount());
		// Each ../ goes up one level: DIR, /sdcard, then / twice, since going up at the root stays
		// at the root.
		for (String at : new String[] { DIR.getPath(), "/sdcard", "/", "/" }) {
			clickListRow(page, "../");
			assertTrue(Start.screen(page).contains("Location: " + at + "\n"));
		}
	}

	static int countRows(FileDialogPage page, String label) {
		int n = 0;
		for (int i = 0; i < page.getListView().getAdapter().getCount(); i++) {
			n += page.getListView().getAdapter().getItem(i).equals(label) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void sensorTestShowsFailureAndClosesOnLibraryErrors() throws IOException {
		write(new File(DIR, "profile.ini"), "[OP_Mode]\nTriggerOption=Auto\n");
		Intent test = new Intent(Robolectric.setupActivity(MainActivity.class), SensorTestActivity.class)
				.putExtra("FilePath", DIR + "/profile.ini");
		// sensor_test sets the panel's result: 3 ends on the FAIL screen, and -101 ends in a toast
		// and a closed screen.
		write(PANEL, "sensor_test=3\n");
		waitFor(Start.launch(test), "SensorTest_FAIL");

		write(PANEL, "sensor_test=-101\n");
		Activity closing = Start.launch(test);
		Start.until(closing::isFinishing, 20000);
		assertEquals("IC and Profile channel not match", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sensorTestErrorOnItsThreadClosesTheDialog() throws IOException {
		write(new File(DIR, "profile.ini"), "[OP_Mode]\nTriggerOption=Auto\n");
		Intent test = new Intent(Robolectric.setupActivity(MainActivity.class), SensorTestActivity.class)
				.putExtra("FilePath", DIR + "/profile.ini");
		UsbManager manager = PELVEDEX.USB_MANAGER;
		PELVEDEX.GET_USB_DEVICE = true;	// a USB device without its manager: InitDevice throws on the thread
		PELVEDEX.USB_MANAGER = null;
		try {
			Start.launch(test);
			// A failure on the worker thread must still dismiss the progress dialog and show a
			// toast starting with ERROR.
			Start.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR "));
		} finally {
			PELVEDEX.GET_USB_DEVICE = false;
			// Restored in finally because every other test shares these statics.
			PELVEDEX.USB_MANAGER = manager;
		}
	}

	@Test
	public void cdcToolRowShowsThePanelsNodeValues() throws IOException {
		write(PANEL, "x_ch=3\ny_ch=2\nframe=10,20,30,40,50,60\n");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The CDC Tool row opens a dialog rather than a screen, so clickRow returns null.
		assertEquals(null, clickRow(main, "CDC Tool"));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		String menu = Start.screen(main);
		assertTrue(menu, menu.contains("Raw") && menu.contains("SE"));
		EditText frames = findEditText(choice.getWindow().getDecorView());
		// The first field of the dialog is the frame count.
		frames.setText("2");
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("SE", intent.getStringExtra("Type"));
		assertEquals(2, intent.getIntExtra("FrameCount", 0));

		CDCToolActivity cdc = (CDCToolActivity) Start.launch(intent);
		SurfaceView surface = (SurfaceView) ((ViewGroup) cdc.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric does not create the surface, so the holder's callbacks are called by hand to
		// start drawing.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// With a frame count of 2, the activity finishes by itself. mc_raw then holds the frame,
		// with max 60 and min 10.
		Start.until(cdc::isFinishing, 20000);
		assertArrayEquals(new int[] { 10, 20, 30, 40, 50, 60 }, CDCToolActivity.mc_raw);
		assertEquals(60, CDCToolActivity.mc_raw_max);
		assertEquals(10, CDCToolActivity.mc_raw_min);
	}

	@Test
	public void dialogsRefuseAFieldThatIsNoNumber() throws IOException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickRow(main, "CDC Tool");
		refused(main, "AB");
		clickRow(main, "Noise Frequency");
		// The Noise Frequency dialog refuses an empty first field.
		refused(main, "");
		write(PANEL, "protocol=0x06000A\n");	// the V6 dialog
		clickRow(main, "Noise Frequency");
		refused(main, "");
	}

	/** Types the text into the first field of the dialog, taps Start: nothing starts. */
	static void refused(MainActivity main, String text) {
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(choice.getWindow().getDecorView()).setText(text);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Parameter input error", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** The texts the view draws, as Robolectric's canvas records them. */
	static String drawn(View view) {
		// Robolectric's legacy canvas records each drawText call, and this reads those calls back
		// one text per line.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
		String texts = "";
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts += shadow.getDrawnTextEvent(i).text + "\n";
		}
		return texts;
	}

	static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// Searches ViewGroups depth first and returns the first EditText found, or null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = findEditText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void utilityToolOpensPointerLocationThatTracesTouchesAndKeepsSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Utility Tool opens a context menu, so nothing starts until item 1 is chosen.
		assertEquals(null, clickRow(main, "Utility Tool"));
		main.onContextItemSelected(new RoboMenuItem(1));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PELVEDEX.POINTER_LOCATION, intent.getIntExtra("Mode", 0));

		TouchPaintActivity paint = (TouchPaintActivity) Start.launch(intent);
		View view = ((ViewGroup) paint.findViewById(android.R.id.content)).getChildAt(0);
		// Nothing is traced before the first touch.
		assertTrue(!drawn(view).contains("X1:"));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 260, 0));
		String trace = drawn(view);
		// The trace shows the latest point, the one from the move event.
		assertTrue(trace, trace.contains("X1:150.0") && trace.contains("Y1:260.0"));
		// Options item 10 stores FontSize 30 in the shared preferences.
		paint.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals(30, paint.getSharedPreferences("PELVEDEX_PARMETERS", 0).getInt("FontSize", 0));
	}

	@Test
	public void upgradeFirmwareRowWritesAGoodHexAndRefusesADamagedOne() throws IOException {
		write(new File(DIR, "good.hex"), ":0400000001020304F2\n:00000001FF\n");
		// bad.hex differs from good.hex only in its last checksum byte, F3 instead of F2, and the
		// upgrade screen must reject it.
		write(new File(DIR, "bad.hex"), ":0400000001020304F3\n:00000001FF\n");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent dialog = clickRow(main, "Upgrade Firmware");
		assertEquals(1, dialog.getIntExtra("type", 0));
		Intent upgrade = pickFile(dialog, "good.hex");
		assertEquals(2, upgrade.getIntExtra("JavaCommand", 0));
		Activity screen = Start.launch(upgrade);
		waitFor(screen, "Upgrade firmware completed !");
		// A good upgrade writes Success and a blank line to Upgrade_History.txt in the app's
		// files.
		assertEquals("Success\n\n", new String(Files.readAllBytes(new File(screen.getFilesDir(), "Upgrade_History.txt").toPath())));

		waitFor(Start.launch(pickFile(clickRow(main, "Upgrade Firmware"), "bad.hex")), "Upgrade firmware failed!");
	}

	@Test
	public void noiseFrequencyRowPlotsTheScanAndShowsTheThreeLowest() throws IOException {
		write(PANEL, "freq=90,80,70,15,60,25,50,5,40\n");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(null, clickRow(main, "Noise Frequency"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// SineStart 30 is what the dialog passes when Start is tapped with its fields unchanged.
		assertEquals(30, intent.getIntExtra("SineStart", 0));

		NoiseFrequencyActivity noise = (NoiseFrequencyActivity) Start.launch(intent);
		waitFor(noise, "65");
		// The 19 points are (120 - 30) / 5 + 1 steps of the scan.
		assertEquals(19, noise.xyseries.getItemCount());
		// protocol_flag 3: 30..120 by 5 drawn in units of 100 Hz, 300..1200 by 50
		assertEquals(300, noise.xyseries.getX(0), 0);
		assertEquals(1200, noise.xyseries.getX(18), 0);
		// The three lowest frequencies fill the first, second and third fields in that order.
		assertEquals("65", noise.first_et.getText().toString());
		assertEquals("45", noise.second_et.getText().toString());
		assertEquals("55", noise.third_et.getText().toString());
	}

	@Test
	public void noiseFrequencyInBootloaderModeClosesWithoutScanning() throws IOException {
		// This call is undone by the one in finally, so later tests do not start from the state it
		// sets.
		CallShareLibrary.exeCommand(0x10C2, new byte[8], null);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			clickRow(main, "Noise Frequency");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			NoiseFrequencyActivity noise = (NoiseFrequencyActivity) Start.launch(shadowOf(main).getNextStartedActivity());
			Start.until(noise::isFinishing, 5000);
			assertEquals("Not support this protocol or get value is 255", ShadowToast.getTextOfLatestToast());
			// After a pause the scan length is still 0, which shows no scan started after the
			// screen closed.
			SystemClock.sleep(500);
			assertEquals(0, NoiseFrequencyActivity.freq.sine.len);
		} finally {
			CallShareLibrary.exeCommand(0x10C1, new byte[8], null);
		}
	}

	@Test
	public void engineeringRowsStartServerConsoleAndTuningTool() throws Exception {
		// Setting Engineer before MainActivity starts opens the engineering menu.
		RuntimeEnvironment.getApplication().getSharedPreferences("PELVEDEX_PARMETERS", 0).edit()
				.putBoolean("Engineer", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(null, clickRow(main, "Tuning Tool"));
		// Tuning Tool only shows a toast and starts nothing.
		assertEquals("Fixing...", ShadowToast.getTextOfLatestToast());

		ServerService server = (ServerService) Start.launch(clickRow(main, "Start Server"));
		// A local listener on port 9990 with a backlog of 1 plays the PC.
		try (ServerSocket pc = new ServerSocket(9990, 1, java.net.InetAddress.getLoopbackAddress())) {
			pc.setSoTimeout(5000);
			String[] ip = { "127", "0", "0", "1" };
			int[] ids = { R.id.ServerIP0ET, R.id.ServerIP1ET, R.id.ServerIP2ET, R.id.ServerIP3ET };
			for (int i = 0; i < 4; i++) {
				((EditText) server.findViewById(ids[i])).setText(ip[i]);
			}
			// Connect makes the daemon dial the four-part address; accept proves the connection
			// arrived, and the screen then finishes.
			server.findViewById(R.id.ServerConnectBT).performClick();
			try (Socket daemon = pc.accept()) {
				assertNotNull(daemon);
			}
			Start.until(server::isFinishing, 5000);

			// With the PC's queue full the daemon waits out its second; the screen does not.
			server = (ServerService) Start.launch(clickRow(main, "Start Server"));
			for (int i = 0; i < 4; i++) {
				((EditText) server.findViewById(ids[i])).setText(ip[i]);
			}
			// Two clients fill the listener's queue, so the daemon's connect cannot complete, yet
			// the click must still return within 0.5 s.
			try (Socket a = new Socket(pc.getInetAddress(), 9990); Socket b = new Socket(pc.getInetAddress(), 9990)) {
				long t = System.nanoTime();
				server.findViewById(R.id.ServerConnectBT).performClick();
				assertTrue(System.nanoTime() - t < 500_000_000L);
				Start.until(server::isFinishing, 5000);
			}
		}

		ConsoleActivity console = (ConsoleActivity) Start.launch(clickRow(main, "Console"));
		// zz is not a hex number and x is not a length, so the send is refused.
		console.write_et.setText("zz");
		console.read_len_et.setText("x");
		ConsoleActivity.send_bt.performClick();
		Start.until(() -> "parameter error".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("parameter error", ShadowToast.getTextOfLatestToast());
		console.write_et.setText("20");
		console.read_len_et.setText("6");
		ConsoleActivity.send_bt.performClick();
		String screen = waitFor(console, "Read Data, 0x");
		// Each send is logged to a Console_ file under /sdcard/PELVEDEX, which the test then
		// removes.
		assertTrue(screen, screen.contains("Write Data, 20"));
		File[] logs = new File("/sdcard/PELVEDEX").listFiles((d, n) -> n.startsWith("Console_"));
		assertTrue(logs.length > 0);
		for (File log : logs) {
			log.delete();
		}
	}

	@Test
	public void informationRowShowsThePanel() throws IOException {
		write(PANEL, "fw_ver=6,1,2,3,0,0,0,0\nx_ch=40\ny_ch=24\n");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String screen = Start.screen(Start.launch(clickRow(main, "Information")));
		// The eight version bytes are shown as two-digit hex joined by dots.
		assertTrue(screen, screen.contains("Firmware Version : 06.01.02.03.00.00.00.00"));
		assertTrue(screen, screen.contains("X Channel : 40"));
		assertTrue(screen, screen.contains("Y Channel : 24"));
	}
}
