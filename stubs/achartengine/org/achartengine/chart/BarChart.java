// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws a dataset as bars: the chart title, the axes with their labels and titles, the grid, and
 * one bar per point in the colour of its series renderer, clipped to the axis ranges.
 */
public class BarChart {
	/** How the bars of several series at the same x share that x. */
	public enum Type {
		/**
		 * Each series' bar starts where the bar of the previous series at the same x ended.
		 * Positive and negative values stack separately, up and down from 0.
		 */
		STACKED
	}

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Type type;

	/**
	 * Only STACKED exists here, and type is stored but never read; AChartEngine also offers
	 * DEFAULT, which places the bars of each series side by side, and HEAPED.
	 */
	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		this.dataset = dataset;
		this.renderer = renderer;
		this.type = type;
	}

	/** Draws the chart into the rectangle of the given size whose top left corner is (left, top). */
	public void draw(Canvas canvas, int left, int top, int width, int height, Paint paint) {
		XYMultipleSeriesRenderer r = renderer;
		List<double[]> bars = stackBars();

		// Every x that has a bar or a text label, used for the bar width and the automatic x range.
		TreeSet<Double> xs = new TreeSet<>();
		for (double[] bar : bars)
			xs.add(bar[0]);
		xs.addAll(r.getXTextLabels().keySet());
		double gap = Double.NaN;
		Double prev = null;
		for (Double x : xs) {
			if (prev != null && x - prev > 0 && !(x - prev >= gap))
				gap = x - prev;
			prev = x;
		}

		double xMin = r.getXAxisMin();
		double xMax = r.getXAxisMax();
		double yMin = r.getYAxisMin();
		double yMax = r.getYAxisMax();
		if (Double.isNaN(xMin) || Double.isNaN(xMax)) {
			double half = Double.isNaN(gap) ? 0.5 : gap / 2;
			double lo = xs.isEmpty() ? 0 : xs.first() - half;
			double hi = xs.isEmpty() ? 1 : xs.last() + half;
			if (Double.isNaN(xMin))
				xMin = lo;
			if (Double.isNaN(xMax))
				xMax = hi;
		}
		if (Double.isNaN(yMin) || Double.isNaN(yMax)) {
			double lo = 0;
			double hi = 0;
			for (double[] bar : bars) {
				lo = Math.min(lo, Math.min(bar[1], bar[2]));
				hi = Math.max(hi, Math.max(bar[1], bar[2]));
			}
			if (Double.isNaN(yMin))
				yMin = lo;
			if (Double.isNaN(yMax))
				yMax = hi;
		}
		if (!(xMax > xMin))
			xMax = xMin + 1;
		if (!(yMax > yMin))
			yMax = yMin + 1;

		paint.reset();
		paint.setAntiAlias(true);
		float labelsSize = r.getLabelsTextSize();
		float titleSize = r.getChartTitleTextSize();
		float axisTitleSize = r.getAxisTitleTextSize();
		String chartTitle = r.getChartTitle();
		String xTitle = r.getXTitle();
		String yTitle = r.getYTitle();
		boolean hasChartTitle = chartTitle != null && chartTitle.length() > 0;
		boolean hasXTitle = xTitle != null && xTitle.length() > 0;
		boolean hasYTitle = yTitle != null && yTitle.length() > 0;

		// The y labels decide the left margin, so they are made before the layout.
		int yCount = r.getYLabels();
		List<Double> yValues = new ArrayList<>();
		List<String> yTexts = new ArrayList<>();
		float yLabelsWidth = 0;
		paint.setTextSize(labelsSize);
		for (int i = 0; yCount > 0 && i <= yCount; i++) {
			double v = yMin + i * (yMax - yMin) / yCount;
			String text = format(v);
			yValues.add(v);
			yTexts.add(text);
			yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(text));
		}

		float pad = labelsSize / 2;
		float plotLeft = left + pad + (hasYTitle ? axisTitleSize * 1.5f : 0) + yLabelsWidth + pad;
		float plotTop = top + (hasChartTitle ? titleSize * 1.8f : labelsSize);
		float plotRight = left + width - labelsSize * 1.5f;
		float plotBottom = top + height - pad - labelsSize * 1.5f - (hasXTitle ? axisTitleSize * 1.5f : 0);
		if (plotRight <= plotLeft || plotBottom <= plotTop)
			return;
		float scaleX = (float) ((plotRight - plotLeft) / (xMax - xMin));
		float scaleY = (float) ((plotBottom - plotTop) / (yMax - yMin));

		// Grid and y labels. Labels closer together than about a line of text are thinned out.
		float yStepPx = yCount > 0 ? (plotBottom - plotTop) / yCount : 0;
		int yEvery = yStepPx > 0 ? Math.max(1, (int) Math.ceil(labelsSize * 1.2f / yStepPx)) : 1;
		Paint.Align align = r.getYLabelsAlign() == null ? Paint.Align.CENTER : r.getYLabelsAlign();
		float labelRight = plotLeft - pad;
		float labelX = align == Paint.Align.RIGHT ? labelRight
				: align == Paint.Align.LEFT ? labelRight - yLabelsWidth : labelRight - yLabelsWidth / 2;
		for (int i = 0; i < yValues.size(); i += yEvery) {
			float y = plotBottom - (float) (yValues.get(i) - yMin) * scaleY;
			if (r.isShowGrid()) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				paint.setColor(r.getGridColor());
				canvas.drawLine(plotLeft, y, plotRight, y, paint);
			}
			drawText(canvas, paint, yTexts.get(i), labelX, y + labelsSize / 3, labelsSize, r.getLabelsColor(), align);
		}

		// X labels: the evenly spaced numeric ones, then the text ones. A label that would
		// overlap the one drawn before it is skipped.
		List<Double> xValues = new ArrayList<>();
		List<String> xTexts = new ArrayList<>();
		int xCount = r.getXLabels();
		for (int i = 0; xCount > 0 && i <= xCount; i++) {
			double v = xMin + i * (xMax - xMin) / xCount;
			xValues.add(v);
			xTexts.add(format(v));
		}
		int numericCount = xValues.size();
		for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
			if (e.getKey() >= xMin && e.getKey() <= xMax && e.getValue() != null && e.getValue().length() > 0) {
				xValues.add(e.getKey());
				xTexts.add(e.getValue());
			}
		}
		float lastRight = Float.NEGATIVE_INFINITY;
		paint.setTextSize(labelsSize);
		for (int i = 0; i < xValues.size(); i++) {
			float x = plotLeft + (float) (xValues.get(i) - xMin) * scaleX;
			if (i == numericCount)
				lastRight = Float.NEGATIVE_INFINITY;
			float half = paint.measureText(xTexts.get(i)) / 2;
			if (x - half < lastRight + pad)
				continue;
			lastRight = x + half;
			if (r.isShowGrid()) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				paint.setColor(r.getGridColor());
				canvas.drawLine(x, plotTop, x, plotBottom, paint);
			}
			drawText(canvas, paint, xTexts.get(i), x, plotBottom + pad + labelsSize, labelsSize, r.getLabelsColor(), Paint.Align.CENTER);
		}

		// Bars, clipped to the axis ranges. A bar is 1 / (1 + bar spacing) of the smallest x step.
		float barWidth = (float) ((Double.isNaN(gap) ? (xMax - xMin) / 10 : gap) * scaleX / (1 + Math.max(0, r.getBarSpacing())));
		barWidth = Math.max(1, barWidth);
		int renderers = r.getSeriesRendererCount();
		canvas.save();
		canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);
		for (double[] bar : bars) {
			int series = (int) bar[3];
			// With fewer renderers than series the last renderer is reused, and with none the bars
			// are blue; AChartEngine's ChartFactory does not accept such a pair.
			XYSeriesRenderer sr = renderers == 0 ? null : r.getSeriesRendererAt(Math.min(series, renderers - 1));
			paint.setColor(sr == null ? Color.BLUE : sr.getColor());
			if (sr == null || sr.isFillPoints()) {
				paint.setStyle(Paint.Style.FILL);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(sr.getLineWidth());
			}
			float cx = plotLeft + (float) (bar[0] - xMin) * scaleX;
			float y1 = plotBottom - (float) (Math.max(bar[1], bar[2]) - yMin) * scaleY;
			float y2 = plotBottom - (float) (Math.min(bar[1], bar[2]) - yMin) * scaleY;
			canvas.drawRect(cx - barWidth / 2, y1, cx + barWidth / 2, y2, paint);
		}
		canvas.restore();

		// Axes along the left and bottom edges of the plot.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(r.getAxesColor());
		canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, paint);
		canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, paint);

		// Titles.
		if (hasChartTitle)
			drawText(canvas, paint, chartTitle, left + width / 2f, top + titleSize * 1.2f, titleSize, r.getLabelsColor(), Paint.Align.CENTER);
		if (hasXTitle)
			drawText(canvas, paint, xTitle, (plotLeft + plotRight) / 2, top + height - pad, axisTitleSize, r.getLabelsColor(), Paint.Align.CENTER);
		if (hasYTitle) {
			float x = left + pad + axisTitleSize;
			float y = (plotTop + plotBottom) / 2;
			canvas.save();
			canvas.rotate(-90, x, y);
			drawText(canvas, paint, yTitle, x, y, axisTitleSize, r.getLabelsColor(), Paint.Align.CENTER);
			canvas.restore();
		}
	}

	/**
	 * One entry per point of every series, in drawing order: { x, bottom, top, series index }.
	 * Points with a NaN coordinate are left out.
	 */
	private List<double[]> stackBars() {
		List<double[]> bars = new ArrayList<>();
		Map<Double, Double> up = new HashMap<>();
		Map<Double, Double> down = new HashMap<>();
		int count = dataset.getSeriesCount();
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			synchronized (series) {
				int n = series.getItemCount();
				for (int i = 0; i < n; i++) {
					double x = series.getX(i);
					double y = series.getY(i);
					if (Double.isNaN(x) || Double.isNaN(y))
						continue;
					// This sums the values of the series at each x, as AChartEngine's HEAPED type
					// does; its STACKED type draws every bar from the axis, one over the other.
					Map<Double, Double> stack = y >= 0 ? up : down;
					Double base = stack.get(x);
					double from = base == null ? 0 : base;
					stack.put(x, from + y);
					bars.add(new double[] { x, from, from + y, s });
				}
			}
		}
		return bars;
	}

	private static void drawText(Canvas canvas, Paint paint, String text, float x, float y, float size, int color, Paint.Align align) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}

	/** Up to two decimals, without trailing zeros: 10.0 gives "10", 2.50 gives "2.5". */
	private static String format(double v) {
		double rounded = Math.round(v * 100) / 100.0;
		if (rounded == Math.rint(rounded))
			return String.valueOf((long) rounded);
		String s = String.format(Locale.US, "%.2f", rounded);
		return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
	}
}
