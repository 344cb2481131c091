/*
 * Runs face detection on camera frames and turns the largest face in each frame into head-pose
 * events for a FaceActionObserver. Detection results arrive in onSuccess, which starts one
 * AsyncTask per frame: its background step picks the biggest face and checks its size, and its
 * progress updates, which run on the UI thread, draw the overlay and call evaluateFaceActions.
 * That method compares each frame's MotionParams with the previous frame's to flag sudden jumps,
 * classifies the pose, and reports a captured image for a front pose first and then for each later
 * change to another pose. stop closes the detector.
 */
package ai.solrera.facecapture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;

import java.io.IOException;
import java.util.List;

class FaceDetectionProcessor extends VisionProcessorBase<List<FirebaseVisionFace>> {

    private static final String TAG = "FaceDetectionProcessor";
    private final FirebaseVisionFaceDetector mDetector;
    /**
     * Stays null until a front pose has been captured; after that it holds the last pose reported
     * to the observer.
     */
    private FaceAction mCurrentPose = null;
    private FaceActionObserver mActionProcessor;
    /**
     * Reference values from the previous evaluated frame; null until the first frame reaches
     * evaluateFaceActions, and replaced on every frame after that.
     */
    private MotionParams mLastMotionParams = null;
    /**
     * Remembers whether the last size check failed, so FACE_TOO_SMALL is published only when a
     * face goes from large enough to too small, not on every small frame.
     */
    private boolean mFaceTooSmall = false;

    public FaceDetectionProcessor(FaceActionObserver actionProcessor) {
        // Landmarks are turned on because getMotionParams needs the two eyes and the nose base;
        // classification and contours are not read anywhere in this class.
        FirebaseVisionFaceDetectorOptions options =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                        .setClassificationMode(FirebaseVisionFaceDetectorOptions.NO_CLASSIFICATIONS)
                        .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                        .setContourMode(FirebaseVisionFaceDetectorOptions.NO_CONTOURS).build();
        mActionProcessor = actionProcessor;
        mDetector = FirebaseVision.getInstance().getVisionFaceDetector(options);
    }

    @Override
    public void stop() {
        try {
            // Closing can throw IOException; it is only logged, so stop never throws to its
            // caller.
            mDetector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close Face Detector: " + e);
        }
    }

