package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;

public class CDCToolUSBActivity extends Activity
{
	int FFframeNum;
	Handler handler;
	int screenWidth;
	int screenHeight;
	String ipaddressmessage;
	int xch;
	int ych;
	int[] evenRawDataint;
	boolean isConnect;
	Socket socket;
	ServerSocket tcpListener;
	DataInputStream commandInputStream;
	PrintStream commandOutputStream;
	Thread getCommandThread;
	boolean startReportPointerToPC;
	int flagout;
	static int ret = -1;
	/**
	 * This buffer is static and shared by every command and reply, so each result must be read
	 * before the next transfer overwrites it.
	 */
	static byte receivedata[] = new byte[256];
	int cdcType;
	byte Region_Height_L;
	byte Region_Height_H;
	byte Region_Width_L;
	byte Region_Width_H;
	int cdcbitlength;
	boolean wifi_get_rawdata_cmd;
	int[] oddRawDataint;
	String wifi_send_msg;
	int drawNum;
	boolean isExit;
	/**
	 * Volume and back presses are consumed here, so only the key-up below acts on them and the
	 * default back or volume handling never runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_BACK:
				break;
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}

		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_BACK:
			{
				// Message 0 is the same stop-and-close request that the 0x10 command posts.
				Message msgToUI = new Message();
				msgToUI.what = 0;
				ShowLog.d("PELVEDEX", "222 message.what = StopAndClose;");
				handler.sendMessage(msgToUI);
				break;
			}
			default:
			{
				return super.onKeyUp(keyCode, event);
			}
		}
		return true;
	}
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public int read_cdcbitlength()
	{
		receivedata[0] = 0x03;
		receivedata[1] = (byte) 0x88;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0x0B;
		receivedata[5] = 0x00;
		// This is an HID SET_REPORT (0x21/0x09) of output report ID 3, with receivedata[0] as that
		// ID. The GET_REPORT (0xA1/0x01) of input report 3 then reads one status byte back into
		// the same buffer.
		int ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "read_cdcbitlength error, ret = " + ret);
		}
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0xA1, 0x01, 0x103, 0,
				receivedata, 1, 1000);
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "read_cdcbitlength error, ret = " + ret);
		}
		// If the read fails, cdcbitlength keeps the value from the previous call.
		if (ret > 0)
		{
			cdcbitlength = PELVEDEX.ByteToInt(receivedata[0]);
		}
		ShowLog.d("PELVEDEX", "read_cdcbitlength cdcbitlength = " + cdcbitlength);
		return cdcbitlength;
	}

	public int checkbusy()
	{
		int ret = -1;
		int kkk = 0;
		// The device is polled up to 30 times, 100 ms apart, about 3 s plus transfer time. The
		// result is 0 once it reports ready and -1 if it never does.
		for (kkk = 0; kkk < 30; kkk++)
		{
			receivedata[0] = 0x03;
			receivedata[1] = (byte) 0x88;
			receivedata[2] = 0x01;
			receivedata[3] = 0x00;
			receivedata[4] = 0x00;
			receivedata[5] = 0x00;
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
					0x21, 0x09, 0x203,
					0, receivedata, 64, 1000);
			if (ret < 0)
			{
				ShowLog.d("PELVEDEX",
						"88 Sent PELVEDEX.PELVEDEX_JAVA_CMD_WRITE_DATA upgrade check busy, ret = " + ret);
			}
			ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
					0xA1, 0x01, 0x103,
					0, receivedata, 1, 1000);
			if (ret < 0)
			{
				ShowLog.d("PELVEDEX", "busy status = " + receivedata[0] + "   ret = " + ret);
			}
			// bit 7 of the status byte is set while the device is busy
			if (ret > 0 && ((receivedata[0] & 0x80) == 0))
			{
				ret = 0;
				break;
			} else
			{
				PELVEDEX.sleep(100);
			}
		}
		// kkk only reaches 30 when the loop ran out without hitting the ready break.
		if (kkk >= 30)
		{
			ret = -1;
		}
		return ret;
	}

	/**
	 * Four commands are sent, each followed by a busy poll. Failures are only logged and the
	 * sequence always runs to the end.
	 */
	public void MMP_readycdc(int count)
	{
		ShowLog.d("PELVEDEX", "MMP_readycdc count = " + count);
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0;
		receivedata[5] = 0;
		receivedata[6] = 0x01;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 10;
		receivedata[5] = 0x00;
		receivedata[6] = (byte) (cdcType + 2);
		ShowLog.d("PELVEDEX", "(cdcType + 2) = " + (cdcType + 2));
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
		cdcbitlength = read_cdcbitlength();
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 9;
		receivedata[3] = 0;
		receivedata[4] = 2;
		receivedata[5] = 0;
		receivedata[6] = 0;
		receivedata[7] = 0;
		// Bytes 8 and 9 carry region height times count as a little-endian 16-bit value, and
		// anything above 16 bits is dropped. For example, a height of 40 (L=0x28, H=0x00) with
		// count 3 gives 120, so the bytes are 0x78 and 0x00.
		receivedata[8] = (byte) ((PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256) * (count));
		receivedata[9] = (byte) (((PELVEDEX.ByteToInt(Region_Height_L) + PELVEDEX.ByteToInt(Region_Height_H) * 256)* (count)) >> 8);
		receivedata[10] = (byte) PELVEDEX.ByteToInt(Region_Width_L);
		receivedata[11] = (byte) PELVEDEX.ByteToInt(Region_Width_H);
		receivedata[12] = (byte) PELVEDEX.ByteToInt(Region_Height_L);
		receivedata[13] = (byte) PELVEDEX.ByteToInt(Region_Height_H);
		// Frame 0 is flagged with 0xC0 and later frames with 0x80, both OR'ed onto cdcType + 2.
		// For example, cdcType 1 gives 0xC3 for count 0 and 0x83 otherwise.
		if (count == 0)
		{
			receivedata[14] = (byte) ((cdcType + 2) | 0xc0);
		} else
		{
			receivedata[14] = (byte) ((cdcType + 2) | 0x80);
		}
		for (int kk = 0; kk < 15; kk++)
		{
			ShowLog.d("PELVEDEX", "receivedata[" + kk + "] = 0x"
					+ Integer.toHexString(PELVEDEX.ByteToInt(receivedata[kk])));
		}
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		// The device gets a short pause before polling starts after the region command.
		PELVEDEX.sleep(10);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
		receivedata[0] = 0x03;
		receivedata[1] = 0x66;
		receivedata[2] = 0x01;
		receivedata[3] = 0x00;
		receivedata[4] = 0;
		receivedata[5] = 0;
		receivedata[6] = 0x02;
		ret = PELVEDEX.USB_DEVICE_CONNECTION.controlTransfer(
				0x21, 0x09, 0x203, 0,
				receivedata, 64, 1000);
		ret = checkbusy();
		if (ret < 0)
		{
			ShowLog.d("PELVEDEX", "busy");
		}
	}

