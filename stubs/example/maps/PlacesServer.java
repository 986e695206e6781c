// Stand-in for the places server at https://maps.example, which can't be had here: once installed,
// an https download of https://maps.example/xml/places reads the KML file that the system property
// places.file names (places.kml beside this file by default). It serves no other address.
package example.maps;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class PlacesServer extends URLStreamHandler {

    public static final String ADDRESS = "https://maps.example/xml/places";

    private PlacesServer() {
    }

    /** Installs the stand-in for https once in this JVM (the URL factory can be set only once). */
    public static void install() {
        if (System.getProperties().putIfAbsent("places.server", "installed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new PlacesServer() : null);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!ADDRESS.equals(url.toString())) {
            throw new FileNotFoundException(url + " is not served here");
        }
        return new URLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(System.getProperty("places.file", "stubs/example/maps/places.kml"));
            }
        };
    }
}
