/*
 * Measures the touch report rate by handing the work to a native library and displaying its
 * result. A touch down sends a start command, then starts one thread that calls the native
 * ReportRate and another that polls a command every 100 ms, takes the first reply byte as the
 * count and posts it to the UI handler. Lifting or cancelling sends an end command, stops the
 * polling loop through the shared down flag and shows 0/s.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReportRateTestActivity extends Activity {

	static { System.loadLibrary("pelvedex"); }
	public static native long getilitektouch ( long TOUCH);
	
	public static native long ReportRate ( long index );
	
	public TextView tv,tvShow;
	public TextView myShow;
	final int TOCOUNTDOWN=0;
	final int CLEARTEXTVIEW=1;
	final int SHOWRATE=2;
	long last_sync_time=0;
	int	reportCount=0;
	int howlong=1011;
	boolean start=false,down=true;
	/**
	 * Shared reply buffer for the polling command; only its first byte is read here.
	 */
	static byte[] receivedata=new byte[64]; 
	/* CountDownTimer代表一个计时器对象，
	 * 构造函数中的第一个参数是计时的总数，第二个参数是每次减小计时的时间
	 */
	CountDownTimer countDownTimer=new CountDownTimer(howlong, 1) {
		//重写父类的方法，每隔countDown单位时间，执行该方法
		public void onTick(long millisUntilFinished) {
			//为显示文字的TextView设置已用时间
			tv.setText(String.valueOf(
					(howlong-millisUntilFinished)/1000)+"."+(howlong-millisUntilFinished)%1000);
		}
		//重写父类的方法，倒计时结束后，执行该方法
		   public void onFinish() {
			// Clears start so onTouchEvent stops counting, then shows the count gathered so far as
			// a per-second rate.
			start=false;
			tvShow.setText(String.valueOf(reportCount) +"/s");
			   
		   }
	};
	//覆写Android的消息处理对象，根据消息更新TextView的内容
	Handler handler=new Handler() {

		// SHOWRATE shows reportCount only while down is true, so a message posted by the polling
		// thread after the finger lifts still shows 0/s.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TOCOUNTDOWN:
				tv.setText(String.valueOf(msg.arg1));
				break;
			case CLEARTEXTVIEW:
				tvShow.setText("");
				break;
			case SHOWRATE:
				if (down) {
					
					tvShow.setText(String.valueOf(reportCount) +"/s");

				}else {
					tvShow.setText(String.valueOf(0) +"/s");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		//对齐方式等样式
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		//设定文字内容、大小和对齐方式等样式
		tv = new TextView(this);
		tv.setLayoutParams(lp);
		
    	tv.setTextColor(Color.RED);
		
		tv.setText("must root and chmod -R 777 /dev/input/" + "\n"+" or adb shell getevent -lr");

    	tvShow=new TextView(this);
   
    	tvShow.setLayoutParams(lp);

    	tvShow.setTextSize(50);

    	
  
		myShow = new TextView(this);
		
		ll.addView(tv);
		ll.addView(tvShow);
		// Called once with 0 before any touch is handled; its result is not used here.
		getilitektouch(0);
		ll.setOnTouchListener(new View.OnTouchListener() {
		
			public boolean onTouch(View v, MotionEvent ev) {
				
				// Only the exact down, up and cancel actions are handled; moves and secondary
				// pointer actions fall to default, and returning true keeps the layout receiving
				// the gesture.
				switch (ev.getAction()) {
				
				case MotionEvent.ACTION_DOWN:

					down=true;
					
					// 8218 is sent before the worker threads start. ACTION_UP and ACTION_CANCEL send 8219.
					CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_REPORT_RATE_START,null,null);
					
					// Both threads start after the start command is sent, and each touch down
					// starts a new pair.
					doAction();
					rate();
					ShowLog.d("PELVEDEX","lcminfotitle onTouch down");
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
	
					CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_REPORT_RATE_END,null,null);
					
					// Zeroing the count and clearing down before posting makes the handler show
					// 0/s.
					reportCount=0;
					down=false;
					Message msg = new Message();
					msg.what=SHOWRATE;
					handler.sendMessage(msg);
	
					ShowLog.d("PELVEDEX","lcminfotitle onTouch up");
					
					break;

				default:
					break;
				}
		
				return true;
			}
		});
		
		setContentView(ll);
	}
	
	public void doAction(){
		new Thread(new Runnable() {
			public void run() {

				// Blocks this worker thread in native code; the returned value is not used.
				long result =ReportRate(0);
				
			}
		}).start();

	}
	public void rate(){
		new Thread(new Runnable() {
			public void run() {

				// The loop ends on the first check after ACTION_UP or ACTION_CANCEL clears down.
				// Each pass overwrites reportCount from the first byte of the reply.
				while (down) {
										
					CallShareLibrary.exeCommand(PELVEDEX.PELVEDEX_JAVA_CMD_REPORT_RATE, receivedata, null);
					reportCount=PELVEDEX.ByteToInt(receivedata[0]);
					Message msg = new Message();
					msg.what=SHOWRATE;
					handler.sendMessage(msg);
					PELVEDEX.sleep(100);
				}

			
			}
		}).start();

	}
	/**
	 * Counts events reaching the activity only while start is set; onFinish is where it is
	 * cleared.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		
		if (start) {
			reportCount++;
			ShowLog.d("PELVEDEX",reportCount+"");
		}
			
        return super.onTouchEvent(event);
    }
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(ReportRateTestActivity.this)
				.setTitle("Info").setMessage("Exit or try againt?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {

					
					public void onClick(DialogInterface dialog, int which) {
						ReportRateTestActivity.this.finish();

					}
				}).setNegativeButton("Try again", new DialogInterface.OnClickListener() {
					
					// Restarts only the native worker thread; the polling thread starts only on a
					// new touch down.
					public void onClick(DialogInterface dialog, int which) {
						doAction();

					}
				}).show();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
}
