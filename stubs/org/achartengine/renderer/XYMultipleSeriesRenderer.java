// Stand-in for AChartEngine's XYMultipleSeriesRenderer: the look of a whole chart of this app's
// history screens (margins, colours, titles per Y scale, interaction flags) and its ordered list
// of series renderers. Every setter stores its value; getters exist for what the stand-in
// GraphicalView draws.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a chart's look and its ordered list of series renderers, with the per-scale Y arrays sized
 * once by the constructor's scale count. Most setters here only store a value that nothing in this
 * class reads back. Unlike AChartEngine's class, it keeps no X or Y axis ranges.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private final int mScaleCount;

    private int mBackgroundColor = Color.BLACK;
    /** top, left, bottom, right */
    private int[] mMargins = { 20, 30, 10, 20 };
    private int mMarginsColor;
    private int mAxesColor = Color.LTGRAY;
    private float mAxisTitleTextSize = 12f;
    private boolean mShowGrid;
    private int mGridColor;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10f;
    private float mLegendTextSize = 12f;
    private int mXLabelsColor;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private float mYLabelsPadding;
    private final int[] mYLabelsColor;
    private final Paint.Align[] mYLabelsAlign;
    private final Paint.Align[] mYAxisAlign;
    private final String[] mYTitle;
    private String mXTitle = "";
    private boolean mClickEnabled;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    /** @param scaleNumber number of Y scales (axes) the chart has */
    public XYMultipleSeriesRenderer(int scaleNumber) {
        mScaleCount = scaleNumber;
        mYLabelsColor = new int[scaleNumber];
        mYLabelsAlign = new Paint.Align[scaleNumber];
        mYAxisAlign = new Paint.Align[scaleNumber];
        mYTitle = new String[scaleNumber];
        for (int i = 0; i < scaleNumber; i++) {
            mYLabelsColor[i] = Color.LTGRAY;
            mYLabelsAlign[i] = Paint.Align.CENTER;
            mYAxisAlign[i] = Paint.Align.LEFT;
            mYTitle[i] = "";
        }
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.remove(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getScalesCount() {
        return mScaleCount;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        mAxisTitleTextSize = textSize;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public void setYLabelsAlign(Paint.Align align) {
        setYLabelsAlign(align, 0);
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getYTitle(int scale) {
        return mYTitle[scale];
    }

    public void setYTitle(String title) {
        setYTitle(title, 0);
    }

    public void setYTitle(String title, int scale) {
        mYTitle[scale] = title;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanXEnabled = enabledX;
        mPanYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomXEnabled = enabledX;
        mZoomYEnabled = enabledY;
    }
}
