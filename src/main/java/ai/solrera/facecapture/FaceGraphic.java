/*
 * Draws a white outline around one detected face on the overlay. The face's bounding box is mapped
 * into overlay coordinates with the base class's translate and scale helpers, and the rectangle is
 * rebuilt around the mapped center from half the scaled width and height.
 */
package ai.solrera.facecapture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;

class FaceGraphic extends GraphicOverlay.Graphic {

    private static final float FACE_POSITION_RADIUS = 4.0f;
    private static final float ID_TEXT_SIZE = 30.0f;
    private static final float ID_Y_OFFSET = 50.0f;
    private static final float ID_X_OFFSET = -50.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private final Paint facePositionPaint;
    private final Paint idPaint;
    private final Paint boxPaint;

    /**
     * Volatile, so a face written on one thread is visible to the thread that draws.
     */
    private volatile FirebaseVisionFace firebaseVisionFace;
    private int facing;

    public FaceGraphic(GraphicOverlay overlay, FirebaseVisionFace face, int facing) {
        super(overlay);

        firebaseVisionFace = face;
        this.facing = facing;
        facePositionPaint = new Paint();
        facePositionPaint.setColor(Color.WHITE);

        idPaint = new Paint();
        idPaint.setColor(Color.WHITE);
        idPaint.setTextSize(ID_TEXT_SIZE);

        boxPaint = new Paint();
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    @Override
    public void draw(Canvas canvas) {
        // A local copy is taken so the null check and every later use see the same face.
        FirebaseVisionFace face = firebaseVisionFace;
        if (face == null) {
            return;
        }

        // Draws a bounding box around the face.
        float centerX = translateX(face.getBoundingBox().centerX());
        float centerY = translateY(face.getBoundingBox().centerY());
        // Half sizes are scaled, not translated, because they are lengths rather than positions.
        float halfWidth = scaleX(face.getBoundingBox().width() / 2.0f);
        float halfHeight = scaleY(face.getBoundingBox().height() / 2.0f);
        canvas.drawRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, boxPaint);
    }

    private void drawLandmarkPosition(Canvas canvas, FirebaseVisionFace face, int landmarkId) {
        FirebaseVisionFaceLandmark landmark = face.getLandmark(landmarkId);
        if (landmark != null) {
            FirebaseVisionPoint point = landmark.getPosition();
            canvas.drawCircle(translateX(point.getX()), translateY(point.getY()), 10, idPaint);
        }
    }
}