	private void ListenForPCConnection()
	{
		ShowLog.d("PELVEDEX", "ListenForPCConnection======================");
		try
		{
			if (!tcpListener.isClosed())
			{
				// accept waits at most 25 s. A timeout lands in the catch, which returns the
				// device to normal mode and posts message 4.
				tcpListener.setSoTimeout(25000);
				Socket tmpSocket = tcpListener.accept();
				Message msgToUI = new Message();
				msgToUI.what = 3;
				handler.sendMessage(msgToUI);
				ShowLog.d("PELVEDEX", "ConnectWithPC======================");
				// The previous session is torn down before the new socket is adopted. The join
				// gives the old command thread up to 1 s to leave after its stream closes.
				if (socket != null)
				{
					socket.close();
				}
				if (commandInputStream != null)
				{
					commandInputStream.close();
				}
				if (commandOutputStream != null)
				{
					commandOutputStream.close();
				}
				if (getCommandThread != null)
				{
					getCommandThread.join(1000);
				}
				socket = tmpSocket;
				if(socket.isConnected())
				{
					isConnect = true;
				
					ShowLog.d("PELVEDEX", "socket.getReceiveBufferSize()"+socket.getReceiveBufferSize());
					socket.setReceiveBufferSize(2*1024*1024);
					
					commandInputStream = new DataInputStream(socket.getInputStream());
					commandOutputStream = new PrintStream(socket.getOutputStream());
					getCommandThread = new Thread(new Runnable()
					{
						public void run()
						{
							CommandProcessor();
						}
					});
					getCommandThread.start();
				}
			}
		} catch (Exception e)
		{
			PELVEDEX.intoNormalMode();
			e.printStackTrace();
			Message msgToUI = new Message();
			msgToUI.what = 4;
			handler.sendMessage(msgToUI);
			ShowLog.d("PELVEDEX", "Except in create socket");
		}
	}

