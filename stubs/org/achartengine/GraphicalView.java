// Stand-in for AChartEngine's GraphicalView: the View this app's history charts hand out. It draws
// each series of the dataset as a polyline in its renderer's colour and line width (series i uses
// renderer i), scaled to the data's range inside the renderer's margins, plus the two axes and
// the X/Y titles.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Arrays;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Unlike AChartEngine's GraphicalView, this stub handles no touch input, so the chart cannot be
 * panned or zoomed.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = mRenderer.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        int scales = mRenderer.getScalesCount();

        // X range over all series; Y range per scale.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double[] minY = new double[scales], maxY = new double[scales];
        Arrays.fill(minY, Double.MAX_VALUE);
        Arrays.fill(maxY, -Double.MAX_VALUE);
        // The ranges come only from the data. Any axis minimum or maximum set on the renderer is
        // ignored here, whereas AChartEngine uses them when they are set.
        int count = mDataset.getSeriesCount();
        for (int i = 0; i < count; i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            if (s.getItemCount() == 0) continue;
            int sc = Math.min(s.getScaleNumber(), scales - 1);
            minX = Math.min(minX, s.getMinX());
            maxX = Math.max(maxX, s.getMaxX());
            minY[sc] = Math.min(minY[sc], s.getMinY());
            maxY[sc] = Math.max(maxY[sc], s.getMaxY());
        }

        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < count && i < mRenderer.getSeriesRendererCount(); i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            int n = s.getItemCount();
            if (n == 0) continue;
            int sc = Math.min(s.getScaleNumber(), scales - 1);
            double xSpan = maxX > minX ? maxX - minX : 1;
            double ySpan = maxY[sc] > minY[sc] ? maxY[sc] - minY[sc] : 1;
            XYSeriesRenderer r = mRenderer.getSeriesRendererAt(i);
            mPaint.setColor(r.getColor());
            mPaint.setStrokeWidth(r.getLineWidth());
            Path path = new Path();
            for (int k = 0; k < n; k++) {
                float x = (float) (left + (s.getX(k) - minX) / xSpan * (right - left));
                float y = (float) (bottom - (s.getY(k) - minY[sc]) / ySpan * (bottom - top));
                if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, mPaint);
        }

        // Only the two bare axes and their titles are drawn. There are no tick labels, grid or
        // legend, all of which AChartEngine draws by default.
        mPaint.setColor(mRenderer.getAxesColor());
        mPaint.setStrokeWidth(1f);
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);

        float size = mRenderer.getAxisTitleTextSize();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextSize(size);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mRenderer.getXTitle(), (left + right) / 2, getHeight() - size / 4, mPaint);
        for (int sc = 0; sc < scales; sc++) {
            String title = mRenderer.getYTitle(sc);
            if (title == null || title.isEmpty()) continue;
            float x = sc == 0 ? size : getWidth() - size / 4;
            canvas.save();
            canvas.rotate(-90, x, (top + bottom) / 2);
            canvas.drawText(title, x, (top + bottom) / 2, mPaint);
            canvas.restore();
        }
    }
}
