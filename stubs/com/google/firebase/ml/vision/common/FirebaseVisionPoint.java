// Stand-in for the Firebase ML Kit point, which no registry reachable here serves.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionPoint {
    private final Float x;
    private final Float y;

    /**
     * z is dropped here, unlike the library's point, which keeps it.
     */
    public FirebaseVisionPoint(Float x, Float y, Float z) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
