/*
 * Runs the app from its launcher entry inside Robolectric and prints what the resulting screen
 * shows; it makes no assertions. start grants every permission the package manifest requests and
 * builds the entry activity named by the entry system property (hola by default). It then follows
 * at most one activity that screen started and drains the main looper. Finally it prints the
 * activity class, the WebView's last URL with the drawer titles, and the map camera and markers
 * when a map fragment is present. open is the shared step that turns an intent's component into a
 * fully set-up activity.
 */
package mx.valrorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import example.maps.PlacesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as its launcher does (-Dentry=<activity class>, hola by default), with the
 * permissions of its manifest granted as a user would, follows the intent that the first screen
 * sends, and prints what the screen shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Both setup steps come before any activity is built, because the places download they
        // affect starts while the first screen is being set up.
        PlacesServer.install();
        // the places download runs at once instead of on a background thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_PERMISSIONS fills requestedPermissions with the manifest's permission list; granting
        // all of it up front means no screen stops at a permission prompt.
        PackageInfo info = packages.getPackageInfo("mx.valrorio", PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);

        // A class name given with -Dentry replaces hola; open then fails in Class.forName if the
        // class does not exist, or in asSubclass if it is not an Activity.
        String entry = System.getProperty("entry", hola.class.getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("mx.valrorio", entry);
        Activity activity = open(intent);
        // Only the first started activity is followed, so a chain of forwards is reported at its
        // second screen.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (sent != null) {
            activity = open(sent);
        }
        // Drains work posted to the main thread during setup, such as the posted places result,
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Activity: " + activity.getClass().getName());
        WebView webView = activity.findViewById(R.id.webview);
        // A screen with a WebView is treated as the drawer screen, so R.id.nav_view is expected in
        // the same layout.
        if (webView != null) {
            System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
            Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < drawer.size(); i++) {
                System.out.println("Drawer: " + drawer.getItem(i).getTitle());
            }
        }
        // Only a FragmentActivity has a support fragment manager to look up the R.id.map_render
        // fragment.
        if (activity instanceof FragmentActivity) {
            Object fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map_render);
            if (fragment != null) {
                ((SupportMapFragment) fragment).getMapAsync(map -> {
                    System.out.println("Map camera: " + map.getCameraPosition().target.latitude + ", "
                            + map.getCameraPosition().target.longitude + " zoom " + map.getCameraPosition().zoom);
                    for (Marker marker : map.getMarkers()) {
                        System.out.println("Marker: " + marker.getTitle() + " (" + marker.getSnippet() + ")");
                    }
                });
                // The getMapAsync callback may be queued rather than run at once, so the looper is
                // idled again to get its lines printed before the test ends.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit: the class to build is loaded by the name in its component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // and any activity it started during those steps is already recorded.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
