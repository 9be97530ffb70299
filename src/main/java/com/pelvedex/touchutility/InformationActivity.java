/*
 * Shows an information screen with the app and daemon versions, touch controller details from the
 * native library, the display's real size and the current IP address, each written as text into
 * its own view. All of this is gathered once in onCreate, in order, so each section reflects state
 * at the moment the screen opens. Tapping the display title five times flips the shared
 * PELVEDEX.ENGINEERING_MODE flag and stores it with setPrefs, which getPrefs reads back. When the
 * screen is destroyed and no USB device is flagged, it sends close and exit commands through
 * CallShareLibrary.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class InformationActivity extends Activity
{
    static byte[] Wbuff = new byte[4096];
    static byte[] Rbuff = new byte[4096];

    Button backButton;

    TextView apkversioncontent;
    TextView ictypecontent;
    TextView tpinfocontent;
    TextView lcminfocontent;
    TextView ipaddresscontent;
    TextView lcminfotitle;

    String apkversionmessage = "Get touch utility version fail";
    /**
     * When GetPanelInfor returns a negative value, tpinfomessage keeps this text and is still
     * shown in tpinfocontent.
     */
    String ictypemessage = "No control permission";
    String tpinfomessage = "No control permission";
    /**
     * Starts empty because onCreate only appends the width and height lines to it.
     */
    String lcminfomessage = "";
    /**
     * Stays visible when a network is active but its type is neither wifi nor mobile, since
     * isNetworkAvailable then returns true without touching it.
     */
    String ipaddressmessage = "Get ip address fail";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.informationactivity);

        apkversioncontent   = ( TextView ) findViewById( R.id.apkversioncontent );
        ictypecontent       = ( TextView ) findViewById( R.id.ictypecontent );
        tpinfocontent       = ( TextView ) findViewById( R.id.tpinfocontent );
        lcminfocontent      = ( TextView ) findViewById( R.id.lcminfocontent );
        lcminfotitle        = ( TextView ) findViewById( R.id.lcminfotitle );
        ipaddresscontent    = ( TextView ) findViewById( R.id.ipaddresscontent );

        backButton = ( Button ) findViewById( R.id.infobackbutton );

        // The back button only finishes this activity; the teardown in onDestroy follows from
        // that.
        backButton.setOnClickListener( new Button.OnClickListener()
                                           {
                                               @Override
                                               public void onClick( final View v )
                                               {
                                                   finish();
                                               }
                                           }
                                     );

        // Counts taps on the display title, one per ACTION_UP, in a counter held on PELVEDEX
        // rather than on this activity, and onCreate does not reset it.
        lcminfotitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN :
                        ShowLog.d("PELVEDEX","lcminfotitle onTouch down");
                        break;
                    case MotionEvent.ACTION_UP :
                        ShowLog.d("PELVEDEX","lcminfotitle onTouch up");
                        PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT++;
                        ShowLog.d("PELVEDEX","PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT = " + PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT);
                        // Taps one to four only log; the fifth flips the mode, shows a toast,
                        // resets the count to 0 and saves the flag, so the == test is reached
                        // again after five more taps.
                        if(PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT == 5){
                            if(PELVEDEX.ENGINEERING_MODE == false){
                                PELVEDEX.ENGINEERING_MODE = true;
                                Toast.makeText(getApplicationContext(), "Change to Engineer_mode", Toast.LENGTH_LONG).show();
                            }
                            else if(PELVEDEX.ENGINEERING_MODE == true){
                                PELVEDEX.ENGINEERING_MODE = false;
                                Toast.makeText(getApplicationContext(), "Change to Customer_mode", Toast.LENGTH_LONG).show();
                            }
                            PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT = 0;
                            setPrefs();
                        }
                        break;
                }
                // Consuming ACTION_DOWN as well is needed, or Android would not deliver the
                // matching ACTION_UP that drives the counter.
                return true;
            }
        });


        PackageInfo pInfo = null;

        // The suffix reflects the mode when the screen opens; after a toggle it updates only when
        // the activity is created again.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            apkversionmessage = pInfo.versionName;
            if(PELVEDEX.ENGINEERING_MODE)
                apkversionmessage += "_Engineer_Test\n";
            else
                apkversionmessage += "_Customer_Test\n";
        } catch (Exception e) {
            apkversionmessage = "Exception in get apk version";
        }

        // A new array starts zeroed; only its first four bytes are printed, e.g. bytes 01 02 0A 00
        // give "Daemon Version : 01.02.0A.00". The same buffer is reused for the I2C driver
        // version below.
        byte[] ver = new byte[64];
        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DAEMON_INFORMATION,ver,null);
        apkversionmessage += String.format("Daemon Version : %02X.%02X.%02X.%02X\n",ver[0],ver[1],ver[2],ver[3]);
        apkversioncontent.setText(apkversionmessage);

        ShowLog.d("PELVEDEX", "PELVEDEX.GET_USB_DEVICE =  " + PELVEDEX.GET_USB_DEVICE);

        // A negative result is treated as having no access to the controller, so none of the panel
        // fields are read.
        int ret = CallShareLibrary.GetPanelInfor();
        if ( ret < 0)
        {
            ictypecontent.setText("No control permission");
        }
        else
        {
            ictypecontent.setText("ILI" + CallShareLibrary.info.ic_name);

            // Get I2C or USB interface information
            if (PELVEDEX.GET_I2C_DEVICE)
            {
                tpinfomessage = "Interface : I2C\n";
                // Overwrites the daemon bytes in ver with the driver version before they are
                // formatted.
                CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DRIVER_INFORMATION,ver,null);
                tpinfomessage += String.format("I2C Driver Version : %02X.%02X.%02X.%02X\n",ver[0],ver[1],ver[2],ver[3]);
            }else{
                tpinfomessage = "Interface : USB\n";
                tpinfomessage += String.format("PID : 0x%04X\n", PELVEDEX.PID);
            }

            // The protocol is packed in the low three bytes, e.g. 0x010203 prints
            // "0x01.0x02.0x03"; any bits above bit 23 are dropped.
            tpinfomessage += String.format("Protocol Version : 0x%02X.0x%02X.0x%02X\n", ((CallShareLibrary.info.protocol>>16)&0xFF), ((CallShareLibrary.info.protocol>>8)&0xFF), (CallShareLibrary.info.protocol&0xFF) );
            tpinfomessage += String.format("Firmware Version : %02X.%02X.%02X.%02X.%02X.%02X.%02X.%02X\n",
                    CallShareLibrary.info.fw_ver[0],
                    CallShareLibrary.info.fw_ver[1],
                    CallShareLibrary.info.fw_ver[2],
                    CallShareLibrary.info.fw_ver[3],
                    CallShareLibrary.info.fw_ver[4],
                    CallShareLibrary.info.fw_ver[5],
                    CallShareLibrary.info.fw_ver[6],
                    CallShareLibrary.info.fw_ver[7]);

            tpinfomessage += String.format("Mode : 0x%02X\n", CallShareLibrary.info.mode[0]);
            // The module, core, resolution, channel, chip count and CRC lines appear only when the
            // first mode byte equals 0x5A.
            if(CallShareLibrary.info.mode[0] == 0x5A)
            {
                tpinfomessage += "Module Name : " + CallShareLibrary.info.module_name + "\n";
                tpinfomessage += String.format("Core Version : %02X.%02X.%02X.%02X\n",
                        CallShareLibrary.info.core_ver[0],
                        CallShareLibrary.info.core_ver[1],
                        CallShareLibrary.info.core_ver[2],
                        CallShareLibrary.info.core_ver[3]);
                tpinfomessage += "Suppout Max X : " + Integer.toString(CallShareLibrary.info.x_resolution) + "\n";
                tpinfomessage += "Suppout Max Y : " + Integer.toString(CallShareLibrary.info.y_resolution) + "\n";
                tpinfomessage += "X Channel : " + Integer.toString(CallShareLibrary.info.x_ch) + "\n";
                tpinfomessage += "Y Channel : " + Integer.toString(CallShareLibrary.info.y_ch) + "\n";
                tpinfomessage += "Chip Count : " + Integer.toString(CallShareLibrary.info.ic_num) + "\n";
                tpinfomessage += String.format("Master CRC : 0x%04X\n", CallShareLibrary.info.ap_crc[0] );
                // ap_crc[0] is labelled the master and entries 1 to ic_num-1 the slaves, so an
                // ic_num of 1 or less prints no slave lines.
                for(int i = 1; i < CallShareLibrary.info.ic_num; i++)
                    tpinfomessage += String.format("Slave CRC : 0x%04X\n", CallShareLibrary.info.ap_crc[i] );
            }
        }
        tpinfocontent.setText(tpinfomessage);

        Display disp = getWindowManager().getDefaultDisplay();
        Point outP = new Point();
        disp.getSize(outP);
        ShowLog.d("PELVEDEX", "Resolution getSize is " + outP.toString());
        // getRealSize overwrites the point from getSize, so only the real size, which includes
        // system bars, reaches the screen; the getSize value is only logged.
        disp.getRealSize(outP);
        ShowLog.d("PELVEDEX","Resolution getRealSize is " + outP.toString());
        lcminfomessage += "Screen Width : " + Integer.toString(outP.x)+ "\n";
        lcminfomessage += "Screen Height : " + Integer.toString(outP.y) + "\n";

        lcminfocontent.setText(lcminfomessage);

        // isNetworkAvailable also fills ipaddressmessage as a side effect, so it must run before
        // the text is set.
        if(!isNetworkAvailable())
            ipaddressmessage = "No network";
        ipaddresscontent.setText(ipaddressmessage);
    }

    /**
     * Exactly one of the two branches runs, storing the current flag under "Engineer"; commit
     * writes synchronously before returning.
     */
    public void setPrefs() {
        SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS", 0);
        SharedPreferences.Editor ed = pref.edit();
        if (PELVEDEX.ENGINEERING_MODE) {
            ed.putBoolean("Engineer", true);
        }
        if (!PELVEDEX.ENGINEERING_MODE) {
            ed.putBoolean("Engineer", false);
        }
        ed.commit();
    }

    public void getPrefs() {
        SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS", 0);
        // Falls back to customer mode (false) when the key has never been saved.
        PELVEDEX.ENGINEERING_MODE = pref.getBoolean("Engineer", false);
        ShowLog.d("PELVEDEX","PELVEDEX.ENGINEERING_MODE = "+PELVEDEX.ENGINEERING_MODE);
    }

    /**
     * This function is to access if network availability
     */
    private boolean isNetworkAvailable()
    {
        // Returns true whenever an active network exists, even if no address is found, and false
        // when there is none or any step throws, which makes onCreate show "No network".
        boolean ret = false;
        try
        {
            String netType = "";
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if ( info != null)
            {
                ret = true;
                // The type is taken from the first network reported as CONNECTED, not necessarily
                // the active one.
                NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
                for (int i = 0; i < networkInfo.length; i++)
                {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        netType = networkInfo[i].getTypeName();
                        break;
                    }
                }
                // If no network is CONNECTED, netType stays empty and neither branch runs.
                if (netType.equalsIgnoreCase("wifi"))
                {
                    WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int i32ip = wifiInfo.getIpAddress();
                    ipaddressmessage = String.format("%d.%d.%d.%d",(i32ip & 0xff), (i32ip >> 8 & 0xff), (i32ip >> 16 &0xff), (i32ip >> 24 & 0xff));
                }
                else if (netType.equalsIgnoreCase("mobile"))
                {
                    // Each non-loopback address overwrites the previous one, so the last one found
                    // across all interfaces wins, and it may be an IPv6 address.
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                    {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                        {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if ( !inetAddress.isLoopbackAddress())
                            {
                                ipaddressmessage = inetAddress.getHostAddress().toString();
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex )
        {
            ex.printStackTrace();
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Close-controller is sent before exit, and both are sent only when no USB device is
        // flagged.
        if(PELVEDEX.GET_USB_DEVICE == false)
        {
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER,null,null);
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT,null,null);
        }
    }
}
