// Stand-in for the Maps SDK's MapStyleOptions (play-services-maps): a style's JSON.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new MapStyleOptions(out.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read error gives IllegalArgumentException here, where the real SDK throws
            // Resources.NotFoundException.
            throw new IllegalArgumentException("Can't read the map style", e);
        }
    }

    public String getJson() {
        return json;
    }
}
