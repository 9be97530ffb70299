package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Holds the state of a firmware upgrade over USB and reports progress to handler.
 */
public class UpgradeFirmwareUSBActivity extends Activity{
	
	//-------------------------------------------   variable  -------------------------------------------//
	byte[] receivedata = new byte[256];
	int ret = -1;
	boolean isGoToPartIII;
	boolean changetoap;
	boolean has_df;
	int ap_start_addr;
	int df_start_addr;
	int ap_end_addr;
	int df_end_addr;
	/**
	 * Holds the real AP end address while ap_end_addr is moved for padding.
	 */
	int tmp_ap_end_addr;
	int ap_check;
	int df_check;

	int crc, crc_df;

	/**
	 * Used only on the SUPPORT_MMP path.
	 */
	int Master_ap_start_addr, Master_ap_end_addr, Master_crc;
	/**
	 * Indexed by absolute flash address: the byte for address a sits at data[a].
	 */
	byte[] data;
	byte[] Master_data;
	boolean upgrade_end;

	boolean openPermission;
	boolean USBATTACHED;

	Handler handler;

	/**
	 * Writes data, or Master_data on the SUPPORT_MMP path, to the device and then switches it back
	 * to AP mode. It blocks for seconds in sleeps, so it must run off the UI thread. Every outcome
	 * reaches handler as a message: 5 when the upgrade starts, 12 with a percentage in arg1, 9 on
	 * failure, 6 when the op mode check fails, 13 when permission never arrives and 14 on an
	 * exception.
	 */
	public void upgradeFirmwarePartII() {

		PELVEDEX.sleep(1000);
		int checkPermission;
		// Waits up to 60 seconds, checking once a second, for USB permission; message 13 reports
		// the timeout.
		for (checkPermission = 0; checkPermission < 60; checkPermission++) {
			if (!PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE)) {

				ShowLog.d("PELVEDEX", "upgradeFirmwarePartII error hasPermission checkPermission = " + checkPermission);

				PELVEDEX.sleep(1000);
				continue;
			}

			try {

				PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);

				// force = true lets Android detach a kernel driver bound to the interface so it
				// can be claimed.
				PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);

				if (PELVEDEX.USB_INTERFACE1 != null) {
					PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
				}

				if (PELVEDEX.SUPPORT_MMP) {
					PELVEDEX.sleep(1000);

					// The busy result is only logged; the sequence carries on.
					ret = checkbusy();
					if(ret < 0 ){
						ShowLog.d("PELVEDEX", "busy");
					}

					receivedata[0] = 3;
					receivedata[1] = (byte)0x66;
					receivedata[2] = 1;
					receivedata[3] = 0;
					receivedata[4] = 0;
					receivedata[5] = 0;
					receivedata[6] = 64;

					// 0x21, 0x09, 0x0203 is a HID class SET_REPORT for output report ID 3, which
					// is why byte 0 of every report is 3.
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

					ShowLog.d("PELVEDEX", " check to bl page, ret = " + ret);

					receivedata[0] = 3;
					receivedata[1] = (byte)0x88;
					receivedata[2] = 1;
					receivedata[3] = 0;
					receivedata[4] = 0;
					receivedata[5] = 0;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "check bl page, ret = " + ret);

