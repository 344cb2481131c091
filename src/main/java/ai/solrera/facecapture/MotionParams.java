/*
 * Holds one frame's head pose as built by getMotionParams: two angles and two eye-to-nose slopes.
 * Values are set once in the constructor and only read afterwards.
 */
package ai.solrera.facecapture;

class MotionParams {
    /**
     * Boxed values; the slopes may be null, but isDiscontinuousMotion unboxes both angles, so they
     * must not be null.
     */
    private Float mLeftRightAngle;
    private Float mTiltAngle;
    private Float mSlopeLeftEyeNose;
    private Float mSlopeRightEyeNose;

    MotionParams(Float leftRightAngle, Float tiltAngle, Float slopeLeftEyeNose,
                 Float slopeRightEyeNose) {
        mLeftRightAngle = leftRightAngle;
        mTiltAngle = tiltAngle;
        mSlopeLeftEyeNose = slopeLeftEyeNose;
        mSlopeRightEyeNose = slopeRightEyeNose;
    }

    Float getLeftRightAngle() {
        return mLeftRightAngle;
    }

    Float getTiltAngle() {
        return mTiltAngle;
    }

    public Float getSlopeLeftEyeNose() {
        return mSlopeLeftEyeNose;
    }

    public Float getSlopeRightEyeNose() {
        return mSlopeRightEyeNose;
    }
}
