/*
 * Shows one achartengine line chart in which a speed time series and an average series share the
 * left Y scale. A third "hour" series can sit on a second, right-hand Y scale: AddRender2 attaches
 * it and RemoveSerialRender detaches it. Callers fill the series through addValue, addAverageValue
 * and addValue2, and getView wraps the shared dataset and renderer in a GraphicalView.
 * achartengine pairs the i-th series with the i-th renderer, so the code adds them in matching
 * order: speed, average, then hour.
 */
package tw.galtalio.bike.blescan.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;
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

public class CompareGraphView {

	/**
	 * Created on the first call to getLineGraphView; the public constructor can still make
	 * separate instances.
	 */
	private static CompareGraphView mInstance;

	private TimeSeries mSeries;

	private XYMultipleSeriesDataset mDataset;

	private XYMultipleSeriesRenderer mMultiRenderer;

	/**
	 * Built on scale 1 (the right axis) and kept out of the dataset until AddRender2 adds it as
	 * series index 2.
	 */
	private XYSeries mSeriesHour;
	private XYSeries mSeriesAverage;

	/**
	 * Renderer for the speed series (index 0); seriesRenderer2 joins the renderer list only in
	 * AddRender2, and seriesRendererAverage is index 1.
	 */
	XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
	XYSeriesRenderer seriesRenderer2 = new XYSeriesRenderer();
	XYSeriesRenderer seriesRendererAverage = new XYSeriesRenderer();

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized CompareGraphView getLineGraphView() {
		if (mInstance == null) {
			mInstance = new CompareGraphView();
		}
		return mInstance;
	}

	public CompareGraphView() {
		mSeries = new TimeSeries("Speed");
		mSeriesAverage = new XYSeries("average");
		// The second constructor argument is the scale index, so this series is plotted against
		// the second Y axis set up in AddRender2.
		mSeriesHour = new XYSeries("Hour", 1);

		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(mSeries);
		mDataset.addSeries(mSeriesAverage);
		// Two scales are needed so the hour series can use its own Y range and labels beside the
		// speed axis.
		mMultiRenderer = new XYMultipleSeriesRenderer(2);

		seriesRenderer.setPointStyle(PointStyle.POINT);
		seriesRenderer.setFillPoints(true);
		seriesRenderer.setLineWidth(ConfigInfo.LINE_WIDTH);
		// Value labels are drawn only for the speed series; the average renderer sets a text size
		// but does not turn labels on.
		seriesRenderer.setDisplayChartValues(true);
		seriesRenderer.setChartValuesSpacing(20.0f);
		seriesRenderer.setChartValuesTextSize(25.0f);

		XYMultipleSeriesRenderer multipleSeriesRenderer = mMultiRenderer;
		multipleSeriesRenderer.setBackgroundColor(Color.TRANSPARENT); // 設定圖表背景為透明
		multipleSeriesRenderer.setMargins(new int[] { 50, 65, 40, 50 }); // 設定Margins，順序為 上、左、下、右
		multipleSeriesRenderer.setMarginsColor(Color.argb(0, 1, 1, 1)); // 設定Margins背景為
																		// 透明
		multipleSeriesRenderer.setAxesColor(Color.WHITE); // 設定軸的顏色為白色
		multipleSeriesRenderer.setAxisTitleTextSize(24);
		multipleSeriesRenderer.setShowGrid(false);
		multipleSeriesRenderer.setGridColor(Color.LTGRAY);
		multipleSeriesRenderer.setLabelsColor(Color.WHITE);
		multipleSeriesRenderer.setYLabelsColor(0, Color.WHITE);
		multipleSeriesRenderer.setYLabelsColor(1, Color.WHITE);
		multipleSeriesRenderer.setYLabelsAlign(Align.RIGHT);
		multipleSeriesRenderer.setYLabelsPadding(4);
		multipleSeriesRenderer.setXLabelsColor(Color.WHITE);
		multipleSeriesRenderer.setXLabelsAlign(Align.RIGHT);
		multipleSeriesRenderer.setLabelsTextSize(20.0f);
		multipleSeriesRenderer.setLegendTextSize(20.0f);
		multipleSeriesRenderer.setClickEnabled(true);
		multipleSeriesRenderer.setPanEnabled(true,true);
		multipleSeriesRenderer.setZoomEnabled(true,true);
		multipleSeriesRenderer.setXTitle("    Time (seconds)");
		multipleSeriesRenderer.setYTitle("               KM/h");
		multipleSeriesRenderer.addSeriesRenderer(seriesRenderer);

		seriesRendererAverage.setColor(Color.argb(255, 255, 255, 255));
		seriesRendererAverage.setPointStyle(PointStyle.POINT);
		seriesRendererAverage.setFillPoints(true);
		seriesRendererAverage.setLineWidth(ConfigInfo.LINE_WIDTH);
		seriesRendererAverage.setChartValuesTextSize(15.0f);
		multipleSeriesRenderer.addSeriesRenderer(seriesRendererAverage);
	}

