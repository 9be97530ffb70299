package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Iterator;

public class UpgradeFirmwareUSBActivity extends Activity
{
    byte[] receivedata = new byte[256];
    boolean upgrade_end = false;
    //------------------------------------------------------------
    // overiding back press key.
    //------------------------------------------------------------
    public void onBackPressed()
    {
        // Leaving is blocked until upgrade_end is set.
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
        int CRC_POLY = 0x8408;
        int char_bit;
        int i = (crc ^ newbyte);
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
        int i, j, CRC, POLYNOMIAL;
        //=begin initial CRC
        POLYNOMIAL = 0x8408;
        // Reflected CRC-16 with polynomial 0x8408 and start value 0; the result always stays
        // within 0..0xFFFF.
        CRC = 0x0000;

        // The loop stops at end_addr - 1, so the byte at end_addr - 1 is left out; with start 0
        // and end 4 only bytes 0, 1 and 2 are summed.
        for (i = start_appr; i < end_addr - 1; i++) {
            // Masking with 0xff stops a negative byte from sign-extending into the upper bits.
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
        int ret = -1, kk;
        
        outter:
        {
            // Up to 30 tries with 100 ms sleeps, about 3 s plus transfer timeouts.
            for (kk = 0; kk < 30; kk++) {
                // The command is rebuilt on every pass because the status read below overwrites
                // the same buffer.
                receivedata[0] = 0x03;
                receivedata[1] = (byte) 0x88;
                receivedata[2] = 0x01;
                receivedata[3] = 0x00;
                receivedata[4] = 0x00;
                receivedata[5] = 0x00;
                // HID SET_REPORT (0x21, request 9) with wValue 0x0203, which is output report ID
                // 3; the 6-byte command goes out in a 64-byte report.
                ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 9, 0x0203, 0, receivedata, 64, 1000);
				if (ret < 0)
                ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

                if (PELVEDEX.GET_USB_DEVICE_OLD_BL) {
                    // HID GET_REPORT for input report ID 3; an old bootloader answers with 64
                    // bytes, others with 1 byte.
                    ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 64, 1000);// check status

                } else {
                    ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xa1, 0x01, 0x0103, 0, receivedata, 1, 1000);// check status
                }
                if (ret < 0)
                ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);
                // A failed or empty read counts as busy and is retried; only a clear bit 7 in the
                // first byte ends the wait with 0.
                if (ret > 0) {
                    if ((receivedata[0] & 0x80) == 0) {
                        ret = 0;
                        break outter;
                    }
                }
                PELVEDEX.sleep(100);
            }
        }

        // After all tries ret may still hold a transfer length, so it is forced to -1.
        if (kk >= 30) {
            ret = -1;
        }
        return ret;
    }
    //---------------------------------------------------------------------------------------------------------------------
    // Find and check device authority state
    public void checkAndSetUsbDevicePermission() {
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

            PELVEDEX.PID = device.getProductId();
            PELVEDEX.GET_USB_DEVICE = true;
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
                PELVEDEX.USB_INTERFACE1 = device.getInterface(1);
                // With two interfaces the read endpoint comes from interface 1, replacing the one
                // set from interface 0.
                PELVEDEX.USB_ENDPOINT_READ = device.getInterface(1).getEndpoint(0);
            }

            if (!PELVEDEX.USB_MANAGER.hasPermission(device)) {
                ShowLog.d("PELVEDEX", "UpgradeFirmwareUSBActivity Select to open permission requestPermission");
                // The permission answer arrives later by broadcast, so the device is stored before
                // access is granted.
                PELVEDEX.USB_MANAGER.requestPermission(device, permissionIntent);
            }

            if (device.getProductId() == PELVEDEX.OLD_BL_PID || device.getProductId() == PELVEDEX.MMP_BL_PID || device.getProductId() == PELVEDEX.MMP_BL_PID_2) {
                ShowLog.d("PELVEDEX", "Usb_Hid device be attach, pid is BL_PID");
                // checkbusy reads this flag to choose the status read length.
                PELVEDEX.GET_USB_DEVICE_OLD_BL = true;
            } else {
                PELVEDEX.GET_USB_DEVICE_OLD_BL = false;
            }
            PELVEDEX.USB_DEVICE = device;
            break;
        }
    }
}
