/*
 * Holds the touch utility's shared constants and mutable global state, plus the routines that open
 * and close the touch controller through CallShareLibrary.exeCommand. InitDevice picks the USB or
 * I2C path from GET_USB_DEVICE. It sends the native side the interface number and, for USB, the
 * connection's file descriptor and product ID, along with the INIT command. CloseDevice undoes
 * those steps using the same flags and connection fields, so it expects InitDevice to have run
 * first. intoTestMode and intoNormalMode switch the controller mode and driver polling together.
 * The static fields are read and written directly by any caller, so USB_MANAGER, USB_DEVICE and
 * the interfaces must be set before InitDevice takes the USB path.
 */
package com.pelvedex.touchutility;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.FileOutputStream;

// All PELVEDEX Const Name
public class PELVEDEX {
	
    public static final String TAG = "PELVEDEX";
    public static final String ACTION_BOARDCAST = "com.pelvedex.touchutility.action.tp";
		
    public static final int TEST_MODE_V3_ALL_NODE = 11;
    public static final int TEST_MODE_V3_KEY_RAW = 18;
	/**
	 * These are the same numbers InitDevice stores in Interface: 1 for I2C and 2 for USB.
	 */
	public static final int _ConnectStyle_I2C_     = 0x01;
	public static final int _ConnectStyle_USB_     = 0x02;

	public static final int  RAW_DATA_TRANSGER_V6_LENGTH = 1024;
	
	/**
	 * These match PELVEDEX_ERR_SUCCESS and PELVEDEX_ERR_OPEN_ERROR numerically, so InitDevice's
	 * _FAIL compares equal to the open-error code.
	 */
	public static final int _SUCCESS = 0;
	public static final int _FAIL = -1;
	
	public static final int NO_NEED = 0;
	public static final int SYSTEM_BUSY = 1;
	public static final int INITIAL_BUSY = 2;
    public static final int SYSTEM_RETRY = 80;
	public static final int SYSTEMBUSY_COUNT = 1000;
	public static final boolean ENABLE = true;
	public static final boolean DISABLE = false;

    public static String SETTING_DEFAULT_PATH = "/sdcard/Download/";
    /**
     * Built once at class initialisation, so assigning SETTING_DEFAULT_PATH later does not change
     * this file name.
     */
    public static String SETTING_INI_FILENAME = SETTING_DEFAULT_PATH+"TouchUtility_Setting.ini";
    public static boolean CONTROL_PERMISSION = false;
	public static boolean ENGINEERING_MODE = false;
	public static int SWITCH_ENGINEERING_MODE_COUNT = 0;
    public static boolean SHOW_LOG_ENABLE = true;
    public static int DATA_TRANSFER_LENGTH = 2048;
    /**
     * Stays 0 until InitDevice sets it; InitDevice returns early without changing it when USB
     * permission is missing.
     */
    public static int Interface = 0;


    /**
     * Read by InitDevice and CloseDevice together with USB_MANAGER and the two interfaces;
     * USB_DEVICE_CONNECTION is assigned only by InitDevice.
     */
    public static UsbDevice USB_DEVICE;
	public static UsbDeviceConnection USB_DEVICE_CONNECTION;
	public static UsbEndpoint USB_ENDPOINT_READ;
	public static UsbEndpoint USB_ENDPOINT_WRITE;    

	public static boolean GET_I2C_DEVICE = false;
	public static boolean GET_USB_DEVICE = false;
	public static UsbManager USB_MANAGER = null;
	public static UsbInterface USB_INTERFACE0 = null;
	public static UsbInterface USB_INTERFACE1 = null;

    public static int VID = 0x222a;
    /**
     * InitDevice assigns this only on the USB path, from the device's product ID.
     */
    public static int PID;
    public static int CUSTOMIZE_VID = 0;

    public static boolean SENSOR_TEST_NEED_CLICK_START = true;
    public static boolean SENSOR_TEST_SHOW_DETAIL_LOG = true;
    public static boolean SENSOR_TEST_SHOW_DETAIL_LOG_HAVE_COLOR = false;
    public static boolean SENSOR_TEST_SHORT_TEST_SHOW_AND_SAVE_RESISTANCE = false;
    public static boolean SENSOR_TEST_EXIT_AFTER_FINISH = false;
    public static String SENSOR_TEST_PROFILE_INI_FILE_PATH;

