/*
 * Builds and keeps a two-line achartengine chart of cadence against time, labelled RPM, with one
 * series of raw points and one of averages in a single dataset. Callers fetch the shared instance
 * from getLineGraphView, add points with addValue and addAvgValue, and get a drawable chart from
 * getView. clearGraph empties both series so the object can be reused. Because the instance is
 * static, points added by one screen stay visible to later callers until cleared.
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

public class  LineCadenceGraphView{
    /**
     * Series index 0 of mDataset; achartengine pairs it with the first renderer added, so it draws
     * in blue.
     */
    private TimeSeries mSeries = new TimeSeries("Cadence");
    private static LineCadenceGraphView mInstance = null;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mMultiRenderer= new XYMultipleSeriesRenderer();       // Holds a collection of XYSeriesRenderer and customizes the graph
    /**
     * Series index 1, drawn by seriesRenderer2 in white.
     */
    private XYSeries mSeriesAVG = new XYSeries("average");

    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer seriesRenderer2 = new XYSeriesRenderer();

    /**
     * Builds the instance lazily on first call, and synchronized stops two threads from each
     * building one; the public constructor still lets direct construction make a separate chart.
     */
    public static synchronized LineCadenceGraphView getLineGraphView()
    {
        if( mInstance == null )
            mInstance = new LineCadenceGraphView();
        return mInstance;
    }

    public LineCadenceGraphView()
    {
        // Series are added in the same order as their renderers further down; swapping either
        // order swaps the two lines' styles.
        mDataset.addSeries(mSeries);
        mDataset.addSeries(mSeriesAVG);
        seriesRenderer.setColor(Color.argb(0xff, 0, 0, 0xff));
        seriesRenderer.setPointStyle(PointStyle.POINT);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setLineWidth(ConfigInfo.LINE_WIDTH);
        mMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        // Pixel margins in top, left, bottom, right order; the wide left margin holds the
        // right-aligned Y labels.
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

        // Panning starts off and zoom on; SetOnClickAble later sets pan to the opposite of click.
        mMultiRenderer.setPanEnabled(false, false);
        mMultiRenderer.setZoomEnabled(true, true);
        mMultiRenderer.setXTitle("    Time (seconds)");
        mMultiRenderer.setYTitle("               RPM");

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
        // Keeps the fifteen leading spaces of the default title so a new title sits in the same
        // place.
        mMultiRenderer.setYTitle("               "+strTitle);
    }

    public void addAvgValue(Point pt)
    {
        mSeriesAVG.add(pt.x, pt.y);
    }

    /**
     * Makes a new view on each call, but every view shares this object's dataset and renderer, so
     * later points and settings reach all of them.
     */
    public GraphicalView getView (Context con)
    {
        return ChartFactory.getLineChartView(con, mDataset, mMultiRenderer);
    }


    public void addValue(Point pt)
    {
        mSeries.add(pt.x, pt.y);
    }

    public void clearGraph()
    {
        mSeries.clear();
        mSeriesAVG.clear();
    }

    /**
     * Passing true turns clicks on and panning off on both axes; false does the reverse.
     */
    public void SetOnClickAble(boolean bEnable)
    {
        mMultiRenderer.setClickEnabled(bEnable);
        mMultiRenderer.setPanEnabled(!bEnable, !bEnable);
    }
}
