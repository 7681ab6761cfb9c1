/*
 * Turns eye and mouth status codes into Chinese labels by array index.
 */
package com.calverex.ksout.utils;

import com.megvii.facepp.multi.sdk.FaceDetectApi;

/**
 * 眼睛、嘴巴状态的中文说明，下标与 {@link FaceDetectApi.EyeStatus}、{@link FaceDetectApi.MouthStatus} 一致
 */
public class FaceDetectUtils {

    private static final String[] EYE_STATUS = {"睁眼", "闭眼", "戴眼镜睁眼", "戴眼镜闭眼", "戴墨镜", "眼睛被遮挡"};
    private static final String[] MOUTH_STATUS = {"戴口罩或捂嘴", "嘴巴被遮挡", "闭嘴", "张嘴"};

    public static String getEyeStatus(int type) {
        // Codes outside the table, e.g. -1 or 6 for eyes, get the fallback label instead of
        // throwing.
        return type >= 0 && type < EYE_STATUS.length ? EYE_STATUS[type] : "眼睛状态未知";
    }

    public static String getMouthStatus(int type) {
        return type >= 0 && type < MOUTH_STATUS.length ? MOUTH_STATUS[type] : "嘴巴状态未知";
    }
}
