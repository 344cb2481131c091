/*
 * An immutable value built once per camera start and passed with every frame; width and height are
 * the unrotated preview size, so a rotation of 90 or 270 swaps them in the upright image.
 */
package ai.solrera.facecapture;

/**
 * Describes one camera frame: its size as the camera delivers it, the clockwise rotation in
 * degrees that makes it upright, and the facing of the camera that took it.
 */
class FrameMetadata {
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final int mCameraFacing;

    FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mCameraFacing = cameraFacing;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    int getRotation() {
        return mRotation;
    }

    int getCameraFacing() {
        return mCameraFacing;
    }
}
