/*
 * Runs one controller command, picked by an int extra on the launching intent, and shows the
 * outcome in a title, a content text and a button that closes the activity. onCreate opens the
 * device through PELVEDEX, selects the I2C or USB interface and then dispatches. Most commands
 * finish inside onCreate. A firmware upgrade instead hands the file name to native code, and a
 * Timer then posts to eventHandler every 300 ms so the status is read and the UI updated on the
 * main thread. The static upgrade flags let each final result be handled once, and both final
 * paths record the outcome and close the device.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that runs one native touch-controller command, picked by the "JavaCommand" int extra,
 * and shows its result. The natives below are the library pelvedex's, loaded with the class.
 */
public class CallShareLibrary extends Activity implements View.OnClickListener {
	static { System.loadLibrary("pelvedex"); }
	public static native String getLastSensorTestLogPath();
	public static native int exeDaemonMain(String[] argv);
	public static native pelvedex_info getPanelInfor();
	/**
	 * Runs one numbered controller command: ReceivedData carries input bytes and receives output
	 * bytes. The returned long is read as a status, where negative values are the error codes
	 * listed in showErrMsg.
	 */
	public static native long exeCommand(long CommandNumber, byte []ReceivedData, String ParameterPath);
		
	/**
	 * Holder for the panel details returned by getPanelInfor; it has no behaviour of its own.
	 */
	public static class pelvedex_info 
	{
		public int   protocol;
		public byte   	 protocol_flag;
		public byte   	 ic_num;
		public String    ic_name;
		public byte [] 	 mode;
		public byte [] 	 fw_ver;
		public byte [] 	 core_ver;
		public String 	 module_name;
		public short 	 x_ch;
		public short 	 y_ch;
		public short 	 x_resolution;
		public short 	 y_resolution;
		public int []	 ap_crc;
	}
	
	/**
	 * Static, so it keeps the panel details from the latest GetPanelInfor call until the next one
	 * replaces them.
	 */
	public static pelvedex_info info;
    private static byte [] receivedata = new byte[256]; 
    private   TextView textTitle,textContent;
    private   Button btnDefault;
    private   Bundle bundle;
    private int times;
    private int  iUpgrade_Times;
    /**
     * Static, so these flags outlive a single activity instance; the upgrade case in onCreate
     * resets both before each upgrade.
     */
    private  static Boolean upgrade_fail_flag =false;
    private  static Boolean powerbar_tirgger =false;
    private  static Boolean upgrade_success_flag =false;
    
    private  int TRIGGER_MAX_X;
    private  int TRIGGER_MAX_Y;
    private  int TRIGGER_MIN_X;
    private  int TRIGGER_MIN_Y;
    private  int MAX_X;
    private  int MAX_Y;
    private  int MIN_X;
    private  int MIN_Y;
    private  int timerCount;
	/**
	 * Message code shared by timerTaskUpgradeFirmware and eventHandler.
	 */
	private final int EVENT_HANDLER_UPGRADE_FIRMWARE_TIMER = 2; 
	private final int UPGRADE_START = 0;
	private final int UPGRADE_FAIL = 1;
	private final int UPGRADE_SUCCESS = 2;
    private final int CHKTIMES         = 10;
    public static final int PTL_V3      =  3;
    public static final int PTL_V6      =  6;

	private int fail_pos[][] = new int[4][2];
    private byte [] protocolVersion = new byte[2];
    
    private ProgressDialog progressDialog;
    
    /**
     * One Timer per activity drives the upgrade poll; onDestroy cancels it.
     */
    private  Timer  timer    = new Timer();
    
    private String hexLoc = "";   
    
    
    /**
     * Runs on the Timer's own thread, so it only posts a message; the status read and the view
     * changes happen in eventHandler on the main thread.
     */
    private TimerTask timerTaskUpgradeFirmware = new TimerTask(){
		public void run() {
			Message message = new Message();
	      	message.what = EVENT_HANDLER_UPGRADE_FIRMWARE_TIMER;
	      	eventHandler.sendMessage(message);
		}
	};	
	
