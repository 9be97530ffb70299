/*
 * Builds a form for a hex command, reply length, repeat count and delay, and runs each send on a
 * background thread that opens the touch controller through CallShareLibrary, disables its IRQ,
 * does the work and releases it again. Plain commands go out as comma-separated hex bytes and the
 * reply bytes are printed. FF dumps SRAM in 48-byte chunks, and FE reads flash one byte at a time
 * through outwrite, read_flash_data and inwrite. Requests and replies all pass through the static
 * receivedata buffer, while the output text builds up in ret and handler copies it to the box.
 * Every result also goes to two CSV record files opened in onCreate.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as its own Send listener; its instance fields are read and written both by the UI thread
 * and by the worker threads that onCreate and onClick start.
 */
public class DataTransmitActivity extends Activity implements android.view.View.OnClickListener {
	LinearLayout mainll = null;
	/**
	 * Plain sends only ever add to it, so message 1 shows the full history of sends; the SRAM and
	 * flash dumps reset it per chunk, so after a dump it starts again from empty.
	 */
	String ret = "";
	EditText ett,etrn,etrr,etrc,delay_etrr;
	
	/**
	 * These mirror the form fields for an intent-driven send and are read only by sendcmmond.
	 */
	String out_cmd = "";
	int out_read_bytes = 0;
	int out_repet = 0;
	int out_delay = 0;
	int out_use = 0;
	/**
	 * Chooses the branch: 1 for exactly FF or ff, 2 for FE or fe, 0 otherwise; mixed case such as
	 * Ff falls to 0 and goes out as a plain command byte.
	 */
	int read_sram = 0;
	/**
	 * Handshake for the dumps: the worker clears it before posting message 2 and spins until
	 * handleMessage sets it after appending, so ret is not cleared while the UI thread still reads
	 * it.
	 */
	boolean etrr_show = false;	
	/**
	 * Private internal record file and the external-storage copy, opened once in onCreate and
	 * closed in onDestroy; if opening fails the field stays null, and each later write throws into
	 * its own catch.
	 */
	FileOutputStream fos = null;
	FileOutputStream fos_sd = null;

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {		// the send of outuse=1 waits until the record files are open
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//add for not screen off
		// The native library must be loaded before any CallShareLibrary command runs; if it cannot
		// be found, the UnsatisfiedLinkError leaves onCreate.
		System.loadLibrary("pelvedex");
		
		mainll = new LinearLayout(this);
		mainll.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tvt = new TextView(this);
		tvt.setText("TP Command(hex) : ");
				
		ett = new EditText(this);
		ett.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		TextView tvr = new TextView(this);
		tvr.setText("Receive Byte Number : ");
		
		etrn = new EditText(this);
		etrn.setText("2");
		etrn.setInputType(InputType.TYPE_CLASS_NUMBER);
		etrn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});//set max length is 6.
		etrn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView tvc = new TextView(this);
		tvc.setText("Count : ");
		
		etrc = new EditText(this);
		etrc.setText("1");
		etrc.setInputType(InputType.TYPE_CLASS_NUMBER);
		etrc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});//set max length is 6.
		etrc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		
		TextView delay_t = new TextView(this);  
		delay_t.setText("delay time : ");  
		  
		delay_etrr = new EditText(this);  
		delay_etrr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));  
		delay_etrr.setText("0");  
		// No length filter here, so a number past the int range fails parseInt and the click ends
		// with the input error toast.
		delay_etrr.setInputType(InputType.TYPE_CLASS_NUMBER);  

		Button button = new Button(this);
		button.setText("Send");
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		button.setOnClickListener(this);
		
		ll.addView(tvt);
		ll.addView(ett);
		ll.addView(tvr);
		ll.addView(etrn);
		ll.addView(tvc);		
        ll.addView(etrc); 
        ll.addView(delay_t);  
        ll.addView(delay_etrr);
		ll.addView(button);		
		mainll.addView(ll);
		
		
		ScrollView sv = new ScrollView(this);
		etrr = new EditText(this);
		// Output only: the user cannot edit it, and its text changes only through handler.
		etrr.setEnabled(false);
		etrr.setVerticalScrollBarEnabled(true);
		sv.addView(etrr);
		mainll.addView(sv);
		
		setContentView(mainll);
		
		try{
		     // getExtras is null when the activity starts without extras; that
		     // NullPointerException, like a missing or non-numeric value, lands in the catch below
		     // before out_use is set, so nothing is sent automatically.
		     Bundle inBundle = getIntent().getExtras();
			 out_cmd = inBundle.getString("cmd");
			 if(out_cmd.equals("FF") || out_cmd.equals("ff")){
				 read_sram = 1;
			 }else if(out_cmd.equals("FE") || out_cmd.equals("fe")){	//FE command is for reading flash, other send data to firmware
				 read_sram = 2;
			 }else{
				 read_sram = 0;			//else command is for send data to firmware
			 }
			 ShowLog.d("PELVEDEX", "Enter Command: out_cmd " + out_cmd);
			 // Each extra is a decimal string, e.g. read_bytes "4" means four reply bytes are
			 // printed per send.
			 out_read_bytes = Integer.parseInt(inBundle.getString("read_bytes"));
			 ShowLog.d("PELVEDEX", "Enter Command: out_read_bytes " + out_read_bytes);
			 out_repet = Integer.parseInt(inBundle.getString("repet"));
			 ShowLog.d("PELVEDEX", "Enter Command: out_repet " + out_repet);
			 out_delay = Integer.parseInt(inBundle.getString("delay"));
			 ShowLog.d("PELVEDEX", "Enter Command: out_delay " + out_delay);
			 out_use = Integer.parseInt(inBundle.getString("outuse"));
			 ShowLog.d("PELVEDEX", "Enter Command: out_use " + out_use);
			 if(out_use == 1){			//if requested by the caller, send at once, or wait user click [Send]
				 new Thread(){
	            	public void run(){
						sendcmmond();
	            	}
	             }.start();
			 }
		     
		     }catch(Exception e){
		    	 e.printStackTrace();
		     }
		     try {			// create a file; SendCommand_Button_time.csv to record data that be received.
				// The name carries the time down to milliseconds, so each start of the activity
				// gets a fresh private file.
				fos = openFileOutput("SendCommand_Button_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ssSSS").format(new Date()) + ".csv", MODE_PRIVATE);
		    } catch (Exception e) {
				e.printStackTrace();
			}
		     
		     // mkdir creates a single level; if it fails, opening the file below throws and is
		     // only logged.
		     File path = Environment.getExternalStorageDirectory();
		     String path_PELVEDEX =path.getPath()+"/PELVEDEX";
		     File file = new File(path_PELVEDEX);
				   if (!file.exists()) {
			 		file.mkdir();
				}
			
			// The name has seconds only and the stream appends, so two starts within the same
			// second share one external file.
			String fileNameSd = path.getPath()+"/PELVEDEX/SendCommand_Button_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".csv";
			ShowLog.d("PELVEDEX", "record file name is: " + fileNameSd);
			try {		
				fos_sd = new FileOutputStream(fileNameSd, true);
			} catch (Exception e1) {
				ShowLog.d("PELVEDEX", "create record file err: ");
				e1.printStackTrace();
			}

	}

	@Override
	public void onClick(View v) {
			 // Each click starts a new thread; clicks made during a transfer wait on the instance
			 // lock and run in turn.
			 new Thread(){
             	 public void run(){ synchronized (DataTransmitActivity.this) {		// one send at a time: they share receivedata, ret and read_sram
					int len = 0;
					String receive_cmd = "";
					String[] receive_split;
					int delay_time = 0;
					int ret_start = 0;		// where this send's text starts in ret

					try {
						ShowLog.d("PELVEDEX", "sendcmd = " + ett.getText().toString());
						receive_cmd = ett.getText().toString();		//read packet command be enter.
						if(receive_cmd.equals("FF") || receive_cmd.equals("ff")){
							read_sram = 1;
						}else if(receive_cmd.equals("FE") || receive_cmd.equals("fe")){     /* FE command is for reading flash, other send data to firmware */
							read_sram = 2;
						}else{
							read_sram = 0;      /* else command is for send data to firmware */
						}

						// An empty or non-numeric delay throws here and ends the send with the
						// input error toast, before the controller is touched.
						delay_time = Integer.parseInt(delay_etrr.getText().toString());

						ShowLog.d("PELVEDEX", "receive_cmd = " + receive_cmd);
						// String.split drops trailing empty pieces, so "A1,02," gives two bytes;
						// an empty field gives one empty piece, which later fails the hex parse.
						receive_split = receive_cmd.split(",");		//receive value be closed by ",",split command by "," if there have multiple command to be enter.
						ShowLog.d("PELVEDEX", "22222222 receive_split.length = " + receive_split.length);

						for(int i=0; i<receive_split.length; i++) {
							ShowLog.d("PELVEDEX", "receive_split = " + receive_split[i]);		//echo each split command
						}
						len = Integer.parseInt(etrn.getText().toString());       /* reading byte will be read.*/

					}
					catch(Exception e)
					{
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(DataTransmitActivity.this, "input error", Toast.LENGTH_SHORT ).show();
							}
						});
						return;
					}
					try 
					{	

						// Opens the controller session; everything from here to the end of this
						// try is covered by the finally below.
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null);
						ShowLog.d("PELVEDEX", "len = " + len);

						// The IRQ stays disabled for the whole transfer and is enabled again only
						// at release.
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DISABLED_IRQ, null, null);
						PELVEDEX.sleep(10);
						
						if(read_sram == 0)      //send data to firmware.
						{	
							// Only this branch sets it; for the dumps it stays 0 and ret ends
							// empty, so the final record write adds nothing.
							ret_start = ret.length();
							// The count is parsed on every pass; 0 sends nothing, but the
							// controller is still opened and released.
							for(int count=0; count<Integer.parseInt(etrc.getText().toString()); count++) {
								// Request layout: [0] number of command bytes, [1..2] reply length
								// low byte first, then the bytes from index 3; "A1,02" with length
								// 258 gives 2, 0x02, 0x01, 0xA1, 0x02.
								receivedata[0] = (byte) (receive_split.length);
								receivedata[1] = (byte) (len);
								receivedata[2] = (byte) (len>>8);
								for(int i=0; i<receive_split.length; i++) {
									// Each piece is read as hex, and the byte cast keeps only its
									// low 8 bits, so "1FF" goes out as 0xFF.
									receivedata[i+3] = (byte) Integer.parseInt(receive_split[i], 16);		//parse ascii to hex command.
									ShowLog.d("PELVEDEX", "receive_split = " + receive_split[i]);				// show command o logcat
								}
								
								// The reply is read back from the start of receivedata, over the
								// request, which is why the loop rebuilds the request on every
								// pass.
								CallShareLibrary.exeCommand(8240L, receivedata, null);
								ret = ret + "Send Command, "  + receive_cmd;							//send command will show on EditText box
								if (len > 0) {
									ret = ret + "\nReceive Byte, ";
									// Integer.toHexString does not pad, so a byte 5 prints as 0x5.
									for (int i = 0; i < len; i++) {
										ret = ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[i])) + ", ";
									}
								}

								ret = ret + "\n\n";
								Message message = new Message();
								message.what = 1;
								// Message 1 makes the handler replace the box text with all of
								// ret; the worker does not wait for it.
								handler.sendMessage(message);		//send message to update EditText box
								
								ShowLog.d("PELVEDEX", "delay_time = " + delay_time);		//show user enter waiting time to logcat
								// The pause follows every send, the last one included.
								PELVEDEX.sleep(delay_time);		//wait between commands
								
							}
							
						}else if(read_sram == 1)        /* FF command is for read SRAM */
						{
							// Steps through 0, 48, ... 53232 (1110 chunks below 0xcfff); each
							// chunk sets its start address through outwrite, then asks for 48
							// bytes with command 8229.
							outwrite(0x181062, 0, 0);
							for(int sram_add=0;sram_add<0xcfff;sram_add+=48)	
							{
								
								ShowLog.d("PELVEDEX", "i = " + sram_add);			// debug , show address
								// Cleared per chunk so message 2 appends only this chunk's text.
								ret = "";
								outwrite(sram_add, 0, 0);		//set starting adress
								receivedata[1] = 48;				// byte be read
								CallShareLibrary.exeCommand(8229L, receivedata, null);		
								for(int j=0; j<48; j++)
								{

									// A line break every 16 bytes lays each chunk out as three
									// rows.
									if(j%16 == 0)
										ret = ret + "\n";
									ret = ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[j])) + ", ";
								}
								etrr_show = false;
								Message message = new Message();
								message.what = 2;
								handler.sendMessage(message);
	
								try {		//write to file 
									fos.write(ret.getBytes());
									fos_sd.write(ret.getBytes());
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// Without this wait the next chunk's reset of ret could run before
								// the UI thread has appended this one.
								while(etrr_show == false)           //wait until EditText box is updated, 1 millisecond each time.
								{
									PELVEDEX.sleep(1);
								}
								
							}
							
							// ret is empty here, so these writes add nothing; the finally flushes
							// both files.
							ret = "";		
							try {
									fos.write(ret.getBytes());
									fos_sd.write(ret.getBytes());
								} catch (Exception e) {
									e.printStackTrace();
								}
							finally{
								if (fos != null){
									try {
										fos.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (fos_sd != null){
									try {
										fos_sd.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}				
							// Six-byte request sent with the transfer command once the dump ends,
							// before the IRQ is enabled again.
							receivedata[0] = 4;
							receivedata[1] = 0;
							receivedata[2] = 0x1b;
							receivedata[3] = 0x62;
							receivedata[4] = 0x10;
							receivedata[5] = 0x18;
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);
									
						} 						
						else if(read_sram ==2){		//Read flash data.
							// Sets up flash read mode through register writes, then reads every
							// address from 0 to 0xE030 with read_flash_data.
							outwrite(0x181062, 0, 0);
							/* Read flash data	*/
							/* Write address to set flash read mode	*/
							outwrite(0x41000, 0xab, 1);

							outwrite(0x41004, 0x66aa5500, 4);
							outwrite(0x4100d, 0x00, 1);
							outwrite(0x4100b, 0x03, 1);
							outwrite(0x41009, 0x00, 2);
							for(int flash_add=0;flash_add<=0xE030;flash_add++)
							{
								// read_flash_data returns a whole register value; the byte cast
								// keeps its low byte.
								receivedata[0] =(byte) read_flash_data(flash_add);
								if(flash_add%16 == 0)
									ret = ret + "\n";
								ret = ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[0])) + ", ";
								// Multiples of 48 include address 0, so the first chunk is only
								// the byte at 0, then 1..48 and so on; the last boundary is
								// 0xE010, so the final chunk 0xE011..0xE030 holds 32 bytes.
								if(flash_add%48 == 0 || flash_add == 0xE030)		// the last, partial chunk too
								{		
									etrr_show = false;
									Message message = new Message();
									message.what = 2;
									handler.sendMessage(message);
									try {
											fos.write(ret.getBytes());
											fos_sd.write(ret.getBytes());
										} catch (Exception e) {
											e.printStackTrace();
										}							
								}
								// The wait and the reset come after the file write, which still
								// reads ret.
								if(flash_add%48 == 0 || flash_add == 0xE030)
								{
									while(etrr_show == false)
									{
										PELVEDEX.sleep(1);
									}
									ret ="";
								}
								
							}
							ret = "";		
							try {
									fos.write(ret.getBytes());
									fos_sd.write(ret.getBytes());
								} catch (Exception e) {
									e.printStackTrace();
								}
							finally{
								if (fos != null){
									try {
										fos.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (fos_sd != null){
									try {
										fos_sd.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}							
							receivedata[0] = 4;
							receivedata[1] = 0;
							receivedata[2] = 0x1b;
							receivedata[3] = 0x62;
							receivedata[4] = 0x10;
							receivedata[5] = 0x18;
							CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);

						}					
						// Release after a successful run; the finally block issues the same three
						// calls again.
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
						
						try {
								// Writes only what this send added: if ret held 120 characters
								// before and 200 after, the last 80 go to the files.
								fos.write(ret.substring(ret_start).getBytes());
								fos_sd.write(ret.substring(ret_start).getBytes());
							} catch (Exception e) {
								e.printStackTrace();
							}
						finally{
							if (fos != null){
								try {
									fos.flush();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (fos_sd != null){
								try {
									fos_sd.flush();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					catch(Exception e)
					{
						ShowLog.d("PELVEDEX", "Exception Exception = " + e.toString());
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(DataTransmitActivity.this, "exception " + e.toString(), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					}
					finally
					{
						// This finally belongs to the second try only, so an input error, which
						// returns before INIT, releases nothing.
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
						CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
						
					}
	       				  		
             	}}
             }.start();
	}
	
	/**
	 * Same steps as the click worker, but the values come from the launch extras, ret_start is
	 * taken for every mode, a pause of 5 comes before release, and the final record write covers
	 * mode 0 only.
	 */
	public synchronized void sendcmmond(){		// one send at a time, see onClick
		int len = 0;
		String receive_cmd = "";
		String[] receive_split;
		int ret_start = ret.length();		// where this send's text starts in ret
		
		try {

			ShowLog.d("PELVEDEX", "sendcmd = " + out_cmd);
			receive_cmd = out_cmd;
			ShowLog.d("PELVEDEX", "receive_cmd = " + receive_cmd);
			receive_split = receive_cmd.split(",");
			ShowLog.d("PELVEDEX", "22222222 receive_split.length = " + receive_split.length);

			for(int i=0; i<receive_split.length; i++) {
				ShowLog.d("PELVEDEX", "receive_split = " + receive_split[i]);
			}
			len = out_read_bytes;
            ShowLog.d("PELVEDEX", "len = " + len);

		}
		catch(Exception e)
		{
			Toast.makeText(DataTransmitActivity.this, "input error", Toast.LENGTH_SHORT ).show();
			return;
		}
		try 
		{	

			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null);

			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_DISABLED_IRQ, null, null);
			PELVEDEX.sleep(10);
			
			if(read_sram == 0)      //send data to firmware.
			{	
				// out_repet of 0 or less sends nothing.
				for(int count=0; count<out_repet; count++) {
					receivedata[0] = (byte) (receive_split.length);
					receivedata[1] = (byte) (len);
					receivedata[2] = (byte) (len>>8);
					for(int i=0; i<receive_split.length; i++) {
						receivedata[i+3] = (byte) Integer.parseInt(receive_split[i], 16);		//parse ascii to hex command.
						ShowLog.d("PELVEDEX", "count = " + count + "  receive_split = " + receive_split[i]);				// show command o logcat
					}
					
					CallShareLibrary.exeCommand(8240L, receivedata, null);
					ret = ret + "Send Command, "  + receive_cmd;							//send command will show on EditText box
					if (len > 0) {
						ret = ret + "\nReceive Byte, ";
						for (int i = 0; i < len; i++) {
							ret = ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[i])) + ", ";
						}
					}

					ret = ret + "\n\n";
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);		//send message to update EditText box
					
					ShowLog.d("PELVEDEX", "out_delay = " + out_delay);		//show user enter waiting time to logcat
					PELVEDEX.sleep(out_delay);		//wait between commands
					
				}
				
			}else if(read_sram == 1)        /* FF command is for read SRAM */
			{
				outwrite(0x181062, 0, 0);
				for(int sram_add=0;sram_add<0xcfff;sram_add+=48)	
				{
					
					ShowLog.d("PELVEDEX", "i = " + sram_add);			// debug , show address
					ret = "";
					outwrite(sram_add, 0, 0);		//set starting adress
					receivedata[1] = 48;				// byte be read
					CallShareLibrary.exeCommand(8229L, receivedata, null);		
					for(int j=0; j<48; j++)
					{

						if(j%16 == 0)
							ret = ret + "\n";
						ret = ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[j])) + ", ";
					}
					etrr_show = false;
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);

					try {		//write to file 
						fos.write(ret.getBytes());
						fos_sd.write(ret.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					while(etrr_show == false)           //wait until EditText box is updated, 1 millisecond each time.
					{
						PELVEDEX.sleep(1);
					}
					
				}
				
				ret = "";		
				try {
						fos.write(ret.getBytes());
						fos_sd.write(ret.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
				finally{
					if (fos != null){
						try {
							fos.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fos_sd != null){
						try {
							fos_sd.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}				
				receivedata[0] = 4;
				receivedata[1] = 0;
				receivedata[2] = 0x1b;
				receivedata[3] = 0x62;
				receivedata[4] = 0x10;
				receivedata[5] = 0x18;
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);
						
			} 						
			else if(read_sram ==2){		//Read flash data.
				outwrite(0x181062, 0, 0);
				/* Read flash data	*/
				/* Write address to set flash read mode	*/
				outwrite(0x41000, 0xab, 1);

				outwrite(0x41004, 0x66aa5500, 4);
				outwrite(0x4100d, 0x00, 1);
				outwrite(0x4100b, 0x03, 1);
				outwrite(0x41009, 0x00, 2);
				for(int flash_add=0;flash_add<=0xE030;flash_add++)
				{
					receivedata[0] =(byte) read_flash_data(flash_add);
					if(flash_add%16 == 0)
						ret = ret + "\n";
					ret = ret + "0x" + Integer.toHexString(PELVEDEX.ByteToInt(receivedata[0])) + ", ";
					if(flash_add%48 == 0 || flash_add == 0xE030)		// the last, partial chunk too
					{		
						etrr_show = false;
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
						try {
								fos.write(ret.getBytes());
								fos_sd.write(ret.getBytes());
							} catch (Exception e) {
								e.printStackTrace();
							}							
					}
					if(flash_add%48 == 0 || flash_add == 0xE030)
					{
						while(etrr_show == false)
						{
							PELVEDEX.sleep(1);
						}
						ret ="";
					}
					
				}
				ret = "";		
				try {
						fos.write(ret.getBytes());
						fos_sd.write(ret.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
				finally{
					if (fos != null){
						try {
							fos.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fos_sd != null){
						try {
							fos_sd.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}							
				receivedata[0] = 4;
				receivedata[1] = 0;
				receivedata[2] = 0x1b;
				receivedata[3] = 0x62;
				receivedata[4] = 0x10;
				receivedata[5] = 0x18;
				CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);

			}					
			// Short pause between the last transfer and re-enabling the IRQ.
			PELVEDEX.sleep(5);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_ENABLED_IRQ, null, null);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
			CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
			
			// The dumps already wrote their chunks as they went, so only plain sends are recorded
			// here.
			if(read_sram == 0)
			{
				try {
						fos.write(ret.substring(ret_start).getBytes());
						fos_sd.write(ret.substring(ret_start).getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
				finally{
					if (fos != null){
						try {
							fos.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fos_sd != null){
						try {
							fos_sd.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			ShowLog.d("PELVEDEX", "Exception Exception = " + e.toString());
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(DataTransmitActivity.this, "exception " + e.toString(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
    

	/**
	 * Static, so it needs no instance: byte 0 of the shared buffer is the mode flag, 1 here and 0
	 * in intoNormalMode, sent with command 4338, then driver polling is stopped, with 150 pauses
	 * between the steps.
	 */
	public static void intoTestMode() 
	{
		receivedata[0] = 1;
		CallShareLibrary.exeCommand(4338L, receivedata, null);
		PELVEDEX.sleep(150);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_STOP_DRIVER_POLLING, null, null);
		PELVEDEX.sleep(150);
	}

	/**
	 * Reverses intoTestMode: flag 0 through command 4338, then driver polling resumes; onDestroy
	 * calls it.
	 */
	public static void intoNormalMode() 
	{
		receivedata[0] = 0;
		CallShareLibrary.exeCommand(4338L, receivedata, null);
		PELVEDEX.sleep(150);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_START_DRIVER_POLLING, null, null);
		PELVEDEX.sleep(150);
	}

	/*
	 * Read address of flash
	 * */
	int read_flash_data(int addr)
	{
		// Reads one flash byte: writes the address command, polls the status register, then reads
		// the data register.
		int addr_temp = 0;
		int temp = 0;
		addr_temp = addr;
		// Address moved up one byte with 0x3B below it: address 0x12 gives 0x123B, 0xE030 gives
		// 0xE0303B, sent as a 4-byte write.
		temp = (addr_temp<<8|0x3B);
		outwrite(0x41000, temp, 4);
		outwrite(0x41004, 0x66aa5500, 4);
		// Up to 50 polls with a pause of 2 between them, ending as soon as bit 0 of 0x41011 reads
		// 0; if it never does, the loop simply runs out and the data register is read anyway.
		for(int i=0;i<50;i++)
		{
			if((inwrite(0x41011)&0x01) != 1)
			{
				break;
			}
			PELVEDEX.sleep(2);
		}
		int buf = 0;
		// Returns the whole 32-bit value; the caller keeps only the low byte.
		buf = inwrite(0x41012);
		return buf;
	}
    /*  out write driver command
     *  @addr: the writing address
     *  @data: the data to set adress
     *  @len:  the legnth of adress
     * return : always 0
     * */
	int outwrite(int addr, int data, int len)
	{
		// Layout: address as 3 bytes low first in [0..2], data as 4 bytes low first in [3..6],
		// width in [7]; outwrite(0x41004, 0x66aa5500, 4) gives 04 10 04 00 55 AA 66 04, and
		// address bits above 24 are dropped.
		int ret = 0;
		receivedata[0] = (byte) ((addr & 0xFF) >> 0);
		receivedata[1] = (byte) ((addr & 0xFF00) >> 8);
		receivedata[2] = (byte) ((addr & 0xFF0000) >> 16);

		receivedata[3] = (byte) ((data & 0xFF) >> 0);
		receivedata[4] = (byte) ((data & 0xFF00) >> 8);
		receivedata[5] = (byte) ((data & 0xFF0000) >> 16);
		// data & 0xFF000000 is negative when bit 31 is set and >> keeps the sign, but the byte
		// cast still keeps the right 8 bits.
		receivedata[6] = (byte) ((data & 0xFF000000) >> 24);
		receivedata[7] = (byte) (len);
		CallShareLibrary.exeCommand(8203L, receivedata, null);
		return ret;

	}
    /*  in write driver command
     *  @addr: the writing address
     * return : received 4 bytes data
     * */
	int inwrite(int addr)
	{
		// Sends the 3-byte address with command 8204 and builds the result from receivedata[0..3],
		// byte 0 lowest, the same slots the address went out in.
		receivedata[0] = (byte) ((addr & 0xFF) >> 0);
		receivedata[1] = (byte) ((addr & 0xFF00) >> 8);
		receivedata[2] = (byte) ((addr & 0xFF0000) >> 16);
		CallShareLibrary.exeCommand(8204L, receivedata, null);

		return (PELVEDEX.ByteToInt(receivedata[0]) + (PELVEDEX.ByteToInt(receivedata[1])<<8) + (PELVEDEX.ByteToInt(receivedata[2])<<16) + (PELVEDEX.ByteToInt(receivedata[3])<<24));
	}
	
	int inwrite_1byte(int addr)
	{
		// Same layout as inwrite but with command 8209; it still assembles four bytes.
		receivedata[0] = (byte) ((addr & 0xFF) >> 0);
		receivedata[1] = (byte) ((addr & 0xFF00) >> 8);
		receivedata[2] = (byte) ((addr & 0xFF0000) >> 16);
		CallShareLibrary.exeCommand(8209L, receivedata, null);

		return (PELVEDEX.ByteToInt(receivedata[0]) + (PELVEDEX.ByteToInt(receivedata[1])<<8) + (PELVEDEX.ByteToInt(receivedata[2])<<16) + (PELVEDEX.ByteToInt(receivedata[3])<<24));
	}
	
    
	/**
	 * One 3000-byte buffer shared by every instance and thread as both request and reply area;
	 * each helper overwrites its first bytes, so a caller must use a result before the next
	 * outwrite or inwrite.
	 */
	static byte[] receivedata = new byte[3000];
    /**
     * Built along with the activity on the main thread, so handleMessage runs there and may touch
     * the views; message 1 replaces the box text with all of ret, message 2 appends ret and
     * releases the worker's wait.
     */
    public Handler handler = new Handler() 
    {
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
				case 1:	
					etrr.setText(ret);   	
					mainll.invalidate();
					break;
				case 2:
					etrr.append(ret);
					ShowLog.d("PELVEDEX", "etrr.getSelectionEnd() =  "+etrr.getSelectionEnd());
					// Moves the cursor to the end of the appended text.
					etrr.setSelection(etrr.getSelectionEnd());
					mainll.invalidate();
					// Set only after the append, the point from which the worker may clear ret.
					etrr_show = true;
					break;
					
			}
			super.handleMessage(msg);
		}
    };
	
	@Override
	public void finish() {
		super.finish();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Puts the controller back into normal mode with driver polling before ending the session
        // and closing the record files.
        intoNormalMode();
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CLOSE_CONTROLLER, null, null);
		CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_EXIT, null, null);
		try {		// the record files take every send of the screen
			fos.close();
			fos_sd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
}
