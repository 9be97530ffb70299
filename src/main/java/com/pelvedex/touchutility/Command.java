/*
 * Turns a "cmd" string extra into one action: it starts another activity, runs controller commands
 * through CallShareLibrary.exeCommand, or captures frames into a CSV file. Several branches start
 * a background search thread that repeatedly calls checkAndSetUsbDevicePermission. onCreate then
 * sleeps one second and, if a USB device was found, loops until PELVEDEX.CONTROL_PERMISSION turns
 * true. That flag is set either by the scan, when permission is already held, or by mUsbReceiver,
 * when the user answers the permission dialog. The "getcdc" branch runs getCurrentCDCData on a
 * worker thread, which reports back to the UI through handler message codes 0 to 4.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Short-lived dispatcher activity. Most branches call finish once their work is launched. It
 * shares USB and search state with PELVEDEX and MainActivity through their static fields rather
 * than through its own fields.
 */
public class Command extends Activity
{
	IntentFilter filter;
	/**
	 * Created only by the getcdc branch. The handler's cases 0, 1, 2 and 4 dismiss or advance it
	 * without a null check.
	 */
	ProgressDialog progressDialog;
	/**
	 * Frame count parsed from the "count" extra. It is both the loop bound in getCurrentCDCData
	 * and the progress dialog's maximum.
	 */
	int cValue = 0;
	/**
	 * Third exit condition of every search-thread loop, alongside MainActivity.stop_serach and
	 * PELVEDEX.GET_I2C_DEVICE.
	 */
	boolean stop_search = false;
	/**
	 * Created while the activity is constructed, so it handles messages on that thread's looper.
	 * The worker thread in getCurrentCDCData posts here, and this handler then touches the dialog
	 * and shows toasts.
	 */
	Handler handler = new Handler()
	{
        public void handleMessage(Message msg)
        {
            // 0 means all frames done, 1 means the device reported calculation method 0, 2 means
            // the controller failed to open, 3 means any exception, and 4 means one frame written.
            switch (msg.what)
            {
                case 0:
                	
                	progressDialog.dismiss();
                	Toast.makeText(Command.this, "Finish", Toast.LENGTH_LONG).show();
                	
                break;

                case 1:
					
					progressDialog.dismiss();
                	Toast.makeText(Command.this, "PELVEDEX_JAVA_CMD_TEST_MODE_CONTROL_SPEC Fail", Toast.LENGTH_LONG).show();

                break;
                
                case 2:
					
					progressDialog.dismiss();
					Toast.makeText(Command.this, "Permission denied or I2C/USB address is used by another process/driver", Toast.LENGTH_LONG).show();

				break;
					
				case 3:
					
					// Case 3 is also sent from onCreate when the "count" extra fails to parse
					// before the dialog exists, so only this case checks for null.
					if(progressDialog != null)
						progressDialog.dismiss();
					Toast.makeText(Command.this, "Exception", Toast.LENGTH_LONG).show();
					
				break;
				
				case 4:
					
					// One step per captured frame. The maximum was set to cValue, so the bar is
					// full after cValue messages.
					progressDialog.incrementProgressBy(1);
					
				break;
            }
            super.handleMessage(msg);
        }
    };
	
