package mx.valrorio;

import U0.k_2;
import U0.l_2;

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

import androidx.fragment.app.j_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class LocationActivity extends j_2 implements S0.e_2   {

    private S0.c_2 map;
    private Integer markerCount = 0;
    private boolean permissionGranted = false;
    /**
     * Sets the flag only when permission is already held. Otherwise it asks with request code 0,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (androidx.core.content.a_2.checkSelfPermission(
                getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        } else {
            // Request code 0 must stay equal to the code checked in onRequestPermissionsResult, or
            // a grant is never recorded.
            androidx.core.app.b_2.e(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
    }

    private void loadKmlLayer() {

        try {
            g2.f_2 layer =
                    new g2.f_2(map, R.raw.sample, this.getApplicationContext());
            layer.d();
            addLayer(layer);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void fetchPlaces() {
        new PlacesTask("https://maps.example/xml/places").execute();
    }

    private void updateMyLocation() {

        // The map field stays null until the map-ready callback f runs, so an early permission
        // result does nothing here.
        if (map == null) {
            return;
        }
        try {
            if (permissionGranted) {
                map.k(true);
                map.g().c(true);
            } else {
                map.k(false);
                map.g().c(false);
                // Without permission the last location is dropped, so a later save does not store
                // a stale position.
                lastLocation = null;
                requestLocationPermission();
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }
    /**
     * Downloads the places document off the main thread and returns the raw bytes, or null on any
     * IOException. The layer is built in onPostExecute on the UI thread, because it touches the
     * map.
     */
    private class PlacesTask extends AsyncTask<String, Void, byte[]> {

        private final String url;

        public PlacesTask(String url) {
            this.url = url;
        }

        @Override
        protected byte[] doInBackground(String... params) {
            try{
                InputStream is = (InputStream) new URL(url).openStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int nRead;
                // The stream is copied in 16384-byte chunks until read returns -1. For example,
                // 40000 bytes arrive as 16384 + 16384 + 7232.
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
            loadPlacesLayer(bytes);
        }

        protected void loadPlacesLayer(byte[] data) {
            // nothing to show when the download failed
            if (data == null) {
                return;
            }

            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                g2.f_2 layer =
                        new g2.f_2(map, stream, getApplicationContext());
                layer.d();
                layer.b(new e2.d_2.a_2() {
                    @Override
                    public void a(e2.b_2 feature) {
                        Toast.makeText(LocationActivity.this, "Feature clicked: " + feature.b(), Toast.LENGTH_SHORT).show();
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
    
    private Parcelable lastLocation;

    /**
     * Runs once the map is ready. If neither fine nor coarse location is granted, it returns
     * before setting style, camera, listeners or layers.
     */
    @Override
    public void f(S0.c_2 googleMap) {
        map = googleMap;
        if (androidx.core.content.a_2.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.a_2.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.j(U0.j_2.j(this, R.raw.style_json));
        map.k(true);
        map.g().a(true);
        map.g().d(true);
        map.g().b(false);

        // This is the starting camera target at zoom 15, shown until a location fix moves it.
        S0.a_2 defaultZoom = S0.b_2.b(new LatLng(17.6381069,-101.5552004), 15.0f);
        map.e(defaultZoom );

        map.i(new S0.c_2.a_2() {

                  @Override
                  public View f(k_2 marker) {
                          return  null;
                  }

                  @Override
                  public View g(k_2 marker) {

                      // get info window layout
                      View v = getLayoutInflater().inflate(R.layout.layout_infowindow, null);

                      // set title and description.
                      TextView titleTxt = (TextView) v.findViewById(R.id.title);
                      titleTxt.setText(marker.b());
                      TextView descriptionTxt = (TextView) v.findViewById(R.id.description);
                      descriptionTxt.setText(marker.a());

                      return v;
                  }
              });


        map.q(new S0.c_2.g_2() {

            @Override
            public void a(Location location) {
                // markerCount starts at 0 and grows on every fix, so this block runs exactly once,
                // on the second fix. The text built for that fix reads like "1: 17.63, -101.55".
                if (markerCount==1) {
                    // camera updates for the current location
                    S0.a_2 latestLocation = S0.b_2.a(new LatLng(location.getLatitude(), location.getLongitude()));
                    S0.a_2 latestZoom = S0.b_2.c(18.0f);

                    l_2 options = new l_2();
                    options.D(new LatLng(location.getLatitude(), location.getLongitude()));
                    options.k(true);

                    options.K(markerCount + 1);
                    LatLng location1 = options.t();
                    options.I( String.valueOf(markerCount)  + ": " + location1.a + ", " + location1.b);

                    options.F(location1.a + ", " + location1.b);

                    options.z(U0.c_2.b("www/marker.png"));
                    map.b(options);

                    // The camera is first moved to the fix, and then zoomed to 18.
                    map.h(latestLocation);
                    map.e(latestZoom);
                    // LatLng is Parcelable, so it can be stored under "location" when state is
                    // saved.
                    lastLocation = location1;
                }
                markerCount++;
            }
        });

        map.p(new S0.c_2.f_2() {
            @Override
            public void a(k_2 marker) {
            }

            @Override
            public void d(k_2 marker) {
            }

            @Override
            public void c(k_2 marker) {
            }
        });

        // Both layers draw onto the map, so they are loaded only after the map is assigned and
        // permission has been checked.
        loadKmlLayer();
        fetchPlaces();

    }


    private void addLayer(g2.f_2 layer) {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_location);
        // The map may not exist yet when the answer comes back; updateMyLocation then returns
        // early.
        requestLocationPermission();

        SupportMapFragment mapFragment =
                (SupportMapFragment) V().g0(
                        R.id.map_render);

        // Registers this activity so that f is called when the map is ready.
        mapFragment.C1(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resetting first means that another request code or an empty result, such as a dismissed
        // dialog, leaves location turned off.
        permissionGranted = false;
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }
        }
        updateMyLocation();
    }

    // save camera position and last location
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            outState.putParcelable("camera_position", map.f());
            outState.putParcelable("location", lastLocation);
            super.onSaveInstanceState(outState);
        }
    }

}
