// Stand-in for a face found by the Firebase ML Kit detector, which no registry reachable here
// serves: it holds what the caller that put it in view gave it.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
    private final Rect boundingBox;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final FirebaseVisionFaceLandmark[] landmarks;

    /**
     * Public here so callers can build faces, unlike the library, where faces come only from its
     * detector.
     */
    public FirebaseVisionFace(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ,
                              FirebaseVisionFaceLandmark... landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    /** Returns null when the face has no landmark of that type. */
    public FirebaseVisionFaceLandmark getLandmark(int landmarkType) {
        for (FirebaseVisionFaceLandmark landmark : landmarks) {
            if (landmark.type == landmarkType) {
                return landmark;
            }
        }
        return null;
    }
}
