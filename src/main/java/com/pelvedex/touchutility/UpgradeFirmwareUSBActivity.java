/*
 * Runs a touch-controller firmware upgrade in up to three worker-thread phases that share one USB
 * connection held in PELVEDEX statics and one 256-byte frame buffer. upgradeFirmwarePartI opens
 * the device, probes whether it answers the MMP command set, reads the IC's current versions and
 * CRCs, and parses Intel HEX records (plus extra record types 0xac and 0xba) into 256 KiB
 * address-indexed images. It then switches the device toward boot-loader mode and starts or defers
 * part II, or writes the slaves itself. upgradeFirmwarePartII writes the master or non-MMP image
 * in fixed-size blocks with CRC or byte-sum checks, and upgradeFirmwarePartIII re-reads versions,
 * writes slaves that still differ and reports the final mode. A phase that hands over by flag sets
 * isGoToPartII or isGoToPartIII, and mUsbReceiver starts that phase on a new thread when the next
 * permission grant arrives, so each exchange in the buffer must finish before the next frame is
 * built.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Activity that upgrades touch-controller firmware over a USB HID connection. Progress, results
 * and errors are reported to the UI by posting Messages with numeric what codes to handler, and
 * views change only through it. USB permission and attach events arrive through mUsbReceiver.
 */
public class UpgradeFirmwareUSBActivity extends Activity {
	//-------------------------------------------   variable  -------------------------------------------//
    TextView ictypecontent;
    /**
     * icnumcontent shows which chip is being written: "Master" for IcNumMsg with arg1 0, "Slave n"
     * for arg1 n.
     */
    TextView icnum, icnumcontent;
    TextView hexfilenamecontent;
    TextView writemethodcontent;
    TextView changetoblmodetitle, changetoblmodecontent;
    TextView apcodeendaddresstitle, apcodeendaddresscontent;
    TextView apcodestartaddresstitle, apcodestartaddresscontent;
    TextView apcodechecksumtitle, apcodechecksumcontent;
    TextView dfstartaddresstitle, dfstartaddresscontent;
    TextView dfendaddresstitle, dfendaddresscontent;
    TextView dfchecksumtitle, dfchecksumcontent;
    TextView changetoapmodetitle, changetoapmodecontent;
    /**
     * writedata is only the title; the handler turns it red together with writedatacontent when a
     * block write or a CRC check fails.
     */
    TextView writedata, writedatacontent;
    ProgressBar writeprogressBar;
    Button backButton;
    /**
     * Path from the "Firmware" extra, read in part I; it holds the single image for the non-MMP
     * flow and the combined master/slave image when PELVEDEX.MASTER_SLAVE_MERGE is set.
     */
    String hexLoc = "";
    /**
     * Filled from the "Master_Firmware" extra only when MASTER_SLAVE_MERGE is false; otherwise it
     * keeps the empty string and the handler shows hexLoc instead.
     */
    String Master_hexLoc = "";
    /**
     * Filled from the "Slave_Firmware" extra only when MASTER_SLAVE_MERGE is false; same fallback
     * as Master_hexLoc.
     */
    String Slave_hexLoc = "";
    /**
     * Frames are sent as 64 bytes. This one buffer is used for every command and every response. Each command rebuilds its
     * header because the previous read may have overwritten it. Its 256 bytes hold the largest
     * read of 0xff bytes.
     */
    byte[] receivedata=new byte[256];
    byte[] tempICType = new byte[64];
    /**
     * This holds the result of the last transfer or busy check, -1 before any result is stored.
     * Most results are only logged.
     */
    int ret = -1;


    Bundle bundle;
    /**
     * Built in onCreate with the permission action and the attach and detach actions, then handed
     * to registerReceiver.
     */
    IntentFilter filter;
    /**
     * Each phase runs on its own Thread; the references are only assigned and started, the
     * activity never waits on them.
     */
    Thread upgradeFirmwareThreadPartI, upgradeFirmwareThreadPartII, upgradeFirmwareThreadPartIII;

	/**
	 * While isGoToPartII is true, a granted USB permission starts part II on a new thread, after
	 * which the receiver clears it. isGoToPartIII does the same for part III, but is only checked
	 * when isGoToPartII is false.
	 */
    boolean isGoToPartII, isGoToPartIII, changetoap;


    /**
     * has_df is set while parsing the single image whenever a data byte lies at or above
     * df_start_addr; part II then writes those bytes, or sends only 0xFF when it stays false.
     */
    boolean has_df, handle_df;
	/**
	 * len, addr and type describe the hex record under parse and are shared by every parse loop;
	 * len must survive to the for-update because the next record's offset is computed from it.
	 * exaddr holds the upper 16 address bits from the last type-4 record, and type_switch_hex the
	 * target chosen by the last 0xba record.
	 */
	int len, addr, type, exaddr = 0, type_switch_hex;
    /**
     * CRC-16 of the single image's AP range, computed after parsing; the 0xff50/0xff51/ic_2510
     * flow in part II sends it in the AP enable frame and compares it with the device's checksum.
     */
    int crc;
    /**
     * CRC-16 of the single image's DF range, starting two bytes after df_start_addr; sent and
     * compared like crc in the DF half of part II.
     */
    int crc_df;
    int Master_type;
    int Master_addr;
    /**
     * CRC-16 of the master image's AP range; compared with MMP_IC_Master_crc to decide whether the
     * master needs writing and sent in part II's setup frame.
     */
    int Master_crc;
    int Slave_type;
    int Slave_addr;
    /**
     * CRC-16 of the slave image's AP range; every slave slot is compared against it and it is sent
     * in each slave's setup frame and CRC read-back check.
     */
    int Slave_crc;
    int Slave_len;
    int Master_len;

    /**
     * Slave slot count read from the device: byte 11 of the MMP info read, with 0 and 0xFF
     * replaced by 10, later re-read from byte 5 of a 6-byte status before slaves are written. It
     * sizes MMP_IC_Slave_crc, MMP_IC_Slave_VER and Slave_same.
     */
    int MCU_Kernel_Ver_6;


    /**
     * Image of the single hex file indexed by absolute address; 256 * 1024 bytes holds addresses 0
     * to 0x3FFFF, and a record beyond that throws during parsing, which is reported as a parse
     * failure.
     */
    byte[] data;
    /**
     * Master and slave images use the same addressing as data; each stays null when its side is
     * not parsed, and the compare step checks for null before reading version bytes.
     */
    byte[] Master_data;
    byte[] Slave_data;
    /**
     * One entry per slave slot: true when that slot's version and CRC reported by the device equal
     * the slave image's, so the write loops skip it.
     */
    boolean[] Slave_same;

    /**
     * Values of the "Master_Upgrade" and "Slave_Upgrade" extras; 1 turns on
     * PELVEDEX.UPGRADE_MASTER or UPGRADE_SLAVE, anything else turns it off.
     */
    int Master , Slave;
    /**
     * Set once a write sequence finishes; until then onBackPressed only shows a toast instead of
     * finishing.
     */
    boolean upgrade_end;
    boolean openPermission;
    boolean USBATTACHED;
    /**
     * Set when the device's master CRC and version both equal the master image's; it is only ever
     * set to true in this class.
     */
    boolean Master_same;


	/**
	 * The what codes handleMessage switches on. Senders mostly use the bare numbers (what = 5 is
	 * SetChangeToBLModePass, 9 WriteDataStausError, 12 SetUpgradeFirmwareProgress), so a
	 * renumbering here has to be matched at every send.
	 */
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


	/**
	 * Starts high so the first data record's address replaces it through the minimum taken while
	 * parsing.
	 */
	int ap_start_addr = 0xffff;
	int df_start_addr = 0x1F000;
	/**
	 * ap_end_addr is inclusive (last AP byte), df_end_addr is exclusive (one past the last DF
	 * byte); a 16-byte record at 0x7FF0 gives ap_end_addr 0x7FFF, one at 0xF000 gives df_end_addr
	 * 0xF010.
	 */
	int ap_end_addr = 0;
	int df_end_addr = 0;
	/**
	 * Copy of ap_end_addr taken in part II before the end is moved for padding, so the block loops
	 * can tell image bytes from 0xFF fill.
	 */
	int tmp_ap_end_addr = 0;
	/**
	 * Plain sums of the AP and DF data bytes, not CRCs; the non-0xff50/0xff51 flow in part II
	 * sends them in its enable frames.
	 */
	int ap_check = 0;
	int df_check = 0;

	/**
	 * Upper 16 address bits from the last type-4 record seen for the master image.
	 */
	int Master_exaddr = 0;

	/**
	 * Master and slave DF starts are 0xffff, so for those images bytes at or above 0xffff are
	 * summed as DF and AP ends are clipped below it.
	 */
	int Master_ap_start_addr = 0xffff;
	int Master_df_start_addr = 0xffff;
	int Master_ap_end_addr = 0;
	int Master_df_end_addr = 0;
	int Master_ap_check = 0;
	int Master_df_check = 0;
	/**
	 * -1 until read from the master image's system-info block in part I.
	 */
	int Master_ver = -1;

	/**
	 * Upper 16 address bits from the last type-4 record seen for the slave image.
	 */
	int Slave_exaddr = 0;

	int Slave_ap_start_addr = 0xffff;
	int Slave_df_start_addr = 0xffff;
	int Slave_ap_end_addr = 0;
	int Slave_df_end_addr = 0;
	int Slave_ap_check = 0;
	int Slave_df_check = 0;
	/**
	 * -1 until read from the slave image's system-info block in part I.
	 */
	int Slave_ver = -1;


	/**
	 * Image offsets of the system-info blocks, built from 0xac records; the version is read at
	 * +0x10 onward. They stay -1 when no 0xac record is parsed.
	 */
	int MMP_master_system_info_addr = -1;
	int MMP_slave_system_info_addr = -1;
	/**
	 * Values reported by the device, not by the file: master CRC and version from the MMP info
	 * read, and per-slot slave version and CRC from the slave table read.
	 */
	int MMP_IC_Master_crc = -1;
	int[] MMP_IC_Slave_crc = null;
	int MMP_IC_Master_VER = -1;
	int[] MMP_IC_Slave_VER = null;
	
	/**
	 * Starts true and is cleared by any slave slot that differs; part III sets it back to true
	 * before comparing again.
	 */
	boolean Slave_all_same = true;


