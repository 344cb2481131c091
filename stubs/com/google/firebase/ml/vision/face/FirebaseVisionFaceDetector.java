// Stand-in for the Firebase ML Kit face detector, which no registry reachable here serves. With no
// model here, it finds the faces that a caller has put in view with setFacesInView, in any image,
// and none before that; it answers through a real play-services Task, as the detector does.
package com.google.firebase.ml.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
    private static volatile List<FirebaseVisionFace> facesInView = new ArrayList<>();

    private final FirebaseVisionFaceDetectorOptions options;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    /** Puts these faces in front of every detector's camera, in place of the ones before. */
    public static void setFacesInView(FirebaseVisionFace... faces) {
        facesInView = Arrays.asList(faces);
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionFace> found = new ArrayList<>();
        boolean landmarks = options.landmarkMode == FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS;
        for (FirebaseVisionFace face : facesInView) {
            found.add(landmarks ? face : new FirebaseVisionFace(face.getBoundingBox(),
                    face.getHeadEulerAngleY(), face.getHeadEulerAngleZ()));
        }
        // The task is already complete, unlike the library's, which finishes after detection runs
        // in the background.
        return Tasks.forResult(found);
    }

    /**
     * Releases nothing, unlike the library's detector, which frees its model here.
     */
    @Override
    public void close() throws IOException {
    }
}
