// Small stand-in for the org.achartengine chart library, written for this project.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series a chart draws, in drawing order. Series i is drawn with series renderer i.
 */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	/** Removes the first occurrence of s. Does nothing when s is not in the dataset. */
	public synchronized void removeSeries(XYSeries s) {
		series.remove(s);
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
