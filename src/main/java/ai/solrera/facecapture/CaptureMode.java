package ai.solrera.facecapture;

/**
 * The capture mode indicates whether the system should be prompting the user
 * to perform steps for enrollment or just for verification (once a user has enrolled).
 */
enum CaptureMode {
  /**
   * The mode picks the image file prefix and whether the activity runs a countdown.
   */
  ENROLL, VERIFY
}
