/*
 * Sets up process-wide libraries when the app starts. MultiDex is installed in attachBaseContext.
 * onCreate then initializes crash reporting, shared preferences, sound, camera parameters, local
 * files and OpenCV on the main thread, and the face engine on a separate thread. onTerminate
 * unregisters sound and releases the face engine parts.
 */
package cn.seldevia.zk;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.LocalFileManager;
import com.calverex.ksout.SharePreferenceObj;
import com.calverex.ksout.sound.SoundPoolManager;
import com.calverex.ksout.ui.c1.Camera1ParamsManager;

import io.dcloud.application.DCloudApplication;

import org.opencv.OpencvHelper;

public class MyApplication extends DCloudApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files are
        // available once onCreate runs.
        MultiDex.install(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // for shared preference
        SharePreferenceObj.getInstance().init(this, getPackageName() + ".spData");
        // register sound pool
        SoundPoolManager.getInstance().register(this);
        // register for camera parameters
        Camera1ParamsManager.getInstance().init(this, "defaultCamera1ParamsV0001.json");
        // for LocalFileManager
        LocalFileManager.getInstance().init(this);

        //opencv
        OpencvHelper.init();

        // 在后台线程初始化人脸引擎
        new Thread(() -> {
            // The face engine parts are initialized in this order on a background thread, so face
            // engine calls made soon after launch may run before this finishes.
            FaceEngineUtils.initFacePPApi(getApplicationContext());
            FaceEngineUtils.initFaceDetectApi();
            FaceEngineUtils.defaultFaceConfidenceFilter();
            FaceEngineUtils.initBodySegment(1);
        }).start();
    }

    @Override
    public void onTerminate() {
        // Android only calls onTerminate in emulated processes, never on production devices, so
        // these releases do not run there.
        super.onTerminate();
        SoundPoolManager.getInstance().unregister();
        FaceEngineUtils.releaseBodySegment();
        FaceEngineUtils.releaseFaceDetectApi();
        FaceEngineUtils.releaseFacePPApi();
    }




}
