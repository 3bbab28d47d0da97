// A small stand-in for the Google Maps v1 class ItemizedOverlay, written for this app.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Draws one marker per item and finds the item under a tap. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private volatile List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the drawable's bottom centre is at (0, 0). */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        return drawable;
    }

    /** Creates and keeps the items. */
    protected final void populate() {
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            list.add(createItem(i));
        }
        items = list;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Called with the index of a tapped item; true when handled. */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /** Hands the tap to the topmost item whose marker holds it. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point at = new Point();
        List<Item> list = items;
        for (int i = list.size() - 1; i >= 0; i--) {
            projection.toPixels(list.get(i).getPoint(), at);
            Rect bounds = new Rect(defaultMarker.getBounds());
            bounds.offset(at.x, at.y);
            if (bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
