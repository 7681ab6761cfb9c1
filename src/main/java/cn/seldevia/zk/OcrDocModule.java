/*
 * Lets JavaScript open a camera recognition screen and get back either two recognized text fields
 * or the path of a saved photo. ocrDoc stores the callback and resultType in fields, creates and
 * starts a fresh engine, and launches one of two camera activities for result with REQUEST_CODE.
 * onActivityResult later reads those same fields, so it relies on ocrDoc having run first, and a
 * second ocrDoc call before the result arrives replaces the pending callback. Every result
 * reaching the module ends with engine cleanup.
 */
package cn.seldevia.zk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OcrDocModule extends UniModule {

    String TAG = "OcrDocModule";
    /**
     * Set by each initEngine call, handed to the EngineConfig, and cleaned up at the end of
     * onActivityResult.
     */
    protected TRECAPI engine;
    /**
     * Passed to startActivityForResult in ocrDoc and checked in onActivityResult to pick out
     * results of this module's camera screens.
     */
    public static int REQUEST_CODE = 600;
    UniJSCallback _callback;
    /**
     * Chosen by the caller: 1 returns the NAME and NUM fields, 2 returns a saved image path; any
     * other value gets no callback.
     */
    Integer resultType;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 601 is the result code set on each EngineConfig in ocrDoc; any other pair skips the
        // callback.
        if (requestCode == REQUEST_CODE && resultCode == 601 && data != null) {
            Bundle extras = data.getExtras();
            // The recognition result arrives as a serialized InfoCollection under the extra key
            // info; only the NAME and NUM fields are copied into the JSON sent back.
            if (resultType == 1) {
                InfoCollection ic = (InfoCollection) extras.getSerializable("info");
                JSONObject result = new JSONObject();
                result.put("NAME", ic.getFieldString(TFieldID.NAME));
                result.put("NUM", ic.getFieldString(TFieldID.NUM));
                _callback.invoke(result);
            }
            if (resultType == 2) {
                Bitmap.Config config = Bitmap.Config.RGB_565;

                // The captured frame is read from a static field of the camera activity, not from
                // the intent; a mutable RGB_565 copy is used for the rotation and save, and that
                // copy is recycled once the path has been sent.
                if (WCameraActivity.takeBitmap != null && !WCameraActivity.takeBitmap.isRecycled()) {
                    Bitmap bitmap = WCameraActivity.takeBitmap.copy(config, true);
                    if (bitmap != null) {
                        // Images go to an ocr_doc folder under the app's external cache directory,
                        // created on first use, each file named by the current time in
                        // milliseconds.
                        File dir = new File(mUniSDKInstance.getContext().getExternalCacheDir(), "ocr_doc");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(dir, System.currentTimeMillis() + ".jpg");
                        try {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            Matrix matrix = new Matrix();
                            // Rotates 90 degrees counterclockwise about the centre; createBitmap
                            // with this matrix sizes the output to the rotated bounds, so a
                            // 1280x720 capture is saved as 720x1280.
                            matrix.setRotate(-90, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            // Written as JPEG at quality 100, the highest setting.
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                            bos.flush();
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        _callback.invoke(file.getAbsolutePath());
                        bitmap.recycle();
                    } else {
                        Toast.makeText(mUniSDKInstance.getContext(), "图片为null", Toast.LENGTH_SHORT).show();
                    }
                }

            }


        }
        // No intent data, as when the user backs out of the camera screen, shows a cancel toast
        // instead of invoking the callback.
        if (data == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "取消操作", Toast.LENGTH_SHORT).show();
        }
        // Runs for every result this module receives, whatever its request code, releasing the
        // engine started by ocrDoc.
        if (engine != null) engine.TR_ClearUP();
    }

    @UniJSMethod(uiThread = true)
    public void ocrDoc(JSONObject data, UniJSCallback callback) {
        // Both values are kept in fields because the answer is delivered later from
        // onActivityResult, not from this call.
        _callback = callback;
        resultType = data.getInteger("resultType");
        String docType = data.getString("docType");
        // The engine must exist before the configs below, since each EngineConfig is built around
        // it.
        initEngine();
        // startActivityForResult needs an Activity, so with any other context nothing is launched
        // and the callback is never invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // idcard opens the standard camera screen in SCAN mode with the TIDCARD2 engine, doc
            // opens SimpleCustomUIDocActivity in TAKE mode with TIDDOCUMENT; any other docType
            // launches nothing. Otherwise the two configs differ only in logcat output, which is
            // on for doc.
            if (docType.equals("idcard")) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), WCameraActivity.class);
                EngineConfig config = new EngineConfig(engine, TengineID.TIDCARD2);
                config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                config.setShowModeChange(true);
                config.setbMattingOfIdcard(true);
                config.setCheckCopyOfIdcard(false);
                config.setOpenSmallPicture(true);
                config.setDecodeInRectOfTakeMode(false);
                config.setSaveToData(false);
                // Must stay equal to the 601 checked in onActivityResult, or the result is
                // ignored.
                config.setResultCode(601);
                config.setHideVersionTip(true);
                config.setMakeMeasureSpec(true);
                config.setShowAboutInfo(false);
                config.setLogcatEnable(false);
                config.setLogcatSaveToFile(false);
                config.setForceCamera1(true);
                // The whole config travels to the camera activity as an intent extra under the key
                // EngineConfig.
                intent.putExtra("EngineConfig", config);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            } else if (docType.equals("doc")) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), SimpleCustomUIDocActivity.class);
                EngineConfig config = new EngineConfig(engine, TengineID.TIDDOCUMENT);
                config.setEngingModeType(EngineConfig.EngingModeType.TAKE);
                config.setShowModeChange(true);
                config.setbMattingOfIdcard(true);
                config.setCheckCopyOfIdcard(false);
                config.setOpenSmallPicture(true);
                config.setDecodeInRectOfTakeMode(false);
                config.setSaveToData(false);
                config.setResultCode(601);
                config.setHideVersionTip(true);
                config.setMakeMeasureSpec(true);
                config.setShowAboutInfo(false);
                config.setLogcatEnable(true);
                config.setLogcatSaveToFile(false);
                config.setForceCamera1(true);
                intent.putExtra("EngineConfig", config);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    protected void initEngine() {
        try {
            //get the engine instance.
            engine = new TRECAPIImpl();
            //the basic execution environment of the initialization engine.
            TStatus tStatus = engine.TR_StartUP(mUniSDKInstance.getContext(), engine.TR_GetEngineTimeKey());

            if (tStatus == null || tStatus != TStatus.TR_OK) {
                Toast.makeText(mUniSDKInstance.getContext(), "引擎初始化失败", Toast.LENGTH_SHORT).show();

            }
            Log.d("[ocr]", engine.TR_GetUseTimeString());
            Log.d("[ocr]", engine.TR_GetCopyrightInfo());
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
        }
    }

    /**
     * Both lifecycle hooks only delegate to UniModule.
     */
    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }
}
