// Stand-in for the Maps SDK's UiSettings (play-services-maps): it keeps the map's controls.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean compass;
    private boolean mapToolbar;
    private boolean myLocationButton;
    private boolean zoomControls;

    /**
     * The flags are only stored and never read. In the Maps SDK they show or hide the map's
     * controls.
     */
    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
