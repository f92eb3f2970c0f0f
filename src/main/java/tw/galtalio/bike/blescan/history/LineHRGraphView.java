/*
 * Builds and keeps a two-line achartengine chart of heart rate against time, labelled BPM, with
 * raw and average series in one dataset. Callers get the static instance from getLineGraphView,
 * feed it through addValue and addAvgValue, render it via getView and clear it via clearGraph. Its
 * points last between screens until cleared.
 */
package tw.galtalio.bike.blescan.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import tw.galtalio.bike.blescan.ConfigInfo;

public class  LineHRGraphView{
    /**
     * Series index 0, drawn in red by the first renderer added.
     */
    private TimeSeries mSeries = new TimeSeries("Heart Rate");
    private static LineHRGraphView mInstance = null;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mMultiRenderer= new XYMultipleSeriesRenderer();       // Holds a collection of XYSeriesRenderer and customizes the graph
    /**
     * Series index 1, drawn in white by seriesRenderer2.
     */
    private XYSeries mSeriesAVG = new XYSeries("average");

    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer seriesRenderer2 = new XYSeriesRenderer();

    /**
     * Lazy, synchronized creation; callers that use new instead get a chart with separate data.
     */
    public static synchronized LineHRGraphView getLineGraphView()
    {
        if( mInstance == null )
            mInstance = new LineHRGraphView();
        return mInstance;
    }

    public LineHRGraphView()
    {
        // The order of addSeries must match the order of addSeriesRenderer, since achartengine
        // pairs them by index.
        mDataset.addSeries(mSeries);
        mDataset.addSeries(mSeriesAVG);
        seriesRenderer.setColor(Color.argb(0xff, 0xff, 0, 0));
        seriesRenderer.setPointStyle(PointStyle.POINT);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setLineWidth(ConfigInfo.LINE_WIDTH);
        mMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        mMultiRenderer.setMargins(new int[] { 50, 65, 40, 5 });
        mMultiRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
        mMultiRenderer.setAxesColor(Color.WHITE);
        mMultiRenderer.setAxisTitleTextSize(24f);
        mMultiRenderer.setShowGrid(false);
        mMultiRenderer.setGridColor(Color.LTGRAY);
        mMultiRenderer.setLabelsColor(Color.WHITE);
        mMultiRenderer.setClickEnabled(true);
        mMultiRenderer.setYLabelsColor(0,Color.WHITE);
        mMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mMultiRenderer.setYLabelsPadding(4f);
        mMultiRenderer.setXLabelsColor(Color.WHITE);
        mMultiRenderer.setLabelsTextSize(20f);
        mMultiRenderer.setLegendTextSize(20f);

        // Panning is off at first; SetOnClickAble keeps it opposite to clicking afterwards.
        mMultiRenderer.setPanEnabled(false, false);
        mMultiRenderer.setZoomEnabled(true, true);
        mMultiRenderer.setXTitle("    Time (seconds)");
        mMultiRenderer.setYTitle("               BPM");

        mMultiRenderer.addSeriesRenderer(seriesRenderer);

        seriesRenderer2.setColor(Color.argb(0xff, 255,255, 255));
        seriesRenderer2.setPointStyle(PointStyle.POINT);
        seriesRenderer2.setFillPoints(true);
        seriesRenderer2.setLineWidth(ConfigInfo.LINE_WIDTH);
        seriesRenderer2.setChartValuesTextSize(15.0f);

        mMultiRenderer.addSeriesRenderer(seriesRenderer2);

    }

    public void SetYTitle(String strTitle)
    {
        // Uses the same fifteen-space prefix as the default "BPM" title to keep the position.
        mMultiRenderer.setYTitle("               "+strTitle);
    }

    public void addAvgValue(Point pt)
    {
        mSeriesAVG.add(pt.x, pt.y);
    }

    public GraphicalView getView (Context con)
    {
        // A new view per call, all sharing this dataset and renderer.
        return ChartFactory.getLineChartView(con, mDataset, mMultiRenderer);
    }


    /**
     * The Point's int fields become time and heart rate, so only whole values are plotted.
     */
    public void addValue(Point pt)
    {
        mSeries.add(pt.x, pt.y);
    }

    public void clearGraph()
    {
        mSeries.clear();
        mSeriesAVG.clear();
    }

    public void SetOnClickAble(boolean bEnable)
    {
        mMultiRenderer.setClickEnabled(bEnable);
        // True means clickable and not pannable, false means pannable and not clickable.
        mMultiRenderer.setPanEnabled(!bEnable, !bEnable);
    }
}
