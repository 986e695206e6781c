package mx.valrorio;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Scan extends AppCompatActivity {

    private CameraSource cameraSource;
    private final int internetPermissionResult = 0;
    private final int permissionRequestCode = 1;
    private SurfaceView surfaceView;
    private volatile String code = "";
    private volatile String lastCode = "";


    /**
     * Gets height of the navigation bar
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        return realHeight > usableHeight ? realHeight - usableHeight : 0;
    }

    /**
     * Method that modify text view for read code messages
     */
    private void showScannedText(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView1 = Scan.this.findViewById(R.id.textView);
                // set text on the bottom of the screen
                textView1.setGravity(Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL);
                textView1.setText(text);
            }
        });
    }

    /***
     * Check if string text is a valid url
     * @param url text to evaluate
     * @return boolean checked
     */
    private boolean isWebUrl(String url) {
        final Pattern URL_PATTERN = Patterns.WEB_URL;
        String testedUrl = url.toLowerCase();
        Matcher matcher = URL_PATTERN.matcher(testedUrl);
        return matcher.matches();
    }

    /**
     * Copy text to clipboard and show messaje that confirm it
     */
    public void copyToClipboard(final String text) {
        // Posting to the UI thread lets this be called from the detector callback while the
        // clipboard and toast run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("code", text);
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(Scan.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 50, 50);
                toast.show();
            }
        });
    }

    /**
     * Initialize the camera, set the barcode detector and set the actions that we
     * execute after reading a code.
     */
    public void startCamera() {
        // calculating actual window height without navigation bar to avoid preview camera issue
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a usable height of 2214 with a 126-pixel bar gives 2088.
        int windowHeight = metrics.heightPixels - getNavigationBarHeight();
        int windowWidth = metrics.widthPixels;
        Log.i("Metrics preview size", "width " + windowWidth + " and height " + windowHeight);
        /***
         * setup barcode detector
         */
        Detector barcodeDet = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(0)
                .build();

        //handle receiver code events
        /**
         * Receive code, open it or copy it to clipboard
         */
        barcodeDet.setProcessor(new Detector.Processor() {
            @Override
            public void receiveDetections(Detector.Detections barcodeDetections) {
                final SparseArray<Barcode> barcodes = barcodeDetections.getDetectedItems();
                // Only the first barcode is used when several are found in one frame.
                if (barcodes.size() > 0) {
                    code = barcodes.valueAt(0).displayValue;
                    // using a lastcode string to avoid multiple code readings both in the time
                    if(!code.equals(lastCode)){
                        lastCode = code;
                        showScannedText(code);
                        // App URLs are tested before the general web pattern, so they pass through
                        // normalizeUrl before being opened.
                        if(Vista.isPortalUrl(code)) {
                                /*detecting if it is an app url and retrieve only the token*/
                            code = Vista.normalizeUrl(code);
                            Log.i("Portal token", code );
                            openResult(code);
                        }
                        else if(isWebUrl(code))  {
                            Log.i("Url leido", code );
                            openResult(code);
                        }
                        // identify if is a vCard
                        else if(code.startsWith("BEGIN:VCARD"))  {
                            Log.i("Vcard leida", code );
                            openResult(code);
                        } else {
                            Log.i("Texto copiado", code );
                            copyToClipboard(code);
                        }
                        /*
                        This creates a thread that clears the read codes after 5 seconds
                        so the same code can be read again
                         */
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // wait needs the monitor held, otherwise it throws
                                    // IllegalMonitorStateException. Nothing notifies this
                                    // Runnable, so the wait acts as a 5000 ms pause.
                                    synchronized (this) {
                                        wait(5000);
                                        lastCode = "";
                                        code = "";
                                    }
                                } catch (InterruptedException interruptedException){
                                    Log.e("ZWA/ZIH/CAM","Error: No se leyó el código");
                                    interruptedException.printStackTrace();
                                }

                            }
                        }).start();
                    }
                    else {
                        code = "";
                    }

                }
            }

            @Override
            public void release() {

            }
        });
        // build the camera source for the detector
        cameraSource = new CameraSource.Builder(this, barcodeDet)
                .setRequestedPreviewSize(windowHeight, windowWidth)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();

        //image preview creation

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                //Android permissions for Android 6 or above
                if (ContextCompat.checkSelfPermission(Scan.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    // request the permission
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                    try {
                        cameraSource.start(surfaceView.getHolder());
                    } catch (IOException e) {
                        Log.e("CAMERA SOURCE", e.getMessage());
                    }
                } else {
                    try {
                        cameraSource.start(surfaceView.getHolder());
                    } catch (IOException e) {
                        Log.e("CAMERA SOURCE", e.getMessage());
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });

    }

    public void openResult(String result) {
        Intent intent = new Intent();
        intent.setClass(Scan.this, Vista.class);
        // Valid URLs open as a VIEW intent with data. Anything else, for example text starting
        // with "BEGIN:VCARD", goes to the same screen as a text/plain SEND extra.
        if (URLUtil.isValidUrl(result)) {
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(result));
            Log.d("ZWA/ZIH/CAM", "Valid url " + result);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, result);
            intent.setType("text/plain");
            Log.d("ZWA/ZIH/CAM", "text  " + result);
        }
        intent.addFlags(
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
        Log.d("ZWA/ZIH/CAM", "Yendo a la dirección " + result);
        // The scanner closes after handing off the result, so back does not return to a running
        // camera.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // with the permission granted, the screen starts again and opens the camera
        if (requestCode == permissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scan);
        //inizialiting surface view for camera rendering

        surfaceView = findViewById(R.id.SurfaceView);
        //usable for debugging and seen in logcat
        Log.d("ZWA/ZIH/CAM", "Inicializando camara");

        // checking if we have camera permission in devices with API >= 23
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera starts here only when permission is already held. Otherwise the request
            // uses permissionRequestCode, which is 1, the same code used in surfaceCreated, and a
            // grant starts the screen again.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        } else {
            // permission granted, start the camera
            startCamera();
        }
    }
}
