package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class UpgradeFirmwareUSBActivity extends Activity
{

    /**
     * This holds the result of the last transfer or busy check. Most results are only logged.
     */
    int ret = -1;

    int Slave_ap_start_addr;
    int Slave_ap_end_addr;

    int Slave_crc;
    int Slave_ver;
    int Master_crc;
    int Master_ver;

    byte[] Slave_data;

    boolean[] Slave_same;
    boolean Slave_all_same;
    boolean Master_same;

    boolean upgrade_end = false;
    boolean isGoToPartII;
    boolean changetoap;

    /**
     * This one buffer is used for every command and every response. Each command rebuilds its
     * header because the previous read may have overwritten it. Its 256 bytes hold the largest
     * read of 0xff bytes.
     */
    byte receivedata[] = new byte[256];
    byte tempICType[] = new byte[64];

    int MCU_Kernel_Ver_6;
    int MMP_IC_Master_crc;
    int[] MMP_IC_Slave_crc;

    int MMP_IC_Master_VER;
    int[] MMP_IC_Slave_VER;


    Handler handler;


    /**
     * This method blocks for several seconds, because of repeated 1 s sleeps and one transfer per
     * 32-byte block. It reports only through handler messages, so handler must be set before the
     * call. Codes used: 2 and 4 before slave flashing, 7 done, 8 mode mismatch, 9 failure, 10
     * current slave, 11 all slaves match, 12 progress, 14 exception.
     */
    public void upgradeFirmwarePartIII()
    {
        // Without USB permission, nothing is opened and no handler message is sent. Only a log
        // line is written.
        if(PELVEDEX.USB_MANAGER.hasPermission(PELVEDEX.USB_DEVICE))
        {
            try
            {
            	if(PELVEDEX.SUPPORT_MMP)
            	{
            		PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
            		PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
            		if(PELVEDEX.USB_INTERFACE1!=null){ PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);}

                    PELVEDEX.sleep(1000);
                    ret = checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x00;
                    // This is a HID SET_REPORT class request to interface 0. It sends output
                    // report ID 3, 64 bytes, with a 1 s timeout. Byte 0 of the buffer is the
                    // report ID and must match the low byte of 0x0203.
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                    receivedata[0]=0x03;
                    // Java bytes are signed, so -0x78 is sent as 0x88.
                    receivedata[1]=-0x78;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    // This is a HID GET_REPORT for input report ID 3. It reads 1 byte into the
                    // start of the buffer.
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 1, 1000);

                    receivedata[0]=0x03;
                    receivedata[1]=-0x78;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x02;
                    receivedata[5]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 1, 1000);

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                    ret=checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                    // The read is tried up to 3 times, 10 ms apart. After the loop, the buffer
                    // holds whatever the last attempt left.
                    for(int kk=0; kk<3; kk++)
                    {
                        receivedata[0]=0x03;
                        receivedata[1]=-0x78;
                        receivedata[2]=-0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x00;
                        receivedata[5]=0x00;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

                        // Byte 0 is preset to 0xFF. If the read fills nothing, that value shows in
                        // the log below.
                        receivedata[0]=-0x01;

                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 0xff, 1000);
                        ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);

                        if(ret < 0)
                        {
                            ShowLog.d("PELVEDEX", "Read Device mode error    ret = " + ret);
                            PELVEDEX.sleep(10);
                        }
                        else
                            break;
                    }

                    for(int kk=0; kk<=0xff; kk++)
                    {
                    }
                    // Byte 11 of this response is used as the slave count. The next lines size the
                    // per-slave arrays from it.
                    MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[11]); 
                    // 0 and 0xFF are not taken as a slave count. The arrays fall back to 10
                    // entries so the parsing below still has room.
                    if(MCU_Kernel_Ver_6 == 0 || MCU_Kernel_Ver_6 == 0xff)
                    {
                        MCU_Kernel_Ver_6 = 10 ;//hardcode;
                        MMP_IC_Slave_crc = new int[10];
                        MMP_IC_Slave_VER = new int[10];
                        Slave_same = new boolean[10];

                    }
                    else
                    {
                        MMP_IC_Slave_crc = new  int[MCU_Kernel_Ver_6];
                        MMP_IC_Slave_VER = new int[MCU_Kernel_Ver_6];
                        Slave_same = new boolean[MCU_Kernel_Ver_6];
                    }

                    // Only two bytes of tempICType are filled here.
                    tempICType[0] = receivedata[6];
                    tempICType[1] = receivedata[7];

                    // The version is little-endian, bytes 16..19. Bytes 04 03 02 01 give
                    // 0x01020304.
                    MMP_IC_Master_VER = (PELVEDEX.ByteToInt(receivedata[19])<<24) | (PELVEDEX.ByteToInt(receivedata[18])<<16) | (PELVEDEX.ByteToInt(receivedata[17])<<8) | PELVEDEX.ByteToInt(receivedata[16]);
                    // The CRC is little-endian, low byte 37 and high byte 38. 0x34, 0x12 give
                    // 0x1234.
                    MMP_IC_Master_crc = (PELVEDEX.ByteToInt(receivedata[38])<<8) | PELVEDEX.ByteToInt(receivedata[37]);

                    System.out.printf("PELVEDEX MMP_IC_Master_VER 0x%x, MMP_IC_Master_crc 0x%x MCU_Kernel_Ver_6 = 0x%x\n", MMP_IC_Master_VER, MMP_IC_Master_crc, MCU_Kernel_Ver_6);

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x05;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    ShowLog.d("PELVEDEX", "change to special control page, ret = " + ret);
                    ret=checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                    receivedata[0]=0x03;
                    receivedata[1]=-0x78;
                    receivedata[2]=0x20;
                    receivedata[3]=0x00;

                    receivedata[4]=0x04;
                    receivedata[5]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                    ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);

                    receivedata[0]=-0x01;
                    // This read overwrites the whole buffer from byte 0. It must stay between the
                    // request at 171 and the parsing loop below, which reads the slave records
                    // from byte 0.
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 0xff, 1000);

                    for(int kk=0; kk<32; kk++)
                    {
                    }

                    // each slave reports 4 bytes: version (2 bytes) and CRC (2 bytes)
                    for(int i=0; i < MCU_Kernel_Ver_6*4; i+=4)
                    {
                        // Both fields are little-endian. Bytes 0x10 0x00 0x2A 0xB3 give version
                        // 0x0010 and CRC 0xB32A. With 10 slaves, bytes 0..39 of the response are
                        // used.
                        MMP_IC_Slave_VER[(int)i/4] = PELVEDEX.ByteToInt(receivedata[0+i]) | (PELVEDEX.ByteToInt(receivedata[1+i])<<8);
                        MMP_IC_Slave_crc[(int)i/4] = PELVEDEX.ByteToInt(receivedata[2+i]) | (PELVEDEX.ByteToInt(receivedata[3+i])<<8);
                    }

                    receivedata[0]=0x03;
                    receivedata[1]=0x66;
                    receivedata[2]=0x01;
                    receivedata[3]=0x00;
                    receivedata[4]=0x00;
                    receivedata[5]=0x00;
                    receivedata[6]=0x00;
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                    ShowLog.d("PELVEDEX", "change to special control page, ret = " + ret);
                    ret=checkbusy();
                    if(ret < 0) ShowLog.d("PELVEDEX", "busy");


                    // Master_same is only ever set to true in this method. A value left from
                    // earlier stays when the check fails.
                    if(MMP_IC_Master_crc==Master_crc && MMP_IC_Master_VER==Master_ver)
                        Master_same=true;

                    // This starts as true and is cleared by any slave that differs.
                    Slave_all_same=true;

                    if(MCU_Kernel_Ver_6==0 || MCU_Kernel_Ver_6 == 0xff )
                    {
                        ShowLog.d("PELVEDEX", "MCU_Kernel_Ver_6 = "  + MCU_Kernel_Ver_6 + " " + "all slave is not same");
                        for(int i=0; i<10; i++)
                        {
                            Slave_same[i]=false;
                            Slave_all_same=false;
                        }
                    }
                    else
                    {
                        for(int i=0; i<MCU_Kernel_Ver_6; i++)
                        {
                            if(MMP_IC_Slave_crc[i]==Slave_crc && MMP_IC_Slave_VER[i]==Slave_ver)
                            {
                                Slave_same[i]=true;
                                ShowLog.d("PELVEDEX", "Slave_same " + (i+1) + " is same");
                            }
                            else
                            {
                                Slave_same[i]=false;
                                Slave_all_same=false;
                                System.out.printf("PELVEDEX MMP_IC_Slave_crc[i] 0x%x, Slave_crc 0x%x\n", MMP_IC_Slave_crc[i], Slave_crc);
                                ShowLog.d("PELVEDEX", "Slave_same " + (i+1) + " is not not same");
                            }
                        }
                    }
                    if(Slave_all_same==true)
                    {
                        ShowLog.d("PELVEDEX", "Slave_same  is same");
                        Message meg = new Message();
                        meg.arg1 = 2;
                        meg.what = 11;
                        handler.sendMessage(meg);
                    }

                    // Only PIDs 6, 16 and 65330 report a mode-byte mismatch here. The test reads
                    // byte 4 of the shared buffer as the preceding steps left it.
                    if(receivedata[4]!=0x5A && (PELVEDEX.PID == 6 || PELVEDEX.PID == 16 || PELVEDEX.PID==65330))
                    {
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    }
                    else
                    {
                        // Message 7 and upgrade_end are set when only the master was selected, or
                        // when no slave needs flashing.
                        if((PELVEDEX.UPGRADE_SLAVE==false && PELVEDEX.UPGRADE_MASTER==true) || Slave_all_same==true)
                        {
                            Message msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            upgrade_end=true;
                        }
                    }

                    // Slave flashing runs only if at least one slave differs from the file. It
                    // also needs either the merge flag, or slave upgrade without the old
                    // bootloader.
                    if((PELVEDEX.MASTER_SLAVE_MERGE==true ||
                            (PELVEDEX.UPGRADE_SLAVE==true && PELVEDEX.GET_USB_DEVICE_OLD_BL==false))
                            && Slave_all_same==false
                            )
                    {
                        Message meg = new Message();
                        meg.what = 2;
                        meg.arg1 = 2;
                        handler.sendMessage(meg);

                        Message mg = new Message();
                        mg.what = 4;
                        mg.arg1 = 2;
                        handler.sendMessage(mg);

                        ShowLog.d("PELVEDEX", "sleep 0000 ");
                        // The count is read up to 3 times, 10 ms apart. A failed read leaves the
                        // count from the earlier read unchanged.
                        for(int kk=0; kk<3; kk++)
                        {
                            receivedata[0]=0x03;
                            receivedata[1]=-0x78;
                            receivedata[2]=0x06;
                            receivedata[3]=0x00;
                            receivedata[4]=0x06;
                            receivedata[5]=0x00;
                            ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                            ShowLog.d("PELVEDEX", "88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);
                            receivedata[0]=-0x01;
                            if(PELVEDEX.GET_USB_DEVICE_OLD_BL==true)
                            {
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 0x40, 1000);
                            }
                            else
                            {
                                // The old bootloader returns a 64-byte report. Otherwise only 6
                                // bytes are read, so byte 5 is the last byte read.
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 6, 1000);
                            }
                            if(ret < 0)
                            {
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_6 error \tret = " + ret);
                                PELVEDEX.sleep(10);
                            }
                            else
                            {
                                // This replaces the slave count taken from byte 11 earlier. The
                                // loop at 332 runs over this value, not over the size of
                                // Slave_same.
                                MCU_Kernel_Ver_6 = PELVEDEX.ByteToInt(receivedata[5]);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_1 = " + PELVEDEX.ByteToInt(receivedata[0]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_2 = " + PELVEDEX.ByteToInt(receivedata[1]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_3 = " + PELVEDEX.ByteToInt(receivedata[2]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_4 = " + PELVEDEX.ByteToInt(receivedata[3]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_5 = " + PELVEDEX.ByteToInt(receivedata[4]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "Read MCU_Kernel_Ver_6 = " + MCU_Kernel_Ver_6 + "   ret = " + ret);
                                break;
                            }
                        }

                        receivedata[0]=0x03;
                        receivedata[1]=0x66;
                        receivedata[2]=0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x00;
                        receivedata[5]=0x00;
                        receivedata[6]=0x41;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        // The fixed waits around the busy check leave time for the page change
                        // before the slave image is set up.
                        PELVEDEX.sleep(1000);
                        ret=checkbusy();
                        if(ret < 0) ShowLog.d("PELVEDEX", "busy");
                        PELVEDEX.sleep(500);

                        // pad the 64 bytes after the slave image with 0xFF
                        for(int kk=Slave_ap_end_addr + 1; kk < Slave_ap_end_addr + 65; kk++)
                        {
                            // The block loop sends 32 bytes from every i up to end, so the last
                            // block can reach up to 31 bytes past end. With start 0 and end
                            // 0x1010, the last block is 0x1000..0x101F, and its 15 bytes past end
                            // go out as 0xFF.
                            Slave_data[kk]=-0x1;
                        }

                        for(int slave_ic_num = 1; slave_ic_num<= MCU_Kernel_Ver_6; slave_ic_num++)
                        {
                            Message mg1 = new Message();
                            mg1.what = 10;
                            mg1.arg1 = slave_ic_num;
                            handler.sendMessage(mg1);

                            // Slaves that already match are skipped. Message 10 is still sent for
                            // them, so every slave number is reported.
                            if(Slave_same[slave_ic_num-1] == false)
                            {
                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x03;
                                receivedata[3]=0x00;
                                receivedata[4]=0x01;
                                receivedata[5]=0x00;
                                receivedata[6]=-0x5B;
                                receivedata[7]=0x5A;
                                // The target slave is picked by adding its 1-based number to 0xB0.
                                // Slave 1 gives 0xB1 and slave 10 gives 0xBA.
                                receivedata[8]=(byte) (0xb0 + slave_ic_num);
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                PELVEDEX.sleep(1000);
                                ret=checkbusy();
                                if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x0C;
                                receivedata[3]=0x00;
                                receivedata[4]=0x04;
                                receivedata[5]=0x00;
                                receivedata[6]=0x00;
                                receivedata[7]=0x00;
                                // Start and end addresses go as 3 little-endian bytes each, then
                                // the file CRC as 2 little-endian bytes. Start 0x012345 is sent as
                                // 0x45, 0x23, 0x01. Any bits above 24 are dropped.
                                receivedata[8]=(byte)Slave_ap_start_addr;
                                receivedata[9]=(byte) (Slave_ap_start_addr >> 8);
                                receivedata[10]=(byte) (Slave_ap_start_addr >> 16);
                                receivedata[11]=(byte)Slave_ap_end_addr;
                                receivedata[12]=(byte) (Slave_ap_end_addr >> 8);
                                receivedata[13]=(byte) (Slave_ap_end_addr >> 16);
                                receivedata[14]=(byte)Slave_crc;
                                receivedata[15]=(byte) (Slave_crc >> 8);
                                receivedata[16]=0x20;
                                receivedata[17]=0x00;

                                System.out.printf("PELVEDEX (byte) (Slave_crc) = 0x%02X ,(byte) (Slave_crc >> 8) = 0x%02X \n", (byte) (Slave_crc), (byte) (Slave_crc >> 8));

                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                ShowLog.d("PELVEDEX", "setup , ret = " + ret);

                                ret=checkbusy();
                                if(ret < 0)
                                    ShowLog.d("PELVEDEX", "busy");

                                // send the slave image in 32-byte blocks
                                for(int i=Slave_ap_start_addr,j = 0; i<= Slave_ap_end_addr; i+=32)
                                {
                                    receivedata[0]=0x03;
                                    receivedata[1]=0x66;
                                    receivedata[2]=0x20;
                                    receivedata[3]=0x00;
                                    receivedata[4]=0x10;
                                    receivedata[5]=0x00;

                                    for(int k = 0; k < 32; k++)
                                    {
                                        // Each report carries a 6-byte header plus 32 data bytes,
                                        // 38 bytes in all, inside the 64-byte report.
                                        receivedata[6+k]=Slave_data[i+k];
                                    }

                                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                                    if(j%16==0)
                                    {
                                    }

                                    j++;

                                    Message msg = new Message();
                                    msg.what = 12;

                                    // Progress is the share of the image sent, counted to the end
                                    // of the current block. With start 0x2000 and end 0x2FFF, the
                                    // first block gives 32*100/4095 = 0 and the last block (i =
                                    // 0x2FE0) gives 4096*100/4095 = 100. End must be greater than
                                    // start, or this divides by zero.
                                    msg.arg1 = (i + 32 - Slave_ap_start_addr)*100/(Slave_ap_end_addr - Slave_ap_start_addr);

                                    handler.sendMessage(msg);

                                    // InterruptedException from this sleep is caught by the outer
                                    // catch and reported as message 14.
                                    Thread.sleep(5);
                                    // The write result is checked only after the progress message
                                    // and the 5 ms pause. A failed block still reports progress
                                    // before message 9 is sent.
                                    if(ret < 0)
                                    {
                                        ShowLog.d("PELVEDEX", "_WRITE_DATA upgrade error, ret = " + ret);
                                        Message msg1 = new Message();
                                        msg1.what = 9;
                                        msg1.arg1 = 0;
                                        handler.sendMessage(msg1);
                                        return ;
                                    }

                                    ret=checkbusy();
                                    if(ret < 0)
                                    {
                                        ShowLog.d("PELVEDEX", "busy");
                                    }
                                }
                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x03;
                                receivedata[3]=0x00;
                                receivedata[4]=0x01;
                                receivedata[5]=0x00;
                                receivedata[6]=-0x5B;
                                receivedata[7]=0x5A;
                                receivedata[8]=0x66;
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                PELVEDEX.sleep(1000);
                                ret=checkbusy();
                                if(ret < 0) ShowLog.d("PELVEDEX", "busy");


                                // read the slave CRC back and compare it with the file's CRC
                                receivedata[0] = 0x3;
                                receivedata[1] = -0x78;
                                receivedata[2] = (byte) 0x2;
                                receivedata[3] = 0x0;
                                receivedata[4] = 0xc;
                                receivedata[5] = 0x0;
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);

                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 2, 1000);

                                System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
                                System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", Slave_crc & 0xff, (byte) (Slave_crc >> 8));
                                ShowLog.d("PELVEDEX", "IC CODE CRC 0 = " + PELVEDEX.ByteToInt(receivedata[0]) +  "IC CODE CRC 1 = " + PELVEDEX.ByteToInt(receivedata[1]) + "   ret = " + ret);
                                ShowLog.d("PELVEDEX", "FW CODE CRC 0 = " + (Slave_crc & 0xff) +  "FW CODE CRC 1 = " + PELVEDEX.ByteToInt((byte) (Slave_crc >> 8)) +  "\t ret = " + ret);

                                // The CRC is checked byte by byte, low byte first. For Slave_crc
                                // 0xB32A, the IC must return 0x2A then 0xB3.
                                if(PELVEDEX.ByteToInt(receivedata[0]) != (Slave_crc & 0xff) || PELVEDEX.ByteToInt(receivedata[1]) != PELVEDEX.ByteToInt((byte) (Slave_crc >> 8)))
                                {
                                    System.out.printf("PELVEDEX IC CODE CRC 0 =  0x%x, IC CODE CRC 1 =  0x%x\n", PELVEDEX.ByteToInt(receivedata[0]), PELVEDEX.ByteToInt(receivedata[1]));
                                    System.out.printf("PELVEDEX FW CODE CRC 0 =  0x%x, FW CODE CRC 1 =  0x%x\n", Slave_crc & 0xff, (byte) (Slave_crc >> 8));

                                    new Message();
                                    Message msg = new Message();
                                    // arg1 1 marks a CRC mismatch, so message 9 can tell it apart
                                    // from a block write failure, which sends arg1 0.
                                    msg.arg1=1;
                                    msg.what=9;
                                    handler.sendMessage(msg);
                                    return;
                                }

                                receivedata[0]=0x03;
                                receivedata[1]=0x66;
                                receivedata[2]=0x03;
                                receivedata[3]=0x00;
                                receivedata[4]=0x01;
                                receivedata[5]=0x00;
                                receivedata[6]=-0x5B;
                                receivedata[7]=0x5A;
                                receivedata[8]=0x55;
                                ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                                PELVEDEX.sleep(1000);
                                ret=checkbusy();
                                if(ret < 0) ShowLog.d("PELVEDEX", "busy");
                            }
                            else
                            {
                                ShowLog.d("PELVEDEX", "continue   continue\t" + slave_ic_num);
                                continue;
                            }
                        }

                        receivedata[0]=0x03;
                        receivedata[1]=0x66;
                        receivedata[2]=0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x00;
                        receivedata[5]=0x00;
                        receivedata[6]=0x00;
                        receivedata[7]=0x00;
                        receivedata[8]=0x00;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        PELVEDEX.sleep(10);
                        ret=checkbusy();
                        if(ret < 0) ShowLog.d("PELVEDEX", "busy");

                        receivedata[0]=0x03;
                        receivedata[1]=-0x78;
                        receivedata[2]=0x01;
                        receivedata[3]=0x00;
                        receivedata[4]=0x02;
                        receivedata[5]=0x00;
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 0x40, 1000);
                        ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0xA1, 0x01, 0x0103, 0, receivedata, 1, 1000);
                        // Success is judged only by a positive read length. The byte that is read
                        // is not inspected.
                        if(ret > 0)
                        {
                            Message msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            upgrade_end=true;
                            ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);
                        }
                        else
                        {
                            Message ms = new Message();
                            ms.what = 8;
                            handler.sendMessage(ms);
                        }

                        PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
                        if(PELVEDEX.USB_INTERFACE1!=null) PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
                        PELVEDEX.USB_DEVICE_CONNECTION.close();

                        isGoToPartII=false;
                    }
            	}
            	else
            	{
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII PARTIII CHECK AGAIN");

                    PELVEDEX.USB_DEVICE_CONNECTION = PELVEDEX.USB_MANAGER.openDevice(PELVEDEX.USB_DEVICE);
                    PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE0, true);
                    if(PELVEDEX.USB_INTERFACE1!=null){ PELVEDEX.USB_DEVICE_CONNECTION.claimInterface(PELVEDEX.USB_INTERFACE1, true);}
                    changetoap=true;
            		receivedata[0]=0x03;
                    receivedata[1]=-0x5d;
                    receivedata[2]=0x01;
                    receivedata[3]=0x01;
                    receivedata[4]=-0x40;
                    // This path sends a 5-byte report. -0x5d is 0xA3 and -0x40 is 0xC0.
                    ret =  PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(0x21, 0x09, 0x0203, 0, receivedata, 5, 1000);
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII Sent PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
                    // The reply comes back on the bulk read endpoint, not through GET_REPORT, with
                    // a 3 s timeout. Byte 4 of the reply is the mode byte compared below.
                    ret = PELVEDEX.USB_DEVICE_CONNECTION.bulkTransfer(PELVEDEX.USB_ENDPOINT_READ, receivedata, 64, 3000);
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret);
                    ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII Get PELVEDEX.PELVEDEX_JAVA_CMD_READ_OP_MODE, ret = " + ret + ",mode=" + receivedata[4]+"PID="+PELVEDEX.PID);

                    // Unlike the MMP path, PID 65330 is not checked here.
                    if(receivedata[4]!=0x5A && (PELVEDEX.PID == 6 || PELVEDEX.PID == 16))
                    {
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = 7;
                        handler.sendMessage(msg);
                        upgrade_end=true;
                        ShowLog.d("PELVEDEX", "upgrade_end = " + upgrade_end);
                    }
            	}    
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ShowLog.d("PELVEDEX", "Exception on upgradeFirmwarePartIII()") ;
                Message mg = new Message();
                mg.what = 14;
                handler.sendMessage(mg);
            }

            // Wait 1 s before releasing the interfaces and closing the connection.
            PELVEDEX.sleep(1000);

            PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE0);
            if(PELVEDEX.USB_INTERFACE1!=null) PELVEDEX.USB_DEVICE_CONNECTION.releaseInterface(PELVEDEX.USB_INTERFACE1);
            PELVEDEX.USB_DEVICE_CONNECTION.close();
        }
        else
        {
            ShowLog.d("PELVEDEX", "upgradeFirmwarePartIII error hasPermission") ;
        }
    }
}
