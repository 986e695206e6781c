// Stand-in for the Vision API's BarcodeDetector (play-services-vision): ZXing decodes the frame's
// luminance. The app asks for format 0, all formats, which is what ZXing's reader tries.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        PlanarYUVLuminanceSource luminance =
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText();
            // At most one code is kept per frame, always under key 0. The Vision API can report
            // several codes in one frame.
            found.put(0, new Barcode(text));
        } catch (ReaderException e) {
            // no code in this frame
        }
        return found;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * The formats are ignored and ZXing tries every format. The Vision API reads only the
         * formats asked for.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
