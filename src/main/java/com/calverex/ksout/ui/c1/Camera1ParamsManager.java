/*
 * Singleton holding per-facing preview sizes parsed from a JSON asset; Camera1Fragment asks it for
 * the size of the lens being opened.
 */
package com.calverex.ksout.ui.c1;

import android.content.Context;
import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.ksout.utils.ConUtils;

import java.nio.charset.StandardCharsets;

/**
 * Camera1参数：assets中的JSON按镜头朝向（"back"、"front"）给出预览尺寸，例如
 * {"front": {"previewWidth": 1280, "previewHeight": 960}}。
 */
public class Camera1ParamsManager {

    private static Camera1ParamsManager instance;

    /**
     * Starts empty, so lookups before init, or after a failed read, return null instead of
     * failing.
     */
    private JSONObject params = new JSONObject();

    public static synchronized Camera1ParamsManager getInstance() {
        if (instance == null) {
            instance = new Camera1ParamsManager();
        }
        return instance;
    }

    /**
     * 读取assets中的参数文件，读取失败时没有参数。
     */
    public void init(Context context, String assetJsonName) {
        byte[] data = ConUtils.readAssetsData(context, assetJsonName);
        if (data != null) {
            params = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        }
    }

    /**
     * @param facing Camera.CameraInfo.CAMERA_FACING_BACK 或 CAMERA_FACING_FRONT
     * @return 配置的预览宽高，没有配置时返回null
     */
    public int[] getPreviewSize(int facing) {
        // Any facing other than front reads the back entry.
        JSONObject lens = params.getJSONObject(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        // Both keys must exist; a null result makes the fragment fall back to the largest
        // supported size.
        if (lens == null || !lens.containsKey("previewWidth") || !lens.containsKey("previewHeight")) {
            return null;
        }
        return new int[]{lens.getIntValue("previewWidth"), lens.getIntValue("previewHeight")};
    }
}
