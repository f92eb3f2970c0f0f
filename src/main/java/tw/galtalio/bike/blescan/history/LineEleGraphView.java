/*
 * Builds and keeps a two-line achartengine chart of elevation against time, labelled M, with a raw
 * series and an average series in one dataset. The shared instance from getLineGraphView is filled
 * through addValue and addAvgValue, drawn through getView and emptied through clearGraph. Since
 * the instance is static, its points remain between screens until clearGraph runs.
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

public class  LineEleGraphView{
    /**
     * Series index 0, drawn by the first renderer added, which is grey here.
     */
    private TimeSeries mSeries = new TimeSeries("Elevation");
    private static LineEleGraphView mInstance = null;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mMultiRenderer= new XYMultipleSeriesRenderer();       // Holds a collection of XYSeriesRenderer and customizes the graph
    /**
     * Series index 1, drawn by seriesRenderer2 in white.
     */
    private XYSeries mSeriesAVG = new XYSeries("average");

    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer seriesRenderer2 = new XYSeriesRenderer();

    /**
     * Lazy, synchronized creation of the shared chart; a chart built with new is a separate object
     * with its own data.
     */
    public static synchronized LineEleGraphView getLineGraphView()
    {
        if( mInstance == null )
            mInstance = new LineEleGraphView();
        return mInstance;
    }

    public LineEleGraphView()
    {
        // The dataset order must match the addSeriesRenderer order below, since achartengine
        // matches series to renderers by index.
        mDataset.addSeries(mSeries);
        mDataset.addSeries(mSeriesAVG);
        seriesRenderer.setColor(Color.argb(0xff, 0x80, 0x80, 0x80));
        seriesRenderer.setPointStyle(PointStyle.POINT);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setLineWidth(ConfigInfo.LINE_WIDTH);
        mMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        mMultiRenderer.setMargins(new int[] { 50, 65, 40, 5 });
        // An alpha of zero makes the margin area fully transparent, whatever the colour channels
        // hold.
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

        mMultiRenderer.setPanEnabled(false, false);
        mMultiRenderer.setZoomEnabled(true, true);
        mMultiRenderer.setXTitle("    Time (seconds)");
        mMultiRenderer.setYTitle("               M");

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
        // Adds the same fifteen-space prefix as the default title, so "M" and any replacement line
        // up alike.
        mMultiRenderer.setYTitle("               "+strTitle);
    }

    public void addAvgValue(Point pt)
    {
        mSeriesAVG.add(pt.x, pt.y);
    }

    public GraphicalView getView (Context con)
    {
        return ChartFactory.getLineChartView(con, mDataset, mMultiRenderer);
    }


    /**
     * Point holds int coordinates, so time and elevation arrive as whole numbers; fractions are
     * lost before this call.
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

    /**
     * Click and pan stay opposite: true gives clicks with no panning, false gives panning with no
     * clicks.
     */
    public void SetOnClickAble(boolean bEnable)
    {
        mMultiRenderer.setClickEnabled(bEnable);
        mMultiRenderer.setPanEnabled(!bEnable, !bEnable);
    }
}
