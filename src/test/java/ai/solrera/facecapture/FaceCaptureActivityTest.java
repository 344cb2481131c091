/*
 * Drives FaceCaptureActivity end to end under Robolectric. A plain host activity asks
 * CaptureManager to launch the capture, startCapture grants permissions and builds the activity
 * from the launched intent, and frame pushes a synthetic NV21 frame through the real camera
 * preview callback after handing the chosen faces to FirebaseVisionFaceDetector.setFacesInView.
 * Idling the main looper lets detection finish, after which the tests read the progress text,
 * toasts, result code and intent, and the bitmaps CaptureManager keeps for the host.
 * installFrontCamera, frame and face are static so the plugin tests can reuse them.
 */
package ai.solrera.facecapture;

import static ai.solrera.facecapture.FaceAction.LOOK_DOWN;
import static ai.solrera.facecapture.FaceAction.LOOK_FRONT;
import static ai.solrera.facecapture.FaceAction.LOOK_LEFT;
import static ai.solrera.facecapture.FaceAction.LOOK_RIGHT;
import static ai.solrera.facecapture.FaceAction.LOOK_UP;
import static ai.solrera.facecapture.FaceAction.TILT_LEFT;
import static ai.solrera.facecapture.FaceAction.TILT_RIGHT;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark.LEFT_EYE;
import static com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark.NOSE_BASE;
import static com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark.RIGHT_EYE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Face capture from camera frames to saved images and result codes. */
@RunWith(RobolectricTestRunner.class)
public class FaceCaptureActivityTest {
    /**
     * The request code handed to CaptureManager; results are read from the capture activity's
     * shadow rather than delivered back to the host.
     */
    private static final int REQUEST = 5;
    private Activity host;

    @Before
    public void setUp() {
        installFrontCamera();
        // The host only launches the capture and serves as the context whose stored bitmaps
        // CaptureManager returns.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Gives the device a front camera, and runs AsyncTask's background step where it starts, so
     * idling the main looper finishes a frame.
     */
    public static void installFrontCamera() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is the front one and its orientation is left at 0, so with the default display
        // rotation frames need no turning and saved images stay 640 wide.
        ShadowCamera.addCameraInfo(0, front);
    }

    /** Grants the permissions, then starts the capture that the host was asked to start. */
    private ActivityController<FaceCaptureActivity> startCapture(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // This consumes the intent the host started, so each test can start only one capture this
        // way.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so when CAMERA is granted the camera is already
        // open before frame reaches into it.
        return Robolectric.buildActivity(FaceCaptureActivity.class, intent).setup();
    }