    public static int CDC_TOOL_DEFAULT_FRAME_COUNT = 100;
    public static boolean CDC_TOOL_NEED_CLICK_START = true;

    public static String FIRMWARE_FILE_PATH = "";
    public static boolean UPGRADING = false;

    public static final String FW_HISTORY_NAME = "Upgrade_History.txt";

	/**
	 * The codes run consecutively from 0 down to -14.
	 */
	public static final int PELVEDEX_ERR_SUCCESS             =  0; /*OK*/
    public static final int PELVEDEX_ERR_OPEN_ERROR          = -1; /*Open device failed*/
    public static final int PELVEDEX_ERR_READ_ERROR          = -2; /*Read data failed*/
    public static final int PELVEDEX_ERR_WRITE_ERROR         = -3; /*Write data failed*/
    public static final int PELVEDEX_ERR_IOCTL_ERROR         = -4; /*Command fail*/
    public static final int PELVEDEX_ERR_CLOSE_ERROR         = -5; /*Close device failed*/
    public static final int PELVEDEX_ERR_INVALID_PARAMETER   = -6; /*Invalid arguments*/
    public static final int PELVEDEX_ERR_INVALID_JAVA_COMMAND   = -7; /*Invalid java command*/
    public static final int PELVEDEX_ERR_NOT_ENOUGH_MEMORY   = -8; /*Allocate memory failed*/
    public static final int PELVEDEX_ERR_CHANGE_OP_MODE_ERROR = -9; /*Change operational mode failed*/ 
    public static final int PELVEDEX_ERR_INVALID_HEX_FILE_FORMAT = -10; /*Invalid hex file format*/
    public static final int PELVEDEX_ERR_WRITE_DATA_ERROR    = -11; /*Writing data has failure*/
    public static final int PELVEDEX_ERR_INVALID_HEX_FILE_CHECKSUM_ERROR = -12; /*Invalid hex file checksum*/
    public static final int PELVEDEX_ERR_INVALID_HEX_FILE_SIZE_ERROR = -13; /*Invalid hex file size*/
    public static final int PELVEDEX_ERR_INVALID_SYSTEM_BUSY = -14; /*firmware update fail , system busy*/

    /**
     * A separate range from -101 down, so these never collide with the PELVEDEX_ERR_ codes.
     */
    public static final int ERROR_ST_CHANNEL_NO_MATCH = -101;
    public static final int ERROR_ST_UNEXPECT_FILE = -102;
    public static final int ERROR_ST_TRANSFER = -103;
    public static final int ERROR_ST_NOTSUPPORT_MCU = -104;
    public static final int ERROR_ST_OPEN_FILE = -105;
    
    /**
     * Each value is the first argument of CallShareLibrary.exeCommand; the byte array and null
     * that follow carry its data.
     */
    public static final int PELVEDEX_JAVA_CMD_INIT              = 0x0000;
    public static final int PELVEDEX_JAVA_CMD_EXIT              = 0x0001;
    public static final int PELVEDEX_JAVA_CMD_OPEN_CONTROLLER   = 0x0002;
    public static final int PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER  = 0x0003;
    public static final int PELVEDEX_JAVA_CMD_CHECK_CONTROLLER  = 0x0004;
    public static final int PELVEDEX_JAVA_CMD_SET_CONTROLLER    = 0x0005;
    public static final int PELVEDEX_JAVA_CMD_GET_UPGRADE_STATUS = 0x0006;
    public static final int PELVEDEX_JAVA_CMD_CHANGE_ACTIVE_INTERFACE=0x0007;

    public static final int PELVEDEX_JAVA_CMD_SET_I2C_ADDRESS   = 0x0008;
    public static final int PELVEDEX_JAVA_CMD_SET_I2C_TIMEOUT   = 0x0009;
    public static final int PELVEDEX_JAVA_CMD_SET_I2C_RETRY     = 0x000A;