	/**
	 * Runs the daemon's PanelInfor action with output to /sdcard, then loads the panel details
	 * into info. argv[2] stays empty unless a USB device is present, when it becomes
	 * --interface=usb. InitDevice precedes the daemon call and CloseDevice follows the read. The
	 * daemon's exit code is returned; info is not checked.
	 */
	public static int GetPanelInfor()
	{
		String argv[] = 
		{
			"PanelInfor",
			"--output-dir=/sdcard",
			"",
			"--force"
		};
		PELVEDEX.InitDevice();
		ShowLog.d("PELVEDEX", "String[] size" + argv.length);
		if(PELVEDEX.GET_USB_DEVICE==true)
			argv[2] = String.format("--interface=usb");
		
		int error = exeDaemonMain(argv);
		for(int i=0; i<argv.length; i++)
			ShowLog.d("PELVEDEX", "argv["+i+"]="+argv[i].toString());
		
		info = getPanelInfor();
		PELVEDEX.CloseDevice();
		return error;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsharelibrary);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int init_status=0;
        // Loads iUpgrade_Times from preferences before any command runs.
        getPrefs();
        System.loadLibrary("pelvedex");

        textTitle   =(TextView)findViewById(R.id.CallShareLibraryTextTitle);
        textContent =(TextView)findViewById(R.id.CallShareLibraryTextContent);
        btnDefault  =(Button)findViewById(R.id.CallShareLibraryBtnDefault);
        btnDefault.setOnClickListener(this);
        btnDefault.setVisibility(View.GONE);
        progressDialog=new ProgressDialog(this);
        
        bundle=this.getIntent().getExtras();
           
