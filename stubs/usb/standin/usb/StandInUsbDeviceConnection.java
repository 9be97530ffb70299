// Stand-in for USB hardware under Robolectric: a shadow of UsbDeviceConnection that hands every
// transfer to the simulated device the connection was opened on (Robolectric's own fills no reply).
package standin.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection {
	SimulatedUsbDevice device;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return device != null;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return device != null;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int getFileDescriptor() {
		// This always returns 42, unlike Android, where it returns the descriptor of the open
		// connection, or -1 once closed.
		return 42;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		// The timeout is ignored, and the simulated device answers at once.
		return device == null ? -1 : device.control(requestType, request, value, index, buffer, offset, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		return device == null ? -1 : device.bulk(endpoint, buffer, offset, length);
	}
}
