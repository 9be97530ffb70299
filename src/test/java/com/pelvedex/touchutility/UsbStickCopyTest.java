package com.pelvedex.touchutility;

import static org.junit.Assert.assertArrayEquals;


import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.usb.SimulatedUsbStick;

@RunWith(RobolectricTestRunner.class)
public class UsbStickCopyTest {
	static final String[] NAMES = { "usbcopy_limits.ini", "usbcopy_panel_data.csv" };
	final byte[][] contents = { "[Limits]\nMax=100\n".getBytes(), new byte[10000] };
	File dir;
	SimulatedUsbStick stick;

	@After
	public void tearDown() throws Exception {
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

	/** A FAT32 stick holding the files in folder, inserted into the running app. */
	void insertAndCheck(String folder) throws Exception {
		Start.allowStorage();
		Robolectric.buildActivity(MainActivity.class).setup();
		dir = Files.createTempDirectory("stick").toFile();
		File image = new File(dir, "stick.img");
		run("/sbin/mkfs.fat", "-F", "32", "-s", "1", "-C", image.getPath(), "34000");
		if (!folder.isEmpty()) {
			run("mmd", "-i", image.getPath(), "::/" + folder);
		}
		for (int i = 0; i < 10000; i++) {
			contents[1][i] = (byte) (i * 7);
		}
		for (int i = 0; i < NAMES.length; i++) {
			Files.write(new File(dir, NAMES[i]).toPath(), contents[i]);
			run("mcopy", "-i", image.getPath(), new File(dir, NAMES[i]).getPath(), "::/" + folder + "/" + NAMES[i]);
		}
		stick = new SimulatedUsbStick(image);
		stick.attach(false);
		// insert -> 2000 ms -> permission asked; the grant -> 2000 ms -> copy threads
		Start.until(this::copied, 20000);
		for (int i = 0; i < NAMES.length; i++) {
			assertArrayEquals(contents[i], Files.readAllBytes(new File("/sdcard/" + NAMES[i]).toPath()));
		}
	}

	/** Every file has arrived at its full length; the test compares the bytes. */
	boolean copied() {
		for (int i = 0; i < NAMES.length; i++) {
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
