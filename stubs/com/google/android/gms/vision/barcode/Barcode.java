// Stand-in for the Vision API's Barcode (play-services-vision): the text of a code that was read.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
