/*
 * Carries a detected face's bounding rectangle and feature bytes, and renders those bytes as hex
 * on demand.
 */
package com.calverex.ksout.result;

import android.graphics.Rect;

import com.calverex.ksout.utils.ByteUtils;

/**
 * 图像相关人脸特征
 */
public class FaceAttrs {

    public Rect rect;
    public byte[] feature;
    public String featureHexStr;

    public String featureHexStr(){
        return ByteUtils.bytesToHexString(feature);
    }
}
