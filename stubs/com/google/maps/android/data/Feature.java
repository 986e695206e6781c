// Stand-in for android-maps-utils' Feature, which needs the real Maps SDK: a feature of a layer.
package com.google.maps.android.data;

public class Feature {

    private final String id;

    protected Feature(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