	/**
	 * 0 selects the speed series and any other value selects the hour series; the average series
	 * title cannot be changed here.
	 */
	public void SetSerialTitle(String title, int iSerial) {
		if (iSerial == 0)
			mSeries.setTitle(title);
		else
			mSeriesHour.setTitle(title);
	}

	/**
	 * 0 colours the speed line and any other value colours the hour line, even before that
	 * renderer is attached.
	 */
	public void SetSerialColor(int iColor, int iSerial) {
		if (iSerial == 0)
			seriesRenderer.setColor(iColor);
		else
			seriesRenderer2.setColor(iColor);
	}

	/**
	 * 0 sets the left axis title; any other value sets the title of scale 1, the right axis.
	 */
	public void SetYTitle(String Title, int iSerial) {
		if (iSerial == 0)
			mMultiRenderer.setYTitle(Title);
		else
			mMultiRenderer.setYTitle(Title, 1);
	}

	// draw hour 
	public void AddRender2(String strTitle2, String strTitle3, int iColor) {
		// Must run before points from addValue2 become visible, because the hour series is only
		// added to the dataset at the end of this method.
		mSeriesHour.setTitle(strTitle3);
		mMultiRenderer.setYTitle(strTitle2, 1);

		// Moves scale 1 to the right edge, with labels aligned left so they sit outside the plot
		// rather than over it.
		mMultiRenderer.setYAxisAlign(Align.RIGHT, 1);
		mMultiRenderer.setYLabelsAlign(Align.LEFT, 1);		//First Y is on left ,Second Y on right

		seriesRenderer2.setColor(iColor);
		seriesRenderer2.setPointStyle(PointStyle.POINT);
		seriesRenderer2.setFillPoints(true);
		seriesRenderer2.setLineWidth(ConfigInfo.LINE_WIDTH);
		seriesRenderer2.setChartValuesTextAlign(Align.RIGHT);
		// The renderer is added before the series, so both land at index 2 and stay paired, which
		// RemoveSerialRender relies on.
		mMultiRenderer.addSeriesRenderer(seriesRenderer2);
		mDataset.addSeries(mSeriesHour);
	}

	public void addValue2(Point point) {
		mSeriesHour.add(point.x, point.y);
	}

	public void RemoveSerialRender() {
		// Acts only when the hour series is attached (three series); otherwise nothing changes, so
		// repeated calls are harmless.
		if (mDataset.getSeriesCount() == 3) {
			mMultiRenderer.removeSeriesRenderer(seriesRenderer2);
			// Clearing the points means a later AddRender2 starts the hour series empty instead of
			// showing the old values.
			mSeriesHour.clear();
			mDataset.removeSeries(2);

			// Clears the right axis title and puts scale 1 back on the left, undoing the layout
			// from AddRender2.
			mMultiRenderer.setYTitle("", 1);
			mMultiRenderer.setYAxisAlign(Align.LEFT, 1);
			mMultiRenderer.setYLabelsAlign(Align.LEFT, 1);
		}
	}

	/**
	 * Each call builds a new view over the same dataset and renderer, so points added later appear
	 * once that view redraws.
	 */
	public GraphicalView getView(Context context) {
		return ChartFactory.getLineChartView(context, mDataset, mMultiRenderer);
	}

	public void addValue(Point point) {
		// Point holds int coordinates, so x and y are whole numbers when they reach the chart.
		mSeries.add(point.x, point.y);
	}

	public void addAverageValue(Point point) {
		mSeriesAverage.add(point.x, point.y);
	}

	public void clearGraph() {
		// Only the speed points are removed; average and hour points stay until the series are
		// cleared elsewhere.
		mSeries.clear();
	}

	/**
	 * true turns clicks on and panning off on both axes; false turns clicks off and panning on.
	 */
	public void SetOnClickAble(boolean bPlay) {
		mMultiRenderer.setClickEnabled(bPlay);
		mMultiRenderer.setPanEnabled(!bPlay, !bPlay);
	}
	
	protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
	    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	    // Every series built this way goes on scale 0, the left axis.
	    addXYSeries(dataset, titles, xValues, yValues, 0);
	    return dataset;
	  }
	
	public void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> xValues,
		      List<double[]> yValues, int scale) {
	    // titles drives the loop, so xValues and yValues need at least as many arrays as there are
	    // titles.
	    int length = titles.length;
	    for (int i = 0; i < length; i++) {
	      XYSeries series = new XYSeries(titles[i], scale);
	      double[] xV = xValues.get(i);
	      double[] yV = yValues.get(i);
	      int seriesLength = xV.length;
	      for (int k = 0; k < seriesLength; k++) {
	        series.add(xV[k], yV[k]);
	      }
	      dataset.addSeries(series);
	    }
	  }
}
