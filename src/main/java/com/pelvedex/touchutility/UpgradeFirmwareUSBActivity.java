package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

// Fields that hold the screen widgets, the firmware upgrade state and the USB receiver
// used during a firmware upgrade over USB.
public class UpgradeFirmwareUSBActivity extends Activity {
    TextView ictypecontent;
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
    TextView writedata, writedatacontent;
    ProgressBar writeprogressBar;
    Button backButton;
    String hexLoc = "";
    String Master_hexLoc = "";
    String Slave_hexLoc = "";
    byte[] receivedata=new byte[256];
    byte[] tempICType = new byte[64];
    /**
     * Starts at -1 before any result is stored.
     */
    int ret = -1;
    int len;

    /**
     * These final fields have no initializer, so Java requires each to be assigned exactly once in
     * every constructor or initializer block before use.
     */
    final int ParsingHexFileFail;
    final int SetICTypeContent;
    final int SetHexFileNameContent;
    final int SetWriteMethodContent;
    final int SetParsingContent;
    final int SetChangeToBLModePass;
    final int SetChangeToBLModeFail;
    final int SetChangeToAPModePass;
    final int SetChangeToAPModeFail;
    final int WriteDataStausError;
    final int IcNumMsg;
    final int FWSame;
    final int SetUpgradeFirmwareProgress;
    final int NoControlPermission;
    final int ConnectionException;

    Bundle bundle;
    IntentFilter filter;
    Thread upgradeFirmwareThreadPartI, upgradeFirmwareThreadPartII, upgradeFirmwareThreadPartIII;

    boolean isGoToPartII, isGoToPartIII, changetoap;


    boolean has_df, handle_df;
    int exaddr, type_switch_hex, ap_start_addr, df_start_addr, ap_end_addr, df_end_addr, tmp_ap_end_addr, addr, ap_check, df_check;
    int crc;
    int crc_df;
    int Master_exaddr, Master_ap_start_addr, Master_df_start_addr, Master_ap_end_addr, Master_df_end_addr, Master_ap_check, Master_df_check;
    int Master_type;
    int Master_addr;
    int Master_crc;
    int Master_ver;
    int Slave_exaddr, Slave_ap_start_addr, Slave_df_start_addr, Slave_ap_end_addr, Slave_df_end_addr, Slave_ap_check, Slave_df_check;
    int Slave_type;
    int Slave_addr;
    int Slave_crc;
    int Slave_ver;
    int Slave_len;
    int Master_len;

    int MCU_Kernel_Ver_6;

    int MMP_master_system_info_addr;
    int MMP_slave_system_info_addr;
    /**
     * The bracket after the name makes only the slave field an int array; it stays null until
     * allocated, unlike the plain int beside it.
     */
    int MMP_IC_Master_crc, MMP_IC_Slave_crc[];
    /**
     * Same mixed declaration: the master value is a single int, the slave values are a null array
     * until created.
     */
    int MMP_IC_Master_VER, MMP_IC_Slave_VER[];

    byte[] data;
    byte[] Master_data;
    byte[] Slave_data;
    boolean[] Slave_same;
    boolean Slave_all_same;

    int type;
    int Master , Slave;
    boolean upgrade_end;
    boolean openPermission;
    boolean USBATTACHED;
    boolean Master_same;

    Handler handler;

    /**
     * Final with no initializer, so it must be assigned once during construction and can never be
     * swapped for another receiver afterwards.
     */
    private final BroadcastReceiver mUsbReceiver;
}
