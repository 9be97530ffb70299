/*
 * Runs the I2C sensor test screen with JavaCommand=1 against panel files written through
 * NativeScreensTest.panel. Each run waits for a SensorTest_ verdict on screen, then checks the
 * result code and the CSV file the screen names in fileName. setUp clears the three ic_ chip flags
 * so that none carries over between tests. tearDown deletes that CSV, Sensor_Test.txt and the
 * panel file.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sensor test screen on the I2C path, run to its result with JavaCommand=1. */
@RunWith(RobolectricTestRunner.class)
public class SensorTestI2CActivityTest {
	/**
	 * The screen of the last run; tearDown deletes only its fileName, so a test that runs twice
	 * removes the first file itself.
	 */
	SensorTestI2CActivity activity;

	@Before
	public void setUp() {
		Start.allowStorage();
		PELVEDEX.ic_2510 = PELVEDEX.ic_2210 = PELVEDEX.ic_2120 = false;
	}

	@After
	public void tearDown() {
		new File(activity.fileName).delete();
		new File("/sdcard/PELVEDEX/Sensor_Test.txt").delete();
		NativeScreensTest.panel();
	}

	/** Runs the screen with JavaCommand=1 until it shows its verdict. */
	String run() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorTestI2CActivity.class)
				.putExtra("JavaCommand", 1);
		// setup() runs the lifecycle to visible, then the screen text is polled, up to 15 s, for
		// the SensorTest_ prefix that both PASS and NG carry.
		activity = Robolectric.buildActivity(SensorTestI2CActivity.class, intent).setup().get();
		Start.until(() -> Start.screen(activity).contains("SensorTest_"), 15000);
		return Start.screen(activity);
	}

	@Test
	public void flatPanelPassesWithResult10AndCsv() throws Exception {
		// frame=8100 with both short readings at 100 must pass, with result code 10 and a CSV
		// whose name begins SensorTest_PASS_.
		NativeScreensTest.panel("frame=8100", "short_x=100", "short_y=100");
		assertTrue(run().contains("SensorTest_PASS"));
		assertEquals(10, shadowOf(activity).getResultCode());
		assertTrue(activity.fileName.startsWith("/sdcard/PELVEDEX/SensorTest_PASS_"));
		String csv = new String(Files.readAllBytes(new File(activity.fileName).toPath()));
		assertTrue(csv.contains("open Test Window = 600"));
		assertTrue(csv.contains("8100, "));
	}

	@Test
	public void oneNodeBelowOpenThresholdIsNgWithResult20() {
		StringBuilder frame = new StringBuilder("frame=");
		for (int i = 0; i < 48; i++) {
			// Node 20 of 48 reads 599, one below the open window of 600 logged in the CSV, so the
			// run must be NG with result code 20.
			frame.append(i == 20 ? "599," : "8100,");
		}
		NativeScreensTest.panel(frame.toString());
		assertTrue(run().contains("SensorTest_NG"));
		assertEquals(20, shadowOf(activity).getResultCode());
		assertTrue(new File(activity.fileName).getName().startsWith("SensorTest_NG_"));
	}

	/** On an ICE chip a failing early short channel, or a drop past Window1, stays NG. */
	@Test
	public void iceChipKeepsEachFailure() {
		NativeScreensTest.panel("chip=0x0700", "short2_x=110,100");
		assertTrue(run().contains("SensorTest_NG"));
		// Removed here because tearDown deletes only the second run's file.
		new File(activity.fileName).delete();
		// Rows y < 3 read 8300 and the rest read 8000; the screen must still call this NG.
		NativeScreensTest.panel("chip=0x0700", SensorTestRulesTest.nodes("frame", (x, y) -> y < 3 ? 8300 : 8000));
		assertTrue(run().contains("SensorTest_NG"));
	}

	@Test
	public void chip05With20By12ChannelsGivesAVerdict() {
		NativeScreensTest.panel("chip=0x0500", "x_ch=20", "y_ch=12");
		// Only a verdict is required, so the 20 by 12 grid must run to the end within 15 s.
		assertTrue(run().contains("SensorTest_"));
	}

	/** A channel count of 255 or a protocol other than 2 or 3 ends the test with its toast: no crash, no result. */
	@Test
	public void channelOrProtocolFailureEndsTheTest() throws InterruptedException {
		// A thread-safe list, because the default handler runs on whichever thread dies.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			for (String panel : new String[] { "x_ch=255", "protocol=0x060002" }) {
				NativeScreensTest.panel(panel);
				Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorTestI2CActivity.class)
						.putExtra("JavaCommand", 1);
				activity = Robolectric.buildActivity(SensorTestI2CActivity.class, intent).setup().get();
				Start.until(activity::isFinishing, 15000);
				// Sleeping and then idling the main looper lets any late step run, so a crash or a
				// result from that step would be caught.
				Thread.sleep(5000);
				shadowOf(Looper.getMainLooper()).idle();
				// An empty fileName shows that no result file was named; the message identifies
				// the failing panel.
				assertEquals(panel, "", activity.fileName);
			}
			assertEquals("[]", crashes.toString());
		} finally {
			// Restored so that the capturing handler does not outlive this test.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