        // A non-zero init result means the device did not open, so only the OK button appears and
        // no command is dispatched.
        init_status=PELVEDEX.InitDevice();
        if(init_status!=0)
        {
        	btnDefault.setVisibility(View.VISIBLE);
        }
        else
        {
        	// Small payload buffer whose first byte carries the interface number; the upgrade case
        	// passes the same array again.
        	byte[] i2c_speed = new byte[2];
        	
        	if( PELVEDEX.GET_USB_DEVICE==false)
            {
                // I2C is selected only when the native open returns 0; otherwise no interface
                // command is sent and the permission flags keep their earlier values.
                if(exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null)==0)
                {
                    ShowLog.d("PELVEDEX", "PELVEDEX.CONTROL_PERMISSION = true");
                    PELVEDEX.Interface = 1;
                    i2c_speed[0] = (byte)PELVEDEX.Interface;
                    exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHANGE_ACTIVE_INTERFACE, i2c_speed, null);
                    PELVEDEX.CONTROL_PERMISSION = true;
                    PELVEDEX.GET_I2C_DEVICE = true;
                    ShowLog.d("PELVEDEX", "Init Interface I2C");
                }
            }
        	else
            {
                // With USB present, interface 2 is selected without an open command.
                PELVEDEX.Interface = 2;
                i2c_speed[0] = (byte)PELVEDEX.Interface;
                exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHANGE_ACTIVE_INTERFACE, i2c_speed, null);
                ShowLog.d("PELVEDEX", "Init Interface USB"); 
            }

	        // A missing extra makes getInt return 0, and bundle must be non-null here.
	        switch(bundle.getInt("JavaCommand"))
	        {
	        	case PELVEDEX.APK_CMD_UPGRADE:
	        		ShowLog.d("PELVEDEX","update start");
	        		// i2c_speed still holds the interface number, so that byte is what
	        		// SET_PRINT_LEVEL receives.
	        		exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_PRINT_LEVEL,i2c_speed, null);
	                // Reset so the result of an earlier upgrade does not suppress handling of this
	                // one in eventHandler.
	                upgrade_fail_flag = false;
	                upgrade_success_flag = false;
	                hexLoc = bundle.getString("FilePath");
	                ShowLog.d("PELVEDEX","PELVEDEX.APK_CMD_UPGRADE:"+hexLoc);
	                
	                upgrade(hexLoc);
	            break;
	            case PELVEDEX.APK_CMD_SOFTWARE_RESET:
	            	software_reset();
	            break;	
	        
		        // These commands need no action here, so the screen keeps its layout defaults.
		        case PELVEDEX.APK_CMD_INFORMATION:
		        case PELVEDEX.APK_CMD_PANEL_TEST_FAILED:
		    		break;
		    		
		        case PELVEDEX.APK_CMD_PANEL_TEST_PASS:
		    		textTitle.setTextColor(Color.CYAN);
		    		textTitle.setTextSize(70);
		    		textTitle.setText("Touch Panel Test");
		    		textContent.setTextColor(Color.GREEN);
		    		textContent.setTextSize(100);
		    		textContent.setText("PASS");
		    		btnDefault.setTextSize(70);
		    		btnDefault.getLayoutParams().width = 200;
		    		btnDefault.setText("OK");
		    		btnDefault.setVisibility(View.VISIBLE);
		    		break;
		    		
		        case PELVEDEX.APK_CMD_READ_OP_MODE:
		        {
		        	String read_op_mode_result = readOpMode();
		        	
		        	textTitle.setTextColor(Color.CYAN);
		    		textTitle.setText("Operation Mode Result");
		    		textContent.setTextColor(Color.YELLOW);
		    		textContent.setText(read_op_mode_result);
		    		btnDefault.setText("OK");
		    		btnDefault.setVisibility(View.VISIBLE);
		    		ShowLog.d("PELVEDEX", String.format(read_op_mode_result));
		    		break;
		        }
		    		
			        case PELVEDEX.APK_CMD_SET_BL_MODE:
					{
						// Sends 0x10C2 with a zeroed four-byte buffer, then reads the mode back so
						// the screen shows the mode in effect afterwards.
						exeCommand(0x10C2, new byte[4], null);
						String bl_mode_result = readOpMode();
						
						textTitle.setTextColor(Color.CYAN);
			    		textTitle.setText("Operation Mode Result");
			    		textContent.setTextColor(Color.YELLOW);
			    		textContent.setText(bl_mode_result);
			    		btnDefault.setText("OK");
			    		btnDefault.setVisibility(View.VISIBLE);
			    		// close the page automatically after 10 seconds
			    		new CountDownTimer(10000,1000) {
			    			// Shows whole seconds left by integer division; for example, 4300 ms
			    			// left shows "OK (4)".
			    			public void onTick(long millisUntilFinished) {
			    				btnDefault.setText("OK ("+millisUntilFinished/1000+")");
			    			}
			    			public void onFinish() {
			    				finish();
			    			}
			    		}.start();
			    		break;
					}
		    		
		        	case PELVEDEX.APK_CMD_SET_AP_MODE:
	            	{
	            		// Same pattern as the bootloader case with 0x10C1, but the page stays open
	            		// until OK is pressed.
	            		exeCommand(0x10C1, new byte[4], null);
	            		String ap_mode_result = readOpMode();
	            		
	            		textTitle.setTextColor(Color.CYAN);
			    		textTitle.setText("Operation Mode Result");
			    		textContent.setTextColor(Color.YELLOW);
			    		textContent.setText(ap_mode_result);
			    		btnDefault.setText("OK");
			    		btnDefault.setVisibility(View.VISIBLE);
	            		break;
	            	}
	            	
	            	case PELVEDEX.APK_CMD_EN_TESTMODE:
		    		ShowLog.d("PELVEDEX",String.format("Enable test mode(F2)\n"));
		    		PELVEDEX.intoTestMode();
		            break;
		    	case PELVEDEX.APK_CMD_DIS_TESTMODE:
		    		ShowLog.d("PELVEDEX",String.format("Disable test mode(F2)\n"));
		    		PELVEDEX.intoNormalMode();
		            break;
		    		
		    	// Any command value without a case lands here and shows only the error title and
		    	// OK.
		    	default:
		    		textTitle.setTextColor(Color.RED);
		    		textTitle.setText("Invalid command");
		    		btnDefault.setText("OK");
		    		btnDefault.setVisibility(View.VISIBLE);
		    		break;
	        }
        }
    }
    

    /** Reads the operating mode (opcode 0xC0) as InformationActivity shows it. */
    static String readOpMode()
    {
    	// Only the first of the four bytes is shown, as two hex digits; for example, a byte of 1
    	// gives "Mode : 0x01".
    	byte[] mode = new byte[4];
    	exeCommand(0x10C0, mode, null);
    	return String.format("Mode : 0x%02X", mode[0]);
    }

    /**
     * Starts a firmware upgrade and returns at once. The native side gets the name's length, then
     * its bytes, and one status read seeds the progress bar. The 300 ms timer continues the
     * polling in eventHandler. PELVEDEX.UPGRADING stays true until the handler sees success or
     * failure.
     */
    private void upgrade(String fileName) {
    	// The length sent below counts chars, so it equals this byte count when every char of the
    	// path encodes to one byte.
    	byte [] Parameter=fileName.getBytes();
    	byte [] ReceivedData=new byte[32];
        PELVEDEX.UPGRADING = true;
        ShowLog.d("PELVEDEX", String.format("CallShareLibrary PELVEDEX.UPGRADING="+Boolean.toString(PELVEDEX.UPGRADING)));
        
        textTitle.setTextColor(Color.GREEN);
        textTitle.setText("Upgrade firmware...");

    
		progressDialog.setTitle("Upgrade firmware...");
		
		progressDialog.setMessage("File:\n" + fileName);
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMax(100);
					progressDialog.incrementProgressBy(0);
					progressDialog.setCancelable(false);
					progressDialog.show();
		// Length goes as two bytes, low then high; for a 300-char path, (byte)300 is 44 and
		// 300/256 is 1.
		ReceivedData[0]=(byte)fileName.length();
    	ReceivedData[1]=(byte)(fileName.length()/256);
    	//Send File Location
		exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_UPGRADE_FILE_LENGTH, ReceivedData, null);
		//upgrade
        exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SET_UPGRADE_FILE_NAME, Parameter, null);
        //Get upgrade progress 
        exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_UPGRADE_STATUS, ReceivedData, null);
      	
    	// The bar starts at 0, so adding the first status byte makes it show that reported value.
    	progressDialog.incrementProgressBy(ReceivedData[0]);
		// First poll after 300 ms, then every 300 ms. Scheduling the same TimerTask a second time
		// throws, so one activity can start only one upgrade.
		timer.schedule(timerTaskUpgradeFirmware, 300,300);
    }
    
    /**
     * Issues the reset, sets fixed result text without reading the command's return value, then
     * blocks the calling UI thread for one second through PELVEDEX.sleep.
     */
    private void software_reset() {
    	exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_SOFTWARE_RESET, null, null);
    	btnDefault.setVisibility(View.VISIBLE);
		textTitle.setTextColor(Color.CYAN);
		textTitle.setText("Software Reset");
		textContent.setTextColor(Color.YELLOW);
		textContent.setText("Success");	
		PELVEDEX.sleep(1000);
    }
    
    /**
     * Turns the native negative status codes -1 to -14 into text; any other value, including 0 and
     * positives, shows Unknown error.
     */
    private void showErrMsg(int err) {
    	textContent.setTextColor(Color.RED);
    	switch (err) {
    		case -14:
    			textContent.setText("Error Information:\nSystem busy");
    			break;
    		case -13:
    			textContent.setText("Error Information:\nHex file error");
    			break;
    		case -12:
    			textContent.setText("Error Information:\nChksum error");
    			break;
    		case -11:
    			textContent.setText("Error Information:\nWrite data to I2C failed");
    			break;
    		case -10:
    			textContent.setText("Error Information:\nInvalid HEX format");
    			break;
    		case -9:
    			textContent.setText("Error Information:\nChange OP mode failed");
    			break;
    		case -8:
    			textContent.setText("Error Information:\nAllocate memory failed");
    			break;
    		case -7:
    			textContent.setText("Error Information:\nProvide invalid java command");
    			break;
    		case -6:
    			textContent.setText("Error Information:\nProvide invalid parameter");
    			break;
    		case -5:
    			textContent.setText("Error Information:\nClose I2C device failed");
    			break;
    		case -4:
    			textContent.setText("Error Information:\nDo IOCTL command failed");
    			break;
    		case -3:
    			textContent.setText("Error Information:\nWrite data to I2C device failed");
    			break;
    		case -2:
    			textContent.setText("Error Information:\nRead data from I2C device failed");
    			break;
    		case -1:
    			textContent.setText("Error Information:\nOpen I2C device failed");
    			break;
    		default:
    			textContent.setText("Error Information:\nUnknown error");
    			break;
    	}
    }

    @Override
	public void onClick(View v) {
    	finish();
	}
	
    /**
     * Handles each timer tick on the main thread by reading the upgrade status into a one-byte
     * buffer. A negative return means failure, zero means completion, and a positive return means
     * the upgrade is still running, with progress[0] as the bar value. The static flags stop the
     * failure or success branch from repeating on later ticks.
     */
    private Handler eventHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
	    	byte [] progress=new byte[1];
	    	
	    	switch (msg.what) {                   
	            case EVENT_HANDLER_UPGRADE_FIRMWARE_TIMER:  
	            	int ret = (int)exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_UPGRADE_STATUS, progress, null);
	            	ShowLog.d("PELVEDEX", String.format("================= Upgrade progress %d, ret=%d\n", progress[0],ret));
	            		if ((ret < 0)){
	            			if(!upgrade_fail_flag) {
	        	        		ShowLog.d("PELVEDEX", String.format("Upgrade Failed: Upgrade progress %d\n", progress[0]));
	            				textTitle.setTextColor(Color.RED);
	            				textTitle.setText("Upgrade firmware failed!");
	    	            	    showErrMsg(ret);
	    	            	    progressDialog.dismiss();
	    	            	    btnDefault.setVisibility(View.VISIBLE);
	    	            	    upgrade_fail_flag = true;
	    	            	    
	    	            	    // Status 1 records a failed upgrade in the history file.
	    	            	    save_firmware_upgrade_status(1);
	    	            	    
	    	            	    PELVEDEX.UPGRADING = false;
	    	            	    PELVEDEX.CloseDevice();
		            		}
	        	      }
	            		else if (ret == 0){

	    	            		if(!upgrade_success_flag) {
		        	            		ShowLog.d("PELVEDEX","update end");
		        								            	    
					            	    textTitle.setTextColor(Color.GREEN);
					            	    textTitle.setText("Upgrade firmware completed !");
					            	    
					            	    progressDialog.dismiss();
					            	    btnDefault.setVisibility(View.VISIBLE);
					            	    
					            	    upgrade_success_flag = true;
					            	    
					            	    // Status 2 records success.
					            	    save_firmware_upgrade_status(2);
					            	 
					            	// Stops further ticks; the Timer object itself lasts until
					            	// onDestroy.
					            	timerTaskUpgradeFirmware.cancel();
					            	
					            	
					            	PELVEDEX.UPGRADING = false;
					            	PELVEDEX.CloseDevice();
					            
	    	            		}
	            		}
	            		else{
	            			// The byte is used directly as a value against the bar maximum of 100.
	            			progressDialog.setProgress(progress[0]);
	            		}
	            	break;
	          
	                   
	    }
		
		super.handleMessage(msg);
		}
    };
    
    /**
     * Restarts driver polling, then rewrites the private file Upgrade_History.txt, which
     * MODE_PRIVATE truncates. Status 1 writes failure lines, 2 writes Success, and any other value
     * leaves the file empty. I/O errors are printed and swallowed.
     */
    public void save_firmware_upgrade_status(int status){
    	try
    	{
    		exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_START_DRIVER_POLLING, null, null);
    		FileOutputStream fos = openFileOutput("Upgrade_History.txt",Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			
			Date now = new Date();
			switch (status){
        		case 1:			        			
        			osw.write("Fail\n\n");    
        		
        			osw.append("Fail\n\n");
        		
        		break;
        		case 2:
        			osw.write("Success\n\n");
        			
        		break;
        	}
		osw.close();
		fos.close();
    	}
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
    }
    
    
    /**
     * Stores iUpgrade_Times under Upgrade_Times in the PELVEDEX_PARMETERS preferences; commit
     * writes synchronously.
     */
    void setPrefs()
    {
    	SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS", 0);
    	SharedPreferences.Editor ed = pref.edit();
    	ed.putInt("Upgrade_Times", iUpgrade_Times);
    	
    	
    	ed.commit();
    }
    
    public void getPrefs()
    {
    	SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS", 0);
    	// Defaults to 0 when the key has never been saved.
    	iUpgrade_Times = pref.getInt("Upgrade_Times", 0);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops upgrade polls from posting after the activity is destroyed.
        timer.cancel();
        PELVEDEX.CloseDevice();
    }

}
