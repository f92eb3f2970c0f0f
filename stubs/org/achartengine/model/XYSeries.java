// Stand-in for AChartEngine's XYSeries: a titled list of (x, y) points on one Y scale, as this
// app's history charts fill and clear it.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private String mTitle;
    private final int mScaleNumber;
    private final List<double[]> mPoints = new ArrayList<>();

    public XYSeries(String title) {
        this(title, 0);
    }

    /** @param scaleNumber index of the Y scale (axis) this series is plotted against */
    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        mPoints.add(new double[] { x, y });
    }

    public void clear() {
        mPoints.clear();
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public double getMinX() {
        double v = Double.MAX_VALUE;
        for (double[] p : mPoints) v = Math.min(v, p[0]);
        return v;
    }

    public double getMaxX() {
        double v = -Double.MAX_VALUE;
        for (double[] p : mPoints) v = Math.max(v, p[0]);
        return v;
    }

    public double getMinY() {
        double v = Double.MAX_VALUE;
        for (double[] p : mPoints) v = Math.min(v, p[1]);
        return v;
    }

    public double getMaxY() {
        double v = -Double.MAX_VALUE;
        for (double[] p : mPoints) v = Math.max(v, p[1]);
        return v;
    }
}
