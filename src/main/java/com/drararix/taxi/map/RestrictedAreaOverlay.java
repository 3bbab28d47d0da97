/*
 * Shades a polygon on the map in translucent red and refuses taps inside it with a toast. On each
 * non-shadow pass, draw rebuilds the pixel outline from the geo points and stores it together with
 * the canvas clip bounds. The hit test reuses both, so it depends on draw having run for the
 * current view.
 */
package com.drararix.taxi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class RestrictedAreaOverlay extends Overlay {
	protected Projection projection;
	protected List<GeoPoint> geoPoints;
	protected Rect clipBoundsRect;
	protected Path path;

	private static final Logger logger = Logger.getLogger(RestrictedAreaOverlay.class.getName(), Constants.LOG_LEVEL);

	public RestrictedAreaOverlay(Projection projection, List<GeoPoint> geoPoints) {
		logger.debug("RestrictedAreaOverlay()");
		this.projection = projection;
		this.geoPoints = geoPoints;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			clipBoundsRect = canvas.getClipBounds();
			// The outline is rebuilt on every frame because pixel positions change as the map pans
			// or zooms.
			canvas.drawPath(getPath(), getPaint());
		}
	}

	protected Path getPath() {
		Path path = new Path();

		for (int i = 0; i < geoPoints.size(); i++) {
			Point p = new Point();
			projection.toPixels(geoPoints.get(i), p);
			// The first point starts the outline and each later one adds an edge; close() joins
			// the last point back to the first. An empty list gives an empty path.
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		path.close();
		this.path = path;
		return path;
	}

	protected Paint getPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		// Alpha 75 of 255 keeps the map visible under the fill.
		paint.setAlpha(75);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		logger.debug("onTap(p:" + p + ")");
		boolean result;
		if (isGeoPointInRestrictedArea(p)) {
			Toast toast = Toast.makeText(mapView.getContext(), R.string.can_not_order_to_this_area, Toast.LENGTH_LONG);
			toast.show();
			result = true;
		} else {
			// Returning false leaves taps outside the area to other overlays.
			result = false;
		}
		return result;
	}

	public boolean isGeoPointInRestrictedArea(GeoPoint p) {
		boolean result = false;
		Region region = new Region();
		// Turns the cached outline into a region limited to the clip bounds from the last draw.
		region.setPath(path, new Region(clipBoundsRect));

		Point xy = new Point();
		projection.toPixels(p, xy);

		// Intersects the region with the 1x1 pixel square at the tap; op returns true only when
		// the result is non-empty, which means the tap lies inside the shaded area.
		if (region.op(xy.x, xy.y, xy.x + 1, xy.y + 1, Region.Op.INTERSECT)) {
			logger.debug("intersection!");
			result = true;
		}
		return result;
	}
}