	/**
	 * Handler() without a Looper binds to the creating thread's Looper; this field is initialised
	 * while the activity is built on the main thread, so handleMessage runs there and may touch
	 * views, while the phase threads only call sendMessage.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case FWSame:
				ShowLog.d("PELVEDEX", "1111111222 backButton.setEnabled(true)");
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
					// Shown in red in the write-method line instead of a dialog, because the other
					// side is still being written.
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

			// arg1 0 names the master, arg1 n greater than 0 names slave n; negative values leave
			// the text unchanged.
			case IcNumMsg:
				if (msg.arg1 == 0) {
					ShowLog.d("PELVEDEX", "icnumcontent Master");

					icnumcontent.setText("Master");
				}
				else if(msg.arg1 > 0){
					ShowLog.d("PELVEDEX", "icnumcontent Slave" + msg.arg1);
					
					icnumcontent.setText("Slave" + " " + msg.arg1);
				}
				break;

			// arg1 0 is a failed block transfer, 1 a CRC or checksum mismatch; both end the
			// upgrade, so backButton is enabled.
			case WriteDataStausError:
				writedata.setTextColor(0xffff0000);
				if (msg.arg1 == 0) {
					writedatacontent.setText("Fail");
				} else if (msg.arg1 == 1) {
					writedatacontent.setText("CRC ERROR Fail");
				}
				writedatacontent.setTextColor(0xffff0000);

				ShowLog.d("PELVEDEX", "44444 backButton.setEnabled(true)");

				backButton.setEnabled(true);

				break;
			// Both AP-mode results end the upgrade and enable backButton; the BL-mode results
			// below only recolour text because writing follows them.
			case SetChangeToAPModeFail:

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
			// Looks the two IC type bytes up in the PELVEDEX.ic table, first byte as row, second
			// as column.
			case SetICTypeContent:

				try {
					ictypecontent
							.setText(PELVEDEX.ic[PELVEDEX
									.ByteToInt(tempICType[0])][PELVEDEX
									.ByteToInt(tempICType[1])]);
				} catch (Exception e) {
					e.printStackTrace();
					// If the lookup throws, shows the bytes in hex, second byte first without zero
					// padding: bytes {0x10, 0x25} show "2510", bytes {0x05, 0x01} show "15".
					ictypecontent.setText(Integer
							.toHexString(PELVEDEX.ByteToInt(tempICType[1]))
							+ Integer.toHexString(PELVEDEX
									.ByteToInt(tempICType[0])));
				}
				break;

			// arg1 0 names the single-file flow, 1 the master and 2 the slave; with
			// MASTER_SLAVE_MERGE both 1 and 2 show the combined file.
			case SetHexFileNameContent:

				if (msg.arg1 == 0) {
					hexfilenamecontent.setText(hexLoc);
				} else if (msg.arg1 == 1) {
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

			// arg1 selects which parse results to show: 0 single image, 1 master, 2 slave.
			case SetParsingContent:
				if (msg.arg1 == 0) {
					apcodestartaddresscontent.setText("0x"
							+ Integer.toHexString(ap_start_addr));
					apcodeendaddresscontent.setText("0x"
							+ Integer.toHexString(ap_end_addr));
					// For PIDs 0xff50/0xff51 or ic_2510 the CRCs are shown because that flow
					// verifies CRCs; other single-image devices get the byte sums sent in their
					// enable frames.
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

			// Sent when a parse leaves ret at -1; all address and checksum rows turn red and a
			// dialog is shown.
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

			// arg1 is the percentage computed by the write loop that sent it.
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
			// Sent from the catch blocks of all three phases, including for a null connection from
			// openDevice.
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

	/**
	 * Registered in onCreate. Its permission branch is the only place a deferred part II or part
	 * III is started.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			ShowLog.d("PELVEDEX",
					"upgrade BroadcastReceiver mUsbReceiver");

			try {
				String action = intent.getAction();

				// The action string must equal the one in onCreate's filter and in
				// checkAndSetUsbDevicePermission's PendingIntent, or grants never arrive here.
				if ("com.pelvedex.touchutility.USB_PERMISSION".equals(action)) {
					openPermission = true;

					// Locks the receiver object itself; onReceive runs on the main thread.
					synchronized (this) {
						UsbDevice usbDevice = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // user granted the permission

							if (usbDevice != null) {
								ShowLog.d("PELVEDEX",
										"Select open permission on upgrade firmware at UpgradeFirmwareUSBActivity");

								// Part II has priority: part III is considered only when no part
								// II is pending.
								if (isGoToPartII) {
									ShowLog.d("PELVEDEX", "upgrade Go to partII at usb receiver");
									upgradeFirmwareThreadPartII = new Thread(
											new Runnable() {
												public void run() {
													upgradeFirmwarePartII();
												}
											});

									upgradeFirmwareThreadPartII.start();
									// Cleared right after the start so a second grant does not
									// start part II twice.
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
									// Cleared for the same reason; part II sets it again after
									// each successful master or image write.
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
					// A null extra device throws in the VID check below and ends in the catch at
					// the bottom of onReceive.
					synchronized (this) {
						UsbDevice usbDevice = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (usbDevice.getVendorId() == PELVEDEX.VID) {
							USBATTACHED = true;

							ShowLog.d("PELVEDEX", "Usb_Hid device be attach at UpgradeFirmwareUSBActivity");
							// Re-evaluated on each attach, so the old-BL flag follows the product
							// ID the device enumerates with, which decides how checkbusy and part
							// II talk to it.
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

						// Detach only logs; no phase is stopped or flagged here.
						if (usbDevice.getVendorId() == PELVEDEX.VID) {
							ShowLog.d("PELVEDEX", "Usb_Hid device detach at UpgradeFirmwareUSBActivity");
						}
					}

				}
			} catch (Exception e) {
				// Any exception is swallowed after logging so a malformed broadcast cannot take
				// the activity down.
				e.printStackTrace();
				ShowLog.d("PELVEDEX","Exception on mUsbReceiver.onReceive");
			}

		}

	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgradefirmwareforusbhidactivity);
		// Keeps the display on for the whole upgrade, which can take minutes of sleeps and block
		// writes.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		ictypecontent=(TextView)findViewById(R.id.ictypecontent);
		writemethodcontent=(TextView)findViewById(R.id.writemethodcontent);
		hexfilenamecontent=(TextView)findViewById(R.id.hexfilenamecontent);
		
		apcodestartaddresstitle=(TextView)findViewById(R.id.apcodestartaddresstitle);
		apcodestartaddresscontent=(TextView)findViewById(R.id.apcodestartaddresscontent);
		apcodeendaddresstitle=(TextView)findViewById(R.id.apcodeendaddresstitle);
		apcodeendaddresscontent=(TextView)findViewById(R.id.apcodeendaddresscontent);
		apcodechecksumtitle=(TextView)findViewById(R.id.apcodechecksumtitle);
		apcodechecksumcontent=(TextView)findViewById(R.id.apcodechecksumcontent);
		
		dfstartaddresstitle=(TextView)findViewById(R.id.dfstartaddresstitle);
		dfstartaddresscontent=(TextView)findViewById(R.id.dfstartaddresscontent);
		dfendaddresstitle=(TextView)findViewById(R.id.dfendaddresstitle);
		dfendaddresscontent=(TextView)findViewById(R.id.dfendaddresscontent);
		dfchecksumtitle=(TextView)findViewById(R.id.dfchecksumtitle);
		dfchecksumcontent=(TextView)findViewById(R.id.dfchecksumcontent);
		
		changetoblmodetitle=(TextView)findViewById(R.id.changetoblmodetitle);
		changetoblmodecontent=(TextView)findViewById(R.id.changetoblmodecontent);
		changetoapmodetitle=(TextView)findViewById(R.id.changetoapmodetitle);
		changetoapmodecontent=(TextView)findViewById(R.id.changetoapmodecontent);
		
		writedata=(TextView)findViewById(R.id.writedata);
		writedatacontent=(TextView)findViewById(R.id.writedatacontent);
		icnum=(TextView)findViewById(R.id.icnum);
		icnumcontent=(TextView)findViewById(R.id.icnumcontent);

		writeprogressBar=(ProgressBar)findViewById(R.id.writeprogressBar);

		backButton=(Button)findViewById(R.id.upfwbackbutton);
		// Disabled until the handler reaches a terminal message (same firmware, write error, AP
		// pass or fail, parse failure, no permission, exception).
		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The receiver is unregistered here, just before finishing through this button.
				unregisterReceiver(mUsbReceiver);

				finish();
			}
		});
		filter = new IntentFilter();
		filter.addAction("com.pelvedex.touchutility.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		ShowLog.d("PELVEDEX","11111111111111111111111111  registerReceiver");	
		registerReceiver(mUsbReceiver, filter);
		ShowLog.d("PELVEDEX","222222222222222222222222222");
		
		
		upgradeFirmwareThreadPartI=new Thread(new Runnable(){
			@Override
			public void run() {
					upgradeFirmwarePartI();

			}});
		upgradeFirmwareThreadPartI.start();
		
		
	}// end of onCreate


	public void upgradeFirmwarePartI(){
		// GET_USB_DEVICE and USB_DEVICE come from earlier device discovery such as
		// checkAndSetUsbDevicePermission; without them this only logs and no message reaches the
		// handler.
		if(PELVEDEX.GET_USB_DEVICE) {
			if(PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE)) {
				try{
					// claimInterface with force true detaches any kernel driver bound to the
					// interface so this app's transfers reach the device.
					PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
					PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0,true);
					if(PELVEDEX.USB_INTERFACE1 != null) {
						PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1,true);
					}

					// A device that already enumerated with a boot-loader PID is shown as BL-mode
					// pass at once (what 5).
					if(PELVEDEX.GET_USB_DEVICE_OLD_BL){
						Message m = new Message();
						m.what = 5;
						handler.sendMessage(m);
					}

					// The probe runs up to 3 times only when MANUL_SUPPORT_MMP is set; with it off
					// the loop body never runs and SUPPORT_MMP keeps its previous value.
					for(int kk=0; kk<(PELVEDEX.MANUL_SUPPORT_MMP ? 3 : 0); kk++){
						// Frame layout used by all commands here: byte 0 is report ID 3, byte 1
						// the command (0x88, 0x66 or 0xA3), followed by length and argument bytes.
						receivedata[0] = 0x3;
						receivedata[1] = (byte)0x88;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0;
						receivedata[5] = 0;
						// HID class request: bmRequestType 0x21 (class, interface, host to
						// device), bRequest 9 SET_REPORT, wValue 0x0203 meaning output report ID
						// 3; the frame is always 64 bytes even when fewer are set.
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);
						// 0xFF is preset in byte 0 so that a reply leaving it 0xFF is read as no
						// MMP support below.
						receivedata[0] = (byte)0xFF;
						// bRequest 1 with bmRequestType 0xa1 is GET_REPORT for input report 3; old
						// boot-loader devices are read a full 64 bytes, others 1 byte.
						if(PELVEDEX.GET_USB_DEVICE_OLD_BL) {
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 64, 1000);
						}
						else {
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 1, 1000);
						}
						ShowLog.d("PELVEDEX","busy status = "+receivedata[0]+"   ret = "+ret);

						// A failed read is retried after 10 ms; the SUPPORT_MMP decision is only
						// made after a successful read, which then ends the loop.
						if(ret < 0) {
							ShowLog.d("PELVEDEX", "Read Device mode error    ret = " + ret);
							PELVEDEX.sleep(10);
							continue;
						}
						if(receivedata[0] == (byte)0xFF){
							ShowLog.d("PELVEDEX","not SUPPORT_MMP ");
							PELVEDEX.SUPPORT_MMP = false;
						}
						else {
							ShowLog.d("PELVEDEX","SUPPORT_MMP ");
							PELVEDEX.SUPPORT_MMP = PELVEDEX.MANUL_SUPPORT_MMP;
						}
						break;
					}

					if(PELVEDEX.SUPPORT_MMP){
						// Second probe, up to 3 tries: a 5-byte SET_REPORT followed by a 64-byte
						// bulk read from USB_ENDPOINT_READ, each with a 500 ms timeout.
						for(int kk=0; kk<3; kk++) {
							receivedata[0] = 0x3;
							receivedata[1] = (byte)0xA3;
							receivedata[2] = 0x1;
							receivedata[3] = 5;
							receivedata[4] = 0x61;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 5, 500);
							if(ret >= 0) {
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 500);
								if(ret >= 0) {

									// && binds tighter than ||, so MMP stays on when bytes 4 and 5
									// are both 0, or when either is 255; any other reply turns it
									// off.
									if((PELVEDEX.ByteToInt(receivedata[4]) == 0) && (PELVEDEX.ByteToInt(receivedata[5]) == 0) ||
											(PELVEDEX.ByteToInt(receivedata[4]) == 255) || (PELVEDEX.ByteToInt(receivedata[5]) == 255)){
										PELVEDEX.SUPPORT_MMP = true;
									}
									else {
										PELVEDEX.SUPPORT_MMP = false;
									}
									ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
									PELVEDEX.sleep(5);
									break;
								}
							}
						}
						// If every try failed, ret is still negative and MMP support is assumed.
						if(ret < 0) {
							PELVEDEX.SUPPORT_MMP = true;
						}
					}
					ShowLog.d("PELVEDEX","SUPPORT_MMP "+PELVEDEX.SUPPORT_MMP);

					// MMP info sequence: select page 0, read the info block, select page 5, read
					// the slave table, select page 0 again; checkbusy runs between steps.
					if(PELVEDEX.SUPPORT_MMP) {
						// checkbusy returns 0 or -1; the result is only logged and the sequence
						// continues either way.
						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

						// 0x66 frames carry their payload from index 6 with its byte count in byte
						// 2; here one byte, page 0.
						receivedata[0] = 0x3;
						receivedata[1] = 0x66;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0;
						receivedata[5] = 0;
						receivedata[6] = 0;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);

						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

						receivedata[0] = 0x3;
						receivedata[1] = (byte)0x88;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0x2;
						receivedata[5] = 0;
						// Asks for the info block, then reads up to 0xff bytes into the 256-byte
						// buffer.
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);
						receivedata[0] = (byte)0xFF;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 0xff, 1000);

						ShowLog.d("PELVEDEX","busy status = "+receivedata[0]+"   ret = "+ret);

						receivedata[0] = 0x3;
						receivedata[1] = 0x66;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0;
						receivedata[5] = 0;
						receivedata[6] = 0;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);

						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

						// Up to 3 more tries with 200 ms timeouts; a failed read waits 10 ms, the
						// first successful one leaves the info block in receivedata.
						for(int kk=0; kk<3; kk++) {
							receivedata[0] = 0x3;
							receivedata[1] = (byte)0x88;
							receivedata[2] = (byte)0xFF;
							receivedata[3] = 0;
							receivedata[4] = 0;
							receivedata[5] = 0;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 200);
							ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);
							receivedata[0] = (byte) 0xFF;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 0xff, 200);
							ShowLog.d("PELVEDEX", "busy status = "+receivedata[0]+"   ret = "+ret);
							if(ret < 0){
								ShowLog.d("PELVEDEX", "Read Device mode error    ret = "+ret);
								PELVEDEX.sleep(10);
							}
							else{
								break;
							}
						}

						for(int kk = 0; kk <= 255; kk++){
						}
						// Byte 11 of the info block is taken as the slave slot count.
						MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[11]);
						// 0 and 0xFF are treated as unknown and replaced by 10 slots, so the slave
						// arrays are never empty.
						if((MCU_Kernel_Ver_6 == 0x00) || (MCU_Kernel_Ver_6 == 0xff)){
							MCU_Kernel_Ver_6 = 10;
							MMP_IC_Slave_crc = new int[MCU_Kernel_Ver_6];
							MMP_IC_Slave_VER = new int[MCU_Kernel_Ver_6];
							Slave_same = new boolean[MCU_Kernel_Ver_6];
						}
						else{
							MMP_IC_Slave_crc = new int[MCU_Kernel_Ver_6];
							MMP_IC_Slave_VER = new int[MCU_Kernel_Ver_6];
							Slave_same = new boolean[MCU_Kernel_Ver_6];
						}

						// Bytes 6 and 7 become the IC type shown by SetICTypeContent.
						tempICType[0] = receivedata[6];
						tempICType[1] = receivedata[7];

						// Master version from bytes 16 to 19, least significant first: bytes 01 02
						// 03 04 give 0x04030201.
						MMP_IC_Master_VER = ((PELVEDEX.ByteToInt(receivedata[19]) << 24)
								| (PELVEDEX.ByteToInt(receivedata[18]) << 16)
								| (PELVEDEX.ByteToInt(receivedata[17]) << 8)
								| (PELVEDEX.ByteToInt(receivedata[16]) << 0));
						// Master CRC from bytes 37 (low) and 38 (high): 0xCD, 0xAB give 0xABCD.
						MMP_IC_Master_crc = (PELVEDEX.ByteToInt(receivedata[38]) << 8)
								| (PELVEDEX.ByteToInt(receivedata[37]) << 0);
						System.out.printf("PELVEDEX MMP_IC_Master_VER 0x%x, MMP_IC_Master_crc 0x%x MCU_Kernel_Ver_6 = 0x%x\n",
								MMP_IC_Master_VER,MMP_IC_Master_crc,MCU_Kernel_Ver_6);

						receivedata[0] = 0x3;
						receivedata[1] = 0x66;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0;
						receivedata[5] = 0;
						// Selects page 5, logged as the special control page, before reading the
						// slave table.
						receivedata[6] = 0x5;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","change to special control page, ret = "+ret);

						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

						// Requests the slave table and reads up to 0xff bytes; entries start at
						// byte 0 of the buffer.
						receivedata[0] = 0x3;
						receivedata[1] = (byte)0x88;
						receivedata[2] = 0x20;
						receivedata[3] = 0;
						receivedata[4] = 0x4;
						receivedata[5] = 0;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);
						receivedata[0] = (byte) 0xFF;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 0xff, 1000);

						for(int kk=0; kk<32; kk++){

						}
						// Each slave entry holds a 16-bit version followed by a 16-bit CRC
						for(int i=0; i < MCU_Kernel_Ver_6*4 && i + 3 < receivedata.length; i+=4){
							// Slot i takes bytes 4i to 4i+3: bytes 34 12 CD AB give version 0x1234
							// and CRC 0xABCD. The length bound stops at 64 entries for the
							// 256-byte buffer.
							MMP_IC_Slave_VER[i/4] = PELVEDEX.ByteToInt(receivedata[i+0]) |
											PELVEDEX.ByteToInt(receivedata[i+1]) << 8;
							MMP_IC_Slave_crc[i/4] = PELVEDEX.ByteToInt(receivedata[i+2]) |
											PELVEDEX.ByteToInt(receivedata[i+3]) << 8;
						}

						// Returns to page 0 so later commands run against the normal page.
						receivedata[0] = 0x3;
						receivedata[1] = 0x66;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0;
						receivedata[5] = 0;
						receivedata[6] = 0;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","change to special control page, ret = "+ret);

						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

						// With separate files, the caller's extras choose which side is upgraded;
						// with a merged file both flags are left as they were.
						if(PELVEDEX.MASTER_SLAVE_MERGE == false) {
							Master = getIntent().getExtras().getInt("Master_Upgrade");

							if (Master == 1) {
								PELVEDEX.UPGRADE_MASTER = true;
							}
							else {
								PELVEDEX.UPGRADE_MASTER = false;
							}

							Slave = getIntent().getExtras().getInt("Slave_Upgrade");
							if (Slave == 1) {
								PELVEDEX.UPGRADE_SLAVE = true;
							}
							else {
								PELVEDEX.UPGRADE_SLAVE = false;
							}
							ShowLog.d("PELVEDEX","UPGRADE_MASTER "+PELVEDEX.UPGRADE_MASTER+"     UPGRADE_SLAVE" + PELVEDEX.UPGRADE_SLAVE);
						}

					}
					else{
						// These two PIDs get a fixed IC type and set ic_2510 without asking the
						// device.
						if(PELVEDEX.PID == 0xff50){
							tempICType[0] = 0x10;
							tempICType[1] = 0x25;
							PELVEDEX.ic_2510 = true;
						}
						if(PELVEDEX.PID == 0xff51){
							tempICType[0] = 0x11;
							tempICType[1] = 0x25;
							PELVEDEX.ic_2510 = true;
						}
						// Other PIDs not in boot-loader mode are asked for their kernel version up
						// to 3 times, the reply's bytes 4 and 5 being the IC type.
						if (PELVEDEX.GET_USB_DEVICE_OLD_BL == false && !(PELVEDEX.PID == 0xff51) && !(PELVEDEX.PID == 0xff50)) {

							for (int kk = 0; kk < 3; kk++) {
								receivedata[0] = 0x3;
								receivedata[1] = (byte)0xA3;
								receivedata[2] = 0x1;
								receivedata[3] = 3;
								receivedata[4] = 0x61;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret);
								ShowLog.d("PELVEDEX", "ic type(kernel version) = " + PELVEDEX.ByteToInt(receivedata[4]) + "." + PELVEDEX.ByteToInt(receivedata[5]));
								ShowLog.d("PELVEDEX", "receivedata[4] = "+PELVEDEX.ByteToInt(receivedata[4])+"receivedata[5] = "+PELVEDEX.ByteToInt(receivedata[5])+"receivedata[6] = "+PELVEDEX.ByteToInt(receivedata[6])
								+"receivedata[7] = "+PELVEDEX.ByteToInt(receivedata[7])+"receivedata[8] = "+PELVEDEX.ByteToInt(receivedata[8]));

								tempICType[0] = receivedata[4];
								tempICType[1] = receivedata[5];
								// Bytes 4 and 5 combined high first: 0x10 and 0x25 give 0x1025.
								int ictype = (PELVEDEX.ByteToInt(receivedata[4]) << 8) + PELVEDEX.ByteToInt(receivedata[5]);
								ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret+"  ictype = "+ictype);
								if(PELVEDEX.PID == 0xff51){
									tempICType[0] = 0x10;
									tempICType[1] = 0x25;
									ictype = 0x1025;
									ret = 0;
								}
								PELVEDEX.sleep(5);
								// Types 0x1025 and 0x1125 switch on the ic_2510 flow used by
								// parsing and part II.
								if((ictype == 0x1025) || (ictype == 0x1125)){
									PELVEDEX.ic_2510 = true;
									ShowLog.d("PELVEDEX", "cdc\tPELVEDEX.ic_2510 = true");
								}
								// A successful bulk read ends the loop; a failed one waits 200 ms
								// before retrying.
								if (ret >= 0) {
									break;
								}
								PELVEDEX.sleep(200);
							}
						}
					}
					// what 1 shows the IC type and what 3 the write method, now that tempICType is
					// filled.
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					Message mesg = new Message();
					mesg.what = 3;
					handler.sendMessage(mesg);

					bundle = getIntent().getExtras();

					// Parse hex file

			        hexLoc = bundle.getString("Firmware");
					if(PELVEDEX.MASTER_SLAVE_MERGE == false) {
						Master_hexLoc = bundle.getString("Master_Firmware");
						Slave_hexLoc = bundle.getString("Slave_Firmware");
					}
					ShowLog.d("PELVEDEX", "Master_hexLoc "+Master_hexLoc +"     Slave_hexLoc" + Slave_hexLoc);

					// Single-image flow: the whole file goes into data, split into AP and DF by
					// df_start_addr.
					if(!PELVEDEX.SUPPORT_MMP){
						// Must run before parsing, since the split of bytes into ap_check and
						// df_check and the end addresses depend on it.
						if((PELVEDEX.PID == 0xff50) || (PELVEDEX.PID == 0xff51) || (PELVEDEX.ic_2510)){
							df_start_addr = 0xf000;
						}
						Message meg = new Message();
						meg.what = 2;
						meg.arg1 = 0;
						handler.sendMessage(meg);
						// Java zero-fills new arrays, so unwritten addresses read 0 in the CRC
						// ranges.
						data = new byte[256 * 1024];
						for(int tmp = 0; tmp < (256 * 1024); tmp++) data[tmp] = 0x0;
						try {
							// ret is reset to -1 and set to 1 only after the whole file parses, so
							// any exception below leaves the failure value.
							ret = -1;
							File file = new File(hexLoc);
							FileInputStream fis = new FileInputStream(file);
							System.out.printf("PELVEDEX getFileSizeBytes = 0x%X\n",file.length());
							byte[] buffer = new byte[4096];  // Adjust if you want
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Reads the file in 4 KiB chunks into memory; the parser indexes
							// content directly.
							for (int readNum; (readNum = fis.read(buffer)) != -1;) {
								baos.write(buffer,0,readNum);
							}
							byte content[] = baos.toByteArray();
							baos.close();
							fis.close();
							ShowLog.d("PELVEDEX", "content.length = "+content.length);
							int offset = 0;
							// Each record is ':' plus 2 count, 4 address and 2 type characters
							// (9), 2·len data characters and 2 checksum characters, then offset
							// line-ending characters measured after the previous record. A 16-byte
							// record ending in CRLF spans 9+32+2+2 = 45 characters.
							for(int i = 0; i < content.length; i += (len*2+9+2+offset)) {
								// Fields are decoded from ASCII hex digit pairs: ":10010000..."
								// gives len 0x10, addr 0x0100, type 0.
								len = (PELVEDEX.CharToInt(content[i+1]) << 4) + PELVEDEX.CharToInt(content[i+2]);
								addr = (PELVEDEX.CharToInt(content[i+3]) << 12) + (PELVEDEX.CharToInt(content[i+4]) << 8) + (PELVEDEX.CharToInt(content[i+5]) << 4) + PELVEDEX.CharToInt(content[i+6]);
								type = (PELVEDEX.CharToInt(content[i+7]) << 4) + PELVEDEX.CharToInt(content[i+8]); //for 00 record type
								// A record's bytes, its checksum included, add up to 0 (mod 256); else parsing fails.
								int sum = 0;
								// Sums len+5 byte pairs (count, two address bytes, type, data,
								// checksum); ":00000001FF" sums 0x100, whose low byte is 0, so it
								// passes.
								for(int s = 1; s < len*2+11; s += 2) sum += (PELVEDEX.CharToInt(content[i+s]) << 4) + PELVEDEX.CharToInt(content[i+s+1]);
								if((sum & 0xFF) != 0) throw new IllegalArgumentException("record checksum");
								// Type 4 sets the upper 16 bits for the records that follow; the
								// record's own addr is unused.
								if(type == 4) {//extend address
									exaddr = (PELVEDEX.CharToInt(content[i+9]) << 12) + (PELVEDEX.CharToInt(content[i+9+1]) << 8) + (PELVEDEX.CharToInt(content[i+9+2]) << 4) + PELVEDEX.CharToInt(content[i+9+3]);
								}
								// addr becomes absolute: with exaddr 0x0001 a record at 0x2000
								// lands at 0x12000.
								addr += (exaddr << 16);
								int j;
								// Each data byte goes into ap_check or df_check by its own
								// address, so a record straddling df_start_addr is split byte by
								// byte.
								for(j = 8; j < len*2+8; j += 2) {
									if(type == 0) {//for 00 record type
										if((addr + (j-8)/2) < df_start_addr)	ap_check += (PELVEDEX.CharToInt(content[i+1+j]) << 4) + PELVEDEX.CharToInt(content[i+1+j+1]);
										else{//df_
											has_df = true;
											df_check += (PELVEDEX.CharToInt(content[i+1+j]) * 16) + (PELVEDEX.CharToInt(content[i+1+j+1]));
										}
									}
								}// end j-for
								// Only data records (type 0) move the extents and fill data.
								if(type == 0) {
									if(addr < ap_start_addr) ap_start_addr = addr;
									if((addr+len) > ap_end_addr && addr < df_start_addr) {
										// Inclusive end: a 16-byte record at 0x7FF0 gives 0x7FFF;
										// a record reaching past df_start_addr is clipped to
										// df_start_addr-1.
										ap_end_addr = addr + len - 1;
										if(ap_end_addr > df_start_addr) {
											ap_end_addr = df_start_addr-1;
										}
									}
									// Exclusive end: a 16-byte record at 0xF000 gives 0xF010.
									if((addr+len) > df_end_addr && addr >= df_start_addr) df_end_addr = addr + len;
									if(addr > df_start_addr) System.out.print("PELVEDEX:");
									// Copies the data bytes to data[addr..addr+len-1]; addresses
									// of 256 KiB or more throw and end as a parse failure.
									for(int k = 0, l=0; k < len*2; k += 2) {
										data[(addr+l)] = (byte)((PELVEDEX.CharToInt(content[i+9+k]) << 4) + PELVEDEX.CharToInt(content[i+9+k+1]));
										if(addr > df_start_addr) System.out.print(Integer.toHexString(PELVEDEX.ByteToInt(data[(addr+l)])) + ",");
										l++;
									}
									if(addr > df_start_addr) System.out.print("\n");
								}// end type
								// i+1+j+1+1 equals i+2·len+11, the first character after the
								// checksum; '\r' means CRLF (offset 2), anything else counts as a
								// one-character ending.
								if(content[i+1+j+1+1] == '\r') offset = 2;
								else offset = 1;
							}// end i-for
							ShowLog.d("PELVEDEX", "ap_start_address = 0x" + Integer.toHexString(ap_start_addr) + ", ap_end_address = 0x" + Integer.toHexString(ap_end_addr) + ", ap_check = 0x" + Integer.toHexString(ap_check));
							ShowLog.d("PELVEDEX", "df_start_address = 0x" + Integer.toHexString(df_start_addr) + ", df_end_address = 0x" + Integer.toHexString(df_end_addr) + ", df_check = 0x" + Integer.toHexString(df_check));
							byte temptmep = (byte)((ap_end_addr >> 8)&0xff);
							ShowLog.d("PELVEDEX", "ap_start_address 1 = 0x" + Integer.toHexString((byte)(ap_start_addr)) + "   ap_start_address 2 = 0x" + Integer.toHexString((byte)(ap_start_addr>>8))+"\t ap_start_address 3 = 0x" + Integer.toHexString((byte)(ap_start_addr>>16)));
							ShowLog.d("PELVEDEX", "ap_end_addr 1 = 0x" + Integer.toHexString((byte)(ap_end_addr)) + "\tap_end_addr 2 = 0x" + (temptmep) + "\tap_end_addr 3 = 0x" + Integer.toHexString((byte)((ap_end_addr & 0xff0000 )>> 16)));
							ShowLog.d("PELVEDEX", "==========================has_df = "+has_df);
							// get_crc16 covers data[start] to data[end-2]: with ap_start_addr 0
							// and ap_end_addr 0x7FFF it processes 0x0000 to 0x7FFD.
							crc = get_crc16(data, ap_start_addr, ap_end_addr);
							// Covers df_start_addr+2 to df_end_addr-1: with DF at 0xF000 and
							// df_end_addr 0xF010 that is 0xF002 to 0xF00F, the first two DF bytes
							// left out.
							crc_df = get_crc16(data, df_start_addr + 2, df_end_addr + 1);
							ShowLog.d("PELVEDEX", "==========================crc = " + Integer.toHexString(crc) + "    crc_df = " + Integer.toHexString(crc_df));
							ret = 1;
						}catch(Exception e) {
							e.printStackTrace();
							ShowLog.d("PELVEDEX", "Exception on parsing firmware for usb_hid interface");
						}
						if(ret == -1) {
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
							return;
						}
					}
					else {
						// MMP flow: master and slave images come from separate files or from one
						// merged file split by 0xba records.
						if(PELVEDEX.MASTER_SLAVE_MERGE == false){
							if(PELVEDEX.UPGRADE_MASTER) {
								Master_data = new byte[256 * 1024];
								try {
									ret = -1;
									File file = new File(Master_hexLoc);
									FileInputStream fis = new FileInputStream(file);
									System.out.printf("PELVEDEX getFileSizeBytes = 0x%X\n",file.length());
									byte[] buffer = new byte[4096];  // Adjust if you want
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									for (int readNum; (readNum = fis.read(buffer)) != -1;) {
										baos.write(buffer,0,readNum);
									}
									byte content[] = baos.toByteArray();
									baos.close();
									fis.close();
									ShowLog.d("PELVEDEX", "content.length = "+content.length);
									int offset = 0;
									for(int i = 0; i < content.length; i += (len*2+9+2+offset)) {
										len = (PELVEDEX.CharToInt(content[i+1]) << 4) + PELVEDEX.CharToInt(content[i+2]);
										addr = (PELVEDEX.CharToInt(content[i+3]) << 12) + (PELVEDEX.CharToInt(content[i+4]) << 8) + (PELVEDEX.CharToInt(content[i+5]) << 4) + PELVEDEX.CharToInt(content[i+6]);

										type = (PELVEDEX.CharToInt(content[i+7]) << 4) + PELVEDEX.CharToInt(content[i+8]); //for 00 record type
										// 0xac record data is combined high byte first: len 2 with
										// data 00 40 gives 0x0040, the master system-info offset
										// into Master_data.
										if(type == 0xac) {//for system information record type
											MMP_master_system_info_addr = 0;
											int total_len = len-1;
											for(int kk = 0; kk < len*2; kk += 2) {
												MMP_master_system_info_addr += ((PELVEDEX.CharToInt(content[i+9+kk]) << 4) + PELVEDEX.CharToInt(content[i+9+kk+1])) << total_len*8;
												total_len -= 1;
											}
										}
										int j;
										// The AP/DF split here uses addr before the extended
										// address is added further down.
										for(j = 8; j < len*2+8; j += 2) {
											if(type == 0) {//for 00 record type
												if((addr + (j-8)/2) < Master_df_start_addr)	Master_ap_check += (PELVEDEX.CharToInt(content[i+1+j]) << 4) + PELVEDEX.CharToInt(content[i+1+j+1]);
												else{//df_
													Master_df_check += (PELVEDEX.CharToInt(content[i+1+j]) * 16) + (PELVEDEX.CharToInt(content[i+1+j+1]));
												}
											}
										}// end j-for
										if(type == 4) {//extend address
											Master_exaddr = (PELVEDEX.CharToInt(content[i+9]) << 12) + (PELVEDEX.CharToInt(content[i+9+1]) << 8) + (PELVEDEX.CharToInt(content[i+9+2]) << 4) + PELVEDEX.CharToInt(content[i+9+3]);
										}
										addr += (Master_exaddr << 16);
										if(type == 0) {
											// Extents and copy use the extended address; the end
											// is clipped below Master_df_start_addr as in the
											// single-image flow.
											if(addr < Master_ap_start_addr) Master_ap_start_addr = addr;
											if((addr+len) > Master_ap_end_addr && addr < Master_df_start_addr) {
												Master_ap_end_addr = addr + len - 1;
												if(Master_ap_end_addr > Master_df_start_addr) {
													Master_ap_end_addr = Master_df_start_addr-1;
												}
											}
											if((addr+len) > Master_df_end_addr && addr >= Master_df_start_addr) Master_df_end_addr = addr + len;
											for(int k = 0, l=0; k < len*2; k += 2) {
												Master_data[(addr+l)] = (byte)((PELVEDEX.CharToInt(content[i+9+k]) << 4) + PELVEDEX.CharToInt(content[i+9+k+1]));
												l++;
											}
										}// end type
										if(content[i+1+j+1+1] == '\r') offset = 2;
										else offset = 1;
									}// end i-for
									ShowLog.d("PELVEDEX", "Master_ap_start_address = 0x" + Integer.toHexString(Master_ap_start_addr) + ", Master_ap_end_address = 0x" + Integer.toHexString(Master_ap_end_addr) + ", Master_ap_check = 0x" + Integer.toHexString(Master_ap_check));
									ShowLog.d("PELVEDEX", "Master_df_start_address = 0x" + Integer.toHexString(Master_df_start_addr) + ", Master_df_end_address = 0x" + Integer.toHexString(Master_df_end_addr) + ", Master_df_check = 0x" + Integer.toHexString(Master_df_check));
									ShowLog.d("PELVEDEX", "MMP_master_system_info_addr = 0x" + Integer.toHexString(MMP_master_system_info_addr));

									// Only the AP range is CRC'd for MMP images; DF sums are
									// logged and shown but not sent.
									Master_crc = get_crc16(Master_data, Master_ap_start_addr, Master_ap_end_addr);
									System.out.printf("PELVEDEX Master_crc  = 0x%X\n",Master_crc);
									ret = 1;
								}catch(Exception e) {
									e.printStackTrace();
									ShowLog.d("PELVEDEX", "Exception on parsing firmware for usb_hid interface");
								}
								if(ret == -1) {
									Message msg = new Message();
									msg.what = 0;
									handler.sendMessage(msg);
									return;
								}
							}

							// Same parse for the slave file into Slave_data with the Slave_
							// fields; a failure posts what 0 and ends part I.
							if(PELVEDEX.UPGRADE_SLAVE) {
								Slave_data = new byte[256 * 1024];
								try {
									ret = -1;
									File file = new File(Slave_hexLoc);
									FileInputStream fis = new FileInputStream(file);
									System.out.printf("PELVEDEX getFileSizeBytes = 0x%X\n",file.length());
									byte[] buffer = new byte[4096];  // Adjust if you want
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									for (int readNum; (readNum = fis.read(buffer)) != -1;) {
										baos.write(buffer,0,readNum);
									}
									byte content[] = baos.toByteArray();
									baos.close();
									fis.close();
									ShowLog.d("PELVEDEX", "content.length = "+content.length);
									int offset = 0;
									for(int i = 0; i < content.length; i += (len*2+9+2+offset)) {
										len = (PELVEDEX.CharToInt(content[i+1]) << 4) + PELVEDEX.CharToInt(content[i+2]);
										addr = (PELVEDEX.CharToInt(content[i+3]) << 12) + (PELVEDEX.CharToInt(content[i+4]) << 8) + (PELVEDEX.CharToInt(content[i+5]) << 4) + PELVEDEX.CharToInt(content[i+6]);

										type = (PELVEDEX.CharToInt(content[i+7]) << 4) + PELVEDEX.CharToInt(content[i+8]); //for 00 record type
										// Same big-endian build as for the master, with each
										// system-info byte logged.
										if(type == 0xac) {//for system information record type
											MMP_slave_system_info_addr = 0;
											int total_len = len-1;
											for(int kk = 0; kk < len*2; kk += 2) {
												ShowLog.d("PELVEDEX", "MMP_slave_system_info_addr = 0x" + Integer.toHexString((((PELVEDEX.CharToInt(content[i+9+kk])) << 4) + PELVEDEX.CharToInt(content[i+9+kk+1]))));
												MMP_slave_system_info_addr += ((((PELVEDEX.CharToInt(content[i+9+kk])) << 4) + PELVEDEX.CharToInt(content[i+9+kk+1]))) << total_len*8;
												total_len -= 1;
											}
										}

										int j;
										for(j = 8; j < len*2+8; j += 2) {
											if(type == 0) {//for 00 record type
												if((addr + (j-8)/2) < Slave_df_start_addr)	Slave_ap_check += (PELVEDEX.CharToInt(content[i+1+j]) << 4) + PELVEDEX.CharToInt(content[i+1+j+1]);
												else{//df_
													Slave_df_check += (PELVEDEX.CharToInt(content[i+1+j]) * 16) + (PELVEDEX.CharToInt(content[i+1+j+1]));
												}
											}
										}// end j-for
										if(type == 4) {//extend address
											Slave_exaddr = (PELVEDEX.CharToInt(content[i+9]) << 12) + (PELVEDEX.CharToInt(content[i+9+1]) << 8) + (PELVEDEX.CharToInt(content[i+9+2]) << 4) + PELVEDEX.CharToInt(content[i+9+3]);
										}
										addr += (Slave_exaddr << 16);
										if(type == 0) {
											if(addr < Slave_ap_start_addr) Slave_ap_start_addr = addr;
											if((addr+len) > Slave_ap_end_addr && addr < Slave_df_start_addr) {
												Slave_ap_end_addr = addr + len - 1;
												if(Slave_ap_end_addr > Slave_df_start_addr) {
													Slave_ap_end_addr = Slave_df_start_addr-1;
												}
											}
											if((addr+len) > Slave_df_end_addr && addr >= Slave_df_start_addr) Slave_df_end_addr = addr + len;
											for(int k = 0, l=0; k < len*2; k += 2) {
												Slave_data[(addr+l)] = (byte)((PELVEDEX.CharToInt(content[i+9+k]) << 4) + PELVEDEX.CharToInt(content[i+9+k+1]));
												l++;
											}
										}// end type
										if(content[i+1+j+1+1] == '\r') offset = 2;
										else offset = 1;
									}// end i-for
									ShowLog.d("PELVEDEX", "Slave_ap_start_address = 0x" + Integer.toHexString(Slave_ap_start_addr) + ", Slave_ap_end_address = 0x" + Integer.toHexString(Slave_ap_end_addr) + ", Slave_ap_check = 0x" + Integer.toHexString(Slave_ap_check));
									ShowLog.d("PELVEDEX", "Slave_df_start_address = 0x" + Integer.toHexString(Slave_df_start_addr) + ", Slave_df_end_address = 0x" + Integer.toHexString(Slave_df_end_addr) + ", Slave_df_check = 0x" + Integer.toHexString(Slave_df_check));
									ShowLog.d("PELVEDEX", "MMP_slave_system_info_addr = 0x" + Integer.toHexString(MMP_slave_system_info_addr));
									Slave_crc = get_crc16(Slave_data, Slave_ap_start_addr, Slave_ap_end_addr);
									System.out.printf("PELVEDEX Slave_crc  = 0x%X\n",Slave_crc);
									ret = 1;
								}catch(Exception e) {
									e.printStackTrace();
									ShowLog.d("PELVEDEX", "Exception on parsing firmware for usb_hid interface");
								}
								if(ret == -1) {
									Message msg = new Message();
									msg.what = 0;
									handler.sendMessage(msg);
									return;
								}
							}
						}
						else{
							// Merged file: both images are parsed in one pass and 0xba records
							// decide which one the following records belong to.
							Master_data = new byte[256 * 1024];
							Slave_data = new byte[256 * 1024];
							try {
								ret = -1;
								File file = new File(hexLoc);
								FileInputStream fis = new FileInputStream(file);
								System.out.printf("PELVEDEX getFileSizeBytes = 0x%X\n", file.length());
								byte[] buffer = new byte[4096];  // Adjust if you want
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								for (int readNum;
									 (readNum = fis.read(buffer)) != -1; ) {
									baos.write(buffer, 0, readNum);
								}
								byte content[] = baos.toByteArray();
								baos.close();
								fis.close();
								ShowLog.d("PELVEDEX", "content.length = " + content.length);
								int offset = 0;
								// Stops two characters short of the end so trailing line-ending
								// characters are not parsed as a record.
								for (int i = 0; i < content.length - 2; i
										+= (len * 2 + 9 + 2 + offset)) {
									len = (PELVEDEX.CharToInt(content[i + 1]) << 4) + PELVEDEX.CharToInt(content[i + 2]);
									addr = (PELVEDEX.CharToInt(content[i + 3]) << 12) + (PELVEDEX.CharToInt(content[i + 4]) << 8) + (PELVEDEX.CharToInt(content[i + 5]) << 4) + PELVEDEX.CharToInt(content[i + 6]);

									type = (PELVEDEX.CharToInt(content[i + 7]) << 4) + PELVEDEX.CharToInt(content[i + 8]); //for 00 record type
									// Record type 0xba selects the target of the following records: 1 master, 2 slave
									if (type == 0xba) {
										// The target is the first data byte of the 0xba record: 1
										// master, 2 slave.
										type_switch_hex = (PELVEDEX.CharToInt(content[i + 9]) << 4) + PELVEDEX.CharToInt(content[i + 10]);
									}
									// The system-info offset goes to the side currently selected;
									// with neither selected the bytes are walked but stored
									// nowhere.
									if (type == 0xac) {//system information record type
										if (type_switch_hex == 1) {
											MMP_master_system_info_addr = 0;
										} else if (type_switch_hex == 2) {
											MMP_slave_system_info_addr = 0;
										}
										int total_len = len - 1;
										for (int kk = 0; kk < len * 2; kk += 2) {
											if (type_switch_hex == 1) {
												MMP_master_system_info_addr += (((PELVEDEX.CharToInt(content[i + 9 + kk]) << 4) + PELVEDEX.CharToInt(content[i + 9 + kk + 1]))) << total_len * 8;
											} else if (type_switch_hex == 2) {
												MMP_slave_system_info_addr += (((PELVEDEX.CharToInt(content[i + 9 + kk]) << 4) + PELVEDEX.CharToInt(content[i + 9 + kk + 1]))) << total_len * 8;
											}
											total_len -= 1;
										}
									}

									int j = 0;
									// Records seen before any 0xba record match neither branch and
									// are dropped.
									if (type_switch_hex == 1) {
										for (j = 8; j < len * 2 + 8; j += 2) {
											if (type == 0) {//for 00 record type
												if ((addr + (j - 8) / 2) < Master_df_start_addr)
													Master_ap_check += (PELVEDEX.CharToInt(content[i + 1 + j]) << 4) + PELVEDEX.CharToInt(content[i + 1 + j + 1]);
												else {//df_
													Master_df_check += (PELVEDEX.CharToInt(content[i + 1 + j]) * 16) + (PELVEDEX.CharToInt(content[i + 1 + j + 1]));
												}
											}
										}// end j-for
										if (type == 4) {//extend address
											Master_exaddr = (PELVEDEX.CharToInt(content[i + 9]) << 12) + (PELVEDEX.CharToInt(content[i + 9 + 1]) << 8) + (PELVEDEX.CharToInt(content[i + 9 + 2]) << 4) + PELVEDEX.CharToInt(content[i + 9 + 3]);
										}
										addr += (Master_exaddr << 16);
										if (type == 0) {
											if (addr < Master_ap_start_addr) Master_ap_start_addr = addr;
											if ((addr + len) > Master_ap_end_addr && addr < Master_df_start_addr) {
												Master_ap_end_addr = addr + len - 1;
												if (Master_ap_end_addr > Master_df_start_addr) {
													Master_ap_end_addr = Master_df_start_addr - 1;
												}
											}
											if ((addr + len) > Master_df_end_addr && addr >= Master_df_start_addr)
												Master_df_end_addr = addr + len;
											for (int k = 0, l = 0; k < len * 2; k += 2) {
												Master_data[(addr + l)] = (byte) ((PELVEDEX.CharToInt(content[i + 9 + k]) << 4) + PELVEDEX.CharToInt(content[i + 9 + k + 1]));
												l++;
											}
										}// end type
									} else if (type_switch_hex == 2) {
										for (j = 8; j < len * 2 + 8; j += 2) {
											if (type == 0) {//for 00 record type
												if ((addr + (j - 8) / 2) < Slave_df_start_addr)
													Slave_ap_check += (PELVEDEX.CharToInt(content[i + 1 + j]) << 4) + PELVEDEX.CharToInt(content[i + 1 + j + 1]);
												else {//df_
													Slave_df_check += (PELVEDEX.CharToInt(content[i + 1 + j]) * 16) + (PELVEDEX.CharToInt(content[i + 1 + j + 1]));
												}
											}
										}// end j-for
										if (type == 4) {//extend address
											Slave_exaddr = (PELVEDEX.CharToInt(content[i + 9]) << 12) + (PELVEDEX.CharToInt(content[i + 9 + 1]) << 8) + (PELVEDEX.CharToInt(content[i + 9 + 2]) << 4) + PELVEDEX.CharToInt(content[i + 9 + 3]);
										}
										addr += (Slave_exaddr << 16);
										if (type == 0) {
											if (addr < Slave_ap_start_addr) Slave_ap_start_addr = addr;
											if ((addr + len) > Slave_ap_end_addr && addr < Slave_df_start_addr) {
												Slave_ap_end_addr = addr + len - 1;
												if (Slave_ap_end_addr > Slave_df_start_addr) {
													Slave_ap_end_addr = Slave_df_start_addr - 1;
												}
											}
											if ((addr + len) > Slave_df_end_addr && addr >= Slave_df_start_addr)
												Slave_df_end_addr = addr + len;
											for (int k = 0, l = 0; k < len * 2; k += 2) {
												Slave_data[(addr + l)] = (byte) ((PELVEDEX.CharToInt(content[i + 9 + k]) << 4) + PELVEDEX.CharToInt(content[i + 9 + k + 1]));
												l++;
											}
										}// end type
									}
									if (content[i + 1 + j + 1 + 1] == '\r') offset = 2;
									else offset = 1;
								}// end i-for
								ShowLog.d("PELVEDEX", "Master_ap_start_address = 0x" + Integer.toHexString(Master_ap_start_addr) + ", Master_ap_end_address = 0x" + Integer.toHexString(Master_ap_end_addr) + ", Master_ap_check = 0x" + Integer.toHexString(Master_ap_check));
								ShowLog.d("PELVEDEX", "Master_df_start_address = 0x" + Integer.toHexString(Master_df_start_addr) + ", Master_df_end_address = 0x" + Integer.toHexString(Master_df_end_addr) + ", Master_df_check = 0x" + Integer.toHexString(Master_df_check));
								// Both CRCs are computed even if one side had no records; such an
								// image stays zero-filled.
								Master_crc = get_crc16(Master_data, Master_ap_start_addr, Master_ap_end_addr);
								System.out.printf("PELVEDEX Master_crc  = 0x%X\n", Master_crc);
								ShowLog.d("PELVEDEX", "MMP_master_system_info_addr = 0x" + Integer.toHexString(MMP_master_system_info_addr));
								ShowLog.d("PELVEDEX", "Slave_ap_start_address = 0x" + Integer.toHexString(Slave_ap_start_addr) + ", Slave_ap_end_address = 0x" + Integer.toHexString(Slave_ap_end_addr) + ", Slave_ap_check = 0x" + Integer.toHexString(Slave_ap_check));
								ShowLog.d("PELVEDEX", "Slave_df_start_address = 0x" + Integer.toHexString(Slave_df_start_addr) + ", Slave_df_end_address = 0x" + Integer.toHexString(Slave_df_end_addr) + ", Slave_df_check = 0x" + Integer.toHexString(Slave_df_check));
								Slave_crc = get_crc16(Slave_data, Slave_ap_start_addr, Slave_ap_end_addr);
								System.out.printf("PELVEDEX Slave_crc  = 0x%X\n", Slave_crc);
								ShowLog.d("PELVEDEX", "MMP_slave_system_info_addr = 0x" + Integer.toHexString(MMP_slave_system_info_addr));
								ret = 1;
							} catch (Exception e) {
								e.printStackTrace();
								ShowLog.d("PELVEDEX", "Exception on parsing firmware for usb_hid interface");
							}
							if(ret == -1) {
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);
								return;
							}
						}
					}
					if(ret == -1) {
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
						return;
					}

					// Cleared before comparing versions, as part II does after writing.
					openPermission = false;
					USBATTACHED = false;

					//Compair firmware ver. and crc
					if(PELVEDEX.SUPPORT_MMP) {
						// Debug prints of the raw master and slave version bytes.
						if(Master_data != null) System.out.printf("PELVEDEX (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x13])) 0x%x, (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x12])) 0x%x\n",
								(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x13])),(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x12])));
						if(Master_data != null) System.out.printf("PELVEDEX (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x11])) 0x%x, (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x10])) 0x%x\n",
								(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x11])),(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x10])));

						if(Slave_data != null) System.out.printf("PELVEDEX (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x11])) 0x%x, (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x10])) 0x%x\n",
								(PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x11])),(PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x10])));

						// Four bytes from the system-info offset +0x10, least significant first:
						// 01 00 02 00 at +0x10..+0x13 give 0x00020001.
						if(Master_data != null) Master_ver= ((PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x13]) << 24)
								| (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x12]) << 16)
								| (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x11]) << 8)
								| (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x10]) << 0));
						// The slave version is only 16 bits, from +0x10 (low) and +0x11 (high),
						// matching the 16-bit entries of the device's slave table.
						if(Slave_data != null) Slave_ver = (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x11]) << 8)
								| (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x10]) << 0);
						System.out.printf("PELVEDEX Master_ver 0x%x, Slave_ver 0x%x\n",Master_ver,Slave_ver);
						// The master counts as unchanged only when both CRC and version match the
						// device.
						if(MMP_IC_Master_crc == Master_crc
								&& MMP_IC_Master_VER == Master_ver) {
							Master_same = true;
						}
						if((MCU_Kernel_Ver_6 == 0x00) || (MCU_Kernel_Ver_6 == 0xff)){
							ShowLog.d("PELVEDEX", "MCU_Kernel_Ver_6 = "+MCU_Kernel_Ver_6+" all slave is not same");
							for(int i=0;i<10;i++){
								Slave_same[i] = false;
								Slave_all_same = false;
							}
						}
						else {
							// Every reported slot is compared with the same slave image, so each
							// slave is judged separately but all get the same firmware.
							for (int i = 0; i < MCU_Kernel_Ver_6; i++) {
								if ((MMP_IC_Slave_crc[i] == Slave_crc)
										&& (MMP_IC_Slave_VER[i] == Slave_ver)) {
									Slave_same[i] = true;
									ShowLog.d("PELVEDEX", "Slave_same " + (i + 1) + " is same");
								} else {
									Slave_same[i] = false;
									Slave_all_same = false;
									System.out.printf("PELVEDEX MMP_IC_Slave_crc[i] 0x%x, Slave_crc 0x%x\n", MMP_IC_Slave_crc[i],Slave_crc);
									ShowLog.d("PELVEDEX", "Slave_same " + (i + 1) + " is not not same");
								}
							}
						}
						// Nothing to write: the connection is closed, what 11 with arg1 0 shows
						// the dialog, and no later phase runs.
						if(Master_same && Slave_all_same){
							ShowLog.d("PELVEDEX", "FW is same");
							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null) {
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							}
							PELVEDEX.USB_DEVICE_CONNECTION.close();
							Message meg = new Message();
							meg.arg1 = 0;
							meg.what = 11;
							handler.sendMessage(meg);
							return ;
						}
						else if (Master_same){
							// Only the master matches; the slave branch below may still write the
							// slaves.
							ShowLog.d("PELVEDEX", "Master_same  is same");
							Message meg = new Message();
							meg.arg1 = 1;
							meg.what = 11;
							handler.sendMessage(meg);
						}
						else if (Slave_all_same){
							// Only the slaves match; the master branch below still runs.
							ShowLog.d("PELVEDEX", "Slave_same  is same");
							Message meg = new Message();
							meg.arg1 = 2;
							meg.what = 11;
							handler.sendMessage(meg);
						}

						// The master is written when it differs and is in scope (merged file or
						// master requested): post file, parse results and "Master", then switch
						// pages and ask for boot-loader mode.
						if((PELVEDEX.MASTER_SLAVE_MERGE || PELVEDEX.UPGRADE_MASTER) && !Master_same){
							Message meg = new Message();
							meg.what = 2;
							meg.arg1 = 1;
							handler.sendMessage(meg);
							Message mg = new Message();
							mg.what = 4;
							mg.arg1 = 1;
							handler.sendMessage(mg);

							Message mg1 = new Message();
							mg1.what = 10;
							mg1.arg1 = 0;
							handler.sendMessage(mg1);
							if(PELVEDEX.GET_USB_DEVICE_OLD_BL){
								Message m = new Message();
								m.what = 5;
								handler.sendMessage(m);
							}

							ret = checkbusy();
							if(ret < 0){
								ShowLog.d("PELVEDEX", "busy");
							}

							// Selects page 0x40, logged as the BL page; a failure posts BL fail
							// (what 6) but the sequence goes on.
							receivedata[0] = 0x3;
							receivedata[1] = 0x66;
							receivedata[2] = 0x1;
							receivedata[3] = 0;
							receivedata[4] = 0;
							receivedata[5] = 0;
							receivedata[6] = 0x40;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
							ShowLog.d("PELVEDEX","change to bl page, ret = "+ret);

							if(ret < 0){
								Message m = new Message();
								m.what = 6;
								handler.sendMessage(m);
							}

							ret = checkbusy();
							if(ret < 0){
								ShowLog.d("PELVEDEX", "busy");
							}

							// Three-byte payload A5 5A 88 at indexes 6 to 8, logged as the switch
							// to BL; its result decides between BL pass (what 5) and fail (what
							// 6).
							receivedata[0] = 0x3;
							receivedata[1] = 0x66;
							receivedata[2] = 0x3;
							receivedata[3] = 0;
							receivedata[4] = 1;
							receivedata[5] = 0;
							receivedata[6] = (byte)0xa5;
							receivedata[7] = 0x5a;
							receivedata[8] = (byte)0x88;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
							ShowLog.d("PELVEDEX","change to bl, ret = "+ret);

							if(ret < 0){
								Message m = new Message();
								m.what = 6;
								handler.sendMessage(m);
							}
							else{
								Message m = new Message();
								m.what = 5;
								handler.sendMessage(m);
							}

							// The connection is closed here; part II opens its own once permission
							// is present.
							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null) {
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							}
							PELVEDEX.USB_DEVICE_CONNECTION.close();

							// An old boot-loader device goes straight to part II on a new thread;
							// otherwise part II waits for mUsbReceiver's next permission grant.
							if(PELVEDEX.GET_USB_DEVICE_OLD_BL){
								ShowLog.d("PELVEDEX", "Go to partII");
								upgradeFirmwareThreadPartII = new Thread(new Runnable(){
									public void run(){
										upgradeFirmwarePartII();
									}
								});
								upgradeFirmwareThreadPartII.start();
								isGoToPartII = false;
							}
							else {
								isGoToPartII = true;
							}
						}

						// Slave-only upgrade is refused for a device that enumerated as boot
						// loader: a toast asks for a master upgrade.
						if(!PELVEDEX.MASTER_SLAVE_MERGE && PELVEDEX.UPGRADE_SLAVE && !PELVEDEX.UPGRADE_MASTER && PELVEDEX.GET_USB_DEVICE_OLD_BL) {
							backButton.setEnabled(true);
							// Toast.makeText needs a Looper on the calling thread; this worker has
							// none, so one is prepared, and Looper.loop() then keeps the thread in
							// that message loop, so the return runs only if the looper quits.
							Looper.prepare();
							Toast.makeText(getApplicationContext(), "IC is BL must upgrade master", Toast.LENGTH_LONG).show();
							Looper.loop();
							return ;
						}
						//UPGRADE_SLAVE
						else if((PELVEDEX.MASTER_SLAVE_MERGE && Master_same && !Slave_all_same) || (!PELVEDEX.MASTER_SLAVE_MERGE && PELVEDEX.UPGRADE_SLAVE && !PELVEDEX.UPGRADE_MASTER && !PELVEDEX.GET_USB_DEVICE_OLD_BL)) {
							// Slaves are written here directly from part I, with no part II, when
							// the master matched in a merged file or only slaves were requested on
							// a device not in boot-loader mode.
							ShowLog.d("PELVEDEX", "upgradeFirmwarePartI upgrade slave");
							Message meg = new Message();
							meg.what = 2;
							meg.arg1 = 2;
							handler.sendMessage(meg);
							Message mg = new Message();
							mg.what = 4;
							mg.arg1 = 2;
							handler.sendMessage(mg);

							// Re-reads the slave count from byte 5 of a 6-byte status (64 bytes on
							// old BL), up to 3 tries; a failed read waits 10 ms and keeps the
							// earlier count.
							for(int slave_num_temp=0; slave_num_temp < 3; slave_num_temp++){
								receivedata[0] = 0x3;
								receivedata[1] = (byte)0x88;
								receivedata[2] = 0x6;
								receivedata[3] = 0;
								receivedata[4] = 0x6;
								receivedata[5] = 0;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
								ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);
								receivedata[0] = (byte)0xFF;
								if(PELVEDEX.GET_USB_DEVICE_OLD_BL) {
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 64, 1000);
								}
								else {
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 6, 1000);
								}
								if(ret < 0){
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_6 error \tret = "+ret);
									PELVEDEX.sleep(10);
								}
								else{
									MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[5]);
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_1 = "+PELVEDEX.ByteToInt(receivedata[0])+"   ret = "+ret);
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_2 = "+PELVEDEX.ByteToInt(receivedata[1])+"   ret = "+ret);
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_3 = "+PELVEDEX.ByteToInt(receivedata[2])+"   ret = "+ret);
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_4 = "+PELVEDEX.ByteToInt(receivedata[3])+"   ret = "+ret);
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_5 = "+PELVEDEX.ByteToInt(receivedata[4])+"   ret = "+ret);
									ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_6 = "+MCU_Kernel_Ver_6+"   ret = "+ret);
									break;
								}
							}

							// Selects page 0x41, then waits 1 s, checkbusy and 500 ms before any
							// slave is selected.
							receivedata[0] = 0x3;
							receivedata[1] = 0x66;
							receivedata[2] = 0x1;
							receivedata[3] = 0;
							receivedata[4] = 0;
							receivedata[5] = 0;
							receivedata[6] = 0x41;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
							PELVEDEX.sleep(1000);
							ret = checkbusy();
							if(ret < 0){
								ShowLog.d("PELVEDEX", "busy");
							}
							PELVEDEX.sleep(500);

							// Writes 0xFF into the 64 bytes after the slave image, so the last
							// 32-byte block, which may reach 31 bytes past Slave_ap_end_addr,
							// sends padding instead of zeros.
							for(int kk = Slave_ap_end_addr+1; kk < Slave_ap_end_addr + 65; kk++){
								Slave_data[kk] = (byte) 0xFF;
							}

							// Slave numbers are 1-based here and 0-based in Slave_same; both the
							// reported count and the array length bound the loop.
							for(int slave_ic_num = 1; slave_ic_num <= MCU_Kernel_Ver_6 && slave_ic_num <= Slave_same.length; slave_ic_num ++) {
								Message mg1 = new Message();
								mg1.what = 10;
								mg1.arg1 = slave_ic_num;
								handler.sendMessage(mg1);

								// Slots whose version and CRC already match are skipped.
								if(!Slave_same[slave_ic_num-1]) {
									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0x3;
									receivedata[3] = 0;
									receivedata[4] = 1;
									receivedata[5] = 0;
									receivedata[6] = (byte) 0xa5;
									receivedata[7] = 0x5a;
									// Three-byte payload A5 5A then 0xB0 plus the slave number, so
									// slave 2 is selected with 0xB2.
									receivedata[8] = (byte) (0xB0+slave_ic_num);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									PELVEDEX.sleep(1000);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

									// Twelve-byte setup payload: two zero bytes, start and end as
									// 24-bit little-endian values, the 16-bit CRC low byte first,
									// then 0x20, 0x00. Start 0x000000, end 0x007FFF and CRC 0xABCD
									// give 00 00 00 FF 7F 00 CD AB.
									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0xc;
									receivedata[3] = 0;
									receivedata[4] = 0x4;
									receivedata[5] = 0;
									receivedata[6] = 0x0;
									receivedata[7] = 0x0;
									receivedata[8] = (byte) (Slave_ap_start_addr);
									receivedata[9] = (byte) (Slave_ap_start_addr >> 8);
									receivedata[10] = (byte) (Slave_ap_start_addr >> 16);
									receivedata[11] = (byte) (Slave_ap_end_addr);
									receivedata[12] = (byte) (Slave_ap_end_addr >> 8);
									receivedata[13] = (byte) (Slave_ap_end_addr >> 16);
									receivedata[14] = (byte) (Slave_crc);
									receivedata[15] = (byte) (Slave_crc >> 8);
									receivedata[16] = 0x20;
									receivedata[17] = 0x0;
									System.out.printf("PELVEDEX (byte) (Slave_crc) = 0x%02X ,(byte) (Slave_crc >> 8) = 0x%02X \n", (byte)(Slave_crc), (byte)(Slave_crc >> 8));
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									ShowLog.d("PELVEDEX", "setup , ret = " + ret);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

									int j = 0;
									// Sends the image in 32-byte blocks at indexes 6 to 37, from
									// Slave_ap_start_addr while i is at most Slave_ap_end_addr.
									for (int i = Slave_ap_start_addr; i <= Slave_ap_end_addr; i += 32) {
										receivedata[0] = 0x3;
										receivedata[1] = 0x66;
										receivedata[2] = 0x20;
										receivedata[3] = 0;
										receivedata[4] = 16;
										receivedata[5] = 0;
										for (int k = 0; k < 32; k++) {
											receivedata[6 + k] = Slave_data[i + k];
										}

										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
										if (j % 16 == 0) {
										}
										j++;
										Message msg = new Message();
										msg.what = 12;
										// Percent done after this block: with start 0 and end
										// 0x7FFF the first block gives 32·100/32767 = 0 and the
										// last (i = 0x7FE0) gives 100.
										msg.arg1 = (i + 32 - Slave_ap_start_addr) * 100 / (Slave_ap_end_addr - Slave_ap_start_addr);
										handler.sendMessage(msg);
										Thread.sleep(5);
										if (ret < 0) {
											ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
											Message msg1 = new Message();
											msg1.what = 9;
											msg1.arg1 = 0;
											handler.sendMessage(msg1);
											return;
										}
										ret = checkbusy();
										if (ret < 0) {
											ShowLog.d("PELVEDEX", "busy");
										}
									}

									// Payload A5 5A 66 is sent after the last block of each slave,
									// followed by a 1 s wait and checkbusy before the CRC
									// read-back.
									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0x3;
									receivedata[3] = 0;
									receivedata[4] = 1;
									receivedata[5] = 0;
									receivedata[6] = (byte) 0xa5;
									receivedata[7] = 0x5a;
									receivedata[8] = 0x66;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									PELVEDEX.sleep(1000);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

									// Asks for 2 bytes and reads them with a 2-byte GET_REPORT:
									// byte 0 low and byte 1 high half of the CRC the slave
									// reports.
									receivedata[0] = 0x3;
									receivedata[1] = (byte)0x88;
									receivedata[2] = 0x2;
									receivedata[3] = 0;
									receivedata[4] = 0xC;
									receivedata[5] = 0;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);

									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 2, 1000);
									System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
									System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", (Slave_crc & 0xff), ((byte) (Slave_crc >> 8)));
									ShowLog.d("PELVEDEX", "IC CODE CRC 0 = " + ((PELVEDEX.ByteToInt(receivedata[0])) + "IC CODE CRC 1 = " + (PELVEDEX.ByteToInt(receivedata[1])) + "   ret = " + ret));
									ShowLog.d("PELVEDEX", "FW CODE CRC 0 = " + ((Slave_crc & 0xff) + "FW CODE CRC 1 = " + (PELVEDEX.ByteToInt((byte) (Slave_crc >> 8))) + "\t ret = " + ret));

									// Both bytes must match the image CRC: for 0xABCD the slave
									// must report CD then AB; a mismatch posts what 9 with arg1 1
									// and stops.
									if ((PELVEDEX.ByteToInt(receivedata[0]) != (Slave_crc & 0xff)) || (PELVEDEX.ByteToInt(receivedata[1]) != (PELVEDEX.ByteToInt((byte) (Slave_crc >> 8))))) {
										System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
										System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", (Slave_crc & 0xff), ((byte) (Slave_crc >> 8)));
										new Message();
										Message msg = new Message();
										msg.arg1 = 1;
										msg.what = 9;
										handler.sendMessage(msg);
										return;
									}

									// Payload A5 5A 55 is sent only after a slave's CRC matched,
									// then 1 s wait and checkbusy before the next slave.
									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0x3;
									receivedata[3] = 0;
									receivedata[4] = 1;
									receivedata[5] = 0;
									receivedata[6] = (byte) 0xa5;
									receivedata[7] = 0x5a;
									receivedata[8] = 0x55;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									PELVEDEX.sleep(1000);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

								} //slave_same
								else{
									// Already matching slave, logged and skipped.
									ShowLog.d("PELVEDEX", "continue   continue  "+slave_ic_num);
								}
							}

							//Reset
							receivedata[0] = 0x3;
							// Page 0 with zeroed argument bytes 6 to 8, followed by a 10 ms wait
							// and checkbusy.
							receivedata[1] = 0x66;
							receivedata[2] = 0x1;
							receivedata[3] = 0;
							receivedata[4] = 0;
							receivedata[5] = 0;
							receivedata[6] = 0;
							receivedata[7] = 0;
							receivedata[8] = 0;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
							PELVEDEX.sleep(10);
							ret = checkbusy();
							if(ret < 0){
								ShowLog.d("PELVEDEX", "busy");
							}
							//end Reset()
							receivedata[0] = 0x3;
							receivedata[1] = (byte)0x88;
							receivedata[2] = 0x1;
							receivedata[3] = 0;
							receivedata[4] = 0x2;
							receivedata[5] = 0;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);

							// One-byte status read: any positive length counts as AP mode pass
							// (what 7) and ends the upgrade; otherwise AP fail (what 8).
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 1, 1000);
							if(ret > 0) {
								Message msg = new Message();
								msg.what = 7;
								handler.sendMessage(msg);
								upgrade_end = true;
								ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);
							}
							else{
								Message ms = new Message();
								ms.what =8;
								handler.sendMessage(ms);
							}

							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null) {
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							}
							PELVEDEX.USB_DEVICE_CONNECTION.close();
							// Cleared so a later permission grant does not also start part II.
							isGoToPartII = false;
						}

					}
					// No MMP support
					else {
						// Non-MMP flow: show the single file name and parse results, then get the
						// device into boot-loader mode.
						Message meg = new Message();
						meg.what = 2;
						meg.arg1 = 0;
						handler.sendMessage(meg);
						Message mg = new Message();
						mg.what = 4;
						mg.arg1 = 0;
						handler.sendMessage(mg);

						// Devices not already in boot loader and not PID 0xff50/0xff51 are asked
						// for their operating mode up to 5 times.
						if((PELVEDEX.GET_USB_DEVICE_OLD_BL == false) && !(PELVEDEX.PID == 0xff51) && !(PELVEDEX.PID == 0xff50)){
							for(int kk=0; kk<5; kk++){
								receivedata[0] = 0x3;
								receivedata[1] = (byte)0xA3;
								receivedata[2] = 0x1;
								receivedata[3] = 1;
								receivedata[4] = (byte)0xC0;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
								ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
								// 0x55 in byte 4 of the mode reply is logged as boot-loader mode
								// and ends the loop.
								if(receivedata[4] == 0x55){
									ShowLog.d("PELVEDEX", "Change to bl mode before write finish, receivedata[4] = "+Integer.toHexString(receivedata[4]));
									break;
								}
								ShowLog.d("PELVEDEX", "Change to bl mode before write fail, receivedata[4] = "+Integer.toHexString(receivedata[4]));


								// Otherwise a write-enable frame (C4 5A A5) and a set-mode frame
								// (C2) are sent and the next pass reads the mode again.
								receivedata[0] = 0x3;
								receivedata[1] = (byte)0xA3;
								receivedata[2] = 0x3;
								receivedata[3] = 0;
								receivedata[4] = (byte)0xc4;
								receivedata[5] = 0x5a;
								receivedata[6] = (byte)0xa5;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_ENABLE, ret = " + ret);

								receivedata[0] = 0x3;
								receivedata[1] = (byte)0xA3;
								receivedata[2] = 0x1;
								receivedata[3] = 0;
								receivedata[4] = (byte)0xc2;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
								ShowLog.d("PELVEDEX", "Sent PELVEDEX.PELVEDEX_JAVA_CMD_SET_BL_MODE, ret = " + ret);
							}
						}
						// A device in boot loader, or one of the two PIDs, goes straight to part
						// II on a new thread after the connection is closed.
						if((receivedata[4] == 0x55) || PELVEDEX.GET_USB_DEVICE_OLD_BL || (PELVEDEX.PID == 0xff51) || (PELVEDEX.PID == 0xff50)){
							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null) {
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							}
							PELVEDEX.USB_DEVICE_CONNECTION.close();
							ShowLog.d("PELVEDEX", "Go to partII");
							upgradeFirmwareThreadPartII = new Thread(new Runnable(){
								public void run(){
									upgradeFirmwarePartII();
								}
							});
							upgradeFirmwareThreadPartII.start();

							isGoToPartII = false;
						}
						else{
							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null) {
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							}
							PELVEDEX.USB_DEVICE_CONNECTION.close();
							// Otherwise part II is left to mUsbReceiver, which starts it on the
							// next permission grant.
							isGoToPartII = true;
							return ;
						}

					}
				}catch (Exception e){
					// Any exception in part I, including from a null connection, posts
					// ConnectionException (what 14).
					e.printStackTrace();
	    			ShowLog.d("PELVEDEX", "Exception on upgrade firmware for usb_hid interface");
					Message mg = new Message();
					mg.what = 14;
					handler.sendMessage(mg);
				}

			}else{
				// Device found but not permitted: what 13 shows the no-permission dialog.
				ShowLog.d("PELVEDEX", "Usb_hid device no control permission");
				Message mg = new Message();
				mg.what = 13;
				handler.sendMessage(mg);
			}
		}else{
			ShowLog.d("PELVEDEX", "else PELVEDEX.GET_USB_DEVICE false");
		}
	}

	public void upgradeFirmwarePartII() {

		// Waits 1 s, then checks permission once a second for up to 60 s, for example while the
		// device re-enumerates in boot-loader mode.
		PELVEDEX.sleep(1000);
		int checkPermission;
		// After permission is found the body runs once: the break at the end of the loop leaves
		// after one attempt, whether it succeeded or threw.
		for (checkPermission = 0; checkPermission < 60; checkPermission++) {
			if (!PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE)) {

				ShowLog.d("PELVEDEX", "upgradeFirmwarePartII error hasPermission checkPermission = " + checkPermission);

				PELVEDEX.sleep(1000);
				continue;
			}

			try {

				PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);

				PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);

				if (PELVEDEX.USB_INTERFACE1 != null) {
					PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);
				}

				// MMP devices get the master image here; part III handles slaves afterwards.
				if (PELVEDEX.SUPPORT_MMP) {
					PELVEDEX.sleep(1000);

					ret = checkbusy();
					if(ret < 0 ){
						ShowLog.d("PELVEDEX", "busy");
					}

					receivedata[0] = 3;
					receivedata[1] = 0x66;
					receivedata[2] = 1;
					receivedata[3] = 0;
					receivedata[4] = 0;
					receivedata[5] = 0;
					receivedata[6] = 64;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

					ShowLog.d("PELVEDEX", " check to bl page, ret = " + ret);

					// Asks for and reads a 64-byte status; the result is only logged.
					receivedata[0] = 3;
					receivedata[1] = (byte)0x88;
					receivedata[2] = 1;
					receivedata[3] = 0;
					receivedata[4] = 0;
					receivedata[5] = 0;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "check bl page, ret = " + ret);

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "page status = " + receivedata[0] + "   ret = " + ret);

					// Two-byte payload A5 5A, logged as setting up the program key.
					receivedata[0] = 3;
					receivedata[1] = 0x66;
					receivedata[2] = 2;
					receivedata[3] = 0;
					receivedata[4] = 1;
					receivedata[5] = 0;
					receivedata[6] = (byte) 0xA5;
					receivedata[7] = 0x5A;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);
					ShowLog.d("PELVEDEX", "setup program key, ret = " + ret);

					// Same 12-byte setup layout as for slaves, here with the master start, end and
					// CRC.
					receivedata[0] = 3;
					receivedata[1] = 0x66;
					receivedata[2] = 12;
					receivedata[3] = 0;
					receivedata[4] = 0x4;
					receivedata[5] = 0;
					receivedata[6] = 0;
					receivedata[7] = 0;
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

					// Fills the 64 bytes after the master image with 0xFF so the last 32-byte
					// block sends padding.
					for (int kk = (Master_ap_end_addr + 1); kk < ((Master_ap_end_addr + 1) + 64); kk++) {
						Master_data[kk] = (byte) 0xFF;
					}

					int j = 0;
					// 32-byte blocks with checkbusy after each; the first failed transfer posts
					// what 9 with arg1 0 and ends part II.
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
							// Percent done after this block, using the same formula as the slave
							// write in part I.
							msg.arg1 = (((i + 32) - Master_ap_start_addr) * 100) / (Master_ap_end_addr - Master_ap_start_addr);
							handler.sendMessage(msg);

							Thread.sleep(5);

							if (ret < 0) {
								ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);

								Message msg1 = new Message();
								msg1.what = 9;
								msg1.arg1 = 0;
								handler.sendMessage(msg1);

								return;
							}

						ret = checkbusy();
						if(ret < 0 ){
							ShowLog.d("PELVEDEX", "busy");
						}
					}

					openPermission = false;
					USBATTACHED = false;

					// Argument byte 4 is 3 and payload 0x55, logged as the switch to AP mode; a
					// failure is only logged.
					receivedata[0] = 3;
					receivedata[1] = 0x66;
					receivedata[2] = 1;
					receivedata[3] = 0;
					receivedata[4] = 3;
					receivedata[5] = 0;
					receivedata[6] = 0x55;

					ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 64, 1000);

					if (ret < 0) {
						ShowLog.d("PELVEDEX", "change to ap mode error  , ret = " + ret);
					}

					PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);

					if (PELVEDEX.USB_INTERFACE1 != null) {
						PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
					}

					PELVEDEX.USB_DEVICE_CONNECTION.close();

					// Part III is left to mUsbReceiver and starts on the next permission grant.
					isGoToPartIII = true;

					break;
				} else {

					ShowLog.d("PELVEDEX", "partII partII partII partII partII ");

					// 65360 and 65361 are 0xFF50 and 0xFF51 in decimal; these devices and old boot
					// loaders skip the kernel-version read.
					if (PELVEDEX.GET_USB_DEVICE_OLD_BL || PELVEDEX.PID == 65360
							|| PELVEDEX.PID == 65361) {

					} else {
						for (int kk = 0; kk < 3; kk++) {

							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 1;
							receivedata[3] = 6;
							receivedata[4] = 0x61;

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

							// DF start from bytes 6 to 8, high byte first: 01 F0 00 gives 0x1F000.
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

					// Falls back to 0x1F000 when the last transfer failed.
					if (ret < 0) {
						df_start_addr = 0x1F000;
					}

					if (PELVEDEX.GET_USB_DEVICE_OLD_BL || PELVEDEX.PID == 65361
							|| PELVEDEX.PID == 65360) {

					} else {
						// Reads the operating mode up to 3 times: 5-byte request, then 64-byte
						// bulk read with byte 4 holding the mode.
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

					if (PELVEDEX.PID == 65360
							|| PELVEDEX.PID == 65361
							|| PELVEDEX.ic_2510) {
						df_start_addr = 0xF000;
					}

					// Writing proceeds only in boot-loader mode (0x55) or for the device types
					// assumed to be in it; otherwise BL fail (what 6) is posted and part II ends.
					if (receivedata[4] == 0x55 || PELVEDEX.GET_USB_DEVICE_OLD_BL
							|| PELVEDEX.PID == 65361
							|| PELVEDEX.PID == 65360) {

						Message m = new Message();
						m.what = 5;
						handler.sendMessage(m);

						int i;
						// CRC-checked flow for PIDs 0xff50/0xff51 and ic_2510: DF first, then AP,
						// each enabled, written in 33-byte commands, then checksummed by the
						// device.
						if (PELVEDEX.PID == 65360
								|| PELVEDEX.PID == 65361
								|| PELVEDEX.ic_2510) {

							ShowLog.d("PELVEDEX", "ILI251X upgrade flow");

							int j;
							// An all-zero 64-byte report is sent before the enable frame.
							for(int ba =0;ba<64;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 64, 1000);
							ShowLog.d("PELVEDEX", "Sent 1 PELVEDEX. flash test test 00, ret = " + ret);

							// 0xA3 frames count their payload from index 4 in byte 2: here 10
							// bytes, C4 5A A5, region 01 for DF, then the end address and CRC.
							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 10;
							receivedata[3] = 0;
							receivedata[4] = (byte) 0xC4;
							receivedata[5] = 0x5a;
							receivedata[6] = (byte) 0xA5;
							receivedata[7] = 0x1;

							// Both the end address and the checksum are 24 bits, high byte first
							// (unlike the little-endian MMP setup): df_end_addr 0xF010 gives 00 F0
							// 10.
							receivedata[8] = (byte) (df_end_addr >> 16);
							receivedata[9] = (byte) ((df_end_addr >> 8) & 0xFF);
							receivedata[10] = (byte) (df_end_addr & 0xFF);

							// crc_df is 16 bits, so byte 11 is always 0 here.
							receivedata[11] = (byte) (crc_df >> 16);
							receivedata[12] = (byte) ((crc_df >> 8) & 0xFF);
							receivedata[13] = (byte) (crc_df & 0xFF);

							ShowLog.d("PELVEDEX", " df_end_addr = " + Integer.toHexString(df_end_addr)
									+ " crc_df = " + Integer.toHexString(crc_df));

							// Up to 5 tries 100 ms apart; the loop stops at the first transfer
							// that succeeds.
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

							// Polls system status (0x80) every 50 ms until byte 4 reads 0x50 or
							// six polls have run.
							int count = 0;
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

							} while (receivedata[4] != 0x50 && count <= 5);

							// A zeroed 37-byte report is sent before the DF blocks.
							for(int ba =0;ba<37;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 37, 1000);
								ShowLog.d("PELVEDEX",
										"2 Sent " + "PELVEDEX. flash PELVEDEX_JAVA_CMD_WRITE_ENABLE test test 00, data[df_start_addr]  = " + Integer.toHexString(data[df_start_addr]));

							// DF is written 32 bytes per 37-byte frame: byte 4 is 0xC3 and the
							// data occupy 5 to 36, with 50 ms between frames.
							for (i = df_start_addr; i < df_end_addr; i += 32) {
								Thread.sleep(50);

								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 33;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC3;

								for (int k = 0; k < 32; k++) {

									// Without DF data every byte is 0xFF; with it, bytes from
									// df_end_addr on are 0.
									if(has_df == false){
										receivedata[k + 5] = (byte) 0xFF;
									}else{
										if ((i + k) >= df_end_addr) {
											receivedata[k + 5] = 0x0;
										} else {
											receivedata[k + 5] = data[i + k];
										}
									}

								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 37, 100);

								// One retry per block; a second failure posts what 9 with arg1 0
								// and ends part II.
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
								// Percent done after this block: with DF 0xF000 to 0xF010 the only
								// block gives 32·100/16 = 200.
								msg.arg1 = (((i + 32) - df_start_addr) * 100) / (df_end_addr - df_start_addr);
								handler.sendMessage(msg);
							}

							// 0xC7 starts the device's checksum of the written area; status is
							// then polled until 0x50.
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

							} while (receivedata[4] != 0x50 && count <= 5);

							// Up to 3 reads of the checksum result, with 0xC7 and 4 in byte 3;
							// byte 4 is the low and byte 5 the high byte.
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
									// A mismatch posts a CRC error (what 9, arg1 1) but the AP
									// half is still written.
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

							// Also posts a CRC error when every read failed.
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

							// Same 10-byte enable frame, region byte 0 for AP.
							receivedata[0] = 3;
							receivedata[1] = (byte) 0xA3;
							receivedata[2] = 10;
							receivedata[3] = 0;
							receivedata[4] = (byte) 0xC4;
							receivedata[5] = 0x5a;
							receivedata[6] = (byte) 0xA5;
							receivedata[7] = 0x0;

							// The end sent is one past the last AP byte: ap_end_addr 0x7FFF gives
							// 00 80 00.
							receivedata[8] = (byte) ((ap_end_addr + 1) >> 16);
							receivedata[9] = (byte) (((ap_end_addr + 1) >> 8) & 0xFF);
							receivedata[10] = (byte) ((ap_end_addr + 1) & 0xFF);

							// The CRC is 16 bits, so byte 11 is fixed at 0 and bytes 12 and 13
							// hold the CRC high byte first.
							receivedata[11] = 0;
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

							} while (receivedata[4] != 0x50 && count <= 5);

							// The end is not moved in this flow, so the copy equals ap_end_addr.
							tmp_ap_end_addr = ap_end_addr;

							if(((ap_end_addr + 1) % 32) != 0){
							}

							for(int ba =0;ba<37;ba++){
								receivedata[ba]=0x00;
							}
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
									receivedata, 37, 1000);							
								ShowLog.d("PELVEDEX", "Sent 4 PELVEDEX. AP test test 00, ret = " + ret);

							// Blocks start at ap_start_addr while i is below the inclusive end;
							// with end 0x7FEF the last block 0x7FE0 carries 16 image bytes and 16
							// bytes of 0xFF.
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
								// Percent done after this block, relative to the AP range.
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

							} while (receivedata[4] != 0x50 && count <= 5);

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

									ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 1000);

									ShowLog.d("PELVEDEX", "retry 33333 Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_CHECKSUM, ret = " + ret + "\treceivedata[4] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[4])) 
											+ " receivedata[5] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[5])) + " receivedata[6] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[6])) 
											+ " receivedata[7] = 0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[7])));

								} else {
									// The device's AP checksum, low byte in byte 4, must equal
									// crc; a mismatch posts what 9 with arg1 1.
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

							if (ret < 0) {
								Message m1 = new Message();
								m1.arg1 = 1;
								m1.what = 9;
								handler.sendMessage(m1);
							}

						} else {
							// Byte-sum flow for the other devices: non-old-BL ones use 0xA3
							// frames, old boot loaders raw bulk packets.
							int j;
							if (!PELVEDEX.GET_USB_DEVICE_OLD_BL) {

								// A 64-byte report of 0xFF is sent before the DF enable frame.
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

								// Without DF data the end is forced to 0x1FFFF and the checksum to
								// 0xFF000.
								if (has_df == false) {
									df_end_addr = 0x1FFFF;
									// 0xFF000 equals 0xFF × 4096, the byte sum of 4096 bytes of
									// 0xFF.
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

								// A 37-byte report of 0xFF precedes the DF blocks.
								for (j = 0; j < 37; j++) {
									receivedata[j] = (byte) 0xFF;
								}

								ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
										receivedata, 37, 1000);

								// DF blocks in 37-byte frames with 0xC3 at byte 4 and data at 5 to
								// 36; bytes from df_end_addr on are 0, or all 0xFF without DF
								// data.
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
												receivedata[k + 5] = 0x0;
											} else {
												receivedata[k + 5] = data[i + k];
											}
										}
									}

									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0,
											receivedata, 37, 1000);
									// Paces the device: 50 ms every 16th block as counted by j,
									// plus 10 ms after each block.
									if (j % 16 == 0) {
										Thread.sleep(50);
									}
									j++;

									Message msg = new Message();
									msg.what = 12;
									msg.arg1 = (((i + 32) - df_start_addr) * 100) / (df_end_addr - df_start_addr);
									handler.sendMessage(msg);

									// The first failed block posts what 9 with arg1 0 and ends
									// part II.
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

								// AP enable frame; the end and byte sum sent cover the 0xFF
								// padding written after the image.
								receivedata[0] = 3;
								receivedata[1] = (byte) 0xA3;
								receivedata[2] = 10;
								receivedata[3] = 0;
								receivedata[4] = (byte) 0xC4;
								receivedata[5] = 0x5A;
								receivedata[6] = (byte) 0xA5;
								receivedata[7] = 0x0;

								// Unaligned end: padding runs to a 32-byte boundary plus one more
								// block. ap_end_addr 0x7FEF gives (0x7FF0 % 32) = 16, end 0x7FEF +
								// 64 - 16 = 0x801F and sum + 48·255.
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

									// Aligned end: one extra block of 0xFF. ap_end_addr 0x7FFF
									// gives end 0x801F and sum + 8160, which is 32·255.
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

								// ap_end_addr itself moves 32 bytes on; tmp_ap_end_addr keeps the
								// real image end for the 0xFF decision.
								tmp_ap_end_addr = ap_end_addr;
								ap_end_addr += 32;

								j = 0;
								// With start 0 and real end 0x7FFF the loop runs to i = 0x8000,
								// whose block is all 0xFF, matching the 32 padding bytes counted
								// above.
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

								// Old boot loader: a 4-byte signature, then the image as raw
								// 64-byte bulk packets on USB_ENDPOINT_WRITE.
								ShowLog.d("PELVEDEX", "10   old bl flow");
								ShowLog.d("PELVEDEX", "has_df = " + has_df);
								// Four-byte signature A5 F1 00 00 sent by bulk transfer, then a 1
								// s wait.
								receivedata[0] = (byte) 0xA5;
								receivedata[1] = (byte) 0xF1;
								receivedata[2] = 0x0;
								receivedata[3] = 0x0;
								ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_WRITE,
										receivedata, 4, 1000);
								ShowLog.d("PELVEDEX", "write signature, ret = " + ret);
								Thread.sleep(1000);

								// Without DF data the write runs up to 0x1FFFF, all 0xFF after the
								// AP image.
								if (has_df == false) {
									df_end_addr = 0x1FFFF;
								}

								ShowLog.d("PELVEDEX", "df_end_addr = 0x" + Integer.toHexString(df_end_addr));
								j = 0;
								// Covers ap_start_addr up to df_end_addr+63 in 64-byte steps; with
								// DF, bytes between ap_end_addr and df_start_addr and from
								// df_end_addr on are 0xFF.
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
									// Percent done after this packet, measured against
									// df_end_addr.
									msg.arg1 = (((i + 64) - ap_start_addr) * 100) / (df_end_addr - ap_start_addr);
									handler.sendMessage(msg);

									// A short write counts as failure too: the packet is printed,
									// what 9 with arg1 0 posted and part II ended.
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

						// Writing is done, so back presses now finish the activity.
						upgrade_end = true;
						openPermission = false;
						USBATTACHED = false;

						ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);

						// Part III may now be started by the next permission grant while the
						// AP-mode loop below runs.
						isGoToPartIII = true;
						// Up to 20 attempts; the loop ends early once changetoap is true, which
						// part III's non-MMP branch sets.
						for (i = 0; i < 20 && !changetoap; i++) {

							// Old boot loaders get one finish packet AA 55 A5 F1 padded with
							// zeros, then 1 s wait, and the loop ends.
							if (PELVEDEX.GET_USB_DEVICE_OLD_BL) {
									receivedata[0] = (byte) 0xAA;
									receivedata[1] = 0x55;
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
								// Others get write enable (C4 5A A5), set-AP-mode (C1) and a mode
								// read; 0x5A in byte 4 ends the loop.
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

								if (receivedata[4] == 0x5A) {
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

						// Device not in boot-loader mode: BL fail is shown and nothing is written.
						Message m = new Message();
						m.what = 6;
						handler.sendMessage(m);
					}
				}

			} catch (Exception e) {
				// Any exception posts ConnectionException (what 14); the break below then ends
				// part II.
				e.printStackTrace();
				ShowLog.d("PELVEDEX", "Exception on upgradeFirmwarePartII()");
				Message mg = new Message();
				mg.what = 14;
				handler.sendMessage(mg);
			}
			break;
		}

		// Only true when permission never appeared during the 60 checks.
		if(checkPermission>=60){
			Message mg = new Message();
			mg.what = 13;
			handler.sendMessage(mg);
		}

	}

    public void upgradeFirmwarePartIII()
    {
        // Without permission part III only logs; no message reaches the handler.
        if(PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE))
        {
            try
            {
            	// MMP devices repeat part I's info read to see what the master write left and
            	// which slaves still differ.
            	if(PELVEDEX.SUPPORT_MMP)
            	{
            		PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
            		PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
            		if(PELVEDEX.USB_INTERFACE1!=null){ PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);}

                    // Waits 1 s after opening before the first busy check.
                    PELVEDEX.sleep(1000);
                    ret = checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                    receivedata[0]=0x03;
                    // -0x78 is 0x88 as a signed byte; the frames below use signed literals for the
                    // same command bytes as part I.
                    receivedata[1]=-0x78;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    // One-byte status read after each 0x88 request; results are only kept in ret.
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 1, 1000);

                    receivedata[0]=0x03;
                    receivedata[1]=-0x78;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x02;
                    receivedata[5]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 1, 1000);

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                    ret=checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                    // Same 3-try info read as part I; -0x01 in byte 2 is 0xFF.
                    for(int kk=0; kk<3; kk++)
                    {
                        receivedata[0]=0x03;
                        receivedata[1]=-0x78;
                        receivedata[2]=-0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x00;
                        receivedata[5]=0x00;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

                        receivedata[0]=-0x01;

                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 0xff, 1000);
                        ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);

                        if(ret < 0)
                        {
                            ShowLog.d("PELVEDEX", "Read Device mode error    ret = " + ret);
                            PELVEDEX.sleep(10);
                        }
                        else
                            break;
                    }

                    for(int kk=0; kk<=0xff; kk++)
                    {
                    }
                    // Slave count from byte 11 with 0 and 0xFF replaced by 10, as in part I.
                    MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[11]); 
                    if(MCU_Kernel_Ver_6 == 0 || MCU_Kernel_Ver_6 == 0xff)
                    {
                        MCU_Kernel_Ver_6 = 10 ;//hardcode;
                        MMP_IC_Slave_crc = new int[10];
                        MMP_IC_Slave_VER = new int[10];
                        Slave_same = new boolean[10];

                    }
                    else
                    {
                        MMP_IC_Slave_crc = new  int[MCU_Kernel_Ver_6];
                        MMP_IC_Slave_VER = new int[MCU_Kernel_Ver_6];
                        Slave_same = new boolean[MCU_Kernel_Ver_6];
                    }

                    tempICType[0] = receivedata[6];
                    tempICType[1] = receivedata[7];

                    // Master version from bytes 16 to 19 and CRC from 37 and 38, both least
                    // significant first.
                    MMP_IC_Master_VER = (PELVEDEX.ByteToInt(receivedata[19])<<24) | (PELVEDEX.ByteToInt(receivedata[18])<<16) | (PELVEDEX.ByteToInt(receivedata[17])<<8) | PELVEDEX.ByteToInt(receivedata[16]);
                    MMP_IC_Master_crc = (PELVEDEX.ByteToInt(receivedata[38])<<8) | PELVEDEX.ByteToInt(receivedata[37]);

                    System.out.printf("PELVEDEX MMP_IC_Master_VER 0x%x, MMP_IC_Master_crc 0x%x MCU_Kernel_Ver_6 = 0x%x\n", MMP_IC_Master_VER, MMP_IC_Master_crc, MCU_Kernel_Ver_6);

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x05;
                    // Page 5 before the slave table read, page 0 after, as in part I.
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    ShowLog.d("PELVEDEX", "change to special control page, ret = " + ret);
                    ret=checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                    receivedata[0]=0x03;
                    receivedata[1]=-0x78;
                    receivedata[2]=0x20;
                    receivedata[3]=0x00;

                    receivedata[4]=0x04;
                    receivedata[5]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                    ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

                    receivedata[0]=-0x01;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 0xff, 1000);

                    for(int kk=0; kk<32; kk++)
                    {
                    }

                    // each slave reports 4 bytes: version (2 bytes) and CRC (2 bytes)
                    for(int i=0; i < MCU_Kernel_Ver_6*4; i+=4)
                    {
                        // Slot i from bytes 4i to 4i+3: 34 12 CD AB give version 0x1234 and CRC
                        // 0xABCD; 10 slots read bytes 0 to 39.
                        MMP_IC_Slave_VER[i/4] = PELVEDEX.ByteToInt(receivedata[0+i]) | (PELVEDEX.ByteToInt(receivedata[1+i])<<8);
                        MMP_IC_Slave_crc[i/4] = PELVEDEX.ByteToInt(receivedata[2+i]) | (PELVEDEX.ByteToInt(receivedata[3+i])<<8);
                    }

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    ShowLog.d("PELVEDEX", "change to special control page, ret = " + ret);
                    ret=checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");


                    // Compares against Master_crc and Master_ver from part I's parse, which this
                    // phase does not recompute.
                    if(MMP_IC_Master_crc==Master_crc && MMP_IC_Master_VER==Master_ver)
                        Master_same=true;

                    // Reset so this comparison reflects the device as it is now, not part I's
                    // result.
                    Slave_all_same=true;

                    if(MCU_Kernel_Ver_6==0 || MCU_Kernel_Ver_6 == 0xff )
                    {
                        ShowLog.d("PELVEDEX", "MCU_Kernel_Ver_6 = "  + MCU_Kernel_Ver_6 + " " + "all slave is not same");
                        for(int i=0; i<10; i++)
                        {
                            Slave_same[i]=false;
                            Slave_all_same=false;
                        }
                    }
                    else
                    {
                        for(int i=0; i<MCU_Kernel_Ver_6; i++)
                        {
                            if(MMP_IC_Slave_crc[i]==Slave_crc && MMP_IC_Slave_VER[i]==Slave_ver)
                            {
                                Slave_same[i]=true;
                                ShowLog.d("PELVEDEX", "Slave_same " + (i+1) + " is same");
                            }
                            else
                            {
                                Slave_same[i]=false;
                                Slave_all_same=false;
                                System.out.printf("PELVEDEX MMP_IC_Slave_crc[i] 0x%x, Slave_crc 0x%x\n", MMP_IC_Slave_crc[i], Slave_crc);
                                ShowLog.d("PELVEDEX", "Slave_same " + (i+1) + " is not not same");
                            }
                        }
                    }
                    // All slaves match: shows the slave-same text (what 11, arg1 2).
                    if(Slave_all_same==true)
                    {
                        ShowLog.d("PELVEDEX", "Slave_same  is same");
                        Message meg = new Message();
                        meg.arg1 = 2;
                        meg.what = 11;
                        handler.sendMessage(meg);
                    }

                    // PIDs 6, 16 and 65330 (0xFF32) get AP fail when byte 4 of the buffer is not
                    // 0x5A.
                    if(receivedata[4]!=0x5A && (PELVEDEX.PID == 6 || PELVEDEX.PID == 16 || PELVEDEX.PID==65330))
                    {
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    }
                    else
                    {
                        // The upgrade ends here when only the master was requested or the slaves
                        // already match.
                        if((PELVEDEX.UPGRADE_SLAVE==false && PELVEDEX.UPGRADE_MASTER==true) || Slave_all_same==true)
                        {
                            Message msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            upgrade_end=true;
                        }
                    }

                    // Slaves are written when they differ and are in scope: merged file, or
                    // requested on a device not in boot-loader mode.
                    if((PELVEDEX.MASTER_SLAVE_MERGE==true ||
                            (PELVEDEX.UPGRADE_SLAVE==true && PELVEDEX.GET_USB_DEVICE_OLD_BL==false))
                            && Slave_all_same==false
                            )
                    {
                        Message meg = new Message();
                        meg.what = 2;
                        meg.arg1 = 2;
                        handler.sendMessage(meg);

                        Message mg = new Message();
                        mg.what = 4;
                        mg.arg1 = 2;
                        handler.sendMessage(mg);

                        ShowLog.d("PELVEDEX", "sleep 0000 ");
                        // Re-reads the slave count from byte 5 of a 6-byte status, 64 bytes on old
                        // BL, up to 3 tries.
                        for(int kk=0; kk<3; kk++)
                        {
                            receivedata[0]=0x03;
                            receivedata[1]=-0x78;
                            receivedata[2]=0x06;
                            receivedata[3]=0x00;
                            receivedata[4]=0x06;
                            receivedata[5]=0x00;
                            ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                            ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);
                            receivedata[0]=-0x01;
                            if(PELVEDEX.GET_USB_DEVICE_OLD_BL==true)
                            {
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 0x40, 1000);
                            }
                            else
                            {
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 6, 1000);
                            }
                            if(ret < 0)
                            {
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_6 error \tret = " + ret);
                                PELVEDEX.sleep(10);
                            }
                            else
                            {
                                MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[5]);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_1 = " + PELVEDEX.ByteToInt(receivedata[0]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_2 = " + PELVEDEX.ByteToInt(receivedata[1]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_3 = " + PELVEDEX.ByteToInt(receivedata[2]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_4 = " + PELVEDEX.ByteToInt(receivedata[3]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_5 = " + PELVEDEX.ByteToInt(receivedata[4]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_6 = " + MCU_Kernel_Ver_6 + "   ret = " + ret);
                                break;
                            }
                        }

                        // Page 0x41 and the same waits as part I's slave path before selecting
                        // slaves.
                        receivedata[0]=0x03;
                        receivedata[1]=0x66;
                        receivedata[2]=0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x00;
                        receivedata[5]=0x00;
                        receivedata[6]=0x41;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        PELVEDEX.sleep(1000);
                        ret=checkbusy();
                        if(ret < 0) ShowLog.d("PELVEDEX", "busy");
                        PELVEDEX.sleep(500);

                        // pad the 64 bytes after the slave image with 0xFF
                        for(int kk=Slave_ap_end_addr + 1; kk < Slave_ap_end_addr + 65; kk++)
                        {
                            // -0x1 is 0xFF: the 64 bytes after the slave image become padding for
                            // the last block.
                            Slave_data[kk]=-0x1;
                        }

                        // Slave numbers are 1-based here; slot n is Slave_same[n-1].
                        for(int slave_ic_num = 1; slave_ic_num<= MCU_Kernel_Ver_6; slave_ic_num++)
                        {
                            Message mg1 = new Message();
                            mg1.what = 10;
                            mg1.arg1 = slave_ic_num;
                            handler.sendMessage(mg1);

                            if(Slave_same[slave_ic_num-1] == false)
                            {
                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x03;
                                receivedata[3]=0x00;
                                receivedata[4]=0x01;
                                receivedata[5]=0x00;
                                // -0x5B is 0xA5: payload A5 5A then 0xB0 plus the slave number
                                // selects that slave.
                                receivedata[6]=-0x5B;
                                receivedata[7]=0x5A;
                                receivedata[8]=(byte) (0xb0 + slave_ic_num);
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                PELVEDEX.sleep(1000);
                                ret=checkbusy();
                                if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                                // Same 12-byte setup as in part I: zeros, 24-bit little-endian
                                // start and end, CRC low byte first, then 0x20, 0x00.
                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x0C;
                                receivedata[3]=0x00;
                                receivedata[4]=0x04;
                                receivedata[5]=0x00;
                                receivedata[6]=0x00;
                                receivedata[7]=0x00;
                                receivedata[8]=(byte)Slave_ap_start_addr;
                                receivedata[9]=(byte) (Slave_ap_start_addr >> 8);
                                receivedata[10]=(byte) (Slave_ap_start_addr >> 16);
                                receivedata[11]=(byte)Slave_ap_end_addr;
                                receivedata[12]=(byte) (Slave_ap_end_addr >> 8);
                                receivedata[13]=(byte) (Slave_ap_end_addr >> 16);
                                receivedata[14]=(byte)Slave_crc;
                                receivedata[15]=(byte) (Slave_crc >> 8);
                                receivedata[16]=0x20;
                                receivedata[17]=0x00;

                                System.out.printf("PELVEDEX (byte) (Slave_crc) = 0x%02X ,(byte) (Slave_crc >> 8) = 0x%02X \n", (byte) (Slave_crc), (byte) (Slave_crc >> 8));

                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                ShowLog.d("PELVEDEX", "setup , ret = " + ret);

                                ret=checkbusy();
                                if(ret < 0)
                                    ShowLog.d("PELVEDEX", "busy");

                                // send the slave image in 32-byte blocks
                                for(int i=Slave_ap_start_addr,j = 0; i<= Slave_ap_end_addr; i+=32)
                                {
                                    // 32-byte blocks at indexes 6 to 37, checkbusy after each; a
                                    // failed transfer posts what 9 with arg1 0 and ends part III.
                                    receivedata[0]=0x03;
                                    receivedata[1]=0x66;
                                    receivedata[2]=0x20;
                                    receivedata[3]=0x00;
                                    receivedata[4]=0x10;
                                    receivedata[5]=0x00;

                                    for(int k = 0; k < 32; k++)
                                    {
                                        receivedata[6+k]=Slave_data[i+k];
                                    }

                                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                                    if(j%16==0)
                                    {
                                    }

                                    j++;

                                    Message msg = new Message();
                                    msg.what = 12;

                                    // Same percentage formula as part I's slave write.
                                    msg.arg1 = (i + 32 - Slave_ap_start_addr)*100/(Slave_ap_end_addr - Slave_ap_start_addr);

                                    handler.sendMessage(msg);

                                    Thread.sleep(5);
                                    if(ret < 0)
                                    {
                                        ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
                                        Message msg1 = new Message();
                                        msg1.what = 9;
                                        msg1.arg1 = 0;
                                        handler.sendMessage(msg1);
                                        return ;
                                    }

                                    ret=checkbusy();
                                    if(ret < 0)
                                    {
                                        ShowLog.d("PELVEDEX", "busy");
                                    }
                                }
                                // Payload A5 5A 66 after the last block, then 1 s wait and
                                // checkbusy.
                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x03;
                                receivedata[3]=0x00;
                                receivedata[4]=0x01;
                                receivedata[5]=0x00;
                                receivedata[6]=-0x5B;
                                receivedata[7]=0x5A;
                                receivedata[8]=0x66;
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                PELVEDEX.sleep(1000);
                                ret=checkbusy();
                                if(ret < 0) ShowLog.d("PELVEDEX", "busy");


                                // read the slave CRC back and compare it with the file's CRC
                                receivedata[0] = 0x3;
                                // Requests 2 bytes of CRC and reads them low byte first.
                                receivedata[1] = -0x78;
                                receivedata[2] = 0x2;
                                receivedata[3] = 0x0;
                                receivedata[4] = 0xc;
                                receivedata[5] = 0x0;
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 2, 1000);

                                System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
                                System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", Slave_crc & 0xff, (byte) (Slave_crc >> 8));
                                ShowLog.d("PELVEDEX", "IC CODE CRC 0 = " + PELVEDEX.ByteToInt(receivedata[0]) +  "IC CODE CRC 1 = " + PELVEDEX.ByteToInt(receivedata[1]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "FW CODE CRC 0 = " + (Slave_crc & 0xff) +  "FW CODE CRC 1 = " + PELVEDEX.ByteToInt((byte) (Slave_crc >> 8)) +  "\t ret = " + ret);

                                // A mismatch on either byte posts what 9 with arg1 1 and ends part
                                // III before the next slave.
                                if(PELVEDEX.ByteToInt(receivedata[0]) != (Slave_crc & 0xff) || PELVEDEX.ByteToInt(receivedata[1]) != PELVEDEX.ByteToInt((byte) (Slave_crc >> 8)))
                                {
                                    System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
                                    System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", Slave_crc & 0xff, (byte) (Slave_crc >> 8));

                                    new Message();
                                    Message msg = new Message();
                                    msg.arg1=1;
                                    msg.what=9;
                                    handler.sendMessage(msg);
                                    return;
                                }

                                // Payload A5 5A 55 after a matching CRC, then 1 s wait and
                                // checkbusy.
                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x03;
                                receivedata[3]=0x00;
                                receivedata[4]=0x01;
                                receivedata[5]=0x00;
                                receivedata[6]=-0x5B;
                                receivedata[7]=0x5A;
                                receivedata[8]=0x55;
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                PELVEDEX.sleep(1000);
                                ret=checkbusy();
                                if(ret < 0) ShowLog.d("PELVEDEX", "busy");
                            }
                            else
                            {
                                // Already matching slave, skipped.
                                ShowLog.d("PELVEDEX", "continue   continue\t" + slave_ic_num);
                                continue;
                            }
                        }

                        // Page 0 with zeroed argument bytes, a 10 ms wait and checkbusy, as at the
                        // end of part I's slave path.
                        receivedata[0]=0x03;
                        receivedata[1]=0x66;
                        receivedata[2]=0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x00;
                        receivedata[5]=0x00;
                        receivedata[6]=0x00;
                        receivedata[7]=0x00;
                        receivedata[8]=0x00;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        PELVEDEX.sleep(10);
                        ret=checkbusy();
                        if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                        receivedata[0]=0x03;
                        receivedata[1]=-0x78;
                        receivedata[2]=0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x02;
                        receivedata[5]=0x00;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 1, 1000);
                        // A positive length from the one-byte read means AP pass (what 7) and the
                        // upgrade ends; otherwise AP fail (what 8).
                        if(ret > 0)
                        {
                            Message msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            upgrade_end=true;
                            ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);
                        }
                        else
                        {
                            Message ms = new Message();
                            ms.what = 8;
                            handler.sendMessage(ms);
                        }

                        PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
                        if(PELVEDEX.USB_INTERFACE1!=null) PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
                        PELVEDEX.USB_DEVICE_CONNECTION.close();

                        // Cleared so no further grant starts part II.
                        isGoToPartII=false;
                    }
            	}
            	else
            	{
                    // Non-MMP devices only get their operating mode checked here.
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII PARTIII CHECK AGAIN");

                    PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
                    PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
                    if(PELVEDEX.USB_INTERFACE1!=null){ PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);}
                    // Setting changetoap ends part II's AP-mode retry loop at its next check.
                    changetoap=true;
            		receivedata[0]=0x03;
                    // -0x5d is 0xA3 and -0x40 is 0xC0: the same mode read as in part II, answered
                    // by a 64-byte bulk read.
                    receivedata[1]=-0x5d;
                    receivedata[2]=0x01;
                    receivedata[3]=0x01;
                    receivedata[4]=-0x40;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
                    ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret + ",mode=" + receivedata[4]+"PID="+PELVEDEX.PID);

                    // PIDs 6 and 16 must report 0x5A in byte 4; other devices are reported as AP
                    // pass whatever they return.
                    if(receivedata[4]!=0x5A && (PELVEDEX.PID == 6 || PELVEDEX.PID == 16))
                    {
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = 7;
                        handler.sendMessage(msg);
                        upgrade_end=true;
                        ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);
                    }
            	}    
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ShowLog.d("PELVEDEX", "Exception on upgradeFirmwarePartIII()") ;
                Message mg = new Message();
                mg.what = 14;
                handler.sendMessage(mg);
            }

            // After either branch, waits 1 s and then releases and closes the connection.
            PELVEDEX.sleep(1000);

            PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
            if(PELVEDEX.USB_INTERFACE1!=null) PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
            PELVEDEX.USB_DEVICE_CONNECTION.close();
        }
        else
        {
            ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII error hasPermission") ;
        }
    }
    //------------------------------------------------------------
    // overiding back press key.
    //------------------------------------------------------------
    public void onBackPressed()
    {
        // Until a write sequence sets upgrade_end the back key only shows a toast, so the user
        // cannot leave mid-write.
        if (upgrade_end == false) {
            Toast.makeText(UpgradeFirmwareUSBActivity.this, "Upgrade firmware, don't back press", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
    //-----------------------------------------------------------
    // UpgradeFirmwareUSBActivity onDestroy
    //-----------------------------------------------------------
    protected void onDestroy()
    {
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------------------------------
    // Upgrade firmware sub function: update crc
    //---------------------------------------------------------------------------------------------------------------------
    public int UpdateCRC(int crc, byte newbyte)
    {
        // One reflected CRC-16 byte step with polynomial 0x8408 (0x1021 bit-reversed), least
        // significant bit first: UpdateCRC(0, (byte)0x01) returns 0x1189.
        int CRC_POLY = 0x8408;
        int char_bit;
        // newbyte is masked to 0..255 first so a negative byte does not set the upper bits.
        int i = (crc ^ (0xff & newbyte));
        for (char_bit = 0; char_bit < 8; char_bit++) {
            if ((i & 1) != 0) {
                i = (i >> 1) ^ CRC_POLY;
            } else {
                i = i >> 1;
            }
        }
        return i;
    }
    //---------------------------------------------------------------------------------------------------------------------
    // Upgrade firmware sub function: get crc16
    //---------------------------------------------------------------------------------------------------------------------
    public int get_crc16(byte[] bufData, int start_appr, int end_addr)
    {
        // Reflected CRC-16, polynomial 0x8408, starting at 0 with no final XOR, over
        // bufData[start_appr] to bufData[end_addr-2].
        int i, j, CRC, POLYNOMIAL;
        //=begin initial CRC
        POLYNOMIAL = 0x8408;
        CRC = 0x0000;

        // end_addr - 1 is an exclusive bound: get_crc16(buf, 0, 2) processes only buf[0], and
        // returns 0x1189 when it is 0x01; an empty range returns 0.
        for (i = start_appr; i < end_addr - 1; i++) {
            CRC ^= 0xff & bufData[i];
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x01) != 0) {
                    CRC = (CRC >> 1) ^ POLYNOMIAL;
                } else {
                    CRC = CRC >> 1;
                }
            }
        }
        System.out.println(" PELVEDEX   PELVEDEX "  + Integer.toHexString(CRC));
        return CRC;
    }
    //---------------------------------------------------------------------------------------------------------------------
    // Upgrade firmware sub function: check busy
    //---------------------------------------------------------------------------------------------------------------------
    public int checkbusy()
    {
        // Polls the device's busy flag up to 30 times, 100 ms apart, and returns 0 once it is
        // clear or -1 after 30 tries.
        int ret = -1, kk;
        
        outter:
        {
            // Each try asks with a 0x88 frame and reads 64 bytes from an old boot loader, 1 byte
            // otherwise; both overwrite the start of receivedata.
            for (kk = 0; kk < 30; kk++) {
                receivedata[0] = 0x03;
                receivedata[1] = (byte) 0x88;
                receivedata[2] = 0x01;
                receivedata[3] = 0x00;
                receivedata[4] = 0x00;
                receivedata[5] = 0x00;
                ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
				if (ret < 0)
                ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

                if (PELVEDEX.GET_USB_DEVICE_OLD_BL) {
                    ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 64, 1000);// check status

                } else {
                    ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 1, 1000);// check status
                }
                if (ret < 0)
                ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);
                if (ret > 0) {
                    // Bit 7 of the first status byte set means busy; a clear bit ends the wait
                    // with 0 (0x05 counts as ready, 0x85 as busy).
                    if ((receivedata[0] & 0x80) == 0) {
                        ret = 0;
                        break outter;
                    }
                }
                // Also reached after a failed transfer, so a device that does not answer costs up
                // to 30 tries plus timeouts.
                PELVEDEX.sleep(100);
            }
        }

        // Only a loop that ran all 30 tries reaches kk 30; an early break leaves kk below it and
        // ret at 0.
        if (kk >= 30) {
            ret = -1;
        }
        return ret;
    }
    //---------------------------------------------------------------------------------------------------------------------
    // Find and check device authority state
    public void checkAndSetUsbDevicePermission() {
        // The broadcast uses the same action as onCreate's filter, so the answer to
        // requestPermission arrives in mUsbReceiver.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.pelvedex.touchutility.USB_PERMISSION"), 0);
        HashMap<String, UsbDevice> deviceList = PELVEDEX.USB_MANAGER.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        ShowLog.d("PELVEDEX", "deviceList.size = " + deviceList.size());
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
			ShowLog.d("PELVEDEX", "VID:" + device.getVendorId() + ", PID:" + device.getProductId());
            // Only the first device with PELVEDEX.VID is taken; the loop breaks after it.
            if (device.getVendorId() != PELVEDEX.VID)
                continue;

            // Records the first device with PELVEDEX.VID in the shared PELVEDEX fields the phases
            // use, then leaves the loop.
            PELVEDEX.PID = device.getProductId();
            PELVEDEX.GET_USB_DEVICE = true;
            // Interface 0 endpoint 0 is the read endpoint by default; with one interface, a second
            // endpoint becomes the write endpoint.
            PELVEDEX.USB_INTERFACE0 = device.getInterface(0);
            PELVEDEX.USB_ENDPOINT_READ = device.getInterface(0).getEndpoint(0);
            if (device.getInterfaceCount() == 1)
            {
                PELVEDEX.USB_INTERFACE1 = null;
                if (device.getInterface(0).getEndpointCount() > 1) {
                    PELVEDEX.USB_ENDPOINT_WRITE = device.getInterface(0).getEndpoint(1);
                }
            }
            else if (device.getInterfaceCount() == 2)
            {
                // With two interfaces, interface 1 is claimed as well and its first endpoint
                // replaces the read endpoint.
                PELVEDEX.USB_INTERFACE1 = device.getInterface(1);
                PELVEDEX.USB_ENDPOINT_READ = device.getInterface(1).getEndpoint(0);
            }

            // requestPermission only shows the system dialog; the result comes back later as a
            // broadcast, not from this call.
            if (!PELVEDEX.USB_MANAGER.hasPermission(device)) {
                ShowLog.d("PELVEDEX", "UpgradeFirmwareUSBActivity Select to open permission requestPermission");
                PELVEDEX.USB_MANAGER.requestPermission(device, permissionIntent);
            }

            // The old-BL flag is set from the product ID here just as in mUsbReceiver's attach
            // branch.
            if (device.getProductId() == PELVEDEX.OLD_BL_PID || device.getProductId() == PELVEDEX.MMP_BL_PID || device.getProductId() == PELVEDEX.MMP_BL_PID_2) {
                ShowLog.d("PELVEDEX", "Usb_Hid device be attach, pid is BL_PID");
                PELVEDEX.GET_USB_DEVICE_OLD_BL = true;
            } else {
                PELVEDEX.GET_USB_DEVICE_OLD_BL = false;
            }
            // USB_DEVICE is the handle every phase opens and checks permission for.
            PELVEDEX.USB_DEVICE = device;
            break;
        }
    }
}
