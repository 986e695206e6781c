/*
 * Tests Vista, the WebView screen with a navigation drawer, by building it from various intents in
 * Robolectric and reading the shadow WebView's last loaded URL. The static helpers give every test
 * its shape: start or view builds a set-up Vista, loaded reads the last URL, and openDrawer and
 * drawerClosed drive the drawer. The tests cover how incoming links map to portal and web
 * addresses, the drawer and options menus, and links tapped inside pages. They also cover the
 * chrome client's progress bar and geolocation prompt, back handling, reload on resume, recreation
 * and the scan button.
 */
package mx.valrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;


import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VistaTest {

    private static final String PORTAL = "https://app.links-portal.example/";
    private static final String BEACHES = "https://www.beach-guide.example/";

    /**
     * Robolectric gives each test a fresh application, so permission and connectivity changes made
     * through it stay within one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Vista start(Intent intent) {
        // setClass makes any incoming intent explicit for Vista while keeping its action, data,
        // type and extras.
        intent.setClass(RuntimeEnvironment.getApplication(), Vista.class);
        return Robolectric.buildActivity(Vista.class, intent).setup().get();
    }

    private static Vista view(String link) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static ShadowWebView web(Vista vista) {
        return shadowOf((WebView) vista.findViewById(R.id.webview));
    }

    private static String loaded(Vista vista) {
        return web(vista).getLastLoadedUrl();
    }

    /**
     * Closing animates, so the loop advances the main looper 50 ms at a time and calls
     * computeScroll to step the drawer's settling, for at most 20 steps (1 s); it returns the
     * final state instead of failing itself.
     */
    private static boolean drawerClosed(Vista vista) {
        DrawerLayout drawer = vista.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 20 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        return !drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Passing false opens without animation, so the drawer is open at once.
     */
    private static void openDrawer(Vista vista) {
        ((DrawerLayout) vista.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    }

    @Test
    public void launcherOpensVistaWithThePortalHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        hola launcher = Robolectric.buildActivity(hola.class, launch).setup().get();
        // hola only forwards: it starts Vista with ACTION_VIEW and finishes, and the forwarded
        // intent is built into a Vista to check that it loads PORTAL + "zihone".
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        assertEquals(Vista.class.getName(), sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(PORTAL + "zihone", loaded(start(sent)));
    }

    @Test
    public void opensWhatItIsSent() {
        assertEquals(PORTAL + "d/abc", loaded(view("zih://d/abc")));
        assertEquals(PORTAL + "x/1", loaded(view("koox://k/eC8x")));
        assertEquals("https://744.mx/a", loaded(view("744.mx/a")));
        assertEquals("https://news.example/a?b=1", loaded(view("https://news.example/a?b=1")));

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://news.example/shared");
        // Shared plain text is loaded as a URL.
        assertEquals("https://news.example/shared", loaded(start(send)));
        assertEquals("https://news.example/main", loaded(start(new Intent(Intent.ACTION_MAIN, Uri.parse("https://news.example/main")))));
        // local files are not opened, and a share without text opens the home page
        assertEquals(PORTAL + "zihone", loaded(start(new Intent(Intent.ACTION_MAIN, Uri.parse("file:///data/data/mx.valrorio/files/a.htm")))));
        assertEquals(PORTAL + "zihone", loaded(start(new Intent(Intent.ACTION_SEND).setType("text/plain"))));

        // With no active network even a portal link loads the bundled offline page; this comes
        // last because the change affects every later start in this test.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/www/nonet.htm", loaded(view("zih://d/abc")));
    }

    @Test
    public void portalLinkRules() {
        // isPortalUrl accepts custom schemes and known bare hosts, but not an https host that
        // merely contains zih.
        assertTrue(Vista.isPortalUrl("publik://d/1"));
        assertTrue(Vista.isPortalUrl("tulumlocals.com/x"));
        assertFalse(Vista.isPortalUrl("https://zih.example/"));
        assertEquals(PORTAL + "c/9", Vista.normalizeUrl("publik://c/9"));
        assertEquals(PORTAL + "p/2", Vista.normalizeUrl("744://p/2"));
        assertEquals("https://www.publik.in/a", Vista.normalizeUrl("publik.in/a"));
        assertEquals("https://www.feelriviera.com/b", Vista.normalizeUrl("feelriviera.com/b"));
        // unknown paths lose the scheme and stay off the portal; other links pass unchanged
        assertEquals("q/1", Vista.normalizeUrl("zih://q/1"));
        assertEquals("https://x.example/", Vista.normalizeUrl("https://x.example/"));
    }

    @Test
    public void drawerItemsLoadTheirPagesAndAskForPermissions() {
        Vista vista = view("zih://d/abc");
        NavigationView nav = vista.findViewById(R.id.nav_view);
        // Each row holds a drawer item id, the URL it must load, and the permission it must
        // request, or null for none; the size check keeps the table in step with the menu.
        Object[][] items = {
                {R.id.nav_d, PORTAL + "zihone", null},
                {R.id.nav_p, BEACHES + "app-playas-beaches", null},
                {R.id.nav_z, BEACHES + "app-activate", null},
                {R.id.nav_n, BEACHES + "blog/", null},
                {R.id.nav_e, BEACHES + "app-map", null},
                {R.id.nav_s, "https://in.city-guide.example/", null},
                {R.id.nav_g, PORTAL + "zihmenus", Manifest.permission.CALL_PHONE},
                {R.id.nav_o, BEACHES + "zihstore", null},
                {R.id.nav_c, PORTAL + "zihdir", Manifest.permission.CALL_PHONE},
                {R.id.nav_v, PORTAL + "zihevt", Manifest.permission.WRITE_EXTERNAL_STORAGE},
                {R.id.nav_f, PORTAL + "zihofr", Manifest.permission.CALL_PHONE},
                {R.id.nav_t, PORTAL + "zihre", null},
                {R.id.nav_q, BEACHES + vista.getString(R.string.zil), Manifest.permission.ACCESS_FINE_LOCATION},
        };
        assertEquals(items.length, nav.getMenu().size());
        for (Object[] item : items) {
            // Reopened for every item, because choosing one is expected to close the drawer.
            openDrawer(vista);
            // The last request before the click; comparing by identity afterwards tells whether
            // this item asked for anything.
            ShadowActivity.PermissionsRequest before = shadowOf(vista).getLastRequestedPermission();
            assertTrue(nav.getMenu().performIdentifierAction((Integer) item[0], 0));
            assertEquals(item[1], loaded(vista));
            assertTrue(drawerClosed(vista));
            ShadowActivity.PermissionsRequest asked = shadowOf(vista).getLastRequestedPermission();
            // A null permission must leave the same request object in place, and a named one must
            // produce a new request.
            assertEquals(item[2] == null, asked == before);
            if (item[2] != null) {
                assertEquals(item[2], asked.requestedPermissions[0]);
            }
        }
    }

    @Test
    public void optionsMenuActions() {
        Vista vista = view("zih://d/abc");
        WebView webView = vista.findViewById(R.id.webview);
        shadowOf(vista).clickMenuItem(R.id.action_about);
        assertEquals("file:///android_asset/www/publik.htm", loaded(vista));

        // Loaded directly so the language action sees a portal page; there it goes to the
        // cambidioma page.
        webView.loadUrl(PORTAL + "zihone");
        shadowOf(vista).clickMenuItem(R.id.action_idioma);
        assertEquals(PORTAL + "cambidioma", loaded(vista));
        // On the beach site the toggle picks the other language's home page. From a neutral page
        // with no cookie it goes to Spanish with no i, from Spanish to English with i=en, and from
        // English to Spanish with i=es. The i=es cookie makes a neutral page count as Spanish, so
        // the toggle goes to English with no i.
        webView.loadUrl(BEACHES + "blog/");
        shadowOf(vista).clickMenuItem(R.id.action_idioma);
        assertEquals(BEACHES + "es/hola.html?tmp=0", loaded(vista));
        shadowOf(vista).clickMenuItem(R.id.action_idioma);
        assertEquals(BEACHES + "en/hello.html?i=en&tmp=0", loaded(vista));
        webView.loadUrl(BEACHES + "en/hello.html");
        shadowOf(vista).clickMenuItem(R.id.action_idioma);
        assertEquals(BEACHES + "es/hola.html?i=es&tmp=0", loaded(vista));
        CookieManager.getInstance().setCookie(BEACHES, "i=es; path=/");
        webView.loadUrl(BEACHES + "blog/");
        shadowOf(vista).clickMenuItem(R.id.action_idioma);
        assertEquals(BEACHES + "en/hello.html?tmp=0", loaded(vista));

        shadowOf(vista).clickMenuItem(R.id.action_rate);
        // Rating opens the store details page for the package id.
        assertEquals("market://details?id=mx.valrorio", shadowOf(vista).getNextStartedActivity().getDataString());
        shadowOf(vista).clickMenuItem(R.id.action_close);
        assertTrue(vista.isFinishing());
    }

    @Test
    public void linksInsidePages() {
        Vista vista = view("zih://d/abc");
        WebView webView = vista.findViewById(R.id.webview);
        WebViewClient client = web(vista).getWebViewClient();

        // A plain web link is taken over (true) and loaded in the same WebView with Vista's
        // extraHeaders.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/page"));
        assertEquals("https://news.example/page", loaded(vista));
        assertEquals(vista.extraHeaders, web(vista).getLastAdditionalHttpHeaders());

        // Without CALL_PHONE a tel: link only dials and asks for the permission; once it is
        // granted the same link calls directly.
        client.shouldOverrideUrlLoading(webView, "tel:5551234");
        Intent dial = shadowOf(vista).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(vista).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        client.shouldOverrideUrlLoading(webView, "tel:5551234");
        assertEquals(Intent.ACTION_CALL, shadowOf(vista).getNextStartedActivity().getAction());

        client.shouldOverrideUrlLoading(webView, "mailto:hola@city-guide.example");
        Intent mail = shadowOf(vista).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hola@city-guide.example", mail.getData().getSchemeSpecificPart());

        // Other app schemes are passed on unchanged as a started intent.
        client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hola");
        assertEquals("whatsapp://send?text=hola", shadowOf(vista).getNextStartedActivity().getDataString());

        // The intent: link names a package that is not installed, so its S.browser_fallback_url is
        // loaded, URL-decoded, in the WebView.
        client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=none.example;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end");
        assertEquals("https://fallback.example/", loaded(vista));

        // webcal links are expected to open the calendar's agenda activity.
        client.shouldOverrideUrlLoading(webView, "webcal://eventos.example/fiesta.ics");
        assertEquals("com.android.calendar.AgendaActivity",
                shadowOf(vista).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressBarAndGeolocationPrompt() {
        Vista vista = view("zih://d/abc");
        WebView webView = vista.findViewById(R.id.webview);
        View bar = vista.findViewById(R.id.webviewProgressBar);
        // The bar is visible at 40 percent and gone at 100.
        web(vista).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        web(vista).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // One-element array so the lambda can record the answer; null means the callback has not
        // run yet.
        Boolean[] allowed = {null};
        web(vista).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://news.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        // The prompt is a dialog, so nothing is granted until its positive button is clicked and
        // the looper runs the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allowed[0]);
    }

    @Test
    public void backClosesDrawerThenGoesBackThenFinishes() {
        Vista vista = view("zih://d/abc");
        openDrawer(vista);
        // Back first closes an open drawer without moving the WebView back.
        vista.onBackPressed();
        assertTrue(drawerClosed(vista));
        assertEquals(0, web(vista).getGoBackInvocations());

        // setCanGoBack fakes WebView history: with history back goes back and keeps the screen,
        // and without it back finishes.
        web(vista).setCanGoBack(true);
        vista.onBackPressed();
        assertEquals(1, web(vista).getGoBackInvocations());
        assertFalse(vista.isFinishing());

        web(vista).setCanGoBack(false);
        vista.onBackPressed();
        assertTrue(vista.isFinishing());
    }

    @Test
    public void resumeWithMainAndDataReloads() {
        // A MAIN intent with data reloads that data on resume, replacing whatever was loaded in
        // between; a pause and resume are enough.
        Intent main = new Intent(Intent.ACTION_MAIN, Uri.parse("https://news.example/main"))
                .setClass(app, Vista.class);
        ActivityController<Vista> controller = Robolectric.buildActivity(Vista.class, main).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        webView.loadUrl("https://news.example/other");
        controller.pause().resume();
        assertEquals("https://news.example/main", loaded(controller.get()));
    }

    @Test
    public void recreatedScreenReturnsToTheLastPage() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zih://d/abc")).setClass(app, Vista.class);
        ActivityController<Vista> controller = Robolectric.buildActivity(Vista.class, view).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_about);
        // recreate saves and restores state, and the new screen loads the last page, the about
        // page, not the intent's zih link.
        controller.recreate();
        assertEquals("file:///android_asset/www/publik.htm", loaded(controller.get()));
    }

    @Test
    public void scanButtonAsksForCameraAndOpensScanner() {
        Vista vista = view("zih://d/abc");
        // One click both asks for CAMERA and starts Scan, without waiting for the answer.
        vista.findViewById(R.id.fab).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(vista).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Scan.class.getName(), shadowOf(vista).getNextStartedActivity().getComponent().getClassName());
    }
}