    /**
     * Puts the faces in front of the camera and takes one 640x480 frame through to its end. The
     * frame is NV21 mid grey (luma 128 shows as 130, no colour).
     */
    public static void frame(FaceCaptureActivity activity, FirebaseVisionFace... faces) {
        FirebaseVisionFaceDetector.setFacesInView(faces);
        // Reads the private fields mCameraSource and mCamera by name; the camera must already be
        // open, and renaming either field breaks every frame call.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraSource"), "mCamera");
        // toBitmap takes its size from FrameMetadata, not from this array, so the camera's preview
        // size has to be 640x480 for the frame to be read as intended.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The shadow calls CameraSource's preview callback directly, so conversion and detection
        // start here; the success listener then runs when the looper idles.
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A face 300 px wide, 0.47 of the frame. */
    public static FirebaseVisionFace face(FaceAction pose) {
        return face(pose, 300);
    }

    /**
     * Tilts and turns go by the Euler angles; up and down by how high the eyes stand over the nose:
     * 30 px at 30 px to each side gives eye-nose slopes of +-1 (front), 10 px +-0.33 (up), 40 px
     * +-1.33 (down).
     */
    private static FirebaseVisionFace face(FaceAction pose, int size) {
        // A positive turn is used for LOOK_LEFT and a positive tilt for TILT_RIGHT; every other
        // pose keeps both at 0.
        float turn = pose == LOOK_LEFT ? 30 : pose == LOOK_RIGHT ? -30 : 0;
        float tilt = pose == TILT_RIGHT ? 25 : pose == TILT_LEFT ? -25 : 0;
        // Every pose except up and down keeps the 30 px front rise; LOOK_UP, for example, puts
        // both eyes at y = 240 against the nose at 250.
        float eyeRise = pose == LOOK_UP ? 10 : pose == LOOK_DOWN ? 40 : 30;
        // The box starts at 100,100, so its width equals size, the figure that the small-face
        // checks compare with the 640 px frame width.
        return new FirebaseVisionFace(new Rect(100, 100, 100 + size, 100 + size), turn, tilt,
                landmark(LEFT_EYE, 220, 250 - eyeRise), landmark(RIGHT_EYE, 280, 250 - eyeRise),
                landmark(NOSE_BASE, 250, 250));
    }

    private static FirebaseVisionFaceLandmark landmark(int type, float x, float y) {
        return new FirebaseVisionFaceLandmark(type, new FirebaseVisionPoint(x, y, 0f));
    }

    private static String progress(FaceCaptureActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvProgress)).getText().toString();
    }

    private static List<?> capturedActions(FaceCaptureActivity activity) {
        return (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra(CaptureExtras.EXTRA_IMAGES);
    }

    @Test
    public void enrollmentTakesTheSevenPosesInOrder() {
        CaptureManager.captureEnrollment(host, REQUEST);
        FaceCaptureActivity activity = startCapture(CAMERA, INTERNET).get();
        // Progress shows how many poses are left, starting at all seven.
        assertEquals("7", progress(activity));

        frame(activity, face(LOOK_FRONT)); // the first frame only sets the motion reference
        FaceAction[] poses = {LOOK_FRONT, TILT_LEFT, TILT_RIGHT, LOOK_LEFT, LOOK_RIGHT, LOOK_UP, LOOK_DOWN};
        for (int i = 0; i < poses.length; i++) {
            // LOOK_DOWN is shown while LOOK_UP is due, with two poses left, to check that a later
            // pose is not taken early.
            if (poses[i] == LOOK_UP) {
                frame(activity, face(LOOK_DOWN)); // out of order: ignored
                assertEquals("2", progress(activity));
            }
            frame(activity, face(poses[i]));
            // After the pose at index i the count is 6 - i, reaching 0 with LOOK_DOWN.
            assertEquals(String.valueOf(6 - i), progress(activity));
        }

        assertEquals(CaptureResultCodes.RESULT_SUCCESS, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(poses), capturedActions(activity));
        assertEquals(new HashSet<>(Arrays.asList(poses)), CaptureManager.getEnrollmentBitmaps(host).keySet());
        Bitmap front = CaptureManager.getEnrollmentBitmaps(host).get(LOOK_FRONT);
        assertEquals(640, front.getWidth());
        // The centre pixel shows the grey 130 that toBitmap makes of the all-128 frame, give or
        // take 2.
        assertEquals(130, Color.red(front.getPixel(320, 240)), 2);
        assertEquals(130, Color.blue(front.getPixel(320, 240)), 2);
        // Tilting left to right jumps 50 degrees: warned once, though later poses jump too.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.face_capture_move_slower), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingTakesTheLargestFaceAndWarnsWhenItIsSmall() {
        CaptureManager.captureEnrollment(host, REQUEST);
        FaceCaptureActivity activity = startCapture(CAMERA, INTERNET).get();
        String moveCloser = activity.getString(R.string.face_capture_move_closer);

        frame(activity, face(LOOK_FRONT, 200)); // 200 / 640 = 0.31 of the frame: skipped
        // Two small frames in a row give a single move-closer toast.
        frame(activity, face(LOOK_FRONT, 200));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(moveCloser, ShadowToast.getTextOfLatestToast());
        frame(activity, face(TILT_LEFT));
        frame(activity, face(TILT_LEFT)); // no front face yet: nothing is taken
        assertEquals("7", progress(activity));
        // A result that comes without its camera image is skipped.
        new FaceDetectionProcessor(activity).onSuccess(null, Arrays.asList(face(LOOK_FRONT)),
                new FrameMetadata(640, 480, 0, 1), activity.findViewById(R.id.graphicOverlay));
        // Idling runs anything that call posted before the next frame arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // Of the 100 px TILT_LEFT face and the 300 px front face, only the larger is tracked, so
        // the front pose is taken.
        frame(activity, face(TILT_LEFT, 100), face(LOOK_FRONT));
        assertEquals("6", progress(activity));
        List<?> graphics = ReflectionHelpers.getField(activity.findViewById(R.id.graphicOverlay), "mGraphics");
        // After a frame the overlay holds the camera image first, so it is drawn underneath,
        // followed by one FaceGraphic for the tracked face only.
        assertEquals(2, graphics.size());
        assertTrue(graphics.get(0) instanceof CameraImageGraphic);
        assertTrue(graphics.get(1) instanceof FaceGraphic);

        frame(activity, face(LOOK_FRONT, 200)); // small again after a good frame: warned again
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void verificationTakesTheFrontThenTheRandomActions() throws Exception {
        // Asks for two random actions and a 30-second timeout, the figure the timeout test checks
        // against.
        CaptureManager.captureVerification(host, 2, 30, REQUEST);
        FaceCaptureActivity activity = startCapture(CAMERA, INTERNET).get();
        FaceAction[] actions = (FaceAction[]) activity.getIntent().getSerializableExtra(FaceCaptureActivity.EXTRA_ACTIONS);
        assertEquals(LOOK_FRONT, actions[0]);
        // The front pose comes first, and the three actions are all different.
        assertEquals(3, new HashSet<>(Arrays.asList(actions)).size());

        // The extra front frame comes before the actions, as in enrollment, where the first frame
        // only sets the motion reference.
        frame(activity, face(LOOK_FRONT));
        for (FaceAction action : actions) {
            frame(activity, face(action));
        }

        assertEquals(CaptureResultCodes.RESULT_SUCCESS, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(actions), capturedActions(activity));
        assertEquals(new HashSet<>(Arrays.asList(actions)),
                CaptureManager.getActionBitmaps(host, shadowOf(activity).getResultIntent()).keySet());
    }

    @Test
    public void verificationTimesOutWithTheActionsTakenSoFar() throws Exception {
        CaptureManager.captureVerification(host, 1, 30, REQUEST);
        FaceCaptureActivity activity = startCapture(CAMERA, INTERNET).get();
        frame(activity, face(LOOK_FRONT));
        frame(activity, face(LOOK_FRONT));

        // One second short of the 30 given, the capture is still running; the next second ends it
        // with the actions taken so far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(CaptureResultCodes.RESULT_FAILURE_TIMEOUT, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(LOOK_FRONT), capturedActions(activity));
    }

    @Test
    public void verificationEndsWithAnIoErrorWhenTheLastImageCannotBeSaved() throws Exception {
        // With no random actions the front image is the last one, and a directory made at its file
        // path makes saving it fail.
        CaptureManager.captureVerification(host, 0, 30, REQUEST);
        FaceCaptureActivity activity = startCapture(CAMERA, INTERNET).get();
        new File(activity.getFilesDir(), LOOK_FRONT.getFileName(CaptureMode.VERIFY)).mkdirs();
        frame(activity, face(LOOK_FRONT));
        frame(activity, face(LOOK_FRONT));

        assertEquals(CaptureResultCodes.RESULT_FAILURE_IO_ERROR, shadowOf(activity).getResultCode());
    }

    @Test
    public void verificationRejectsCountsOutsideZeroToFour() {
        // 5 goes through the overload without a timeout and -1 through the one with it; neither
        // call starts an activity.
        assertThrows(InvalidNumberOfActionsException.class, () -> CaptureManager.captureVerification(host, 5, REQUEST));
        assertThrows(InvalidNumberOfActionsException.class, () -> CaptureManager.captureVerification(host, -1, 30, REQUEST));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void withoutCameraPermissionItAsksAndStartsOnceGranted() {
        CaptureManager.captureEnrollment(host, REQUEST);
        // Only INTERNET is granted, so the activity asks for CAMERA and leaves mCameraSource null.
        ActivityController<FaceCaptureActivity> controller = startCapture(INTERNET);
        FaceCaptureActivity activity = controller.get();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ReflectionHelpers.getField(activity, "mCameraSource"));

        // As on a device: the permission dialog pauses the activity, and it resumes after the answer.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // After the grant and resume, the first frame sets the reference and the second takes the
        // front pose.
        frame(activity, face(LOOK_FRONT));
        frame(activity, face(LOOK_FRONT));
        assertEquals("6", progress(activity));
    }
}
