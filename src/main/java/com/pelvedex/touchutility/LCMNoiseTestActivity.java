/*
 * Paints the whole window in one of five colours, either black directly or the colour picked from
 * a list dialog when cmd is "select". Both arrays are read by the same index in showPattern, so
 * the item position in the dialog picks the colour at the same position.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * LCM noise test: shows one display pattern full screen while the panel's noise is measured from
 * outside. With the extra cmd="select" the user selects the pattern first; Back leaves.
 */
public class LCMNoiseTestActivity extends Activity
{
	/**
	 * Parallel to PATTERN_COLOR: both must keep the same length and order, since a name's index is
	 * its colour's index.
	 */
	static final String[] PATTERN_NAME = {"Black", "White", "Red", "Green", "Blue"};
	static final int[] PATTERN_COLOR = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Until the user picks, no content is set and only the dialog shows. Cancelling the
		// dialog, as Back does, finishes the activity instead of leaving an empty window.
		if("select".equals(getIntent().getStringExtra("cmd")))
		{
			new AlertDialog.Builder(this)
				.setTitle("Select LCM pattern")
				.setItems(PATTERN_NAME, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showPattern(which);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				})
				.show();
		}
		else
		{
			showPattern(0);
		}
	}

	void showPattern(int which)
	{
		ShowLog.d("PELVEDEX", "LCM noise test pattern " + PATTERN_NAME[which]);
		// A fresh plain View replaces the whole content, so the pattern covers the screen. Back
		// then falls to the default Activity behaviour and finishes.
		View view = new View(this);
		view.setBackgroundColor(PATTERN_COLOR[which]);
		setContentView(view);
	}
}
