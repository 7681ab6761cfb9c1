/*
 * Keeps the camera facing and the lens rotation and clip settings in shared preferences through
 * SharePreferenceObj, with the lens settings stored as a JSON string converted by GSonUtils. init
 * writes defaults only on the first run, so values saved later are not overwritten, and the load
 * methods read back what init or the save methods wrote.
 */
package com.calverex.ksout.ui.camera;

import android.hardware.Camera;

import com.calverex.ksout.SharePreferenceObj;
import com.calverex.ksout.utils.GSonUtils;

/**
 * Camera参数配置
 */
public class CameraConfigUtils {

    public static final String SP_CAMERA_FACING = "camera_facing";
    public static final String SP_CAMERA_LENS = "camera_lens";

    /**
     * 初始化配置
     */
    public static void init(int cameraFacing) {
        SharePreferenceObj preferenceObj = SharePreferenceObj.getInstance();
        // If the preference singleton is not ready, nothing is written and the next call to init
        // tries again.
        if (preferenceObj == null) {
            return;
        }
        // The facing key marks that defaults already exist, so both keys are skipped together on
        // every later call.
        if (preferenceObj.has(SP_CAMERA_FACING)) {
            return;
        }
        preferenceObj.saveInt(SP_CAMERA_FACING, cameraFacing);
        preferenceObj.saveString(SP_CAMERA_LENS, createCameraLensJson());
    }

    /**
     * 加载相机方向
     */
    public static int loadCameraFacing() {
        SharePreferenceObj preferenceObj = SharePreferenceObj.getInstance();
        // Falls back to the back camera when no facing has been saved yet.
        return preferenceObj.getInt(SP_CAMERA_FACING, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * 保存相机方向
     */
    public static void saveCameraFacing(int cameraFacing) {
        SharePreferenceObj preferenceObj = SharePreferenceObj.getInstance();
        preferenceObj.saveInt(SP_CAMERA_FACING, cameraFacing);
    }

    /**
     * 加载相机镜头配置
     */
    public static CameraLens loadCameraLens() {
        SharePreferenceObj preferenceObj = SharePreferenceObj.getInstance();
        String json = preferenceObj.getString(SP_CAMERA_LENS);
        // Parses the JSON string saved by init or saveCameraLens back into a CameraLens.
        return GSonUtils.toBean(json, CameraLens.class);
    }

    /**
     * 保存相机镜头配置
     */
    public static void saveCameraLens(String json) {
        SharePreferenceObj preferenceObj = SharePreferenceObj.getInstance();
        preferenceObj.saveString(SP_CAMERA_LENS, json);
    }

    /**
     * Maps "rectangle" and "humanFace" to "_rectangle"; any other value, including null, gives
     * "_square".
     */
    public static String toCameraLensShapeStr(String shape) {
        String result = "_square";
        if ("rectangle".equals(shape) || "humanFace".equals(shape)) {
            result = "_rectangle";
        }
        return result;
    }

    private static String createCameraLensJson() {
        // Default lens settings: front camera rotated 180 with frame rotation 270 and clip 1, back
        // camera rotated 0 with frame rotation 90 and clip 0.
        CameraLens cameraLens = new CameraLens.Builder()
                .frontCameraRotation(180)
                .frontFrameRotation(270)
                .frontClip(1)
                .backCameraRotation(0)
                .backFrameRotation(90)
                .backClip(0)
                .build();
        return GSonUtils.toJson(cameraLens);
    }

}
