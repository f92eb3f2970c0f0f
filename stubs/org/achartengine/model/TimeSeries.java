// Stand-in for AChartEngine's TimeSeries: an XYSeries whose x values are times; this app adds
// plain numbers (seconds) to it, so it behaves exactly like XYSeries here.
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
