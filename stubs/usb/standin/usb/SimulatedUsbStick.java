// Stand-in for a USB stick under Robolectric, not a real device: a simulated mass-storage device
// (class 8, SCSI subclass 6, Bulk-Only Transport 0x50) whose blocks are an image file. It answers
// the SCSI commands a host sends in 31-byte CBWs with the data phase and a 13-byte CSW.
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SimulatedUsbStick extends SimulatedUsbDevice {
	private static final int BLOCK = 512;
	private final RandomAccessFile image;
	private ByteBuffer data = ByteBuffer.allocate(0);
	private ByteBuffer csw = ByteBuffer.allocate(0);
	private byte[] sense = new byte[18];
	private long writeAt;
	private int writeLeft;
	private int tag;

	/** A stick of a vendor of its own (not PELVEDEX.VID) holding the FAT image file. */
	public SimulatedUsbStick(File imageFile) throws IOException {
		super(0x5354, 0x0001, new int[] { 8, 6, 0x50, 0x81, 0x02 });
		image = new RandomAccessFile(imageFile, "rw");
	}

	@Override
	public void detach() {
		super.detach();
		try {
			image.close();
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
		if (requestType == 0xa1 && request == 0xfe) { // GET MAX LUN: one unit, LUN 0
			buffer[offset] = 0;
			return 1;
		}
		return requestType == 0x21 && request == 0xff ? 0 : -1; // mass storage reset
	}

	@Override
	protected synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
		try {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				ByteBuffer from = data.hasRemaining() ? data : csw;
				int n = Math.min(length, from.remaining());
				from.get(buffer, offset, n);
				return n;
			}
			if (writeLeft > 0) { // data phase of WRITE(10)
				int n = Math.min(length, writeLeft);
				image.seek(writeAt);
				image.write(buffer, offset, n);
				writeAt += n;
				writeLeft -= n;
				if (writeLeft == 0) {
					status(0, 0);
				}
				return n;
			}
			command(ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN), length);
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	private void command(ByteBuffer cbw, int length) throws IOException {
		if (length != 31 || cbw.getInt(0) != 0x43425355) {
			return;
		}
		tag = cbw.getInt(4);
		int expected = cbw.getInt(8);
		ByteBuffer cb = cbw.position(15).slice().order(ByteOrder.BIG_ENDIAN);
		byte[] reply = new byte[0];
		switch (cb.get(0)) {
		case 0x00: // TEST UNIT READY
			break;
		case 0x03: // REQUEST SENSE
			reply = sense;
			sense = new byte[18];
			break;
		case 0x12: // INQUIRY: direct-access block device, removable
			reply = ("\0\u0080\u0004\u0002\u001f\0\0\0" + "StandIn " + "USB Stick       " + "1.0 ").getBytes("ISO-8859-1");
			break;
		case 0x25: // READ CAPACITY(10): last block address and block length
			reply = ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK) - 1).putInt(BLOCK).array();
			break;
		case 0x28: // READ(10)
			reply = new byte[(cb.getShort(7) & 0xffff) * BLOCK];
			image.seek((cb.getInt(2) & 0xffffffffL) * BLOCK);
			image.readFully(reply);
			break;
		case 0x2a: // WRITE(10): the CSW follows the data
			writeAt = (cb.getInt(2) & 0xffffffffL) * BLOCK;
			writeLeft = (cb.getShort(7) & 0xffff) * BLOCK;
			if (writeLeft > 0) {
				return;
			}
			break;
		default: // ILLEGAL REQUEST, invalid command operation code
			sense = new byte[18];
			sense[0] = 0x70;
			sense[2] = 0x05;
			sense[7] = 10;
			sense[12] = 0x20;
			status(1, expected);
			return;
		}
		int n = Math.min(reply.length, expected);
		data = ByteBuffer.wrap(reply, 0, n);
		status(0, expected - n);
	}

	private void status(int status, int residue) {
		csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(residue)
				.put((byte) status);
		csw.flip();
	}
}
