package ai.solrera.facecapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.FirebaseApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The entry point to face capture.
 *
 * <p>Initialization should be done via a call to {@link #initialize(Context)}.
 *
 * <p>Then a call to {@link #captureVerification(Activity, int)} or {@link #captureEnrollment(Activity, int)}
 * launches the full screen FaceCaptureActivity for a result, which returns a result code for success or failure.
 * The captured images can then be read with {@link #getActionBitmaps(Context, Intent)} or
 * {@link #getEnrollmentBitmaps(Context)}.
 *
 * <p>The methods in this class are static.
 */
public class CaptureManager {
  /**
   * Fixed order used for every enrollment; getEnrollmentBitmaps reads back exactly these seven
   * actions, so the capture and the read must use the same array.
   */
  private static final FaceAction[] enrollmentActions = new FaceAction[]
          {
            FaceAction.LOOK_FRONT,
            FaceAction.TILT_LEFT,
            FaceAction.TILT_RIGHT,
            FaceAction.LOOK_LEFT,
            FaceAction.LOOK_RIGHT,
            FaceAction.LOOK_UP,
            FaceAction.LOOK_DOWN
          };

  //region "Initialization"
  public static void initialize(Context c) {
    // Sets up the default FirebaseApp from this context; call it once before starting any capture.
    FirebaseApp.initializeApp(c);
  }
  //endregion

  // LOOK_FRONT first, followed by numActions shuffled tilt/look actions
  private static FaceAction[] getRandomActions(int numActions) throws InvalidNumberOfActionsException {
    // Counts outside 0..4 are rejected before any array is built: there are four distinct choices.
    if (numActions > 4 || numActions < 0) {
      throw new InvalidNumberOfActionsException("Number of actions must be between 0 and 4");
    }

    // Only tilt and left/right look actions are drawn at random; LOOK_UP and LOOK_DOWN appear only
    // in enrollment.
    ArrayList<FaceAction> actionChoices = new ArrayList<>();
    actionChoices.add(FaceAction.TILT_LEFT);
    actionChoices.add(FaceAction.TILT_RIGHT);
    actionChoices.add(FaceAction.LOOK_LEFT);
    actionChoices.add(FaceAction.LOOK_RIGHT);
    // Shuffling then taking a prefix gives distinct actions, so no random action repeats within
    // one challenge.
    Collections.shuffle(actionChoices);
    // One extra slot so LOOK_FRONT always comes first, e.g. numActions 2 gives [LOOK_FRONT, x, y];
    // numActions 0 gives just [LOOK_FRONT].
    FaceAction[] randomActions = new FaceAction[numActions + 1];
    randomActions[0] = FaceAction.LOOK_FRONT;
    for (int i = 0; i < numActions; i++) {
      randomActions[i + 1] = actionChoices.get(i);
    }
    return randomActions;
  }

  //region "Launch Face Capture Activity"
  private static void launchActivity(Activity context, CaptureMode mode, FaceAction[] actions, int timeLimitSeconds,  int requestCode) {
    // These extra keys must match the ones FaceCaptureActivity.onCreate reads; FaceAction[]
    // travels as a Serializable extra.
    Intent intent = new Intent(context, FaceCaptureActivity.class);
    intent.putExtra(FaceCaptureActivity.EXTRA_MODE, mode);
    intent.putExtra(FaceCaptureActivity.EXTRA_ACTIONS, actions);
    intent.putExtra(FaceCaptureActivity.EXTRA_TIME_LIMIT_SECONDS, timeLimitSeconds);
    context.startActivityForResult(intent, requestCode);
  }

  public static void captureEnrollment(Activity context, int requestCode) {
    // The activity starts no countdown in ENROLL mode, so this value does not end an enrollment.
    int timeLimitSeconds = 60;
    launchActivity(context, CaptureMode.ENROLL, CaptureManager.enrollmentActions, timeLimitSeconds, requestCode);
  }

  /**
   * Convenience method prompting for one random action after looking to the front, with a 60 second limit
   * @param context (Activity) : The current activity
   * @param requestCode (int) :The request code for the captures
   */
  public static void captureVerification(Activity context, int requestCode) {
    try {
      int timeLimitSeconds = 60;
      // A count of 1 is inside the accepted range, so the exception is never thrown here.
      captureVerification(context, 1, timeLimitSeconds, requestCode);
    } catch (InvalidNumberOfActionsException e) {
      // Will not occur
    }
  }

  /**
   * Variant for returning random action challenges, with a 60 second limit
   * @param context (Activity) : The current activity
   * @param numRandomActions (int)  : Number of random actions to prompt for after looking to the front
   * @param requestCode (int) :The request code for the captures
   * @throws InvalidNumberOfActionsException : If the requested number of actions is greater than 4 or less than 0
   */
  public static void captureVerification(Activity context, int numRandomActions, int requestCode) throws InvalidNumberOfActionsException {
    FaceAction[] randomActions = getRandomActions(numRandomActions);
    int timeLimitSeconds = 60;
    launchActivity(context, CaptureMode.VERIFY, randomActions, timeLimitSeconds, requestCode);
  }

  /**
   * Variant for returning random action challenges
   * @param context (Activity) : The current activity
   * @param numRandomActions (int)  : Number of random actions to prompt for after looking to the front
   * @param timeLimitSeconds (int)  : Maximum number of seconds given for capture
   * @param requestCode (int) :The request code for the captures
   * @throws InvalidNumberOfActionsException : If the requested number of actions is greater than 4 or less than 0
   */
  public static void captureVerification(Activity context, int numRandomActions, int timeLimitSeconds, int requestCode) throws InvalidNumberOfActionsException {
    FaceAction[] randomActions = getRandomActions(numRandomActions);
    launchActivity(context, CaptureMode.VERIFY, randomActions, timeLimitSeconds, requestCode);
  }
  //endregion

  //region "Get Captured Images"
  private static HashMap<FaceAction, Bitmap> getBitmaps(Context context,
                                                        CaptureMode mode, FaceAction[] actions) {
    // Copies the array into a list so both overloads share one reading loop.
    ArrayList<FaceAction> actionList = new ArrayList<>();
    for (FaceAction action : actions) {
      actionList.add(action);
    }
    return getBitmaps(context, mode, actionList);
  }

  private static HashMap<FaceAction, Bitmap> getBitmaps(Context context,
                                                   CaptureMode mode, ArrayList<FaceAction> actions) {
    HashMap<FaceAction, Bitmap> resp = new HashMap<>();
    for (FaceAction action : actions) {
      String fileName = action.getFileName(mode);
      try (FileInputStream in = context.openFileInput(fileName)) {
        // Actions whose file is missing are logged and left out of the map, so the map can have
        // fewer entries than actions.
        resp.put(action, BitmapFactory.decodeStream(in));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return resp;
  }

  public static HashMap<FaceAction, Bitmap> getActionBitmaps(Context context, Intent captureResultIntent) {
    // Only the actions listed in the result intent are read, using VERIFY file names, so images
    // from other actions are not returned.
    ArrayList<FaceAction> actions = (ArrayList<FaceAction>) captureResultIntent.getSerializableExtra(CaptureExtras.EXTRA_IMAGES);
    return getBitmaps(context, CaptureMode.VERIFY, actions);
  }

  /**
   * Reads the images saved during enrollment.
   *
   * <p>Actions whose image file cannot be found are left out of the map.
   *
   * @return a map from each enrollment action to its captured {@link Bitmap}
   */
  public static HashMap<FaceAction, Bitmap> getEnrollmentBitmaps(Context context) {
    return getBitmaps(context, CaptureMode.ENROLL, CaptureManager.enrollmentActions);
  }
  //endregion

}
