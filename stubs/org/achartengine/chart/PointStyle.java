// Stand-in for AChartEngine's PointStyle: the point shapes this app's history charts name.
// The stand-in chart draws lines only, so the style is stored and not drawn.
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
