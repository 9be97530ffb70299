/*
 * Collects a server IPv4 address from four fields and passes it to the native daemon's Wifi mode.
 * Clicking the connect button joins the fields with dots, opens the device, logs the ptl info,
 * builds the daemon arguments and runs the daemon on a worker thread.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ServerService extends Activity{

	EditText ServerIP0ET;
	EditText ServerIP1ET;
	EditText ServerIP2ET;
	EditText ServerIP3ET;
	Button ServerConnectBT;
	String StrServerIP = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server);
		
        ServerIP0ET=(EditText)findViewById(R.id.ServerIP0ET);
        ServerIP1ET=(EditText)findViewById(R.id.ServerIP1ET);
        ServerIP2ET=(EditText)findViewById(R.id.ServerIP2ET);
        ServerIP3ET=(EditText)findViewById(R.id.ServerIP3ET);
        ServerConnectBT=(Button)findViewById(R.id.ServerConnectBT);
        
        ServerConnectBT.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                	ShowLog.d("PELVEDEX", "[ServerService] start");
                	// The fields are joined exactly as typed: 192, 168, 0 and 1 give 192.168.0.1.
                	StrServerIP = ServerIP0ET.getText() + "." + ServerIP1ET.getText() + "." + ServerIP2ET.getText() + "."+ ServerIP3ET.getText();
                	ShowLog.d("PELVEDEX", "[ServerService] StrServerIP:"+StrServerIP);
                    PELVEDEX.InitDevice();
                    
                    ShowLog.d("PELVEDEX","max_x=" + PELVEDEX.ptl.x_max + ", max_y=" + PELVEDEX.ptl.y_max + ", xch=" + PELVEDEX.ptl.x_ch + ",y_ch=" + PELVEDEX.ptl.y_ch + ", IC Number:"+PELVEDEX.ptl.ic_num+", Key Number:"+PELVEDEX.ptl.key_num+", Block Number:"+PELVEDEX.ptl.block_num+", Support Mode:"+PELVEDEX.ptl.mode_num+"\n");
                    // Four slots, with the last left empty unless the device was found over USB,
                    // so the daemon always gets four entries.
                    String[] argv = new String[4];
                    
                    argv[0] = "Wifi";
                    argv[1] = String.format("--ip=%s", StrServerIP);
                    argv[2] = "--log";
                    argv[3] = "";
                    
                    ShowLog.d("PELVEDEX","String[] size"+argv.length);
                    
			        if(PELVEDEX.GET_USB_DEVICE){
			           argv[3] = String.format("--interface=usb");
			        }

                    // The daemon blocks until it returns, so it runs on its own thread, not the UI
                    // thread; finish() is reached only after it returns.
                    new Thread() {
                    	// argv is captured from the enclosing method, which requires it to be
                    	// effectively final; only its slots change, and the variable itself is
                    	// never reassigned.
                    	public void run() {
                    		int ret = CallShareLibrary.exeDaemonMain(argv);
                    		for (int i = 0; i < argv.length; i++) 
                    			ShowLog.d("PELVEDEX","argv[" + i + "]=" + argv[i].toString());
                    		ShowLog.d("PELVEDEX","WIFI Result:"+ret);
                    		
                    		// Called from the worker thread whatever ret is; the result is only
                    		// logged.
                    		finish();
                    	}
                    }.start();
                }
            }
        );
	}
}
