// Stand-in for the USB touch controller, not a real device: a simulated VID 0x222a HID device
// (interface 0 with an IN endpoint, interface 1 with an OUT endpoint) that answers the app's
// legacy frames `03 A3 W R cmd ..` from ONE simulated panel, the same text file the native
// library stand-in reads (stubs/pelvedex/pelvedex.c: same keys, same defaults, for the values
// asked over USB). It is no MMP device: GET_REPORT leaves the buffer as the app preset it (0xFF).
package standin.usb;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;

public class SimulatedTouchController extends SimulatedUsbDevice {
	static final String BUILTIN = "chip=0x0323\nprotocol=0x030400\nmode=0x5A\nx_ch=8\ny_ch=6\n"
			+ "x_res=2048\ny_res=2048\nframe=8100\nframe8=150\nshort_x=100\nshort_y=100\n"
			+ "self_x=2500\nself_y=2500\nfreq=30\n";

	/** The panel file (format of pelvedex.c); null or "" for the defaults. Read on 0x20 and 0x61. */
	public String panelFile;
	HashMap<String, ArrayList<Integer>> panel;
	boolean bl;			// bootloader mode (after C2) or AP mode (after C1)
	int kind, sel, pos;		// data kind of the last F3 trigger; stream of the data reads, its cursor
	int budget;			// bytes the next IN packets still carry, -1 as many as read
	byte[] reply;			// reply of the last query, for the next IN packet from [4]
	ByteArrayOutputStream block = new ByteArrayOutputStream();	// C3 data since the last C4
	int blockBase, blockEnd, crc;
	boolean blockDf;
	final byte[] flash = new byte[0x20000];	// what C3 wrote, by address

	public SimulatedTouchController(int productId) {
		this(productId, System.getenv("PELVEDEX_PANEL"));
	}

	public SimulatedTouchController(int productId, String panelFile) {
		super(0x222a, productId, new int[] { 3, 0, 0, 0x81 }, new int[] { 3, 0, 0, 0x02 });
		this.panelFile = panelFile;
		Arrays.fill(flash, (byte) 0xFF);
		load();
		bl = num("mode") == 0x55;
	}

	/** key=value lines, '#' comments, lists of numbers; a list key met again in one text goes on. */
	static void parse(String text, HashMap<String, ArrayList<Integer>> values) {
		HashSet<String> seen = new HashSet<String>();
		for (String line : text.split("\n")) {
			line = line.replaceAll("#.*", "");
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			if (seen.add(key)) {
				values.put(key, new ArrayList<Integer>());
			}
			for (String t : line.substring(eq + 1).trim().split("[,\\s]+")) {
				try {
					boolean neg = t.startsWith("-");
					String d = neg || t.startsWith("+") ? t.substring(1) : t;
					long v = d.matches("0[xX].*") ? Long.parseLong(d.substring(2), 16) : Long.parseLong(d);
					values.get(key).add((int) (neg ? -v : v));
				} catch (NumberFormatException e) {
					// a bad number is left out, as the native stand-in does
				}
			}
		}
	}

	void load() {
		HashMap<String, ArrayList<Integer>> values = new HashMap<String, ArrayList<Integer>>();
		parse(BUILTIN, values);
		if (panelFile != null && !panelFile.isEmpty()) {
			try {
				parse(new String(Files.readAllBytes(Paths.get(panelFile))), values);
			} catch (Exception e) {
				System.err.println("SimulatedTouchController: cannot read panel file " + panelFile);
			}
		}
		panel = values;
	}

	/** Value i of a list; past its end the last value repeats. */
	int at(String key, int i) {
		ArrayList<Integer> l = panel.get(key);
		if (l == null && key.startsWith("short2_")) {
			l = panel.get("short_" + key.substring(7));
		}
		return l == null || l.isEmpty() ? 0 : l.get(Math.min(i, l.size() - 1));
	}

	int num(String key) {
		ArrayList<Integer> l = panel.get(key);
		return l == null || l.isEmpty() ? 0 : l.get(l.size() - 1);
	}

	int xch() {
		return Math.max(1, Math.min(255, num("x_ch")));
	}

	int ych() {
		return Math.max(1, Math.min(255, num("y_ch")));
	}

	boolean ic2510() {
		int chip = num("chip") & 0xFFFF, pid = device.getProductId();
		return chip == 0x1025 || chip == 0x1125 || pid == 0xFF50 || pid == 0xFF51;
	}

	int dfStart() {
		return ic2510() ? 0xF000 : 0x1F000;
	}

	/** Kinds read as 16-bit nodes ([1]=0x23 chips and 2510), and the self-value kinds. */
	boolean wide() {
		return ((num("chip") & 0xFF) == 0x23 || ic2510())
				&& (kind == 3 || kind == 0x0B || kind == 0x0C || ic2510() && (kind == 1 || kind == 2));
	}

	boolean self() {
		return kind == 0x10 || ic2510() && kind >= 4 && kind <= 6;
	}

	int streamByte(int i) {
		int nx = xch(), ny = ych(), nodes = nx * ny;
		switch (sel) {
		case 0xE0:
			return at(kind == 0x0A ? "short2_x" : "short_x", i % nx);
		case 0xE1:
			return at(kind == 0x0A ? "short2_y" : "short_y", i % ny);
		case 0xE4:
			return at("freq", i);
		case 0xE2:
		case 0xE3:
			return at("frame8", i % nodes);
		default:	// E6, E7, E9: the frame of the kind triggered last, or the self values
			if (self()) {
				int v = i / 2 % (nx + ny);
				return (v < nx ? at("self_x", v) : at("self_y", v - nx)) >> (i % 2 * 8);
			}
			return wide() ? at("frame", i / 2 % nodes) >> (i % 2 * 8) : at("frame8", i % nodes);
		}
	}

