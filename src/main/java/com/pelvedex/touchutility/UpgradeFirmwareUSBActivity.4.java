package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Activity that upgrades touch-controller firmware over a USB HID connection. Progress, results
 * and errors are reported to the UI by posting Messages with numeric what codes to handler.
 */
public class UpgradeFirmwareUSBActivity extends Activity {

	Button backButton;

	String hexLoc = "";
	String Master_hexLoc = "";
	String Slave_hexLoc = "";
	Bundle bundle;
	/**
	 * Parse state shared by all hex loops. exaddr holds the upper 16 address bits from the last
	 * type 04 record.
	 */
	int len, addr, type, exaddr = 0, type_switch_hex;
	/**
	 * Shared command and reply buffer. Frames are sent as 64 bytes, but some reads request up to
	 * 0xff bytes into it.
	 */
	byte receivedata[] = new byte[256];
	byte[] tempICType = new byte[64];
	int ret = -1;

	Thread upgradeFirmwareThreadPartII;
	boolean isGoToPartII = false;
	boolean has_df = false;

	int ap_start_addr = 0, df_start_addr = 0;
	int ap_end_addr = 0x0, df_end_addr = 0;
	int ap_check = 0, df_check = 0;
	int crc = 0, crc_df = 0;
	int Master_exaddr = 0;
	int Master_ap_start_addr = 0, Master_df_start_addr = 0;
	int Master_ap_end_addr = 0x0, Master_df_end_addr = 0;
	int Master_ap_check = 0, Master_df_check = 0;
	int Master_crc = 0;
	int Master_ver = 0;

	int Slave_exaddr = 0;
	int Slave_ap_start_addr = 0, Slave_df_start_addr = 0;
	int Slave_ap_end_addr = 0x0, Slave_df_end_addr = 0;
	int Slave_ap_check = 0, Slave_df_check = 0;
	int Slave_crc = 0;
	int Slave_ver = 0;
	int MCU_Kernel_Ver_6 = 0;
	int MMP_master_system_info_addr = 0;
	int MMP_slave_system_info_addr = 0;
	int MMP_IC_Master_crc = 0;
	int[] MMP_IC_Slave_crc;
	int MMP_IC_Master_VER = 0;
	int[] MMP_IC_Slave_VER;

	byte[] data, Master_data, Slave_data;
	boolean Slave_same[], Slave_all_same = false;
	int Master = 0, Slave = 0;
	boolean upgrade_end = false;
	boolean openPermission = false;
	boolean USBATTACHED = false;
	boolean Master_same = false;

	Handler handler;

	/**
	 * Opens the device, probes for MMP support, parses the Intel HEX file(s) and compares them
	 * with what the IC reports. It then either writes slave firmware itself or switches the device
	 * and hands off to part II. Every exit reports through handler, except when GET_USB_DEVICE is
	 * false, which only logs.
	 */
	public void upgradeFirmwarePartI(){
		if(PELVEDEX.GET_USB_DEVICE) {
			if(PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE)) {
				try{
					PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
					// force = true makes Android detach any kernel driver bound to the interface
					// so this app can use it.
					PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0,true);
					if(PELVEDEX.USB_INTERFACE1 != null) {
						PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1,true);
					}

					if(PELVEDEX.GET_USB_DEVICE_OLD_BL){
						Message m = new Message();
						m.what = 5;
						handler.sendMessage(m);
					}

					// Runs three tries only when MANUL_SUPPORT_MMP is set, otherwise zero. A
					// failed read retries after 10 ms. The first successful read decides
					// SUPPORT_MMP and ends the loop. If all tries fail, SUPPORT_MMP keeps its
					// previous value.
					for(int kk=0; kk<(PELVEDEX.MANUL_SUPPORT_MMP ? 3 : 0); kk++){
						receivedata[0] = 0x3;
						receivedata[1] = (byte)0x88;
						receivedata[2] = 0x1;
						receivedata[3] = 0;
						receivedata[4] = 0;
						receivedata[5] = 0;
						// Frames go out as a 64-byte HID SET_REPORT: class request 9 to the
						// interface, output report ID 3. That is why byte 0 is always 0x3. Replies
						// come back by GET_REPORT (request 1, input report ID 3) into the same
						// buffer, overwriting the command bytes.
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = "+ret);
						// Byte 0 is preset to 0xFF so that a reply still reading 0xFF, whether
						// left untouched or sent as 0xFF, is treated below as no MMP support.
						receivedata[0] = (byte)0xFF;
						if(PELVEDEX.GET_USB_DEVICE_OLD_BL) {
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 64, 1000);
						}
						else {
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 1, 1000);
						}
						ShowLog.d("PELVEDEX","busy status = "+receivedata[0]+"   ret = "+ret);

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

