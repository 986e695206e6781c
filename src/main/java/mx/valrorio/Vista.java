/*
 * Hosts a WebView-based guide: the launching intent becomes a start address, short portal codes
 * are expanded into full portal addresses, and each page load goes through a configured WebView
 * that stores the last address in cookies. Start-up runs resolveStartUrl to set currentUrl, builds
 * the drawer, toolbar and scan button, then calls loadUrl. loadUrl configures settings, cookies
 * and both clients, then chooses between the about page, the offline page, history or a normalized
 * address. The WebViewClient keeps network links inside the view and hands phone, mail, messaging,
 * intent and calendar links to other apps. Connectivity flags and the user-agent string are
 * static, so every instance in the process shares them.
 */
package mx.valrorio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Vista extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private final int codeOff = 0;
    private final int codeWait = 0;
    private final int codeOn = 0b1;


    /**
     * Appended after the app tag when onCreate builds the user agent; it is empty, so only the tag
     * is added.
     */
    public static String extraUserAgent = "";
    /**
     * Static and consumed by loadUrl, which appends the WebView default agent, applies the result
     * and then empties it. Because onCreate appends the tag again, the first page in a process
     * carries the tag twice, and later instances start from the empty string.
     */
    public static String userAgent = "ZihWebApp 0.0.8 city-guide.example  ";
    /**
     * Bundled page that loadUrl shows when checkNetwork finds no connected network.
     */
    public static String offlinePage = "file:///android_asset/www/nonet.htm";

    public static String portalBaseUrl = "https://app.links-portal.example/";
    public static String zihBaseUrl = "https://www.beach-guide.example/";

    /**
     * Starts as the device locale's language code; onCreate replaces it with the value of cookie i
     * on zihBaseUrl when that cookie exists.
     */
    public String language = Locale.getDefault().getLanguage();
    /**
     * Default start address. resolveStartUrl overwrites it only when the launching intent carries
     * an accepted address.
     */
    public String currentUrl = portalBaseUrl + "zihone";
    /**
     * Passed on every in-view load made by loadUrl and the WebViewClient; nothing in this class
     * adds entries, so those loads send no extra headers.
     */
    public final Map extraHeaders = new HashMap();

    /**
     * Static flags written only by checkNetwork and shared by all instances; loadUrl reads
     * onMobile to choose the cache mode.
     */
    private static boolean onWifi = false;
    private static boolean onMobile = false;
    private static boolean connected = false;


    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Reads the active network and records whether it is Wi-Fi or mobile. It returns true for any
     * connected network, including types that are neither. A missing or disconnected network
     * clears connected and returns false.
     */
    private boolean checkNetwork() {

        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            onWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            onMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            if (onWifi) {
                Log.i("ZWA/ZIH", getString(R.string.wifi_detectado));
            connected = true;
            } else if (onMobile){
                Log.i("ZWA/ZIH", getString(R.string.mobile_detectado));
                connected = true;
            } else {
                connected = true;
            }
        } else {
            Log.i("ZWA/ZIH", getString(R.string.no_conexion));
            connected = false;
        }
        return connected;
    }

    /**
     * Decodes with the DEFAULT flag and builds the string with the platform default charset; text
     * that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private static String decodeBase64(String data) {
        byte[] decode = Base64.decode(data.getBytes(StandardCharsets.UTF_8), 0);
        String result = new String(decode);
        return  result;
    }

    // Valor de la cookie name de la dirección url, o null
    private static String getCookie(String url, String name) {
        // The cookie string holds name=value pairs separated by semicolons; for a string holding
        // a=1 and i=es, asking for i trims each pair, splits it at the first equals sign and
        // returns es.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // Limit 2 keeps any further equals signs inside the value; pairs without an equals
                // sign are skipped.
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    // If a name repeats, the first matching pair wins.
                    return pair[1];
                }
            }
        }
        return null;
    }
    /**
     * Case-sensitive prefix test on the raw text; full http or https addresses never match, so
     * callers handle them separately.
     */
    protected static boolean isPortalUrl(String url) {
        boolean redirect = false;
        if (url.startsWith("publik") || url.startsWith("koox") || url.startsWith("zih") || url.startsWith("744") || url.startsWith("feelriviera") || url.startsWith("tulumlocals")) {
            redirect = true;

        }
        return redirect;
    }

    /**
     * Returns true when the permission was missing and a request with code 1 was made, and false
     * when it is already granted. This is the reverse of the sense used by the other request
     * helpers.
     */
    public boolean requestCameraPermission() {
        // Si no tenemos, pedirlo
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                return true;
        }   else{
                // La tenemos
                return false;
        }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it either shows an
     * explanation dialog whose OK button asks for it, or asks at once with request code 0, and
     * returns false before the user answers. The tel: handler uses the result to choose between
     * calling directly and opening the dialer.
     */
    public boolean requestCallPhonePermission() {
        // Si no tenemos, pedirlo
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // mostrar información adicional
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.necesario_permiso)
                        .setMessage(R.string.necesario_permiso_telefonear)
                        .setPositiveButton(R.string.ok, (dialog, which) -> onCallPhoneDialogOk(dialog, which)).create();
                alertDialog.show();
            }
            else {
                // pedir el permiso
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE},0);
            }
            return false;
        }   else{
            // La tenemos
            return true;
        }
    }
    /**
     * Runs from the dialog's positive button, so the system prompt appears only after the
     * explanation.
     */
    private void onCallPhoneDialogOk(DialogInterface dialog, int which) {
        // pedir el permiso
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE},0);
    }

    /**
     * Same flow as requestCallPhonePermission, applied to fine location and also using request
     * code 0; onCreate, the location drawer item and the WebView geolocation prompt call it.
     */
    public boolean requestLocationPermission() {
        // Si no tenemos, pedirlo
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // mostrar información adicional
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.necesario_localizacion)
                        .setMessage(R.string.necesario_permiso_localizacion)
                        .setPositiveButton(R.string.ok, (dialog, which) -> onLocationDialogOk(dialog, which)).create();
                alertDialog.show();
            }
            else {
                // pedir el permiso
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);
            }
            return false;
        }   else{
            return true;
        }
    }
    private void onLocationDialogOk(DialogInterface dialog, int which) {
        // pedir el permiso
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);
    }


    /**
     * Whenever the permission is missing, asks with request code 0 and returns false; returns true
     * only when it is already granted.
     */
    public boolean requestStoragePermission() {
        // Si no tenemos, pedirlo
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return false;
        }   else{
            // La tenemos
            return true;
        }
    }
    /**
     * Requests camera access and opens the scan screen in the same step, without waiting for the
     * permission answer.
     */
    private void onScanClick(View aView) {
        // activar scan
        requestCameraPermission();
        openScanActivity();
    }

    protected static String normalizeUrl(String url) {
        boolean redirect = false;
        if (isPortalUrl(url)) {
            redirect = true;
            // Revisar los que no son tipo zih
            if (url.startsWith("valrorio.mx/") || url.startsWith("744.mx/")) {
                // Domain-style codes already name their host and only need the https scheme in
                // front.
                url = "https://" + url;
            }  else if (url.startsWith("publik.in/") || url.startsWith("feelriviera.com/") || url.startsWith("tulumlocals.com/")) {
                // These hosts get both the https scheme and the www subdomain prefixed.
                url = "https://www." + url;
            }
            else {
                // Remover protocolos
                if (url.startsWith("publik://")) {
                    // Only the scheme is stripped here; a remainder without one of the known
                    // prefixes below stays as the bare code.
                    url = url.substring("publik://".length());
                } else if (url.startsWith("koox://")) {
                    url = url.substring("koox://".length());
                } else if (url.startsWith("zih://")) {
                    url = url.substring("zih://".length());
                } else if (url.startsWith("744://")) {
                    url = url.substring("744://".length());
                }

                // Revisar prefijos conocidos
                if (url.startsWith("d/") || url.startsWith("c/") || url.startsWith("l/") || url.startsWith("e/") || url.startsWith("o/") || url.startsWith("p/")) {
                    // Single-letter path prefixes are portal routes, resolved against
                    // portalBaseUrl.
                    url = portalBaseUrl + url;
                }
                // Decodificar base64
                else if (url.startsWith("k/")) {
                    // Text after k/ is Base64, and the decoded path is appended to portalBaseUrl,
                    // so k/ followed by the encoding of d/abc yields the same address as d/abc.
                    String base64 = decodeBase64(url.substring("k/".length()));
                    url = portalBaseUrl + base64;
                }
            }
        }
        Log.d("ZWA/ZIH", "portal (" + redirect + "): " + url);
        return url;
    }

    // Inicializar
    private void loadUrl(String url) {

        // Runs on every call, so settings, cookies and both clients are installed again each time
        // loadUrl runs.
        webView = findViewById(R.id.webview);

        // Concatenar userAgent
        userAgent = userAgent + " " + webView.getSettings().getUserAgentString() ;
        WebSettings webSettings = webView.getSettings();
        // The first call after onCreate applies the built tag plus the WebView default agent.
        webSettings.setUserAgentString(userAgent);
        // Because userAgent is cleared here, a later call only puts a space in front of the agent
        // already set on the view.
        userAgent = "";

        // onMobile still holds the result of an earlier checkNetwork call, because this method
        // calls checkNetwork only further down; on the first load in a process it is false. On
        // mobile data, cached copies are used even when expired, and the network only when no copy
        // exists.
        if (onMobile) {
            // usar cache si existe
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webSettings.setJavaScriptEnabled(true);
        // Pages cannot open windows by script, and with multiple windows turned off, links that
        // target a new window load in this same view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setGeolocationEnabled(true);

        // No permitir nueva ventana
        webSettings.setSupportMultipleWindows(false);

        // DOM storage and the database API are on for pages that keep local state.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Permitir toda clase de archivos
        webSettings.setAllowContentAccess(true);
        // Content and file access, including from file URLs to any origin, apply to the bundled
        // asset pages.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLoadsImagesAutomatically(true);
        // Media still needs a tap to start playing.
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Secure pages may load insecure subresources, and third-party cookies are accepted for
        // this view.
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cookieManager.acceptThirdPartyCookies(webView);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // File-scheme cookies are allowed as well.
        CookieManager.allowFileSchemeCookies();
        CookieManager.setAcceptFileSchemeCookies(true);

        // Marcar mensaje como leido
        cookieManager.setCookie(zihBaseUrl, "cookieconsent_dismissed=yes; path=/");
        // The consent cookie is set on both hosts so their cookie notices stay dismissed inside
        // the app.
        cookieManager.setCookie(portalBaseUrl, "cookieconsent_dismissed=yes; path=/");
        // Recordar la dirección donde nos quedamos
        cookieManager.setCookie(portalBaseUrl, "lstUrl=" + url + "; path=/");
        // The requested address, or the about token, is stored as lstUrl on both hosts; onCreate
        // and onResume read the portal copy back to restore the page.
        cookieManager.setCookie(zihBaseUrl, "lstUrl=" + url + "; path=/");
        Log.d("ZWA/ZIH", "LastURI: " + url);
        // Marcar como app
        cookieManager.setCookie(zihBaseUrl, "zwApp=ZIHmxApp; path=/");
        // Marcar mensaje de cookies como leido
        cookieManager.setCookie("https://in.city-guide.example/", "cookieconsent_status=dismiss; path=/");


        // Chrome client (para Geo y barra de progreso)
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                requestLocationPermission();
                // Besides the system permission request, this dialog lets the user grant or refuse
                // the page's origin. Passing false as the third callback argument means the choice
                // is not retained, so the page prompts again next time.
                new AlertDialog.Builder(Vista.this)
                        .setTitle(R.string.necesario_localizacion)
                        .setMessage(getString(R.string.sitio_pide_localizacion, origin))
                        .setPositiveButton(R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                        .create().show();
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar appears when a load reports under 100 while it is hidden, and it hides
                // once progress reaches 100.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        // Web client (para redirecciones y ventanas)
        webView.setWebViewClient(new WebViewClient() {

            // True when the text is an installed package name; any other text throws
            // NameNotFoundException and gives false.
            private boolean isPackageInstalled(String packagename) {
                PackageManager pm = getPackageManager();
                try {
                    pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlO) {
                // Every http or https address loads in this view with extraHeaders, so the checks
                // below see only other schemes or text.
                if (URLUtil.isNetworkUrl(urlO)) {
                    Log.d("ZWA/ZIH", "Override: " + urlO + " " + extraHeaders);
                    view.loadUrl(urlO, extraHeaders);
                    return true;
                }
                // The whole URL is looked up as a package name; when it is one, a VIEW intent
                // opens it.
                if (isPackageInstalled(urlO)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlO));
                    startActivity(intent);
                    Log.d("ZWA/ZIH", "Intent view: " + urlO);
                    return true;
                }
                // telefonear
                if (urlO.startsWith("tel:")) {
                    // ACTION_CALL is used only when the call permission is already granted;
                    // otherwise the dialer opens with the number while the permission is asked
                    // for.
                    Intent intent = new Intent(requestCallPhonePermission() ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(urlO));
                    startActivity(intent);
                    return true;
                }
                // compositor de correo
                if (urlO.startsWith("mailto:")) {
                    // Example: mailto:x gives x, rebuilt as a mailto URI for the send-to intent.
                    String mailto = urlO.substring("mailto:".length());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailto, ""));
                    startActivity(intent);
                    return true;
                }
                // whatsapp
                if (urlO.startsWith("whatsapp:")) {
                    getPackageManager().getLaunchIntentForPackage("com.whatsapp");

                    // The messaging URI is passed whole to a VIEW intent for whichever app handles
                    // that scheme.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(urlO));
                    startActivity(intent);
                    return true;
                }

                // Facebook desde web
                if (urlO.contains("facebook.com")) {
                    // Reached only for non-network text containing that domain; both branches
                    // start the same VIEW intent, whether or not the package lookup succeeds.
                    try {
                        getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlO));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlO));
                        startActivity(intent);
                        return true;
                    }
                }

                // Revisar intents
                if (urlO.startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(urlO , Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            // Only browsable activities may match, and clearing the explicit
                            // component and selector keeps the link from naming a specific
                            // activity.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // The view stops this load and returns to the previous page before
                            // anything is launched.
                            view.stopLoading();
                            view.goBack();

                            PackageManager packageManager = context.getPackageManager();
                            // When an activity resolves, it is started; otherwise the view loads
                            // the browser_fallback_url extra instead.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                Log.d("ZWA/ZIH", "Override fall: " + extraHeaders + fallbackUrl + urlO);
                                view.loadUrl(fallbackUrl, extraHeaders);
                            }
                        }

                        return true;
                    } catch (URISyntaxException e) {
                        Log.e("ZWA/ZIH", "Can't resolve intent://", e);
                        // Returning false lets the WebView try to load the unparsable link itself.
                        return false;
                    }
                }

               // Calendar files open the calendar agenda activity by class name. If it is absent,
               // a store view intent starts instead, and the link is always treated as handled.
               if (urlO.endsWith(".ics")) {
                    try {
                        Intent calendar = new Intent();
                        calendar.setClassName("com.android.calendar","com.android.calendar.AgendaActivity");
                        startActivity(calendar);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("http://play.google.com/store/" + "apps/details?id=" ));
                        startActivity(intent);
                    }
                    return true;
                }
                Log.d("ZWA/ZIH", "Cargando finali " + urlO);
                // Any remaining scheme loads in the view.
                view.loadUrl(urlO, extraHeaders);
                return true;
            }
        });

        // The About menu item's token selects the bundled about page without checking the network.
        if ("ZihWebApp-version".equals(url)) {
            // si estamos viendo sobre la app
            webView.loadUrl("file:///android_asset/www/publik.htm");
            Log.d("ZWA/ZIH", "Cargando about " + webView.getUrl());
        } else if (checkNetwork()) {
            // revisar si tenemos conexión a internet
            if (url == null && webView.canGoBack()) {
                // A null address with history returns to the previous page instead of loading.
                webView.goBack();
                Log.d("ZWA/ZIH", "Cargando " + webView.getUrl());
            } else if (isPortalUrl(url)) {
                Log.d("ZWA/ZIH", "esPortal: " + url);
                // normalizeUrl expands portal codes before loading; other addresses load as given.
                webView.loadUrl(normalizeUrl(url), extraHeaders);
            } else {
                Log.d("ZWA/ZIH", "Cargando final " + url);
                webView.loadUrl(url, extraHeaders);
            }
        } else {
            // With no connection, the bundled offline page replaces the requested address.
            webView.loadUrl(offlinePage);
        }
    }

    public String resolveStartUrl() {
        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        String type = intent.getType();

        // Preparar intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A MAIN intent overrides the start only when its data is a portal code or network URL,
        // and the raw text is kept; loadUrl expands it later.
        if (action.endsWith("MAIN") && data != null && (isPortalUrl(data.toString()) || URLUtil.isNetworkUrl(data.toString()))) {
            currentUrl = data.toString();
            Log.d("ZWA/ZIH", "Main: " + currentUrl);
        } else if (action.endsWith("VIEW")) {
            // Data that is neither a portal code nor http or https is ignored, leaving currentUrl
            // as it was.
            String click = data.toString();
            if (isPortalUrl(click)) {
                currentUrl = normalizeUrl(click);
                Log.d("ZWA/ZIH", "portal link " + currentUrl);
            } else if (click.startsWith("http://") || click.startsWith("https://")) {
                currentUrl = click;
                Log.d("ZWA/ZIH", "no portal link " + currentUrl);
            }
            Log.d("ZWA/ZIH", "View: " + currentUrl);

        } else if (Intent.ACTION_SEND.equals(action) && type != null) {

            // Shared plain text is accepted only when it is a portal code or starts with http or
            // https.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if ("text/plain".equals(type) && sharedText != null) {
                if (isPortalUrl(sharedText)) {
                    currentUrl = normalizeUrl(sharedText);
                } else if (sharedText.startsWith("http://") || sharedText.startsWith("https://")) {
                    currentUrl = sharedText;
                }
                Log.d("ZWA/ZIH", "Send: " + currentUrl);
                }

        }

        return currentUrl;
    }

    /**
     * SINGLE_TOP keeps a scan activity already at the top of the stack from being started again.
     */
    public void openScanActivity() {
        Intent scanActivity = new Intent();
        scanActivity.setClass(Vista.this, Scan.class);
        scanActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        scanActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(scanActivity);
    }

    /**
     * Maps each drawer item to a fixed address and loads it directly, bypassing loadUrl, so there
     * is no network check, normalization, lstUrl update or extraHeaders. Some items first ask for
     * a permission their page uses, and the drawer closes afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Manejar los clicks de opciones de menu
        String tmpUrl = portalBaseUrl + "zihone";
        int id = item.getItemId();
        if (id == R.id.nav_d) {
            tmpUrl = portalBaseUrl + "zihone";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_p) {
            tmpUrl = zihBaseUrl + "app-playas-beaches";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_z) {
            tmpUrl = zihBaseUrl + "app-activate";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_n) {
            tmpUrl = zihBaseUrl + "blog/";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_e) {
            tmpUrl = zihBaseUrl + "app-map";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_s) {
            tmpUrl = "https://in.city-guide.example/";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_g) {
            requestCallPhonePermission();
            tmpUrl = portalBaseUrl + "zihmenus";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_o) {
            tmpUrl = zihBaseUrl + "zihstore";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_c) {
            requestCallPhonePermission();
            tmpUrl = portalBaseUrl + "zihdir";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_v) {
            requestStoragePermission();
            tmpUrl = portalBaseUrl + "zihevt";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_f) {
            requestCallPhonePermission();
            tmpUrl = portalBaseUrl + "zihofr";
            webView.loadUrl(tmpUrl);
        } else if (id == R.id.nav_t) {
            webView.loadUrl(portalBaseUrl + "zihre");
        } else if (id == R.id.nav_q) {
            requestLocationPermission();
            // The path comes from a string resource, so it can differ per locale.
            String qUrl = getResources().getString(R.string.zil);
            tmpUrl = zihBaseUrl + qUrl;
            webView.loadUrl(tmpUrl);
        } else {
            // Unknown ids fall back to the home address.
            webView.loadUrl(tmpUrl);
        }

        DrawerLayout navLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Back closes an open drawer first, then walks the WebView history, and finishes only when
     * there is none.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout navLayout = findViewById(R.id.drawer_layout);
        WebView webView = (WebView) findViewById(R.id.webview);
        if (navLayout.isDrawerOpen(GravityCompat.START)) {
            navLayout.closeDrawer(GravityCompat.START);
        } else if (webView.canGoBack()) {
                webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Order matters here. userAgent must be built before loadUrl consumes it, and resolveStartUrl
     * must set currentUrl before loading. webView and progressBar must also be found before
     * loadUrl, whose progress callback uses progressBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAgent = userAgent + "ZihWebApp 0.0.8 city-guide.example " + extraUserAgent;
        Log.i("ZWA/ZIH", "Iniciando: " + currentUrl);

        // Preparar intent
        this.resolveStartUrl();

        // Pedir permisos
        requestCameraPermission();
        // Both permission requests run before the layout is set, and location may show its
        // explanation dialog.
        requestLocationPermission();

        setContentView(R.layout.vista);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(v -> onScanClick(v));

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.webviewProgressBar);

        // Revisar si tenemos hecha una cookie con el idioma
        String cookieIdiomaString = getCookie(zihBaseUrl, "i");
        // Cookie i on zihBaseUrl holds the chosen language and overrides the device locale.
        if (cookieIdiomaString != null) {
            language = cookieIdiomaString;
            Log.i( "ZWA/ZIH", "CookieLocale: " + language);
        } else {
            Log.i( "ZWA/ZIH", "Locale: " + language);
        }

        // Cargar la web
        if (savedInstanceState == null) {
            // A fresh start loads the address resolveStartUrl chose.
            Log.d("ZWA/ZIH", "Nueva: " + currentUrl);
            loadUrl(currentUrl);
        } else {
            // On recreation, a view with content height under 50 counts as empty and reloads the
            // lstUrl cookie, or currentUrl if the cookie is missing; a taller page resets to the
            // home address instead.
            if (webView.getContentHeight() < 50) {
                String lastUrl = getCookie(portalBaseUrl, "lstUrl");
                if (lastUrl == null) {
                    lastUrl = currentUrl;
                }
                Log.d("ZWA/ZIH", "Volviendo: " + lastUrl);
                loadUrl(lastUrl);
            } else {
                currentUrl = portalBaseUrl + "zihone";
                Log.d("ZWA/ZIH", "Inicio vacio");
                loadUrl(currentUrl);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar menu opciones a la barra superior
        getMenuInflater().inflate(R.menu.vista_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar los clicks de opciones de menu
        int id = item.getItemId();

        // The about item passes loadUrl's token so it shows the bundled page.
        if (id == R.id.action_about) {
            // load about page offline
            loadUrl("ZihWebApp-version");
        } else if (id == R.id.action_close) {
            // Closes this activity and every activity below it with the same affinity.
            finishAffinity();
        } else if (id == R.id.action_rate) {
            final String appPackageName = getApplicationContext().getPackageName();
            Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The market scheme opens the store app; when no activity handles it, the web
                // store page for the same package opens instead.
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("http://play.google.com/store/" +
                        "apps/details?id=" + appPackageName));
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_idioma) {
            // Toggles language: the English and Spanish hello pages swap for each other, and
            // portal pages go to the portal language page. Any other page opens the language
            // opposite to cookie i, which is Spanish when the cookie is missing or not es.
            String idiomaString = getCookie(zihBaseUrl, "i");
            if (webView.getUrl().endsWith("hello.html") || webView.getUrl().endsWith("hello.html?tmp=0")) {
                webView.loadUrl(zihBaseUrl + "es/hola.html?i=es&tmp=0");
            } else if (webView.getUrl().endsWith("hola.html") || webView.getUrl().endsWith("hola.html?tmp=0"))  {
                webView.loadUrl(zihBaseUrl + "en/hello.html?i=en&tmp=0");
            } else if (webView.getUrl().startsWith("https://app.links-portal.example/")) {
                webView.loadUrl(portalBaseUrl + "cambidioma");
                Log.i("ZWA/ZIH", webView.getUrl());
            } else {
                if ("es".equals(idiomaString)) {
                    webView.loadUrl(zihBaseUrl + "en/hello.html?tmp=0");
                } else {
                    webView.loadUrl(zihBaseUrl + "es/hola.html?tmp=0");
                }
            }
        }
        // Every branch except rate falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[]grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0, used by call, location and storage, is examined; the camera request
        // uses code 1.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, so a MAIN launch with data loads twice; the reload uses
        // the lstUrl cookie that the preceding loadUrl set, or currentUrl when it is missing.
        super.onResume();
        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        String tmpUrl;
        if (action.endsWith("MAIN") && data != null) {
            tmpUrl = getCookie(portalBaseUrl, "lstUrl");
            if (tmpUrl == null) {
                tmpUrl = currentUrl;
            }
            Log.d("ZWA/ZIH", "Resumir: " + tmpUrl);
            loadUrl(tmpUrl);
        }

    }

}
