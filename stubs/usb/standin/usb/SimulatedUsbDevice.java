// Stand-in for USB hardware under Robolectric, not a real device: a simulated device attached to
// Robolectric's UsbManager, whose connection's transfers it answers itself.
package standin.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;

public abstract class SimulatedUsbDevice {
	static final HashMap<String, SimulatedUsbDevice> attached = new HashMap<String, SimulatedUsbDevice>();
	private static int count = 0;
	public final UsbDevice device;

	/**
	 * interfaces[i] = {class, subclass, protocol, endpoint address, ...}; an address with bit 7 set
	 * is IN; every endpoint is bulk.
	 */
	protected SimulatedUsbDevice(int vendorId, int productId, int[]... interfaces) {
		UsbInterface[] list = new UsbInterface[interfaces.length];
		for (int i = 0; i < interfaces.length; i++) {
			list[i] = new UsbInterface(i, 0, "if" + i, interfaces[i][0], interfaces[i][1], interfaces[i][2]);
			UsbEndpoint[] endpoints = new UsbEndpoint[interfaces[i].length - 3];
			for (int e = 0; e < endpoints.length; e++) {
				// Every endpoint is reported as bulk with a 64-byte maximum packet and interval 0,
				// whatever the interface class.
				endpoints[e] = new UsbEndpoint(interfaces[i][e + 3], 2 /* bulk */, 64, 0);
			}
			list[i].setEndpoints(endpoints);
		}
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(list);
		// The device class, subclass and protocol are fixed at 0. The manufacturer, product and
		// version strings are fixed, and the serial is "SN" plus a counter. On a real device all
		// of these come from its descriptors.
		device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vendorId, productId, 0, 0, 0,
				"Stand-in", "Simulated", "1.0", new UsbConfiguration[] { configuration }, "SN" + count,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** A control transfer from the app; returns the bytes moved or -1. */
	protected abstract int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length);

	/** A bulk transfer on the endpoint; IN fills buffer. Returns the bytes moved or -1. */
	protected abstract int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length);

	static SimulatedUsbDevice of(UsbDevice device) {
		return device == null ? null : attached.get(device.getDeviceName());
	}

	static UsbManager manager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Plugs the device in, with or without the app's permission, and broadcasts the attach. */
	public void attach(boolean permission) {
		attached.put(device.getDeviceName(), this);
		shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	public void detach() {
		attached.remove(device.getDeviceName());
		shadowOf(manager()).removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}
}
