// Stand-in for the Maps SDK (play-services-maps), which draws through Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
