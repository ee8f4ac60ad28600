/*
 * Builds a popup view that shows a map under a navigation bar cut down to a title and a close
 * button. Each constructor inflates the layout, logs a tracking event and sets up the bar. Only
 * the constructor that takes a timeline fragment also looks up the map fragment and configures the
 * map once the map is ready. That lookup stores the map fragment, and onDetachedFromWindow uses it
 * to remove the fragment through the timeline fragment's manager. So removal happens only for
 * views built that way. Closing is handed back to the hosting activity.
 */
package galrolor.renlalor.renlalor.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.tracker.FLTracking;

public class FLMapView extends RelativeLayout {

    /**
     * Set by casting the constructor context, so a context that is not an FLMainActivity throws
     * ClassCastException before anything is inflated.
     */
    private FLMainActivity activity = null;
    private SupportMapFragment mapFragment = null;
    private FLTimelineFragment fragment = null;
    /**
     * Non-null only after reloadDatas has run, and onDetachedFromWindow takes it as the sign that
     * there is a map fragment to remove.
     */
    private SupportMapFragment currentMapFragment = null;
    /**
     * Assigned in the map-ready callback, so it stays null until the map fragment delivers its map
     * asynchronously.
     */
    private GoogleMap googleMap = null;

    public FLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
        initNavbar();
    }

    public FLMapView(Context context) {
        super(context);
        activity = (FLMainActivity) context;
        construct();
        initNavbar();
    }

    /**
     * The fragment is stored and construct runs before reloadDatas, so view_map is already
     * inflated when the map fragment is looked up by id.
     */
    public FLMapView(Context context, FLTimelineFragment timelineFragment) {
        super(context);
        activity = (FLMainActivity) context;
        fragment = timelineFragment;
        construct();
        initNavbar();
        reloadDatas();
    }

    /**
     * Inflates view_map and attaches it to this view as root, so the findViewById calls in
     * initNavbar can resolve ids from it. It also records the tracking view event.
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_map, this, true);
        FLTracking.trackView(activity, "news_details_carte");
    }

    private void reloadDatas() {
        // The lookup goes through the activity's support fragment manager, not a child manager. If
        // no fragment has that id the result is null, and the getMapAsync call below throws.
        mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.viewMapFragment);
        // Removed on detach whatever the permissions, so the next popup can inflate it again.
        currentMapFragment = mapFragment;
        // getMapAsync returns at once, and the callback runs later on the main thread with the
        // map, so every setup step below happens after this method has returned.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;
                // Setup only happens with fine or coarse location granted, since
                // setMyLocationEnabled needs one of them. Without either, the map keeps its
                // defaults.
                if (googleMap != null && ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.getUiSettings().setCompassEnabled(true);
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        googleMap.setTrafficEnabled(true);
                        // The starting camera comes from three string resources parsed as floats.
                        // A resource that is not a number makes parseFloat throw
                        // NumberFormatException inside the callback. The float lat and lon are
                        // widened to double by LatLng.
                        String zoomString = getResources().getString(R.string.map_location_zoom);
                        String latString = getResources().getString(R.string.map_location_lat);
                        String lonString = getResources().getString(R.string.map_location_lon);
                        float zoom = Float.parseFloat(zoomString);
                        float lat = Float.parseFloat(latString);
                        float lon = Float.parseFloat(lonString);
                        LatLng latLng = new LatLng(lat, lon);
                        // moveCamera jumps with no animation, centring on that point at the parsed
                        // zoom level.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                    }
                }
            }
        });
    }

    /**
     * Must run after construct, because every findViewById here reads the inflated layout, and a
     * missing id would leave a null that the next setVisibility call dereferences.
     */
    private void initNavbar() {
        RelativeLayout navBackButton = (RelativeLayout) findViewById(R.id.navBackButton);
        RelativeLayout navCloseButton = (RelativeLayout) findViewById(R.id.navCloseButton);
        ImageView navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        ImageView navBarReporter = (ImageView) findViewById(R.id.navBarReporter);
        LinearLayout navRightButtonsLayout = (LinearLayout) findViewById(R.id.navRightButtonsLayout);
        TextView navRightTitleTextView = (TextView) findViewById(R.id.navRightTitleTextView);
        RelativeLayout navShareButton = (RelativeLayout) findViewById(R.id.navShareButton);

        TextView navRightNameTextView = (TextView) findViewById(R.id.navRightNameTextView);

        // The name slot, showing the traffic string, is the bar's only visible text, because every
        // other text and button below except the close button is hidden.
        navRightNameTextView.setVisibility(View.VISIBLE);
        navRightNameTextView.setText(getResources().getString(R.string.traffic_temps_reel));

        navBackButton.setVisibility(View.GONE);
        navBarLogo.setVisibility(View.GONE);
        navBarReporter.setVisibility(View.GONE);
        navRightButtonsLayout.setVisibility(View.GONE);

        navRightTitleTextView.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navCloseButton.setVisibility(View.VISIBLE);
        navShareButton.setVisibility(View.GONE);

        // The close button passes false and this view to the activity's showPopupVertically, and
        // the activity decides what happens to the view.
        navCloseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.showPopupVertically(false, FLMapView.this);
            }
        });

        // The cast requires the share button's parent to be a RelativeLayout, and requestLayout
        // makes the zero right margin take effect on the next layout pass.
        RelativeLayout.LayoutParams paramsShare = (RelativeLayout.LayoutParams) navShareButton.getLayoutParams();
        paramsShare.rightMargin = 0;
        navShareButton.requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removal goes through the timeline fragment's manager. This relies on fragment being set
        // whenever currentMapFragment is, which holds only for the timeline constructor. Once the
        // activity is destroyed (a rotation) the manager is gone, with the map fragment in it.
        if (currentMapFragment != null) {
            // getFragmentManager returns null once the timeline fragment is no longer attached,
            // which the next check guards against.
            FragmentManager myFragmentManager = fragment.getFragmentManager();
            if (myFragmentManager != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit would throw IllegalStateException.
                myFragmentManager.beginTransaction().remove(currentMapFragment).commitAllowingStateLoss();
            }
        }

    }

}
