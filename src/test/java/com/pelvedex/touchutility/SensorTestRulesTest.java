/*
 * Pins each sensor-test limit to its pass/fail edge. setUp gives one activity an 8 x 6 panel and
 * its limits. verdict then loads panel lines through NativeScreensTest, runs one check and reads
 * the pass flag. Each assertion pair puts a value one step inside a limit, then one step past it.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertEquals;

import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The pass/fail edge of each sensor-test limit, through SensorTestI2CActivity's own tests on an
 * 8 x 6 panel with the JavaCommand=1 limits.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTestRulesTest {
	SensorTestI2CActivity test;

	@Before
	public void setUp() {
		// The chip flags are static, so each test clears them and does not inherit another test's
		// chip.
		PELVEDEX.ic_2510 = PELVEDEX.ic_2210 = PELVEDEX.ic_2120 = false;
		// get() without setup() leaves the activity uncreated; the tests only set its fields and
		// call its checks.
		test = Robolectric.buildActivity(SensorTestI2CActivity.class).get();
		test.xch = 8;
		test.ych = 6;
		test.microshorttestwindow = 7;
		test.opentestthrehold = 600;
		test.txdeltathrehold = test.rxdeltathrehold = 120;
		test.allnodetestw1 = test.allnodetestw2 = 140;
		test.allnodetestymax = 8435;
		test.allnodetestymin = 7900;
		test.allnodetestxmax = PELVEDEX.ALLNODETEST_XDri_MAX;
		test.allnodetestxmin = PELVEDEX.ALLNODETEST_XDri_MIN;
		test.allnodemodule = 20;
		test.allnodeTx = 3;
	}

	@After
	public void tearDown() {
		// Called with no lines, so the next test starts without this test's panel.
		NativeScreensTest.panel();
	}

	/** The verdict of one test of the screen on the panel given. */
	boolean verdict(Runnable check, String... panel) {
		NativeScreensTest.panel(panel);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
		// One activity serves every verdict in a test, so pass is reset here; otherwise an earlier
		// fail would decide a later call.
		test.pass = true;
		check.run();
		return test.pass;
	}

	/** A node list of the 8 x 6 panel: value(x, y) at index 8 * y + x. */
	static String nodes(String key, IntBinaryOperator value) {
		// Example: value(3, 2) lands at index 8 * 2 + 3 = 19, and a comma follows every value, the
		// 48th included.
		StringBuilder list = new StringBuilder(key + "=");
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 8; x++) {
				list.append(value.applyAsInt(x, y)).append(',');
			}
		}
		return list.toString();
	}

	@Test
	public void twoByteChipEdges() {
		test.ictype_1 = 0x23;
		// With window 7, short2 - short = 6 passes and 7 fails.
		assertEquals("short window", true, verdict(test::doMicroShortTest, "short_x=100", "short2_x=106"));
		assertEquals("short window", false, verdict(test::doMicroShortTest, "short_x=100", "short2_x=107"));
		// Open passes only above the threshold: 601 passes, 600 fails.
		assertEquals("open threshold", true, verdict(test::doOpenTest, "frame=601"));
		assertEquals("open threshold", false, verdict(test::doOpenTest, "frame=600"));
		// The Y range 7900..8435 is inclusive at both ends.
		assertEquals("Y max", true, verdict(test::doAllNodeTest, "frame=8435"));
		assertEquals("Y max", false, verdict(test::doAllNodeTest, "frame=8436"));
		assertEquals("Y min", true, verdict(test::doAllNodeTest, "frame=7900"));
		assertEquals("Y min", false, verdict(test::doAllNodeTest, "frame=7899"));
		// Raising the nodes of odd x and odd y by d makes every cross difference d.
		assertEquals("window 2", true,
				verdict(test::doAllNodeTest, nodes("frame", (x, y) -> 8000 + (x % 2) * (y % 2) * 140)));
		// At d = 140 each cross difference equals w2 = 140 and passes; 141 is one past it.
		assertEquals("window 2", false,
				verdict(test::doAllNodeTest, nodes("frame", (x, y) -> 8000 + (x % 2) * (y % 2) * 141)));
	}

	@Test
	public void xDrivenEightBitEdges() {
		test.ictype_0 = 0x05;
		test.protocol_0 = 3;
		// The test expects the X range from the ALLNODETEST_XDri constants to be 81..219 inclusive
		// for an 8-bit frame.
		assertEquals("X max", true, verdict(test::doXDriven_CDC_8bits, "frame8=219"));
		assertEquals("X max", false, verdict(test::doXDriven_CDC_8bits, "frame8=220"));
		assertEquals("X min", true, verdict(test::doXDriven_CDC_8bits, "frame8=81"));
		assertEquals("X min", false, verdict(test::doXDriven_CDC_8bits, "frame8=80"));
		// Neighbouring X channels differ by d; window 1 as the extra Allw1=100 gives it, so that
		// both sides of its edge lie inside the X range.
		test.allnodetestw1 = 100;
		// Neighbours 100 and 199 differ by 99, below w1 = 100, and pass; 100 and 200 differ by
		// exactly 100 and fail.
		assertEquals("window 1", true, verdict(test::doXDriven_CDC_8bits, nodes("frame8", (x, y) -> 100 + x % 2 * 99)));
		assertEquals("window 1", false, verdict(test::doXDriven_CDC_8bits, nodes("frame8", (x, y) -> 100 + x % 2 * 100)));
	}
}
