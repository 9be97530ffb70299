package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Screen for a USB HID firmware upgrade. Views change only through the handler, and USB permission
 * and attach events arrive through mUsbReceiver.
 */
public class UpgradeFirmwareUSBActivity extends Activity {

	Button backButton;
	TextView ictypecontent;
	TextView hexfilenamecontent;
	TextView writemethodcontent;
	TextView apcodestartaddresscontent;
	TextView apcodeendaddresscontent;
	TextView apcodechecksumcontent;
	TextView changetoblmodecontent;
	TextView changetoapmodecontent;
	TextView writedatacontent;
	TextView dfstartaddresscontent;
	TextView dfendaddresscontent;
	TextView dfchecksumcontent;
	TextView icnumcontent;

	TextView apcodestartaddresstitle;
	TextView apcodeendaddresstitle;
	TextView apcodechecksumtitle;
	TextView changetoblmodetitle;
	TextView changetoapmodetitle;
	TextView writedata;
	TextView dfstartaddresstitle;
	TextView dfendaddresstitle;
	TextView dfchecksumtitle;

	ProgressBar writeprogressBar;

	String hexLoc = "";

	String Master_hexLoc = "";
	String Slave_hexLoc = "";

	byte[] tempICType = new byte[64];

	final int ParsingHexFileFail = 0;
	final int SetICTypeContent = 1;
	final int SetHexFileNameContent = 2;
	final int SetWriteMethodContent = 3;
	final int SetParsingContent = 4;
	final int SetChangeToBLModePass = 5;
	final int SetChangeToBLModeFail = 6;
	final int SetChangeToAPModePass = 7;
	final int SetChangeToAPModeFail = 8;

	final int WriteDataStausError = 9;
	final int IcNumMsg = 10;

	final int FWSame = 11;

	final int SetUpgradeFirmwareProgress = 12;
	final int NoControlPermission = 13;
	final int ConnectionException = 14;

	Thread upgradeFirmwareThreadPartII;
	/**
	 * While true, a granted USB permission starts part II on a new thread, after which the
	 * receiver clears it.
	 */
	boolean isGoToPartII = false;

	Thread upgradeFirmwareThreadPartIII;
	/**
	 * Same as isGoToPartII for part III, but only checked when isGoToPartII is false.
	 */
	boolean isGoToPartIII = false;

	boolean changetoap = false;
	boolean has_df = false;

	boolean handle_df = false;

	int exaddr = 0;

	int type_switch_hex = 0;

	int ap_start_addr = 0xffff;
	int df_start_addr = 0x1F000;
	int ap_end_addr = 0;
	int df_end_addr = 0;
	int tmp_ap_end_addr = 0;
	int ap_check = 0;
	int df_check = 0;
	int crc = 0;
	int crc_df = 0;

	int Master_exaddr = 0;

	int Master_ap_start_addr = 0xffff;
	int Master_df_start_addr = 0xffff;
	int Master_ap_end_addr = 0;
	int Master_df_end_addr = 0;
	int Master_ap_check = 0;
	int Master_df_check = 0;
	int Master_crc = 0;
	int Master_ver = -1;

	int Slave_exaddr = 0;

	int Slave_ap_start_addr = 0xffff;
	int Slave_df_start_addr = 0xffff;
	int Slave_ap_end_addr = 0;
	int Slave_df_end_addr = 0;
	int Slave_ap_check = 0;
	int Slave_df_check = 0;
	int Slave_crc = 0;
	int Slave_ver = -1;

	int MCU_Kernel_Ver_6 = 0;

	int MMP_master_system_info_addr = -1;
	int MMP_slave_system_info_addr = -1;
	int MMP_IC_Master_crc = -1;
	int[] MMP_IC_Slave_crc = null;
	int MMP_IC_Master_VER = -1;
	int[] MMP_IC_Slave_VER = null;
	
	byte[] data = null;
	byte[] Master_data = null;
	byte[] Slave_data = null;
	boolean[] Slave_same = null;
	boolean Slave_all_same = true;
	int Master = 0;
	int Slave = 0;

	boolean upgrade_end = false;

	boolean openPermission = false;
	boolean USBATTACHED = false;

	boolean Master_same = false;

