/*
 * Builds MainActivity under Robolectric and checks the menu it lists, the settings it takes from
 * the setting ini, the volume-key switch between customer and engineering menus, and the exit
 * dialog. setUp clears the engineering state and the ini, so each test starts in customer mode.
 * The other test classes reuse rows() to read the menu.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The customer menu rows in order. CommandTest and MainMenuJobsTest compare against this list,
	 * and clickRow relies on the same positions.
	 */
	static final List<String> CUSTOMER_ROWS = Arrays.asList("Sensor Test", "CDC Tool", "Utility Tool",
			"Upgrade Firmware", "Noise Frequency", "Information", "Exit");

	@Before
	public void setUp() {
		Start.allowStorage();
		PELVEDEX.ENGINEERING_MODE = false;
		PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT = 0;
		new File(PELVEDEX.SETTING_INI_FILENAME).delete();
	}

	@After
	public void tearDown() {
		new File(PELVEDEX.SETTING_INI_FILENAME).delete();
	}

	static List<String> rows(MainActivity activity) {
		// The list is the first child of the content view, and each adapter item is a map whose
		// "title" entry holds the row text.
		ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
		}
		return titles;
	}

	@Test
	public void startShowsCustomerMenuWithControlPermission() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(CUSTOMER_ROWS, rows(activity));
		// Starting MainActivity alone leaves CONTROL_PERMISSION true.
		assertTrue(PELVEDEX.CONTROL_PERMISSION);
	}

	@Test
	public void settingIniTurnsOnEngineeringRowsAndDeviceSettings() throws Exception {
		try (FileWriter ini = new FileWriter(PELVEDEX.SETTING_INI_FILENAME)) {
			// Mode = RDMode under [Main] turns on the engineering rows. VID is read as hex (0x1234
			// = 4660), and the other sections set the transfer length and the firmware path.
			ini.write("[Main]\nMode = RDMode\n[Device_Info]\nVID=0x1234\nData_Transfer_Length=1024\n"
					+ "[Upgrade_Firmware]\nFirmware_File_Path=/sdcard/fw.hex\n");
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Arrays.asList("Sensor Test", "CDC Tool", "Utility Tool", "Upgrade Firmware",
				"Noise Frequency", "Device Select", "Start Server", "Console", "Tuning Tool", "Information",
				"Exit"), rows(activity));
		assertEquals(0x1234, PELVEDEX.CUSTOMIZE_VID);
		assertEquals(1024, PELVEDEX.DATA_TRANSFER_LENGTH);
		assertEquals("/sdcard/fw.hex", PELVEDEX.FIRMWARE_FILE_PATH);
	}

	@Test
	public void fiveVolumeKeyReleasesSwitchModeAndBack() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Four releases are not enough to switch.
		for (int i = 0; i < 4; i++) {
			activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		}
		assertEquals(CUSTOMER_ROWS, rows(activity));
		// The fifth release may come from a different volume key, because up and down releases
		// count together.
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("Change to Engineer_mode", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(activity).contains("Tuning Tool"));
		// The mode is kept in the PELVEDEX_PARMETERS preferences under Engineer.
		assertTrue(activity.getSharedPreferences("PELVEDEX_PARMETERS", 0).getBoolean("Engineer", false));
		// Five more releases switch back to the customer menu.
		for (int i = 0; i < 5; i++) {
			activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		}
		assertEquals("Change to Customer_mode", ShadowToast.getTextOfLatestToast());
		assertEquals(CUSTOMER_ROWS, rows(activity));
	}

	@Test
	public void exitRowAsksAndYesFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Exit is the last customer row, so its index is 6.
		list.performItemClick(null, CUSTOMER_ROWS.indexOf("Exit"), CUSTOMER_ROWS.indexOf("Exit"));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit touch utility?", shadowOf(dialog).getMessage().toString());
		// Yes finishes the activity once the looper runs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
