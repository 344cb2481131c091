/*
 * Both process overloads end in detect, which wraps the bitmap for Firebase, runs the subclass's
 * detectInImage and, on success, records the bitmap's size on the overlay before calling the
 * subclass's onSuccess; failures go to onFailure. Camera frames are converted and rotated
 * synchronously in toBitmap, so process has finished reading the buffer when it returns, while
 * detection completes later through the task listeners. The bitmap path passes null where frame
 * metadata would go.
 */
package ai.solrera.facecapture;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.nio.ByteBuffer;

/**
 * Runs a detector on each image and hands its results, with the upright image, to onSuccess on
 * the main thread, or the error to onFailure.
 */
abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    /** The NV21 frame is turned into an upright bitmap first, which the detector then reads. */
    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        detect(toBitmap(data, frameMetadata), frameMetadata, graphicOverlay);
    }

    /** A bitmap comes with no frame metadata. */
    @Override
    public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        detect(bitmap, null, graphicOverlay);
    }

    private void detect(final Bitmap image, final FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
        detectInImage(FirebaseVisionImage.fromBitmap(image))
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                        // The size comes from the upright bitmap, for example 480x640 for a
                        // 640x480 frame turned 90 degrees. It is set before onSuccess so the
                        // graphics added there scale correctly.
                        graphicOverlay.setImageSize(image.getWidth(), image.getHeight());
                        VisionProcessorBase.this.onSuccess(image, results, metadata, graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        VisionProcessorBase.this.onFailure(e);
                    }
                });
    }

    /**
     * Converts NV21 (a full-size luma plane, then interleaved V and U for each 2x2 block) to ARGB
     * with the BT.601 video-range formulas, then rotates it upright.
     */
    private static Bitmap toBitmap(ByteBuffer data, FrameMetadata metadata) {
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] nv21 = new byte[data.remaining()];
        data.get(nv21);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The VU plane starts after width*height luma bytes, and each of its rows, width bytes
            // long, serves two luma rows; for 640x480, y = 3 reads from 307200 + 640 = 307840.
            int chromaRow = width * height + (y / 2) * width;
            for (int x = 0; x < width; x++) {
                // Luma below 16 becomes black. Mid grey 128 everywhere gives (128 - 16) * 1.164 =
                // 130.4 with zero chroma, so all three channels round to 130.
                float luma = 1.164f * Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                // Clearing the low bit sends both pixels of a pair to the same V and U bytes: x =
                // 5 reads at offsets 4 and 5.
                int v = (nv21[chromaRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[chromaRow + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(luma + 1.596f * v);
                int g = clamp(luma - 0.813f * v - 0.391f * u);
                int b = clamp(luma + 2.018f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (metadata.getRotation() == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(metadata.getRotation());
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int clamp(float channel) {
        return Math.min(255, Math.max(0, Math.round(channel)));
    }

    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    protected abstract void onSuccess(
            @Nullable Bitmap originalCameraImage,
            @NonNull T results,
            @NonNull FrameMetadata frameMetadata,
            @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);
}