    @Override
    protected Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        return mDetector.detectInImage(image);
    }

    /**
     * Picks the face whose bounding box has the largest area, e.g. boxes of 100x120 (12000) and
     * 80x80 (6400) give index 0.
     */
    private int getLargestFaceIndex(List<FirebaseVisionFace> faces) {
        int maxSize = -1;
        int retIndex = -1;
        for (int i = 0; i < faces.size(); i++) {
            Rect boundingBox = faces.get(i).getBoundingBox();
            int size = Math.abs(boundingBox.right - boundingBox.left)
                    * Math.abs(boundingBox.bottom - boundingBox.top);
            // Strict comparison keeps the earlier face on a tie; an empty list returns -1, so
            // callers must check that the list is not empty first.
            if (size > maxSize) {
                maxSize = size;
                retIndex = i;
            }
        }
        return retIndex;
    }

    private double distance (FirebaseVisionPoint a, FirebaseVisionPoint b) {
        return Math.sqrt(Math.pow((a.getX() - b.getX()), 2) + Math.pow((a.getY() - b.getY()), 2));
    }

    /**
     * Builds the pose for one face: Y euler angle as left-right, Z euler angle as tilt, plus the
     * slope of each eye relative to the nose base.
     */
    private MotionParams getMotionParams (FirebaseVisionFace face) {
        float eulerY = face.getHeadEulerAngleY();
        float eulerZ = face.getHeadEulerAngleZ();
        FirebaseVisionFaceLandmark landmarkLeftEye = face.getLandmark(FirebaseVisionFaceLandmark.LEFT_EYE);
        FirebaseVisionFaceLandmark landmarkRightEye = face.getLandmark(FirebaseVisionFaceLandmark.RIGHT_EYE);
        FirebaseVisionFaceLandmark landmarkNoseBase = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE);
        Float slopeLeftEyeNose = null;
        Float slopeRightEyeNose = null;
        // Slopes stay null unless all three landmarks were detected.
        if ((landmarkLeftEye != null) && (landmarkRightEye != null) && (landmarkNoseBase != null)) {
            FirebaseVisionPoint leftEye = landmarkLeftEye.getPosition();
            FirebaseVisionPoint rightEye = landmarkRightEye.getPosition();
            FirebaseVisionPoint noseBase = landmarkNoseBase.getPosition();

            // Slope is rise over run from the nose base to the eye in image coordinates.
            slopeLeftEyeNose = (leftEye.getY() - noseBase.getY()) / (leftEye.getX() - noseBase.getX());
            slopeRightEyeNose = (rightEye.getY() - noseBase.getY()) / (rightEye.getX() - noseBase.getX());

            float leftEyeNoseDistance = (float) distance(leftEye, noseBase);
            float rightEyeNoseDistance = (float) distance(rightEye, noseBase);

            // Keeps the ratio below from dividing by zero when the right eye sits on the nose
            // base.
            if (rightEyeNoseDistance == 0) rightEyeNoseDistance = 0.001f;
            Float eyeNoseDistanceRatio = leftEyeNoseDistance / rightEyeNoseDistance;

            // An unbalanced eye-to-nose distance drops both slopes, e.g. 30 and 60 give a ratio of
            // 0.5, so up and down cannot be judged for that frame.
            if ((eyeNoseDistanceRatio < 0.6) || (eyeNoseDistanceRatio > 1.4)) {
                slopeLeftEyeNose = null;
                slopeRightEyeNose = null;
            }
        }
        return new MotionParams(eulerY, eulerZ, slopeLeftEyeNose, slopeRightEyeNose);
    }

    /**
     * Requires mLastMotionParams to be non-null; evaluateFaceActions only calls this after storing
     * a first frame.
     */
    private boolean isDiscontinuousMotion (MotionParams currentParams) {
        float tiltDelta = Math.abs(mLastMotionParams.getTiltAngle() - currentParams.getTiltAngle());
        float leftRightDelta = Math.abs(mLastMotionParams.getLeftRightAngle() - currentParams.getLeftRightAngle());
        Float leftEyeNoseDelta = null;
        Float rightEyeNoseDelta = null;

        // A slope change is measured only when both frames kept that slope; otherwise the delta
        // stays null and cannot trigger a jump.
        if ((mLastMotionParams.getSlopeLeftEyeNose() != null) && (currentParams.getSlopeLeftEyeNose() != null)) {
            leftEyeNoseDelta = Math.abs(mLastMotionParams.getSlopeLeftEyeNose() -
                    currentParams.getSlopeLeftEyeNose());
        }

        if ((mLastMotionParams.getSlopeRightEyeNose() != null) && (currentParams.getSlopeRightEyeNose() != null)) {
            rightEyeNoseDelta = Math.abs(mLastMotionParams.getSlopeRightEyeNose() -
                    currentParams.getSlopeRightEyeNose());
        }

        Log.d(TAG, "TILTD: " + tiltDelta + " LRAD: " + leftRightDelta + " LENSD: " + leftEyeNoseDelta +
                  " RENSD: " + rightEyeNoseDelta);

        // Any single delta over its limit counts as a jump, e.g. a tilt going from 5 to 40 degrees
        // gives a delta of 35, which is over 30.
        if (tiltDelta > 30) return true;
        if (leftRightDelta > 20) return true;
        if ((leftEyeNoseDelta != null) && (leftEyeNoseDelta > 0.5)) {
            return true;
        }
        if ((rightEyeNoseDelta != null) && (rightEyeNoseDelta > 0.5)) {
            return true;
        }
        return false;
    }

    /**
     * Classifies the current head pose and drives the capture sequence: a front pose must be
     * captured first, then each change to a different non-front pose is reported with the frame's
     * image.
     */
    private void evaluateFaceActions(Bitmap candidateImage, FirebaseVisionFace currentFrameFace) {
        // First get all the relevant parameters
        MotionParams motionParams = getMotionParams(currentFrameFace);

        FaceAction currentFaceMotion;
        // The first frame only becomes the reference; nothing is classified or reported for it.
        if (mLastMotionParams == null) {
            mLastMotionParams = motionParams;
            // This is the first frame to be processed; there is nothing else to be done
            // without a reference frame
            return;
        }

        // Must run before the reference is replaced below, or the frame would be compared with
        // itself and no jump could ever be found.
        boolean discontinuousMotion = isDiscontinuousMotion(motionParams);

        // Keep the current parameters as the reference for the next frame
        mLastMotionParams = motionParams;

        // Checks run in a fixed priority order, so a frame with tilt 25 and left-right 30 is
        // reported as TILT_RIGHT, not LOOK_LEFT.
        if (motionParams.getTiltAngle() > 20) {
            currentFaceMotion = FaceAction.TILT_RIGHT;
            mActionProcessor.onFaceEval("Face tilted right");
        } else if (motionParams.getTiltAngle() < -20) {
            currentFaceMotion = FaceAction.TILT_LEFT;
            mActionProcessor.onFaceEval("Face tilted left");
        } else if (motionParams.getLeftRightAngle() > 25) {
            currentFaceMotion = FaceAction.LOOK_LEFT;
            mActionProcessor.onFaceEval("Face looking left");
        } else if (motionParams.getLeftRightAngle() < -25) {
            currentFaceMotion = FaceAction.LOOK_RIGHT;
            mActionProcessor.onFaceEval("Face looking right");
        } else if ((motionParams.getSlopeLeftEyeNose() != null) && (motionParams.getSlopeRightEyeNose() != null) &&
                (motionParams.getSlopeLeftEyeNose() < 0.35) && (motionParams.getSlopeRightEyeNose() > -0.35)) {
            // Reached only when both slopes survived getMotionParams, e.g. slopes of 0.2 and -0.2
            // count as looking up.
            currentFaceMotion = FaceAction.LOOK_UP;
            mActionProcessor.onFaceEval("Face looking up");
        } else if ((motionParams.getSlopeLeftEyeNose() != null) && (motionParams.getSlopeRightEyeNose() != null) &&
                (motionParams.getSlopeLeftEyeNose() > 1.05) && (motionParams.getSlopeRightEyeNose() < -1.05)) {
            currentFaceMotion = FaceAction.LOOK_DOWN;
            mActionProcessor.onFaceEval("Face looking down");
        } else {
            currentFaceMotion = FaceAction.LOOK_FRONT;
            mActionProcessor.onFaceEval("Face looking front");
        }

        // Until a front face is captured, any other pose only prompts the user and is not
        // recorded.
        if ((mCurrentPose == null) && currentFaceMotion != FaceAction.LOOK_FRONT) {
            mActionProcessor.onFaceEval("Please look front");
            return;
        }

        // The first front pose becomes the current pose and is sent to the observer along with the
        // frame's image.
        if ((mCurrentPose == null) && currentFaceMotion == FaceAction.LOOK_FRONT) {
            mCurrentPose = FaceAction.LOOK_FRONT;
            mActionProcessor.onFaceAction(mCurrentPose, candidateImage);
            Log.d(TAG, "Pose:" + currentFaceMotion);
            mActionProcessor.onFaceEval("Front face found. Do next action");
            return;
        }

            // The front pose has already been captured, so ignore it from here on
        if (currentFaceMotion == FaceAction.LOOK_FRONT) return;

            // Motion has changed, report the new pose with the image
        if (currentFaceMotion != mCurrentPose) {
                // A sudden jump is reported as a warning, but the new pose is still recorded and
                // reported below.
                if (discontinuousMotion) {
                    mActionProcessor.onMotionTooFast();
                }
                // Repeats of the same pose are not reported again; because front frames return
                // early and do not reset this field, going back to a pose after a front frame is
                // not reported either.
                mCurrentPose = currentFaceMotion;
                mActionProcessor.onFaceAction(mCurrentPose, candidateImage);
                Log.d(TAG, "Pose:" + currentFaceMotion);
        }
    }

    @Override
    protected void onSuccess(
            @Nullable Bitmap originalCameraImage,
            @NonNull List<FirebaseVisionFace> faces,
            @NonNull FrameMetadata frameMetadata,
            @NonNull GraphicOverlay graphicOverlay) {

        // A new task is created for every detection result, since an AsyncTask instance can be
        // executed only once.
        FaceDetectionResultTask task = new FaceDetectionResultTask(originalCameraImage, faces, frameMetadata,
                graphicOverlay);
        task.execute();

    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        Log.e(TAG, "Face detection failed " + e);
    }

    class FaceDetectionResultTask extends AsyncTask<Void, String, Void> {

        private Bitmap originalCameraImage;
        private List<FirebaseVisionFace> faces;
        private FrameMetadata frameMetadata;
        private GraphicOverlay graphicOverlay;

        private FaceGraphic faceGraphic;
        private FirebaseVisionFace face;

        FaceDetectionResultTask(
                @Nullable Bitmap originalCameraImage,
                @NonNull List<FirebaseVisionFace> faces,
                @NonNull FrameMetadata frameMetadata,
                @NonNull GraphicOverlay graphicOverlay) {
            this.originalCameraImage = originalCameraImage;
            this.faces = faces;
            this.frameMetadata = frameMetadata;
            this.graphicOverlay = graphicOverlay;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step, so each frame starts from an empty
            // overlay that shows only the camera image, when there is one.
            graphicOverlay.clear();
            if (originalCameraImage != null) {
                CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
                graphicOverlay.add(imageGraphic);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without the camera image a face can be neither sized nor saved, so it is skipped.
            if (faces.size() > 0 && originalCameraImage != null) {
                // The list is known to be non-empty here, so the index is never -1.
                int largestFaceIndex = getLargestFaceIndex(faces);
                face = faces.get(largestFaceIndex);
                Rect faceRect = face.getBoundingBox();

                double faceMaxDim = Math.max(faceRect.width(), faceRect.height());
                // Face size is measured against the image width, e.g. a 200x250 box in a 640-wide
                // image gives 250/640, about 0.39, which passes, while a 200x200 box gives 0.31
                // and is rejected.
                double ratio = faceMaxDim / originalCameraImage.getWidth();
                if (ratio < 0.35) {
                    if (!mFaceTooSmall) {
                        mFaceTooSmall = true;
                        publishProgress("FACE_TOO_SMALL");
                    }
                    return null;
                } else {
                    if (mFaceTooSmall) {
                        mFaceTooSmall = false;
                    }
                    // Unlike FACE_TOO_SMALL, this is published on every frame that passes the size
                    // check.
                    publishProgress("FACE_OK");
                }

                // Facing stays 0 when no frame metadata is given.
                int facing = 0;
                if (frameMetadata != null) {
                    facing = frameMetadata.getCameraFacing();
                }
                faceGraphic = new FaceGraphic(graphicOverlay, face, facing);
                // The face and its graphic are passed through fields because onProgressUpdate
                // receives only the status string.
                publishProgress("EVAL_FACE");

            }
            // Published both when no face was evaluated and after EVAL_FACE, so every frame that
            // is not rejected as too small ends with a redraw request for the overlay.
            publishProgress("NO_FACES");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            for (String s : progress)
                Log.d(TAG, s);
            // Each publishProgress call in this task passes exactly one string, so only the first
            // element is used to choose the action.
            switch (progress[0]) {
                case "EVAL_FACE":
                    graphicOverlay.add(faceGraphic);
                    // Runs on the UI thread, so the pose state in the outer class is read and
                    // written there rather than in doInBackground.
                    evaluateFaceActions(originalCameraImage, face);
                    break;

                case "FACE_TOO_SMALL":
                    mActionProcessor.onFaceTooSmall();
                    break;

                case "FACE_OK":
                    mActionProcessor.onFaceSizeOk();
                    break;

                case "NO_FACES":
                    graphicOverlay.postInvalidate();
                    break;
            }
        }

    }


}
