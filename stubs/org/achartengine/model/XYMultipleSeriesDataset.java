// Stand-in for AChartEngine's XYMultipleSeriesDataset: the ordered list of series one chart
// shows; series i is drawn with the chart renderer's series renderer i.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public void removeSeries(int index) {
        mSeries.remove(index);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