	/**
	 * Built during construction on the main thread, so messages run there; worker threads post
	 * these codes to update views. For most codes arg1 picks the target: 0 for a single or merged
	 * image, 1 for master, 2 for slave.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case FWSame:
				ShowLog.d("PELVEDEX", "1111111222 backButton.setEnabled(true)");
				// MMP_IC_Slave_crc and MMP_IC_Slave_VER start null, so they must hold at least one
				// entry before this code is sent with arg1 0 or 2, or the index throws on the main
				// thread.
				if (msg.arg1 == 0) {
					backButton.setEnabled(true);
					AlertDialog.Builder finishDialog = new AlertDialog.Builder(
							UpgradeFirmwareUSBActivity.this);
					finishDialog.setTitle("Info");
					finishDialog
							.setMessage("FW is same "
									+ "master crc : 0x"
									+ Integer
											.toHexString(MMP_IC_Master_crc)
									+ "  master ver : 0x"
									+ Integer.toHexString(MMP_IC_Master_VER)
									+ "  slave crc : 0x"
									+ Integer
											.toHexString(MMP_IC_Slave_crc[0])
									+ "  slave ver : 0x"
									+ Integer.toHexString(MMP_IC_Slave_VER[0]));
					finishDialog.show();
				} else if (msg.arg1 == 1) {
					writemethodcontent
							.setText("master FW is same  "
									+ "crc : 0x"
									+ Integer
											.toHexString(MMP_IC_Master_crc)
									+ "  master ver : 0x"
									+ Integer.toHexString(MMP_IC_Master_VER));
					writemethodcontent
							.setTextColor(0xffff0000);
				} else if (msg.arg1 == 2) {
					writemethodcontent
							.setText("slave FW is same  "
									+ "crc : 0x"
									+ Integer
											.toHexString(MMP_IC_Slave_crc[0])
									+ "  slave ver : 0x"
									+ Integer
											.toHexString(MMP_IC_Slave_VER[0]));
					writemethodcontent
							.setTextColor(0xffff0000);
				}
				break;

			case IcNumMsg:
				// A negative arg1 leaves the text unchanged.
				if (msg.arg1 == 0) {
					ShowLog.d("PELVEDEX", "icnumcontent Master");

					icnumcontent.setText("Master");
				}
				else if(msg.arg1 > 0){
					ShowLog.d("PELVEDEX", "icnumcontent Slave" + msg.arg1);
					
					icnumcontent.setText("Slave" + " " + msg.arg1);
				}
				break;

			case WriteDataStausError:
				// Colours are ARGB: 0xffff0000 is opaque red and 0xffffff00 opaque yellow.
				writedata.setTextColor(0xffff0000);
				// arg1 0 is a general failure and 1 a CRC mismatch; any other value keeps the old
				// text but still turns it red.
				if (msg.arg1 == 0) {
					writedatacontent.setText("Fail");
				} else if (msg.arg1 == 1) {
					writedatacontent.setText("CRC ERROR Fail");
				}
				writedatacontent.setTextColor(0xffff0000);

				ShowLog.d("PELVEDEX", "44444 backButton.setEnabled(true)");

				backButton.setEnabled(true);

				break;
			case SetChangeToAPModeFail:

				// Both AP-mode outcomes re-enable the back button; the BL-mode cases below leave
				// it as it is.
				changetoapmodetitle.setTextColor(0xffff0000);

				changetoapmodecontent.setText("Fail");
				changetoapmodecontent.setTextColor(0xffff0000);

				ShowLog.d("PELVEDEX", "333333333 backButton.setEnabled(true)");
				backButton.setEnabled(true);

				break;
			case SetChangeToAPModePass:

				changetoapmodecontent.setText("Pass");
				changetoapmodecontent.setTextColor(0xffffff00);

				changetoapmodetitle.setTextColor(0xffffff00);

				ShowLog.d("PELVEDEX", "22222222 backButton.setEnabled(true)");

				backButton.setEnabled(true);

				break;
			case SetChangeToBLModeFail:

				changetoblmodetitle.setTextColor(0xffff0000);

				changetoblmodecontent.setText("Fail");
				changetoblmodecontent.setTextColor(0xffff0000);

				break;

			case SetChangeToBLModePass:

				changetoblmodecontent.setText("Pass");
				changetoblmodecontent.setTextColor(0xffffff00);

				changetoblmodetitle.setTextColor(0xffffff00);
				break;
			case SetICTypeContent:

				// Looks up a name by the two type bytes; any failure, such as an index outside the
				// table, falls back to hex text.
				try {
					ictypecontent
							.setText(PELVEDEX.ic[PELVEDEX
									.ByteToInt(tempICType[0])][PELVEDEX
									.ByteToInt(tempICType[1])]);
				} catch (Exception e) {
					e.printStackTrace();
					// Byte 1 comes first and toHexString does not pad, so bytes {0x0A, 0x03} show
					// "3a" and {0x05, 0x13} show "135".
					ictypecontent.setText(Integer
							.toHexString(PELVEDEX.ByteToInt(tempICType[1]))
							+ Integer.toHexString(PELVEDEX
									.ByteToInt(tempICType[0])));
				}
				break;

			case SetHexFileNameContent:

				if (msg.arg1 == 0) {
					hexfilenamecontent.setText(hexLoc);
				} else if (msg.arg1 == 1) {
					// With a merged image, master and slave both show the one shared file.
					if (PELVEDEX.MASTER_SLAVE_MERGE) {
						hexfilenamecontent.setText(hexLoc);
					} else {
						hexfilenamecontent.setText(Master_hexLoc);
					}
				} else if (msg.arg1 == 2) {
					if (PELVEDEX.MASTER_SLAVE_MERGE) {
						hexfilenamecontent.setText(hexLoc);
					} else {
						hexfilenamecontent.setText(Slave_hexLoc);
					}
				}

				break;

			case SetWriteMethodContent:
				writemethodcontent.setText("General write method");
				break;

			case SetParsingContent:
				if (msg.arg1 == 0) {
					apcodestartaddresscontent.setText("0x"
							+ Integer.toHexString(ap_start_addr));
					apcodeendaddresscontent.setText("0x"
							+ Integer.toHexString(ap_end_addr));
					// For these products the checksum fields show the CRC values; otherwise they
					// show the plain checksums.
					if (PELVEDEX.PID == 0xFF50
							|| PELVEDEX.PID == 0xFF51
							|| PELVEDEX.ic_2510) {
						apcodechecksumcontent.setText("0x"
								+ Integer.toHexString(crc));
					} else {
						apcodechecksumcontent.setText("0x"
								+ Integer.toHexString(ap_check));
					}

					dfstartaddresscontent.setText("0x"
							+ Integer.toHexString(df_start_addr));
					dfendaddresscontent.setText("0x"
							+ Integer.toHexString(df_end_addr));
					if (PELVEDEX.PID == 0xFF50
							|| PELVEDEX.PID == 0xFF51
							|| PELVEDEX.ic_2510) {
						dfchecksumcontent.setText("0x"
								+ Integer.toHexString(crc_df));
					} else {
						dfchecksumcontent.setText("0x"
								+ Integer.toHexString(df_check));
					}
				} else if (msg.arg1 == 1) {
					apcodestartaddresscontent.setText("0x"
							+ Integer.toHexString(Master_ap_start_addr));
					apcodeendaddresscontent.setText("0x"
							+ Integer.toHexString(Master_ap_end_addr));
					apcodechecksumcontent.setText("0x"
							+ Integer.toHexString(Master_crc));
					dfstartaddresscontent.setText("0x"
							+ Integer.toHexString(Master_df_start_addr));
					dfendaddresscontent.setText("0x"
							+ Integer.toHexString(Master_df_end_addr));
					dfchecksumcontent.setText("0x"
							+ Integer.toHexString(Master_df_check));
				} else if (msg.arg1 == 2) {
					apcodestartaddresscontent.setText("0x"
							+ Integer.toHexString(Slave_ap_start_addr));
					apcodeendaddresscontent.setText("0x"
							+ Integer.toHexString(Slave_ap_end_addr));
					apcodechecksumcontent.setText("0x"
							+ Integer.toHexString(Slave_crc));
					dfstartaddresscontent.setText("0x"
							+ Integer.toHexString(Slave_df_start_addr));
					dfendaddresscontent.setText("0x"
							+ Integer.toHexString(Slave_df_end_addr));
					dfchecksumcontent.setText("0x"
							+ Integer.toHexString(Slave_df_check));
				}
				break;

			case ParsingHexFileFail:

				apcodestartaddresstitle.setTextColor(0xffff0000);
				apcodestartaddresscontent.setTextColor(0xffff0000);
				apcodeendaddresstitle.setTextColor(0xffff0000);
				apcodeendaddresscontent.setTextColor(0xffff0000);
				apcodechecksumtitle.setTextColor(0xffff0000);
				apcodechecksumcontent.setTextColor(0xffff0000);

				dfstartaddresstitle.setTextColor(0xffff0000);
				dfstartaddresscontent.setTextColor(0xffff0000);
				dfendaddresstitle.setTextColor(0xffff0000);
				dfendaddresscontent.setTextColor(0xffff0000);
				dfchecksumtitle.setTextColor(0xffff0000);
				dfchecksumcontent.setTextColor(0xffff0000);

				ShowLog.d("PELVEDEX", "1111111backButton.setEnabled(true)");
				backButton.setEnabled(true);

				AlertDialog.Builder parsingDialog = new AlertDialog.Builder(
						UpgradeFirmwareUSBActivity.this);
				parsingDialog.setTitle("Info");
				parsingDialog.setMessage("Parsing hex file error");

				parsingDialog.show();
				break;

			case SetUpgradeFirmwareProgress:

				writeprogressBar.setProgress(msg.arg1);

				break;

			case NoControlPermission:
				ShowLog.d("PELVEDEX", "55555 backButton.setEnabled(true)");

				backButton.setEnabled(true);

				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						UpgradeFirmwareUSBActivity.this);
				errorDialog.setTitle("Info");
				errorDialog.setMessage("No control permission");

				errorDialog.show();

				break;
			case ConnectionException:
				ShowLog.d("PELVEDEX", "6666666 backButton.setEnabled(true)");

				backButton.setEnabled(true);

				AlertDialog.Builder connectionDialog = new AlertDialog.Builder(
						UpgradeFirmwareUSBActivity.this);
				connectionDialog.setTitle("Info");
				connectionDialog.setMessage("Usb_Hid connection exception");

				connectionDialog.show();

				break;
			}
		}
	};

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			ShowLog.d("PELVEDEX",
					"upgrade BroadcastReceiver mUsbReceiver");

			try {
				String action = intent.getAction();

				if ("com.pelvedex.touchutility.USB_PERMISSION".equals(action)) {
					// Set for every permission reply, granted or denied.
					openPermission = true;

					// This locks the receiver object, not the activity. A granted permission
					// starts the pending stage; part II wins if both flags are set, and each flag
					// is cleared after its thread starts so a repeated broadcast cannot start that
					// stage again.
					synchronized (this) {
						UsbDevice usbDevice = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // user granted the permission

							if (usbDevice != null) {
								ShowLog.d("PELVEDEX",
										"Select open permission on upgrade firmware at UpgradeFirmwareUSBActivity");

								if (isGoToPartII) {
									ShowLog.d("PELVEDEX", "upgrade Go to partII at usb receiver");
									upgradeFirmwareThreadPartII = new Thread(
											new Runnable() {
												public void run() {
													upgradeFirmwarePartII();
												}
											});

									upgradeFirmwareThreadPartII.start();
									isGoToPartII = false;
								} else if (isGoToPartIII) {
									ShowLog.d("PELVEDEX", "Go to partIII");
									upgradeFirmwareThreadPartIII = new Thread(
											new Runnable() {
												public void run() {
													upgradeFirmwarePartIII();
												}
											});

									upgradeFirmwareThreadPartIII.start();
									isGoToPartIII = false;
								}

							}

						} else {
							// the user denied the permission
							ShowLog.d(
									"PELVEDEX",
									"7777777 Select cancel permission on upgrade firmware at UpgradeFirmwareUSBActivity");
						}

					}

				} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED
						.equals(action)) {
					synchronized (this) {
						// With no device extra this throws NullPointerException, which the outer
						// catch only logs.
						UsbDevice usbDevice = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (usbDevice.getVendorId() == PELVEDEX.VID) {
							USBATTACHED = true;

							ShowLog.d("PELVEDEX", "Usb_Hid device be attach at UpgradeFirmwareUSBActivity");
							// Written both ways so an earlier attach cannot leave the flag set for
							// a device outside these three product IDs.
							if (usbDevice.getProductId() == PELVEDEX.OLD_BL_PID || usbDevice.getProductId() == PELVEDEX.MMP_BL_PID || usbDevice.getProductId() == PELVEDEX.MMP_BL_PID_2) {
								ShowLog.d("PELVEDEX", "Usb_Hid device be attach, pid is BL_PID");
								PELVEDEX.GET_USB_DEVICE_OLD_BL = true;
							}else{
								PELVEDEX.GET_USB_DEVICE_OLD_BL = false;
							}
							// This checks the stored PELVEDEX.PID, not this device's product ID, and
							// only ever sets the flag, never clears it.
							if(PELVEDEX.PID == 0xFF50 || PELVEDEX.PID == 0xFF51){
								PELVEDEX.ic_2510 = true;								
							}
								
						}
					}

				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED
						.equals(action)) {
					synchronized (this) {
						UsbDevice usbDevice = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (usbDevice.getVendorId() == PELVEDEX.VID) {
							ShowLog.d("PELVEDEX", "Usb_Hid device detach at UpgradeFirmwareUSBActivity");
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				ShowLog.d("PELVEDEX","Exception on mUsbReceiver.onReceive");
			}

		}

	};

}
