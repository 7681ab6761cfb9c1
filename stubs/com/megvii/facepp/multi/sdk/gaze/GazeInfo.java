// Stand-in for the face SDK's gaze of one eye: the pupil's place in the eye box (0..1), the unit
// gaze vector, its roll, pitch and yaw (radians) and the eye's height-to-width ratio.
package com.megvii.facepp.multi.sdk.gaze;

public class GazeInfo {

    private float centerX;
    private float centerY;
    private float vectorX;
    private float vectorY;
    private float vectorZ;
    private float roll;
    private float pitch;
    private float yaw;
    private float hwRatio;

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getVectorX() {
        return vectorX;
    }

    public void setVectorX(float vectorX) {
        this.vectorX = vectorX;
    }

    public float getVectorY() {
        return vectorY;
    }

    public void setVectorY(float vectorY) {
        this.vectorY = vectorY;
    }

    public float getVectorZ() {
        return vectorZ;
    }

    public void setVectorZ(float vectorZ) {
        this.vectorZ = vectorZ;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getHwRatio() {
        return hwRatio;
    }

    public void setHwRatio(float hwRatio) {
        this.hwRatio = hwRatio;
    }
}
