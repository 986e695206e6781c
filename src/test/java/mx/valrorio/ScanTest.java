/*
 * Tests the QR scanner screen Scan end to end without a real camera. Each test builds the activity
 * with CAMERA granted, fires the preview surface callbacks so the scanner opens the shadow camera,
 * and then feeds synthetic NV21 frames that hold a QR code of chosen text. The tests check what
 * decoded text leads to: Vista for links, a share for a vCard, the clipboard for other text, and
 * no second action for a repeated code. open must run before show, since show reads the preview
 * size from the camera that open captures.
 */
package mx.valrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Both are set by open. camera is read by reflection from Scan's cameraSource field and its
     * camera field, so renaming either breaks every test here.
     */
    private Scan scan;
    private Camera camera;

    @Before
    public void startScanner() {
        // Granted before building so the scanner starts without asking;
        // grantedCameraStartsScanning denies it again to cover the asking path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(Robolectric.buildActivity(Scan.class).setup().get());
    }

    /** Creates the preview surface of the scanner and takes the camera that it opened. */
    private void open(Scan activity) {
        scan = activity;
        SurfaceView surface = scan.findViewById(R.id.SurfaceView);
        // The fake holder creates no surface by itself, so each registered callback is told by
        // hand; the camera is opened from these callbacks.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // the camera that the scanner's camera source opened
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraSource"), "camera");
    }

    /** Shows the camera a QR code of the text, as one NV21 preview frame. */
    private void show(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encoded at the preview size, so the matrix has one cell per pixel of the luma plane.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a full-size Y plane followed by interleaved chroma at quarter resolution, so
        // width*height*3/2 bytes; for example 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame is grey-scale; the loop below overwrites only the Y
        // plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and light ones 255; BitMatrix.get takes x before y.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // The shadow camera hands the bytes to the preview callback the scanner registered, and
        // decoding runs from there.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private Intent opened() {
        // A link result is expected to finish the scanner as well as start Vista.
        assertTrue(scan.isFinishing());
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(Vista.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void grantedCameraStartsScanning() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // CAMERA is denied while building so setup asks for it. It is then granted and the answer,
        // with request code 1, is delivered by calling the callback directly.
        ActivityController<Scan> controller = Robolectric.buildActivity(Scan.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Drains work the answer posted before the surface is created and the camera taken.
        shadowOf(Looper.getMainLooper()).idle();
        open(controller.get());
        show("https://www.beach-guide.example/");
        assertEquals("https://www.beach-guide.example/", opened().getDataString());
    }

    @Test
    public void portalCodeOpensVistaWithItsPortalUrl() throws Exception {
        show("zih://d/abc");
        Intent intent = opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.links-portal.example/d/abc", intent.getDataString());
    }

    @Test
    public void webLinkOpensVista() throws Exception {
        show("https://www.beach-guide.example/blog/");
        assertEquals("https://www.beach-guide.example/blog/", opened().getDataString());
    }

    @Test
    public void vCardIsSentAsText() throws Exception {
        String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Ana Ruiz\nEND:VCARD";
        show(card);
        Intent intent = opened();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(card, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherTextIsCopied() throws Exception {
        // Plain text is copied to the clipboard with a toast, and no activity is started.
        show("mesa 12");
        ClipboardManager clipboard = (ClipboardManager) scan.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mesa 12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(scan.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void showsTheTextAndIgnoresTheSameCodeReadAgain() throws Exception {
        show("https://www.beach-guide.example/");
        show("https://www.beach-guide.example/");
        assertEquals("https://www.beach-guide.example/", ((TextView) scan.findViewById(R.id.textView)).getText().toString());
        opened();
        // The second identical frame starts nothing more: after opened() consumes one intent, the
        // queue is empty.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }
}