	/**
	 * Tracks USB permission answers and attach/detach of devices whose vendor id equals
	 * PELVEDEX.VID. It writes the same static flags that the waiting loops in onCreate poll.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pelvedex.touchutility.USB_PERMISSION".equals(action))
			{
				// this is the receiver object, so the lock only serialises onReceive calls of this
				// receiver.
				synchronized (this)
				{
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// With true as the default, a broadcast without EXTRA_PERMISSION_GRANTED
					// counts as granted. The else path runs only when the extra is present and
					// false.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
					{
						// A grant that carries no device leaves CONTROL_PERMISSION as it was.
						if (device != null)
						{
							ShowLog.d("PELVEDEX","Select open permission on upgrade firmware at Command");
							PELVEDEX.CONTROL_PERMISSION = true;
						}
					}
					else
					{
						if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true) == false)
						{
							ShowLog.d("PELVEDEX","Select cancel permission on upgrade firmware at Command");
							PELVEDEX.CONTROL_PERMISSION = false;
						}
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				synchronized (this)
				{
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// Re-running the scan on attach refreshes the PELVEDEX USB fields and either
					// marks permission or asks for it.
					if (device.getVendorId() == PELVEDEX.VID)
					{
						ShowLog.d("PELVEDEX","Usb_Hid device be attach at Command");
						checkAndSetUsbDevicePermission();
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				synchronized (this) 
				{
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// Clearing both flags makes the next scan start from scratch and keeps later
					// waits from trusting the removed device.
					if (device.getVendorId() == PELVEDEX.VID)
					{			
						ShowLog.d("PELVEDEX","Usb_Hid device be detach at Command");
						PELVEDEX.CONTROL_PERMISSION = false;
						PELVEDEX.GET_USB_DEVICE = false;
					}
				}
			}
		}
	};
	
	/**
	 * Only logs. requestCode is ignored, resultCode 10 logs a pass, 20 logs a failure, and any
	 * other code logs nothing further.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ShowLog.d("PELVEDEX","sensor test onActivityResult onActivityResult");

	    switch (resultCode) {
	    case 10:
	    	ShowLog.d("PELVEDEX","sensor test ok onActivityResult");
	    	break;
	    case 20:	 
	    	ShowLog.d("PELVEDEX","sensor test NG onActivityResult");	    	    	
	    	break;
	    }
	}
	
	/**
	 * Picks a branch from the "cmd" extra. Branches that need the controller first start the
	 * search thread and wait for USB permission. For a USB device, this wait runs on the calling
	 * thread until CONTROL_PERMISSION is true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Every branch reads its parameters from this bundle as strings and parses numbers itself.
		Bundle inBundle = getIntent().getExtras();
		String jniCmd = inBundle.getString("cmd");
		ShowLog.d("PELVEDEX","Enter Command: (JNI CMD) " + jniCmd);
		
		// Done before dispatch, so every branch runs with libpelvedex already loaded.
		System.loadLibrary("pelvedex");

		filter = new IntentFilter();
		filter.addAction("com.pelvedex.touchutility.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// on a thread of its own: the waits for CONTROL_PERMISSION below hold the UI thread
		HandlerThread receiverThread = new HandlerThread("Command USB receiver");
		receiverThread.start();
		registerReceiver(mUsbReceiver, filter, null, new Handler(receiverThread.getLooper()));
		
		// String.matches needs the whole string to match the pattern. Because these command words
		// hold no regex metacharacters, each test behaves like an exact, case-sensitive
		// comparison.
		if(jniCmd.matches("information"))
		{
			//======== device search thread ========//
			 if(!MainActivity.thread_check)
			 {
				 Thread search_device = new Thread() 
				 {
				    public void run()
				    {
				    	// The first pass runs at once because thread_check is still false. Each
				    	// later pass waits one second before scanning the USB device list again.
				    	while(MainActivity.stop_serach != true && PELVEDEX.GET_I2C_DEVICE != true && stop_search != true)
				    	{
				    		if(MainActivity.thread_check == true)
				    		{
				    			PELVEDEX.sleep(1000);
				    		}
				    		
				    		MainActivity.thread_check = true;

							checkAndSetUsbDevicePermission();
				    	}
				    }
				 };
				 search_device.start();
			 }
			 // Gives the first scan about a second to set GET_USB_DEVICE before it is tested. If
			 // no USB device is seen by then, the branch goes on without waiting for permission.
			 PELVEDEX.sleep(1000);

			if(PELVEDEX.GET_USB_DEVICE == true)
	    	{
				while(PELVEDEX.CONTROL_PERMISSION != true)
				{
					ShowLog.d("PELVEDEX","waiting open permission");
					PELVEDEX.sleep(1000);
				}
	    	}
			
			// Opened whether the device is USB or I2C, after any permission wait has finished.
			Intent intent = new Intent(Command.this, InformationActivity.class);
			startActivity(intent);

			finish();
			
		}
		//=================== select mode==================//
		else if(jniCmd.matches("select"))
		{
			// This branch and the mainpage and location branches do not call finish, so Command
			// stays on the back stack under the new activity.
			Intent intent = new Intent(Command.this, LCMNoiseTestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "select");
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("mainpage"))
		{
			Intent intent = new Intent(Command.this, MainActivity.class);
			startActivity(intent);
		}
		else if(jniCmd.matches("location"))
		{
			Intent intent = new Intent(Command.this, TouchPaintActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("Mode", PELVEDEX.POINTER_LOCATION);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("cdctool"))
		{
			//======== device search thread ========//
		 if(!MainActivity.thread_check)
		 {
			 Thread search_device = new Thread() 
			 {
			    public void run()
			    {
			    	while(MainActivity.stop_serach != true && PELVEDEX.GET_I2C_DEVICE != true && stop_search != true)
			    	{
			    		if(MainActivity.thread_check == true)
			    		{
			    			PELVEDEX.sleep(1000);
			    		}
			    		
			    		MainActivity.thread_check = true;

						checkAndSetUsbDevicePermission();
			    	}
			    }
			 };
			 search_device.start();
		 }
		 PELVEDEX.sleep(1000);
		ShowLog.d("PELVEDEX","################33333 " + jniCmd);

		// The USB path passes all parameters as ints to CDCToolUSBActivity. The I2C path calls
		// GetPanelInfor first, passes Type as a string and adds a default FrameCount.
		if(PELVEDEX.GET_USB_DEVICE == true)
    	{
			while(PELVEDEX.CONTROL_PERMISSION != true)
			{
				ShowLog.d("PELVEDEX","waiting open permission");
				PELVEDEX.sleep(1000);
			}

			Intent intent = new Intent(Command.this, CDCToolUSBActivity.class);

			Bundle bundle = new Bundle();

			try
			{
				ShowLog.d("PELVEDEX","111111111111111111 " + jniCmd);		

				// A missing extra makes getString return null, and Integer.valueOf then throws
				// NumberFormatException just as it does for non-numeric text. For example, Method
				// "2" with Type "x" stops at Type, shows "Parameter input error" and starts no
				// activity.
				bundle.putInt("Method", Integer.valueOf(inBundle.getString("Method")));
				
				ShowLog.d("PELVEDEX","2222222222 " + jniCmd);	

				bundle.putInt("Type", Integer.valueOf(inBundle.getString("Type")));
				
				ShowLog.d("PELVEDEX","3333333333333 " + jniCmd);			
				
				bundle.putInt("Format", Integer.valueOf(inBundle.getString("Format")));
				
				ShowLog.d("PELVEDEX","4444444444444444 " + jniCmd);			
				
				bundle.putInt("Sxd", Integer.valueOf(inBundle.getString("Sxd")));
				
				ShowLog.d("PELVEDEX","555555555555555 " + jniCmd);			
				
				bundle.putInt("Syd", Integer.valueOf(inBundle.getString("Syd")));
				
				ShowLog.d("PELVEDEX","666666666666 " + jniCmd);		
				
				// The value read from the "Record" extra is stored under the key "Recordplace".
				bundle.putInt("Recordplace", Integer.valueOf(inBundle.getString("Record")));
				
				ShowLog.d("PELVEDEX","7777777777777777 " + jniCmd);			
				
				bundle.putInt("Timeout", Integer.valueOf(inBundle.getString("Timeout")));
				
				ShowLog.d("PELVEDEX","888888888888888888 " + jniCmd);					
				
				intent.putExtras(bundle);
				startActivity(intent);
			}
			catch(Exception e)
			{
				Toast.makeText(Command.this, "Parameter input error", Toast.LENGTH_SHORT).show();
			}
    	}
		else
		{
			CallShareLibrary.GetPanelInfor();
			Intent intent = new Intent(Command.this, CDCToolActivity.class);

			Bundle bundle = new Bundle();

			try
			{
				ShowLog.d("PELVEDEX","111111111111111111 " + jniCmd);		

				bundle.putInt("Method", Integer.valueOf(inBundle.getString("Method")));
				
				ShowLog.d("PELVEDEX","2222222222 " + jniCmd);

				bundle.putString("Type", inBundle.getString("Type"));
				bundle.putInt("FrameCount", PELVEDEX.CDC_TOOL_DEFAULT_FRAME_COUNT);
				
				ShowLog.d("PELVEDEX","3333333333333 " + jniCmd);			
				
				bundle.putInt("Format", Integer.valueOf(inBundle.getString("Format")));
				
				ShowLog.d("PELVEDEX","4444444444444444 " + jniCmd);			
				
				bundle.putInt("Sxd", Integer.valueOf(inBundle.getString("Sxd")));
				
				ShowLog.d("PELVEDEX","555555555555555 " + jniCmd);			
				
				bundle.putInt("Syd", Integer.valueOf(inBundle.getString("Syd")));
				
				ShowLog.d("PELVEDEX","666666666666 " + jniCmd);		
				
				bundle.putInt("Recordplace", Integer.valueOf(inBundle.getString("Record")));
				
				ShowLog.d("PELVEDEX","7777777777777777 " + jniCmd);			
				
				bundle.putInt("Timeout", Integer.valueOf(inBundle.getString("Timeout")));
				
				ShowLog.d("PELVEDEX","888888888888888888 " + jniCmd);					
				
				intent.putExtras(bundle);
				startActivity(intent);
			}
			catch(Exception e)
			{
				Toast.makeText(Command.this, "Parameter input error", Toast.LENGTH_SHORT).show();
			}
		}

		// Reached on both paths, so Command closes even after a parameter error toast.
		finish();
		}
		else if(jniCmd.matches("sensortest"))
		{
			//======== device search thread ========//
		 if(!MainActivity.thread_check)
		 {
			 Thread search_device = new Thread() 
			 {
			    public void run()
			    {
			    	while(MainActivity.stop_serach != true && PELVEDEX.GET_I2C_DEVICE != true && stop_search != true)
			    	{
			    		if(MainActivity.thread_check == true)
			    		{
			    			PELVEDEX.sleep(1000);
			    		}
			    		
			    		MainActivity.thread_check = true;

						checkAndSetUsbDevicePermission();
			    	}
			    }
			 };
			 search_device.start();
		 }
		 PELVEDEX.sleep(1000);
			ShowLog.d("PELVEDEX","command " + "sensortest");

			// On USB, the sensor test starts only once permission is confirmed. Otherwise the I2C
			// activity is used directly.
			if(PELVEDEX.GET_USB_DEVICE == true)
	    	{
				while(PELVEDEX.CONTROL_PERMISSION != true)
				{
					ShowLog.d("PELVEDEX","waiting open permission");
					PELVEDEX.sleep(1000);
				}
				
				// If the manager still reports no permission, nothing is started and Command is
				// not finished.
				if(PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE) == true)
	            {
					ShowLog.d("PELVEDEX","Common 1 Go to SensorTestActivity");
					Intent intent = new Intent(Command.this, SensorTestUSBActivity.class);
					Bundle bundle = new Bundle();
		            bundle.putInt("JavaCommand", 1);
		            intent.putExtras(bundle);
					startActivity(intent);
					finish();
	            }
	    	}
			else
			{
				ShowLog.d("PELVEDEX","Common 2 Go to SensorTestActivity");
				Intent intent = new Intent(Command.this, SensorTestI2CActivity.class);
				Bundle bundle = new Bundle();
	            bundle.putInt("JavaCommand", 1);
	            intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}

		}
		else if(jniCmd.matches("sendcommand"))
		{	
			// Send is read as hex and Len as decimal. The native command code is 0x1000 plus Send,
			// so Send "A3" becomes 0x10A3.
			int cmd = 0xff;
			int len = 0;
			String SendCmd_Fname = "SendCommand_ADB" + ".csv";
	        FileOutputStream fos_send_command = null;
	        String sendcmd_ret = "";
	        byte[] receivedata = new byte[256];

	        try
	        {
	        	// Text that is not valid hex, or a missing extra, jumps to the outer catch and
	        	// shows "Command input error".
	        	cmd = Integer.parseInt(inBundle.getString("Send"),16);

	        	if(cmd != 0x00)
	        	{
	        		try
	        		{
		        		len = Integer.parseInt(inBundle.getString("Len"));

		        		// Len must fit the 256-byte reply buffer. A larger value is caught by the
		        		// middle catch and shows "Length input error". Zero or a negative value
		        		// passes and writes no "Receive Byte" line.
		        		if(len > receivedata.length)
		        		{
		        			throw new IllegalArgumentException("Len " + len);
		        		}

			        	try
			        	{
							// MODE_APPEND adds each run's record to the end of SendCommand_ADB.csv
							// in the app's private files directory.
							fos_send_command = openFileOutput(SendCmd_Fname, Context.MODE_APPEND);
										
							// Init, open, command, then close and exit at the end. The return
							// values of these calls are not checked here.
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null);
				            CallShareLibrary.exeCommand(0x1000 + cmd, receivedata, null);
				            
				            sendcmd_ret = sendcmd_ret + "Send Command" + ", " +  "0x" + Integer.toHexString(cmd);

				            if(len > 0)
						    {
				            	// With len 3, the loop writes bytes 0 and 1, each followed by ",
				            	// ", and the line after it adds byte 2 with no trailing separator.
				            	// toHexString gives lowercase digits with no zero padding.
				            	sendcmd_ret = sendcmd_ret + "\n" + "Receive Byte" + ", "; 
				            	
				            	for(int i = 0; i < len - 1; i++)
				            	{
				            		sendcmd_ret = sendcmd_ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[i])) + ", ";
				            	}
				            	
				            	sendcmd_ret = sendcmd_ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[len - 1]));
						     }
				            
				            // A blank line separates one record from the next in the appended
				            // file.
				            sendcmd_ret = sendcmd_ret + "\n" + "\n";
				            
				            try 
							{
				                // A failed write is only printed. The stream is still flushed and
				                // closed in the finally block, and the controller close and exit
				                // below still run.
				                fos_send_command.write(sendcmd_ret.getBytes());
				            } 
							catch(Exception e) 
							{
				                e.printStackTrace();
				            } 
							finally 
							{
				                try 
								{
				                    if(fos_send_command != null) 
									{
				                    	fos_send_command.flush();
				                    	fos_send_command.close();
				                    }
				                } 
								catch(Exception e) 
								{
				                    e.printStackTrace();
				                }
				            }
				            
					        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
			     		}       		
				        catch(Exception e)
				        {
				        	e.printStackTrace();
				        }
	        		}
	        		catch(Exception e)
	        		{
	        			Toast.makeText(this, "Length input error", Toast.LENGTH_SHORT).show();
	        		}
	        	}
	        	else
	        	{
	        		Toast.makeText(this, "Command is 0, can't execute", Toast.LENGTH_SHORT).show();
	        	}
	        }
	        catch(Exception e)
	        {
	        	Toast.makeText(this, "Command input error", Toast.LENGTH_SHORT).show();
	        }

			// Command closes whatever the outcome, including after any of the three error toasts.
			finish();
		}
		else if(jniCmd.matches("getcdc"))
		{
			try
			{
				// Parsed before the dialog is built. A missing or non-numeric count skips the
				// dialog and thread and sends message 3 instead.
				cValue = Integer.valueOf(inBundle.getString("count"));
				
				progressDialog = new ProgressDialog(this);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        progressDialog.setTitle("Info");
		        progressDialog.setMessage("Working...");
		        progressDialog.setMax(cValue);
		        progressDialog.setProgress(0);
		        // Not cancelable, so only the handler's dismiss in cases 0 to 3 removes it.
		        progressDialog.setCancelable(false);
		        progressDialog.show();
	        
	        	// Runs off the UI thread because each frame sleeps and calls the controller
	        	// several times. Progress and results return through handler.
	        	new Thread() 
	        	{
	        		public void run() 
	        		{
	        			getCurrentCDCData();		        			
	        		}
	        	}.start();		        
			}
        	catch(Exception e)
        	{
        		Message message = new Message();
	    		message.what = 3;

	    		handler.sendMessage(message);
        	}
		}
		else if(jniCmd.matches("upgrade"))
		{
			//======== device search thread ========//
		 if(!MainActivity.thread_check)
		 {
			 Thread search_device = new Thread() 
			 {
			    public void run()
			    {
			    	while(MainActivity.stop_serach != true && PELVEDEX.GET_I2C_DEVICE != true && stop_search != true)
			    	{
			    		if(MainActivity.thread_check == true)
			    		{
			    			PELVEDEX.sleep(1000);
			    		}
			    		
			    		MainActivity.thread_check = true;

						checkAndSetUsbDevicePermission();
			    	}
			    }
			 };
			 search_device.start();
		 }
		 ShowLog.d("PELVEDEX","//////////////////// while while");
		 PELVEDEX.sleep(1000);
		
			// The path is used as given and is checked with File.exists before the upgrade
			// activity is started. A missing file shows a toast and ends Command.
			String fwName = inBundle.getString("hex");
			File fd = new File(fwName);

			if(!fd.exists()) 
			{
				ShowLog.d("PELVEDEX", String.format("hex file %s doesn't exist\n", fwName));
				Toast.makeText(Command.this, "Upgrade FW is not found", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				// CallShareLibrary is started as an activity, with the upgrade code and file path
				// in its extras. Unlike the sensortest and fre branches, this branch does not wait
				// for USB permission first.
				Intent intent = new Intent(Command.this, CallShareLibrary.class);
				
				Bundle bundle = new Bundle();
	            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_UPGRADE);
	            bundle.putString("FilePath", fwName);
	            intent.putExtras(bundle);
				startActivity(intent);
	            
				finish();
			}
		}
		else if(jniCmd.matches("fre"))
		{
			ShowLog.d("PELVEDEX","//////////////////// fre tool");
			//======== device search thread ========//
		 if(!MainActivity.thread_check)
		 {
			 Thread search_device = new Thread() 
			 {
			    public void run()
			    {
			    	while(MainActivity.stop_serach != true && PELVEDEX.GET_I2C_DEVICE != true && stop_search != true)
			    	{
			    		if(MainActivity.thread_check == true)
			    		{
			    			PELVEDEX.sleep(1000);
			    		}
			    		
			    		MainActivity.thread_check = true;

						checkAndSetUsbDevicePermission();
			    	}
			    }
			 };
			 search_device.start();
		 }
			
		 PELVEDEX.sleep(1000);
			if(PELVEDEX.GET_USB_DEVICE == true)
	    	{
				while(PELVEDEX.CONTROL_PERMISSION != true)
				{
					ShowLog.d("PELVEDEX","waiting open permission");
					PELVEDEX.sleep(1000);
				}
				
				// As in sensortest, no activity starts and Command stays open if the manager
				// reports no permission.
				if(PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE) == true)
	            {							
					Intent intent = new Intent(Command.this, CDCToolUSBFreActivity.class);
					
					Bundle bundle = new Bundle();

					// Each key is first put with a literal and then overwritten by the extra, read
					// through getString with a string default. For example, no StartFre extra
					// gives 30, and EndFre "90" gives 90. intent.putExtras copies the bundle's
					// entries as they stand, so the call after the last put is the one that
					// carries all three values.
					bundle.putInt("StartFre",30);
					bundle.putInt("StartFre",Integer.valueOf(inBundle.getString("StartFre", "30")));
					intent.putExtras(bundle);

					bundle.putInt("EndFre",120);
					bundle.putInt("EndFre",Integer.valueOf(inBundle.getString("EndFre", "120")));
					intent.putExtras(bundle);

					bundle.putInt("addvalue",5);
					bundle.putInt("addvalue",Integer.valueOf(inBundle.getString("addvalue", "5")));
					intent.putExtras(bundle);

		            ShowLog.d("PELVEDEX","//////////////////// fre tool StartFre " + bundle.getInt("StartFre"));
		            ShowLog.d("PELVEDEX","//////////////////// fre tool EndFre " + bundle.getInt("EndFre"));
		            ShowLog.d("PELVEDEX","//////////////////// fre tool addvalue " + bundle.getInt("addvalue"));
		           

					startActivity(intent);
					finish();
	            }
	    	}
			else
			{
				// On the I2C path the same three values are sent to CDCToolI2CFreActivity, with a
				// single putExtras after all puts that carries them all.
				Intent intent = new Intent(Command.this, CDCToolI2CFreActivity.class);
				
				Bundle bundle = new Bundle();

				bundle.putInt("StartFre",30);
				bundle.putInt("StartFre",Integer.valueOf(inBundle.getString("StartFre", "30")));
				intent.putExtras(bundle);

				bundle.putInt("EndFre",120);
				bundle.putInt("EndFre",Integer.valueOf(inBundle.getString("EndFre", "120")));
				intent.putExtras(bundle);

				bundle.putInt("addvalue",5);
				bundle.putInt("addvalue",Integer.valueOf(inBundle.getString("addvalue", "5")));
				

	            ShowLog.d("PELVEDEX","//////////////////// fre tool StartFre " + bundle.getInt("StartFre"));
	            ShowLog.d("PELVEDEX","//////////////////// fre tool EndFre " + bundle.getInt("EndFre"));
	            ShowLog.d("PELVEDEX","//////////////////// fre tool addvalue " + bundle.getInt("addvalue"));
	           
	            intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}

		}
		else if(jniCmd.matches("blmode"))
		{
			// The mode, reset and touch/test-mode branches below each start CallShareLibrary as an
			// activity with a single JavaCommand code, and none of them finish Command.
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_SET_BL_MODE);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("apmode"))
		{
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_SET_AP_MODE);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("opmode"))
		{
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_READ_OP_MODE);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("reset"))
		{
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_SOFTWARE_RESET);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("F500"))
		{
			// F500 and F501 map to APK_CMD_EN_TOUCH and APK_CMD_DIS_TOUCH. F201 and F200 map to
			// APK_CMD_EN_TESTMODE and APK_CMD_DIS_TESTMODE.
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_EN_TOUCH);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("F501"))
		{
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_DIS_TOUCH);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("F201"))
		{
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_EN_TESTMODE);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("F200"))
		{
			Intent intent = new Intent(Command.this, CallShareLibrary.class);							
			Bundle bundle = new Bundle();
            bundle.putInt("JavaCommand", PELVEDEX.APK_CMD_DIS_TESTMODE);
            intent.putExtras(bundle);
			startActivity(intent);
		}
		else if(jniCmd.matches("reg"))
		{
			// Unlike sendcommand, addr is parsed as decimal. For example, "16" gives 16, and the
			// command code becomes 0x1010. The 64-byte reply buffer is never read afterwards.
			int reg;
			byte [] cmd = new byte[64];
			String tmp = inBundle.getString("addr");
			
			reg = Integer.parseInt(tmp);
			reg += 0x1000;
			CallShareLibrary.exeCommand(reg, cmd, null);
			finish();
		}
		else
		{
			// Any unknown word is logged and Command closes without starting anything.
			ShowLog.d("PELVEDEX", String.format("invalid command (%s)\n", jniCmd));
			finish();
		}	

	}	
	
	/**
	 * Called on each pass of the search thread and by the receiver on attach. It scans the
	 * attached devices, and for each device with vendor id PELVEDEX.VID it fills the PELVEDEX USB
	 * fields and either marks permission or requests it. If several devices match, the last one
	 * iterated wins.
	 */
	public void checkAndSetUsbDevicePermission()
	{
	/* 1. read device  */		
		try
		{
			PELVEDEX.USB_MANAGER = (UsbManager)getSystemService(Context.USB_SERVICE);
			// The broadcast carries the same action string that mUsbReceiver's filter listens for,
			// so the user's answer reaches onReceive.
			PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.pelvedex.touchutility.USB_PERMISSION"), 0);

            HashMap<String, UsbDevice> deviceList = PELVEDEX.USB_MANAGER.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            
            while(deviceIterator.hasNext())
            {
            	UsbDevice device = deviceIterator.next();

            	if(device.getVendorId() == PELVEDEX.VID )
            	{
                	// Set as soon as a matching device is seen. This marks the current scan as a
                	// hit for the bookkeeping at the end of the method.
                	PELVEDEX.PID = device.getProductId();
                	MainActivity.current_serach = true;

                	PELVEDEX.GET_USB_DEVICE = true;

                	for(int i = 0; i < (device.getInterfaceCount()); i++)
                	{
                	}

                	// A device with no interfaces shows a toast and returns early. That skips the
                	// bookkeeping at the end, so current_serach and GET_USB_DEVICE stay true.
                	if(device.getInterfaceCount() == 0)
					{
                		// The search thread sets thread_check before calling here and has no
                		// Looper, so its toast is posted to the UI thread instead of being shown
                		// directly.
                		if(MainActivity.thread_check)
        				{
                			runOnUiThread(new Runnable()
                			{
                				public void run()
                				{
                					Toast.makeText(Command.this, "device.getInterfaceCount() = " + String.valueOf(device.getInterfaceCount()), Toast.LENGTH_LONG).show();
                				}
                			});
        				}
        				else
        				{
        					Toast.makeText(this, "device.getInterfaceCount() = " + String.valueOf(device.getInterfaceCount()), Toast.LENGTH_LONG).show();
        				}

                		return;
					}

                	// The read endpoint is always endpoint 0 of interface 0.
                	PELVEDEX.USB_INTERFACE0 = device.getInterface(0);
                	PELVEDEX.USB_ENDPOINT_READ = device.getInterface(0).getEndpoint(0);

                	// With one interface, writes use endpoint 1 of the same interface. With two,
                	// only USB_INTERFACE1 is set and USB_ENDPOINT_WRITE keeps whatever value it
                	// already had. Three or more interfaces match neither branch.
                	if(device.getInterfaceCount() == 1)
                	{
						PELVEDEX.USB_INTERFACE1 = null;
						PELVEDEX.USB_ENDPOINT_WRITE = device.getInterface(0).getEndpoint(1);
                	}
                	else if(device.getInterfaceCount() == 2)
                	{
						PELVEDEX.USB_INTERFACE1 = device.getInterface(1);
					}

                	// If permission is already held, the waits in onCreate end on their next
                	// check. Otherwise the system asks the user, and mUsbReceiver records the
                	// answer.
                	if(PELVEDEX.USB_MANAGER.hasPermission(device))
					{
						PELVEDEX.CONTROL_PERMISSION = true;
	                }
	                else
	                {
	                	PELVEDEX.USB_MANAGER.requestPermission(device, permissionIntent);
	                }

					// Stored last. The sensortest and fre branches pass this device to
					// hasPermission.
					PELVEDEX.USB_DEVICE = device;
            	}
            }
		}
		catch(Exception ex)
        {
			if(MainActivity.thread_check)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(Command.this, "device.getInterfaceCount() = " + ex.toString(), Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				Toast.makeText(this, "device.getInterfaceCount() = " + ex.toString(), Toast.LENGTH_LONG).show();
			}
        }
		
		// pre_serach keeps this scan's result. If no matching device was seen, GET_USB_DEVICE is
		// cleared, so an unplugged device drops out on the next pass. The current flag is then
		// reset for the next scan.
		MainActivity.pre_serach = MainActivity.current_serach;

        if(MainActivity.current_serach == false)
    	{
        	PELVEDEX.GET_USB_DEVICE = false;
    	}

        MainActivity.current_serach = false;
	}
	

