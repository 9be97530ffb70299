/*
 * Runs the main menu of a touch-controller utility and prepares its device access. onCreate loads
 * the native library, reads the engineering-mode preference and setting.ini into static PELVEDEX
 * fields, and scans attached USB devices for either PELVEDEX vendor ID, opening the chosen one or
 * requesting permission for it; when no USB device is found it tries a native open-controller
 * command instead. A broadcast receiver and a polling thread keep the permission and device flags
 * current. A UsbHelper listener and WorkHandler copy a pelvedex_tmp folder from an inserted USB
 * stick to /sdcard/. Menu items launch tool activities or build parameter dialogs, and five
 * volume-key releases toggle engineering mode, which adds menu items.
 */
package com.pelvedex.touchutility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps only UI and USB-stick copy state per instance; device selection, permission and mode flags
 * live in static PELVEDEX fields, which the receiver, the polling thread and the menu handlers all
 * read and write. onDestroy kills the process, so that static state lasts only for one run of the
 * app.
 */
public class MainActivity extends Activity {
	
	/**
	 * Set to the application context in onCreate and handed to UsbHelper, so the helper does not
	 * hold this activity.
	 */
	Context mContext;

	/**
	 * Gate for CopyUsbPelvedexToSd: true when no USB copy is running. Set by the copy threads.
	 */
	volatile boolean flag = true;

	/**
	 * Created in onCreate with a listener that posts to WorkHandler; CopyUsbPelvedexToSd uses it
	 * to list mass-storage devices, read their files and copy them.
	 */
	private UsbHelper usbHelper;
    /**
     * The copy thread reads this field when it runs, not a local copy, so the loop in
     * CopyUsbPelvedexToSd reassigns it only after flag shows the previous copy has reported
     * completion.
     */
    private UsbFile srcFile;
    /**
     * Refilled by each CopyUsbPelvedexToSd call from usbHelper.getDeviceList(); only element 0 is
     * ever read.
     */
    private UsbMassStorageDevice[] usbMassStorageDevice;

	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	
	/**
	 * Built in onCreate and rebuilt with a fresh adapter in onKeyUp and onRestart, so the entries
	 * follow the current ENGINEERING_MODE.
	 */
	ListView mplistview = null;
	
	/**
	 * Radio buttons are given ids 0, 1, 2… equal to their index in PELVEDEX.device_pid, so the
	 * checked id can be used directly as an array index.
	 */
	RadioGroup icselect = null;
	
	/**
	 * filter carries the three USB actions that onCreate registers for mUsbReceiver.
	 */
	IntentFilter filter, UsbPathfilter;
	
	StackTraceElement elements[] = Thread.currentThread().getStackTrace();
	
