/*
 * Queries a touch controller and fills shared static state on PELVEDEX (PROTOCOL, ptl, IC_TYPE,
 * FW_VERSION, CORE_VERSION, IC_CRC, IC_MODE) from its replies. Each reader puts a command byte,
 * plus any arguments, in a 64-byte write buffer, calls PELVEDEX.TransferData with a fixed reply
 * length, and decodes that reply. CheckProtocol drives startup: it switches mode, reads the
 * protocol version, picks type 3 or 6, passes that type to the native library, then reads panel
 * and IC details and calls SetTestMode with false. PanelInfor_V6 tests ptl.ver, so GetProtocol
 * must run before it.
 */
package com.pelvedex.touchutility;

import java.nio.charset.StandardCharsets;

public class Protocol {
    /**
     * Holds the last summary text built by the panel-info and version readers. Each of those calls
     * overwrites it.
     */
    private static String Temp = null;

    /**
     * Returns 0 whatever the transfers report, so a caller cannot detect a failed step here.
     */
    public static int CheckProtocol(){
        int ret = 0;
        byte[] Wbuff = new byte[64];
        ShowLog.d("PELVEDEX", "Start CheckProtocol()");
        //Check version of protocol
        ModeCtrl_V3((byte) 0x1);
        // First version read, made after V3 mode control with argument 0x1.
        GetProtocol();

        // Retries in V6 mode whenever the major byte is not 3. When it is 3, the second test
        // reduces to whether the minor byte is 6 or 7.
        if (PELVEDEX.PROTOCOL[0] != 0x03 || (PELVEDEX.PROTOCOL[0] != 0x01 && (PELVEDEX.PROTOCOL[1] == 0x06 || PELVEDEX.PROTOCOL[1] == 0x07))){
            ModeCtrl_V6((byte) 0x3, (byte) 0x1);
            GetProtocol();
        }

        // Version 3.x.x, or 1.x.x with a minor byte below 8, selects type 3; for example 1.7.0
        // gives V3 and 6.0.2 gives V6.
        if (PELVEDEX.PROTOCOL[0] == 0x03 || (PELVEDEX.PROTOCOL[0] == 0x01 && PELVEDEX.PROTOCOL[1] < 0x08)){
            PELVEDEX.ptl.type = 3;
            Wbuff[0] = 0x03;
            // Sends the chosen type in Wbuff[0] to the native library so that later native
            // commands use the same protocol.
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_PROTOCOL, Wbuff, null);
            PELVEDEX.S_Protocol = "V3";
        } else {
            PELVEDEX.ptl.type = 6;
            Wbuff[0] = 0x6;
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_PROTOCOL, Wbuff, null);
            PELVEDEX.S_Protocol = "V6";
        }

        ShowLog.d("PELVEDEX", "PELVEDEX.ptl.type=" + PELVEDEX.ptl.type);
        //Get Panel X/Y resolution ,number of key and mode of IC
        GetPanelInfor(PELVEDEX.ptl.type);

        GetKernelVer();

        
        // For type 3 this sends mode 0x0; for type 6 it sends mode 0 with engineer 0.
        SetTestMode(false, 0, PELVEDEX.ptl.type);
        ShowLog.d("PELVEDEX", "End CheckProtocol()");
        return ret;
    }

    /**
     * Sends 0x42 and reads 3 bytes. They are packed into ptl.ver as major<<16 | minor<<8 | patch,
     * so bytes 06 00 02 give 0x60002, the value PanelInfor_V6 compares against.
     */
    public static int GetProtocol(){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];

        Wbuff[0] = 0x42;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 3, 1);
        PELVEDEX.PROTOCOL[0] = Rbuff[0];
        PELVEDEX.PROTOCOL[1] = Rbuff[1];
        PELVEDEX.PROTOCOL[2] = Rbuff[2];
        PELVEDEX.ptl.ver =
                ((PELVEDEX.ByteToInt(Rbuff[0]) << 16) + (PELVEDEX.ByteToInt(Rbuff[1]) << 8) + PELVEDEX.ByteToInt(Rbuff[2]));
        // Logs the raw signed bytes, so any byte at 0x80 or above prints as negative.
        ShowLog.d("PELVEDEX", " ProtocolVersion: "+Rbuff[0] +"."+ Rbuff[1] +"."+ Rbuff[2]+", ret="+ret);
        return ret;
    }

    /**
     * Returns -1 without any transfer when inProtocol is neither 3 nor 6.
     */
    public static int SetTestMode(boolean setTest, int delay_ms, int inProtocol){
        int ret = -1;
        if(inProtocol == 3) {
            if(setTest)
                ret = ModeCtrl_V3((byte) 0x1);
            else
                ret = ModeCtrl_V3((byte) 0x0);
        } else if (inProtocol == 6){
            if(setTest)
                ret = ModeCtrl_V6((byte)0x3, (byte)0x1);
            else
                ret = ModeCtrl_V6((byte)0x0, (byte)0x0);
        }
        return ret;
    }


    /**
     * The per-protocol readers' results are not passed back: this always returns -1, and an
     * unknown protocol only logs.
     */
    public static int GetPanelInfor(int inProtocol){
        int ret = -1;

        if(inProtocol == 3) {
            ShowLog.d("PELVEDEX", "PanelInfor_V3 inProtocol="+inProtocol);
            PanelInfor_V3();
        } else if (inProtocol == 6){
            ShowLog.d("PELVEDEX", "PanelInfor_V6 inProtocol="+inProtocol);
            PanelInfor_V6();
        }
        ShowLog.d("PELVEDEX", "GetPanelInfor End" +inProtocol);
        return ret;
    }

    /**
     * Writes 0xF2 and the mode byte, and reads no reply bytes. It then sleeps 200 ms before
     * returning, so the next command comes after that pause.
     */
    public static int ModeCtrl_V3(byte mode) {
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff[0] = (byte) 0xF2;
        Wbuff[1] = mode;
        int ret = PELVEDEX.TransferData(Wbuff, 2, Rbuff, 0, 100);
        PELVEDEX.sleep(200);
        return ret;
    }

    /**
     * Reads 15 bytes. Sizes are little-endian, so bytes 0x80 0x07 give x_max = 7*256 + 128 = 1920.
     * V3 channel counts are one byte each, and key_num is byte 8 taken as a signed byte.
     */
    public static int PanelInfor_V3(){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff[0] = 0x20;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 15, 10);
        PELVEDEX.ptl.x_max=(PELVEDEX.ByteToInt(Rbuff[1]) * 256 + PELVEDEX.ByteToInt(Rbuff[0]));
        PELVEDEX.ptl.y_max= (PELVEDEX.ByteToInt(Rbuff[3]) * 256 + PELVEDEX.ByteToInt(Rbuff[2]));
        PELVEDEX.ptl.x_ch= PELVEDEX.ByteToInt(Rbuff[4]);
        PELVEDEX.ptl.y_ch= PELVEDEX.ByteToInt(Rbuff[5]);
        PELVEDEX.ptl.key_num = Rbuff[8];
        Temp ="max_x="+PELVEDEX.ptl.x_max+", max_y="+PELVEDEX.ptl.y_max
                +", xch="+Integer.toString(PELVEDEX.ptl.x_ch)+",y_ch="+Integer.toString(PELVEDEX.ptl.y_ch)
                + "Key Number:" + PELVEDEX.ptl.key_num +"\n";
        return ret;
    }

    /**
     * Writes 0xF0, mode and engineer as 3 bytes, with no reply, then sleeps 100 ms. CheckProtocol
     * sends (3, 1), and SetTestMode sends (3, 1) to enter test mode and (0, 0) to leave it.
     */
    public static int ModeCtrl_V6(byte mode, byte engineer) {
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff[0] = (byte) 0xF0;
        Wbuff[1] = mode;
        Wbuff[2] = engineer;
        int ret = PELVEDEX.TransferData(Wbuff, 3, Rbuff, 0, 300);
        PELVEDEX.sleep(100);
        return ret;
    }

    /**
     * The reply length grows by 5 bytes per key, so 3 keys read 20 bytes. The 256-byte buffer
     * holds up to 50 keys (255 bytes). Only byte 0 is kept, as key_mode.
     */
    public static int GetKeyInfor_V6(int key_num) {
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[256];
        int r_len = key_num * 5 + 5;
        Wbuff[0] = 0x22;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, r_len, 10);
        PELVEDEX.ptl.key_mode = Rbuff[0];
        ShowLog.d("PELVEDEX", "key mode:" + PELVEDEX.ptl.key_mode);
        return ret;
    }

    /**
     * Reads 16 bytes. Unlike V3, the channel counts here are 16-bit little-endian.
     */
    public static int PanelInfor_V6(){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff[0] = 0x20;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 16, 10);
        PELVEDEX.ptl.x_max= (PELVEDEX.ByteToInt(Rbuff[1]) * 256 + PELVEDEX.ByteToInt(Rbuff[0]));
        PELVEDEX.ptl.y_max= (PELVEDEX.ByteToInt(Rbuff[3]) * 256 + PELVEDEX.ByteToInt(Rbuff[2]));
        PELVEDEX.ptl.x_ch= (PELVEDEX.ByteToInt(Rbuff[5]) * 256 + PELVEDEX.ByteToInt(Rbuff[4]));
        PELVEDEX.ptl.y_ch= (PELVEDEX.ByteToInt(Rbuff[7]) * 256 + PELVEDEX.ByteToInt(Rbuff[6]));
        PELVEDEX.ptl.key_num = Rbuff[9];
        PELVEDEX.ptl.ic_num = Rbuff[10];
        PELVEDEX.ptl.mode_num= Rbuff[11];
        // The block count in byte 14 is read only from version 6.0.3 (0x60003) upward; older
        // versions get a summary without it.
        if (PELVEDEX.ptl.ver > 0x60002) {
            PELVEDEX.ptl.block_num = Rbuff[14];
            Temp = "max_x="+PELVEDEX.ptl.x_max+", max_y="+PELVEDEX.ptl.y_max
                    +", xch="+PELVEDEX.ptl.x_ch+",y_ch="+PELVEDEX.ptl.y_ch
                    + ", IC Number:" + PELVEDEX.ptl.ic_num + ", Key Number:" + PELVEDEX.ptl.key_num
                    + ", Block Number:" + PELVEDEX.ptl.block_num + ", Support Mode:" + PELVEDEX.ptl.mode_num +"\n";
        } else {
            Temp = "max_x="+PELVEDEX.ptl.x_max+", max_y="+PELVEDEX.ptl.y_max
                    +", xch="+PELVEDEX.ptl.x_ch+",y_ch="+PELVEDEX.ptl.y_ch
                    + ", IC Number:" + PELVEDEX.ptl.ic_num + ", Key Number:" + PELVEDEX.ptl.key_num
                    + ", Support Mode:" + PELVEDEX.ptl.mode_num + "\n";
        }
        ShowLog.d("PELVEDEX", Temp );

        // Reset first, so that a version at or below 6.0.6 leaves pen_modes at 0 rather than a
        // value from an earlier panel read.
        PELVEDEX.ptl.pen_modes = 0;
        if (PELVEDEX.ptl.ver > 0x60006) {
            PELVEDEX.ptl.pen_modes = Rbuff[15]; //support pen
        }

        // key_num comes from a signed byte, so a reply of 0x80 or above counts as negative and
        // skips the key read. When keys exist, the key read's result replaces ret.
        if (PELVEDEX.ptl.key_num > 0) {
            ret = GetKeyInfor_V6(PELVEDEX.ptl.key_num);
        }

        return ret;
    }

    /**
     * Sends 0x61 and reads 32 bytes. The IC id is little-endian, so 0x11 0x29 gives 0x2911. Bytes
     * 6 to 31 (26 bytes) go into a 30-byte array before UTF-8 decoding. The last 4 array slots
     * stay zero, and no zero bytes are trimmed from the string.
     */
    public static int GetKernelVer() {
        byte[] product_id = new byte[30];
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff[0] = 0x61;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 32, 10);

        PELVEDEX.ptl.ic=(PELVEDEX.ByteToInt(Rbuff[0]) + (PELVEDEX.ByteToInt(Rbuff[1]) << 8));
        PELVEDEX.IC_TYPE[0] = PELVEDEX.ByteToInt(Rbuff[0]);
        PELVEDEX.IC_TYPE[1] = PELVEDEX.ByteToInt(Rbuff[1]);
        System.arraycopy(Rbuff, 6, product_id, 0, 26);
        PELVEDEX.ptl.product_id = new String(product_id, StandardCharsets.UTF_8);
        ShowLog.d("PELVEDEX", "IC : 0x" + Integer.toHexString(PELVEDEX.ptl.ic) + "model name:" + PELVEDEX.ptl.product_id);
        return ret;
    }

    /**
     * Sends 0x40 and stores all 8 reply bytes in FW_VERSION, logged as dotted hex.
     */
    public static int GetFWVersion (){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff [0] = 0x40;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 8, 10);
        for (int count=0; count<8; count++) {
             PELVEDEX.FW_VERSION[count] = PELVEDEX.ByteToInt(Rbuff[count]);
        }

        Temp =
                "Firmware Version : " + Integer.toHexString(PELVEDEX.FW_VERSION[0]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[1]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[2]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[3]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[4]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[5]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[6]) + "." +
                        Integer.toHexString(PELVEDEX.FW_VERSION[7]) + "\n";

        ShowLog.d("PELVEDEX", Temp );

        return ret;
    }

    /**
     * Sends 0x43 and reads 7 bytes, but only the first 4 are stored in CORE_VERSION.
     */
    public static int GetCoreVersion(){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff [0] = 0x43;
        int ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 7, 10);

        for (int count=0 ; count<4; count++) {
             PELVEDEX.CORE_VERSION[count] = PELVEDEX.ByteToInt(Rbuff[count]);
        }

        Temp =
                "Core Version : " + Integer.toHexString(PELVEDEX.CORE_VERSION[0]) + "." +
                        Integer.toHexString(PELVEDEX.CORE_VERSION[1]) + "." +
                        Integer.toHexString(PELVEDEX.CORE_VERSION[2]) + "." +
                        Integer.toHexString(PELVEDEX.CORE_VERSION[3]) + ".\n";

        ShowLog.d("PELVEDEX", Temp );
        return ret;
    }

    /**
     * Sends 0xC7 and reads 2 bytes per chip, low byte first. IC_CRC is replaced only when the
     * transfer succeeds. A count below 1 returns -1 without a transfer, and the 64-byte buffer
     * fits at most 32 chips.
     */
    public static int GetAPCRC(int number){ 
        int ret = -1;
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];

        if (number < 1) {
            ShowLog.d("PELVEDEX", "Chip is zero, Unable to execute");
            return ret;
        }
        Wbuff[0] = (byte) 0xC7;
        int i;
        if (PELVEDEX.TransferData(Wbuff, 1, Rbuff, number * 2, 10) < 0) {
            ret = -1;
        } else {
            PELVEDEX.IC_CRC = new int[number];
            for (i = 0; i < number; i++) {
                 PELVEDEX.IC_CRC[i] = (PELVEDEX.ByteToInt(Rbuff[i * 2]) + (PELVEDEX.ByteToInt(Rbuff[i * 2 + 1]) << 8));
                ShowLog.d("PELVEDEX", "CRC(checksum)Chip[" + i + "]:0x" + Integer.toHexString(PELVEDEX.IC_CRC[i]));
            }
            ret = 0;
        }
        return ret;
    }

    /**
     * Sends 0xC0 and returns the one mode byte, or -1 if the transfer fails. Any value other than
     * 0x5A is logged as not AP mode but still returned.
     */
    public static int GetICMode(){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff [0] = (byte) 0xC0;
        if (PELVEDEX.TransferData(Wbuff, 1, Rbuff, 1, 10) < 0) {
            return -1;
        }
        if(Rbuff[0] != 0x5A)
            ShowLog.d("PELVEDEX", "IC is not ap mode");
        return PELVEDEX.ByteToInt(Rbuff[0]);
    }

    /**
     * Reuses command 0xC0 with a reply of 2 bytes per chip, so at most 32 chips fit the 64-byte
     * buffer. IC_MODE is reallocated only on success.
     */
    public static int GetSlaveICMode_V6(int number) {
        byte[] bs = new byte[64];
        byte[] Rbuff = new byte[64];
        bs[0] = (byte) 0xC0;
        // Each chip's mode is taken from every second byte of the reply.
        if (PELVEDEX.TransferData(bs, 1, Rbuff, number*2, 10) < 0) {
            ShowLog.d("PELVEDEX", "GetSlaveICMode_V6 error\n");
            return -1;
        } else {
            PELVEDEX.IC_MODE = new int[number];
            for(int i=0; i< number; i++) {
                PELVEDEX.IC_MODE[i] = PELVEDEX.ByteToInt(Rbuff[i*2]);
            }
        }
        return 0;
    }

    /**
     * Sends 0x25 and assembles 4 bytes little-endian, so 01 02 03 04 gives 0x04030201. A top byte
     * of 0x80 or more makes the result negative, and a failed transfer also returns 0.
     */
    public static int RawDataInfor(){
        int ret = 0;
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        Wbuff[0] = 0x25;
        ret = PELVEDEX.TransferData(Wbuff, 1, Rbuff, 4, 10);
        if(ret < 0)
            return 0;
        int returnData =
                ((PELVEDEX.ByteToInt(Rbuff[0]) )+ (PELVEDEX.ByteToInt(Rbuff[1]) << 8) +
                        (PELVEDEX.ByteToInt(Rbuff[2]) << 16)+ (PELVEDEX.ByteToInt(Rbuff[3]) << 24));
        ShowLog.d("PELVEDEX", "RawDataInfor = 0x" + Integer.toHexString(returnData));
        return returnData;
    }

    /**
     * Dispatches on the raw major byte PROTOCOL[0], not on ptl.type. A major byte such as 1
     * therefore returns -1 without polling.
     */
    public static int CheckBusy(int count, int delay, int type){
        int ret = -1;
        if(PELVEDEX.PROTOCOL[0] == 3)
            ret = CheckBusy_3X(count, delay);
        else if(PELVEDEX.PROTOCOL[0] == 6)
            ret = CheckBusy_6X(count, delay, type);
        return ret;
    }

    /**
     * Polls with 0x80 until the reply byte is 0x50 or the attempts run out, ignoring the transfer
     * result. With count 3 and a busy device, it makes 3 reads and 3 sleeps, including one after
     * the last read. A count of 1 or less still makes one read.
     */
    public static int CheckBusy_3X(int count, int delay){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        do {
            Wbuff[0] = (byte) 0x80;
            PELVEDEX.TransferData(Wbuff, 1, Rbuff, 1, 1);
            if (Rbuff[0] != 0x50) {
                PELVEDEX.sleep(delay);
                
            }
            if (--count <= 0 || Rbuff[0] == 0x50)
                break;
        } while (true);

        if (Rbuff[0] == 0x50)
            return 0;


        ShowLog.d("PELVEDEX", "FW is busy, ret="+Rbuff[0] );
        return -1;
    }

    /**
     * Ready means the reply byte masked with type + 0x50 equals 0x50. With type 0, a reply of 0x51
     * passes (0x51 & 0x50 = 0x50). With type 1 the mask is 0x51, so the same reply gives 0x51 and
     * counts as busy.
     */
    public static int CheckBusy_6X(int count, int delay, int type){
        byte[] Wbuff = new byte[64];
        byte[] Rbuff = new byte[64];
        do {
            Wbuff [0] = (byte) 0x80;
            PELVEDEX.TransferData(Wbuff, 1, Rbuff, 1, 10);
            if ((Rbuff[0] & (type + 0x50)) != 0x50) {
                PELVEDEX.sleep(delay);
                
            }
            if (--count <= 0 || (Rbuff[0] & (type + 0x50)) == 0x50)
                break;
        } while (true);

        if((Rbuff[0] & (type + 0x50)) == 0x50)
        return 0;

        ShowLog.d("PELVEDEX", "FW is busy, ret="+Rbuff[0] );

        return -1;
    }

}
