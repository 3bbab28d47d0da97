// A small stand-in for the Google Maps v1 class MapView, written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain map: a solid background (no tiles), the overlays on top and the children laid out at
 * their GeoPoints. Web Mercator, 256 px for the world at zoom 0, the centre at the view's centre.
 */
public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    static final double MAX_LATITUDE = 85.0511;

    private static final int MAP_COLOUR = 0xFFEDE6D6;
    private static final int SATELLITE_COLOUR = 0xFF2E4A33;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private volatile GeoPoint centre = new GeoPoint(0, 0);
    private volatile int zoom = MIN_ZOOM;
    private boolean satellite;
    volatile int[] pendingSpan;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context) {
        super(context);
    }

    /** Safe to add to from any thread. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    /** Follows the map's current centre, zoom and size. */
    public Projection getProjection() {
        return projection;
    }

    /**
     * Does nothing in this stub, so no zoom buttons ever appear. In the real MapView, passing true
     * shows the built-in zoom controls.
     */
    public void setBuiltInZoomControls(boolean on) {
        // No zoom controls.
    }

    /**
     * Empty here, unlike the real MapView, which displays its zoom controls on this call.
     */
    public void displayZoomControls(boolean takeFocus) {
        // No zoom controls.
    }

    /**
     * In this stub, satellite mode only swaps the solid background colour drawn in dispatchDraw
     * and shows no imagery. The real MapView switches to satellite tiles.
     */
    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public int getZoomLevel() {
        return zoom;
    }

    GeoPoint getCentre() {
        return centre;
    }

    void setCentre(GeoPoint point) {
        centre = point;
        moved();
    }

    void setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        moved();
    }

    /** Lays out and redraws again, on the UI thread. */
    private void moved() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout();
            invalidate();
        } else {
            post(new Runnable() {
                public void run() {
                    requestLayout();
                    invalidate();
                }
            });
        }
    }

    // Web Mercator in world units, 0..1 from west and from north.
    static double mercatorX(double longitude) {
        return longitude / 360 + 0.5;
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    /** World size in pixels at the current zoom. */
    private double scale() {
        return 256.0 * (1L << zoom);
    }

    private class MercatorProjection implements Projection {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double scale = scale();
            GeoPoint c = centre;
            double dx = (mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(c.getLongitudeE6() / 1E6)) * scale;
            double dy = (mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(c.getLatitudeE6() / 1E6)) * scale;
            out.set((int) Math.round(dx + getWidth() / 2.0), (int) Math.round(dy + getHeight() / 2.0));
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double scale = scale();
            GeoPoint c = centre;
            double mx = mercatorX(c.getLongitudeE6() / 1E6) + (x - getWidth() / 2.0) / scale;
            double my = mercatorY(c.getLatitudeE6() / 1E6) + (y - getHeight() / 2.0) / scale;
            double longitude = (mx - 0.5) * 360;
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - my) * 2 * Math.PI)) - Math.PI / 2);
            return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(satellite ? SATELLITE_COLOUR : MAP_COLOUR);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            tapping = true;
            return true;
        // Here a move beyond the touch slop only cancels the pending tap and never scrolls the
        // map. The real MapView pans as the finger drags.
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                tapping = false;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (tapping) {
                tapping = false;
                tap(projection.fromPixels((int) downX, (int) downY));
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            tapping = false;
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Hands the tap to the overlays, the last added first, until one takes it. */
    private void tap(GeoPoint point) {
        List<Overlay> list = new ArrayList<>(overlays);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onTap(point, this)) {
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] span = pendingSpan;
        if (span != null && w > 0 && h > 0) {
            pendingSpan = null;
            controller.zoomToSpan(span[0], span[1]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = 0;
            int top = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // A child without a point is placed from the top left corner.
                if (lp.point != null) {
                    projection.toPixels(lp.point, p);
                } else {
                    p.set(0, 0);
                }
                left = p.x + lp.x;
                top = p.y + lp.y;
                int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (horizontal == Gravity.CENTER_HORIZONTAL) {
                    left -= w / 2;
                } else if (horizontal == Gravity.RIGHT) {
                    left -= w;
                }
                int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                if (vertical == Gravity.CENTER_VERTICAL) {
                    top -= h / 2;
                } else if (vertical == Gravity.BOTTOM) {
                    top -= h;
                }
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.TOP_LEFT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, LayoutParams.TOP_LEFT);
    }

    /** Where a child sits: at the pixel of point, moved by (x, y), aligned by Gravity bits. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            this(width, height, point, 0, 0, alignment);
        }

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        /** From a layout: no point, at the top left corner. */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            alignment = TOP_LEFT;
        }
    }
}
