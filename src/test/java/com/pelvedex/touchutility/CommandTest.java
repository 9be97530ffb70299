/*
 * Robolectric tests that start Command with string extras as the shell would. Each test checks
 * which screen Command starts and with which extras, and often launches that screen through Start
 * to read its result. The tests share static state in PELVEDEX, MainActivity and CDCToolActivity,
 * plus files in the app and on /sdcard. setUp forces the native path and tearDown resets what the
 * tests change.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.usb.SimulatedTouchController;
import standin.usb.SimulatedUsbDevice;

/** `am start -n com.pelvedex.touchutility/.Command --es cmd X ...` on the native (I2C) path; two cases plug in a USB touch device. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	/**
	 * Deleted in tearDown, so the upgrade test always begins with the file missing.
	 */
	static final File HEX = new File("/sdcard/Download/commandtest_fw.hex");
	/**
	 * Every Command built through command(); tearDown sets stop_search on each one.
	 */
	final List<Command> started = new ArrayList<Command>();
	final List<SimulatedUsbDevice> plugged = new ArrayList<SimulatedUsbDevice>();

	@Before
	public void setUp() {
		// GET_USB_DEVICE false sends every command down the native path unless a test sets it
		// itself.
		Start.allowStorage();
		PELVEDEX.GET_USB_DEVICE = false;
	}

	@After
	public void tearDown() {
		// Restores the shared statics after each test: panel() is called without arguments after
		// tests that set panel values, simulated devices are detached, and thread_check and
		// CONTROL_PERMISSION go back to false.
		for (Command c : started) {
			c.stop_search = true;
		}
		HEX.delete();
		NativeScreensTest.panel();
		for (SimulatedUsbDevice d : plugged) {
			d.detach();
		}
		MainActivity.thread_check = false;
		PELVEDEX.CONTROL_PERMISSION = false;
	}

	/** Command started as `am start` starts it: every extra a string. */
	Command command(String extras) {
		// setup() runs create, start and resume, so what Command does on the main thread at
		// creation is done when this returns. Work on other threads may still run, which is why
		// some tests wait with Start.until.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Command.class);
		Start.putExtras(intent, extras);
		Command c = Robolectric.buildActivity(Command.class, intent).setup().get();
		started.add(c);
		return c;
	}

	static Intent next(Activity activity, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so two calls in a row check two
		// different starts.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void informationMainpageAndLocationOpenTheirScreens() {
		// information, mainpage and location each map to one screen. The launched screens show the
		// panel data and the customer menu rows.
		Activity info = Start.launch(next(command("--es cmd information"), InformationActivity.class));
		String shown = Start.screen(info);
		assertTrue(shown, shown.contains("ILI0323") && shown.contains("X Channel : 8") && shown.contains("Y Channel : 6"));

		Activity main = Start.launch(next(command("--es cmd mainpage"), MainActivity.class));
		assertEquals(MainActivityTest.CUSTOMER_ROWS, MainActivityTest.rows((MainActivity) main));

		Intent location = next(command("--es cmd location"), TouchPaintActivity.class);
		assertEquals(PELVEDEX.POINTER_LOCATION, location.getIntExtra("Mode", 0));
		Activity paint = Start.launch(location);
		assertTrue(((ViewGroup) paint.findViewById(android.R.id.content)).getChildAt(0) instanceof PointerLocation);
	}

	@Test
	public void selectLetsTheUserPickTheLcmPatternShownFullScreen() {
		// The select cmd is passed on to LCMNoiseTestActivity, which then waits in its dialog.
		// Item 2 is Red in both PATTERN_NAME and PATTERN_COLOR.
		Intent intent = next(command("--es cmd select"), LCMNoiseTestActivity.class);
		assertEquals("select", intent.getStringExtra("cmd"));
		Activity lcm = Start.launch(intent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Black", "White", "Red", "Green", "Blue" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(2);
		ViewGroup content = lcm.findViewById(android.R.id.content);
		assertEquals(Color.RED, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
		// Back after a pick finishes the activity.
		lcm.onBackPressed();
		assertTrue(lcm.isFinishing());
	}

	@Test
	public void sendcommandWritesTheReplyBytesAndRefusesZero() throws Exception {
		// The reply bytes are written as hex without zero padding, one line for the send and one
		// for the reply, to SendCommand_ADB.csv in the app's files. Command finishes afterwards.
		Command c = command("--es cmd sendcommand --es Send 20 --es Len 6");
		File csv = c.getFileStreamPath("SendCommand_ADB.csv");
		// opcode 0x20 of the simulated panel: max X 2048, max Y 2048 (LE16), 8 X and 6 Y channels
		assertEquals("Send Command, 0x20\nReceive Byte, 0x0, 0x8, 0x0, 0x8, 0x8, 0x6\n\n",
				new String(Files.readAllBytes(csv.toPath())));
		assertTrue(c.isFinishing());

		// An opcode of 0 is refused with a toast instead of being sent.
		command("--es cmd sendcommand --es Send 0 --es Len 6");
		assertEquals("Command is 0, can't execute", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getcdcWritesItsCsv() throws Exception {
		Command c = command("--es cmd getcdc --es count 1");
		// The capture runs off the main looper, so the test waits for the Finish toast.
		Start.until(() -> "Finish".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("Finish", ShadowToast.getTextOfLatestToast());
		// The file name carries a varying suffix, so the test matches a pattern and expects
		// exactly one file.
		File[] csv = c.getFilesDir().listFiles((dir, name) -> name.matches("GetCurrentCDCData_ADB_.*\\.csv"));
		assertEquals(1, csv.length);
		String[] lines = new String(Files.readAllBytes(csv[0].toPath())).split("\n");
		// method 1 (0x10DE) and 8 x 6 channels (0x1020): six rows of eight values
		assertEquals(Arrays.asList("1,", "BG(Rx + 0),"), Arrays.asList(lines[0], lines[1]));
		for (int y = 0; y < 6; y++) {
			assertEquals(8, lines[2 + y].split(",").length);
		}
		assertEquals("D-D(BG),", lines[9]);
		assertTrue(Arrays.asList(lines).contains("D-D(Calculation),"));

		// Without count, the command ends in an Exception toast.
		command("--es cmd getcdc");	// no count
		Start.until(() -> "Exception".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void getcdcCalculatesInMethod3() throws Exception {
		// Only cdc_method is set, so the channel counts stay 8 x 6 as in getcdcWritesItsCsv.
		NativeScreensTest.panel("cdc_method=3");
		Command c = command("--es cmd getcdc --es count 1");
		Start.until(() -> "Finish".equals(ShadowToast.getTextOfLatestToast()), 10000);
		File[] csv = c.getFilesDir().listFiles((dir, name) -> name.matches("GetCurrentCDCData_ADB_.*\\.csv"));
		List<String> lines = Arrays.asList(new String(Files.readAllBytes(csv[0].toPath())).split("\n"));
		assertEquals("BG(Rx + 2),", lines.get(1));
		// 8 + 2 columns in method 3, on each of the 6 rows
		int calculation = lines.indexOf("Calculation,");
		// The Calculation header is found by value, and the six lines below it are its rows.
		for (int y = 1; y <= 6; y++) {
			assertEquals(10, lines.get(calculation + y).split(",").length);
		}
	}

	@Test
	public void upgradeMissingFileThenAValidHex() throws Exception {
		// This first run has no file yet and is refused with a toast; the file is written
		// afterwards.
		command("--es cmd upgrade --es hex " + HEX.getPath());
		assertEquals("Upgrade FW is not found", ShadowToast.getTextOfLatestToast());

		try (FileWriter hex = new FileWriter(HEX)) {
			hex.write(":10000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\n");
		}
		// With the file present, Command starts CallShareLibrary with JavaCommand 2 and the path.
		// The launched screen runs the upgrade off the main looper until its title reports
		// completion.
		Intent intent = next(command("--es cmd upgrade --es hex " + HEX.getPath()), CallShareLibrary.class);
		assertEquals(2, intent.getIntExtra("JavaCommand", 0));
		assertEquals(HEX.getPath(), intent.getStringExtra("FilePath"));
		Activity upgrade = Start.launch(intent);
		TextView title = upgrade.findViewById(R.id.CallShareLibraryTextTitle);
		Start.until(() -> title.getText().toString().equals("Upgrade firmware completed !"), 10000);
		assertEquals("Upgrade firmware completed !", title.getText().toString());
	}

	@Test
	public void sensortestAndFreOpenTheI2CScreens() {
		// On the native path, sensortest opens SensorTestI2CActivity with JavaCommand 1.
		Intent sensor = next(command("--es cmd sensortest"), SensorTestI2CActivity.class);
		assertEquals(1, sensor.getIntExtra("JavaCommand", 0));

		// The shell's string extras arrive as ints in the started intent, so Command parses them.
		// Without them, the scan runs from 30 to 120 in steps of 5.
		Intent fre = next(command("--es cmd fre --es StartFre 42 --es EndFre 66 --es addvalue 3"), CDCToolI2CFreActivity.class);
		assertEquals(Arrays.asList(42, 66, 3), Arrays.asList(fre.getIntExtra("StartFre", 0),
				fre.getIntExtra("EndFre", 0), fre.getIntExtra("addvalue", 0)));
		fre = next(command("--es cmd fre"), CDCToolI2CFreActivity.class);	// the default scan
		assertEquals(Arrays.asList(30, 120, 5), Arrays.asList(fre.getIntExtra("StartFre", 0),
				fre.getIntExtra("EndFre", 0), fre.getIntExtra("addvalue", 0)));
	}

	@Test
	public void usbCommandGoesOnWhenThePermissionIsGrantedLater() throws Exception {
		// MainActivity found the device and asked for the permission; its scan has ended
		SimulatedTouchController d = new SimulatedTouchController(0x0006);
		// The device is plugged in with attach(false), and permission is granted only later
		// through addOrUpdateUsbDevice with true.
		d.attach(false);
		plugged.add(d);
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// These statics put Command in the state MainActivity leaves: a device found, its manager
		// set and no permission yet.
		MainActivity.thread_check = true;
		PELVEDEX.USB_MANAGER = usb;
		PELVEDEX.USB_DEVICE = d.device;
		PELVEDEX.GET_USB_DEVICE = true;
		PELVEDEX.CONTROL_PERMISSION = false;
		AtomicBoolean freed = new AtomicBoolean(false);
		// Plays the user: it waits until a receiver is registered, waits 1.5 s more so Command is
		// already waiting, then grants the permission and broadcasts the permission action.
		Thread user = new Thread(() -> {
			// the user grants it in the system's dialog while Command waits
			while (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty()) {
				PELVEDEX.sleep(100);
			}
			PELVEDEX.sleep(1500);
			shadowOf(usb).addOrUpdateUsbDevice(d.device, true);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelvedex.touchutility.USB_PERMISSION")
					.putExtra(UsbManager.EXTRA_DEVICE, d.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			// Gives Command up to 50 x 100 ms = 5 s to record the grant in CONTROL_PERMISSION.
			for (int i = 0; i < 50 && !PELVEDEX.CONTROL_PERMISSION; i++) {
				PELVEDEX.sleep(100);
			}
			if (!PELVEDEX.CONTROL_PERMISSION) {
				freed.set(true);
				PELVEDEX.CONTROL_PERMISSION = true;	// ends a wait that never took the answer
			}
		});
		user.start();
		// Runs on the test thread while the user thread answers. join makes sure that thread's
		// check is done before freed is read.
		Command c = command("--es cmd sensortest");
		user.join();
		assertFalse("the answer never reached Command", freed.get());
		// After the grant, Command picks the USB screen rather than the I2C one.
		next(c, SensorTestUSBActivity.class);
	}

	@Test
	public void aUsbDeviceWithoutInterfacesIsToldOnAttach() {
		command("--es cmd mainpage");
		MainActivity.thread_check = true;	// a device search has run
		// Every control and bulk transfer of this device fails with -1. A device with no
		// interfaces gets its interface count reported in a toast once attached.
		SimulatedUsbDevice d = new SimulatedUsbDevice(PELVEDEX.VID, 0x0009) {
			protected int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
				return -1;
			}

			protected int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
				return -1;
			}
		};
		d.attach(true);
		plugged.add(d);
		Start.until(() -> "device.getInterfaceCount() = 0".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void cdctoolShowsThePanelsNodesAndRefusesANonNumber() {
		// A 3 x 2 panel whose frame holds the six values 10..60, one per node.
		NativeScreensTest.panel("x_ch=3", "y_ch=2", "frame=10,20,30,40,50,60");
		Intent intent = next(command("--es cmd cdctool --es Method 2 --es Type SE --es Format 0 --es Sxd 0 --es Syd 0 --es Record 0 --es Timeout 3"), CDCToolActivity.class);
		assertEquals(PELVEDEX.CDC_TOOL_DEFAULT_FRAME_COUNT, intent.getIntExtra("FrameCount", 0));
		CDCToolActivity cdc = (CDCToolActivity) Start.launch(intent);
		UsbJobsTest.Surface surface = new UsbJobsTest.Surface();
		// The holder is swapped for a UsbJobsTest.Surface before created(), so drawing goes to a
		// surface the test can read.
		cdc.surfaceholder = surface;
		surface.created(cdc.surfaceview);
		Start.until(() -> Arrays.equals(new int[] { 10, 20, 30, 40, 50, 60 }, CDCToolActivity.mc_raw), 10000);
		assertArrayEquals(new int[] { 10, 20, 30, 40, 50, 60 }, CDCToolActivity.mc_raw);
		// Back through onKeyUp ends the screen; until waits for the finish.
		cdc.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Start.until(cdc::isFinishing, 10000);

		// A Method that is not a number is refused with a toast, and no screen is started.
		Command c = command("--es cmd cdctool --es Method two --es Type SE --es Format 0 --es Sxd 0 --es Syd 0 --es Record 0 --es Timeout 10");
		assertEquals("Parameter input error", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void cdctoolDrawsOnAfterAFailedPassAndOnANewSurface() {
		NativeScreensTest.panel("x_ch=3", "y_ch=2", "frame=10,20,30,40,50,60");
		Intent intent = next(command("--es cmd cdctool --es Method 2 --es Type SE --es Format 0 --es Sxd 0 --es Syd 0 --es Record 0 --es Timeout 3"), CDCToolActivity.class);
		CDCToolActivity cdc = (CDCToolActivity) Start.launch(intent);
		UsbJobsTest.Surface first = new UsbJobsTest.Surface() {
			int locks;

			@Override
			public Canvas lockCanvas(Rect dirty) {
				return locks++ == 0 ? null : super.lockCanvas(dirty);	// the first pass finds no surface yet
			}
		};
		cdc.surfaceholder = first;
		first.created(cdc.surfaceview);
		Start.until(() -> first.texts.contains("60"), 10000);
		first.destroyed(cdc.surfaceview);	// the app goes to the background and comes back
		UsbJobsTest.Surface again = new UsbJobsTest.Surface();
		cdc.surfaceholder = again;
		// Drawing resumes on the new surface: 60, the last node value, shows up in its texts
		// again.
		again.created(cdc.surfaceview);
		Start.until(() -> again.texts.contains("60"), 10000);
		cdc.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Start.until(cdc::isFinishing, 10000);
	}

	@Test
	public void modeAndResetCommandsRunTheirJavaCommand() {
		// The two arrays pair each cmd with the JavaCommand its started intent must carry.
		String[] cmds = { "blmode", "apmode", "opmode", "reset", "F500", "F501", "F201", "F200" };
		int[] javaCommands = { 10, 9, 8, 4, 11, 12, 13, 14 };
		Intent[] intents = new Intent[cmds.length];
		for (int i = 0; i < cmds.length; i++) {
			intents[i] = next(command("--es cmd " + cmds[i]), CallShareLibrary.class);
			assertEquals(cmds[i], javaCommands[i], intents[i].getIntExtra("JavaCommand", -1));
		}
		// blmode, opmode, apmode in turn on a panel in AP mode (0x5A)
		for (int i : new int[] { 0, 2, 1 }) {
			String mode = Start.screen(Start.launch(intents[i]));
			// i == 1 is apmode, the only one expected to report 5A; blmode and opmode both expect
			// 55.
			assertTrue(mode, mode.contains("Operation Mode Result\nMode : 0x" + (i == 1 ? "5A" : "55")));
		}
		String reset = Start.screen(Start.launch(intents[3]));
		assertTrue(reset, reset.contains("Software Reset\nSuccess\n"));
		// F500 maps to JavaCommand 11, but the panel answers Invalid command.
		String f500 = Start.screen(Start.launch(intents[4]));
		assertTrue(f500, f500.contains("Invalid command"));
	}

	@Test
	public void regSendsTheOpcodeToTheController() {
		// The test calls exeCommand directly, so it loads the library itself.
		System.loadLibrary("pelvedex");
		// raw reads of the X channel addresses (0x0800C0..): 1, 2, then 3, 4 ..
		byte[] address = { (byte) 0xC0, 0x00, 0x08, 0, 0, 0, 0, 0 };
		CallShareLibrary.exeCommand(0x200B, address, null);
		byte[] read = { 0, 4, 0, 0 };
		CallShareLibrary.exeCommand(0x2025, read, null);
		// The reply lands in bytes 2 and 3 of the read buffer.
		assertArrayEquals(new byte[] { 1, 2 }, Arrays.copyOfRange(read, 2, 4));
		// reg 241: 0x1000 + 0xF1, the test trigger that turns the reads to the short test data (100)
		assertTrue(command("--es cmd reg --es addr 241").isFinishing());
		read = new byte[] { 0, 4, 0, 0 };
		CallShareLibrary.exeCommand(0x2025, read, null);
		assertArrayEquals(new byte[] { 100, 100 }, Arrays.copyOfRange(read, 2, 4));
	}
}