    public static final int PELVEDEX_JAVA_CMD_SET_UPGRADE_FILE_NAME = 0x000B;
    public static final int PELVEDEX_JAVA_CMD_SET_UPGRADE_FILE_LENGTH = 0x000C;
    public static final int PELVEDEX_JAVA_CMD_SET_PRINT_LEVEL   = 0x0012;
    
    
    public static final int PELVEDEX_JAVA_CMD_SET_PROTOCOL = 0x0010;
    public static final int PELVEDEX_JAVA_CMD_SET_USB_FD = 0x0011;
    public static final int PELVEDEX_JAVA_CMD_STOP_DRIVER_POLLING = 0x000E;
    public static final int PELVEDEX_JAVA_CMD_START_DRIVER_POLLING = 0x000F;

    public static final int PELVEDEX_JAVA_CMD_SOFTWARE_RESET = 0x1060;
    public static final int PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION = 0x1061;
	public static final int PELVEDEX_JAVA_CMD_GET_RESOLUTION = 0x1020;

	public static final int PELVEDEX_JAVA_CMD_SET_START_IntrinsicNoise = 0x10D0;
    public static final int PELVEDEX_JAVA_CMD_GET_IntrinsicNoise_RESULT = 0x10D1;    
	
    public static final int PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES = 0x1080;

    public static final int PELVEDEX_JAVA_CMD_TEST_MODE_CONTROL_SPEC = 0x10DE;

    public static final int PELVEDEX_JAVA_CMD_GET_X_ALL_POINT = 0x10E3;
    
    // Debug Related
    public static final int PELVEDEX_JAVA_CMD_DEBUG_TOOL_START = 0x2032;
    public static final int PELVEDEX_JAVA_CMD_DEBUG_TOOL_STOP = 0x2033;
    
    public static final int PELVEDEX_JAVA_CMD_CDC_TOOL_ICE_FLAG = 0x2013;
        
    public static final int PELVEDEX_JAVA_CMD_ENABLED_IRQ = 0x2000;
    public static final int PELVEDEX_JAVA_CMD_DISABLED_IRQ = 0x2001;
    public static final int PELVEDEX_JAVA_CMD_DRIVER_INFORMATION = 0x2005;
    public static final int PELVEDEX_JAVA_CMD_DAEMON_INFORMATION = 0x2006;
    public static final int PELVEDEX_JAVA_CMD_TRANSFER = 0x200A;

    public static final int PELVEDEX_JAVA_CMD_SENSORTEST = 0x3001;
    public static final int PELVEDEX_JAVA_CMD_CDC = 0x3002;
    public static final int PELVEDEX_JAVA_CMD_FREQUENCY = 0x3000;
    public static final int PELVEDEX_JAVA_CMD_GET_X_ALL_POINT_NEW = 0x2015;
    public static final int PELVEDEX_JAVA_CMD_GET_Y_ALL_POINT_NEW = 0x2016;
    public static final int PELVEDEX_JAVA_CMD_REPORT_RATE = 0x2019;
    public static final int PELVEDEX_JAVA_CMD_REPORT_RATE_START = 0x201A;
    public static final int PELVEDEX_JAVA_CMD_REPORT_RATE_END = 0x201B;
    
    
    
    public static final int PELVEDEX_V6_JAVA_CMD_SET_MODE_CONTROL = 0x60F0;
    public static final int PELVEDEX_V6_JAVA_CMD_SET_CDC_INITIAL = 0x60F1;
    public static final int PELVEDEX_V6_JAVA_CMD_GET_CDC_DATA = 0x60F2;
    
    
    public static final int APK_CMD_INFORMATION             = 0x00;
    public static final int APK_CMD_UPGRADE                 = 0x02;
    public static final int APK_CMD_ERASE_BACKGROUND        = 0x03;
    public static final int APK_CMD_SOFTWARE_RESET          = 0x04;
    public static final int APK_CMD_PANEL_TEST_FAILED       = 0x05;
    public static final int APK_CMD_PANEL_TEST_PASS         = 0x06;
    public static final int APK_CMD_READ_OP_MODE            = 0x08;
    public static final int APK_CMD_SET_AP_MODE             = 0x09;
    public static final int APK_CMD_SET_BL_MODE             = 0x0A;
    public static final int APK_CMD_EN_TOUCH                = 0x0B;

    public static final int APK_CMD_DIS_TOUCH               = 0x0C;
    public static final int APK_CMD_EN_TESTMODE             = 0x0D;

    public static final int APK_CMD_DIS_TESTMODE            = 0x0E;

    

