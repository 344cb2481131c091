/*
 * Wraps one camera bitmap as an overlay graphic and stretches it over the whole canvas, ignoring
 * aspect ratio, so graphics added after it draw on top of the frame.
 */
package ai.solrera.facecapture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws the camera frame over the whole overlay, so the overlay shows what the camera sees.
 */
class CameraImageGraphic extends GraphicOverlay.Graphic {

    private final Bitmap mBitmap;

    CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
