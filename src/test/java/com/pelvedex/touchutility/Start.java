/*
 * Runs the app by hand under Robolectric. run() plugs in as many simulated controllers as the usb
 * property asks and launches the named activity with extras parsed as am start would. It then
 * steps the main looper in 100 ms slices until the seconds run out or every screen has closed. It
 * keeps its own stack of activities: it pushes each activity the top one starts inside the package
 * and drops the top once it is finishing. It prints the screen's texts only when they differ from
 * the last print. UsbJobsTest also uses the static helpers; allowStorage must come before any
 * launch.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.usb.SimulatedTouchController;

/**
 * The start: Robolectric plays the phone. It starts MainActivity, or the activity named by
 * -Dactivity (".Command") with -Dextras as `am start` passes them ("--es cmd information --ei N 3"),
 * runs the main looper for -Dseconds, follows the screens the app opens, and prints what the
 * screen shows each time it changes. The controller is the stand-in of stubs/pelvedex
 * (PELVEDEX_PANEL names its panel file). -Dusb=1 plugs in the stand-in USB touch device first
 * (PID 0x0006, permission held), -Dusb=2 a second one too (0x0007, for Device Select).
 * Run: mvn -q test -Dtest=Start [-Dactivity=..] [-Dextras=..] [-Dusb=1]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		allowStorage();
		// Device i gets PID 0x0006 + i, so usb=2 plugs PIDs 0x0006 and 0x0007, both with
		// permission held.
		for (int i = 0; i < Integer.parseInt(System.getProperty("usb", "0")); i++) {
			new SimulatedTouchController(0x0006 + i).attach(true);
		}
		String name = System.getProperty("activity", ".MainActivity");
		// A name with or without the leading dot gives the same class: "Command" and ".Command"
		// both become com.pelvedex.touchutility.Command.
		Intent intent = new Intent().setComponent(new ComponentName("com.pelvedex.touchutility",
				"com.pelvedex.touchutility" + (name.startsWith(".") ? name : "." + name)));
		putExtras(intent, System.getProperty("extras", ""));
		ArrayList<Activity> stack = new ArrayList<Activity>();
		stack.add(launch(intent));
		String shown = "";
		// The limit is wall-clock time, while each step below advances only the looper's clock by
		// 100 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "5"));
		while (System.currentTimeMillis() < end && !stack.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Activity top = stack.get(stack.size() - 1);
			// getNextStartedActivity hands each started intent out once, so the same intent is
			// never launched twice.
			Intent next = shadowOf(top).getNextStartedActivity();
			// Only intents for this package are launched; any other started intent is dropped.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(top.getPackageName())) {
				stack.add(launch(next));
			} else if (top.isFinishing()) {
				stack.remove(top);
			}
			// An empty stack prints "(closed)" once, and the loop then ends.
			String now = stack.isEmpty() ? "(closed)" : screen(stack.get(stack.size() - 1));
			if (!now.equals(shown)) {
				System.out.println("----- " + (stack.isEmpty() ? "" : stack.get(stack.size() - 1).getLocalClassName()));
				System.out.println(now);
				shown = now;
			}
		}
	}

	/**
	 * The phone's part: the app's uid, shared storage at /sdcard, no network; the user's: storage
	 * access granted.
	 */
	static void allowStorage() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the app's package for its uid, so lookups of the package by uid find it.
		shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		// A null active network makes the connectivity service report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Allows the manage-external-storage app op for the app, as a user granting all-files
		// access would.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
	}

	static Activity launch(Intent intent) {
		// The intent must name a component, because the class to build is read from it.
		String cls = intent.getComponent().getClassName();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cls);
			// setup() runs the activity through create, start and resume, and the activity is
			// returned already shown.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// An unknown class name fails with the name in the message.
			throw new IllegalArgumentException("no activity " + cls);
		}
	}

	/** "--es key value" puts a string, "--ei key value" an int, as `am start` does. */
	static void putExtras(Intent intent, String extras) {
		// Blank input gives no words; splitting an empty string would give one empty word instead.
		String[] words = extras.trim().isEmpty() ? new String[0] : extras.trim().split("\\s+");
		// Words are taken three at a time, and a trailing group shorter than three is ignored.
		// Example: "--es cmd fre --ei N 3" puts cmd="fre" as a string and N=3 as an int.
		for (int i = 0; i + 2 < words.length; i += 3) {
			if (words[i].equals("--ei")) {
				intent.putExtra(words[i + 1], Integer.parseInt(words[i + 2]));
			} else {
				intent.putExtra(words[i + 1], words[i + 2]);
			}
		}
	}

	/** Runs the main looper while the app's threads work, until done; fails after the time given. */
	static void until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each step, so a done that is already true returns at
			// once, even with a time of zero.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The looper's clock moves 50 ms, and the real sleep gives the app's own threads time
			// to run between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			SystemClock.sleep(20);
		}
	}

	/** setup() of an activity whose onCreate may spin: after 10 s, breakOut ends it from another thread. */
	static <T extends Activity> T setup(ActivityController<T> c, Consumer<T> breakOut) {
		// The guard sleeps 10 s on its own thread and calls breakOut only if it is not interrupted
		// first.
		Thread guard = new Thread(() -> {
			try {
				Thread.sleep(10000);
				breakOut.accept(c.get());
			} catch (InterruptedException e) {
			}
		});
		guard.start();
		c.setup();
		// When setup() returns in time, the interrupt wakes the guard, whose empty catch ends it
		// without calling breakOut.
		guard.interrupt();
		return c.get();
	}

	/** The texts on the screen: the views of the activity, then the dialog and the last toast. */
	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		// Only the latest dialog is read, and only while it shows; its title is added because it
		// is not among its views.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("[dialog]\n");
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				if (title != null) {
					out.append(title).append('\n');
				}
			}
			texts(dialog.getWindow().getDecorView(), out);
		}
		// The latest toast keeps being reported on later screens too.
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	static void texts(View view, StringBuilder out) {
		// A view that is not visible is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews as well, so their labels are listed too; empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		// A ListView's rows are built from its adapter, one getView per item, so every item is
		// listed and not only the laid-out children. The else keeps the children from being listed
		// a second time.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				texts(list.getAdapter().getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
