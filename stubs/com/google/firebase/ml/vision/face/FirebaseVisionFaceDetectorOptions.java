// Stand-in for the Firebase ML Kit detector options, which no registry reachable here serves.
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    public static final int NO_LANDMARKS = 1;
    public static final int ALL_LANDMARKS = 2;
    public static final int NO_CLASSIFICATIONS = 1;
    public static final int NO_CONTOURS = 1;
    public static final int FAST = 1;

    final int landmarkMode;

    private FirebaseVisionFaceDetectorOptions(int landmarkMode) {
        this.landmarkMode = landmarkMode;
    }

    public static class Builder {
        private int landmarkMode = NO_LANDMARKS;

        /**
         * Ignored here, as are the classification and contour modes; only the landmark mode
         * reaches the detector, unlike the library.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setContourMode(int contourMode) {
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(landmarkMode);
        }
    }
}
