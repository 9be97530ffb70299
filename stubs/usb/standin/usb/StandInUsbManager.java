// Stand-in for USB hardware under Robolectric: Robolectric's UsbManager, whose openDevice joins the
// connection to the simulated device, and whose permission request answers as the system would.
package standin.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
	/** What the user answers to the system's permission dialog. */
	public static boolean userGrants = true;

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		SimulatedUsbDevice simulated = SimulatedUsbDevice.of(device);
		if (simulated == null) {
			return null;
		}
		UsbDeviceConnection connection = super.openDevice(device);
		((StandInUsbDeviceConnection) Shadow.extract(connection)).device = simulated;
		return connection;
	}

	/** The user answers the system's dialog a moment later, on the main thread. */
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		// No system dialog is shown, unlike Android. The answer is taken from userGrants when the
		// posted task runs on the main looper.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (userGrants) {
				grantPermission(device);
			}
			try {
				pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
						.putExtra(UsbManager.EXTRA_DEVICE, device)
						.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userGrants));
			} catch (PendingIntent.CanceledException e) {
				// nobody waits for the answer
			}
		});
	}
}
