// Stand-in for android-maps-utils' KmlPlacemark: a Placemark of a KML document.
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Feature;

class KmlPlacemark extends Feature {

    String name;
    String description;
    LatLng point;

    KmlPlacemark(String id) {
        super(id);
    }
}
