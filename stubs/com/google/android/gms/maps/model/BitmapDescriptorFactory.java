// Stand-in for the Maps SDK's BitmapDescriptorFactory (play-services-maps). Like the real one it
// works once the maps are initialized, which the map fragment does when it is attached.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptorFactory {

    private static Context context;

    private BitmapDescriptorFactory() {
    }

    public static void initialize(Context appContext) {
        context = appContext;
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return new BitmapDescriptor(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("No asset " + assetName, e);
        }
    }
}