    public static final int CIRCLE_LOCATION                 = -1;
    public static final int POINTER_LOCATION                = -2;
 
    
    public static final String ACTION_USB_PERMISSION = "com.pelvedex.touchutility.USB_PERMISSION";	
    
    /**
     * When a equals b, a is returned.
     */
    public static int get_min(int a, int b)
    {
    	return (a > b ? b : a);
    }
    
    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 255 and -128 becomes 128; non-negative values
     * pass through.
     */
    public static int ByteToInt(byte val) 
    {
        return (val < 0 ? (256 + val) : val);
    }

    /**
     * Maps a signed short to 0..65535, e.g. -1 becomes 65535.
     */
    public static int ShortToInt(short val) 
    {
        return (val < 0 ? (256*256+ val) : val);
    }
    
    /**
     * The single shared protocol record; because PROTOCOL_DATA is an inner class, a throwaway
     * PELVEDEX is built to own it, and its fields start at 0 or null.
     */
    static PROTOCOL_DATA ptl = new PELVEDEX().new PROTOCOL_DATA();
    /**
     * Non-static inner class: an instance needs an enclosing PELVEDEX object.
     */
    public class PROTOCOL_DATA {
        int ver;
        int bl_ver;
        byte mode_num;
        byte key_mode;
        byte block_num;
        int type;
        int ic_num;
        int ic;
        int x_max;
        int x_ch;
        int y_max;
        int y_ch;
        int key_num;
        String product_id;
        int pen_modes;
    }

    /**
     * Turns one hex character into its value, e.g. '7' gives 7 and both 'c' and 'C' give 12; any
     * byte outside '0'-'9' and 'a'-'z' goes through the uppercase formula.
     */
    static int CharToInt(byte val) 
    {
        int i = 0; 
        if (val >= '0' && val <= '9') 
        {
            i = val - '0';
        } 
        else if (val >= 'a' && val <= 'z') 
        {
            i = val - 'a' + 10;
        } 
        else 
        {
            i = val - 'A' + 10;
        }
        return i;
    }    
    
    public static int search_device_count = 0;
    public static int select_device_pid = 0;
    public static boolean had_select_device = false;
    /**
     * Five fixed slots.
     */
    public static int device_pid[] = new int[5];
    
    public class _FREQUENCY_DATA {
        int len;
        int start;
        int step;
        int end;
        /**
         * Each instance allocates a 3000-entry data array and three 3x2 tables up front.
         */
        int data[] = new int[3000];
        int max_value[][] = new int[3][2];
        int average_value[][] = new int[3][2];
        int frame_count[][] = new int[3][2];
    }
    
    
    public class FREQUENCY_DATA {
        boolean fs_enable;
        boolean pen_enable;
        int scan_type;
        int dump1_value;
        int dump2_value;
        /**
         * These nested records start null; nothing in this class creates them.
         */
        _FREQUENCY_DATA sc_swcap;
        _FREQUENCY_DATA mc_swcap;
        _FREQUENCY_DATA sine; 
        _FREQUENCY_DATA pen;
        _FREQUENCY_DATA dump1;
        _FREQUENCY_DATA dump2;
        int frame_cnt;
        int mc_frame_cnt;
        int dump_frame_cnt;
    }

	/**
	 * Returns the requested period even when interrupted early; the InterruptedException is only
	 * printed, and the thread's interrupt status is not restored.
	 */
	public static int sleep(int period) {
		try {
			Thread.sleep(period);
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    }
		return period;
    }

