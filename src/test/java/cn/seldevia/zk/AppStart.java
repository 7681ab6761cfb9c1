package cn.seldevia.zk;

import android.app.Application;

import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.LocalFileManager;
import com.calverex.ksout.SharePreferenceObj;
import com.calverex.ksout.sound.SoundPoolManager;
import com.calverex.ksout.ui.c1.Camera1ParamsManager;

import org.opencv.OpencvHelper;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's parts as MyApplication.onCreate does (crash reporting aside), while the manifest
 * does not name it as the application.
 */
final class AppStart {

    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        SharePreferenceObj.getInstance().init(app, app.getPackageName() + ".spData");
        SoundPoolManager.getInstance().register(app);
        Camera1ParamsManager.getInstance().init(app, "defaultCamera1ParamsV0001.json");
        LocalFileManager.getInstance().init(app);
        OpencvHelper.init();
        FaceEngineUtils.initFacePPApi(app);
        FaceEngineUtils.initFaceDetectApi();
        FaceEngineUtils.defaultFaceConfidenceFilter();
        FaceEngineUtils.initBodySegment(1);
    }
}