	/**
	 * Worker-thread body of the getcdc branch. It opens the controller once and then writes cValue
	 * frames to a new CSV file, each frame as BG, D-D(BG), CDC-BG, Offset, Calculation and
	 * D-D(Calculation) sections. It reports through handler and always closes the controller,
	 * exits and finishes.
	 */
	void getCurrentCDCData()
	{
        int lastLen = 0;
        int methodNum = 0;
    	byte[] receivedata = new byte[256];

		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);

        if(CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null) == 0)
		{
            FileOutputStream fos = null;

            try
			{
				// The file is opened only when at least one frame is requested. With cValue 0 the
				// loop never runs and message 0 is sent straight away.
				if (cValue > 0)
			    {
			        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ssSSS");
			        Date date = new Date();
			        // A millisecond timestamp in the name gives runs started at different times
			        // separate files, opened in MODE_PRIVATE.
			        String entryFileName = "GetCurrentCDCData_ADB_" + dateFormat.format(date) + ".csv";
			        
			        fos = openFileOutput(entryFileName, Context.MODE_PRIVATE);  
			    }					
		        
		        String calData = "";
		        int count = 0;
			
		        while(count < cValue)
		        {
		        	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TEST_MODE_CONTROL_SPEC, receivedata, null);
		        	PELVEDEX.sleep(100);
		        	
		        	// Byte 0 of the reply is the calculation method, read as a signed byte.
		        	methodNum = receivedata[0];

		        	// New zeroed arrays for every frame, sized 128. y_ch and lastLen/2 must
		        	// therefore stay within 128 for the indexing below.
		        	int[][] tempB = new int[128][128];
		        	int[][] tempCB = new int[128][128];
		        	int tempO[] = new int[128];
		        	int[][] tempC = new int[128][128];

		        	lastLen = 0;
		        	// Each frame starts with its 1-based number, so the first frame's header line
		        	// is "1,".
		        	calData = String.valueOf(count + 1) + ",\n";
		        	
		        	// mode 0: no calculation mode reported by the device
		        	if(methodNum == 0)
		        	{
		        		Message message = new Message();
	    	    		message.what = 1;
	    	    		
	    	    		handler.sendMessage(message);
	    	    		break;
		        	}
		        	
		        	CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, receivedata, null);		        	
		        	// The resolution reply gives the x channel count in byte 4 and the y channel
		        	// count in byte 5.
		        	PELVEDEX.ptl.x_ch = PELVEDEX.ByteToInt(receivedata[4]);
					PELVEDEX.ptl.y_ch = PELVEDEX.ByteToInt(receivedata[5]);
					
	        		// Methods 1 to 3 read x_ch, x_ch+1 or x_ch+2 values, each two bytes wide. For
	        		// example, x_ch 30 with method 2 gives lastLen 62, which is 31 values per row.
	        		// Any other nonzero method leaves lastLen at 0, so every section has empty
	        		// rows. The same length is also written into receivedata[0].
	        		if(methodNum == 1)
		        	{
		        		receivedata[0] = (byte)((PELVEDEX.ptl.x_ch + 0) *2);
		        		lastLen = (PELVEDEX.ptl.x_ch + 0) *2;
		        		calData += "BG(Rx + " + 0 + "),\n";
		        	}
		        	else if(methodNum == 2)
		        	{
		        		receivedata[0] = (byte)((PELVEDEX.ptl.x_ch + 1) *2);
		        		lastLen = (PELVEDEX.ptl.x_ch + 1) *2;
		        		calData += "BG(Rx + " + 1 + "),\n";
		        	}
	        		else if(methodNum == 3)
	        		{
	        			receivedata[0] = (byte)((PELVEDEX.ptl.x_ch + 2) *2);
	        			lastLen = (PELVEDEX.ptl.x_ch + 2) *2;
	        			calData += "BG(Rx + " + 2 + "),\n";
	        		}
		        	
		        	int c = 0;
		        	int tmpLen = 0;
					        	
		        	for(int y = 0; y < PELVEDEX.ptl.y_ch; y++)
					{

						c=0;

						tmpLen = lastLen;

						// Each value joins a high and a low byte. ByteToInt values 1 and 44 give
						// 1*256+44 = 300.
						for(int i = 0; i < tmpLen; i+=2)
						{
							tempB[y][c++] = (PELVEDEX.ByteToInt(receivedata[i]) * 256 + PELVEDEX.ByteToInt(receivedata[i+1])); //Big Endian	
							calData += Integer.toString(PELVEDEX.ByteToInt(receivedata[i])*256+PELVEDEX.ByteToInt(receivedata[i+1])) + ",";
						}	

						calData += "\n";	
			    	}
					
					fos.write(calData.getBytes());
			        fos.flush();
					
					calData = "\nD-D(BG),\n";
		        	// Each entry is the second difference of a 2x2 block, a - b - c + d. Rows
		        	// 10,12 and 11,15 give 10-12-11+15 = 2. The section has y_ch-1 rows of
		        	// lastLen/2-1 entries.
		        	for(int i=0; i< PELVEDEX.ptl.y_ch-1; i++)
		        	{
		        		for(int j=0; j<lastLen/2-1; j++)
		        		{
		        			calData += Integer.toString(tempB[i][j] - tempB[i][j+1] - tempB[i+1][j] + tempB[i+1][j+1]) + ",";
		        		}
		        		
		        		calData += "\n";
		        	}
		        	
					fos.write(calData.getBytes());
			        fos.flush();
		        		        	
		        	calData = "\nCDC-BG,\n";
		        	for(int y = 0; y < PELVEDEX.ptl.y_ch; y++)
					{						
		        		// CDC-BG always reads x_ch values per row, whatever the method.
		        		receivedata[0] = (byte)((PELVEDEX.ptl.x_ch + 0)* 2);
										
						c=0;
						
						tmpLen = (PELVEDEX.ptl.x_ch + 0)* 2;
						
						for(int i = 0; i < tmpLen; i+=2)
						{
							tempCB[y][c++] = (PELVEDEX.ByteToInt(receivedata[i])*256+PELVEDEX.ByteToInt(receivedata[i+1])); //Big Endian
							calData += Integer.toString(PELVEDEX.ByteToInt(receivedata[i]) * 256 + PELVEDEX.ByteToInt(receivedata[i+1])) + ",";
						}
						
						calData += "\n";
					}
					
					fos.write(calData.getBytes());
			        fos.flush();
					
					calData = "\nOffset,\n";
					
					receivedata[0] = (byte)(PELVEDEX.ptl.y_ch*2);	 
		        	
		        	int offset_count = 0;
		        	// Reads one two-byte value per y row. When the high byte is negative as a
		        	// signed byte, subtracting 65536 yields the signed 16-bit value, so a combined
		        	// 65534 becomes -2.
		        	for(int i = 0; i < PELVEDEX.ptl.y_ch*2; i+=2)
		        	{
		        		if(Integer.parseInt(receivedata[i] + "") < 0)
		        		{
		        			tempO[offset_count++] = (PELVEDEX.ByteToInt(receivedata[i])*256+PELVEDEX.ByteToInt(receivedata[i+1])) - 65536;
		        			calData += Integer.toString((PELVEDEX.ByteToInt(receivedata[i])*256+PELVEDEX.ByteToInt(receivedata[i+1])) - 65536) + ",";		        			
		        		}
		        		else
		        		{
		        			tempO[offset_count++] = ((PELVEDEX.ByteToInt(receivedata[i])*256+PELVEDEX.ByteToInt(receivedata[i+1])));
		        			calData +=  Integer.toString(PELVEDEX.ByteToInt(receivedata[i])*256+PELVEDEX.ByteToInt(receivedata[i+1])) + ",";
		        		}
		        	}
		        	
		        	calData += "\n";
		        	
					fos.write(calData.getBytes());
			        fos.flush();
					
					calData = "\nCalculation,\n";
						 
		        	// Each entry is BG minus CDC-BG plus 8192 plus the row's offset, tempO[y].
		        	// Method 1 pairs column i with CDC-BG column i. Method 2 shifts to column i-1
		        	// after column 11. Method 3 shifts to i-1 for columns 12 to 23 and to i-2
		        	// beyond that, so for example method 3 at i = 24 uses tempCB[y][22].
		        	for(int y = 0; y < PELVEDEX.ptl.y_ch; y++)
					{						      
						int tempC_count = 0;
						
						for(int i = 0; i < lastLen/2; i++)
						{
							if(methodNum == 1)
				        	{
								calData += Integer.toString((tempB[y][i] - tempCB[y][i] + 8192 + tempO[y])) + ",";
								tempC[y][tempC_count++] = (tempB[y][i] - tempCB[y][i] + 8192 + tempO[y]);
				        	}
							else if(methodNum == 2)
							{
								if(i <= 11)
								{
									calData += Integer.toString((tempB[y][i] - tempCB[y][i] + 8192 + tempO[y])) + ",";
									tempC[y][tempC_count++] = (tempB[y][i] - tempCB[y][i] + 8192 + tempO[y]);
								}
								else
								{
									calData += Integer.toString((tempB[y][i] - tempCB[y][i-1] + 8192 + tempO[y])) + ",";
									tempC[y][tempC_count++] = (tempB[y][i] - tempCB[y][i-1] + 8192 + tempO[y]);
								}
							}
							else if(methodNum == 3)
							{
								if(i <= 11)
								{
									calData += Integer.toString((tempB[y][i] - tempCB[y][i] + 8192 + tempO[y])) + ",";
									tempC[y][tempC_count++] = (tempB[y][i] - tempCB[y][i] + 8192 + tempO[y]);
								}
								else if((11 < i)&&(i <= 23))
								{
									calData += Integer.toString((tempB[y][i] - tempCB[y][i-1] + 8192 + tempO[y])) + ",";
									tempC[y][tempC_count++] = (tempB[y][i] - tempCB[y][i-1] + 8192 + tempO[y]);
								}
								else
								{
									calData += Integer.toString((tempB[y][i] - tempCB[y][i-2] + 8192 + tempO[y])) + ",";
									tempC[y][tempC_count++] = (tempB[y][i] - tempCB[y][i-2] + 8192 + tempO[y]);
								}
							}
						}
						
						calData += "\n";	
					}
						        					
					fos.write(calData.getBytes());
			        fos.flush();
					
		        	calData = "\nD-D(Calculation),\n";
		        					        	
		        	// Same 2x2 second difference as D-D(BG), applied to the calculated values.
		        	for(int i = 0; i< PELVEDEX.ptl.y_ch-1; i++)
		        	{
		        		for(int j = 0; j < lastLen/2-1; j++)
		        		{
		        			calData += Integer.toString(tempC[i][j] - tempC[i][j+1] - tempC[i+1][j] + tempC[i+1][j+1]) + ",";
		        		}
		        		
		        		calData += "\n";
		        	}
		        	
		        	calData += "\n";
		        					
					fos.write(calData.getBytes());
			        fos.flush();
			        
					// Repeats the test-mode spec command after each frame's sections are written,
					// then waits 100 ms before the next frame.
					CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TEST_MODE_CONTROL_SPEC, receivedata, null);		
					
					PELVEDEX.sleep(100);
			        
			        Message message = new Message();
	    			message.what = 4;
			        
					handler.sendMessage(message);
					
			        count++;
		        }
		        
		        // Also reached after the method-0 break, so that case queues message 1 and then
		        // message 0.
		        Message message = new Message();
	    		message.what = 0;
	    		
	    		handler.sendMessage(message);
			}
            catch(Exception e)
            {
            	e.printStackTrace();
            	
            	Message message = new Message();
	    		message.what = 3;
	    		
	    		handler.sendMessage(message);
            }
    		finally
            {
    			if(fos != null)
                {
    				try
                    {
    					fos.flush();
    				    fos.close();
    					
                    }
    				catch(Exception e)
                    {
                    	e.printStackTrace();
                    }
                }       			
			}
        }
        else
        {	
        	
        	// A nonzero result from OPEN_CONTROLLER skips the capture entirely and reports through
        	// case 2.
        	Message message = new Message();
    		message.what = 2;
    		
    		handler.sendMessage(message);
        }
        
        // Runs after success, failure or a failed open, so every run closes the controller and
        // exits before Command finishes.
        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
        
        finish();
	}

	/**
	 * Only logs. mUsbReceiver and its thread are not touched here.
	 */
	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		
		ShowLog.d("PELVEDEX","Command onDestroy");
    }

}
