// Stand-in for the Firebase ML Kit face landmark, which no registry reachable here serves.
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

public class FirebaseVisionFaceLandmark {
    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;
    public static final int NOSE_BASE = 3;

    final int type;
    private final FirebaseVisionPoint position;

    /**
     * Public here, unlike the library, where only the detector makes landmarks.
     */
    public FirebaseVisionFaceLandmark(int type, FirebaseVisionPoint position) {
        this.type = type;
        this.position = position;
    }

    public FirebaseVisionPoint getPosition() {
        return position;
    }
}