	/**
	 * SharedPreferences key for the one-time asset copy; a missing key reads as true, so a fresh
	 * install copies once.
	 */
	private static final String FIRST_RUN_KEY = "first_run";
	private static final String PREFS_NAME = "MyPrefsFile";

	
    /**
     * Step order matters here: preferences and the USB scan set the static flags that the
     * InitDevice, I2C and settings branches below test, and the list, selection dialog, receiver
     * and polling thread are set up only after those flags are known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        ShowLog.d("PELVEDEX", "MainActivity OnCreate Start");

		// Keep screen on
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);         
    	
		// Loads ENGINEERING_MODE from preferences first; readSettingINI below can then overwrite
		// it from the Mode key in setting.ini.
		getPrefs();
		
		ShowLog.d("PELVEDEX", "Setting ini file path = " + PELVEDEX.SETTING_INI_FILENAME);
		
		// permissionCheck is kept and reused further down to decide whether setting.ini is read on
		// API 30+ when all-files access is missing.
		int permissionCheck = ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_EXTERNAL_STORAGE);
		if(permissionCheck==PackageManager.PERMISSION_GRANTED)
		{
			ShowLog.d("PELVEDEX", "permissionCheck == PackageManager.PERMISSION_GRANTED");
		}
		else
		{
			ShowLog.d("PELVEDEX", "permissionCheck != PackageManager.PERMISSION_GRANTED");
			// The request is asynchronous and this class handles no permission result, so onCreate
			// carries on without waiting for the answer.
			ActivityCompat.requestPermissions(MainActivity.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
		}

		// On an exception the dialog offers only OK, which finishes the activity; the rest of
		// onCreate still runs while the dialog is shown.
		try
		{
			System.loadLibrary("pelvedex");
		}
		catch (Exception e)
		{
			ShowLog.d("PELVEDEX", "Exception in loadLibrary");
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("Info")
					.setMessage("Load library fail, touch utility will be close.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							})
					.show();
		}

		// Application context, so the UsbHelper registered below does not hold this activity.
		mContext = getApplicationContext();
		// Created on the main thread, so the messages posted by the UsbHelper listener are handled
		// there.
		WorkHandler workHandler = new WorkHandler();
		// Insert and read-permission events post message 65537 after a 2000 ms delay, which starts
		// the USB-stick copy; removal posts 65539 at once, which only logs; a failed read only
		// logs.
		usbHelper = new UsbHelper(mContext,new UsbEventReceiver.UsbListener() {
			@Override
			public void insertUsb(UsbDevice device_add) {
				ShowLog.d("PELVEDEX", "usbHelper insertUsb");
				workHandler.sendEmptyMessageDelayed(65537, 2000);
			}

			@Override
			public void removeUsb(UsbDevice device_remove) {
				ShowLog.d("PELVEDEX", "usbHelper removeUsb");
				workHandler.sendEmptyMessage(65539);
			}

			@Override
			public void getReadUsbPermission(UsbDevice usbDevice) {
				ShowLog.d("PELVEDEX", "usbHelper getReadUsbPermission");
				workHandler.sendEmptyMessageDelayed(65537, 2000);
			}

			@Override
			public void failedReadUsb(UsbDevice usbDevice) {
				ShowLog.d("PELVEDEX", "usbHelper failedReadUsb");
			}
		});


		//檢查是否有管理所有文件權限
		if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageManager())
		{
			// On API 30+ without all-files access, the settings page for this package is opened
			// and the first-run asset copy is skipped this time; isFirstRun stays true, so
			// onRestart tries the copy again when the user comes back.
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
			startActivity(intent);
			ShowLog.d("PELVEDEX", "Set ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
		}
		else
		{
			Toast.makeText(this,"已獲得訪問管理外部存儲器權限",Toast.LENGTH_SHORT).show();
			// isFirstRun reads true until setFirstRun(false) has stored false, so the asset copy
			// runs once per install unless app data is cleared.
			if (isFirstRun()) {
				ShowLog.d("PELVEDEX", "Run copy folder");
				// An empty path lists the asset root; copyFileOrDir then copies one level of each
				// top-level asset folder.
				copyFileOrDir("");
				setFirstRun(false);
			} else {
				ShowLog.d("PELVEDEX", "no first run");
			}
		}

		// Must run before the PELVEDEX.GET_USB_DEVICE tests below: the scan sets it to true when a
		// PELVEDEX device is taken and clears it otherwise.
		checkAndSetUsbDevicePermission();

		// PROTOCOL_DATA is an inner class of PELVEDEX, so a PELVEDEX instance is created just to
		// build it.
		PELVEDEX.ptl=new PELVEDEX().new PROTOCOL_DATA();
		
		// Init UPGRADING to be false at the beginning 
		PELVEDEX.UPGRADING = false;
		
		// Two-byte argument buffer for the native command below; only element 0 is filled.
		byte data_param[];
		data_param = new byte[2];
    	 
    	// The device is opened for the native setup calls when control permission exists or no USB
    	// device was found (the I2C path), and the same condition closes it again after the print
    	// level has been set.
    	if(PELVEDEX.CONTROL_PERMISSION || !PELVEDEX.GET_USB_DEVICE)
		PELVEDEX.InitDevice();
    	
		// setting.ini is read on API 30+ with all-files access, or on API 30+ when the storage
		// permission check passed; below API 30 it is read without any check.
		if (Build.VERSION.SDK_INT > 29) {
			if (Environment.isExternalStorageManager()) {
				readSettingINI();
			} else {
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					ShowLog.d("PELVEDEX", "no save to file permission");
				} else {
					readSettingINI();
				}
			}
		}
		else
		{
			readSettingINI();
		}
    	
    	    	
    	// Without a USB device, the native open-controller command is tried; a result of 0 grants
    	// control permission and marks the I2C device as present, and any other result leaves both
    	// flags unchanged.
    	if(!PELVEDEX.GET_USB_DEVICE)
    	{

			long res = CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null);
			if(res==0)//- 0 means success to init adb communication.
			{
				ShowLog.d("PELVEDEX", "PELVEDEX.CONTROL_PERMISSION = true");
				PELVEDEX.CONTROL_PERMISSION = true;
        		PELVEDEX.GET_I2C_DEVICE = true;
        		ShowLog.d("PELVEDEX", "Init Interface I2C");
        		
			}
    	}
    	else
    	{
    		ShowLog.d("PELVEDEX", "Init Interface USB");
    	}
    	
    	
    	// Print level 4 is passed to the native library as the first byte of the argument buffer.
    	data_param[0] = 4;


    	ShowLog.d("PELVEDEX", "PELVEDEX_JAVA_CMD_SET_PRINT_LEVEL:" + data_param[0]);
    	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_PRINT_LEVEL, data_param, null);
    	
    	
    	// Init end()
    	if(PELVEDEX.CONTROL_PERMISSION || !PELVEDEX.GET_USB_DEVICE)
		PELVEDEX.CloseDevice();	
    	
		// Each map from getData supplies an "img" drawable id and a "title" string, bound to the
		// image and title views of the row layout.
		mplistview = new ListView(this);
		SimpleAdapter adapter= new SimpleAdapter(this, getData(), R.layout.mainactivity, new String[] {"img", "title"}, new int[] {R.id.MainPageListViewImage, R.id.MainPageListViewTitle});
		mplistview.setAdapter(adapter);		
		// Clicks are dispatched by item id, which for SimpleAdapter equals the row position, so
		// the cases depend on the order getData builds.
		SetListViewItemClickListener(mplistview);
		SetListViewItemSubMenuListener(mplistview);
	 	// Long-press menus are off; the context menu for Utility Tool is opened from the click
	 	// handler through openContextMenu.
	 	mplistview.setLongClickable(false); //not support show popupMenu
		setContentView(mplistview);

		//-------------------select multiple pelvedex device start
		if(PELVEDEX.search_device_count>1)
		{
			// When the scan found more than one PELVEDEX device, the user picks one by PID before
			// the receiver and polling thread start.
			ScrollView sv=new ScrollView(this);
			LinearLayout ll=new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			icselect = new RadioGroup(this);
			
			// One button per PID found by the scan, labelled in hex; for example a PID of 4660
			// shows as "PID:1234".
			for(int i=0;i<PELVEDEX.search_device_count;i++)
			{
				RadioButton devicepid = new RadioButton(this);
			    devicepid.setLayoutParams(new RadioGroup.LayoutParams(
			        RadioGroup.LayoutParams.MATCH_PARENT, 
			        RadioGroup.LayoutParams.WRAP_CONTENT,
			        1.0f));
				devicepid.setText("PID:"+Integer.toHexString(PELVEDEX.device_pid[i]));
				devicepid.setId(i);
				icselect.addView(devicepid);
			}
			// Preselects the first device, so a checked id exists when Yes is pressed.
			icselect.check(0);
			
			ll.addView(icselect);
			sv.addView(ll);
			
			new AlertDialog.Builder(this)
		    .setTitle("Choice")
		    .setView(sv)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
		      public void onClick(DialogInterface dialog, int which) { 
		    	
		    	ShowLog.d("PELVEDEX", "icselect.getCheckedRadioButtonId() = "+icselect.getCheckedRadioButtonId());
		    	// The checked id is the index set at creation, so it picks the matching PID from
		    	// device_pid.
		    	PELVEDEX.select_device_pid = PELVEDEX.device_pid[icselect.getCheckedRadioButtonId()];
		    	PELVEDEX.had_select_device =true;
		    	// With had_select_device true, the rescan takes only the device whose PID matches,
		    	// plus any PID whose high byte is 0xff.
		    	checkAndSetUsbDevicePermission();
		    	
		    } }).setNegativeButton("No", new DialogInterface.OnClickListener() { 
    		      public void onClick(DialogInterface dialog, int which) { 
		    	// With had_select_device false, the rescan accepts every PELVEDEX device, and the
		    	// last one found becomes USB_DEVICE.
		    	PELVEDEX.had_select_device =false;
		    	checkAndSetUsbDevicePermission();
		    	
		    } }).show(); 
			
		}
		//-------------------select multiple pelvedex device end
		
				
		//============usb detect  broadcast =========================================
		filter = new IntentFilter();
		// The app's own permission action is delivered by the PendingIntent that
		// checkAndSetUsbDevicePermission passes to requestPermission; attach and detach come from
		// the system.
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    	// From here on, attach and detach events rescan or clear the device flags for as long as
    	// the receiver stays registered.
    	registerReceiver(mUsbReceiver, filter);
		
    	// The poll thread starts only when the scan above found a USB device. It reads
    	// PELVEDEX.USB_DEVICE, which checkAndSetUsbDevicePermission has already set by this point.
    	// thread_check is static and set inside the loop, so once it is set, a later onCreate in
    	// the same process starts no second thread.
    	if(PELVEDEX.GET_USB_DEVICE&&!thread_check)
		{
			
		// The loop polls without holding a lock; wait_permission is volatile so the receiver's
		// reset on the main thread is seen here.
		new Thread() 
		{
			public void run()
			{
				// Checks every 100 ms until the current USB_DEVICE has permission or doExit sets
				// stop_serach; once the user has answered a request without granting, it rescans,
				// on the main thread, and so asks again.
				while(!stop_serach)
				{
					// USB_DEVICE is the device last taken by checkAndSetUsbDevicePermission; each
					// rescan can replace it, and the next poll checks the new one.
					if(!PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE))
					{
						// Sleeps 100 ms per pass while permission is missing, so a pending request
						// is checked about ten times a second.
						PELVEDEX.sleep(100);
						thread_check=true;					
						if(!wait_permission)
						{
							// Set before posting, so at most one rescan is queued per outstanding
							// answer; the rescan sets it again when it calls requestPermission.
							wait_permission = true;
							ShowLog.d("PELVEDEX","MainActivity thread  checkAndSetUsbDevicePermission");
							runOnUiThread(new Runnable() {
								public void run() {
									checkAndSetUsbDevicePermission();
								}
							});
						}
					}
					else
					{
						break;
					}
				}
			}
		}.start();
		}
		

		ShowLog.d("PELVEDEX", "MainActivity OnCreate End");

    }



    /**
     * Returns true until setFirstRun(false) has been stored.
     */
    private boolean isFirstRun()
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return sharedPreferences.getBoolean(FIRST_RUN_KEY, true);
	}

	/**
	 * apply() writes in the background; the in-memory value is updated at once, so a later
	 * isFirstRun in the same process already sees false.
	 */
	private void setFirstRun(boolean isFirstRun)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FIRST_RUN_KEY, isFirstRun);
		editor.apply();
	}
	/**
	 * Copies the files of the pelvedex_tmp folder on the first USB mass-storage device to /sdcard/.
	 * Without one (another kind of USB device was inserted, or the stick left) it copies nothing.
	 */
	public void CopyUsbPelvedexToSd(){
		// Both paths below leave this at 0; the device-class and interface-class checks (class 8
		// is USB mass storage) only add a log line.
		int udisk_index = 0;

		//init usb
		usbMassStorageDevice = usbHelper.getDeviceList(); 		//get usb_device list
		ShowLog.d("PELVEDEX", "usbMassStorageDevice length:"+usbMassStorageDevice.length);
		// only the first device is checked
		if(usbMassStorageDevice.length > 0){
			int deviceclass = usbMassStorageDevice[0].getUsbDevice().getDeviceClass();
			if(deviceclass == 0)
			{
				UsbInterface anInterface = usbMassStorageDevice[0].getUsbDevice().getInterface(0);
				int interfaceClass = anInterface.getInterfaceClass();
				if(interfaceClass == 8){
					udisk_index = 0;
					ShowLog.d("PELVEDEX", "udisk_index:"+udisk_index);
				}
			}
		}

		// Returns before readDevice when no mass-storage device is listed, for example when the
		// inserted USB device was not a stick.
		if(usbMassStorageDevice.length == 0)
			return;
		// readDevice returns the root entries of the chosen device.
		ArrayList<UsbFile> usbFiles = usbHelper.readDevice(usbMassStorageDevice[udisk_index]); 	//(USB DEVICE = usbMassStorageDevice[udisk index])
		// When no entry name contains "pelvedex_tmp", usbFiles stays the root listing, and the loop
		// below copies the root entries instead.
		for(int i = 0 ; i < usbFiles.size() ; i++){
			ShowLog.d("PELVEDEX", usbFiles.get(i).getName());

			// contains() also matches longer names that include pelvedex_tmp, and the break keeps
			// the first match in listing order.
			if(usbFiles.get(i).getName().contains("pelvedex_tmp")){
				srcFile = usbFiles.get(i);
				ShowLog.d("PELVEDEX", "3====UsbHelper=====,path: "+usbHelper.getUsbFolderFileList(srcFile));

				// The loop below then walks the folder's own entries, one level deep.
				usbFiles = usbHelper.getUsbFolderFileList(srcFile);
				break;
			}
		}

		// pelvedex_tmp folder inner file; moves to the next file only after the previous copy finished
		int i = 0;
		// While flag is false, i does not advance, so the loop spins and logs the else branch on
		// every pass until the copy thread reports 100.
		while(i < usbFiles.size())
		{
			ShowLog.d("PELVEDEX", "sub_folder:"+usbFiles.get(i).getName());

			// Only this loop sets flag to false and only the copy callback sets it back to true,
			// so one file is being copied at a time.
			if(flag){
				srcFile = usbFiles.get(i);
				i++;
				// Cleared before the thread starts, so the next pass waits instead of starting a
				// second copy over the same srcFile.
				flag = false;
				ShowLog.d("PELVEDEX", "[CopyUsbPelvedexToSd] (if) i="+i+", flag="+flag);
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						// The destination path is /sdcard/ followed by the string form of srcFile.
						usbHelper.saveUSbFileToLocal(srcFile, "/sdcard/"+srcFile, new UsbHelper.DownloadProgressListener() {
							@Override
							public void downloadProgress(int progress)
							{
								// Only a report of 100 releases the loop; if a copy never reports
								// 100, flag stays false and the loop never moves on to the next
								// file.
								if (progress == 100)
								{
									ShowLog.d("PELVEDEX", "copy "+srcFile+" success");
									flag = true;

									new Thread(new Runnable() {
										@Override
										public void run()
										{
											ShowLog.d("PELVEDEX", "downloadProgress run() ");

										}
									}).start();

								}
								else if(progress == 1)
								{
									ShowLog.d("PELVEDEX", "coping "+srcFile);
								}
							}
						});
					}
				}).start();

			}
			else{
				ShowLog.d("PELVEDEX", "[CopyUsbPelvedexToSd] (else) i="+i+", flag="+flag);
			}



		}

	}


    /**
     * Order fixes the item ids used by the click switch. Customer mode gives seven rows, 0 to 4
     * the tools, 5 Information and 6 Exit; engineering mode inserts four rows at 5 to 8, giving
     * eleven, with Information at 9 and Exit at 10.
     */
    private List<Map<String, Object>> getData()
    {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.sensortest);
        map.put("title", "Sensor Test");
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.cdctool);
        map.put("title", "CDC Tool");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("img", R.drawable.utilitytool);
        map.put("title", "Utility Tool");
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.upgradefirmware);
        map.put("title", "Upgrade Firmware");
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.noise);
        map.put("title", "Noise Frequency");
        list.add(map);
        
        // The four inserted rows move Information and Exit down by four, which is why cases 5 and
        // 6 test ENGINEERING_MODE.
        if(PELVEDEX.ENGINEERING_MODE)
		{
			map = new HashMap<String, Object>();
			map.put("img", R.drawable.icselect);
			map.put("title", "Device Select");
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("img", R.drawable.server);
			map.put("title", "Start Server");
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("img", R.drawable.console);
			map.put("title", "Console");
			list.add(map);


			map = new HashMap<String, Object>();
			map.put("img", R.drawable.tuningtool);
			map.put("title", "Tuning Tool");
			list.add(map);

		}
        
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.information);
        map.put("title", "Information");
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.exit);
        map.put("title", "Exit");
        list.add(map);
        
        return list;
    }
    
    
    /**
     * Each call replaces any earlier listener, so the rebuilds in onKeyUp and onRestart do not
     * stack handlers.
     */
    public void SetListViewItemClickListener(ListView listview)
    {
    	listview.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
				// The id equals the position. For example, in customer mode tapping Exit gives id
				// 6, and case 6 takes its non-engineering branch to doExit.
				switch((int) id) 
				{ 
				// Panel information is fetched before the permission test; FileDialogPage receives
				// type 2 for Sensor Test and type 1 for Upgrade Firmware.
				case 0:	
					
					CallShareLibrary.GetPanelInfor();
					
				if(PELVEDEX.CONTROL_PERMISSION)
				{
		        		
					Intent intent = new Intent();
			        // Pass the dialog type to the child activity to create it by different kind of dialog
			        intent.setClass(MainActivity.this, FileDialogPage.class);
			        Bundle bundle = new Bundle();
			        bundle.putInt("type", 2);
			        intent.putExtras(bundle);
			        startActivity(intent);
			    }
				else
		    	{		    		
		    		new AlertDialog.Builder(MainActivity.this)
		    		.setTitle("Sensor Test")
		    		.setMessage("No control permission.")
		    		.show();
		    	}
				break;	
				        
				// CDC Tool builds its parameter dialog only with control permission; otherwise a
				// plain notice is shown.
				case 1:				
				if(PELVEDEX.CONTROL_PERMISSION)
				{					
					CDCToolMenu();
				}
				else
		    	{		    		
		    		new AlertDialog.Builder(MainActivity.this)
		    		.setTitle("CDC Tool")
		    		.setMessage("No control permission.")
		    		.show();
		    	}
				
				break;
						
				// Opens the context menu built in SetListViewItemSubMenuListener, whose items are
				// handled by onContextItemSelected.
				case 2:
					openContextMenu(view);
				break;	
					
				// Same page as Sensor Test but with dialog type 1.
				case 3:
				if(PELVEDEX.CONTROL_PERMISSION)
				{

					Intent intent = new Intent();
			        // Pass the dialog type to the child activity to create it by different kind of dialog
			        intent.setClass(MainActivity.this, FileDialogPage.class);
			        Bundle bundle = new Bundle();
			        bundle.putInt("type", 1);
			        intent.putExtras(bundle);
			        startActivity(intent);
				}
				else
		    	{		    		
		    		new AlertDialog.Builder(MainActivity.this)
		    		.setTitle("Upgrade Firmware")
		    		.setMessage("No control permission.")
		    		.show();
		    	}
					break;
				
				// GetPanelInfor refreshes CallShareLibrary.info, whose protocol fields choose the
				// dialog below.
				case 4:	
					
					CallShareLibrary.GetPanelInfor();
								
				if(PELVEDEX.CONTROL_PERMISSION)
				{
					// Only PTL_V3 gets the three-field dialog; any other protocol flag, including
					// an unknown one, gets the V6 dialog.
					if(CallShareLibrary.info.protocol_flag==CallShareLibrary.PTL_V3)
					{
						NoiseFrequencyUIMenuV3();
					}
					else
					{
						NoiseFrequencyUIMenuV6();
					}
				}
				else
		    	{		    		
		    		new AlertDialog.Builder(MainActivity.this)
		    		.setTitle("Noise Frequency")
		    		.setMessage("No control permission.")
		    		.show();
		    	}				
					break;
					
				// Position 5 is Device Select in engineering mode and Information in customer
				// mode.
				case 5:			
					if(PELVEDEX.ENGINEERING_MODE)
					{
						
						//-------------------select multiple pelvedex device start
						if(PELVEDEX.search_device_count>1)
						{
							ScrollView sv=new ScrollView(MainActivity.this);
							LinearLayout ll=new LinearLayout(MainActivity.this);
							ll.setOrientation(LinearLayout.VERTICAL);
		
							icselect = new RadioGroup(MainActivity.this);
							
							for(int i=0;i<PELVEDEX.search_device_count;i++)
							{
								RadioButton devicepid = new RadioButton(MainActivity.this);
							    devicepid.setLayoutParams(new RadioGroup.LayoutParams(
							        RadioGroup.LayoutParams.MATCH_PARENT, 
							        RadioGroup.LayoutParams.WRAP_CONTENT,
							        1.0f));
								devicepid.setText("PID:"+Integer.toHexString(PELVEDEX.device_pid[i]));
								devicepid.setId(i);
								icselect.addView(devicepid);
							}
							icselect.check(0);
							
							ll.addView(icselect);
							sv.addView(ll);
							
							new AlertDialog.Builder(MainActivity.this)
						    .setTitle("Choice")
						    .setView(sv)
						    .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
						      public void onClick(DialogInterface dialog, int which) { 
						    	
						    	ShowLog.d("PELVEDEX", "icselect.getCheckedRadioButtonId() = "+icselect.getCheckedRadioButtonId());
						    	PELVEDEX.select_device_pid = PELVEDEX.device_pid[icselect.getCheckedRadioButtonId()];
						    	PELVEDEX.had_select_device =true;
						    	checkAndSetUsbDevicePermission();
						    	
						    } }).setNegativeButton("No", new DialogInterface.OnClickListener() { 
				    		      public void onClick(DialogInterface dialog, int which) { 
						    	PELVEDEX.had_select_device =false;
						    	checkAndSetUsbDevicePermission();
						    	
						    } }).show(); 
							
						}
						
						//-------------------select multiple pelvedex device end
						else
						{
							Toast.makeText(getApplicationContext(),"No more than two devices",Toast.LENGTH_LONG).show();
						}
						    	// SearchUsbPort and the grep below only write to the log; the grep
						    	// output is not used further.
						    	SearchUsbPort();

						// Runs grep through sh, without root, over the USB idVendor files in
						// sysfs; results appear only in the log.
						execCommand("grep 222a /sys/bus/usb/devices/*/idVendor", false, true);

					}
					else
					{
						Intent intent_inf = new Intent(MainActivity.this, InformationActivity.class);		
				        startActivity(intent_inf);
					}
				break;						
		   
				// Position 6 is Start Server in engineering mode and Exit in customer mode.
				case 6: 
					if(PELVEDEX.ENGINEERING_MODE)
					{					
					if(PELVEDEX.CONTROL_PERMISSION)
						{
						Intent intent_server = new Intent(MainActivity.this, ServerService.class);
				        startActivity(intent_server);
				        }
					else
			    	{		    		
			    		new AlertDialog.Builder(MainActivity.this)
			    		.setTitle("ServerService")
			    		.setMessage("No control permission.")
			    		.show();
			    	}			
					}
					else
					{
						doExit();
					}
					break;		
					   
				// Positions 7 and 8 exist only in the engineering list, so their non-engineering
				// branches cannot be reached from a click.
				case 7:
					if(PELVEDEX.ENGINEERING_MODE)
					{
			    		
					if(PELVEDEX.CONTROL_PERMISSION)
						{
						Intent intent_console = new Intent(MainActivity.this, ConsoleActivity.class);
				        startActivity(intent_console);
				        }
					else
			    	{		    		
			    		new AlertDialog.Builder(MainActivity.this)
			    		.setTitle("Console")
			    		.setMessage("No control permission.")
			    		.show();
			    	}
					}
			   break;
			
						   
				// Tuning Tool only shows a short notice when permission exists; it opens nothing.
				case 8:
					if(PELVEDEX.ENGINEERING_MODE)
					{					
					if(PELVEDEX.CONTROL_PERMISSION)
					{
					        Toast.makeText(MainActivity.this, "Fixing...", Toast.LENGTH_SHORT).show();
					}
					else
			    	{		    		
			    		new AlertDialog.Builder(MainActivity.this)
			    		.setTitle("Tuning Tool")
			    		.setMessage("No control permission.")
			    		.show();
			    	}
					}
					break;			
			
				// Information and Exit sit at 9 and 10 only in the engineering list.
				case 9:		
					Intent intent_inf = new Intent(MainActivity.this, InformationActivity.class);		
			        startActivity(intent_inf);
					break;
					
				case 10:
					doExit();
					break;

				} 
			}
		});
    }
    
    /**
     * Only row 2 adds items; for other rows the menu stays empty, so the framework shows nothing.
     */
    public void SetListViewItemSubMenuListener(ListView listview)
    {
	     listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	    	
	    @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	    {
	    	AdapterView.AdapterContextMenuInfo adapinfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
	        // Items go in group 3 with ids 0 and 1, which onContextItemSelected maps to the two
	        // paint modes.
	        if (adapinfo.position == 2)
	        {
	        	menu.setHeaderIcon(R.drawable.utilitytool);
	            menu.setHeaderTitle("Utility Tool Select");
	            menu.add(3, 0, 0, "Circle Location");
	            menu.add(3, 1, 0, "Pointer Location");
	        }
	    }
	});
    }
    
    /**
     * Both handled ids open TouchPaintActivity and differ only in the Mode extra; the call then
     * still falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {	       
    	switch (item.getItemId())
        {
        case 0:
        	{
            Intent intent = new Intent();
			intent.setClass(MainActivity.this, TouchPaintActivity.class);			       
		    Bundle bundle = new Bundle();
			bundle.putInt("Mode", PELVEDEX.CIRCLE_LOCATION);
			intent.putExtras(bundle);			       			
			startActivity(intent);	
			break;
        	}
        case 1:
        	{	                    	
        	Intent intent = new Intent();
			intent.setClass(MainActivity.this, TouchPaintActivity.class);			       
		    Bundle bundle = new Bundle();
			bundle.putInt("Mode", PELVEDEX.POINTER_LOCATION);
			intent.putExtras(bundle);			       			
			startActivity(intent);	
			break;
        	}       
        }
        return super.onContextItemSelected(item);
    }
    
    
    /**
     * The two tests together store the current ENGINEERING_MODE, and commit() writes it before
     * returning.
     */
    public void setPrefs()
	{
		SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS",MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
			
		if(PELVEDEX.ENGINEERING_MODE)
		{
			ed.putBoolean("Engineer", true);	
		}
		
		if(!PELVEDEX.ENGINEERING_MODE)
		{
			ed.putBoolean("Engineer", false);	
		}
		
		ed.commit();
	}
	
	/**
	 * A missing key reads as false, so a fresh install starts in customer mode unless setting.ini
	 * says RDMode.
	 */
	public void getPrefs()
	{
		SharedPreferences settings = getSharedPreferences("PELVEDEX_PARMETERS", MODE_PRIVATE);
		PELVEDEX.ENGINEERING_MODE = settings.getBoolean("Engineer", false);	
		ShowLog.d("PELVEDEX", "PELVEDEX.ENGINEERING_MODE = " + PELVEDEX.ENGINEERING_MODE);
	} 
    
    /**
     * Returning true consumes volume presses, so they do not change the volume; onKeyUp counts
     * their releases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN||keyCode == KeyEvent.KEYCODE_VOLUME_UP )
    		return true;
    	
    	return super.onKeyDown(keyCode, ev);
    }
    
    /**
     * Each volume release adds one to the shared counter, with no time limit between presses.
     */
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent ev)
    {
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN||keyCode == KeyEvent.KEYCODE_VOLUME_UP )
    	{
    		
    	    PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT ++;
	    	ShowLog.d("PELVEDEX", "PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT = " + PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT);
	    	// The fifth release flips the mode: counts 1 to 4 only log, count 5 toggles and resets
	    	// to 0, so ten releases return to the starting mode.
	    	if(PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT == 5)
	    	{
	    		if(!PELVEDEX.ENGINEERING_MODE)
	    		{
	    			PELVEDEX.ENGINEERING_MODE=true;
	    			Toast.makeText(getApplicationContext(),"Change to Engineer_mode",Toast.LENGTH_LONG).show();    			
	    		}
	    		else if(PELVEDEX.ENGINEERING_MODE)
	    		{
	    			PELVEDEX.ENGINEERING_MODE=false;
	    			Toast.makeText(getApplicationContext(),"Change to Customer_mode",Toast.LENGTH_LONG).show();
	    		}
	    		
	    		PELVEDEX.SWITCH_ENGINEERING_MODE_COUNT = 0;    		
	    			    		
	    		// The new mode is persisted first; getPrefs then reloads the value just stored and
	    		// logs it.
	    		setPrefs();	    				    		
	    		getPrefs();				
				
				// A new adapter is needed because getData decides at build time whether the
				// engineering rows are included.
				SimpleAdapter adapter= new SimpleAdapter(this, getData(), R.layout.mainactivity, new String[] {"img", "title"}, new int[] {R.id.MainPageListViewImage, R.id.MainPageListViewTitle});
				mplistview.setAdapter(adapter);		
				SetListViewItemClickListener(mplistview);
				SetListViewItemSubMenuListener(mplistview);
			 	mplistview.setLongClickable(false); //not support show popupMenu
				setContentView(mplistview);	
	    		
	    	}
  	   }
    	
    	return super.onKeyUp(keyCode, ev);
    }
        
    /**
     * Loads device and tool settings from setting.ini into static PELVEDEX fields. It is called from
     * onCreate and onRestart, so edits to the file take effect when the activity restarts.
     */
    public void readSettingINI()
    {
    	// Read setting.ini
    	 File ini_file = new File(PELVEDEX.SETTING_INI_FILENAME);
         // Without the file every PELVEDEX setting keeps whatever value it already had, including
         // ENGINEERING_MODE from preferences.
         if(ini_file.exists())
         {
        	 ShowLog.d("PELVEDEX", "Setting ini exist");
        	 IniReader iniReader = new IniReader(PELVEDEX.SETTING_INI_FILENAME);                      //read setting.ini
        	 // The VID value must carry a two-character prefix before hex digits: "0x1A2B" becomes
        	 // "1A2B" and parses to 6699. A malformed value throws NumberFormatException, which
        	 // nothing here catches.
        	 PELVEDEX.CUSTOMIZE_VID = Integer.parseInt(iniReader.getValue("Device_Info", "VID").substring(2), 16);
	       	 // Read as a plain decimal number, with the same uncaught exception on bad text.
	       	 PELVEDEX.DATA_TRANSFER_LENGTH = Integer.parseInt(iniReader.getValue("Device_Info", "Data_Transfer_Length"));
	       	 // Flags become true only for the exact strings "RDMode" and "True"; "true" or "TRUE"
	       	 // read as false. Without the ini file, every PELVEDEX setting keeps its current value,
	       	 // which the logs below report.
	       	 if(iniReader.getValue("Main", "Mode").equals("RDMode"))
			 {
	       		 PELVEDEX.ENGINEERING_MODE = true;
			 }
	       	 else
			 {
	       		 PELVEDEX.ENGINEERING_MODE = false;
			 }	       	
             
           	 // SensorTest
           	 PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH = iniReader.getValue("Sensor_Test", "Profile_Path");
           	 if(iniReader.getValue("Sensor_Test", "Need_Click_Start").equals("True"))
           	 {
           		 PELVEDEX.SENSOR_TEST_NEED_CLICK_START = true;
           	 }
           	 else
           	 {
           		 PELVEDEX.SENSOR_TEST_NEED_CLICK_START = false;
           	 }

           	 if(iniReader.getValue("Sensor_Test", "Show_Detail_Log").equals("True"))
           	 {
           		 PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG = true;
           	 }
           	 else
           	 {
           		 PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG = false;
           	 }
           	 
           	if(iniReader.getValue("Sensor_Test", "Show_Detail_Log_Have_Color").equals("True"))
          	 {
          		 PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG_HAVE_COLOR = true;
          	 }
          	 else
          	 {
          		 PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG_HAVE_COLOR = false;
          	 }
           	
           	if(iniReader.getValue("Sensor_Test", "Short_Test_Show_And_Save_Resistance").equals("True"))
         	 {
        		 PELVEDEX.SENSOR_TEST_SHORT_TEST_SHOW_AND_SAVE_RESISTANCE = true;
         	 }
         	 else
         	 {
        		 PELVEDEX.SENSOR_TEST_SHORT_TEST_SHOW_AND_SAVE_RESISTANCE = false;
         	 }

           	 if(iniReader.getValue("Sensor_Test", "Exit_After_Finish").equals("True"))
           	 {
           		 PELVEDEX.SENSOR_TEST_EXIT_AFTER_FINISH = true;
           	 }
           	 else
           	 {
           		 PELVEDEX.SENSOR_TEST_EXIT_AFTER_FINISH = false;
           	 }

           	 // CDC_Tool
           	 if(iniReader.getValue("CDC_Tool", "Need_Click_Start").equals("True"))
       	 	 {
       	 		 PELVEDEX.CDC_TOOL_NEED_CLICK_START = true;
       	 	 }
       	 	 else
           	 {
       	 		 PELVEDEX.CDC_TOOL_NEED_CLICK_START = false;
           	 }
           	 
           	// Upgrade_Firmware
          	 PELVEDEX.FIRMWARE_FILE_PATH = iniReader.getValue("Upgrade_Firmware", "Firmware_File_Path");
         }
         else
         {
        	ShowLog.d("PELVEDEX", "Setting ini don't exist, so use default parameter");
         }
         	
         // Logs the effective values in both branches, so the log shows whether defaults or file
         // values are in use.
         ShowLog.d("PELVEDEX", "PELVEDEX.CUSTOMIZE_VID = 0x" + Integer.toHexString(PELVEDEX.CUSTOMIZE_VID));
       	 ShowLog.d("PELVEDEX", "PELVEDEX.DATA_TRANSFER_LENGTH = " + PELVEDEX.DATA_TRANSFER_LENGTH);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.ENGINEERING_MODE = " + PELVEDEX.ENGINEERING_MODE);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH = " + PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.SENSOR_TEST_NEED_CLICK_START = " + PELVEDEX.SENSOR_TEST_NEED_CLICK_START);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG = " + PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG_HAVE_COLOR = " + PELVEDEX.SENSOR_TEST_SHOW_DETAIL_LOG_HAVE_COLOR);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.SENSOR_TEST_SHORT_TEST_SHOW_AND_SAVE_RESISTANCE = " + PELVEDEX.SENSOR_TEST_SHORT_TEST_SHOW_AND_SAVE_RESISTANCE);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.SENSOR_TEST_EXIT_AFTER_FINISH = " + PELVEDEX.SENSOR_TEST_EXIT_AFTER_FINISH);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.CDC_TOOL_NEED_CLICK_START = " + PELVEDEX.CDC_TOOL_NEED_CLICK_START);
       	 ShowLog.d("PELVEDEX", "PELVEDEX.FIRMWARE_FILE_PATH = " + PELVEDEX.FIRMWARE_FILE_PATH); 
    }
    
       
    @Override
	protected void onPause()
	{
		super.onPause();
		ShowLog.d("PELVEDEX", "MainActivity onPause()");
	}
    
    /**
     * Runs when the activity comes back after being stopped, such as when a tool activity it
     * started finishes. It retries the first-run asset copy, rereads setting.ini without the
     * permission checks onCreate uses, and rebuilds the list for the current mode.
     */
    @Override
	protected void onRestart()
	{
    	ShowLog.d("PELVEDEX", "MainActivity onRestart()");	
		getPrefs();
		if (isFirstRun()) {
			ShowLog.d("PELVEDEX", "Run copy folder");
			copyFileOrDir("");
			setFirstRun(false);
		} else {
			ShowLog.d("PELVEDEX", "no first run");
		}
		// Rereading here lets edits made to setting.ini while another screen was open take effect
		// on return.
		readSettingINI(); 
		
		SimpleAdapter adapter= new SimpleAdapter(this, getData(), R.layout.mainactivity, new String[] {"img", "title"}, new int[] {R.id.MainPageListViewImage, R.id.MainPageListViewTitle});
		mplistview.setAdapter(adapter);
		SetListViewItemClickListener(mplistview);
		SetListViewItemSubMenuListener(mplistview);
	 	mplistview.setLongClickable(false); //not support show popupMenu
		setContentView(mplistview);	
	
		super.onRestart();
	}

	@Override
    protected void onResume()
    {
    	super.onResume();
        ShowLog.d("PELVEDEX", "MainActivity onResume()");
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
        ShowLog.d("PELVEDEX", "MainActivity onStart()");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        ShowLog.d("PELVEDEX", "MainActivity onStop()");
    }
    
    /**
     * Only resultCode is examined; requestCode and data are not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	ShowLog.d("PELVEDEX", "MainActivity onActivityResult()");
		// 10 is logged as a sensor-test pass and 20 as a fail; any other code is ignored.
		switch(resultCode)
		{
			case 10:
				ShowLog.d("PELVEDEX", "Sensor test pass onActivityResult") ;
				break;
			case 20:
				ShowLog.d("PELVEDEX", "Sensor test ng onActivityResult") ;
				break;
			default:
		   break;
		}
	}
    
    /**
     * stop_serach is set before the question is asked, so the polling thread stops even when the
     * user answers No, and nothing in this class sets it back to false.
     */
    public void doExit()
    {
    	stop_serach = true;
    	
		new AlertDialog.Builder(MainActivity.this)		
				.setTitle("Info")
				.setMessage("Exit touch utility?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
					       public void onClick(DialogInterface dialog, int which) {
	
					    	   MainActivity.this.finish();
	
					    } }).setNegativeButton("No", new DialogInterface.OnClickListener() { 
					      public void onClick(DialogInterface dialog, int which) { 
						    	   
					    } }).show();
    }
    
    /**
     * Back goes through the same confirmation as the Exit item instead of finishing at once.
     */
    @Override
    public void onBackPressed()
    {  	   
    	doExit();
    }

    /**
     * The device is closed before the process is killed, so the native side gets its close call
     * first.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
	    ShowLog.d("PELVEDEX", "MainActivity onDestroy()");
	    PELVEDEX.CloseDevice();
	    try
		{
			// Killing the process also drops all static state in PELVEDEX and in this class, such as
			// thread_check, stop_serach and SWITCH_ENGINEERING_MODE_COUNT. The next launch starts
			// from the class defaults.
			android.os.Process.killProcess(android.os.Process.myPid());   //獲取PID
		}catch (Exception e){
			e.printStackTrace();
		}
	}

    
    /**
     * The PendingIntent built in checkAndSetUsbDevicePermission sends this action back, and
     * mUsbReceiver compares against it by its qualified name.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelvedex.touchutility.USB_PERMISSION";
    
    /**
     * Set during a scan when a PELVEDEX device is taken, and reset at the end of the scan.
     */
    static boolean current_serach = false;
    /**
     * Holds the result of the last completed scan: true when it took a device.
     */
    static boolean pre_serach = false;
    /**
     * Ends the polling loop; set only by doExit.
     */
    static boolean stop_serach = false;
    /**
     * Set by the polling thread on its first pass without permission, and used to route Toasts to
     * the main thread.
     */
    static boolean thread_check = false;
    // A permission request is waiting for the user's answer (the ACTION_USB_PERMISSION broadcast).
    static volatile boolean wait_permission = false;

    /**
     * Handles the permission answer, attach and detach. Attach of a PELVEDEX device triggers a
     * full rescan, and detach clears the permission and device flags.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
    	// Not matched against: onReceive compares with MainActivity.ACTION_USB_PERMISSION, because
    	// this same-named field would otherwise shadow the outer one inside the receiver.
    	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    	private UsbEventReceiver.UsbListener usbListener;

    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		ShowLog.d("PELVEDEX", "MainActivity BroadcastReceiver mUsbReceiver, action:" + action);
    		if (MainActivity.ACTION_USB_PERMISSION.equals(action))
    		{
    			synchronized (this)
    			{
    				// Cleared for any answer, so the polling thread may ask again if permission is
    				// still missing.
    				wait_permission = false;
    				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    				// A missing extra counts as granted, because the default passed is true.
    				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    				{
    					if (device != null)
    					{
    						ShowLog.d("PELVEDEX", "Select open permission at MainActivity");
    						// The device is opened at once to check it, and left open only while a
    						// firmware upgrade is running.
    						PELVEDEX.CONTROL_PERMISSION = true;
    						PELVEDEX.InitDevice();
    						if (!PELVEDEX.UPGRADING)
    						PELVEDEX.CloseDevice();
    					}
    				}
    				else if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    				{
    					// Reached when the extra is false; control permission is withdrawn until a
    					// later grant.
    					ShowLog.d("PELVEDEX", "Select cancel permission at MainActivity");
    					PELVEDEX.CONTROL_PERMISSION = false;
    				}
    			}
    		}
    		else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
    		{
    			synchronized (this)
    			{
    				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    				// Devices with either PELVEDEX VID trigger a rescan. Other devices go to
    				// usbListener only when one has been set.
    				if (device.getVendorId() != PELVEDEX.VID && device.getVendorId() != PELVEDEX.CUSTOMIZE_VID)
    				{
    					if (device != null)
    					{
    						if (usbListener != null)
    						{
    							usbListener.insertUsb(device);
    						}
    					}
    				}
    				else
    				{
    					ShowLog.d("PELVEDEX", "Usb_Hid device be attach at MainActivity");
    					// A PELVEDEX device attach rescans everything, which can change USB_DEVICE
    					// and prompt for permission.
    					checkAndSetUsbDevicePermission();
    				}
    			}
    		}
    		else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
    		{
    			synchronized (this)
    			{
    				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    				// Matches either vendor ID; USB_DEVICE keeps its last value, but the cleared
    				// flags stop the menu tools from using it.
    				if (device.getVendorId() == PELVEDEX.VID || device.getVendorId() == PELVEDEX.CUSTOMIZE_VID)
    				{
    					ShowLog.d("PELVEDEX", "Usb_Hid device be detach at MainActivity");
    					PELVEDEX.CONTROL_PERMISSION = false;
    					PELVEDEX.GET_USB_DEVICE = false;
    				}
    			}
    		}
    	}
    };

	public void checkAndSetUsbDevicePermission()
    {
		// Rescans every attached USB device and records each PELVEDEX PID in device_pid. It then
		// picks the device to use, stores its endpoints, and either opens it briefly or asks for
		// permission. It is called on the main thread from onCreate, the receiver and the
		// selection dialogs, and for the polling thread.
		PELVEDEX.USB_MANAGER = (UsbManager) getSystemService(Context.USB_SERVICE);
	    // The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this broadcast when the
	    // user answers, and mUsbReceiver reads both.
	    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
	    // HashMap iteration order decides which device is taken last when several match.
	    HashMap<String, UsbDevice> deviceList = PELVEDEX.USB_MANAGER.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// search_device_count restarts from zero on each scan, so device_pid holds only the PELVEDEX
		// devices present now, in HashMap iteration order.
		PELVEDEX.search_device_count=0;
		while(deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			
	    	ShowLog.d("PELVEDEX", "VID = "+Integer.toHexString(device.getVendorId())+", PID = "+Integer.toHexString(device.getProductId()));
	    	ShowLog.d("PELVEDEX", "getInterfaceCount() =  "+device.getInterfaceCount());
	    	ShowLog.d("PELVEDEX", "PELVEDEX.had_select_device =  "+PELVEDEX.had_select_device+", PELVEDEX.select_device_pid ="+Integer.toHexString(PELVEDEX.select_device_pid) );
	    	
			if(device.getVendorId() == PELVEDEX.VID || device.getVendorId() == PELVEDEX.CUSTOMIZE_VID)
			{	
				// The PID is recorded before the selection test, so the chooser dialog lists every
				// PELVEDEX device, not only the one taken.
				PELVEDEX.device_pid[PELVEDEX.search_device_count] = device.getProductId();
				PELVEDEX.search_device_count+=1;
				// A device is taken when its PID high byte is 0xff, when no choice is recorded, or
				// when its PID equals the chosen one. For example 0xff12 & 0xff00 is 0xff00, so it
				// is taken even while another PID is selected. Each match overwrites PID, the
				// endpoints and USB_DEVICE, so the last match wins.
				if((device.getProductId()&0xff00)==0xff00 || PELVEDEX.had_select_device!=true || device.getProductId()==PELVEDEX.select_device_pid)
				{
					PELVEDEX.PID=device.getProductId();
					current_serach = true;	
			    	PELVEDEX.GET_USB_DEVICE = true;		    	
			    	
			    	// The interface value is passed to the native library as the first byte of the
			    	// argument buffer.
			    	PELVEDEX.Interface = 2;
			    	
			    	byte data_param[];
					data_param = new byte[2];
					data_param[0] = (byte)PELVEDEX.Interface;
			    	ShowLog.d("PELVEDEX", "PELVEDEX.Interface="+PELVEDEX.Interface);
			    	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHANGE_ACTIVE_INTERFACE, data_param, null);
			    	
			    	
			    	// A device with no interfaces ends the scan here, so later devices are not
			    	// examined and the pre_serach update and current_serach reset at the end are
			    	// skipped.
			    	if(device.getInterfaceCount() == 0)
					{
						// A Toast needs the main thread's Looper. thread_check is set by the polling
						// thread started in onCreate, so it marks calls that may arrive off the main
						// thread; those post the Toast to it.
						if(thread_check)
						{
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(MainActivity.this,"device.getInterfaceCount() = "+String.valueOf(device.getInterfaceCount()),Toast.LENGTH_LONG).show();
								}
							});
						}
						else
						{
							Toast.makeText(this,"device.getInterfaceCount() = "+String.valueOf(device.getInterfaceCount()),Toast.LENGTH_LONG).show();
						}
			    	    return;
					}
	
			    	// These nested loops only log and change no state.
			    	for(int i=0;i<device.getInterfaceCount();i++)
			    	{
			    		ShowLog.d("PELVEDEX", "device.getInterface("+i+").getEndpointCount() = "+device.getInterface(i).getEndpointCount());
			    		for(int k=0;k<device.getInterface(i).getEndpointCount();k++)
			    		{	
			    			int ep_direction = device.getInterface(0).getEndpoint(0).getDirection();
			    			ShowLog.d("PELVEDEX", "device.getInterface("+i+").getEndpoint("+k+").direction = " + ep_direction);
			    		}
			    	}
			    			    		
	
					// The read endpoint is always interface 0, endpoint 0; the write endpoint is
					// set only for a single interface with two or more endpoints, and otherwise
					// keeps its previous value.
					PELVEDEX.USB_INTERFACE0=device.getInterface(0);
					PELVEDEX.USB_ENDPOINT_READ=device.getInterface(0).getEndpoint(0);
	
					if(device.getInterfaceCount()==1)
					{
						PELVEDEX.USB_INTERFACE1=null;
						if(device.getInterface(0).getEndpointCount()>1)
						PELVEDEX.USB_ENDPOINT_WRITE=device.getInterface(0).getEndpoint(1);
					}	 
					else if(device.getInterfaceCount()==2)
					{
						PELVEDEX.USB_INTERFACE1=device.getInterface(1);
					}		
			
					// With permission the device is opened and, unless an upgrade is running,
					// closed again; without it a request goes out and the answer arrives in
					// mUsbReceiver.
					if(PELVEDEX.USB_MANAGER.hasPermission(device))
					{
						ShowLog.d("PELVEDEX", "MainActivity already has control permission");
						PELVEDEX.CONTROL_PERMISSION = true;
						PELVEDEX.USB_DEVICE = device;
						PELVEDEX.InitDevice();
						
						ShowLog.d("PELVEDEX", String.format("PELVEDEX.UPGRADING="+Boolean.toString(PELVEDEX.UPGRADING)));
						if(!PELVEDEX.UPGRADING)
						PELVEDEX.CloseDevice();
					}
					else
					{
						// wait_permission stays true until the receiver sees the answer, which
						// keeps the polling thread from posting another rescan meanwhile.
						ShowLog.d("PELVEDEX", "MainActivity Select to open permission requestPermission");	
						wait_permission = true;
						PELVEDEX.USB_MANAGER.requestPermission(device, permissionIntent);                              // Get Permission
					}
					
					// Set in both branches so the polling thread checks permission on the device
					// just taken.
					PELVEDEX.USB_DEVICE = device;					
				}
			}
			else
			{
				ShowLog.d("PELVEDEX", "[checkAndSetUsbDevicePermission]Device isn't pelvedex");
			}
		}
		
		// The assignment inside the test copies this scan's result into pre_serach. When no PELVEDEX
		// device was taken, GET_USB_DEVICE is cleared. current_serach is then reset so the next
		// scan starts from false.
		if(!(pre_serach = current_serach))
		PELVEDEX.GET_USB_DEVICE = false;
		current_serach = false;
    }
	
	
	/**
	 * The radio ids equal each button's child index, so getChildAt(checkedId) returns the checked
	 * button; for example Raw_BK has id 4 and is child 4. SE (id 3) is checked first, so a
	 * selection always exists.
	 */
	void CDCToolMenu()
	{	
		ShowLog.d("PELVEDEX", "cdc tool start");
		
		// Refreshes protocol_flag, which decides which raw-data options are added below.
		CallShareLibrary.GetPanelInfor();
		
		ScrollView sv=new ScrollView(this);
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		RadioGroup mrgroup = new RadioGroup(this);
		mrgroup.setOrientation(LinearLayout.VERTICAL);
		//display option
		
		RadioButton dacprb = new RadioButton(this);
		dacprb.setLayoutParams(new RadioGroup.LayoutParams(
		        RadioGroup.LayoutParams.MATCH_PARENT, 
		        RadioGroup.LayoutParams.WRAP_CONTENT,
		        1.0f));
		dacprb.setText("DAC_P");
		dacprb.setId(0);
		mrgroup.addView(dacprb);
		
		RadioButton dacnrb = new RadioButton(this);
		dacnrb.setLayoutParams(new RadioGroup.LayoutParams(
		        RadioGroup.LayoutParams.MATCH_PARENT, 
		        RadioGroup.LayoutParams.WRAP_CONTENT,
		        1.0f));
		dacnrb.setText("DAC_N");
		dacnrb.setId(1);
		mrgroup.addView(dacnrb);
		
		RadioButton bgrb = new RadioButton(this);
		bgrb.setLayoutParams(new RadioGroup.LayoutParams(
		        RadioGroup.LayoutParams.MATCH_PARENT, 
		        RadioGroup.LayoutParams.WRAP_CONTENT,
		        1.0f));
		bgrb.setText("BG");
		bgrb.setId(2);
		mrgroup.addView(bgrb);
	
		RadioButton serb = new RadioButton(this);
		serb.setLayoutParams(new RadioGroup.LayoutParams(
		        RadioGroup.LayoutParams.MATCH_PARENT, 
		        RadioGroup.LayoutParams.WRAP_CONTENT,
		        1.0f));
		serb.setText("SE");
		serb.setId(3);
		mrgroup.addView(serb);
		

		// V3 adds Raw as id 4; V6 adds Raw_BK and Raw_NBK as ids 4 and 5; any other protocol
		// leaves only the four common options.
		if(CallShareLibrary.info.protocol_flag==CallShareLibrary.PTL_V3)
		{
			RadioButton rawrb = new RadioButton(this);
			rawrb.setLayoutParams(new RadioGroup.LayoutParams(
			        RadioGroup.LayoutParams.MATCH_PARENT, 
			        RadioGroup.LayoutParams.WRAP_CONTENT,
			        1.0f));
			rawrb.setText("Raw");
			rawrb.setId(4);
			mrgroup.addView(rawrb);
		}	
		else if(CallShareLibrary.info.protocol_flag==CallShareLibrary.PTL_V6)
		{
			RadioButton rawbkrb = new RadioButton(this);
			rawbkrb.setLayoutParams(new RadioGroup.LayoutParams(
			        RadioGroup.LayoutParams.MATCH_PARENT, 
			        RadioGroup.LayoutParams.WRAP_CONTENT,
			        1.0f));
			rawbkrb.setText("Raw_BK");
			rawbkrb.setId(4);
			mrgroup.addView(rawbkrb);
			
			RadioButton rawnobkrb = new RadioButton(this);
			rawnobkrb.setLayoutParams(new RadioGroup.LayoutParams(
			        RadioGroup.LayoutParams.MATCH_PARENT, 
			        RadioGroup.LayoutParams.WRAP_CONTENT,
			        1.0f));
			rawnobkrb.setText("Raw_NBK");
			rawnobkrb.setId(5);
			mrgroup.addView(rawnobkrb);
		}		
		
		mrgroup.check(3);
		
		ll.addView(mrgroup);
		
		TextView fctv=new TextView(this);
		fctv.setText("Frame count : ");
		
		LinearLayout llfocus = new LinearLayout(this);
		llfocus.setFocusable(true);
		llfocus.setFocusableInTouchMode(true);
		
		// Starts at the default frame count from PELVEDEX; the field is limited to five
		// characters.
		final EditText et=new EditText(this);
		et.setText(String.valueOf(PELVEDEX.CDC_TOOL_DEFAULT_FRAME_COUNT));
		et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		
		LinearLayout llfc = new LinearLayout(this);
		llfc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		llfc.setOrientation(LinearLayout.HORIZONTAL);
		llfc.addView(fctv);
		llfc.addView(llfocus);
		llfc.addView(et);
		
		LinearLayout llfcds = new LinearLayout(this);	
		llfcds.setOrientation(LinearLayout.HORIZONTAL);	
		llfcds.addView(llfc);
		
		ll.addView(llfcds);

    	sv.addView(ll);
		new AlertDialog.Builder(this)
	    .setTitle("Choice")
	    .setView(sv)
	    .setPositiveButton("Start", new DialogInterface.OnClickListener() { 


	      public void onClick(DialogInterface dialog, int which) { 
	    	  
	    	  // The Type extra is the label of the checked button, such as "SE".
	    	  Intent intent = new Intent(MainActivity.this, CDCToolActivity.class);
	    	  Bundle bundle = new Bundle();
	    	  // This first putExtras copies only the Type entry into the intent.
	    	  RadioButton temprb = (RadioButton) mrgroup.getChildAt(mrgroup.getCheckedRadioButtonId());
	    	  bundle.putString("Type", temprb.getText().toString());
	    	  intent.putExtras(bundle);
	    	  // The frame-count field takes any text up to five characters. Numeric entries range
	    	  // from 0 to 99999. Empty or non-numeric text starts nothing.
	    	  try {
	    		  bundle.putInt("FrameCount", Integer.valueOf(et.getText().toString()));
	    	  } catch (NumberFormatException e) {
	    		  Toast.makeText(MainActivity.this, "Parameter input error", Toast.LENGTH_SHORT).show();
	    		  return;
	    	  }
	    	  // Needed again because putExtras copies the bundle's entries at call time; without
	    	  // it FrameCount would not reach the intent.
	    	  intent.putExtras(bundle);
	    	  startActivity(intent);
	    	  
	    } }).show();
	}

	/**
	 * Offers start, end and step fields with defaults 30, 120 and 5, each limited to four digits,
	 * and passes them to NoiseFrequencyActivity.
	 */
	void NoiseFrequencyUIMenuV3()
	{
		ScrollView stsv=new ScrollView(this);
		LinearLayout stll=new LinearLayout(this);
		stll.setOrientation(LinearLayout.VERTICAL);
		
		//***************************************************************************SINE**
		TextView sinetv=new TextView(this);
		sinetv.setText("\tSINE");
		sinetv.setTextSize(16);
		stll.addView(sinetv);
		
		LinearLayout sinell=new LinearLayout(this);
		sinell.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout sine_start_ll = new LinearLayout(this);
		sine_start_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		sine_start_ll.setGravity(Gravity.CENTER);
		TextView sine_start_tv=new TextView(this);	
		sine_start_tv.setText("Start");
		sine_start_ll.addView(sine_start_tv);
		
		final EditText sine_start_et=new EditText(this);
		sine_start_et.setText("30");
		sine_start_et.setGravity(Gravity.RIGHT);
		sine_start_et.setWidth(60);
		sine_start_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		sine_start_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		sine_start_ll.addView(sine_start_et);
		sinell.addView(sine_start_ll);
		
		LinearLayout sine_end_ll =new LinearLayout(this);
		sine_end_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		sine_end_ll.setGravity(Gravity.CENTER);
		TextView sine_end_tv=new TextView(this);	
		sine_end_tv.setText("End");
		sine_end_ll.addView(sine_end_tv);
		
		final EditText sine_end_et=new EditText(this);
		sine_end_et.setText("120");
		sine_end_et.setGravity(Gravity.RIGHT);
		sine_end_et.setWidth(60);
		sine_end_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		sine_end_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		sine_end_ll.addView(sine_end_et);
		sinell.addView(sine_end_ll);
		
		LinearLayout sine_step_ll =new LinearLayout(this);
		sine_step_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		sine_step_ll.setGravity(Gravity.CENTER);
		TextView sine_step_tv=new TextView(this);	
		sine_step_tv.setText("Step");
		sine_step_ll.addView(sine_step_tv);
		
		final EditText sine_step_et=new EditText(this);
		sine_step_et.setText("5");
		sine_step_et.setGravity(Gravity.RIGHT);
		sine_step_et.setWidth(60);
		sine_step_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		sine_step_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		sine_step_ll.addView(sine_step_et);
		sinell.addView(sine_step_ll);
				
		stll.addView(sinell);
		
		stsv.addView(stll);
		new AlertDialog.Builder(this)
	    .setTitle("Choice")
	    .setView(stsv)
	    .setPositiveButton("Start", new DialogInterface.OnClickListener() { 
	      public void onClick(DialogInterface dialog, int which) { 	    	  
	    	  
	    	  // Each putExtras call copies the bundle as it stands; the last one carries all three
	    	  // values into the intent.
	    	  Intent intent = new Intent(MainActivity.this, NoiseFrequencyActivity.class);	    	  
	    	  Bundle bundle = new Bundle();   	  
	    	  
	    	  // The V3 menu sends only the three Sine values. Parsing follows the same rules as
	    	  // V6: four digits at most, and empty text starts nothing.
	    	  try {
	    		  bundle.putInt("SineStart", Integer.valueOf(sine_start_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SineEnd", Integer.valueOf(sine_end_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SineStep", Integer.valueOf(sine_step_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  } catch (NumberFormatException e) {
	    		  Toast.makeText(MainActivity.this, "Parameter input error", Toast.LENGTH_SHORT).show();
	    		  return;
	    	  }
	    	  // Reached only when all three fields parsed; one bad field shows the error Toast and
	    	  // starts nothing.
	    	  startActivity(intent);	    	  
	    } }).show();
		
	}
	
	/**
	 * Builds five rows of range fields (Sine, SW-CAP, Self, Dump1, Dump2) plus a row of frame and
	 * scan counts, then sends all twenty values to NoiseFrequencyActivity; some fields are hidden
	 * according to the panel's protocol value.
	 */
	void NoiseFrequencyUIMenuV6()
	{
		ScrollView stsv=new ScrollView(this);
		LinearLayout stll=new LinearLayout(this);
		stll.setOrientation(LinearLayout.VERTICAL);
		
		//***************************************************************************SINE**
		TextView sinetv=new TextView(this);
		sinetv.setText("\tSINE");
		sinetv.setTextSize(16);
		stll.addView(sinetv);
		
		LinearLayout sinell=new LinearLayout(this);
		sinell.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout sine_start_ll = new LinearLayout(this);
		sine_start_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		sine_start_ll.setGravity(Gravity.CENTER);
		TextView sine_start_tv=new TextView(this);	
		sine_start_tv.setText("Start");
		sine_start_ll.addView(sine_start_tv);
		
		final EditText sine_start_et=new EditText(this);
		sine_start_et.setText("30");
		sine_start_et.setGravity(Gravity.RIGHT);
		sine_start_et.setWidth(60);
		sine_start_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		sine_start_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		sine_start_ll.addView(sine_start_et);
		sinell.addView(sine_start_ll);
		
		LinearLayout sine_end_ll =new LinearLayout(this);
		sine_end_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		sine_end_ll.setGravity(Gravity.CENTER);
		TextView sine_end_tv=new TextView(this);	
		sine_end_tv.setText("End");
		sine_end_ll.addView(sine_end_tv);
		
		final EditText sine_end_et=new EditText(this);
		sine_end_et.setText("120");
		sine_end_et.setGravity(Gravity.RIGHT);
		sine_end_et.setWidth(60);
		sine_end_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		sine_end_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		sine_end_ll.addView(sine_end_et);
		sinell.addView(sine_end_ll);
		
		LinearLayout sine_step_ll =new LinearLayout(this);
		sine_step_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		sine_step_ll.setGravity(Gravity.CENTER);
		TextView sine_step_tv=new TextView(this);	
		sine_step_tv.setText("Step");
		sine_step_ll.addView(sine_step_tv);
		
		final EditText sine_step_et=new EditText(this);
		sine_step_et.setText("5");
		sine_step_et.setGravity(Gravity.RIGHT);
		sine_step_et.setWidth(60);
		sine_step_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		sine_step_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		sine_step_ll.addView(sine_step_et);
		sinell.addView(sine_step_ll);
				
		stll.addView(sinell);
		
		// ***************************************************************************SWCAP**
		TextView swcaptv=new TextView(this);
		swcaptv.setText("\tSW-CAP");
		swcaptv.setTextSize(16);
		stll.addView(swcaptv);
		
		LinearLayout swcapll=new LinearLayout(this);
		swcapll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout swcap_start_ll = new LinearLayout(this);
		swcap_start_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		swcap_start_ll.setGravity(Gravity.CENTER);
		TextView swcap_start_tv=new TextView(this);	
		swcap_start_tv.setText("Start");
		swcap_start_ll.addView(swcap_start_tv);
		
		final EditText swcap_start_et=new EditText(this);
		swcap_start_et.setText("4");
		swcap_start_et.setGravity(Gravity.RIGHT);
		swcap_start_et.setWidth(60);
		swcap_start_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		swcap_start_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		swcap_start_ll.addView(swcap_start_et);
		swcapll.addView(swcap_start_ll);
		
		LinearLayout swcap_end_ll =new LinearLayout(this);
		swcap_end_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		swcap_end_ll.setGravity(Gravity.CENTER);
		TextView swcap_end_tv=new TextView(this);	
		swcap_end_tv.setText("End");
		swcap_end_ll.addView(swcap_end_tv);
		
		final EditText swcap_end_et=new EditText(this);
		swcap_end_et.setText("100");
		swcap_end_et.setGravity(Gravity.RIGHT);
		swcap_end_et.setWidth(60);
		swcap_end_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		swcap_end_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		swcap_end_ll.addView(swcap_end_et);
		swcapll.addView(swcap_end_ll);
		
		LinearLayout swcap_step_ll =new LinearLayout(this);
		swcap_step_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		swcap_step_ll.setGravity(Gravity.CENTER);
		TextView swcap_step_tv=new TextView(this);	
		swcap_step_tv.setText("Step");
		swcap_step_ll.addView(swcap_step_tv);
		
		final EditText swcap_step_et=new EditText(this);
		swcap_step_et.setText("4");
		swcap_step_et.setGravity(Gravity.RIGHT);
		swcap_step_et.setWidth(60);
		swcap_step_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		swcap_step_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		swcap_step_ll.addView(swcap_step_et);
		swcapll.addView(swcap_step_ll);
				
		stll.addView(swcapll);
		
		// ***************************************************************************SELF**
		TextView selftv=new TextView(this);
		selftv.setText("\tSELF");
		selftv.setTextSize(16);
		stll.addView(selftv);
		
		LinearLayout selfll=new LinearLayout(this);
		selfll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout self_start_ll = new LinearLayout(this);
		self_start_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		self_start_ll.setGravity(Gravity.CENTER);
		TextView self_start_tv=new TextView(this);	
		self_start_tv.setText("Start");
		self_start_ll.addView(self_start_tv);
		
		final EditText self_start_et=new EditText(this);
		self_start_et.setText("4");
		self_start_et.setGravity(Gravity.RIGHT);
		self_start_et.setWidth(60);
		self_start_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		self_start_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		self_start_ll.addView(self_start_et);
		selfll.addView(self_start_ll);
		
		LinearLayout self_end_ll =new LinearLayout(this);
		self_end_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		self_end_ll.setGravity(Gravity.CENTER);
		TextView self_end_tv=new TextView(this);	
		self_end_tv.setText("End");
		self_end_ll.addView(self_end_tv);
		
		final EditText self_end_et=new EditText(this);
		self_end_et.setText("100");
		self_end_et.setGravity(Gravity.RIGHT);
		self_end_et.setWidth(60);
		self_end_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		self_end_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		self_end_ll.addView(self_end_et);
		selfll.addView(self_end_ll);
		
		LinearLayout self_step_ll =new LinearLayout(this);
		self_step_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		self_step_ll.setGravity(Gravity.CENTER);
		TextView self_step_tv=new TextView(this);	
		self_step_tv.setText("Step");
		self_step_ll.addView(self_step_tv);
		
		final EditText self_step_et=new EditText(this);
		self_step_et.setText("4");
		self_step_et.setGravity(Gravity.RIGHT);
		self_step_et.setWidth(60);
		self_step_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		self_step_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		self_step_ll.addView(self_step_et);
		selfll.addView(self_step_ll);
				
		stll.addView(selfll);	
		
		// ***************************************************************************DUMP1**
		TextView dump1tv=new TextView(this);
		dump1tv.setText("\tDUMP1");
		dump1tv.setTextSize(16);
		stll.addView(dump1tv);
		
		LinearLayout dump1ll=new LinearLayout(this);
		dump1ll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout dump1_value_ll = new LinearLayout(this);
		dump1_value_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump1_value_ll.setGravity(Gravity.CENTER);
		TextView dump1_value_tv=new TextView(this);	
		dump1_value_tv.setText("Value");
		dump1_value_ll.addView(dump1_value_tv);
		
		final EditText dump1_value_et=new EditText(this);
		dump1_value_et.setText("117");
		dump1_value_et.setGravity(Gravity.RIGHT);
		dump1_value_et.setWidth(60);
		dump1_value_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump1_value_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump1_value_ll.addView(dump1_value_et);
		dump1ll.addView(dump1_value_ll);
		
		LinearLayout dump1_start_ll = new LinearLayout(this);
		dump1_start_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump1_start_ll.setGravity(Gravity.CENTER);
		TextView dump1_start_tv=new TextView(this);	
		dump1_start_tv.setText("Start");
		dump1_start_ll.addView(dump1_start_tv);
		
		final EditText dump1_start_et=new EditText(this);
		dump1_start_et.setText("4");
		dump1_start_et.setGravity(Gravity.RIGHT);
		dump1_start_et.setWidth(60);
		dump1_start_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump1_start_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump1_start_ll.addView(dump1_start_et);
		dump1ll.addView(dump1_start_ll);
		
		LinearLayout dump1_end_ll =new LinearLayout(this);
		dump1_end_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump1_end_ll.setGravity(Gravity.CENTER);
		TextView dump1_end_tv=new TextView(this);	
		dump1_end_tv.setText("End");
		dump1_end_ll.addView(dump1_end_tv);
		
		final EditText dump1_end_et=new EditText(this);
		dump1_end_et.setText("100");
		dump1_end_et.setGravity(Gravity.RIGHT);
		dump1_end_et.setWidth(60);
		dump1_end_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump1_end_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump1_end_ll.addView(dump1_end_et);
		dump1ll.addView(dump1_end_ll);
		
		LinearLayout dump1_step_ll =new LinearLayout(this);
		dump1_step_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump1_step_ll.setGravity(Gravity.CENTER);
		TextView dump1_step_tv=new TextView(this);	
		dump1_step_tv.setText("Step");
		dump1_step_ll.addView(dump1_step_tv);
		
		final EditText dump1_step_et=new EditText(this);
		dump1_step_et.setText("4");
		dump1_step_et.setGravity(Gravity.RIGHT);
		dump1_step_et.setWidth(60);
		dump1_step_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump1_step_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump1_step_ll.addView(dump1_step_et);
		dump1ll.addView(dump1_step_ll);
				
		stll.addView(dump1ll);	
		
		// ***************************************************************************DUMP2**
		TextView dump2tv=new TextView(this);
		dump2tv.setText("\tDUMP2");
		dump2tv.setTextSize(16);
		stll.addView(dump2tv);
		
		LinearLayout dump2ll=new LinearLayout(this);
		dump2ll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout dump2_value_ll = new LinearLayout(this);
		dump2_value_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump2_value_ll.setGravity(Gravity.CENTER);
		TextView dump2_value_tv=new TextView(this);	
		dump2_value_tv.setText("Value");
		dump2_value_ll.addView(dump2_value_tv);
		
		final EditText dump2_value_et=new EditText(this);
		dump2_value_et.setText("21");
		dump2_value_et.setGravity(Gravity.RIGHT);
		dump2_value_et.setWidth(60);
		dump2_value_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump2_value_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump2_value_ll.addView(dump2_value_et);
		dump2ll.addView(dump2_value_ll);
		
		LinearLayout dump2_start_ll = new LinearLayout(this);
		dump2_start_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump2_start_ll.setGravity(Gravity.CENTER);
		TextView dump2_start_tv=new TextView(this);	
		dump2_start_tv.setText("Start");
		dump2_start_ll.addView(dump2_start_tv);
		
		final EditText dump2_start_et=new EditText(this);
		dump2_start_et.setText("4");
		dump2_start_et.setGravity(Gravity.RIGHT);
		dump2_start_et.setWidth(60);
		dump2_start_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump2_start_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump2_start_ll.addView(dump2_start_et);
		dump2ll.addView(dump2_start_ll);
		
		LinearLayout dump2_end_ll =new LinearLayout(this);
		dump2_end_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump2_end_ll.setGravity(Gravity.CENTER);
		TextView dump2_end_tv=new TextView(this);	
		dump2_end_tv.setText("End");
		dump2_end_ll.addView(dump2_end_tv);
		
		final EditText dump2_end_et=new EditText(this);
		dump2_end_et.setText("100");
		dump2_end_et.setGravity(Gravity.RIGHT);
		dump2_end_et.setWidth(60);
		dump2_end_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump2_end_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump2_end_ll.addView(dump2_end_et);
		dump2ll.addView(dump2_end_ll);
		
		LinearLayout dump2_step_ll =new LinearLayout(this);
		dump2_step_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump2_step_ll.setGravity(Gravity.CENTER);
		TextView dump2_step_tv=new TextView(this);	
		dump2_step_tv.setText("Step");
		dump2_step_ll.addView(dump2_step_tv);
		
		final EditText dump2_step_et=new EditText(this);
		dump2_step_et.setText("4");
		dump2_step_et.setGravity(Gravity.RIGHT);
		dump2_step_et.setWidth(60);
		dump2_step_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump2_step_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump2_step_ll.addView(dump2_step_et);
		dump2ll.addView(dump2_step_ll);
				
		stll.addView(dump2ll);
		
		// ***************************************************************************FRAME_NUM&SCANDATA**
		
		LinearLayout framenum_scandata_ll=new LinearLayout(this);
		framenum_scandata_ll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout frame_num_ll = new LinearLayout(this);
		frame_num_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		frame_num_ll.setGravity(Gravity.CENTER);
		final TextView frame_num_tv=new TextView(this);	
		frame_num_tv.setText("Frame Num");
		frame_num_ll.addView(frame_num_tv);
		
		final EditText frame_num_et=new EditText(this);
		frame_num_et.setText("1");
		frame_num_et.setGravity(Gravity.RIGHT);
		frame_num_et.setWidth(60);
		frame_num_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		frame_num_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		frame_num_ll.addView(frame_num_et);
		framenum_scandata_ll.addView(frame_num_ll);
		
		LinearLayout mc_frame_num_ll = new LinearLayout(this);
		mc_frame_num_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		mc_frame_num_ll.setGravity(Gravity.CENTER);
		final TextView mc_frame_num_tv=new TextView(this);	
		mc_frame_num_tv.setText("MC Frame Num");
		mc_frame_num_ll.addView(mc_frame_num_tv);
		
		final EditText mc_frame_num_et=new EditText(this);
		mc_frame_num_et.setText("1");
		mc_frame_num_et.setGravity(Gravity.RIGHT);
		mc_frame_num_et.setWidth(60);
		mc_frame_num_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		mc_frame_num_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		mc_frame_num_ll.addView(mc_frame_num_et);
		framenum_scandata_ll.addView(mc_frame_num_ll);
		
		LinearLayout dump_frame_num_ll = new LinearLayout(this);
		dump_frame_num_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		dump_frame_num_ll.setGravity(Gravity.CENTER);
		final TextView dump_frame_num_tv=new TextView(this);	
		dump_frame_num_tv.setText("Dump Frame Num");
		dump_frame_num_ll.addView(dump_frame_num_tv);
		
		final EditText dump_frame_num_et=new EditText(this);
		dump_frame_num_et.setText("1");
		dump_frame_num_et.setGravity(Gravity.RIGHT);
		dump_frame_num_et.setWidth(60);
		dump_frame_num_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		dump_frame_num_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		dump_frame_num_ll.addView(dump_frame_num_et);
		framenum_scandata_ll.addView(dump_frame_num_ll);
		
		LinearLayout scan_data_ll = new LinearLayout(this);
		scan_data_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		scan_data_ll.setGravity(Gravity.CENTER);
		final TextView scan_data_tv=new TextView(this);	
		scan_data_tv.setText("Scan Data");
		scan_data_ll.addView(scan_data_tv);
		
		final EditText scan_data_et=new EditText(this);
		scan_data_et.setText("7");
		scan_data_et.setGravity(Gravity.RIGHT);
		scan_data_et.setWidth(60);
		scan_data_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		scan_data_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		scan_data_ll.addView(scan_data_et);
		framenum_scandata_ll.addView(scan_data_ll);
		
		// Hidden fields keep their layout space and are still parsed and sent with their defaults.
		// For example protocol 0x060005 is at least 0x060002 but below 0x06000A, so Frame Num and
		// Scan Data show while MC and Dump Frame Num stay hidden yet are sent as 1.
		if(CallShareLibrary.info.protocol<0x060002)
		{
			frame_num_tv.setVisibility(View.INVISIBLE);
			frame_num_et.setVisibility(View.INVISIBLE);
			scan_data_tv.setVisibility(View.INVISIBLE);
			scan_data_et.setVisibility(View.INVISIBLE);
		}		

		// Checked separately from the test above, so a protocol below 0x060002 hides all four
		// count fields.
		if(CallShareLibrary.info.protocol<0x06000A)
		{
			mc_frame_num_tv.setVisibility(View.INVISIBLE);
			mc_frame_num_et.setVisibility(View.INVISIBLE);
			dump_frame_num_tv.setVisibility(View.INVISIBLE);
			dump_frame_num_et.setVisibility(View.INVISIBLE);
		}
				
		stll.addView(framenum_scandata_ll);
		
		stsv.addView(stll);
		new AlertDialog.Builder(this)
	    .setTitle("Choice")
	    .setView(stsv)
	    .setPositiveButton("Start", new DialogInterface.OnClickListener() { 
	      public void onClick(DialogInterface dialog, int which) { 	    	  
	    	  
	    	  // The intent is started only after all twenty fields have parsed.
	    	  Intent intent = new Intent(MainActivity.this, NoiseFrequencyActivity.class);	    	  
	    	  Bundle bundle = new Bundle();   	  
	    	  
	    	  
	    	  // Every field is limited to four characters of TYPE_CLASS_NUMBER input, so parsed
	    	  // values fall in 0–9999 and are never negative. A field left empty starts nothing.
	    	  try {
	    		  bundle.putInt("SineStart", Integer.valueOf(sine_start_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SineEnd", Integer.valueOf(sine_end_et.getText().toString()));
	    		  intent.putExtras(bundle);	    	  
	    		  bundle.putInt("SineStep", Integer.valueOf(sine_step_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  
	    		  bundle.putInt("SwcapStart", Integer.valueOf(swcap_start_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SwcapEnd", Integer.valueOf(swcap_end_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SwcapStep", Integer.valueOf(swcap_step_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  
	    		  bundle.putInt("SelfStart", Integer.valueOf(self_start_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SelfEnd", Integer.valueOf(self_end_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("SelfStep", Integer.valueOf(self_step_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  
	    		  bundle.putInt("Dump1Value", Integer.valueOf(dump1_value_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("Dump1Start", Integer.valueOf(dump1_start_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("Dump1End", Integer.valueOf(dump1_end_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("Dump1Step", Integer.valueOf(dump1_step_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  
	    		  bundle.putInt("Dump2Value", Integer.valueOf(dump2_value_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("Dump2Start", Integer.valueOf(dump2_start_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("Dump2End", Integer.valueOf(dump2_end_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("Dump2Step", Integer.valueOf(dump2_step_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  
	    		  bundle.putInt("FrameNum", Integer.valueOf(frame_num_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("McFrameNum", Integer.valueOf(mc_frame_num_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("DumpFrameNum", Integer.valueOf(dump_frame_num_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    		  bundle.putInt("ScanData", Integer.valueOf(scan_data_et.getText().toString()));
	    		  intent.putExtras(bundle);
	    	  } catch (NumberFormatException e) {
	    		  Toast.makeText(MainActivity.this, "Parameter input error", Toast.LENGTH_SHORT).show();
	    		  return;
	    	  }
	    	  
	    	  // Reached only when every field, visible or hidden, parsed as a number.
	    	  startActivity(intent);	    	  
	    } }).show();
		
	}
	/**
	 * Logs whether /system/ is a directory and then the name of each subdirectory; nothing else
	 * uses the result.
	 */
	private void SearchUsbPort(){
		File f = new File("/system/");

		ShowLog.d("PELVEDEX", "-----------------------" + f.isDirectory());

		// listFiles gives the direct entries only, so nested folders are not walked.
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				ShowLog.d("PELVEDEX", "Port" + files[i]);
			}
		}
	}

	/**
	 * 檢測是否擁有Root權限
	 * 
	 * @return true:已獲取Root權限 false:沒有獲取到Root權限
	 */
	public static boolean checkRootPermission()
	{
		// Runs echo through su without collecting output; only the exit code from waitFor counts,
		// and -1 is returned when the process could not be started.
		return execCommand("echo root", true, false).result == 0;
	}

	/**
	 * 執行命令
	 * 
	 * @param command
	 *            命令
	 * @return 執行結果
	 */
	public static CommandResult execCommand(String command, boolean isRoot)
	{
		// Single-command overloads wrap the string in a one-element array; those without the flag
		// collect output by default.
		return execCommand(new String[] { command }, isRoot, true);
	}

	
	/**
	 * @param commands
	 *            多條命令鏈表
	 * @param isRoot
	 *            是否需要root權限執行
	 * @return 執行結果
	 */
	public static CommandResult execCommand(List<String> commands, boolean isRoot)
	{
		// A null list becomes a null array, which the array version answers with result -1.
		return execCommand(commands == null ? null : commands.toArray(new String[] {}), isRoot,
				true);
	}

	/**
	 * 執行命令
	 * 
	 * @param commands
	 *            命令數組
	 * @param isRoot
	 *            是否需要root權限執行
	 * @return 執行結果
	 */
	public static CommandResult execCommand(String[] commands, boolean isRoot)
	{	
		ShowLog.d("PELVEDEX", "--------6--------");
		// All overloads end in the three-argument array version below.
		return execCommand(commands, isRoot, true);
	}

	/**
	 * 執行命令並且輸出結果
	 * 
	 * @param command
	 *            命令
	 * @param isRoot
	 *            是否需要root權限執行
	 * @param isNeedResultMsg
	 *            是否需要結果消息
	 * @return 執行結果
	 */
	public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg)
	{
		ShowLog.d("PELVEDEX", "--------5--------");
		// Wraps one command and passes the output flag through unchanged.
		return execCommand(new String[] { command }, isRoot, isNeedResultMsg);
	}

	/**
	 * @param commands
	 *            多條命令鏈表
	 * @param isRoot
	 *            是否需要root權限執行
	 * @param isNeedResultMsg
	 *            是否需要結果消息
	 * @return 執行結果
	 */
	public static CommandResult execCommand(List<String> commands, boolean isRoot,
			boolean isNeedResultMsg)
	{
		ShowLog.d("PELVEDEX", "--------3--------");
		return execCommand(commands == null ? null : commands.toArray(new String[] {}), isRoot,
				isNeedResultMsg);
	}

	/**
	 * 執行命令並且輸出結果
	 * 
	 * @param commands
	 *            命令數組
	 * @param isRoot
	 *            是否需要root權限執行
	 * @param isNeedResultMsg
	 *            是否需要結果消息
	 * @return 執行結果
	 */
	public static CommandResult execCommand(String[] commands, boolean isRoot,
			boolean isNeedResultMsg)
	{	
		// -1 is returned when no command is given, or when the shell fails before waitFor returns.
		int result = -1;
		// Null or empty input returns at once, without starting a process, and with both messages
		// null.
		if (commands == null || commands.length == 0) {
			return new CommandResult(result, null, null);
		}

		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		StringBuilder successMsg = null;
		StringBuilder errorMsg = null;

		DataOutputStream os = null;
		try
		{
			// Starts one shell, su for root or sh otherwise, and sends every command to its
			// standard input.
			process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
			os = new DataOutputStream(process.getOutputStream());
			
			
			for (String command : commands) {
				// Null entries are skipped, and each remaining command is followed by a newline so
				// the shell runs it.
				if (command == null) continue;

				os.write(command.getBytes());
				os.writeBytes(COMMAND_LINE_END);
				os.flush();
			}
			// The closing exit command ends the shell, which lets waitFor return.
			os.writeBytes(COMMAND_EXIT);
			os.flush();

			// The result is the shell's exit code, which is usually that of the last command run;
			// output is read only after the shell has exited.
			result = process.waitFor();
			
			// get command result
			if (isNeedResultMsg) {
				successMsg = new StringBuilder();
				errorMsg = new StringBuilder();
				successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String s;
				// Lines are appended without separators, so output "a" then "b" becomes "ab".
				while ((s = successResult.readLine()) != null)
				{
					successMsg.append(s);
					ShowLog.d("PELVEDEX", "successResult:"+s);
				}
				// Standard-error lines are appended the same way, also without separators.
				while ((s = errorResult.readLine()) != null)
				{
					errorMsg.append(s);
					ShowLog.d("PELVEDEX", "successResult:"+s);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
				if (successResult != null)
				{
					successResult.close();
				}
				if (errorResult != null)
				{
					errorResult.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// destroy() runs even after an exception, so no shell process is left running.
			if (process != null)
			{
				process.destroy();
			}
		}
		// With isNeedResultMsg false both messages stay null; the exit code is returned either
		// way.
		return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
				errorMsg == null ? null : errorMsg.toString());
	}

	public static final String COMMAND_SU = "su";
	public static final String COMMAND_SH = "sh";
	/**
	 * Written after the commands so the shell terminates.
	 */
	public static final String COMMAND_EXIT = "exit\n";
	public static final String COMMAND_LINE_END = "\n";


	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main Looper;
	 * CopyUsbPelvedexToSd runs on a thread of its own. 65537 and 65539 are the message codes sent by
	 * the UsbHelper listener in onCreate.
	 */
	private class WorkHandler extends Handler{
		@Override
		public void handleMessage(Message msg)
		{
            super.handleMessage(msg);
            switch (msg.what) {
                // Insert and read-permission events both arrive here after their 2000 ms delay.
                case 65537:
                    //insert
                    ShowLog.d("PELVEDEX", "udisk insert");
                    new Thread(new Runnable() {		// it waits for each file's copy: off the main thread
                        public void run() {
                            CopyUsbPelvedexToSd();
                        }
                    }).start();
                    break;
                // Removal only logs; a copy already running is not stopped.
                case 65539:
                    //remove
                    ShowLog.d("PELVEDEX", "udisk remove");
                    break;
            }
		}
	}

	public static boolean exusecmd(String cmd) {

		try {
			Process process = Runtime.getRuntime().exec("su");
		} catch (Exception e) {
		}
		return true;
	}
	
	
	/**
	 * 命令結果
	 */
	public static class CommandResult
	{

		/** 結果碼 **/
		public int result;
		/** 成功結果 **/
		public String successMsg;
		/** 錯誤結果 **/
		public String errorMsg;

		/**
		 * Leaves both message fields null.
		 */
		public CommandResult(int result)
		{
			this.result = result;
		}

		public CommandResult(int result, String successMsg, String errorMsg)
		{
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}


	/**
	 * Copies bundled assets one level deep. Each top-level asset entry gets a folder under
	 * /sdcard/, and each of its children goes through copyFile to /sdcard/<entry>/<child>. A
	 * top-level file lists no children, so it is not copied. An I/O error is logged and ends the
	 * walk.
	 */
	private void copyFileOrDir(String path) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			// The listed names are relative to the asset root when path is empty, which is the
			// only value used here.
			assets = assetManager.list(path);
			for (String str : assets) {
				// The folder is created directly under /sdcard/; mkdir creates one level, so
				// nested asset folders are not reproduced.
				String fullPath = "/sdcard/" + str;
				File dir = new File(fullPath);
				if (!dir.exists())
					dir.mkdir();

				// Children are listed by str alone, which names the right asset folder when path
				// is the root. A top-level file returns an empty list, so nothing is copied for
				// it.
				String subassets[] = assetManager.list(str);
				for (String substr : subassets) {
					String subfullPath = str + "/" + substr;
					copyFile(subfullPath);
				}
			}
		} catch (IOException ex) {
			ShowLog.d("PELVEDEX", "I/O Exception" + ex);
		}
	}

	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		// This file in the app's external files folder is used only for the writability log; the
		// copy itself goes to /sdcard/.
		File file = new File(this.getExternalFilesDir(null), filename);
		if (file.canWrite()) {
			ShowLog.d("PELVEDEX", "文件可写");
		}else{
			ShowLog.d("PELVEDEX", "文件不可写");
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);

			// The target folder must exist already; copyFileOrDir creates it before calling this
			// method.
			String newFileName = "/sdcard/" + filename;  //儲存路徑
			ShowLog.d("PELVEDEX", "Copy file to " + newFileName);
			out = new FileOutputStream(newFileName);

			// Copies in 1024-byte blocks until read returns -1.
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			// Any failure is logged and the method returns; the asset copy then continues with the
			// next file.
			ShowLog.d("PELVEDEX", e.getMessage());
		}

	}
}
