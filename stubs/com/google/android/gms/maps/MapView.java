// Stand-in for Google Play services' MapView: a plain view (usable from XML) that owns one
// GoogleMap and draws its polylines as lines and its markers as dots, scaled to their bounding
// box. getMapAsync hands the map over on the main looper; the lifecycle calls this app makes are
// no-ops. A click on the view goes to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends View {
    private static final float PADDING = 16f;
    private static final float DOT_RADIUS = 8f;

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> mMap.onViewClicked());
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Calls back with this view's map from the main looper, after the caller's current work. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<Polyline> lines = mMap.getPolylines();
        List<Marker> markers = mMap.getMarkers();

        // Bounding box of everything drawn (x = longitude, y = latitude).
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Polyline line : lines) {
            for (LatLng p : line.getPoints()) {
                minX = Math.min(minX, p.longitude); maxX = Math.max(maxX, p.longitude);
                minY = Math.min(minY, p.latitude); maxY = Math.max(maxY, p.latitude);
            }
        }
        for (Marker m : markers) {
            LatLng p = m.getPosition();
            minX = Math.min(minX, p.longitude); maxX = Math.max(maxX, p.longitude);
            minY = Math.min(minY, p.latitude); maxY = Math.max(maxY, p.latitude);
        }
        if (minX > maxX) return;

        // One scale for both axes keeps the route's shape; the box is centred in the view.
        float w = getWidth() - 2 * PADDING, h = getHeight() - 2 * PADDING;
        double spanX = Math.max(maxX - minX, 1e-9), spanY = Math.max(maxY - minY, 1e-9);
        double scale = Math.min(w / spanX, h / spanY);
        float offX = (float) (PADDING + (w - spanX * scale) / 2);
        float offY = (float) (PADDING + (h - spanY * scale) / 2);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : lines) {
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            List<LatLng> pts = line.getPoints();
            for (int i = 1; i < pts.size(); i++) {
                LatLng a = pts.get(i - 1), b = pts.get(i);
                canvas.drawLine((float) (offX + (a.longitude - minX) * scale), (float) (offY + (maxY - a.latitude) * scale),
                        (float) (offX + (b.longitude - minX) * scale), (float) (offY + (maxY - b.latitude) * scale), mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        for (Marker m : markers) {
            LatLng p = m.getPosition();
            mPaint.setColor(Color.HSVToColor(new float[] { m.getIcon().getHue(), 1f, 1f }));
            canvas.drawCircle((float) (offX + (p.longitude - minX) * scale), (float) (offY + (maxY - p.latitude) * scale),
                    DOT_RADIUS, mPaint);
        }
    }
}
