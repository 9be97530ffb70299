package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the progress and results of a firmware upgrade over USB.
 */
public class UpgradeFirmwareUSBActivity extends Activity {

	TextView ictypecontent;
	TextView writemethodcontent;
	TextView hexfilenamecontent;

	TextView apcodestartaddresstitle;
	TextView apcodestartaddresscontent;
	TextView apcodeendaddresstitle;
	TextView apcodeendaddresscontent;
	TextView apcodechecksumtitle;
	TextView apcodechecksumcontent;
	
	TextView dfstartaddresstitle;
	TextView dfstartaddresscontent;
	TextView dfendaddresstitle;
	TextView dfendaddresscontent;
	TextView dfchecksumtitle;
	TextView dfchecksumcontent;
	
	TextView changetoblmodetitle;
	TextView changetoblmodecontent;
	TextView changetoapmodetitle;
	TextView changetoapmodecontent;
	
	TextView writedata;
	TextView writedatacontent;
	TextView icnum;
	TextView icnumcontent;

	ProgressBar writeprogressBar;

	Button backButton;
	

	Thread upgradeFirmwareThreadPartI;

	
	IntentFilter filter ;

	private final BroadcastReceiver mUsbReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgradefirmwareforusbhidactivity);
		// Keeps the screen awake for as long as this activity's window is shown, so it cannot
		// sleep during the upgrade.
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
		// Starts disabled, so leaving through this button is not possible until something enables
		// it.
		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The receiver registered in onCreate is unregistered only here, so this must run
				// before finish; unregistering it a second time throws IllegalArgumentException.
				unregisterReceiver(mUsbReceiver);

				finish();
			}
		});
		filter = new IntentFilter();
		// This action string must match the one used when requesting USB permission, or the reply
		// is never received.
		filter.addAction("com.pelvedex.touchutility.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		ShowLog.d("PELVEDEX","11111111111111111111111111  registerReceiver");	
		// Registered before the upgrade thread starts, so permission and attach or detach
		// broadcasts sent during the upgrade are not missed.
		registerReceiver(mUsbReceiver, filter);
		ShowLog.d("PELVEDEX","222222222222222222222222222");
		
		
		// The upgrade runs on its own thread to keep the UI thread free for progress updates and
		// broadcasts.
		upgradeFirmwareThreadPartI=new Thread(new Runnable(){
			@Override
			public void run() {
					upgradeFirmwarePartI();

			}});
		upgradeFirmwareThreadPartI.start();
		
		
		
	}// end of onCreate


}
