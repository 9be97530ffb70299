/*
 * Drives a touch controller through a shared native library to dump one snapshot of noise-related
 * debug data into a CSV file. onCreate opens the controller and reads its kernel version, channel
 * counts and protocol bytes. If any check fails, it ends the activity through the handler;
 * otherwise it opens the output file and starts a capture thread. That thread waits until
 * onTouchEvent sets receiveTouchevent, then calls getDebugData for four data codes, each appending
 * one CSV row per y channel to recordData. It writes recordData once and asks the handler to
 * finish; the static buffers and PELVEDEX.ptl channel counts are the state shared along the way.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Captures one frame each of four debug data types from the touch IC after the first touch on
 * screen, and appends them as CSV rows to a timestamped file under PELVEDEX on external storage.
 */
public class GetNoiseDataActivity extends Activity {

    /**
     * Static, so all instances share it; it is reused for commands, status replies and each
     * assembled row, so every call overwrites what the previous one left.
     */
    static byte[] receivedata = new byte[128];
    /**
     * Holds each chunk of channel values: byte 0 carries the requested length including two header
     * bytes, and the values start at index 2.
     */
    static byte[] receivedata_again = new byte[128];
    Thread thread;
    /**
     * Message codes for the handler; every one of them finishes the activity, and SYSTEMBUSY also
     * shows a toast first.
     */
    final int STOPACTIVITY = 0;
    final int SYSTEMBUSY = 1;
    final int STOPTHREAD = 2;
    /**
     * Largest transfer length including the two header bytes, so at most 30 channel values come
     * back per request.
     */
    final int newMaxSize = 32;
    int protocol_0 = 0;
    int protocol_1 = 0;
    int ictype = 0;
    /**
     * Set to 13 or 23 by matching ictype against the two lists below; any other value stops the
     * activity.
     */
    int IC = 0;
    int[] ictypeS23 = {0x0322, 0x0321};
    int[] ictypeS13 = {0x0500, 0x0501, 0x0511, 0x0512, 0x0513, 0x0514, 0x0581, 0x05C2, 0x05C3};
    /**
     * Set by onTouchEvent on the UI thread and polled by the capture thread, so capture begins
     * only after the first touch.
     */
    boolean receiveTouchevent = false;
    /**
     * Accumulates all CSV text in memory; it reaches fos in a single write after the four
     * captures.
     */
    String recordData = "";
    FileOutputStream fos = null;
    String fileName = "";

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_INIT, null, null); // init share library
        // A nonzero result means the controller could not be opened; finishing goes through the
        // handler, and the return skips the rest of setup.
        if (CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_OPEN_CONTROLLER, null, null) != 0) { // check share library control permession
            Toast.makeText(getApplicationContext(), "No control permession!", Toast.LENGTH_LONG).show();
            Message message = new Message();
            message.what = STOPACTIVITY;
            handler.sendMessage(message);
            return;
        }

        PELVEDEX.sleep(100);
        int tryTestmode = 0;
        while (tryTestmode++ < 3) {
            if (tryTestmode == 3) {
                Toast.makeText(getApplicationContext(), "Can't into test mode\n", Toast.LENGTH_LONG).show();
                Message message = new Message();
                message.what = STOPACTIVITY;
                handler.sendMessage(message);
                return;
            }
            break;
        }

        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_KERNEL_VERSION, receivedata, null); // get kernel version
        ShowLog.d("PELVEDEX","ic type(kernel version) = " +PELVEDEX.ByteToInt(receivedata[0]) + "."+ PELVEDEX.ByteToInt(receivedata[1]));
        // Combines the two bytes big-endian: bytes 0x05 and 0x11 give 0x0511, which is in
        // ictypeS13 and sets IC to 13, while 0x03 and 0x22 give 0x0322 and IC 23.
        ictype = (PELVEDEX.ByteToInt(receivedata[0])<<8) + PELVEDEX.ByteToInt(receivedata[1]);
        // check kenerl version
        for (int i = 0; i < ictypeS23.length; i++) {
            if (ictype == ictypeS23[i]) {
                IC = 23;
                break;
            }
        }

        for (int i = 0; i < ictypeS13.length; i++) {
            if (ictype == ictypeS13[i]) {
                IC = 13;
                break;
            }
        }
        if (13 == IC || 23 == IC) {
        } else {
            // The toast prints the raw signed bytes, so values above 0x7F appear negative here.
            Toast.makeText(getApplicationContext(), "Error!\n get kenerl version is:\n" + receivedata[0] + "." + receivedata[1], Toast.LENGTH_LONG).show();
            Message message = new Message();
            message.what = STOPACTIVITY;
            handler.sendMessage(message);
            return;
        }

        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_RESOLUTION, receivedata, null);

        // Channel counts come from bytes 4 and 5 of the resolution reply and go into the shared
        // PELVEDEX.ptl, which getDebugData reads to size each row; 0xFF in either is treated as a
        // failed read.
        PELVEDEX.ptl.x_ch = PELVEDEX.ByteToInt(receivedata[4]);
        PELVEDEX.ptl.y_ch = PELVEDEX.ByteToInt(receivedata[5]);

        if (PELVEDEX.ptl.x_ch == 0xff || PELVEDEX.ptl.y_ch == 0xff) {
            Toast.makeText(getApplicationContext(), "xch or ych get value is 255", Toast.LENGTH_LONG).show();
            Message message = new Message();
            message.what = STOPACTIVITY;
            handler.sendMessage(message);
            return;
        }

        CallShareLibrary.exeCommand(0x1042, receivedata, null);
        protocol_0 = PELVEDEX.ByteToInt(receivedata[0]);
        protocol_1 = PELVEDEX.ByteToInt(receivedata[1]);
        // Passes only when protocol_0 is 2 or 3 and protocol_1 is not 255, because otherwise the
        // two inner clauses would need protocol_1 to equal both 2 and 3; for example 3.0 passes
        // and 1.2 is rejected.
        if (protocol_0 == 255 || protocol_1 == 255 || (!((protocol_0 == 3 || protocol_0 == 2 || protocol_1 == 2) && (protocol_0 == 3 || protocol_0 == 2 || protocol_1 == 3)))) {
            Toast.makeText(getApplicationContext(), "Not support this protocol,get value is: \n" + protocol_0 + "." + protocol_1, Toast.LENGTH_LONG).show();
            Message message = new Message();
            message.what = STOPACTIVITY;
            handler.sendMessage(message);
            return;
        }

        tryTestmode = 0;
        while (tryTestmode++ < 3) {
            if (tryTestmode == 3) {
                Toast.makeText(getApplicationContext(), "Can't into Normal mode\n", Toast.LENGTH_LONG).show();
                Message message = new Message();
                message.what = STOPACTIVITY;
                handler.sendMessage(message);
                return;
            }
            break;
        }

        // Creates the PELVEDEX folder under the storage root when absent; the mkdir result is
        // unchecked, so a failure shows up as the FileOutputStream exception below.
        File path= Environment.getExternalStorageDirectory();
        String path_PELVEDEX= path.getPath() + "/PELVEDEX" ;
        File file = new File(path_PELVEDEX);
        if(!file.exists()) {
            file.mkdir();
        }

        // This local name shadows the field; the seconds-resolution timestamp separates runs, and
        // append mode adds to any file that already has the same name.
        String fileName = path.getPath() + "/PELVEDEX/" + "Noise_Debug_Data_Record_" + this.fileName+ "_" + (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")).format(new Date()) + ".csv";
        ShowLog.d("PELVEDEX", "record file name is: " + fileName);
        try {
            fos = new FileOutputStream(fileName, true);
        } catch (Exception e) {
            ShowLog.d("PELVEDEX", "create record file err: ");
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "create record file err", Toast.LENGTH_LONG).show();
            Message message = new Message();
            message.what = STOPACTIVITY;
            handler.sendMessage(message);
            return;
        }

        // Capture runs off the UI thread because it sleeps and polls; it reports back only by
        // posting handler messages.
        thread = new Thread() {
            public void run() {
                try {
                        // Sends a four-byte transfer ending in 1 before waiting for a touch; the
                        // same transfer ending in 0 is sent after capture.
                        receivedata[0] = 2;
                        receivedata[1] = 0;
                        receivedata[2] = (byte) 0xd6;
                        receivedata[3] = 1;
                        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);

                        // Capture waits here until onTouchEvent sets the flag. With no touch, the
                        // thread ends with the activity, closing the file.
                        while (receiveTouchevent == false) {
                            if (isDestroyed()) {
                                fos.close();
                                return;
                            }
                            PELVEDEX.sleep(1);
                        }

                        PELVEDEX.sleep(30);
                        int tryTestmode = 0;
                        while (tryTestmode++ < 3) {
                            if (tryTestmode == 3) {
                                Toast.makeText(getApplicationContext(), "Can't into test mode\n", Toast.LENGTH_LONG).show();
                                Message message = new Message();
                                message.what = STOPACTIVITY;
                                handler.sendMessage(message);
                                return;
                            }
                            break;
                        }
                        // Each header precedes the rows getDebugData appends for its code, so the
                        // order of these four calls fixes the section order in the file.
                        recordData += "\r\n the BG is :\r\n";
                        getDebugData(0x08);

                        recordData += "\r\n the Rawdata is :\r\n";
                        getDebugData(0x06);

                        recordData += "\r\n the SE data before DLCM is :\r\n";
                        getDebugData(0x0d);

                        recordData += "\r\n the SE data after DLCM is :\r\n";
                        getDebugData(0x05);

                        int tryNormalmode = 0;
                        while (tryNormalmode++ < 3) {
                            if (tryNormalmode == 3) {
                                Toast.makeText(getApplicationContext(), "Can't into Normal mode\n", Toast.LENGTH_LONG).show();
                                Message message = new Message();
                                message.what = STOPACTIVITY;
                                handler.sendMessage(message);
                                return;
                            }
                            break;
                        }
                        receivedata[0] = 2;
                        receivedata[1] = 0;
                        receivedata[2] = (byte) 0xd6;
                        receivedata[3] = 0;
                        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);
                        // The file is written and closed only here, after all four sections;
                        // STOPTHREAD then finishes the activity.
                        fos.write(recordData.getBytes());
                        fos.flush();
                        fos.close();
                        Message message = new Message();
                        message.what = STOPTHREAD;
                        handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Requests one frame of the given data code and polls until the controller reports ready. It
     * then reads the frame row by row: for each of y_ch rows it fetches x_ch values in chunks and
     * appends them to recordData as one CSV line. It relies on PELVEDEX.ptl being filled by
     * onCreate and overwrites both static buffers.
     */
    public void getDebugData(int cmd) {

        receivedata[0] = 4;
        receivedata[1] = 0;
        receivedata[2] = (byte) 0xd4;
        receivedata[3] = (byte) cmd;
        receivedata[4] = 0;
        receivedata[5] = (byte) 0xe2;
        CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_TRANSFER, receivedata, null);
        int count = 0;

        // Polls every 5 ms until the first status byte equals 0x50 or count passes
        // PELVEDEX.SYSTEMBUSY_COUNT.
        do {
            PELVEDEX.sleep(5);                                   //delay 5 ms
            CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_CHECK_SYSTEM_STUTES, receivedata, null);
            count++;
        } while (receivedata[0] != 0x50 && count <= PELVEDEX.SYSTEMBUSY_COUNT);   //if incoming packet is not 0x50
        // Reaching the limit posts SYSTEMBUSY, which toasts and finishes the activity, yet this
        // call still goes on to read the rows.
        if (count >= PELVEDEX.SYSTEMBUSY_COUNT) {
            Message message = new Message();
            message.what = SYSTEMBUSY;
            handler.sendMessage(message);
        }

        int i;
        int j;
        int ychannel_num = PELVEDEX.ptl.y_ch;
        int xchannel_num = PELVEDEX.ptl.x_ch;
        int thistimerecevieNO;
        int unRecievedChanelNO;

        for (i = 0; i < ychannel_num; i++) {
            unRecievedChanelNO = xchannel_num;
            // Example with x_ch = 40: the first pass sees 42 > 32, requests 32 bytes and copies 30
            // values into receivedata[2..31], leaving 10; the second pass requests 12 and copies
            // 10 values from index 40 - 10 + 2 = 32, leaving 0.
            do {
                if ((unRecievedChanelNO + 2) > newMaxSize) {
                    receivedata_again[0] = newMaxSize;
                    thistimerecevieNO = newMaxSize - 2;
                } else {
                    receivedata_again[0] = (byte) (unRecievedChanelNO + 2);
                    thistimerecevieNO = unRecievedChanelNO;
                }
                CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_GET_X_ALL_POINT, receivedata_again, null);
                // jj places each chunk right after the values already received, keeping index 2 as
                // the row start; the highest index written is x_ch + 1, which has to stay below
                // 128.
                for (int ii = 2, jj = (xchannel_num - unRecievedChanelNO) + 2; ii < thistimerecevieNO + 2; ii++, jj ++) {
                    receivedata[jj] = receivedata_again[ii];
                }
                unRecievedChanelNO = unRecievedChanelNO - thistimerecevieNO;
            } while (unRecievedChanelNO > 0);
            // Writes the first x_ch - 1 values followed by commas; the last value, at index x_ch +
            // 1, then closes the line with a comma and CRLF.
            for (j = 0; j < xchannel_num - 1; j++) {
                recordData += String.valueOf(PELVEDEX.ByteToInt(receivedata[j + 2])) + ",";
            }
            recordData += String.valueOf(PELVEDEX.ByteToInt(receivedata[j + 2])) + ",\r\n";
        }
    }

    /**
     * Created along with the activity on the main thread, so messages posted from the capture
     * thread run finish() and toasts on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOPACTIVITY:
                    finish();
                    break;
                case SYSTEMBUSY:
                    Toast.makeText(getApplicationContext(), "system busy", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case STOPTHREAD:
                    finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public boolean onTouchEvent(MotionEvent event) {
        // Only the first touch sets the flag and shows the toast; later touches pass straight to
        // the superclass.
        if (receiveTouchevent == false) {
            receiveTouchevent = true;
            Toast.makeText(getApplicationContext(), "touch event happend!", Toast.LENGTH_SHORT).show();
        }
        return super.onTouchEvent(event);
    }

}
