// Stand-in for AChartEngine's XYSeriesRenderer: how one series of this app's history charts is
// drawn. Every setter stores its value; the stand-in GraphicalView reads colour and line width.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/**
 * Stores how one series is drawn, but only colour and line width can be read back, unlike
 * AChartEngine's class, which exposes every setting.
 */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1f;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mFillPoints;
    private boolean mDisplayChartValues;
    private float mChartValuesSpacing;
    private float mChartValuesTextSize;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public void setChartValuesSpacing(float spacing) {
        mChartValuesSpacing = spacing;
    }

    public void setChartValuesTextSize(float textSize) {
        mChartValuesTextSize = textSize;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        mChartValuesTextAlign = align;
    }
}
