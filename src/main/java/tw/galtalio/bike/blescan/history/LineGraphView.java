/*
 * Builds and keeps a two-line achartengine chart of speed against time, labelled KM, holding a raw
 * series and an average series in one dataset. Callers use the static instance from
 * getLineGraphView, add points through addValue and addAvgValue, draw with getView and reset with
 * clearGraph. Unlike the other history charts it starts with panning on and right-aligned X
 * labels. It also carries two helpers that build a fresh dataset from parallel title and
 * coordinate lists, apart from the shared one.
 */
package tw.galtalio.bike.blescan.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import tw.galtalio.bike.blescan.ConfigInfo;

public class  LineGraphView{
    /**
     * Series index 0, paired with the green seriesRenderer.
     */
    private TimeSeries mSeries = new TimeSeries("Speed");
    private static LineGraphView mInstance = null;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mMultiRenderer= new XYMultipleSeriesRenderer();       // Holds a collection of XYSeriesRenderer and customizes the graph
    /**
     * Series index 1, paired with the white seriesRenderer2.
     */
    private XYSeries mSeriesAVG = new XYSeries("average");

    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    XYSeriesRenderer seriesRenderer2 = new XYSeriesRenderer();

    /**
     * Lazy, synchronized creation of the shared chart; the public constructor still allows
     * independent charts.
     */
    public static synchronized LineGraphView getLineGraphView()
    {
        if( mInstance == null )
            mInstance = new LineGraphView();
        return mInstance;
    }

    public LineGraphView()
    {
        // Order matters: series i takes the i-th renderer added further down.
        mDataset.addSeries(mSeries);
        mDataset.addSeries(mSeriesAVG);
        seriesRenderer.setColor(Color.argb(0xff, 0, 0xff, 0));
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
        mMultiRenderer.setYLabelsColor(0,Color.WHITE);
        mMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mMultiRenderer.setYLabelsPadding(4f);
        mMultiRenderer.setXLabelsColor(Color.WHITE);
        mMultiRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        mMultiRenderer.setLabelsTextSize(20f);
        mMultiRenderer.setLegendTextSize(20f);
        mMultiRenderer.setClickEnabled(true);

        // Panning starts on here; the first SetOnClickAble(true) call turns it off again.
        mMultiRenderer.setPanEnabled(true, true);
        mMultiRenderer.setZoomEnabled(true, true);
        mMultiRenderer.setXTitle("    Time (seconds)");
        mMultiRenderer.setYTitle("               KM");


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
        // Keeps the fifteen-space prefix of the default title so replacements sit in the same
        // place.
        mMultiRenderer.setYTitle("               "+strTitle);
    }

    public GraphicalView getView (Context con)
    {
        // Each call makes a new view over the same dataset and renderer, so every view shows the
        // same points and settings.
        return ChartFactory.getLineChartView(con, mDataset, mMultiRenderer);
    }


    /**
     * Point holds ints, so speed readings are whole numbers by the time they get here.
     */
    public void addValue(Point pt)
    {
        mSeries.add(pt.x, pt.y);
    }

    public void addAvgValue(Point pt)
    {
        mSeriesAVG.add(pt.x, pt.y);
    }

    /**
     * Clears points only; titles, colours and the click and pan settings stay as they were.
     */
    public void clearGraph()
    {
        mSeries.clear();
        mSeriesAVG.clear();
    }

    public void SetOnClickAble(boolean bEnable)
    {
        mMultiRenderer.setClickEnabled(bEnable);
        mMultiRenderer.setPanEnabled(!bEnable, !bEnable);

    }
    /**
     * Builds a new dataset that shares nothing with mDataset, with every series on scale 0.
     */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        addXYSeries(dataset, titles, xValues, yValues, 0);
        return dataset;
    }

    /**
     * Makes one series per title, taking its x and y arrays from the same index of the two lists.
     * Each list needs at least titles.length entries, and each y array must be at least as long as
     * its x array, or an index exception is thrown. For example titles {"a","b"} with x arrays of
     * lengths 3 and 2 gives two series of 3 and 2 points. Series are appended, so existing series
     * in the dataset stay.
     */
    public void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> xValues,
                            List<double[]> yValues, int scale) {
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i], scale);
            double[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            // Length comes from the x array only, so extra y values are ignored.
            int seriesLength = xV.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
    }

}
