/*
 * start picks the first front camera, works out how far its frames must turn to stand upright, and
 * opens it with a single reused callback buffer that routes each preview frame to processFrame.
 * processFrame hands the frame to whatever processor is set at that moment and then returns the
 * buffer, so frames that arrive with no processor are simply recycled. The FrameMetadata built in
 * start is shared by every frame until stop. stop closes the camera, so a later start reopens it
 * and recomputes the rotation.
 */
package ai.solrera.facecapture;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.google.firebase.ml.common.FirebaseMLException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens the front camera and hands each NV21 preview frame, with its FrameMetadata, to the frame
 * processor. CameraSourcePreview starts it on resume and stops it on pause; release also stops the
 * processor.
 */
class CameraSource {
    private static final String TAG = "CameraSource";
    /**
     * The overlay shows the frames, so the preview goes to a texture that no view shows; the
     * camera delivers no frames without one.
     */
    private static final int PREVIEW_TEXTURE_NAME = 100;

    private final Activity mActivity;
    private final GraphicOverlay mGraphicOverlay;
    private VisionImageProcessor mFrameProcessor;
    private Camera mCamera;
    private FrameMetadata mFrameMetadata;

    CameraSource(Activity activity, GraphicOverlay overlay) {
        mActivity = activity;
        mGraphicOverlay = overlay;
    }

    /** Replaces the processor; the one before is stopped. */
    void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        if (mFrameProcessor != null) {
            mFrameProcessor.stop();
        }
        mFrameProcessor = processor;
    }

    /** Does nothing while the camera is already open. */
    void start() throws IOException {
        if (mCamera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop ends right after the first front camera is found, so info still holds that
        // camera's data when it is read below.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No front camera");
        }

        // A front camera's frame turns the other way round from the display.
        int displayDegrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // getRotation returns 0 to 3 quarter turns, so a sensor orientation of 270 on a display
        // turned once gives (270 + 90) % 360 = 0.
        int rotation = (info.orientation + displayDegrees) % 360;

        mCamera = Camera.open(cameraId);
        // NV21 is the preview format a camera starts with.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameMetadata = new FrameMetadata(size.width, size.height, rotation, info.facing);
        mCamera.setPreviewTexture(new SurfaceTexture(PREVIEW_TEXTURE_NAME));
        // Only one buffer is given below, 460800 bytes for a 640x480 preview, so the next frame
        // can be filled only after processFrame hands the previous one back.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                processFrame(data, camera);
            }
        });
        // NV21 takes 12 bits a pixel.
        mCamera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        mCamera.startPreview();
    }

    /** The frame is processed before its buffer goes back to the camera for the next one. */
    private void processFrame(byte[] data, Camera camera) {
        if (mFrameProcessor != null) {
            try {
                mFrameProcessor.process(ByteBuffer.wrap(data), mFrameMetadata, mGraphicOverlay);
            } catch (FirebaseMLException e) {
                Log.e(TAG, "Frame processing failed: " + e);
            }
        }
        // The array goes back only after process returns, which keeps the camera from overwriting
        // it while it is still being read.
        camera.addCallbackBuffer(data);
    }

    void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    void release() {
        stop();
        setMachineLearningFrameProcessor(null);
    }
}
