// Stand-in for android-maps-utils' KmlLayer, which runs only on the real Maps SDK. It reads the
// Placemarks of a KML document (id, name, description, Point coordinates) and puts a marker on the
// map for each one.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Layer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KmlLayer extends Layer {

    private final GoogleMap map;
    private final List<KmlPlacemark> placemarks = new ArrayList<>();
    private final Map<Marker, KmlPlacemark> markers = new HashMap<>();

    public KmlLayer(GoogleMap map, int resourceId, Context context) throws XmlPullParserException, IOException {
        this(map, context.getResources().openRawResource(resourceId), context);
    }

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        try (InputStream in = stream) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            if (parser.nextTag() != XmlPullParser.START_TAG || !"kml".equals(parser.getName())) {
                throw new XmlPullParserException("Not a KML document", parser, null);
            }
            read(parser);
        }
    }

    private void read(XmlPullParser parser) throws XmlPullParserException, IOException {
        KmlPlacemark placemark = null;
        boolean inPoint = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.END_TAG) {
                if ("Placemark".equals(tag)) {
                    placemark = null;
                }
                inPoint = inPoint && !"Point".equals(tag);
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("Placemark".equals(tag)) {
                placemark = new KmlPlacemark(parser.getAttributeValue(null, "id"));
                placemarks.add(placemark);
            } else if (placemark == null) {
                continue;
            } else if ("name".equals(tag)) {
                placemark.name = parser.nextText().trim();
            } else if ("description".equals(tag)) {
                placemark.description = parser.nextText().trim();
            } else if ("Point".equals(tag)) {
                // Only Point geometry is read. Coordinates under LineString or Polygon are
                // skipped, whereas android-maps-utils draws those as lines and shapes.
                inPoint = true;
            } else if (inPoint && "coordinates".equals(tag)) {
                // longitude,latitude[,altitude]
                String[] parts = parser.nextText().trim().split(",");
                try {
                    // A Placemark with several Points keeps only the last one. Android-maps-utils
                    // draws each Point of a MultiGeometry.
                    placemark.point = new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    throw new XmlPullParserException("Bad coordinates", parser, e);
                }
            }
        }
    }

    public void addLayerToMap() {
        for (KmlPlacemark placemark : placemarks) {
            if (placemark.point != null) {
                MarkerOptions options = new MarkerOptions().position(placemark.point)
                        .title(placemark.name).snippet(placemark.description);
                markers.put(map.addMarker(options), placemark);
            }
        }
    }

    /** A tap on one of this layer's markers calls the listener with its placemark. */
    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        map.setOnMarkerClickListener(marker -> {
            KmlPlacemark placemark = markers.get(marker);
            if (placemark != null) {
                listener.onFeatureClick(placemark);
            }
            return false;
        });
    }
}
