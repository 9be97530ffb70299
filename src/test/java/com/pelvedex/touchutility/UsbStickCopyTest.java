/*
 * Robolectric test that starts MainActivity, plugs in a simulated keyboard and then a simulated
 * stick holding a FAT32 image, and checks that the stick's files reach /sdcard byte for byte.
 * While the keyboard is plugged in, a temporary default uncaught-exception handler collects errors
 * from the app's other threads, and any one of them fails the test. insertAndCheck sets dir and
 * stick, and tearDown then detaches and deletes them.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbEndpoint;
import android.os.Looper;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.usb.SimulatedUsbDevice;
import standin.usb.SimulatedUsbStick;

@RunWith(RobolectricTestRunner.class)
public class UsbStickCopyTest {
	static final String[] NAMES = { "usbcopy_panel_data.csv", "usbcopy_limits.ini" };
	/**
	 * The first file is 2,000,000 bytes, which leaves time to see it partly copied; its pattern is
	 * filled in before it is written.
	 */
	final byte[][] contents = { new byte[2000000], "[Limits]\nMax=100\n".getBytes() };
	File dir;
	SimulatedUsbStick stick;
	/**
	 * Both transfer methods return -1, so every control or bulk transfer the app tries on this
	 * device fails.
	 */
	final SimulatedUsbDevice keyboard = new SimulatedUsbDevice(0x046d, 0xc31c, new int[] { 3, 1, 1, 0x81 }) {
		protected int control(int type, int request, int value, int index, byte[] buffer, int offset, int length) {
			return -1;
		}

		protected int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
			return -1;
		}
	};

	@After
	public void tearDown() throws Exception {
		keyboard.detach();
		stick.detach();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		for (String name : NAMES) {
			new File("/sdcard/" + name).delete();
		}
	}

	@Test
	public void insertCopiesPelvedexTmpFilesToSdcard() throws Exception {
		insertAndCheck("pelvedex_tmp");
	}

	@Test
	public void stickWithoutPelvedexTmpGetsRootEntriesCopied() throws Exception {
		insertAndCheck("");
	}

	/** A FAT32 stick holding the files in folder, inserted into the running app after a keyboard. */
	void insertAndCheck(String folder) throws Exception {
		Start.allowStorage();
		Robolectric.buildActivity(MainActivity.class).setup();
		List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			keyboard.attach(true);	// no stick: insert -> 2000 ms -> nothing to copy
			// Runs main looper tasks over 3000 ms of simulated time, past the 2000 ms delay, then
			// gives background threads half a second of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), thrown);
		dir = Files.createTempDirectory("stick").toFile();
		File image = new File(dir, "stick.img");
		// Makes a new image file of 34000 blocks of 1 KiB, formatted as FAT32 with one sector per
		// cluster.
		run("/sbin/mkfs.fat", "-F", "32", "-s", "1", "-C", image.getPath(), "34000");
		if (!folder.isEmpty()) {
			run("mmd", "-i", image.getPath(), "::/" + folder);
		}
		// Example: byte 40 gets (byte) 280, which is 24.
		for (int i = 0; i < contents[0].length; i++) {
			contents[0][i] = (byte) (i * 7);
		}
		for (int i = 0; i < NAMES.length; i++) {
			Files.write(new File(dir, NAMES[i]).toPath(), contents[i]);
			run("mcopy", "-i", image.getPath(), new File(dir, NAMES[i]).getPath(), "::/" + folder + "/" + NAMES[i]);
		}
		stick = new SimulatedUsbStick(image);
		stick.attach(false);
		// insert -> 2000 ms -> permission asked; the grant -> 2000 ms -> copy threads
		// the screen goes on while the first file is copied
		File first = new File("/sdcard/" + NAMES[0]);
		// Holds only while the copy is under way: the file is longer than 0 but shorter than
		// 2,000,000 bytes.
		Start.until(() -> first.length() > 0 && first.length() < contents[0].length, 20000);
		Start.until(this::copied, 20000);
		for (int i = 0; i < NAMES.length; i++) {
			assertArrayEquals(contents[i], Files.readAllBytes(new File("/sdcard/" + NAMES[i]).toPath()));
		}
	}

	/** Every file has arrived at its full length; the test compares the bytes. */
	boolean copied() {
		for (int i = 0; i < NAMES.length; i++) {
			// File.length gives 0 for a missing file, so a file not yet created counts as not
			// copied.
			if (new File("/sdcard/" + NAMES[i]).length() != contents[i].length) {
				return false;
			}
		}
		return true;
	}

	static void run(String... command) throws Exception {
		if (new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command));
		}
	}
}
