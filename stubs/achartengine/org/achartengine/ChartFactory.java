// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Makes chart views. Only the bar chart is provided.
 */
public class ChartFactory {
	private ChartFactory() {
	}

	/**
	 * Returns a view drawing the dataset as bars. The view keeps the dataset and renderer, not
	 * copies, so later changes show on the next redraw. Throws IllegalArgumentException when
	 * dataset or renderer is null.
	 */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		// Only nulls are refused here; AChartEngine also throws when the number of series differs
		// from the number of series renderers.
		if (dataset == null || renderer == null)
			throw new IllegalArgumentException("dataset and renderer must not be null");
		return new GraphicalView(context, new BarChart(dataset, renderer, type));
	}
}