	/** n bytes of the flash from addr, as written by the upgrade (0xFF where nothing was). */
	public synchronized byte[] read(int addr, int n) {
		return Arrays.copyOfRange(flash, addr, addr + n);
	}

	static int kermit(byte[] d, int from, int to) {
		int crc = 0;
		for (int i = Math.max(0, from); i < Math.min(to, d.length); i++) {
			crc ^= d[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	/** A BL/AP switch resets the device: it leaves and comes back, and the system grants it again. */
	void reenumerate() {
		// Here the device leaves and comes back under the same device name and is granted again at
		// once, with no request from the app. On Android a re-enumerated device usually gets a new
		// bus path, and the app must be granted permission for it again.
		detach();
		attach(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelvedex.touchutility.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}

	@Override
	protected synchronized int control(int requestType, int request, int value, int index, byte[] b, int off, int length) {
		// GET_REPORT (MMP) has no answer; filler reports and the bare `03 F1/F2 ..` are taken.
		if (requestType != 0x21 || length < 5 || b[off] != 0x03 || (b[off + 1] & 0xFF) != 0xA3) {
			return length;
		}
		int w = b[off + 2] & 0xFF, r = b[off + 3] & 0xFF, c = b[off + 4] & 0xFF;
		int[] p = new int[14];
		for (int i = 5; i < p.length && i < length; i++) {
			p[i] = b[off + i] & 0xFF;
		}
		int xres = num("x_res"), yres = num("y_res"), chip = num("chip"), pr = num("protocol");
		switch (c) {
		case 0x20:	// resolution: max X/Y LE16, X and Y channels
			load();
			reply = new byte[] { (byte) xres, (byte) (xres >> 8), (byte) yres, (byte) (yres >> 8), (byte) xch(), (byte) ych() };
			break;
		case 0x61:	// kernel version = chip type, then the DF start MSB first
			load();
			chip = num("chip");
			reply = new byte[] { (byte) (chip >> 8), (byte) chip, (byte) (dfStart() >> 16), (byte) (dfStart() >> 8), (byte) dfStart() };
			break;
		case 0x42:
			reply = new byte[] { (byte) (pr >> 16), (byte) (pr >> 8), (byte) pr };
			break;
		case 0x80:	// status: ready, or busy (0)
			reply = new byte[] { (byte) (num("busy") != 0 ? 0 : 0x50) };
			break;
		case 0x25:	// 2510: 2-byte, unsigned samples for methods 0..2
			reply = new byte[] { 7, 7 };
			break;
		case 0xF3:	// test trigger: kind, 0, read command
			kind = p[5];
			pos = 0;
			if (kind != 0x0F && p[7] >= 0xE0 && p[7] <= 0xE9) {
				sel = p[7];
			}
			break;
		case 0xC0:
			reply = new byte[] { (byte) (bl ? 0x55 : 0x5A) };
			break;
		case 0xC1:
		case 0xC2:
			bl = c == 0xC2;
			reenumerate();
			break;
		case 0xC4:	// 5A A5 write enable; with W >= 10 a block: [7] 1 DF / 0 AP, [8..10] end
			if (w >= 10) {
				blockDf = p[7] == 1;
				blockEnd = p[8] << 16 | p[9] << 8 | p[10];
				blockBase = blockDf ? dfStart() : 0;
				block.reset();
			}
			break;
		case 0xC3:	// 32 data bytes
			for (int i = 5; i < Math.min(37, length); i++) {
				if (blockBase + block.size() < flash.length) {
					flash[blockBase + block.size()] = b[off + i];
				}
				block.write(b[off + i]);
			}
			break;
		case 0xC7:	// CRC of the block; its 2-byte CRC field is the AP's last, the DF's first
			if (r == 0) {
				byte[] d = block.toByteArray();
				crc = blockDf ? kermit(d, 2, blockEnd - blockBase) : kermit(d, 0, blockEnd - blockBase - 2);
			} else {
				reply = new byte[] { (byte) crc, (byte) (crc >> 8) };
			}
			break;
		default:
			if (c >= 0xE0 && c <= 0xE9) {	// data read: the next R-2 bytes, or all while R is 0x3C
				if (c != sel) {
					sel = c;
					pos = 0;
				}
				budget = r == 0x3C ? -1 : Math.max(0, r - 2);
			}
		}
		return length;
	}

	@Override
	protected synchronized int bulk(UsbEndpoint endpoint, byte[] b, int off, int length) {
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
			return length;
		}
		int n = Math.min(64, length);
		if (reply == null && budget == 0) {
			return -1;	// nothing asked: the read times out
		}
		for (int i = 0; i < n; i++) {
			b[off + i] = 0;
		}
		if (reply != null) {
			System.arraycopy(reply, 0, b, off + 4, Math.min(reply.length, n - 4));
			reply = null;
		} else {
			int count = budget < 0 ? n - 6 : Math.min(n - 6, budget);
			for (int i = 0; i < count; i++) {
				b[off + 6 + i] = (byte) streamByte(pos++);
			}
			budget = budget < 0 ? -1 : budget - count;
		}
		return n;
	}
}
