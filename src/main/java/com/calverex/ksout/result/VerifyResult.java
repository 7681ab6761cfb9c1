/*
 * Collects the outcome of checking one photo: a result code and message, the source bitmap, a
 * cropped head bitmap and a copy with a guide overlay, face features, and the reasons the photo is
 * unsuitable. isSuccess compares the code with ResultCode.SUCCESS. The two message getters join
 * the reasons. reset returns the object to its starting values so it can be reused, and can keep
 * the source bitmap.
 */
package com.calverex.ksout.result;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class VerifyResult {

    /**
     * 结果代码
     */
    public int errorCode = -1;
    /**
     * 错误消息
     */
    public String errorMessage;

    /**
     * 原图
     */
    public Bitmap src;

    /**
     * 人头
     */
    public Bitmap target;

    /**
     * 人头加白色引导蒙版
     */
    public Bitmap guideLineTarget;

    /**
     * 特征
     */
    public FaceAttrs attrs;

    /**
     * 建议图片提供者不合格的理由
     */
    public List<String> notEligibleMessages = new ArrayList<>();


    /**
     * 是否取成功
     *
     * @return true：表示取放大照成功;false:取放大照失败；
     */
    public boolean isSuccess() {
        return errorCode == ResultCode.SUCCESS;
    }

    /**
     * 是否成功获取到原图
     */
    public boolean eligibleSrc() {
        return src != null;
    }

    public boolean isEligible() {
        return notEligibleMessages.isEmpty();
    }


    /**
     * Same rule as in CompareResult: one reason is returned as is, several are joined by newlines,
     * and with none it falls back to errorMessage.
     */
    public String getSuitableMessage() {
        if (!isEligible()) {
            int size = notEligibleMessages.size();
            if (size == 1)
                return notEligibleMessages.get(0);

            StringBuilder sb = new StringBuilder();

            for (int i = 0, count = notEligibleMessages.size(); i < count; i++) {

                sb.append(notEligibleMessages.get(i));

                if (i < count - 1) {
                    sb.append("\n");
                }

            }

            return sb.toString();

        } else
            return errorMessage;
    }

    /**
     * Unlike getSuitableMessage, this returns an empty string rather than errorMessage when there
     * are no reasons.
     */
    public String getNotEligibleMessage() {

        int size = notEligibleMessages.size();
        if (size == 1)
            return notEligibleMessages.get(0);

        if (notEligibleMessages.size() > 1) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0, count = notEligibleMessages.size(); i < count; i++) {

                sb.append(notEligibleMessages.get(i));

                if (i < count - 1) {
                    sb.append("\n");
                }

            }
            return sb.toString();
        }

        return "";


    }

    /**
     * 人脸处理结果重置
     *
     * @param deleteSource 是否删除原始图像
     */
    public void reset(boolean deleteSource) {

        // The value -1 matches the field initializer, so isSuccess stays false until a caller sets
        // a code; errorMessage becomes empty rather than null.
        errorCode = -1;
        errorMessage = "";
        notEligibleMessages.clear();
        // When deleteSource is false, src survives, so eligibleSrc can still return true after a
        // reset.
        if (deleteSource)
            this.src = null;
        this.target = null;
        this.guideLineTarget = null;
        this.attrs = null;

    }
}
