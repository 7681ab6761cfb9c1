/*
 * Exposes YJFace to uni-app JavaScript: the call stores the callback and opens YJFaceActivity with
 * request code 6000. A RESULT_OK reply hands its resultPath string to that callback. A cancelled
 * result invokes nothing, and if the instance context is not an Activity nothing is launched.
 */
package cn.seldevia.zk;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class YJFaceModule extends UniModule {
    public static int REQUEST_CODE = 6000;
    static String TAG = "YJFaceModule";

    UniJSCallback _callback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String resultPath = data == null ? "" : data.getStringExtra("resultPath");
            // resultPath is the collector's raw extra, without YJFaceActivity's srcPath fallback,
            // so it can be null when that extra is absent.
            _callback.invoke(resultPath);
        }
    }

    @UniJSMethod(uiThread = true)
    public void YJFace(JSONObject options, UniJSCallback callback) {
        _callback = callback;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent it = new Intent(mUniSDKInstance.getContext(), YJFaceActivity.class);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(it, REQUEST_CODE);
        }
    }

}