					// HID GET_REPORT for input report ID 3, read back into the same buffer; only
					// byte 0 is logged.
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "page status = " + receivedata[0] + "   ret = " + ret);

					receivedata[0] = 3;
					receivedata[1] = (byte) 0x66;
					receivedata[2] = 2;
					receivedata[3] = 0;
					receivedata[4] = 1;
					receivedata[5] = 0;
					receivedata[6] = (byte) 0xA5;
					receivedata[7] = (byte) 0x5A;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "setup program key, ret = " + ret);

					receivedata[0] = 3;
					receivedata[1] = 0x66;
					receivedata[2] = 12;
					receivedata[3] = 0;
					receivedata[4] = 0x4;
					receivedata[5] = 0;
					receivedata[6] = 0;
					receivedata[7] = 0;
					// Three-byte addresses and a two-byte CRC, least significant byte first.
					// Example: 0x012345 goes out as 0x45, 0x23, 0x01.
					receivedata[8] = (byte) (Master_ap_start_addr);
					receivedata[9] = (byte) (Master_ap_start_addr >> 8);
					receivedata[10] = (byte) (Master_ap_start_addr >> 16);
					receivedata[11] = (byte) (Master_ap_end_addr);
					receivedata[12] = (byte) (Master_ap_end_addr >> 8);
					receivedata[13] = (byte) (Master_ap_end_addr >> 16);
					receivedata[14] = (byte) (Master_crc);
					receivedata[15] = (byte) (Master_crc >> 8);

					System.out.printf( "(byte) (Master_crc) = 0x%02X ," +
							"(byte) (Master_crc >> 8) = 0x%02X \n" , (byte) (Master_crc) , (byte) (Master_crc >> 8));

					receivedata[16] = 0x20;
					receivedata[17] = 0;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "setup , ret = " + ret + "   Master_ap_start_addr = 0x "
							+ Integer.toHexString(Master_ap_start_addr) + "   Master_ap_end_addr = 0x  " + Integer.toHexString(Master_ap_end_addr));

					// Fills the 64 bytes after the image with 0xFF so the last 32-byte chunk,
					// which can read up to Master_ap_end_addr + 31, sends defined bytes.
					// Master_data must be at least Master_ap_end_addr + 65 long, or the exception
					// ends up as message 14.
					for (int kk = (Master_ap_end_addr + 1); kk < ((Master_ap_end_addr + 1) + 64); kk++) {
						Master_data[kk] = (byte) 0xFF;
					}

					int j = 0;
					// Each report carries a 6-byte header and 32 image bytes. The end address is
					// inclusive, so the last chunk may reach into the 0xFF padding written above.
					for (int i = Master_ap_start_addr; i <= Master_ap_end_addr; i += 32) {

						receivedata[0] = 3;
						receivedata[1] = 0x66;
						receivedata[2] = 32;
						receivedata[3] = 0;
						receivedata[4] = 16;
						receivedata[5] = 0;

						for (int k = 0; k < 32; k++) {
							receivedata[k + 6] = Master_data[i + k];
						}

						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

							if (j % 16 == 0) {
							}
							j++;

							Message msg = new Message();
							msg.what = 12;
							// Percent done after this chunk, sent as message 12. Example: start 0,
							// end 1023 gives 3 after the first chunk and 100 after the last (i =
							// 992). An end equal to the start divides by zero, and the exception
							// is reported as message 14.
							msg.arg1 = (((i + 32) - Master_ap_start_addr) * 100) / (Master_ap_end_addr - Master_ap_start_addr);
							handler.sendMessage(msg);

							Thread.sleep(5);

							// The result is checked only after the progress message and the 5 ms
							// pause; a failure returns at once with message 9, arg1 0.
							if (ret < 0) {
								ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);

								Message msg1 = new Message();
								msg1.what = 9;
								msg1.arg1 = 0;
								handler.sendMessage(msg1);

								return;
							}

						// Checked after every chunk; a busy result is only logged.
						ret = checkbusy();
						if(ret < 0 ){
							ShowLog.d("PELVEDEX", "busy");
						}
					}

					openPermission = false;
					USBATTACHED = false;

					receivedata[0] = 3;
					receivedata[1] = (byte) 0x66;
					receivedata[2] = 1;
					receivedata[3] = 0;
					receivedata[4] = 3;
					receivedata[5] = 0;
					receivedata[6] = (byte) 0x55;

					// A failure here is only logged; the interfaces are released and the
					// connection closed either way.
					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

					if (ret < 0) {
						ShowLog.d("PELVEDEX", "change to ap mode error  , ret = " + ret);
					}

					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);

					if (PELVEDEX.USB_INTERFACE1 != null) {
						PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
					}

					PELVEDEX.USB_DEVICE_CONNECTION.close();

					// Set only once the final command went out; a failed chunk returns earlier
					// without setting it.
					isGoToPartIII = true;

					break;
				} else {

					ShowLog.d("PELVEDEX", "partII partII partII partII partII ");

					// Old bootloader devices and PIDs 65360 and 65361 skip the query, so
					// df_start_addr comes from the fallback or the override below.
					if (PELVEDEX.GET_USB_DEVICE_OLD_BL || PELVEDEX.PID == 65360
							|| PELVEDEX.PID == 65361) {

					} else {
						for (int kk = 0; kk < 3; kk++) {

							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 1;
							receivedata[3] = 6;
							receivedata[4] = 0x61;

							// Up to three tries with a 500 ms timeout and a 500 ms pause after
							// each failure; the reply comes from the read endpoint.
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 500);

							ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);

							ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

							ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
							ShowLog.d("PELVEDEX", "ic type(kernel version) = " + PELVEDEX.ByteToInt(receivedata[4]) + "." + PELVEDEX.ByteToInt(receivedata[5]));

							ShowLog.d("PELVEDEX", "receivedata[4] = " + PELVEDEX.ByteToInt(receivedata[4])
									+ "receivedata[5] = " + PELVEDEX.ByteToInt(receivedata[5])
									+ "receivedata[6] = " + PELVEDEX.ByteToInt(receivedata[6])
									+ "receivedata[7] = " + PELVEDEX.ByteToInt(receivedata[7])
									+ "receivedata[8] = " + PELVEDEX.ByteToInt(receivedata[8]));

							// Three reply bytes, most significant first. Example: 0x01, 0xF0, 0x00
							// gives 0x1F000.
							df_start_addr = PELVEDEX.ByteToInt(receivedata[6]) * 256 * 256 + PELVEDEX.ByteToInt(receivedata[7]) * 256
									+ PELVEDEX.ByteToInt(receivedata[8]);

							ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, df_start_addr = "
									+ Integer.toHexString(df_start_addr)   + "   i = " + kk);

							if (ret < 0) {
								PELVEDEX.sleep(500);
							} else {
								break;
							}
						}
					}

					// ret is a field, so on the paths that skip the query it still holds its
					// earlier value (-1 on a fresh instance), and this start address applies there
					// too.
					if (ret < 0) {
						df_start_addr = 0x1F000;
					}

					if (PELVEDEX.GET_USB_DEVICE_OLD_BL || PELVEDEX.PID == 65361
							|| PELVEDEX.PID == 65360) {

					} else {
						for (int i = 0; i < 3; i++) {
							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 1;
							receivedata[3] = 1;
							receivedata[4] = (byte) 0xC0;

							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

							if (ret < 0) {
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
							} else {

								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, receivedata = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) + " ret = " + ret);

								if (ret >= 0) {
									break;
								}
							}
						}
					}

					// Overrides whatever start address was read or defaulted above.
					if (PELVEDEX.PID == 65360
							|| PELVEDEX.PID == 65361
							|| PELVEDEX.ic_2510) {
						df_start_addr = 0xF000;
					}

					// receivedata[4] is whatever the last transfer left in the buffer, normally
					// the op-mode reply read above. Old bootloader devices and the two PIDs skip
					// that read and enter on their flags alone. Any other case only sends message
					// 6 and falls through to the single break below.
					if (receivedata[4] == (byte) 0x55 || PELVEDEX.GET_USB_DEVICE_OLD_BL
							|| PELVEDEX.PID == 65361
							|| PELVEDEX.PID == 65360) {

						Message m = new Message();
						m.what = 5;
						handler.sendMessage(m);

						int i;
						if (PELVEDEX.PID == 65360
								|| PELVEDEX.PID == 65361
								|| PELVEDEX.ic_2510) {

							ShowLog.d("PELVEDEX", "ILI251X upgrade flow");

							int j;
							// A zeroed 64-byte report goes out before the DF setup; its result is
							// only logged.
							for(int ba =0;ba<64;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 64, 1000);
							ShowLog.d("PELVEDEX", "Sent 1 PELVEDEX. flash test test 00, ret = " + ret);

							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 10;
							receivedata[3] = 0;
							receivedata[4] = (byte) 0xC4;
							receivedata[5] = (byte) 0x5a;
							receivedata[6] = (byte) 0xA5;
							receivedata[7] = (byte) 0x1;

							// This path sends addresses and checksums most significant byte first,
							// while the SUPPORT_MMP path sends them least significant byte first.
							// Example: 0x01F0FF goes out as 0x01, 0xF0, 0xFF.
							receivedata[8] = (byte) (df_end_addr >> 16);
							receivedata[9] = (byte) ((df_end_addr >> 8) & 0xFF);
							receivedata[10] = (byte) (df_end_addr & 0xFF);

							receivedata[11] = (byte) (crc_df >> 16);
							receivedata[12] = (byte) ((crc_df >> 8) & 0xFF);
							receivedata[13] = (byte) (crc_df & 0xFF);

							ShowLog.d("PELVEDEX", " df_end_addr = " + Integer.toHexString(df_end_addr)
									+ " crc_df = " + Integer.toHexString(crc_df));

							// Up to five tries, 100 ms apart; a final failure is not reported and
							// the flow continues.
							for (i = 0; i < 5; i++) {
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 14, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, ret = " + ret);

								if (ret < 0) {
									Thread.sleep(100);
								} else {
									break;
								}
							}

							for (j = 0; j < 14; j++) {
								ShowLog.d("PELVEDEX",
										"Sent PELVEDEX. flash " + "PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, receivedata  = "
												+ Integer.toHexString(receivedata[j]));
							}

							int count = 0;
							// Polls the status up to six times, 50 ms apart, until byte 4 reads
							// 0x50. Running out of tries is only logged, and the sequence carries
							// on either way.
							do {
								PELVEDEX.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 1;
								receivedata[4] = (byte) 0x80;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "bbbbbbbb Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
								} else {

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									if(ret<0){
										ShowLog.d("PELVEDEX", "bbbbbbb Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
									}

								}

								ShowLog.d("PELVEDEX", "bbbbbbb Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
								count++;

							} while (receivedata[4] != (byte) 0x50 && count <= 5);

							// A zeroed 37-byte report precedes the first DF chunk.
							for(int ba =0;ba<37;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 37, 1000);
								ShowLog.d("PELVEDEX",
										"2 Sent " + "PELVEDEX. flash PELVEDEX_JAVA_CMD_WRITE_ENABLE test test 00, data[df_start_addr]  = " + Integer.toHexString(data[df_start_addr]));

							for (i = df_start_addr; i < df_end_addr; i += 32) {
								Thread.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 33;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC3;

								for (int k = 0; k < 32; k++) {

									// DF data treats df_end_addr as exclusive and pads with 0x00,
									// while the AP loops treat ap_end_addr as inclusive and pad
									// with 0xFF. Without a data flash image every DF byte is sent
									// as 0xFF.
									if(has_df == false){
										receivedata[k + 5] = (byte) 0xFF;
									}else{
										if ((i + k) >= df_end_addr) {
											receivedata[k + 5] = (byte) 0x0;
										} else {
											receivedata[k + 5] = data[i + k];
										}
									}

								}

								// 37 bytes are a 5-byte header followed by 32 data bytes. Each
								// chunk gets one immediate retry with the same 100 ms timeout
								// before the upgrade is abandoned with message 9, arg1 0.
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 37, 100);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "retry  " + "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA, ret = " + ret + "   i =  " + i);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
											receivedata, 37, 100);
									ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA, ret = " + ret + "   i =  " + i);
								}

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
									Message msg = new Message();
									msg.what = 9;
									msg.arg1 = 0;
									handler.sendMessage(msg);
									return;
								}

								j++;

								Message msg = new Message();
								msg.what = 12;
								msg.arg1 = (((i + 32) - df_start_addr) * 100) / (df_end_addr - df_start_addr);
								handler.sendMessage(msg);
							}

							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 1;
							receivedata[3] = 0;
							receivedata[4] = (byte) 0xC7;

							// The checksum is requested once with byte 3 set to 0, the status is
							// polled, then the result is fetched with byte 3 set to 4 and read
							// back, up to three times.
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

							ShowLog.d("PELVEDEX", "11111 Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret);

							count = 0;
							do {
								PELVEDEX.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 1;
								receivedata[4] = (byte) 0x80;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "00000000 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
								} else {

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									if (ret < 0) {
										ShowLog.d("PELVEDEX", "0000000000 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
									}

								}

								ShowLog.d("PELVEDEX", "000000000000 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = "
										+ receivedata[4]   + "  count = " + count);

								count++;

							} while (receivedata[4] != (byte) 0x50 && count <= 5);

							for (i = 0; i < 3; i++) {
								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 4;
								receivedata[4] = (byte) 0xC7;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "11111 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
								} else {

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									if (ret < 0) {
										ShowLog.d("PELVEDEX", "11111 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
									}
								}

								ShowLog.d("PELVEDEX", "11111 Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret + "\treceivedata[4] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) 
										+ "\treceivedata[5] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[5])) + "\treceivedata[6] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[6])) 
										+ "\treceivedata[7] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[7])));

								ShowLog.d("PELVEDEX", "(PELVEDEX.ByteToInt(receivedata[5]) * 256 + PELVEDEX.ByteToInt(receivedata[4])) = " + (PELVEDEX.ByteToInt(receivedata[5]) * 256 + PELVEDEX.ByteToInt(receivedata[4])));

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret + "\treceivedata[4] = 0x" 
											+ Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) + " receivedata[5] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[5])) 
											+ " receivedata[6] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[6])) + " receivedata[7] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[7])));
								
								} else {
									// The checksum reply is read as a 16-bit little-endian value
									// from bytes 4 and 5. A mismatch only reports message 9 with
									// arg1 1; the flow still goes on to the AP write.
									if (crc_df == (PELVEDEX.ByteToInt(receivedata[5]) * 256 + PELVEDEX.ByteToInt(receivedata[4]))) {

									} else {
										Message m1 = new Message();
										m1.arg1 = 1;
										m1.what = 9;
										handler.sendMessage(m1);
									}

									break;
								}

							}
							
							ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret + "\treceivedata[4] = 0x" 
									+ Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) + "\treceivedata[5] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[5])) 
									+ "\treceivedata[6] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[6])) + "\treceivedata[7] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[7])));

							// All three checksum reads failed, so the DF result is reported as a
							// failure.
							if (ret < 0) {
								Message m1 = new Message();
								m1.arg1 = 1;
								m1.what = 9;
								handler.sendMessage(m1);
							}

							for(int ba =0;ba<64;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 64, 1000);
							ShowLog.d("PELVEDEX", "Sent 3 PELVEDEX. AP test test 00, ret = " + ret);

							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 10;
							receivedata[3] = 0;
							receivedata[4] = (byte) 0xC4;
							receivedata[5] = (byte) 0x5a;
							receivedata[6] = (byte) 0xA5;
							receivedata[7] = (byte) 0x0;

							// The device gets the AP end as an exclusive bound here, and only the
							// low 16 bits of crc, since byte 11 is always zero.
							receivedata[8] = (byte) ((ap_end_addr + 1) >> 16);
							receivedata[9] = (byte) (((ap_end_addr + 1) >> 8) & 0xFF);
							receivedata[10] = (byte) ((ap_end_addr + 1) & 0xFF);

							receivedata[11] = (byte)(0);
							receivedata[12] = (byte) ((crc >> 8) & 0xFF);
							receivedata[13] = (byte) (crc & 0xFF);

							ShowLog.d("PELVEDEX", " ap_end_addr = " + Integer.toHexString(ap_end_addr)
									+ " crc = " + Integer.toHexString(crc));

							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 14, 1000);
							ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, ret = " + ret);

							for (j = 0; j < 14; j++) {
								ShowLog.d("PELVEDEX", "Sent PELVEDEX. AP " + "PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, receivedata  = "
												+ Integer.toHexString(receivedata[j]));
							}

							count = 0;
							do {
								PELVEDEX.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 1;
								receivedata[4] = (byte) 0x80;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "2222 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
								} else {

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									if (ret < 0) {

										ShowLog.d("PELVEDEX", "2222 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
									}

								}
								ShowLog.d("PELVEDEX", "22222 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
								count++;

							} while (receivedata[4] != (byte) 0x50 && count <= 5);

							// Keeps the unpadded end for the loop below, which compares against
							// it.
							tmp_ap_end_addr = ap_end_addr;

							if(((ap_end_addr + 1) % 32) != 0){
							}

							for(int ba =0;ba<37;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 37, 1000);							
								ShowLog.d("PELVEDEX", "Sent 4 PELVEDEX. AP test test 00, ret = " + ret);

							// ap_end_addr is inclusive; bytes past tmp_ap_end_addr in the last
							// chunk are sent as 0xFF.
							for (i = ap_start_addr; i < ap_end_addr; i += 32) {

								Thread.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 33;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC3;

								for (int k = 0; k < 32; k++) {
									if ((i + k) > tmp_ap_end_addr) {
										receivedata[k + 5] = (byte) 0xFF;
									} else {
										receivedata[k + 5] = data[i + k];
									}
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 37, 100);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "retry  " + "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA, ret = " + ret + "   i =  " + i);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
											receivedata, 37, 100);
									ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA, ret = " + ret + "   i =  " + i);
								}

								if (j % 16 == 0) {

								}
								j++;

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
									Message msg = new Message();
									msg.what = 9;
									msg.arg1 = 0;
									handler.sendMessage(msg);
									return;
								}

								Message msg = new Message();
								msg.what = 12;
								msg.arg1 = (((i + 32) - ap_start_addr) * 100) / (ap_end_addr - ap_start_addr);
								handler.sendMessage(msg);
							}

							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 1;
							receivedata[3] = 0;
							receivedata[4] = (byte) 0xC7;

							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

							ShowLog.d("PELVEDEX", "11111 Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret);							

							count = 0;
							do {
								PELVEDEX.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 1;
								receivedata[4] = (byte) 0x80;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

								if (ret < 0) {
									ShowLog.d("PELVEDEX", "44444 Sent PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret);
								} else {

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									if (ret < 0) {
										ShowLog.d("PELVEDEX", "44444 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
									}
								}
								ShowLog.d("PELVEDEX", "4444 Get PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, ret = " + ret + "\treceivedata[4] = " + receivedata[4] + "  count = " + count);
								count++;

							} while (receivedata[4] != (byte) 0x50 && count <= 5);

							for (i = 0; i < 3; i++) {
								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 4;
								receivedata[4] = (byte) 0xC7;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);

								ShowLog.d("PELVEDEX", "33333 Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret);

								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

								ShowLog.d("PELVEDEX", "33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret + "\treceivedata[4] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) 
										+ "\treceivedata[5] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[5])) + "\treceivedata[6] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[6])) 
										+ "\treceivedata[7] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[7])));

								ShowLog.d("PELVEDEX", "(PELVEDEX.ByteToInt(receivedata[5]) * 256 + PELVEDEX.ByteToInt(receivedata[4])) = " + (PELVEDEX.ByteToInt(receivedata[5]) * 256 + PELVEDEX.ByteToInt(receivedata[4])));

								if (ret < 0) {

									// A failed read gets one extra read, but the loop still moves
									// on to its next try.
									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									ShowLog.d("PELVEDEX", "retry 33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret + "\treceivedata[4] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) 
											+ " receivedata[5] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[5])) + " receivedata[6] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[6])) 
											+ " receivedata[7] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[7])));

								} else {
									if (crc == (PELVEDEX.ByteToInt(receivedata[5]) * 256 + PELVEDEX.ByteToInt(receivedata[4]))) {

									} else {
										Message m1 = new Message();
										m1.arg1 = 1;
										m1.what = 9;
										handler.sendMessage(m1);
									}
									break;
								}
							}

							// ret comes from the last checksum attempt; a negative value means no
							// reply was available to compare.
							if (ret < 0) {
								Message m1 = new Message();
								m1.arg1 = 1;
								m1.what = 9;
								handler.sendMessage(m1);
							}

						} else {
							int j;
							if (!PELVEDEX.GET_USB_DEVICE_OLD_BL) {

								for (j = 0; j < 64; j++) {
									receivedata[j] = (byte) 0xFF;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 64, 1000);
								ShowLog.d("PELVEDEX", "Sent 11 PELVEDEX. flash test test, ret = " + ret);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 10;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC4;
								receivedata[5] = 0x5A;
								receivedata[6] = (byte) 0xA5;
								receivedata[7] = 1;

								// Without a data flash image fixed end and check values are sent,
								// and every DF chunk below is all 0xFF.
								if (has_df == false) {
									df_end_addr = 0x1FFFF;
									df_check = 0xFF000;
									receivedata[8] = (byte) (df_end_addr >> 16);
									receivedata[9] = (byte) ((df_end_addr >> 8) & 0xFF);
									receivedata[10] = (byte) (df_end_addr & 0xFF);

									receivedata[11] = (byte) (df_check >> 16);
									receivedata[12] = (byte) ((df_check >> 8) & 0xFF);
									receivedata[13] = (byte) (df_check & 0xFF);
								} else {
									receivedata[8] = (byte) (df_end_addr >> 16);
									receivedata[9] = (byte) ((df_end_addr >> 8) & 0xFF);
									receivedata[10] = (byte) (df_end_addr & 0xFF);
									receivedata[11] = (byte) (df_check >> 16);
									receivedata[12] = (byte) ((df_check >> 8) & 0xFF);
									receivedata[13] = (byte) (df_check & 0xFF);
								}

								ShowLog.d("PELVEDEX", " df_end_addr = " + Integer.toHexString(df_end_addr)
										+ " df_check = " + Integer.toHexString(df_check));

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 14, 1000);
								ShowLog.d("PELVEDEX",
										"Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, ret = " + ret);

								for (j = 0; j < 14; j++) {
									ShowLog.d("PELVEDEX",
											"Sent PELVEDEX. flash " + "PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, receivedata  = "
													+ Integer.toHexString(receivedata[j]));
								}

								for (j = 0; j < 37; j++) {
									receivedata[j] = (byte) 0xFF;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 37, 1000);

								for (i = df_start_addr; i < df_end_addr; i += 32) {
									receivedata[0] = 3;
									receivedata[1] = (byte) 0xA3;
									receivedata[2] = 51;
									receivedata[3] = 0;
									receivedata[4] = (byte) 0xC3;

									for (int k = 0; k < 32; k++) {
										if (has_df == false) {
											receivedata[k + 5] = (byte) 0xFF;
										} else {
											if ((i + k) >= df_end_addr) {
												receivedata[k + 5] = (byte) 0x0;
											} else {
												receivedata[k + 5] = data[i + k];
											}
										}
									}

									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
											receivedata, 37, 1000);
									// j carries over from the loop above, so the 50 ms pause comes
									// every 16 chunks counted from that value, on top of 10 ms
									// after every chunk.
									if (j % 16 == 0) {
										Thread.sleep(50);
									}
									j++;

									Message msg = new Message();
									msg.what = 12;
									msg.arg1 = (((i + 32) - df_start_addr) * 100) / (df_end_addr - df_start_addr);
									handler.sendMessage(msg);

									if (ret < 0) {
										ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
										Message msg1 = new Message();
										msg1.what = 9;
										msg1.arg1 = 0;
										handler.sendMessage(msg1);
										return;
									}

									Thread.sleep(10);
								}

								Thread.sleep(50);

								for (j = 0; j < 64; j++) {
									receivedata[j] = (byte) 0xFF;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 64, 1000);
								ShowLog.d("PELVEDEX", "Sent  11 PELVEDEX. ap test test, ret = " + ret);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 10;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC4;
								receivedata[5] = 0x5A;
								receivedata[6] = (byte) 0xA5;
								receivedata[7] = 0x0;

								// When ap_end_addr + 1 is not a multiple of 32, the end sent is
								// rounded up to the next 32-byte boundary plus one more 32-byte
								// block, and the check value grows by 255 for each 0xFF padding
								// byte. Example: ap_end_addr 0x1000 gives remainder 1, a sent end
								// of 0x103F, and 63 padding bytes adding 63 * 255 to ap_check.
								if (((ap_end_addr + 1) % 32) != 0) {
									ShowLog.d("PELVEDEX", "32 no 0 ap_end_addr 32 = " + (ap_end_addr + 32 + 32 - ((ap_end_addr + 1) % 32)));
									ShowLog.d("PELVEDEX", "ap_end_addr = " + (ap_end_addr + 32 + 32 - 1 - ((ap_end_addr + 1) % 32)));

									receivedata[8] = (byte) ((ap_end_addr + 32 + 32 - ((ap_end_addr + 1) % 32)) >> 16);
									receivedata[9] = (byte) (((ap_end_addr + 32 + 32 - ((ap_end_addr + 1) % 32)) >> 8) & 0xFF);
									receivedata[10] = (byte) ((ap_end_addr + 32 + 32 - ((ap_end_addr + 1) % 32)) & 0xFF);

									ShowLog.d("PELVEDEX", "ap_check = " + (ap_check + (64 - ((ap_end_addr + 1) % 32)) * 255));
									receivedata[11] = (byte) ((ap_check + (64 - ((ap_end_addr + 1) % 32)) * 255) >> 16);
									receivedata[12] = (byte) (((ap_check + (64 - ((ap_end_addr + 1) % 32)) * 255) >> 8) & 0xFF);
									receivedata[13] = (byte) ((ap_check + (64 - ((ap_end_addr + 1) % 32)) * 255) & 0xFF);
								} else {
									ShowLog.d("PELVEDEX", "32 0 ap_end_addr  32 = " + (ap_end_addr + 32));
									ShowLog.d("PELVEDEX", "ap_end_addr = " + (ap_end_addr + 32));

									receivedata[8] = (byte) ((ap_end_addr + 32) >> 16);
									receivedata[9] = (byte) (((ap_end_addr + 32) >> 8) & 0xFF);
									receivedata[10] = (byte) ((ap_end_addr + 32) & 0xFF);

									ShowLog.d("PELVEDEX", "ap_check = " + (ap_check + 8160));
									receivedata[11] = (byte) ((ap_check + 8160) >> 16);
									receivedata[12] = (byte) (((ap_check + 8160) >> 8) & 0xFF);
									receivedata[13] = (byte) ((ap_check + 8160) & 0xFF);
								}

								ShowLog.d("PELVEDEX", " ap_end_addr = " + Integer.toHexString(ap_end_addr)
										+ " ap_check = " + Integer.toHexString(ap_check));

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 14, 1000);
								ShowLog.d("PELVEDEX",
										"Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_ENABLE init test test , ret = " + ret);

								for (j = 0; j < 14; j++) {
									ShowLog.d("PELVEDEX",
											"Sent PELVEDEX. AP " + "PELVEDEX_JAVA_CMD_WRITE_ENABLE test test, receivedata  = "
													+ Integer.toHexString(receivedata[j]));
								}

								for (j = 0; j < 37; j++) {
									receivedata[j] = (byte) 0xFF;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 37, 1000);

								tmp_ap_end_addr = ap_end_addr;
								// The field itself is moved 32 bytes past the image so the loop
								// below writes one extra block. tmp_ap_end_addr keeps the real
								// end, bytes beyond it go out as 0xFF, and ap_end_addr stays moved
								// after this method returns.
								ap_end_addr += 32;

								j = 0;
								for (i = ap_start_addr; i < ap_end_addr; i += 32) {
									receivedata[0] = 3;
									receivedata[1] = (byte) 0xA3;
									receivedata[2] = 51;
									receivedata[3] = 0;
									receivedata[4] = (byte) 0xC3;

									for (int k = 0; k < 32; k++) {
										if ((i + k) > tmp_ap_end_addr) {
											receivedata[k + 5] = (byte) 0xFF;
										} else {
											receivedata[k + 5] = data[i + k];
										}
									}

									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
											receivedata, 37, 1000);
									if (j % 16 == 0) {
										Thread.sleep(50);
									}
									j++;

									Message msg = new Message();
									msg.what = 12;
									msg.arg1 = (((i + 32) - ap_start_addr) * 100) / (ap_end_addr - ap_start_addr);
									handler.sendMessage(msg);

									if (ret < 0) {
										ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
										Message msg1 = new Message();
										msg1.what = 9;
										msg1.arg1 = 0;
										handler.sendMessage(msg1);
										return;
									}
									Thread.sleep(2);
								}


							} else {

								ShowLog.d("PELVEDEX", "10   old bl flow");
								ShowLog.d("PELVEDEX", "has_df = " + has_df);
								// A 4-byte bulk write precedes the stream and is followed by a
								// one-second wait; its result is only logged.
								receivedata[0] = (byte) 0xA5;
								receivedata[1] = (byte) 0xF1;
								receivedata[2] = 0x0;
								receivedata[3] = 0x0;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_WRITE,
										receivedata, 4, 1000);
								ShowLog.d("PELVEDEX", "write signature, ret = " + ret);
								Thread.sleep(1000);

								if (has_df == false) {
									df_end_addr = 0x1FFFF;
								}

								ShowLog.d("PELVEDEX", "df_end_addr = 0x" + Integer.toHexString(df_end_addr));
								j = 0;
								// Old bootloaders take one continuous stream of raw 64-byte bulk
								// blocks from ap_start_addr through df_end_addr + 63, covering the
								// AP image, the gap before the DF start and the DF image. Gaps and
								// everything past the images are sent as 0xFF.
								for (i = ap_start_addr; i < (df_end_addr + 64); i += 64) {
									for (int k = 0; k < 64; k++) {
										if (has_df == false) {
											if ((i + k) > ap_end_addr) {
												receivedata[k] = (byte) 0xFF;
											} else {
												receivedata[k] = data[i + k];
											}
										} else {
											if ((i + k) > ap_end_addr && (i + k) < df_start_addr) {
												receivedata[k] = (byte) 0xFF;
											} else if ((i + k) >= df_end_addr) {
												receivedata[k] = (byte) 0xFF;
											} else {
												receivedata[k] = data[i + k];
											}
										}
									}

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_WRITE,
											receivedata, 64, 1200);

									if (j % 16 == 0) {
										Thread.sleep(50);
									}
									j++;

									Message msg = new Message();
									msg.what = 12;
									// Measured over the whole span from ap_start_addr to
									// df_end_addr, because this path writes AP and DF in one pass.
									msg.arg1 = (((i + 64) - ap_start_addr) * 100) / (df_end_addr - ap_start_addr);
									handler.sendMessage(msg);

									// A short write counts as a failure just like a negative
									// return; the block is dumped to stdout before message 9 is
									// sent.
									if (ret < 0 || ret != 64) {
										ShowLog.d("PELVEDEX", "i = 0x" + Integer.toHexString(i));
										System.out.print("12 no sleep " + "PELVEDEX:");
										for (int k = 0; k < 64; k++) {
											System.out.print(Integer.toHexString(PELVEDEX.ByteToInt(receivedata[k])) + ",");
										}
										System.out.print("\n");

										ShowLog.d("PELVEDEX", "no return _WRITE_DATA upgrade error, ret = " + ret);
										Message msg1 = new Message();
										msg1.what = 9;
										msg1.arg1 = 0;
										handler.sendMessage(msg1);
										return;
									}

									Thread.sleep(10);
								}

								Thread.sleep(20);

							}
						}

						// These flags and isGoToPartIII are set before the switch back to AP mode,
						// so they do not depend on whether that switch succeeds.
						upgrade_end = true;
						openPermission = false;
						USBATTACHED = false;

						ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);

						isGoToPartIII = true;
						// Up to 20 attempts while changetoap is false. Old bootloaders get a
						// single finish packet and stop; newer ones repeat the three-step sequence
						// until the op mode reads 0x5A. Twenty failed attempts are only logged,
						// and the interfaces are released regardless.
						for (i = 0; i < 20 && !changetoap; i++) {

							if (PELVEDEX.GET_USB_DEVICE_OLD_BL) {
									receivedata[0] = (byte) 0xAA;
									receivedata[1] = (byte) 0x55;
									receivedata[2] = (byte) 0xA5;
									receivedata[3] = (byte) 0xF1;

									for (int k = 4; k < 64; k++) {
										receivedata[k] = 0;
									}

									System.out.print("PELVEDEX:");
									for (int k = 0; k < 64; k++) {
										System.out.print(Integer.toHexString(PELVEDEX.ByteToInt(receivedata[k])) + ",");
									}
									System.out.print("\n");

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_WRITE,
											receivedata, 64, 1000);
									ShowLog.d("PELVEDEX", "finish, ret = " + ret);
									Thread.sleep(1000);

								break;
							} else {
								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 3;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC4;
								receivedata[5] = 0x5A;
								receivedata[6] = (byte) 0xA5;

								for (int k = 7; k < 64; k++) {
									receivedata[k] = 0;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 7, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_ENABLE, ret = " + ret);

								PELVEDEX.sleep(300);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC1;

								for (int k = 5; k < 64; k++) {
									receivedata[k] = 0;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 5, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_SET_AP_MODE, ret = " + ret);

								PELVEDEX.sleep(100);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 1;
								receivedata[3] = 1;
								receivedata[4] = (byte) 0xC0;

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 5, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);

								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ,
										receivedata, 64, 3000);
								ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);

								if (receivedata[4] == (byte) 0x5A) {
									ShowLog.d("PELVEDEX", "Change to ap mode after write finish, receivedata[4] = "
											+ Integer.toHexString(receivedata[4]) + "  i  =  " + i);
									break;
								}

								ShowLog.d("PELVEDEX", "Change to ap mode after write fail, receivedata[4] = "
										+ Integer.toHexString(receivedata[4]) + "  i = " + i);
							}

						}

						PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);

						if (PELVEDEX.USB_INTERFACE1 != null) {
							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
						}

						PELVEDEX.USB_DEVICE_CONNECTION.close();

						break;
					} else {

						Message m = new Message();
						m.what = 6;
						handler.sendMessage(m);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				ShowLog.d("PELVEDEX", "Exception on upgradeFirmwarePartII()");
				Message mg = new Message();
				mg.what = 14;
				handler.sendMessage(mg);
			}
			// Reached after every pass that had permission, whether it succeeded, failed or threw,
			// so the transfer sequence runs at most once. Only the missing-permission branch
			// loops.
			break;
		}

		// checkPermission reaches 60 only when permission never arrived; every break leaves it
		// below 60.
		if(checkPermission>=60){
			Message mg = new Message();
			mg.what = 13;
			handler.sendMessage(mg);
		}

	}
}
