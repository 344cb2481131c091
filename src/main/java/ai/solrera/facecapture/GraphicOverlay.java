/*
 * Keeps an ordered list of graphics that onDraw paints in turn; add and clear request a redraw
 * through postInvalidate, so they can be called off the main thread. The processor sets the
 * upright image size before handing results on, and every graphic's scale and translate helpers
 * read that size to map frame coordinates onto the view.
 */
package ai.solrera.facecapture;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that draws its graphics in the order they were added.
 * Graphics work in the coordinates of the upright camera frame; the overlay scales them to its own
 * size.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> mGraphics = new ArrayList<>();
    private int mImageWidth;
    private int mImageHeight;

    /**
     * One item drawn on the overlay. translateX/Y map a point of the frame to the view, scaleX/Y a
     * length.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            // Example: an upright 480x640 image on a 1080x1440 view maps x = 100 to 225; until an
            // image size is set, lengths pass through unchanged.
            return mOverlay.mImageWidth == 0 ? horizontal : horizontal * mOverlay.getWidth() / mOverlay.mImageWidth;
        }

        public float scaleY(float vertical) {
            return mOverlay.mImageHeight == 0 ? vertical : vertical * mOverlay.getHeight() / mOverlay.mImageHeight;
        }

        public float translateX(float x) {
            // Translation is pure scaling, with no offset and no mirroring applied.
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        mGraphics.clear();
        postInvalidate();
    }

    public void add(Graphic graphic) {
        mGraphics.add(graphic);
        postInvalidate();
    }

    /** Sets the size of the upright frame that the graphics are placed on. */
    void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : mGraphics) {
            graphic.draw(canvas);
        }
    }
}
