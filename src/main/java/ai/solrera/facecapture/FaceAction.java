/*
 * Names the head poses a capture can prompt for and maps each one to its image file name, with a
 * prefix chosen by capture mode.
 */
package ai.solrera.facecapture;

public enum FaceAction {
  LOOK_FRONT, TILT_LEFT, TILT_RIGHT, LOOK_LEFT, LOOK_RIGHT, LOOK_UP, LOOK_DOWN;

  String getFileName(CaptureMode mode) {
    // Any mode but ENROLL, null included, gets the verify- prefix; for example, LOOK_UP in VERIFY
    // mode gives verify-up.jpg.
    String prefix = (mode == CaptureMode.ENROLL) ? "enroll-" : "verify-";
    switch(this) {
      case LOOK_FRONT:
        return prefix + "front.jpg";
      case TILT_LEFT:
        return prefix + "tilt_left.jpg";
      case TILT_RIGHT:
        return prefix + "tilt_right.jpg";
      case LOOK_LEFT:
        return prefix + "left.jpg";
      case LOOK_RIGHT:
        return prefix + "right.jpg";
      case LOOK_UP:
        return prefix + "up.jpg";
      case LOOK_DOWN:
        return prefix + "down.jpg";
    }
    return null;
  }
}
