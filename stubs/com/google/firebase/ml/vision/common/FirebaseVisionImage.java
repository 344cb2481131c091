// Stand-in for the Firebase ML Kit image wrapper, which no registry reachable here serves.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {
    /** The stand-in detector looks at no pixels, so the image keeps none. */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage();
    }
}
