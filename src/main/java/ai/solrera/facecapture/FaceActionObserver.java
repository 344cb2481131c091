package ai.solrera.facecapture;

import android.graphics.Bitmap;

/**
 * Callbacks for face detection events, implemented by FaceCaptureActivity.
 */
interface FaceActionObserver {
    /**
     * The activity stores the bitmap only when action is the next one it expects.
     */
    void onFaceAction(FaceAction action, Bitmap b);
    void onFaceEval(String displayText);
    void onFaceSizeOk();
    void onFaceTooSmall();

    void onMotionTooFast();
}