									// Parsed as (byte4 == 0 && byte5 == 0) || byte4 == 255 ||
									// byte5 == 255. Only those kernel-version values keep MMP on.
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
						// If the last attempt in the loop above still failed, MMP support is
						// assumed rather than cleared.
						if(ret < 0) {
							PELVEDEX.SUPPORT_MMP = true;
						}
					}
					ShowLog.d("PELVEDEX","SUPPORT_MMP "+PELVEDEX.SUPPORT_MMP);

					if(PELVEDEX.SUPPORT_MMP) {
						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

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
						MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[11]);
						// A count of 0x00 or 0xff is treated as unreported, and 10 slots are
						// allocated instead. These arrays fix the size that the slave loops
						// further down must stay within.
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

						tempICType[0] = receivedata[6];
						tempICType[1] = receivedata[7];

						// The firmware version on the IC is little-endian in reply bytes 16..19.
						// Values 01 02 03 04 there give 0x04030201.
						MMP_IC_Master_VER = ((PELVEDEX.ByteToInt(receivedata[19]) << 24)
								| (PELVEDEX.ByteToInt(receivedata[18]) << 16)
								| (PELVEDEX.ByteToInt(receivedata[17]) << 8)
								| (PELVEDEX.ByteToInt(receivedata[16]) << 0));
						// The IC's master CRC is little-endian in bytes 37..38. 0x34 at 37 and
						// 0x12 at 38 give 0x1234.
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
						receivedata[6] = 0x5;
						ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
						ShowLog.d("PELVEDEX","change to special control page, ret = "+ret);

						ret = checkbusy();
						if(ret < 0){
							ShowLog.d("PELVEDEX", "busy");
						}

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
							MMP_IC_Slave_VER[i/4] = PELVEDEX.ByteToInt(receivedata[i+0]) |
											PELVEDEX.ByteToInt(receivedata[i+1]) << 8;
							MMP_IC_Slave_crc[i/4] = PELVEDEX.ByteToInt(receivedata[i+2]) |
											PELVEDEX.ByteToInt(receivedata[i+3]) << 8;
						}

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

						if(PELVEDEX.MASTER_SLAVE_MERGE == false) {
							// getInt returns 0 for a missing key, so only an explicit 1 selects
							// the master or slave upgrade.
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
						// These two PIDs set the IC type directly, without querying the kernel
						// version.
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
								// Two type bytes form one value. 0x10, 0x25 give 0x1025.
								int ictype = (PELVEDEX.ByteToInt(receivedata[4]) << 8) + PELVEDEX.ByteToInt(receivedata[5]);
								ShowLog.d("PELVEDEX", "Get PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, ret = " + ret+"  ictype = "+ictype);
								if(PELVEDEX.PID == 0xff51){
									tempICType[0] = 0x10;
									tempICType[1] = 0x25;
									ictype = 0x1025;
									ret = 0;
								}
								PELVEDEX.sleep(5);
								if((ictype == 0x1025) || (ictype == 0x1125)){
									PELVEDEX.ic_2510 = true;
									ShowLog.d("PELVEDEX", "cdc\tPELVEDEX.ic_2510 = true");
								}
								// Success ends the loop. A failed read waits 200 ms and retries,
								// up to 3 times.
								if (ret >= 0) {
									break;
								}
								PELVEDEX.sleep(200);
							}
						}
					}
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

					if(!PELVEDEX.SUPPORT_MMP){
						if((PELVEDEX.PID == 0xff50) || (PELVEDEX.PID == 0xff51) || (PELVEDEX.ic_2510)){
							df_start_addr = 0xf000;
						}
						Message meg = new Message();
						meg.what = 2;
						meg.arg1 = 0;
						handler.sendMessage(meg);
						// 256 KiB image buffer indexed by absolute address. Bytes not covered by
						// any record stay 0.
						data = new byte[256 * 1024];
						for(int tmp = 0; tmp < (256 * 1024); tmp++) data[tmp] = 0x0;
						// Any exception in here leaves ret at -1 so message 0 is sent and the
						// method returns. That covers a truncated last line, where content[i+...]
						// runs past the end, and an address at or beyond 256 KiB.
						try {
							ret = -1;
							File file = new File(hexLoc);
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
							// Each pass consumes one Intel HEX text line: ':' plus 2 length, 4
							// address and 2 type characters (9), len*2 data characters, 2 checksum
							// characters, then 1 or 2 line-end bytes. For a 16-byte record with
							// CRLF, i advances 9 + 32 + 2 + 2 = 45.
							for(int i = 0; i < content.length; i += (len*2+9+2+offset)) {
								len = (PELVEDEX.CharToInt(content[i+1]) << 4) + PELVEDEX.CharToInt(content[i+2]);
								addr = (PELVEDEX.CharToInt(content[i+3]) << 12) + (PELVEDEX.CharToInt(content[i+4]) << 8) + (PELVEDEX.CharToInt(content[i+5]) << 4) + PELVEDEX.CharToInt(content[i+6]);
								type = (PELVEDEX.CharToInt(content[i+7]) << 4) + PELVEDEX.CharToInt(content[i+8]); //for 00 record type
								if(type == 4) {//extend address
									exaddr = (PELVEDEX.CharToInt(content[i+9]) << 12) + (PELVEDEX.CharToInt(content[i+9+1]) << 8) + (PELVEDEX.CharToInt(content[i+9+2]) << 4) + PELVEDEX.CharToInt(content[i+9+3]);
								}
								// The upper 16 bits come from the last type 04 record and persist
								// across records. With exaddr 0x0001, a record at 0x2000 lands at
								// 0x12000.
								addr += (exaddr << 16);
								int j;
								for(j = 8; j < len*2+8; j += 2) {
									if(type == 0) {//for 00 record type
										// Each data byte is summed into ap_check or df_check by
										// its own address, so a record that straddles
										// df_start_addr is split byte by byte. With df_start_addr
										// left at 0, every byte falls on the df side.
										if((addr + (j-8)/2) < df_start_addr)	ap_check += (PELVEDEX.CharToInt(content[i+1+j]) << 4) + PELVEDEX.CharToInt(content[i+1+j+1]);
										else{//df_
											has_df = true;
											df_check += (PELVEDEX.CharToInt(content[i+1+j]) * 16) + (PELVEDEX.CharToInt(content[i+1+j+1]));
										}
									}
								}// end j-for
								if(type == 0) {
									if(addr < ap_start_addr) ap_start_addr = addr;
									// ap_end_addr is inclusive and is clamped below df_start_addr.
									// With df_start_addr 0xf000, a 16-byte record at 0xeff8 would
									// end at 0xf007 and is cut back to 0xefff.
									if((addr+len) > ap_end_addr && addr < df_start_addr) {
										ap_end_addr = addr + len - 1;
										if(ap_end_addr > df_start_addr) {
											ap_end_addr = df_start_addr-1;
										}
									}
									// df_end_addr is one past the last byte (addr + len), unlike
									// the inclusive ap_end_addr.
									if((addr+len) > df_end_addr && addr >= df_start_addr) df_end_addr = addr + len;
									if(addr > df_start_addr) System.out.print("PELVEDEX:");
									for(int k = 0, l=0; k < len*2; k += 2) {
										data[(addr+l)] = (byte)((PELVEDEX.CharToInt(content[i+9+k]) << 4) + PELVEDEX.CharToInt(content[i+9+k+1]));
										if(addr > df_start_addr) System.out.print(Integer.toHexString(PELVEDEX.ByteToInt(data[(addr+l)])) + ",");
										l++;
									}
									if(addr > df_start_addr) System.out.print("\n");
								}// end type
								// After the checksum loop j equals len*2+8, so this index is the
								// first byte after the checksum. A '\r' there means CRLF endings
								// (offset 2); anything else is taken as a single LF. The increment
								// then uses this record's offset.
								if(content[i+1+j+1+1] == '\r') offset = 2;
								else offset = 1;
							}// end i-for
							ShowLog.d("PELVEDEX", "ap_start_address = 0x" + Integer.toHexString(ap_start_addr) + ", ap_end_address = 0x" + Integer.toHexString(ap_end_addr) + ", ap_check = 0x" + Integer.toHexString(ap_check));
							ShowLog.d("PELVEDEX", "df_start_address = 0x" + Integer.toHexString(df_start_addr) + ", df_end_address = 0x" + Integer.toHexString(df_end_addr) + ", df_check = 0x" + Integer.toHexString(df_check));
							byte temptmep = (byte)((ap_end_addr >> 8)&0xff);
							ShowLog.d("PELVEDEX", "ap_start_address 1 = 0x" + Integer.toHexString((byte)(ap_start_addr)) + "   ap_start_address 2 = 0x" + Integer.toHexString((byte)(ap_start_addr>>8))+"\t ap_start_address 3 = 0x" + Integer.toHexString((byte)(ap_start_addr>>16)));
							ShowLog.d("PELVEDEX", "ap_end_addr 1 = 0x" + Integer.toHexString((byte)(ap_end_addr)) + "\tap_end_addr 2 = 0x" + (temptmep) + "\tap_end_addr 3 = 0x" + Integer.toHexString((byte)((ap_end_addr & 0xff0000 )>> 16)));
							ShowLog.d("PELVEDEX", "==========================has_df = "+has_df);
							crc = get_crc16(data, ap_start_addr, ap_end_addr);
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
										if(type == 0xac) {//for system information record type
											MMP_master_system_info_addr = 0;
											int total_len = len-1;
											for(int kk = 0; kk < len*2; kk += 2) {
												// The system-information bytes are read big-endian.
												// For len 2 with bytes 0x01 0x23, total_len starts
												// at 1, giving (0x01 << 8) + 0x23 = 0x123.
												MMP_master_system_info_addr += ((PELVEDEX.CharToInt(content[i+9+kk]) << 4) + PELVEDEX.CharToInt(content[i+9+kk+1])) << total_len*8;
												total_len -= 1;
											}
										}
										int j;
										for(j = 8; j < len*2+8; j += 2) {
											if(type == 0) {//for 00 record type
												if((addr + (j-8)/2) < Master_df_start_addr)	Master_ap_check += (PELVEDEX.CharToInt(content[i+1+j]) << 4) + PELVEDEX.CharToInt(content[i+1+j+1]);
												else{//df_
													Master_df_check += (PELVEDEX.CharToInt(content[i+1+j]) * 16) + (PELVEDEX.CharToInt(content[i+1+j+1]));
												}
											}
										}// end j-for
										// Handled after the checksum loop but before the address
										// is offset. Only type 00 records use addr, so the order
										// only matters for records that follow.
										if(type == 4) {//extend address
											Master_exaddr = (PELVEDEX.CharToInt(content[i+9]) << 12) + (PELVEDEX.CharToInt(content[i+9+1]) << 8) + (PELVEDEX.CharToInt(content[i+9+2]) << 4) + PELVEDEX.CharToInt(content[i+9+3]);
										}
										addr += (Master_exaddr << 16);
										if(type == 0) {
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
								// Stopping 2 bytes early lets this merged file end with up to two
								// stray trailing bytes, such as an extra line end, without
								// indexing past the array.
								for (int i = 0; i < content.length - 2; i
										+= (len * 2 + 9 + 2 + offset)) {
									len = (PELVEDEX.CharToInt(content[i + 1]) << 4) + PELVEDEX.CharToInt(content[i + 2]);
									addr = (PELVEDEX.CharToInt(content[i + 3]) << 12) + (PELVEDEX.CharToInt(content[i + 4]) << 8) + (PELVEDEX.CharToInt(content[i + 5]) << 4) + PELVEDEX.CharToInt(content[i + 6]);

									type = (PELVEDEX.CharToInt(content[i + 7]) << 4) + PELVEDEX.CharToInt(content[i + 8]); //for 00 record type
									// Record type 0xba selects the target of the following records: 1 master, 2 slave
									if (type == 0xba) {
										type_switch_hex = (PELVEDEX.CharToInt(content[i + 9]) << 4) + PELVEDEX.CharToInt(content[i + 10]);
									}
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

					openPermission = false;
					USBATTACHED = false;

					//Compair firmware ver. and crc
					if(PELVEDEX.SUPPORT_MMP) {
						System.out.printf("PELVEDEX (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x13])) 0x%x, (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x12])) 0x%x\n",
								(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x13])),(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x12])));
						System.out.printf("PELVEDEX (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x11])) 0x%x, (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x10])) 0x%x\n",
								(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x11])),(PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x10])));

						System.out.printf("PELVEDEX (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x11])) 0x%x, (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x10])) 0x%x\n",
								(PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x11])),(PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x10])));

						// Built the same way as MMP_IC_Master_VER so the two compare directly:
						// file bytes at +0x10..+0x13, low byte first. The slave version uses only
						// +0x10..+0x11.
						Master_ver= ((PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x13]) << 24)
								| (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x12]) << 16)
								| (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x11]) << 8)
								| (PELVEDEX.ByteToInt(Master_data[MMP_master_system_info_addr + 0x10]) << 0));
						Slave_ver = (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x11]) << 8)
								| (PELVEDEX.ByteToInt(Slave_data[MMP_slave_system_info_addr + 0x10]) << 0);
						System.out.printf("PELVEDEX Master_ver 0x%x, Slave_ver 0x%x\n",Master_ver,Slave_ver);
						// The master counts as unchanged only when both CRC and version match the
						// IC.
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
							// Each slave slot is compared against the same file CRC and version,
							// since one slave image is written to every slave.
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
						// Nothing needs writing, so the interfaces are released, the connection is
						// closed, and message 11 with arg1 0 is sent before returning.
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
							ShowLog.d("PELVEDEX", "Master_same  is same");
							Message meg = new Message();
							meg.arg1 = 1;
							meg.what = 11;
							handler.sendMessage(meg);
						}
						else if (Slave_all_same){
							ShowLog.d("PELVEDEX", "Slave_same  is same");
							Message meg = new Message();
							meg.arg1 = 2;
							meg.what = 11;
							handler.sendMessage(meg);
						}

						// The master path switches the device, reports message 6 on a failed
						// transfer or 5 otherwise, and then closes the connection. Only an old
						// bootloader starts part II from here. Otherwise this method just sets
						// isGoToPartII.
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

							receivedata[0] = 0x3;
							receivedata[1] = 0x66;
							receivedata[2] = 0x3;
							receivedata[3] = 0;
							receivedata[4] = 1;
							receivedata[5] = 0;
							receivedata[6] = (byte)0xa5;
							receivedata[7] = (byte)0x5a;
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

							PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
							if(PELVEDEX.USB_INTERFACE1 != null) {
								PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
							}
							PELVEDEX.USB_DEVICE_CONNECTION.close();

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

						// Looper.loop() blocks until the looper is quit, so the return below is
						// reached only after that.
						if(!PELVEDEX.MASTER_SLAVE_MERGE && PELVEDEX.UPGRADE_SLAVE && !PELVEDEX.UPGRADE_MASTER && PELVEDEX.GET_USB_DEVICE_OLD_BL) {
							backButton.setEnabled(true);
							Looper.prepare();
							Toast.makeText(getApplicationContext(), "IC is BL must upgrade master", Toast.LENGTH_LONG).show();
							Looper.loop();
							return ;
						}
						//UPGRADE_SLAVE
						else if((PELVEDEX.MASTER_SLAVE_MERGE && Master_same && !Slave_all_same) || (!PELVEDEX.MASTER_SLAVE_MERGE && PELVEDEX.UPGRADE_SLAVE && !PELVEDEX.UPGRADE_MASTER && !PELVEDEX.GET_USB_DEVICE_OLD_BL)) {
							ShowLog.d("PELVEDEX", "upgradeFirmwarePartI upgrade slave");
							Message meg = new Message();
							meg.what = 2;
							meg.arg1 = 2;
							handler.sendMessage(meg);
							Message mg = new Message();
							mg.what = 4;
							mg.arg1 = 2;
							handler.sendMessage(mg);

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

							receivedata[0] = 0x3;
							receivedata[1] = 0x66;
							receivedata[2] = 0x1;
							receivedata[3] = 0;
							receivedata[4] = 0;
							receivedata[5] = 0;
							receivedata[6] = (byte)0x41;
							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
							// The delays after mode switches give the device time before checkbusy
							// polls it.
							PELVEDEX.sleep(1000);
							ret = checkbusy();
							if(ret < 0){
								ShowLog.d("PELVEDEX", "busy");
							}
							PELVEDEX.sleep(500);

							// The write loop below sends whole 32-byte chunks starting at
							// Slave_ap_start_addr while i <= Slave_ap_end_addr. The last chunk can
							// therefore reach up to 31 bytes past the end, and these 64 bytes are
							// set to 0xFF for it. With start 0 and end 0x1010, the last chunk at
							// 0x1000 covers up to 0x101f.
							for(int kk = Slave_ap_end_addr+1; kk < Slave_ap_end_addr + 65; kk++){
								Slave_data[kk] = (byte) 0xFF;
							}

							// MCU_Kernel_Ver_6 may have been re-read above, so the loop is also
							// bounded by Slave_same.length, which was sized from the earlier
							// count.
							for(int slave_ic_num = 1; slave_ic_num <= MCU_Kernel_Ver_6 && slave_ic_num <= Slave_same.length; slave_ic_num ++) {
								Message mg1 = new Message();
								mg1.what = 10;
								mg1.arg1 = slave_ic_num;
								handler.sendMessage(mg1);

								if(!Slave_same[slave_ic_num-1]) {
									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0x3;
									receivedata[3] = 0;
									receivedata[4] = 1;
									receivedata[5] = 0;
									receivedata[6] = (byte) 0xa5;
									receivedata[7] = (byte) 0x5a;
									// Selects one slave by number. Slave 1 sends 0xB1, slave 3
									// sends 0xB3.
									receivedata[8] = (byte) (0xB0+slave_ic_num);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									PELVEDEX.sleep(1000);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0xc;
									receivedata[3] = 0;
									receivedata[4] = 0x4;
									receivedata[5] = 0;
									receivedata[6] = 0x0;
									receivedata[7] = 0x0;
									// Start, end and CRC go out low byte first, 3 bytes per
									// address. A start of 0x002000 is sent as 00 20 00.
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
									for (int i = Slave_ap_start_addr; i <= Slave_ap_end_addr; i += 32) {
										receivedata[0] = 0x3;
										receivedata[1] = 0x66;
										receivedata[2] = 0x20;
										receivedata[3] = 0;
										receivedata[4] = 16;
										receivedata[5] = 0;
										// The 32 payload bytes sit after the 6-byte header,
										// filling bytes 6..37 of the 64-byte frame.
										for (int k = 0; k < 32; k++) {
											receivedata[6 + k] = Slave_data[i + k];
										}

										ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
										if (j % 16 == 0) {
										}
										j++;
										Message msg = new Message();
										msg.what = 12;
										// Percent done after this chunk. With start 0 and end
										// 0x3FFF, the first chunk gives 32*100/16383 = 0 and the
										// chunk at 0x3FE0 gives 100.
										msg.arg1 = (i + 32 - Slave_ap_start_addr) * 100 / (Slave_ap_end_addr - Slave_ap_start_addr);
										handler.sendMessage(msg);
										Thread.sleep(5);
										// A failed chunk write aborts the whole upgrade with
										// message 9, arg1 0.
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

									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0x3;
									receivedata[3] = 0;
									receivedata[4] = 1;
									receivedata[5] = 0;
									receivedata[6] = (byte) 0xa5;
									receivedata[7] = (byte) 0x5a;
									receivedata[8] = (byte) (0x66);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									PELVEDEX.sleep(1000);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

									receivedata[0] = 0x3;
									receivedata[1] = (byte)0x88;
									receivedata[2] = 0x2;
									receivedata[3] = 0;
									receivedata[4] = 0xC;
									receivedata[5] = 0;
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);

									// The 2-byte reply is the slave's CRC, low byte first, checked
									// against Slave_crc below.
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 2, 1000);
									System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
									System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", (Slave_crc & 0xff), ((byte) (Slave_crc >> 8)));
									ShowLog.d("PELVEDEX", "IC CODE CRC 0 = " + ((PELVEDEX.ByteToInt(receivedata[0])) + "IC CODE CRC 1 = " + (PELVEDEX.ByteToInt(receivedata[1])) + "   ret = " + ret));
									ShowLog.d("PELVEDEX", "FW CODE CRC 0 = " + ((Slave_crc & 0xff) + "FW CODE CRC 1 = " + (PELVEDEX.ByteToInt((byte) (Slave_crc >> 8))) + "\t ret = " + ret));

									// A mismatch on any slave stops the loop, so later slaves are
									// not written. Message 9 with arg1 1 reports it.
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

									receivedata[0] = 0x3;
									receivedata[1] = 0x66;
									receivedata[2] = 0x3;
									receivedata[3] = 0;
									receivedata[4] = 1;
									receivedata[5] = 0;
									receivedata[6] = (byte) 0xa5;
									receivedata[7] = (byte) 0x5a;
									receivedata[8] = (byte) (0x55);
									ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
									PELVEDEX.sleep(1000);
									ret = checkbusy();
									if (ret < 0) {
										ShowLog.d("PELVEDEX", "busy");
									}

								} //slave_same
								else{
									ShowLog.d("PELVEDEX", "continue   continue  "+slave_ic_num);
								}
							}

							//Reset
							receivedata[0] = 0x3;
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

							ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 1, 0x0103, 0, receivedata, 1, 1000);
							// A positive byte count from the final read is taken as success:
							// message 7 and upgrade_end set. Anything else sends message 8.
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
							isGoToPartII = false;
						}

					}
					// No MMP support
					else {
						Message meg = new Message();
						meg.what = 2;
						meg.arg1 = 0;
						handler.sendMessage(meg);
						Message mg = new Message();
						mg.what = 4;
						mg.arg1 = 0;
						handler.sendMessage(mg);

						if((PELVEDEX.GET_USB_DEVICE_OLD_BL == false) && !(PELVEDEX.PID == 0xff51) && !(PELVEDEX.PID == 0xff50)){
							// Up to 5 rounds. Reply byte 4 equal to 0x55 ends the loop. Otherwise
							// write-enable and set-BL-mode commands are sent and the mode is read
							// again.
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
								if(receivedata[4] == 0x55){
									ShowLog.d("PELVEDEX", "Change to bl mode before write finish, receivedata[4] = "+Integer.toHexString(receivedata[4]));
									break;
								}
								ShowLog.d("PELVEDEX", "Change to bl mode before write fail, receivedata[4] = "+Integer.toHexString(receivedata[4]));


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
						// receivedata[4] is whatever the last reply left there. Old bootloaders
						// and PIDs 0xff50/0xff51 skip the loop above and go straight to part II.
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
							isGoToPartII = true;
							return ;
						}

					}
				}catch (Exception e){
					e.printStackTrace();
	    			ShowLog.d("PELVEDEX", "Exception on upgrade firmware for usb_hid interface");
					Message mg = new Message();
					mg.what = 14;
					handler.sendMessage(mg);
				}

			}else{
				ShowLog.d("PELVEDEX", "Usb_hid device no control permission");
				Message mg = new Message();
				mg.what = 13;
				handler.sendMessage(mg);
			}
		}else{
			ShowLog.d("PELVEDEX", "else PELVEDEX.GET_USB_DEVICE false");
		}
	}

}
