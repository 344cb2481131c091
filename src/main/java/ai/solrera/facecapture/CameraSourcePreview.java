/*
 * Keeps the camera source it last started so that stop closes that same camera; stop before any
 * start does nothing.
 */
package ai.solrera.facecapture;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The view that holds the camera preview. The frames themselves are shown by the GraphicOverlay
 * inside it; this view starts the camera source when the activity resumes and stops it when it
 * pauses.
 */
public class CameraSourcePreview extends FrameLayout {
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears what the overlay showed of an earlier run, then opens the camera. */
    void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        overlay.clear();
        // An IOException for a missing front camera reaches the caller after the overlay has been
        // cleared and with mCameraSource already set.
        mCameraSource.start();
    }

    void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }
}
