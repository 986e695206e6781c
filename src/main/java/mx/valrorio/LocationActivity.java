/*
 * Shows a styled Google map once location permission is held. onCreate checks or requests fine
 * location and registers for the map callback. onMapReady then sets style, camera, info window and
 * a location listener, loads a bundled KML layer and starts a background download of a second KML
 * layer. The permission result records the grant, switches the my-location layer and reruns
 * onMapReady if the map already exists. The methods share map (null until ready),
 * permissionGranted, markerCount and lastLocation, and onSaveInstanceState stores the camera
 * position and last location.
 */
package mx.valrorio;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class LocationActivity extends FragmentActivity implements OnMapReadyCallback   {

    private GoogleMap map;
    /**
     * Counts every location update and is never reset, so the marker code in onMapReady runs only
     * once, on the second update.
     */
    private Integer markerCount = 0;
    /**
     * Set by the check in requestLocationPermission or by onRequestPermissionsResult, and read by
     * updateMyLocation to switch the my-location layer on or off.
     */
    private boolean permissionGranted = false;
    /**
     * When fine location is already held, this only sets the flag. Otherwise the request goes out
     * with code 0, which onRequestPermissionsResult checks, and the flag stays false until that
     * result arrives.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
    }

    /**
     * Builds a KML layer from a bundled raw resource and draws it on the map. Parse or read
     * failures are printed and leave the map without this layer. It is called only from
     * onMapReady, after map is set.
     */
    private void loadKmlLayer() {

        try {
            KmlLayer layer =
                    new KmlLayer(map, R.raw.sample, this.getApplicationContext());
            layer.addLayerToMap();
            addLayer(layer);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The download runs in the background, and the layer is drawn later on the UI thread in
     * onPostExecute.
     */
    private void fetchPlaces() {
        new PlacesTask("https://maps.example/xml/places").execute();
    }

    private void updateMyLocation() {

        // The map field stays null until onMapReady runs, so an early permission
        // result does nothing here.
        if (map == null) {
            return;
        }
        // setMyLocationEnabled throws SecurityException when location permission is missing, so
        // both branches are guarded and a failure is only logged.
        try {
            if (permissionGranted) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // Without permission the last location is dropped, so a later save does not store
                // a stale position. A refusal is not asked again here.
                lastLocation = null;
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }
    /**
     * Downloads the places KML off the UI thread and passes the bytes to loadPlacesLayer. The URL
     * comes from the constructor; the parameters given to execute are not read.
     */
    private class PlacesTask extends AsyncTask<String, Void, byte[]> {

        private final String url;

        public PlacesTask(String url) {
            this.url = url;
        }

        @Override
        protected byte[] doInBackground(String... params) {
            // try-with-resources closes the stream on success and on failure, and any IOException
            // makes the method return null.
            try (InputStream is = new URL(url).openStream()) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int nRead;
                // Reads in 16384-byte chunks; each pass writes only the nRead bytes actually
                // filled, and read returning -1 ends the loop.
                byte[] data = new byte[16384];
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    outputStream.write(data, 0, nRead);
                }
                outputStream.flush();
                return outputStream.toByteArray();
            } catch (IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            // onPostExecute runs on the UI thread, so the layer is created and added to the map
            // there.
            loadPlacesLayer(bytes);
        }

        protected void loadPlacesLayer(byte[] data) {
            // nothing to show when the download failed
            if (data == null) {
                return;
            }

            try {
                // Wrapping the downloaded bytes in a stream lets KmlLayer parse them the same way
                // as the raw resource.
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                KmlLayer layer =
                        new KmlLayer(map, stream, getApplicationContext());
                layer.addLayerToMap();
                // A tap on any feature of this layer shows that feature's id in a short toast.
                layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                    @Override
                    public void onFeatureClick(Feature feature) {
                        Toast.makeText(LocationActivity.this, "Feature clicked: " + feature.getId(), Toast.LENGTH_SHORT).show();
                        Log.i("ZWA/ZIH/MAP","");
                    }
                });

                addLayer(layer);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
    
    /**
     * Position of the marker placed from a location update, saved by onSaveInstanceState;
     * updateMyLocation clears it when permission is refused.
     */
    private Parcelable lastLocation;

    /**
     * Runs once the map is ready. If neither fine nor coarse location is granted, it returns
     * before setting style, camera, listeners or layers, and runs again when permission is granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The early return needs both checks to fail, so coarse permission alone is enough to
        // continue.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        map.setMyLocationEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Starting view before any location fix, a fixed point at zoom 15; the second location
        // update later moves the camera to the user at zoom 18.
        CameraUpdate defaultZoom = CameraUpdateFactory.newLatLngZoom(new LatLng(17.6381069,-101.5552004), 15.0f);
        map.animateCamera(defaultZoom );

        // Because getInfoWindow returns a full view, the map uses it in place of the default
        // window, and getInfoContents only returns null.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                  @Override
                  public View getInfoContents(Marker marker) {
                          return  null;
                  }

                  @Override
                  public View getInfoWindow(Marker marker) {

                      // get info window layout
                      View v = getLayoutInflater().inflate(R.layout.layout_infowindow, null);

                      // set title and description.
                      TextView titleTxt = (TextView) v.findViewById(R.id.title);
                      titleTxt.setText(marker.getTitle());
                      TextView descriptionTxt = (TextView) v.findViewById(R.id.description);
                      descriptionTxt.setText(marker.getSnippet());

                      return v;
                  }
              });


        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                // markerCount starts at 0, so updates 1, 2 and 3 see 0, 1 and 2. Only the second
                // update places a marker and moves the camera.
                if (markerCount==1) {
                    // camera updates for the current location
                    CameraUpdate latestLocation = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    CameraUpdate latestZoom = CameraUpdateFactory.zoomTo(18.0f);

                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(location.getLatitude(), location.getLongitude()));
                    options.draggable(true);

                    // Here zIndex is always 2, since this branch runs only when markerCount is 1,
                    // and the title begins with that count, as in "1: lat, lng".
                    options.zIndex(markerCount + 1);
                    LatLng location1 = options.getPosition();
                    options.title( String.valueOf(markerCount)  + ": " + location1.latitude + ", " + location1.longitude);

                    options.snippet(location1.latitude + ", " + location1.longitude);

                    options.icon(BitmapDescriptorFactory.fromAsset("www/marker.png"));
                    map.addMarker(options);

                    // The camera jumps to the new position first and then zooms with animation to
                    // 18.
                    map.moveCamera(latestLocation);
                    map.animateCamera(latestZoom);
                    // Stored as a LatLng, which is Parcelable, so onSaveInstanceState can put it
                    // in the bundle.
                    lastLocation = location1;
                }
                markerCount++;
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
        });

        // Both layers load only after the permission check above has passed, and the places layer
        // appears later, when its download completes.
        loadKmlLayer();
        fetchPlaces();

    }


    private void addLayer(KmlLayer layer) {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_location);
        // If permission is already held the flag is set now; otherwise the answer arrives in
        // onRequestPermissionsResult.
        requestLocationPermission();

        // The cast expects the map_render view in layout_location to be a SupportMapFragment.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                        R.id.map_render);

        // Registers this activity so that onMapReady is called when the map is ready.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resetting first means a result for another request code, or an empty grantResults array,
        // counts as not granted.
        permissionGranted = false;
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }
        }
        // This runs before the onMapReady rerun, so the my-location layer matches the new state;
        // if map is still null it simply returns.
        updateMyLocation();
        // a map that became ready before the grant is set up now
        if (permissionGranted && map != null) {
            onMapReady(map);
        }
    }

    // save camera position and last location
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When the map never became ready, neither key is written; lastLocation may still be null
        // when the map exists.
        if (map != null) {
            outState.putParcelable("camera_position", map.getCameraPosition());
            outState.putParcelable("location", lastLocation);
        }
        super.onSaveInstanceState(outState);
    }

}