	/**
	 * Returns _FAIL only when a USB device lacks permission or its connection cannot be opened, or
	 * when the I2C controller does not open with 0. Sets Interface to 2 for USB or 1 for I2C, and
	 * always sends CHANGE_ACTIVE_INTERFACE before any other command.
	 */
	public static int InitDevice() {
		// Starting at _FAIL means the USB branch without permission, and the exception path, both
		// return -1.
		int ret = _FAIL;
        // Reused for both commands that carry data; for CHANGE_ACTIVE_INTERFACE only byte 0 is set
        // and bytes 1 to 3 stay 0.
        byte[] tmp_general = new byte[4];
        
        ShowLog.d(TAG, "------InitDevice-------);"+Interface);

    	// I2C is chosen whenever GET_USB_DEVICE is false; GET_I2C_DEVICE is not consulted.
    	if (PELVEDEX.GET_USB_DEVICE) {
         // Without permission no command is sent and Interface keeps its previous value.
         if (USB_MANAGER.hasPermission(USB_DEVICE)) {  
              
            try {
                ShowLog.d(TAG, "USB_DEVICE: "+USB_DEVICE + "\n");
                
                // The active interface is reported to the native side before the USB connection is
                // opened.
                PELVEDEX.Interface = 2;
                tmp_general[0] = (byte) PELVEDEX.Interface;
                CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHANGE_ACTIVE_INTERFACE, tmp_general, null);
                
                // If openDevice returns null, the next call throws, and the catch below returns
                // _FAIL.
                USB_DEVICE_CONNECTION = USB_MANAGER.openDevice(USB_DEVICE);
                // Passing true lets Android detach a kernel driver that holds the interface, so
                // the app can claim it.
                USB_DEVICE_CONNECTION.claimInterface(USB_INTERFACE0, true);
                if (USB_INTERFACE1 != null) {
                	USB_DEVICE_CONNECTION.claimInterface(USB_INTERFACE1, true);
                }
                
                int fd = USB_DEVICE_CONNECTION.getFileDescriptor();

                // fd low/high byte followed by PID low/high byte
                tmp_general[0] = (byte) (fd & 0xFF);
                // For fd 0x1A3 the bytes are 0xA3 then 0x01; only the low 16 bits of the
                // descriptor are passed.
                tmp_general[1] = (byte) ((fd >> 8) & 0xFF);
                // For product ID 0x0102 the bytes are 0x02 then 0x01.
                tmp_general[2] = (byte) (USB_DEVICE.getProductId() & 0xFF);
                tmp_general[3] = (byte) ((USB_DEVICE.getProductId() >> 8) & 0xFF);                    
                ShowLog.d(TAG, "-------------PID" + Integer.toHexString(USB_DEVICE.getProductId()));
                PID = USB_DEVICE.getProductId();
                
                // This must follow openDevice because it carries the descriptor of the new
                // connection.
                CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_USB_FD, tmp_general, null);
            } 
            
            catch (Exception e) {
                e.printStackTrace();
                ShowLog.d(TAG, "Exception on get tp info for usb_hid interface");
                // By this point Interface is already 2 and CHANGE_ACTIVE_INTERFACE has been sent,
                // and the connection may be open.
                return ret;
            }
            
            
            // On USB, INIT comes after SET_USB_FD, and its result is ignored; success depends only
            // on the steps above not throwing.
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
            ret = PELVEDEX.PELVEDEX_ERR_SUCCESS;

            }
    	} else {
    		PELVEDEX.Interface = 1;
            ShowLog.d(TAG, "InitDevice i2c,"+Interface);
            
            tmp_general[0] = (byte) PELVEDEX.Interface;
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHANGE_ACTIVE_INTERFACE, tmp_general, null);
            // On I2C, INIT is sent before OPEN_CONTROLLER, and its result is ignored as well.
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
    		// Only a return of 0 counts as opened; any other value leaves ret at _FAIL and skips
    		// the IRQ and polling commands.
    		if (CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null) == 0x0000) {
	    		// CloseDevice reverses these two steps in the opposite order, restarting polling
	    		// first and then re-enabling the IRQ.
	    		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DISABLED_IRQ, null, null);
	        	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_STOP_DRIVER_POLLING, null, null);
	        	ret = PELVEDEX.PELVEDEX_ERR_SUCCESS;
    		}
        }
    	
    	ShowLog.d(TAG, "PELVEDEX.Interface = " + PELVEDEX.Interface);

    	return ret;
    }

    /**
     * On USB, interfaces are released before the connection is closed. This is skipped entirely
     * while UPGRADING is true, so the connection stays open during an upgrade, and when InitDevice
     * got no connection. The I2C path does not check UPGRADING.
     */
    public static void CloseDevice(){
    	ShowLog.d(TAG, "------CloseDevice-------);"+Interface);
    	if (PELVEDEX.GET_USB_DEVICE) {
	    	// This leaves the connection open while UPGRADING is true; USB_DEVICE_CONNECTION keeps
	    	// its reference after close.
	    	if (UPGRADING == false && USB_DEVICE_CONNECTION != null) {
	    		// Interfaces are released before close, matching the order InitDevice claimed
	    		// them.
	    		USB_DEVICE_CONNECTION.releaseInterface(USB_INTERFACE0);
	            if (USB_INTERFACE1 != null) {
	            	USB_DEVICE_CONNECTION.releaseInterface(USB_INTERFACE1);
	            }                        
	            USB_DEVICE_CONNECTION.close();
	    	}
	    	else
	    		ShowLog.d(TAG, "Upgrading or no connection, not close device");
    	}
    	else {
    		// These commands run whether or not InitDevice's OPEN_CONTROLLER succeeded, and their
    		// results are ignored.
    		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_START_DRIVER_POLLING, null, null);
        	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);
    		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
        	// EXIT pairs with the INIT sent in InitDevice and is sent last.
        	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
    	}
    }    

    public static String SERVER_IP = "192.168.191.3";
    public static int SERVER_PORT = 9990;

	public static int ucSignedDatas = 0;

	/**
	 * Sensor-test limits taken when JavaCommand is 1. The X-driving limits compare 8-bit data.
	 */
	public static int MICROSHORTTEST_WINDOW = 7;
	public static int OPENTEST_THRESHOLD = 600;
	public static int ALLNODETEST_WINDOW_1 = 140;
	public static int ALLNODETEST_WINDOW_2 = 140;
	public static int ALLNODETEST_YDri_MAX = 8435;
	public static int ALLNODETEST_YDri_MIN = 7900;
	public static int ALLNODETEST_XDri_MAX = 220;
	public static int ALLNODETEST_XDri_MIN = 80;
	public static boolean SENSORTEST_SHOW_DETAIL = false;

	public static boolean ic_2510 = false;
	public static boolean ic_2210 = false;
	public static boolean ic_2120 = false;
	public static int icType;
	public static int icType1;
	/**
	 * IC names by the two type bytes; no name is known here, so every type shows as hex.
	 */
	public static String[][] ic = {};

	public static boolean SUPPORT_MMP = false;
	public static boolean MANUL_SUPPORT_MMP = false;
	public static boolean GET_USB_DEVICE_OLD_BL = false;
	public static int OLD_BL_PID = 0x0010;
	public static int MMP_BL_PID = 0x0011;
	public static int MMP_BL_PID_2 = 0x0012;
	public static boolean MASTER_SLAVE_MERGE = false;
	public static boolean UPGRADE_MASTER = false;
	public static boolean UPGRADE_SLAVE = false;
	/**
	 * cdcMethod of the X/Y short read; methods 0..4 are the frame reads.
	 */
	public static int SHORTMETHOD = 5;

	public static int stabletimeusual = 0;
	public static int stabletimeFW = 0;
	public static int cdctimeout = 0;

	/**
	 * Failures are only logged, so the caller cannot tell that a write was lost; the stream is
	 * neither flushed nor closed here.
	 */
	public static void fos_write(FileOutputStream fos, byte[] data) {
		try {
			fos.write(data);
		} catch (Exception e) {
			ShowLog.d(TAG, "fos_write Exception " + e.toString());
		}
	}

	/**
	 * The same steps as DataTransmitActivity's; true when the controller took 0x10F2.
	 */
	public static boolean intoTestMode() {
		// Sends mode 1 and then stops driver polling.
		return setTestMode(1, PELVEDEX_JAVA_CMD_STOP_DRIVER_POLLING);
	}

	public static boolean intoNormalMode() {
		// Sends mode 0 and then restarts driver polling.
		return setTestMode(0, PELVEDEX_JAVA_CMD_START_DRIVER_POLLING);
	}

	/**
	 * The polling command is sent even when the mode change fails, and only the mode change's
	 * result decides the return value.
	 */
	private static boolean setTestMode(int mode, int polling) {
		byte[] buf = new byte[4];
		// Only byte 0 carries the mode; bytes 1 to 3 stay 0.
		buf[0] = (byte) mode;
		long ret = CallShareLibrary.exeCommand(0x10F2, buf, null);
		// The two 150 ms pauses make each call take at least 300 ms.
		sleep(150);
		CallShareLibrary.exeCommand(polling, null, null);
		sleep(150);
		// For example, a mode change returning -1 gives false even if the polling command
		// succeeded.
		return ret == 0;
	}

}
