/*
 * Runs one guided capture, reading a mode, an ordered action array and a time limit from the
 * launching intent and then reacting to FaceActionObserver callbacks. Each callback that reports
 * the next expected action saves the frame as a private JPEG, records the action in mReturnIntent
 * and advances mExpectedActionIndex until every action is done. Verification runs under a
 * CountDownTimer whose expiry ends with a timeout code, while enrollment counts completed actions
 * instead. The camera source is created once permissions are granted, started in onResume and
 * stopped in onPause.
 */
package ai.solrera.facecapture;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full screen activity that guides the user through a sequence of face actions, saves an image
 * for each action performed in the expected order and returns a result code from
 * {@link CaptureResultCodes} together with the list of captured actions.
 */
public class FaceCaptureActivity extends AppCompatActivity implements
        FaceActionObserver  {
    private static final String TAG = "FaceCaptureActivity";
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Stays null until permissions are granted, and is set back to null if starting it fails,
     * which turns startCameraSource into a no-op.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private TextView mTvGuidance, mTvProgress;
    private ProgressBar mPbGuidance;

    private AppCompatImageView mIvGuidance;

    private CountDownTimer mTimer;

    private CaptureMode mMode;
    private FaceAction[] mActions;
    /**
     * Index into mActions of the next action the user must perform; reaching mActions.length means
     * every action was captured.
     */
    private int mExpectedActionIndex;
    /**
     * Limits the too-fast toast to once per activity instance.
     */
    private boolean mIsTooFastWarningShown;

    /**
     * Passed with every setResult, success or failure, so the caller always gets the EXTRA_IMAGES
     * list of actions captured so far.
     */
    private Intent mReturnIntent;

    // Intent constant extras
    static final String EXTRA_MODE = "FACE_ACTIVITY_EXTRA_MODE";
    /**
     * CaptureManager.launchActivity fills these keys with a CaptureMode, a FaceAction array and a
     * limit in seconds, and onCreate reads them back.
     */
    static final String EXTRA_ACTIONS = "FACE_ACTIVITY_EXTRA_ACTIONS";
    static final String EXTRA_TIME_LIMIT_SECONDS = "FACE_ACTIVITY_EXTRA_TIME_LIMIT_SECONDS";

    /**
     * Saves the bitmap as a quality-100 JPEG in app-private storage, replacing any file of the
     * same name. On an IOException it cancels the countdown and finishes at once with
     * RESULT_FAILURE_IO_ERROR, so callers must check isFinishing afterwards.
     */
    private void writeImage(String fname, Bitmap b) {
        try {
            FileOutputStream fos = this.openFileOutput(fname, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (java.io.IOException ioException) {
            ioException.printStackTrace();
            if (mTimer != null) {
                mTimer.cancel();
            }
            this.setResult(CaptureResultCodes.RESULT_FAILURE_IO_ERROR, mReturnIntent);
            this.finish();
        }
    }

    /**
     * Saves the frame under the mode-specific name from FaceAction.getFileName, then appends the
     * action to the EXTRA_IMAGES list, which CaptureManager.getActionBitmaps uses to choose which
     * files to open.
     */
    private void addActionImage(FaceAction action, Bitmap b) {
        writeImage(action.getFileName(mMode), b);
        ((ArrayList<FaceAction>)mReturnIntent.getSerializableExtra(CaptureExtras.EXTRA_IMAGES)).add(action);
    }

    /**
     * Evaluation text from the detector is ignored; nothing on screen is updated from it.
     */
    @Override
    public void onFaceEval(String displayText) {
        return;
    }

    private String currentFaceEvalText = "";
    /**
     * Shows the picture and prompt for mActions[mExpectedActionIndex], so callers must keep that
     * index below mActions.length. The image view is set directly, while the text change is posted
     * with runOnUiThread.
     */
    private void setGuidance() {
        Bitmap b = null;
        String txtGuidance = "";
        switch (mActions[mExpectedActionIndex]) {
            case LOOK_FRONT:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_look_front);
                txtGuidance = getString(R.string.face_capture_look_front);
                break;
            case TILT_LEFT:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_tilt_left);
                txtGuidance = getString(R.string.face_capture_tilt_left);
                break;
            case TILT_RIGHT:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_tilt_right);
                txtGuidance = getString(R.string.face_capture_tilt_right);
                break;
            case LOOK_LEFT:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_look_left);
                txtGuidance = getString(R.string.face_capture_look_left);
                break;
            case LOOK_RIGHT:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_look_right);
                txtGuidance = getString(R.string.face_capture_look_right);
                break;
            case LOOK_UP:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_look_up);
                txtGuidance = getString(R.string.face_capture_look_up);
                break;
            case LOOK_DOWN:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.face_capture_look_down);
                txtGuidance = getString(R.string.face_capture_look_down);
                break;
        }

        mIvGuidance.setImageBitmap(b);
        final String txtGuidanceFinal = txtGuidance;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("runOnUiThread","setGuidance");
                mTvGuidance.setText(txtGuidanceFinal);
            }
        });
    }

    @Override
    public void onFaceSizeOk() {
        return;
    }

    /**
     * Advances only when the reported action equals the expected one; any other action is dropped
     * without recording or failing, and the same prompt is shown again.
     */
    @Override
    public void onFaceAction(FaceAction action, Bitmap bitmap) {

        Log.d(TAG, action.toString());

        // Handles callbacks that arrive after every action was already matched: success is
        // reported again and the array is never indexed past its end.
        if (mExpectedActionIndex == mActions.length) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            this.setResult(CaptureResultCodes.RESULT_SUCCESS, mReturnIntent);
            this.finish();
            return;
        }

        // For example, with LOOK_FRONT then TILT_LEFT expected and the index at 1, a LOOK_LEFT
        // report skips this block, keeps the index at 1 and re-shows the tilt-left prompt.
        if (action == mActions[mExpectedActionIndex]) {
            addActionImage(action, bitmap);
            // writeImage has already ended the capture with an IO error.
            if (isFinishing()) {
                return;
            }
            mExpectedActionIndex += 1;

            if (mMode == CaptureMode.ENROLL) {
                // Enrollment shows completed actions on the bar and remaining ones as text: with 7
                // actions, after the first match the bar reads 1 and the text reads 6.
                int progress = mActions.length - mExpectedActionIndex;
                mPbGuidance.setProgress(mExpectedActionIndex);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("runOnUiThread","onFaceAction");
                        mTvProgress.setText(progress + "");
                    }
                });

            }
        }

        // Any timer is cancelled before finishing so its onFinish cannot overwrite the success
        // code with a timeout.
        if (mExpectedActionIndex == mActions.length) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            this.setResult(CaptureResultCodes.RESULT_SUCCESS, mReturnIntent);
            this.finish();
        } else {
            setGuidance();
        }
    }

    /**
     * Warns only on the first report, since the flag is cleared only in onCreate.
     */
    @Override
    public void onMotionTooFast() {
        if (!mIsTooFastWarningShown) {
            Toast.makeText(this, getString(R.string.face_capture_move_slower), Toast.LENGTH_LONG).show();
            mIsTooFastWarningShown = true;
        }
    }

    /**
     * Unlike the speed warning, this toast appears on every report.
     */
    public void onFaceTooSmall() {
        Toast.makeText(this, getString(R.string.face_capture_move_closer), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the launch extras and prepares the return intent and progress display for the mode. It
     * then creates the camera source, or asks for permissions first and leaves creation to
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveness);

        mCameraSource = null;
        mTimer = null;
        mExpectedActionIndex = 0;
        mIsTooFastWarningShown = false;

        mPreview = findViewById(R.id.cameraPreview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);


        Intent captureIntent = getIntent();
        mMode = (CaptureMode) captureIntent.getSerializableExtra(EXTRA_MODE);
        mActions = (FaceAction[]) captureIntent.getSerializableExtra(EXTRA_ACTIONS);
        // Falls back to 10 seconds when the extra is missing; CaptureManager's launch path always
        // sets it.
        int timeLimit = captureIntent.getIntExtra(EXTRA_TIME_LIMIT_SECONDS, 10);

        mTvGuidance = findViewById(R.id.tvGuidance);
        mPbGuidance = findViewById(R.id.pbGuidance);
        mIvGuidance = findViewById(R.id.ivGuidance);
        mTvProgress = findViewById(R.id.tvProgress);

        mReturnIntent = new Intent();
        // Starts with an empty list so addActionImage can append to it, and even an early failure
        // returns the extra.
        mReturnIntent.putExtra(CaptureExtras.EXTRA_IMAGES, new ArrayList<FaceAction>());

        // Enrollment has no time limit; the bar counts actions up to mActions.length.
        if (mMode == CaptureMode.ENROLL) {
            mPbGuidance.setMax(mActions.length);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("runOnUiThread","onCreate::Enrol");
                    // Seven is the length of CaptureManager's enrollment action list, the number
                    // still to do at the start.
                    mTvProgress.setText("7");
                }
            });

        } else {
            // Verification counts elapsed time in milliseconds instead, so a 60 second limit gives
            // a bar maximum of 60000.
            final long maxTimeMilliseconds = timeLimit * 1000;
            mPbGuidance.setMax((int) maxTimeMilliseconds);
            // Ticks once a second; onFinish ends the activity with RESULT_FAILURE_TIMEOUT and
            // whatever actions were captured.
            mTimer = new CountDownTimer(maxTimeMilliseconds, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // With 60000 ms in total and 45000 ms left, the bar shows 15000 and the text
                    // shows 45.
                    int progress = (int) (maxTimeMilliseconds - millisUntilFinished);
                    mPbGuidance.setProgress(progress);


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("runOnUiThread","onCreate::Timer");
                            mTvProgress.setText( (int) (millisUntilFinished / 1000) + "");
                        }
                    });

                }

                @Override
                public void onFinish() {
                    mPbGuidance.setProgress((int) maxTimeMilliseconds);
                    FaceCaptureActivity.this.setResult(CaptureResultCodes.RESULT_FAILURE_TIMEOUT, mReturnIntent);
                    FaceCaptureActivity.this.finish();
                }
            }.start();
        }
        mPbGuidance.setProgress(0);

        if (allPermissionsGranted()) {
            createCameraSource();
        } else {
            getRuntimePermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Does nothing until a camera source exists; the screen stays on while the capture is
        // visible.
        startCameraSource();
        FaceCaptureActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        // Stops the preview but leaves the countdown running, so time spent in the background
        // still counts toward the limit.
        super.onPause();

        mPreview.stop();
        FaceCaptureActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer keeps onFinish from firing on a destroyed activity; the camera
        // source is released if one was made.
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }


    /**
     * If starting fails, the source is released and set to null, so later resumes skip it.
     */
    private void startCameraSource() {
        if (mCameraSource != null) {
            try {
                if (mPreview == null) {
                    Log.d(TAG, "startCameraSource resume: Preview is null ");
                }
                if (mGraphicOverlay == null) {
                    Log.d(TAG, "startCameraSource resume: graphOverlay is null ");
                }
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.d(TAG, "startCameraSource : Unable to start camera source." + e.getMessage());
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Returns false as soon as any permission from getRequiredPermissions is missing.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    private String[] getRequiredPermissions() {
        // From Android 13 on, WRITE_EXTERNAL_STORAGE is left out of the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.CAMERA,Manifest.permission.INTERNET};
        } else {
            return new String[]{Manifest.permission.CAMERA,Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }


    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "isPermissionGranted Permission granted : " + permission);
            return true;
        }
        Log.d(TAG, "isPermissionGranted: Permission NOT granted -->" + permission);
        return false;
    }

    /**
     * Asks only for permissions not yet granted; the answer comes back through
     * onRequestPermissionsResult.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Reuses an existing source and attaches a FaceDetectionProcessor built with this activity,
     * which implements FaceActionObserver.
     */
    private void createCameraSource() {
        Log.d(TAG, "createCameraSource called!");
        if (mCameraSource == null) {
            mCameraSource = new CameraSource(this, mGraphicOverlay);
        }

        // Any exception while attaching the processor is logged and swallowed, and the activity
        // keeps running.
        try {
            mCameraSource.setMachineLearningFrameProcessor(new FaceDetectionProcessor(FaceCaptureActivity.this));
        } catch (Exception e) {
            Log.d(TAG, "createCameraSource can not create camera source: " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * Ignores the request code and grant results and re-checks every permission itself; the source
     * is created only when all are granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted()) {
            createCameraSource();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
