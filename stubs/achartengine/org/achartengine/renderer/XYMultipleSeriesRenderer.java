// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings for a whole chart and the renderers of its series. Text sizes are in pixels. An axis
 * bound left at NaN (the default) is taken from the data when the chart is drawn. The zoom, pan,
 * legend and point size settings are only stored: the stand-in chart does not zoom, pan or draw a
 * legend.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

	private String chartTitle = "";
	private float chartTitleTextSize = 15f;
	private String xTitle = "";
	private String yTitle = "";
	private float axisTitleTextSize = 12f;
	private float labelsTextSize = 10f;

	private double xAxisMin = Double.NaN;
	private double xAxisMax = Double.NaN;
	private double yAxisMin = Double.NaN;
	private double yAxisMax = Double.NaN;

	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private boolean showGrid = false;

	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	private int xLabels = 5;
	private int yLabels = 5;
	private final TreeMap<Double, String> xTextLabels = new TreeMap<>();

	private double barSpacing = 0;

	private float pointSize = 3f;
	private boolean showLegend = true;
	private boolean zoomButtonsVisible = false;
	private boolean zoomEnabled = true;
	private float zoomRate = 1.5f;
	private double[] panLimits;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	/** Colour of the tick labels and of the chart and axis titles. */
	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	/** Where the y labels sit against the y axis: RIGHT puts their right edge at the axis. */
	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	/** Number of evenly spaced numeric x labels. 0 shows only the text labels. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	public int getXLabels() {
		return xLabels;
	}

	/** Number of intervals between evenly spaced numeric y labels. 0 shows none. */
	public void setYLabels(int count) {
		// The count is exact here: 3 over a range of 0 to 100 gives labels at 33.33 and 66.67.
		// AChartEngine treats the number as approximate and rounds the label values.
		yLabels = count;
	}

	public int getYLabels() {
		return yLabels;
	}

	/** Shows text at x on the x axis, replacing any text already at x. */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	/** Same as addXTextLabel. */
	public void addTextLabel(double x, String text) {
		addXTextLabel(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	/** The x text labels in increasing x order. The map is the renderer's own, not a copy. */
	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	/** Gap between neighbouring bars as a fraction of the bar width: 0.5 makes it half a bar. */
	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setZoomRate(float rate) {
		zoomRate = rate;
	}

	/** Stored as given: { x min, x max, y min, y max }. */
	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}
}
