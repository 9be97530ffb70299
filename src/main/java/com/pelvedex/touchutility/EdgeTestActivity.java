/*
 * Shows a full-screen view of 32 edge cells and turns each cell green once a touch point lands in
 * it. When every cell is marked, it records a pass in the static fields and finishes. If the
 * activity ends first, onDestroy records the failure instead. The done flag links the two paths,
 * so only the first outcome is ever written.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The draw (edge) test: the user traces the four screen edges with a finger, and every edge cell
 * touched turns green. When all are green, pass_text is 0 and then TestResult true; leaving
 * before that sets pass_text 1 and then TestResult true (SensorTestUSBActivity polls TestResult).
 */
public class EdgeTestActivity extends Activity
{
	public static boolean TestResult = false;
	/**
	 * 0 when the last draw test passed.
	 */
	public static int pass_text = 1;
	/**
	 * Set only on the pass path, so onDestroy does not overwrite a passed test with pass_text 1
	 * when the finished activity is destroyed.
	 */
	boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(new EdgeTestView(this));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(!done)
		{
			ShowLog.d("PELVEDEX", "EdgeTestActivity left before the edges were traced");
			pass_text = 1;
			TestResult = true;
		}
	}

	public class EdgeTestView extends View
	{
		/**
		 * Cells per edge; cells 0..CELLS-1 top, then bottom, left, right.
		 */
		static final int CELLS = 8;
		/**
		 * One flag per cell, indexed the way cell(k) lays them out. Flags only ever go from false
		 * to true, so the test can only move towards a pass.
		 */
		boolean[] touched = new boolean[4 * CELLS];
		Paint paint = new Paint();

		public EdgeTestView(Context c)
		{
			super(c);
		}

		/**
		 * Cell rectangle {left, top, right, bottom} of edge cell k.
		 */
		int[] cell(int k)
		{
			// Worked example on a 1080 x 1920 view: band is 1080 / 8 = 135, and k = 10 is
			// bottom-edge cell 2, spanning x 270..405 and y 1785..1920. The corner squares are
			// shared, so a touch near (10, 10) marks top cell 0 and left cell 0 together.
			int w = getWidth(), h = getHeight(), band = Math.min(w, h) / CELLS;
			int i = k % CELLS;
			switch(k / CELLS)
			{
				case 0: return new int[] {w * i / CELLS, 0, w * (i + 1) / CELLS, band};
				case 1: return new int[] {w * i / CELLS, h - band, w * (i + 1) / CELLS, h};
				case 2: return new int[] {0, h * i / CELLS, band, h * (i + 1) / CELLS};
				default: return new int[] {w - band, h * i / CELLS, w, h * (i + 1) / CELLS};
			}
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawColor(Color.BLACK);
			for(int k = 0; k < touched.length; k++)
			{
				int[] r = cell(k);
				paint.setStyle(touched[k] ? Paint.Style.FILL : Paint.Style.STROKE);
				paint.setColor(touched[k] ? Color.GREEN : Color.RED);
				canvas.drawRect(r[0], r[1], r[2], r[3], paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Walks the batched historical points first and the current point last (p equal to
			// getHistorySize), so a fast swipe still marks the cells it crossed between two
			// events.
			for(int p = 0; p < event.getHistorySize() + 1; p++)
			{
				float x = p < event.getHistorySize() ? event.getHistoricalX(p) : event.getX();
				float y = p < event.getHistorySize() ? event.getHistoricalY(p) : event.getY();
				for(int k = 0; k < touched.length; k++)
				{
					int[] r = cell(k);
					// Half-open bounds give a point on the line between two neighbouring cells of
					// one edge to just one of them. A point at exactly x = width or y = height
					// falls in no cell.
					if(x >= r[0] && x < r[2] && y >= r[1] && y < r[3])
						touched[k] = true;
				}
			}
			// Redraws on every event, before the pass check, so newly marked cells turn green as
			// the finger moves.
			invalidate();
			for(int k = 0; k < touched.length; k++)
			{
				if(!touched[k])
					return true;
			}
			// Keeps events that arrive before finish takes effect from repeating the pass.
			if(!done)
			{
				done = true;
				pass_text = 0;
				TestResult = true;
				finish();
			}
			// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
			// coming to this view.
			return true;
		}
	}
}
