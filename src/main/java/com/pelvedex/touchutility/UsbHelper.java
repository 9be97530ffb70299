/*
 * Wraps libaums for a caller that lists mass-storage devices, opens one to list its root folder,
 * walks folders and copies a file to local storage. The receiver registered in the constructor is
 * the only path by which permission results and plug events reach the caller. A UsbHelper must
 * therefore exist before readDevice asks for permission.
 */
package com.pelvedex.touchutility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * USB mass-storage access on libaums. Registers a UsbEventReceiver that forwards attach, detach
 * and permission events to the given listener.
 */
public class UsbHelper {
	private Context context;

	public interface DownloadProgressListener {
		void downloadProgress(int progress);
	}

	public UsbHelper(Context context, UsbEventReceiver.UsbListener usbListener) {
		this.context = context;
		// The receiver listens for the permission action as well as attach and detach, matching
		// the Intent that readDevice sends through its PendingIntent.
		UsbEventReceiver usbEventReceiver = new UsbEventReceiver();
		usbEventReceiver.setUsbListener(usbListener);
		IntentFilter filter = new IntentFilter(UsbEventReceiver.ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(usbEventReceiver, filter);
	}

	public UsbMassStorageDevice[] getDeviceList() {
		return UsbMassStorageDevice.getMassStorageDevices(context);
	}

	/**
	 * Opens the device and lists the root of its first partition; empty when that fails. Without
	 * permission it asks for it and is empty: the grant comes back to the listener's
	 * getReadUsbPermission.
	 */
	public ArrayList<UsbFile> readDevice(UsbMassStorageDevice device) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (!usbManager.hasPermission(device.getUsbDevice())) {
			usbManager.requestPermission(device.getUsbDevice(),
					PendingIntent.getBroadcast(context, 0, new Intent(UsbEventReceiver.ACTION_USB_PERMISSION), 0));
			// An empty list here means no permission yet, not an empty device.
			return new ArrayList<UsbFile>();
		}
		try {
			// init must run before getPartitions is used. Only partition 0 is read, and a device
			// with no partition ends in the catch with an empty list.
			device.init();
			return getUsbFolderFileList(device.getPartitions().get(0).getFileSystem().getRootDirectory());
		} catch (Exception e) {
			ShowLog.d("PELVEDEX", "UsbHelper readDevice Exception " + e.toString());
			return new ArrayList<UsbFile>();
		}
	}

	public ArrayList<UsbFile> getUsbFolderFileList(UsbFile folder) {
		try {
			// Copied into an ArrayList because Arrays.asList is fixed-size, so callers may add to
			// or remove from the result.
			return new ArrayList<UsbFile>(Arrays.asList(folder.listFiles()));
		} catch (Exception e) {
			ShowLog.d("PELVEDEX", "UsbHelper getUsbFolderFileList Exception " + e.toString());
			return new ArrayList<UsbFile>();
		}
	}

	/**
	 * Copies the file to destPath, reporting 1 at the start and the percent as it goes. It always
	 * ends with 100, also when the copy failed, since the caller waits for 100.
	 */
	public void saveUSbFileToLocal(UsbFile usbFile, String destPath, DownloadProgressListener listener) {
		listener.downloadProgress(1);
		// Both streams are closed by the try before the final 100 is reported, so on success the
		// local file is complete when the listener sees 100.
		try (InputStream in = new UsbFileInputStream(usbFile); OutputStream out = new FileOutputStream(destPath)) {
			byte[] buffer = new byte[4096];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				// Worked example for a 10000-byte file: progress is 40 after 4096 bytes, 81 after
				// 8192 and 100 after 10000. Math.max keeps a zero length from dividing by zero.
				int progress = (int) (done * 100 / Math.max(usbFile.getLength(), 1));
				// The filter keeps 1 from being sent twice and holds back 100 for the single call
				// after the loop.
				if (progress > 1 && progress < 100) {
					listener.downloadProgress(progress);
				}
			}
		} catch (Exception e) {
			ShowLog.d("PELVEDEX", "UsbHelper saveUSbFileToLocal Exception " + e.toString());
		}
		listener.downloadProgress(100);
	}
}
