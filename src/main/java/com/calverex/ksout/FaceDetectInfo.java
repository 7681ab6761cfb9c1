/*
 * Holds the outcome of one face check: a status, the detected face, a matting bitmap, a
 * description, and measures of blur, head angles and face margins. Each measure is paired with a
 * validator that compares it to limits the caller passes in. reset clears every field except
 * pathName, so one instance can be reused.
 */
package com.calverex.ksout;

import android.graphics.Bitmap;

import com.megvii.facepp.multi.sdk.FaceDetectApi;

public class FaceDetectInfo {
    public int status;//检查结果
    public String pathName = "";
    /** 检测到的人脸信息 */
    public FaceDetectApi.Face face = null;
    /** 抠图得到的Bitmap对象 */
    public Bitmap mattingBitmap = null;
    /** 人脸规范检测输出信息 */
    public String description = "";

    public void reset(){
        status = 0;
        face = null;
        mattingBitmap = null;
        description = "";

        blurness = 0;
        pitch = 0;
        yaw = 0;
        roll = 0;
        topMarginPercent = 0;
        bottomMarginPercent = 0;
        leftMarginPercent = 0;
        rightMarginPercent = 0;
    }

    public float blurness;
    /**
     * 判断人脸模糊度是否小于阈值。
     * @param blurness 模糊度阈值
     */
    public boolean validBlurness(int blurness) {
        // Strict less-than: a blurness of 0.5 with threshold 1 passes, but a blurness of exactly 1
        // fails.
        return this.blurness < blurness;
    }

    public boolean validLeftEyeStatus() {
        // Requires face to be set, since it is dereferenced without a null check; only eye type 0
        // counts as valid.
        return face.leftEyeType == 0;
    }

    public boolean validRightEyeStatus() {
        return face.rightEyeType == 0;
    }

    public boolean validMouthStatus(boolean enableOpenMouth) {
        // With enableOpenMouth, any mouthType above 1 passes; without it, only type 2 passes. A
        // null face always fails.
        return face != null && (enableOpenMouth ? face.mouthType > 1 : face.mouthType == 2);
    }

    /**
     * 判断俯仰角是否在[low, high]范围内
     */
    public float pitch;
    public boolean validPitch(float low, float high) {
        // Both bounds are inclusive: with low -10 and high 10, a pitch of exactly 10 passes. Yaw,
        // roll and the four margins use the same rule.
        return this.pitch >= low && this.pitch <= high;
    }

    public float yaw;
    public boolean validYaw(float low, float high) {
        return this.yaw >= low && this.yaw <= high;
    }

    public float roll;
    public boolean validRoll(float low, float high) {
        return this.roll >= low && this.roll <= high;
    }


    public float topMarginPercent;
    public boolean validTopMarginPercent(float low, float high) {
        return this.topMarginPercent >= low && this.topMarginPercent <= high;
    }
    public float bottomMarginPercent;
    public boolean validBottomMarginPercent(float low, float high) {
        return this.bottomMarginPercent >= low && this.bottomMarginPercent <= high;
    }
    public float leftMarginPercent;
    public boolean validLeftMarginPercent(float low, float high) {
        return this.leftMarginPercent >= low && this.leftMarginPercent <= high;
    }
    public float rightMarginPercent;
    public boolean validRightMarginPercent(float low, float high) {
        return this.rightMarginPercent >= low && this.rightMarginPercent <= high;
    }
}
