package com.pelvedex.touchutility;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the code of each pressed key and plays the notification sound on every key down.
 */
public class FunctionKeyTestActivity extends Activity implements View.OnClickListener
{
    private TextView textTitle;
    private TextView textContent;
    private Button btnDefault;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        textTitle = new TextView(this);
        textTitle.setTextColor(Color.CYAN);
        textTitle.setTextSize(20);
        textTitle.setText("Function-key Test");

        textContent = new TextView(this);
        textContent.setTextColor(Color.YELLOW);
        textContent.setText("KeyCode: ?");
        textContent.setTextSize(17);

        btnDefault = new Button(this);
        btnDefault.setText("Back");
        btnDefault.setLayoutParams(new LinearLayout.LayoutParams(100,LinearLayout.LayoutParams.WRAP_CONTENT));
        btnDefault.setWidth(100);
        btnDefault.setOnClickListener(this);

        layout.addView(textTitle);
        layout.addView(textContent);
        layout.addView(btnDefault);
        this.setContentView(layout);
    }

    @Override
    public void onClick(View arg0)
    {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            // A new player is made per press, including auto-repeats. Each one frees itself on
            // completion.
            MediaPlayer mp = MediaPlayer.create(FunctionKeyTestActivity.this, Settings.System.DEFAULT_NOTIFICATION_URI);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
        }
        catch(Exception e)
        {
            ShowLog.d("PELVEDEX", "FunctionKeyTestActivity, error playing media file");
        }
        // Listed keys are consumed, so Back does not close this screen and the on-screen button is
        // the way out. Unlisted keys return false and keep their default handling.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_HOME:
                textContent.setText("KeyCode: KEYCODE_HOME");
                ShowLog.d("PELVEDEX", "KeyCode: KEYCODE_HOME");
                return true;
            case KeyEvent.KEYCODE_BACK:
                textContent.setText("KeyCode: KEYCODE_BACK");
                ShowLog.d("PELVEDEX", "KeyCode: KEYCODE_BACK");
                return true;
            case KeyEvent.KEYCODE_MENU:
                textContent.setText("KeyCode: KEYCODE_MENU");
                ShowLog.d("PELVEDEX", "KeyCode: KEYCODE_MENU");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                textContent.setText("KeyCode: KEYCODE_VOLUME_UP");
                ShowLog.d("PELVEDEX", "KeyCode: KEYCODE_VOLUME_UP");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                textContent.setText("KeyCode: KEYCODE_VOLUME_DOWN");
                ShowLog.d("PELVEDEX", "KeyCode: KEYCODE_VOLUME_DOWN");
                return true;
            default:
                textContent.setText("Unlisted KeyCode: " + keyCode);
                ShowLog.d("PELVEDEX", "Unlisted KeyCode: " + keyCode);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Resets the label on any release. Returning false leaves release handling to the system.
        textContent.setText("KeyCode: ?");
        ShowLog.d("PELVEDEX", "FunctionKeyTestActivity released");
        return false;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
