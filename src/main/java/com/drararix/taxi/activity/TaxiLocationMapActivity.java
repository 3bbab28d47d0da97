package com.drararix.taxi.activity;

import android.database.SQLException;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.Taxi;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a map with the current position of the taxi.
 */
public class TaxiLocationMapActivity extends MapActivity implements View.OnClickListener {
    private static final Logger logger = Logger.getLogger(TaxiLocationMapActivity.class.getName(), Constants.LOG_LEVEL);

    protected MapView mapView;
    protected MapController mapController;
    protected ImageView taxiImageView;
    protected TextView popupTextView;
    protected MyLocationOverlay myLocationOverlay;
    protected Taxi taxi;
    protected boolean taxiViewAdded;
    protected Timer timer;
    protected GeoPoint lastGeoPoint;
    protected boolean taskIsRunning;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);
        mapView.displayZoomControls(true);
        // Clear any overlays from the layout so the user's location overlay added below is the
        // only one on the map.
        mapView.getOverlays().clear();
        mapView.invalidate();

        mapController = mapView.getController();
        mapController.setZoom(16);

        addMyLocationOverlay();

        Drawable taxiDrawable = getResources().getDrawable(R.drawable.icon_assigned_taxi);
        taxiImageView = new ImageView(getApplicationContext());
        taxiImageView.setImageDrawable(taxiDrawable);
        taxiImageView.setOnClickListener(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        // The map is passed as parent only so the layout params can be resolved; the popup is
        // added to the map later, when the taxi icon is clicked.
        popupTextView = (TextView) layoutInflater.inflate(R.layout.view_map_popup_taxi, mapView, false);

        taxiDrawable.setBounds(0, 0, taxiDrawable.getIntrinsicWidth(), taxiDrawable.getIntrinsicHeight());

        DatabaseAdapter databaseAdapter = null;
        try {
            databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();

            Order order = databaseAdapter.getOrder(getIntent().getIntExtra(Constants.BUNDLE_ORDER_ID, -1));
            taxi = order.getAssignedTaxi();

            TextView headerTextView = (TextView) findViewById(R.id.textview_header);
            headerTextView.setText(getString(R.string.where_is_my_taxi, taxi.getName()));
        } catch (SQLException e) {
            logger.error("Got SQLException while trying to load order.", e);
            Toast.makeText(getApplicationContext(), R.string.unable_to_load_order, Toast.LENGTH_LONG).show();
            // When loading fails, taxi stays null, so startTaxiLocationUpdates() does nothing.
            finish();
        } finally {
            if (databaseAdapter != null) {
                databaseAdapter.close();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Location and compass are enabled here and disabled in onPause(), so they only run while
        // the activity is visible.
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.enableCompass();
        startTaxiLocationUpdates();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        myLocationOverlay.disableMyLocation();
        myLocationOverlay.disableCompass();
        stopTaxiLocationUpdates();

        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        // Remove the popup before adding it again: a view that already has a parent cannot be
        // added a second time, and this keeps at most one popup on the map.
        mapView.removeView(popupTextView);

        // The popup is anchored at the taxi's last known position and shifted 55 pixels up, so it
        // sits above the taxi icon.
        MapView.LayoutParams mapLayoutParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, lastGeoPoint, 0, -55, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        popupTextView.setText(taxi.getName());
        mapView.addView(popupTextView, mapLayoutParams);
    }

    /**
     * Adds an overlay that displays the current location of the user and centers the map on the
     * first location fix.
     */
    protected void addMyLocationOverlay() {
        myLocationOverlay = new MyLocationOverlay(getApplicationContext(), mapView);
        myLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                logger.debug("First fix. Animating to " + myLocationOverlay.getMyLocation());
                mapController.animateTo(myLocationOverlay.getMyLocation());
            }
        });

        mapView.getOverlays().add(myLocationOverlay);
    }

    /**
     * Checks if a route is currently displayed.
     *
     * @return <code>true</code> if a route is currently being displayed, <code>false</code> if not.
     */
    protected boolean isRouteDisplayed() {
        // Required by MapActivity. This map never shows a route.
        return false;
    }

    /**
     * Starts tracking the current location of the taxi.
     */
    protected void startTaxiLocationUpdates() {
        if (taxi != null) {
            // A new Timer is needed on every resume because stopTaxiLocationUpdates() cancels the
            // previous one, and a cancelled Timer cannot schedule again.
            timer = new Timer();
            final Handler handler = new Handler();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread. The Handler was created on the UI
                    // thread, so posting to it makes the AsyncTask start on the UI thread and the
                    // flag be read there too.
                    handler.post(new Runnable() {
                        public void run() {
                            // Skip this tick while the previous lookup is still running, so slow
                            // responses do not pile up requests.
                            if (!taskIsRunning) {
                                TaxiLocationAsyncTask locationAsyncTask = new TaxiLocationAsyncTask();
                                locationAsyncTask.execute();
                            }
                        }
                    });
                }
            };

            // The first lookup runs at once, then a new one every 6000 ms.
            timer.schedule(task, 0, 6000);
        }
    }

    /**
     * Stops tracking the taxi location.
     */
    protected void stopTaxiLocationUpdates() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Converts latitude and longitude as <code>double</code>s into a {@link GeoPoint}.
     *
     * @param latitude the latitude of the {@link GeoPoint}.
     * @param longitude the longitude of the {@link GeoPoint}.
     * @return the {@link GeoPoint} with the given latitude and longitude. 
     */
    protected GeoPoint getGeoPoint(double latitude, double longitude) {
        // GeoPoint takes integer microdegrees. For example, 59.95 becomes 59950000. The cast
        // truncates toward zero.
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    /**
     * An asynchronous task that downloads the taxi location and displays it in the map.
     */
    public class TaxiLocationAsyncTask extends AsyncTask<Void, Integer, GeoPoint> {
        /**
         * Sets the flag to indicate that a TaxiLocationAsyncTask is running.
         * This ensures only one TaxiLocationAsyncTask is running at any given time.
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground(), so the next timer tick sees the flag
            // set.
            taskIsRunning = true;
        }

        /**
         * Downloads the current taxi location and returns it as a {@link GeoPoint}.
         *
         * @param params arguments are not used.
         * @return the current taxi location as a {@link GeoPoint}.
         */
        @Override
        protected GeoPoint doInBackground(Void... params) {
            try {
                if (taxi != null) {
                    DataManager dataManager = DataManager.getInstance(getApplicationContext().
                            getString(R.string.taxi_central_id));
                    taxi = dataManager.getTaxi(taxi.getUri());
                    return getGeoPoint(taxi.getLatitude(), taxi.getLongitude());
                }
            } catch (DataException e) {
                logger.error("Got DataException while trying to locate taxi.");
                // publishProgress() hands the message id to onProgressUpdate() on the UI thread,
                // where the Toast can be shown. Returning null leaves the map unchanged.
                publishProgress(R.string.failed_to_locate_taxi);
            }

            return null;
        }

        /**
         * Displays a {@link Toast} with an error string resource id if the task could not locate the taxi.
         *
         * @param values an array of integer, which are string resource id's.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            for (Integer stringId : values) {
                Toast.makeText(TaxiLocationMapActivity.this, getString(stringId), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Shows the taxi at its location and centers the location on the map.
         *
         * @param newGeoPoint the current location of the taxi.
         */
        @Override
        protected void onPostExecute(GeoPoint newGeoPoint) {
            if (newGeoPoint != null) {
                animateTaxi(newGeoPoint);
                displayTaxi(newGeoPoint);

                // The popup is anchored at the old position, so it is removed when the taxi moves.
                mapView.removeView(popupTextView);
                // This must come after animateTaxi(), which needs the previous position to compute
                // the start offset.
                lastGeoPoint = newGeoPoint;
                mapView.getController().animateTo(newGeoPoint);
            }

            // Cleared whether or not the lookup succeeded, so the next tick can start a new task.
            taskIsRunning = false;
        }

        /**
         * Animates the taxi to make it appear smooth.
         *
         * @param newGeoPoint the taxi's new location.
         */
        protected void animateTaxi(GeoPoint newGeoPoint) {
            // On the first position there is nothing to animate from.
            if (lastGeoPoint == null) {
                return;
            }

            Projection projection = mapView.getProjection();

            Point lastPoint = new Point();
            projection.toPixels(lastGeoPoint, lastPoint);

            Point newPoint = new Point();
            projection.toPixels(newGeoPoint, newPoint);

            // The icon is already laid out at the new point, so the animation starts at the old
            // point's offset and ends at 0. For example, last (100,200) and new (130,180) animate
            // from (-30,20) to (0,0).
            TranslateAnimation animation = new TranslateAnimation(lastPoint.x - newPoint.x, 0, lastPoint.y - newPoint.y, 0);
            // 3500 ms is shorter than the 6000 ms update interval.
            animation.setDuration(3500);

            taxiImageView.setAnimation(animation);
        }

        /**
         * Displays the taxi image in the {@link MapView} at the given position.
         *
         * @param newGeoPoint the {@link GeoPoint} representing the taxi's new position.
         */
        protected void displayTaxi(GeoPoint newGeoPoint) {
            MapView.LayoutParams taxiLayoutParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, newGeoPoint, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // The view is added only once; later updates move it with updateViewLayout().
            if (!taxiViewAdded) {
                mapView.addView(taxiImageView, taxiLayoutParams);
                taxiViewAdded = true;
            } else {
                mapView.updateViewLayout(taxiImageView, taxiLayoutParams);
            }
        }
    }
}