	private void CommandProcessor()
	{
		ShowLog.d("PELVEDEX", "CommandProcessor======================");
		while (socket != null && socket.isConnected())
		{
			try
			{
				ShowLog.d("PELVEDEX", "wait receive =================");
				// readLine returns null once the PC closes the stream. The contains call below
				// then throws, which ends the session through the catch.
				String receive = commandInputStream.readLine();
				if (receive.contains("w") || receive.contains("W"))
				{
					ShowLog.d("PELVEDEX", "(receive.contains(w) || receive.contains(W))");
				}
				else
				{
					ShowLog.d("PELVEDEX", "not\t(receive.contains(w) || receive.contains(W))");
				}
				ShowLog.d("PELVEDEX", "Server get command," + receive);
				// Commands are matched with contains, so the order of these tests decides which
				// one wins for a line holding several codes.
				if (receive.contains("0x10"))
				{
					ShowLog.d("PELVEDEX", "Get 0x10");
					if(wifi_get_rawdata_cmd)
					{
					ShowLog.d("PELVEDEX", "wifi stop ando close");
					Message msgToUI = new Message();
						msgToUI.what = 0;
						handler.sendMessage(msgToUI);
						wifi_get_rawdata_cmd=false;
					}
				} else if (receive.contains("0x11"))
				{
					ShowLog.d("PELVEDEX", "Get 0x11");
					startReportPointerToPC = false;
				} else if (receive.contains("0x20"))
				{
					ShowLog.d("PELVEDEX", "Get 0x20");
					SendCommandMessageToRemote(":0x20," + screenWidth + "," + screenHeight + ",10:");
				} else if (receive.contains("0x2B"))
				{
					ShowLog.d("PELVEDEX", "Get 0x2B");
					// The 0x2B reply carries 2 when flagout is 1 and 1 otherwise.
					SendCommandMessageToRemote(":0x2B," + ((flagout == 1)
								? 2
								: 1) + ","+1+":");
				} else if (receive.contains("0x2A") || receive.contains("0x2a"))
				{
					ShowLog.d("PELVEDEX", "Get 0x2A");
					SendCommandMessageToRemote(":0x2A,1," + xch + "," + ych + ":");
				} else if (receive.contains("0x26")||receive.contains("0x25"))
				{
					wifi_get_rawdata_cmd=true;
					ShowLog.d("PELVEDEX", "Get 0x26 0r 0x25");
					// wait until a frame newer than the last one sent is available
					while (!isExit)
					{
						// drawNum counts frames sent and FFframeNum counts frames produced. The
						// loop polls every 5 ms until an unsent frame exists, and isExit ends the
						// whole processor loop instead.
						if(drawNum<FFframeNum){
					    ShowLog.d("PELVEDEX", "PC hander not not not not  waiting");
						break;
						}
						ShowLog.d("PELVEDEX", "PC hander fast waiting");
						PELVEDEX.sleep(5);
					}
					if(!isExit)
					{
					wifi_send_msg="";
					// 0x26 and 0x28 are answered only when flagout is 1, and 0x25 and 0x27 only
					// when it is 2. If neither matches, nothing is sent but drawNum still
					// advances.
					if(flagout == 1 && receive.contains("0x26"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						// The buffer is picked by the parity of the newest frame, FFframeNum - 1.
						// For example, FFframeNum 5 gives 4, so evenRawDataint is sent.
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						// The brackets are stripped, so "[1, 2, 3]" becomes ":0x26,1, 2, 3:".
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x26,"+wifi_send_msg+":";
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					else if(flagout == 2 && receive.contains("0x25"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x25,"+wifi_send_msg+":";
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					drawNum++;
					}
					else
					{
					break;	
					}
					
				}
				else if (receive.contains("0x28")||receive.contains("0x27"))
				{
					
					wifi_get_rawdata_cmd=true;
					ShowLog.d("PELVEDEX", "Get 0x28 0r 0x27");
					// wait until a frame newer than the last one sent is available
					while (!isExit)
					{
						if(drawNum<FFframeNum){
					    ShowLog.d("PELVEDEX", "PC hander not not not not  waiting");
						break;
						}
						ShowLog.d("PELVEDEX", "PC hander fast waiting");
						PELVEDEX.sleep(5);
					}
					if(!isExit)
					{
					wifi_send_msg="";
					if(flagout == 1 && receive.contains("0x28"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x28,"+wifi_send_msg+":";
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					else if(flagout == 2 && receive.contains("0x27"))
					{
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc start start");
						if(((FFframeNum - 1) % 2) == 0)
						{
								wifi_send_msg = Arrays.toString(evenRawDataint);
						}
						else
						{
							wifi_send_msg = Arrays.toString(oddRawDataint);
						}
						wifi_send_msg = wifi_send_msg.substring(1, wifi_send_msg.length() - 1);
						wifi_send_msg = ":0x27,"+wifi_send_msg+":";
						ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end00000000000000000000000");
						SendCommandMessageToRemote(wifi_send_msg);
                        ShowLog.d("PELVEDEX", "SendCommandMessageToRemote to pc end end");	
					}
					drawNum++;
					}
					else
					{
						break;
					}
						
				}
			} catch (Exception e)
			{
				// Any failure closes the socket, the streams and the listener and posts message 5.
				// Once the listener is closed, ListenForPCConnection accepts nothing more.
				e.printStackTrace();
				isConnect = false;
				try
				{
					socket.close();
					commandInputStream.close();
					commandOutputStream.close();
					getCommandThread.join(1000);
					tcpListener.close();
				} catch (Exception close_e)
				{
					e.printStackTrace();
					ShowLog.d("PELVEDEX", "Except in CommandProcessor() do close");
				}
				ShowLog.d("PELVEDEX", e.toString());
				PELVEDEX.intoNormalMode();
				Message msgToUI = new Message();
				msgToUI.what = 5;
				handler.sendMessage(msgToUI);
				ShowLog.d("PELVEDEX", "Except in CommandProcessor()");
				break;
			}
		}
	}

	public void SendCommandMessageToRemote(String parm)
	{
		ShowLog.d("PELVEDEX", "SendCommandMessageToRemote======================\n" + parm);
		try
		{
			LCMNoiseTestActivity.commandOutputStream.println(parm);
			LCMNoiseTestActivity.commandOutputStream.flush();
		} catch (Exception e)
		{
			PELVEDEX.intoNormalMode();
			e.printStackTrace();
			ShowLog.d("PELVEDEX", "Except in SendCommandMessageToRemote()");
		}
	}

	private boolean isNetworkAvailable()
	{
		ShowLog.d("PELVEDEX", "isNetworkAvailable======================");
		boolean isConnect = false;
		String netWorkInterface = "";
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null)
			{// 如果网络是打开状态
				isConnect = true;
				NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
				for (int i = 0; i < networkInfos.length; i++)
				{
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
					{
						// Only the first network reported as CONNECTED decides which branch fills
						// ipaddressmessage.
						netWorkInterface = networkInfos[i].getTypeName();
						break;
					}
				}
				if (netWorkInterface.equalsIgnoreCase("wifi"))
				{
					WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wifiManager.getConnectionInfo();
					int ipAddress = wi.getIpAddress();
					// WifiInfo gives the IPv4 address with the first octet in the low byte. For
					// example, 0x0101A8C0 formats as 192.168.1.1.
					ipaddressmessage = String.format(
							"%d.%d.%d.%d",
							(ipAddress & 0xff),
							(ipAddress >> 8 & 0xff),
							(ipAddress >> 16 & 0xff),
							(ipAddress >> 24 & 0xff));
				} else if (netWorkInterface.equalsIgnoreCase("mobile"))
				{
					// The last non-loopback address across all interfaces wins, and it may be an
					// IPv6 address.
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
					{
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
						{
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress())
							{
								ipaddressmessage = inetAddress.getHostAddress().toString();
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// The result is true whenever an active network exists, even if no address was found.
		return isConnect;
	}

}
