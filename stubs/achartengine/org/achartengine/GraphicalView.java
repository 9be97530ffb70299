// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.BarChart;

/**
 * A view that draws a chart inside its padding. It reads the dataset and renderer each time it
 * draws, so after changing them call invalidate() on the UI thread or repaint() from any thread.
 */
public class GraphicalView extends View {
	private final BarChart chart;
	private final Paint paint = new Paint();

	public GraphicalView(Context context, BarChart chart) {
		super(context);
		this.chart = chart;
	}

	/**
	 * This view has no touch, pan or zoom handling, unlike AChartEngine's view, which zooms and
	 * pans on touch when that is enabled.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		chart.draw(canvas, left, top, getWidth() - left - getPaddingRight(), getHeight() - top - getPaddingBottom(), paint);
	}

	/** Asks for a redraw. Safe to call from any thread. */
	public void repaint() {
		postInvalidate();
	}
}
