package ai.solrera.facecapture;

/**
 * String extra keys for the Intent returned from a capture.
 *
 * <p>{@link #EXTRA_IMAGES} contains an ArrayList of FaceAction values.
 */
public class CaptureExtras {
  /**
   * Intent extra holding the actions whose images were captured. It is set in the result of
   * {@link CaptureManager#captureEnrollment(android.app.Activity,int)} or {@link CaptureManager#captureVerification(android.app.Activity,int)}.
   */
  public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
}
