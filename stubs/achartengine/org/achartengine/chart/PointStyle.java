// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine.chart;

/**
 * The marker shape of a series. The bar chart stores it but does not use it.
 */
public enum PointStyle {
	/**
	 * Only CIRCLE is defined, unlike AChartEngine, which has further shapes such as SQUARE and
	 * TRIANGLE.
	 */
	CIRCLE
}
