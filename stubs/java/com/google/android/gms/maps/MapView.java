// Plain stand-in for the Google Maps SDK class MapView, written for this app's callers:
// a FrameLayout holding one GoogleMap, handed out through getMapAsync, that draws what the map
// holds (light background, polylines, markers with titles, the shown info window) so that a
// screenshot shows it. No tiles, no gestures.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFEEEBE4;
    private static final int MARKER_COLOR = 0xFFD93A2B;
    private static final int TEXT_COLOR = 0xFF333333;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final Map<Integer, Bitmap> iconBitmaps = new HashMap<Integer, Bitmap>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * Empty, unlike the SDK's MapView, which needs onCreate, onResume, onPause and onDestroy
     * forwarded from the host for the map to work; here calling or skipping these three changes
     * nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** Posts onMapReady(map) to the main looper; the same GoogleMap every time. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Test accessor: this view's map. */
    public GoogleMap getMap() {
        return map;
    }

    /** Posts the action to the main looper once this view has been laid out. */
    void runAfterLayout(final Runnable action) {
        if (isLaidOut()) {
            handler.post(action);
            return;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                if (!destroyed) {
                    handler.post(action);
                }
            }
        });
    }

    void measureInfoWindow(View window) {
        int widthSpec = getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        window.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);

        // Polylines, lowest zIndex first (the sort keeps adding order for equal zIndex).
        List<Polyline> lines = new ArrayList<Polyline>(map.polylines);
        lines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Polyline line : lines) {
            List<LatLng> points = line.getPoints();
            if (points.size() < 2) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = map.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, linePaint);
        }

        // Markers: the icon's bottom centre, or a filled circle's centre, is at the position.
        float radius = dp(8);
        PointF infoAnchor = null;
        for (Marker marker : map.markers) {
            PointF p = map.toScreen(marker.getPosition());
            int alpha = Math.round(255 * Math.max(0f, Math.min(1f, marker.getAlpha())));
            Bitmap icon = iconBitmap(map.icons.get(marker));
            float top;
            float right;
            float textY;
            if (icon != null) {
                fillPaint.setColor(Color.BLACK);
                fillPaint.setAlpha(alpha);
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), fillPaint);
                top = p.y - icon.getHeight();
                right = p.x + icon.getWidth() / 2f;
                textY = p.y - icon.getHeight() / 2f;
            } else {
                fillPaint.setColor(MARKER_COLOR);
                fillPaint.setAlpha(alpha);
                canvas.drawCircle(p.x, p.y, radius, fillPaint);
                top = p.y - radius;
                right = p.x + radius;
                textY = p.y;
            }
            // Unlike the SDK, which shows a marker's title only in its info window, this draws
            // every titled marker's title on the map, to the right of the marker.
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), right + dp(4), textY + textPaint.getTextSize() / 3, textPaint);
            }
            if (marker == map.infoWindowMarker) {
                infoAnchor = new PointF(p.x, top);
            }
        }

        // The shown info window, centred above its marker.
        View window = map.infoWindowView;
        if (window != null && infoAnchor != null) {
            measureInfoWindow(window);
            float left = infoAnchor.x - window.getWidth() / 2f;
            float top = infoAnchor.y - dp(4) - window.getHeight();
            canvas.save();
            canvas.translate(left, top);
            if (window.getBackground() == null) {
                fillPaint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, window.getWidth(), window.getHeight(), fillPaint);
            }
            window.draw(canvas);
            canvas.restore();
        }
    }

    private Bitmap iconBitmap(BitmapDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        int resId = descriptor.getResourceId();
        if (!iconBitmaps.containsKey(resId)) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
            } catch (RuntimeException e) {
                // Not a bitmap resource: the marker is drawn as a circle.
            }
            iconBitmaps.put(resId, bitmap);
        }
        return iconBitmaps.get(resId);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
