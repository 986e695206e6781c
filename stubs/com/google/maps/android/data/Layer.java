// Stand-in for android-maps-utils' Layer, which needs the real Maps SDK.
package com.google.maps.android.data;

public abstract class Layer {

    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);
    }
}
