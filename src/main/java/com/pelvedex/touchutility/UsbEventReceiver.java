/*
 * Relays USB broadcasts to a single registered UsbListener. A granted ACTION_USB_PERMISSION result
 * calls getReadUsbPermission. An attach calls insertUsb unless the device has a PELVEDEX vendor
 * id, and a detach calls removeUsb. Events that arrive before setUsbListener, or without a device
 * extra on the permission and detach paths, are dropped.
 */
package com.pelvedex.touchutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.storage.StorageManager;
import android.util.Log;

public class UsbEventReceiver extends BroadcastReceiver {
    private static final String TAG = UsbEventReceiver.class.getSimpleName();
    /**
     * Only broadcasts that carry exactly this action string are treated as permission results.
     */
    public static final String ACTION_USB_PERMISSION = "com.tes.mtkotademo.USB_PERMISSION";
    private StorageManager mStorageManager;
    private UsbListener usbListener;
    private static final String MOUNTS_FILE = "/proc/mounts";

    /**
     * 回调关联
     */
    public interface UsbListener {
        void insertUsb(UsbDevice UsbDevice);

        void removeUsb(UsbDevice UsbDevice);

        void getReadUsbPermission(UsbDevice device);

        void failedReadUsb(UsbDevice device);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device;

        String action = intent.getAction();
        Log.d(TAG, "" + action);

        if (action.equals(ACTION_USB_PERMISSION)) {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // A denied permission, with EXTRA_PERMISSION_GRANTED false or missing, produces no
            // callback.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (device != null) {
                    if (usbListener != null) {
                        usbListener.getReadUsbPermission(device);
                    }
                }
            }
        }
        // This is a plain if, but the permission action never equals the attach or detach actions,
        // so at most one branch runs.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device1;
            device1 = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // PELVEDEX devices are handled by MainActivity
            if (device1.getVendorId() == PELVEDEX.VID || device1.getVendorId() == PELVEDEX.CUSTOMIZE_VID) {
                ShowLog.d("PELVEDEX", "Usb_Hid device be attach at MainActivity");
            }else {
                if (device1 != null) {
                    if (usbListener != null) {
                        usbListener.insertUsb(device1);
                    }
                }
            }

        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            Log.d(TAG, "onReceive: U盘移除了");
            UsbDevice device_remove;
            // Detach is forwarded for every vendor, including PELVEDEX ids, unlike attach.
            device_remove = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device_remove != null) {
                if (usbListener != null) {
                    usbListener.removeUsb(device_remove);
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null silences all callbacks.
     */
    public void setUsbListener(UsbListener usbListener) {
        this.usbListener = usbListener;
    }
}
