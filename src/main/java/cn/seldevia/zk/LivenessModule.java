/*
 * Exposes a liveness method to uni-app JavaScript that starts MotionLivenessActivity, then
 * compares the first cropped face it returns with a reference image downloaded from a
 * caller-supplied URL. liveness stores the callback and the URL in fields that onActivityResult
 * reads later, so it must run first. The callback receives either success or a failure message.
 */
package cn.seldevia.zk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.evrozo.liveness.motion.ImageManager;
import com.evrozo.liveness.motion.MotionLivenessActivity;
import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.result.CompareResult;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class LivenessModule extends UniModule {

    /**
     * Same value as Activity.RESULT_OK.
     */
    public static final int RESULT_OK = -1;

    static {
        try {
            // A missing native library is only printed, so the class still loads.
            System.loadLibrary("nllvm1623613607");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static int REQUEST_CODE = 600;

    String TAG = "LivenessModule";

    /**
     * Every result reaching this module is handled, because requestCode is not compared with
     * REQUEST_CODE. A cancel or 0x101 returns without calling the callback at all.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 用户取消验证
        if (resultCode == Activity.RESULT_CANCELED || resultCode == 0x101) {
            return;
        }
        // 没有返回数据时视为失败
        boolean deal_error = true;

        if (data != null) {
            // When data is present the error flag defaults to false; when there is no data it
            // stays true and the result counts as a failure.
            deal_error = data.getBooleanExtra("result_deal_error_inner", false);
        }
        if (deal_error) {
            _callback.invoke("活体检测失败");
        } else if (resultCode == RESULT_OK) {
            // 处理验证成功后返回的截取后的活体人脸图数据
            AsyncTask.execute(() -> {
                // The download and the comparison run off the UI thread, and the callback is
                // posted back to the UI thread.
                List<byte[]> results = ImageManager.getInstance().getCroppedImages();
                try {
                    URL u = new URL(urlString);
                    InputStream in = u.openStream();
                    Bitmap img = BitmapFactory.decodeStream(in);
                    in.close();
                    CompareResult compareResult = new CompareResult();

                    FaceEngineUtils.faceBitmapCompare(img, BitmapFactory.decodeByteArray(results.get(0),0,results.get(0).length), compareResult);

                    mUniSDKInstance.runOnUiThread(() -> {
                        // Similarity must exceed 80 strictly, so exactly 80 fails; a non-zero
                        // errorCode fails regardless of similarity.
                        if (compareResult.errorCode == 0 && compareResult.similar > 80) {
                            _callback.invoke("success");
                        } else {
                            _callback.invoke("活体检测失败");
                        }
                    });
                } catch (IOException e) {
                    // Only an IOException from opening or reading the URL is turned into a failure
                    // callback here.
                    e.printStackTrace();
                    mUniSDKInstance.runOnUiThread(() -> {
                        _callback.invoke("活体检测失败");
                    });
                }


            });
        } else {
            _callback.invoke("活体检测失败");
        }
    }

    String urlString;

    UniJSCallback _callback;

    @UniJSMethod(uiThread = true)
    public void liveness(JSONObject options, UniJSCallback callback) {
        // Both fields are overwritten on each call, so only the latest callback and URL are used.
        _callback = callback;
        urlString = options.getString("url");
        // If there is no instance, or its context is not an Activity, nothing starts and the
        // callback is never invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // PreferenceUtil is initialized with the context before the difficulty, voice flag and
            // action sequence are read from it.
            PreferenceUtil.init(mUniSDKInstance.getContext());
            Intent intent = new Intent(mUniSDKInstance.getContext(), MotionLivenessActivity.class);
            intent.putExtra("extra_difficulty", PreferenceUtil.getDifficulty());
            intent.putExtra("extra_voice", PreferenceUtil.isInteractiveLivenessVoiceOn());
            int[] seqs = PreferenceUtil.getSequence();
            intent.putExtra("extra_sequences", seqs);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
