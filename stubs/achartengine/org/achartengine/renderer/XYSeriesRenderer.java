// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn. The bar chart uses the colour, and draws the bars filled when fill
 * points is set (the default) or as outlines of the line width otherwise. The point style is
 * only stored.
 */
public class XYSeriesRenderer {
	private int color = Color.BLUE;
	private PointStyle pointStyle = PointStyle.CIRCLE;
	/**
	 * Fill points is on by default here; AChartEngine's XYSeriesRenderer starts with it off.
	 */
	private boolean fillPoints = true;
	private float lineWidth = 1f;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}
}
