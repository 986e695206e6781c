// Stand-in for the Vision API's Detector (play-services-vision): its detectors run inside Google
// Play services, which these machines lack. Only the members that the app calls are here.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one NV21 frame. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    /** Runs the detector on a camera frame and hands what it found to the processor. */
    void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        // Without a processor the results are dropped here. The Vision API throws
        // IllegalStateException if no processor has been set.
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }
}
