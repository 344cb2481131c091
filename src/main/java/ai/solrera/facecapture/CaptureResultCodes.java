/*
 * Result codes for a capture activity result: one success value and four failure reasons, each a
 * distinct multiple of 1000.
 */
package ai.solrera.facecapture;

public class CaptureResultCodes {
    public static final int RESULT_SUCCESS = 1000;
    public static final int RESULT_FAILURE_TIMEOUT = 2000;
    public static final int RESULT_FAILURE_INCORRECT_ACTION_SEQUENCE = 3000;
    public static final int RESULT_FAILURE_IO_ERROR = 4000;
    public static final int RESULT_FAILURE_DISCONTINUOUS_MOTION = 5000;
}
