// Stand-in for the Vision API's CameraSource (play-services-vision): it opens the device camera
// through android.hardware.Camera and passes each preview frame to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraSource {

    private final Detector<?> detector;
    private final int width;
    private final int height;
    private final float fps;
    private final boolean autoFocus;
    private Camera camera;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        autoFocus = builder.autoFocus;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Size and frame rate are set exactly as requested. The Vision API instead picks the
        // nearest size and rate the camera supports, while an unsupported value here makes
        // setParameters throw a RuntimeException.
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFrameRate(Math.round(fps));
        String focus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autoFocus && focusModes != null && focusModes.contains(focus)) {
            parameters.setFocusMode(focus);
        }
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        // Each frame is detected inside the preview callback itself. The Vision API hands frames
        // to its own processing thread and skips frames it cannot keep up with.
        camera.setPreviewCallback((data, source) -> {
            Camera.Size size = source.getParameters().getPreviewSize();
            detector.receiveFrame(data, size.width, size.height);
        });
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private float fps = 30.0f;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
