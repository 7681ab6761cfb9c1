/*
 * Runs a camera screen that turns preview frames (scan mode) or captured photos (take mode) into
 * bitmaps, rotates and crops them, and passes them to a decoder chosen by engine type. The result
 * goes back to the caller through setResult, and the activity then finishes. engineGetAndSetparam
 * must run first in onCreate because initBaseView and every later step read engineConfig, engine
 * and tengineID. The atomic flags are shared by the two synchronized decode callbacks and the UI
 * thread: abDecodeProcessing lets only one decode run at a time, abCurrentModeIsTaken routes each
 * callback to its mode, and toChangeMode defers a mode switch until a running decode ends. The
 * static bitmaps hold the images of the latest decode, which can be saved to private storage.
 */
package com.evrozo.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.CameraApiHelper;
import com.evrozo.android.cameraview.CameraListeners;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.CropInfo;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.DecodeResult;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.Decoder;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.EngineFactory;
import com.evrozo.engine.InfoCollection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机核心Activity,包含核心解码步骤逻辑。
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Image of the latest decode. It is set by nv21ToBitmap and by the rotate and crop steps, then
     * replaced by the decoder's result image. It is recycled at the start of each decode callback
     * and saved as takeBitmap.png when isSaveToData is set.
     */
    public static Bitmap takeBitmap;
    /**
     * Field image from the last DecodeResult (getFieldImage). It is recycled with takeBitmap
     * before each decode and saved as smallBitmap.png when saving is enabled.
     */
    public static Bitmap smallBitmap;
    /**
     * Taken from EngineConfig in engineGetAndSetparam, where a null engine finishes the activity.
     * It is reconfigured by changeMode and passed to every decoder call.
     */
    protected TRECAPI engine = null;
    /**
     * Engine type from the config. It selects the Decoder built by EngineFactory, the finder
     * geometry, the tip text and the RECMODE value (the TIDBANK type takes the opposite value from
     * the others).
     */
    protected TengineID tengineID;
    protected BeepManager beepManager;
    protected CameraView cameraView;
    /**
     * Set at the start of a decode callback so that frames arriving meanwhile are dropped. It is
     * cleared at the end, or inside the posted mode-switch runnable. After a successful scan it
     * stays set, so no further frame is decoded before finish takes effect.
     */
    protected AtomicBoolean abDecodeProcessing = new AtomicBoolean(false);  //是否正在解码
    /**
     * Gate for the two callbacks: the frame callback returns at once while this is true, and the
     * picture callback returns at once while it is false.
     */
    protected AtomicBoolean abCurrentModeIsTaken = new AtomicBoolean(false);//当前是否是拍照模式
    /**
     * compareAndSet in changeModePrepare shows the waiting dialog only once per pending switch.
     * The flag is cleared after changeMode has run.
     */
    protected AtomicBoolean toChangeMode = new AtomicBoolean(false);//准备切换模式
    /**
     * Stores whether decodeSuccess or decodeFail ended the activity in the scan path. While it is
     * true the processing flag is left set.
     */
    protected AtomicBoolean decodeFinish = new AtomicBoolean(false);//扫码识别结束
    protected TipDialog tipDialog; //等待框，用于在切换模式时进行屏障等待后台解码操作
    protected EngineConfig engineConfig;
    /**
     * Only mirrors what changeFlash last requested. It starts false whatever the camera's actual
     * flash state is.
     */
    protected boolean flashOpen = false;//是否开启照明
    /**
     * The SCAN default is replaced in initBaseView with the config's mode type.
     */
    protected EngineConfig.EngingModeType curMode = EngineConfig.EngingModeType.SCAN;//现在是扫码还是拍照

    /**
     * Derived from the engine's use-time string. While false, the finder shows the version tip
     * unless the config hides it.
     */
    protected boolean releaseVersion = false; //是否授权版本
    /**
     * Restored onto the finder when switching back to scan mode. It stays false when the config
     * does not enable the scan line.
     */
    protected boolean showScanLineBackup;
    public View shutterEffect;
    public View captureButton;
    public View turnButton;
    public View closeButton;
    public View flashButton;
    public View changeModeButton;

    /**
     * The two request codes are the only ones handled in onRequestPermissionsResult. Any other
     * code goes to super.
     */
    private static final int PERMISSION_CODE_STORAGE = 3001;
    private static final int PERMISSION_CODE_CAMERA = 3002;

    /**
     * engineGetAndSetparam runs before setContentView because initBaseView reads engineConfig and
     * tengineID. A finish() call inside it does not return from onCreate, so the layout and views
     * are still set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.info("onCreate");
        DebugLog.info("Brand:" + Build.BRAND + " Model:" + Build.MODEL);
        engineGetAndSetparam();

        setContentView(getCustomContentView());
        beepManager = new BeepManager(this);
        initBaseView();
    }

    /**
     * Subclasses may return another layout, but it must contain every view id looked up in
     * initBaseView, or the listener calls there fail.
     */
    protected int getCustomContentView(){
        return R.layout.activity_camera;
    }

   /** Camera基础逻辑：绑定按钮和点击事件，初始化模式、聚焦框、提示文字、提示框和cameraView参数。
     * */
    protected void initBaseView() {
        // Binds the views by id, then applies the config: mode, finder geometry, tip text, scan
        // line, version tip, about info and size limits.
        DebugLog.info("initBaseView()");
        cameraView = findViewById(R.id.camera_view);
        shutterEffect = findViewById(R.id.shutter_effect);
        captureButton = findViewById(R.id.shutter);
        turnButton = findViewById(R.id.turn);
        closeButton = findViewById(R.id.capture_close);
        flashButton = findViewById(R.id.capture_flashlight);
        changeModeButton = findViewById(R.id.capture_mode_change);

        captureButton.setOnClickListener(this);
        turnButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        changeModeButton.setOnClickListener(this);

        // Hidden with INVISIBLE rather than GONE, so the button's space in the layout is kept.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            flashButton.setVisibility(View.INVISIBLE);
        }

        //初始化 扫码模式还是拍照模式
        curMode = engineConfig.getEngingModeType();
        // The config decides the starting mode. For a value that is neither SCAN nor TAKE, the
        // button visibility and flag keep their layout and default values.
        if (curMode == EngineConfig.EngingModeType.SCAN) {
            //设定为扫码模式
            captureButton.setVisibility(View.INVISIBLE);
            abCurrentModeIsTaken.set(false);
        } else if (curMode == EngineConfig.EngingModeType.TAKE) {
            //设定为拍照模式
            captureButton.setVisibility(View.VISIBLE);
            abCurrentModeIsTaken.set(true);
        }

        if (!engineConfig.isShowModeChange()) {
            changeModeButton.setVisibility(View.INVISIBLE);
        }
        //初始化聚焦框位置大小或外观
        setWidthHeight(cameraView.getFinderView());
        //初始化tip提示文字
        setTipText(cameraView.getFinderView());
        //　初始化解码提示框
        tipDialog = new TipDialog(this);

        // The scan line and its backup are set only when enabled. A color of 0 leaves the
        // FinderView's own color.
        if (engineConfig.isShowScanLine()) {
            cameraView.getFinderView().setmIsShowScanLine(engineConfig.isShowScanLine());
            showScanLineBackup = engineConfig.isShowScanLine(); //备份一下，在随后改变模式时候使用
            if (engineConfig.getScanLineColor() != 0) {
                cameraView.getFinderView().setmScanLineColor(engineConfig.getScanLineColor());
            }
        }
        //非授权版本显示版本提示
        cameraView.getFinderView().setVersionTip(!releaseVersion);
        //你可以根据需求来控制是否显示tip
        if (engineConfig.isHideVersionTip()) {
            cameraView.getFinderView().setVersionTip(false);
        }
        //是否显示关于信息
        cameraView.getFinderView().setShowAboutInfo(engineConfig.isShowAboutInfo());
        /**决定Camera是否需要重新布局*/
        cameraView.setMakeMeasureSpec(engineConfig.isMakeMeasureSpec());
        /**设定Camera的最大宽度*/
        if (engineConfig.getMaximumWidth() > 0) {
            // Width limits are applied only when positive, so 0 or a negative value keeps
            // CameraView's defaults.
            cameraView.setMaximumWidth(engineConfig.getMaximumWidth());
        }
        /**设定Camera预览的最大宽度*/
        if (engineConfig.getMaximumPreviewWidth() > 0) {
            cameraView.setMaximumPreviewWidth(engineConfig.getMaximumPreviewWidth());
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. All five buttons share this listener, set in initBaseView.
        int id = v.getId();
        if (id == R.id.shutter) {
            startTakePicture();
        } else if (id == R.id.turn) {
            switchCamera();
        } else if (id == R.id.capture_close) {
            finish();
        } else if (id == R.id.capture_flashlight) {
            changeFlash();
        } else if (id == R.id.capture_mode_change) {
            changeModePrepare();
        }
    }

    /**
     * 切换相机
     */
    protected void switchCamera() {
        DebugLog.info("switchCamera()");
        if (cameraView != null) {
            cameraView.switchCamera();
        }
    }

    /**
     * 开启照明（闪光灯功能）
     */
    protected void changeFlash() {
        // Toggles between torch (continuous light) and off, based on the local flag rather than on
        // a query of the camera.
        DebugLog.info("changeFlash()");
        if (!flashOpen) {
            cameraView.setFlash(CameraView.FLASH_TORCH);
            flashOpen = true;
        } else {
            cameraView.setFlash(CameraView.FLASH_OFF);
            flashOpen = false;
        }
    }

    /**
     * 切换模式键
     */
    protected void changeModePrepare() {
        // Shows a waiting dialog, then switches immediately in take mode if no decode is running.
        // Otherwise the switch is left to the next decode callback, which sees toChangeMode and
        // posts changeMode. In scan mode nothing switches here: the next frame does it.
        DebugLog.info("changeModePrepare()");
        if (toChangeMode.compareAndSet(false, true)) {
            if (tipDialog != null) {
                tipDialog.show();
                tipDialog.setTipText("切换中...");
            } else {
                tipDialog = new TipDialog(this);
                tipDialog.show();
                tipDialog.setTipText("切换中...");
            }
        }
        // If a photo decode is running, decodeByTakeOnCallback performs the switch when it ends.
        if (curMode == EngineConfig.EngingModeType.TAKE) {
            //当前为拍照模式，检测是否正在解码操作中
            if (!abDecodeProcessing.get()) {
                changeMode();
                toChangeMode.set(false);
                if (tipDialog != null) {
                    tipDialog.dismiss();
                }
            }
            //正在解码时，decodeByTakeOnCallback()会在解码完毕后再去切换模式
        }
        //扫码模式下，decodeByScanOnCallback()会在解码完毕后再去切换模式
    }

    /**
     * Flips curMode, the button and the mode flag, then re-selects the engine and sets RECMODE. It
     * touches views, so callbacks reach it only through cameraView.post. Example: TIDBANK entering
     * TAKE gets RECMODE 1 and any other engine gets 0, matching what engineGetAndSetparam sets for
     * a TAKE start.
     */
    protected void changeMode() {
        DebugLog.info("changeMode()");
        if (curMode == EngineConfig.EngingModeType.SCAN) {
            //当前为扫码模式，需要调整到拍照模式
            curMode = EngineConfig.EngingModeType.TAKE;
            abCurrentModeIsTaken.set(true);
            captureButton.setVisibility(View.VISIBLE);
            engine.TR_SetSupportEngine(tengineID);
            //有些引擎不同模式下接口功能有差异，以下为调整到拍照模式的参数
            if (tengineID == TengineID.TIDBANK) {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            } else {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            }
            // Leaving scan mode clears the finder's alignment line and decode overlay and hides
            // the scan line.
            cameraView.getFinderView().setAlignmentLine(0);
            cameraView.getFinderView().setDecodeBitmap(null);
            cameraView.getFinderView().setmIsShowScanLine(false);
        } else if (curMode == EngineConfig.EngingModeType.TAKE) {
            //当前为拍照模式，需要调整到扫码操作
            curMode = EngineConfig.EngingModeType.SCAN;
            abCurrentModeIsTaken.set(false);
            captureButton.setVisibility(View.INVISIBLE);
            engine.TR_SetSupportEngine(tengineID);
            //有些引擎不同模式下接口功能有差异，以下为调整到扫码模式的参数
            if (tengineID == TengineID.TIDBANK) {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            } else {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            }
            // Restores the scan line from the backup taken in initBaseView, so it returns only if
            // the config enabled it.
            cameraView.getFinderView().setmIsShowScanLine(showScanLineBackup);
        }
    }

    @Override
    protected void onResume() {
        // The orientation is requested before super.onResume and before the camera starts, so the
        // preview opens in the configured orientation.
        changeScreenOrientation();
        super.onResume();
        DebugLog.info("onResume");
        cameraOnResume();
    }

    protected void cameraOnResume() {
        //打开相机
        if (PermissionUtils.isStorageGranted(this) && PermissionUtils.isCameraGranted(this)) {
            DebugLog.info("cameraOnResume()");
            // The callbacks are attached after start on every resume, so they are present after
            // each pause and restart.
            cameraView.start();
            setupCameraCallbacks();
            beepManager.updatePrefs();
        } else {
            DebugLog.info("checkPermission()");
            if (!PermissionUtils.isCameraGranted(this)) {
                PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
            } else {
                PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_STORAGE);
            }
        }
    }

    /**
     * Does nothing when the config or its orientation type is null. A value is requested only when
     * it differs from the current request, which avoids repeated identical requests on each
     * resume.
     */
    protected void changeScreenOrientation() {
        DebugLog.info("changeScreenOrientation()");
        if (engineConfig == null) {
            return;
        }
        if (engineConfig.getScreenOrientationType() == null) {
            return;
        }
        if (engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.LANDSCAPE) {
            DebugLog.info("Landscape");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.PORTRAIT) {
            DebugLog.info("Portrait");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.info("onRequestPermissionsResult()");
        // An empty result array (a cancelled request) counts as a denial: a toast is shown and the
        // activity closes.
        if (requestCode == PERMISSION_CODE_STORAGE || requestCode == PERMISSION_CODE_CAMERA) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "没有获得相关权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode != PERMISSION_CODE_STORAGE && requestCode != PERMISSION_CODE_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while paused. cameraOnResume starts it again.
        cameraView.stop();//释放Camera
        beepManager.close();//释放声音准备
        DebugLog.info("onPause");
    }

    /**Camera的回调函数
     */
    protected void setupCameraCallbacks() {
        DebugLog.info("setupCameraCallbacks()");
        //聚焦锁定时播放快门动画
        cameraView.setOnFocusLockedListener(new CameraListeners.FocusLockedListener() {
            @Override
            public void onFocusLocked() {
                playShutterAnimation();
            }
        });

        cameraView.setOnTurnCameraFailListener(new CameraListeners.TurnCameraFailListener() {
            @Override
            public void onTurnCameraFail(Exception e) {
                Toast.makeText(CameraActivity.this, "切换相机失败，确定设备有其它镜头吗？", Toast.LENGTH_SHORT).show();
            }
        });

        // Camera errors show a dialog whose button finishes the activity. currentId is passed as
        // the message suffix.
        cameraView.setOnCameraErrorListener(new CameraListeners.CameraErrorListener() {
            @Override
            public void onCameraError(Exception e, String currentId) {
                displayFrameworkBugMessageAndExit(e, currentId);
            }
        });

        // Captured photos go to the take path and preview frames to the scan path. Both entry
        // points are synchronized and each checks the mode flag.
        cameraView.setOnPictureTakenListener(new CameraListeners.PictureTakenListener() {
            @Override
            public void onPictureTaken(Bitmap bitmap, int rotation) {
                decodeByTakeOnCallback(bitmap, rotation);
            }
        });

        cameraView.setOnFrameBytesListener(new CameraListeners.FrameBytesListener() {
            @Override
            public void onFrameBytes(byte[] data, int width, int height, int rotation) {
                decodeByScanOnCallback(data, width, height, rotation);
            }
        });
    }

    /** 拍照并显示识别中的提示框
     */
    protected void startTakePicture() {
        // The dialog opens after the capture request. decodeSuccess or decodeFail closes it when
        // the photo's decode ends.
        DebugLog.info("startTakePicture()");
        if (cameraView != null) {
            cameraView.takePicture();
        }
        if (tipDialog != null) {
            tipDialog.show();
            tipDialog.setTipText("识别中...");
        }
    }

    /**
     * 当拍照或扫码解析成功时候，传递给上一个Activity，结束和传递数据来后续做出处理。
     * 单独放一个方法的原因，拍照和扫码有两个回调函数，同步调用此方法。
     * @param type 模式类型
     * @param info 解析结果集
     */
    protected boolean decodeSuccess(EngineConfig.EngingModeType type, InfoCollection info) {
        // Puts the InfoCollection under the "info" extra of the launching intent, uses the
        // config's result code, optionally saves the bitmaps, beeps, then finishes. It finishes
        // and returns true in every case, which tells the scan path to keep the processing flag
        // set.
        DebugLog.info("decodeSuccess()");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        intent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), intent);

        //保存图片到私有目录
        if(engineConfig!=null && engineConfig.isSaveToData()){
            if (takeBitmap != null) {
                // Fixed file names are used, so each save overwrites the previous takeBitmap.png
                // and smallBitmap.png in the app's files directory.
                saveBitmapToData(CameraActivity.this, takeBitmap, "takeBitmap", Extension.png, 100);
            }
            if (smallBitmap != null) {
                saveBitmapToData(CameraActivity.this, smallBitmap, "smallBitmap", Extension.png, 100);
            }
        }

        beepManager.playBeepSoundAndVibrate();
        if (type == EngineConfig.EngingModeType.TAKE) {
            //拍照模式结束时关闭提示框
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        finish();
        return true;
    }

    /**
     *　识别不成功时候返回的输出结果
     * @param type 模式类型
     * @return 是否提前结束了
     */
    protected boolean decodeFail(EngineConfig.EngingModeType type) {
        // In take mode a failed photo still saves the bitmaps, closes the dialog and ends the
        // activity (returns true). In scan mode it returns false, so scanning continues with the
        // next frame.
        DebugLog.info("decodeFail()");
        if (type == EngineConfig.EngingModeType.TAKE) {
            //保存图片到私有目录
            if(engineConfig!=null && engineConfig.isSaveToData()){
                if (takeBitmap != null) {
                    saveBitmapToData(CameraActivity.this, takeBitmap, "takeBitmap", Extension.png, 100);
                }
                if (smallBitmap != null) {
                    saveBitmapToData(CameraActivity.this, smallBitmap, "smallBitmap", Extension.png, 100);
                }
            }
            //拍照模式结束时关闭提示框
            if (type == EngineConfig.EngingModeType.TAKE) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
            finish();
            return true;
        }
        return false;
    }

    /**
     * 解码时候的异常
     * @param type 模式类型
     */
    protected void decodeException(EngineConfig.EngingModeType type, Throwable e) {
        // Only logs. Subclasses can override it to react to conversion, rotation, crop or decoder
        // failures, which all report here before the decode returns null.
        DebugLog.warn("decodeException()");
    }

    /**
     * 延迟后允许再次解码
     * @param delay 延迟毫秒数
     */
    protected void restartDelayMS(final long delay) {
        // Clears the processing flag after the delay on the view's message queue, so frames are
        // accepted again from then on.
        DebugLog.info("restartDelayMS()");
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                abDecodeProcessing.set(false);
            }
        }, delay);
    }

    /**拍照模式的回调出口，解码后输出结果并按需切换模式
     *
     * @param bitmap
     * @param degree
     */
    protected final synchronized void decodeByTakeOnCallback(Bitmap bitmap, int degree) {
        // Runs on the camera's callback thread. Being synchronized with the scan callback, the
        // check-then-set of abDecodeProcessing cannot interleave with a frame decode on the same
        // instance.
        DebugLog.info("decodeByTakeOnCallback() " + degree);
        if (!abCurrentModeIsTaken.get()) {
            //不是拍照模式
            return;
        }

        // A second photo that arrives while a decode runs is dropped rather than queued.
        if (abDecodeProcessing.get()) { //当前已经是解析状态了的，丢弃一帧图片
            return;
        }
        abDecodeProcessing.set(true);
        //释放前次的图
        if (takeBitmap != null && !takeBitmap.isRecycled()) {
            // The statics are shared by all instances and recycled at the start of every decode.
            // Any reference kept from an earlier result becomes unusable here. As in the scan
            // path, the fields are nulled.
            takeBitmap.recycle();
            takeBitmap = null;
        }
        if (smallBitmap != null && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
            smallBitmap = null;
        }
        //解码
        DebugLog.info("decodeByTake start");
        // A non-null InfoCollection counts as success. Both branches finish the activity in take
        // mode.
        InfoCollection infoColection = decodeByTake(bitmap, degree);
        DebugLog.info("decodeByTake end");
        //解析结果输出
        if (infoColection != null) {
            decodeSuccess(EngineConfig.EngingModeType.TAKE, infoColection);
        } else {
            decodeFail(EngineConfig.EngingModeType.TAKE);
        }
        //可能要切换到扫码模式
        if (toChangeMode.get()) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    changeMode();
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }
            });
        } else {
            abDecodeProcessing.set(false);
        }
    }

    /**
     * 扫码模式使用这个出口
     * @param data data
     * @param width w
     * @param height h
     * @param degree r
     */
    protected final synchronized void decodeByScanOnCallback(byte[] data, int width, int height, int degree) {
        // Returns before logging, because this runs for every preview frame.
        if (abCurrentModeIsTaken.get()) {
            return;
        }

        if (abDecodeProcessing.get()) {
            return; //当前已经是解析状态了的，丢弃一帧
        }
        DebugLog.info("decodeByScanOnCallback()");
        abDecodeProcessing.set(true);
        //释放前次的图
        if (takeBitmap != null && !takeBitmap.isRecycled()) {
            takeBitmap.recycle();
            takeBitmap = null;
        }
        if (smallBitmap != null && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
            smallBitmap = null;
        }
        // Requests a collection after recycling the previous images, before allocating new bitmaps
        // for this frame.
        System.gc();
        //解码
        DebugLog.info("decodeByScan start");
        InfoCollection infoColection = decodeByScan(data, width, height, degree);
        DebugLog.info("decodeByScan end");
        if (infoColection != null) {
            // Success sets decodeFinish to true. A scan failure sets it to false, which lets the
            // next frame be decoded below.
            decodeFinish.set(decodeSuccess(EngineConfig.EngingModeType.SCAN, infoColection));
        } else {
            decodeFinish.set(decodeFail(EngineConfig.EngingModeType.SCAN));
        }
        if (toChangeMode.get()) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    changeMode();
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }
            });
        } else {
            // After a success the flag stays set, so no new decode starts while the activity
            // finishes.
            if(!decodeFinish.get()){
                abDecodeProcessing.set(false); //未结束时允许继续解码
            }
        }
    }

    /**
     * 解码前对图片的处理钩子，默认原样返回
     *
     * @param bitmap
     * @return
     */
    protected Bitmap changeBitmap(Bitmap bitmap) {
        // Hook applied to the final bitmap immediately before recognize or recognizeQuick, after
        // rotation and cropping.
        DebugLog.info("changeBitmap()");
        return bitmap;
    }

    /**
     * 辅助函数，决定是否水平翻转，默认不做水平翻转
     *
     * @return
     */
    protected boolean needMirror() {
        // Called twice per decode (to build the matrix and to decide whether to transform), so an
        // override should return the same value both times.
        DebugLog.info("needMirror()");
        return false;
    }

    /**
     * 改变角度的计算方法，默认原样返回
     * @param degree 图片的默认角度
     * @return 返回矫正后的角度
     */
    protected float changeDegree(float degree) {
        // Hook for correcting the rotation. The scan path passes the camera-derived angle, and the
        // take path passes the angle delivered with the photo.
        DebugLog.info("changeDegree() " + degree);
        return degree;
    }

    /**扫码模式的解码入口
     * 1，按角度旋转、按需水平翻转
     * 2，按需裁切图片
     * 3，交给对应引擎的解码器解码
     *
     * @param data   图像的数据字节流
     * @param width  图像预览尺寸
     * @param height
     * @param degree 图片传出来时候的角度
     * @return
     */
    protected final InfoCollection decodeByScan(byte[] data, int width, int height, int degree) {
        // Rotation choice: in landscape with a wide frame it uses getLandscapeRotation, in
        // landscape with a tall frame orientation minus 90, and in portrait the orientation
        // itself. Example: portrait with orientation 90 rotates a 640x480 frame into 480x640.
        float rotation;
        DebugLog.info("decodeByScan() w:" + width + " h:" + height + " r:" + degree);
        // nv21ToBitmap also assigns takeBitmap itself, so the field and the return value are the
        // same object or both null.
        takeBitmap = nv21ToBitmap(data, width, height);
        if (takeBitmap == null) {
            DebugLog.info("takeBitamp is null");
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("bitmap is null"));
            return null;
        }
        int w = takeBitmap.getWidth();
        int h = takeBitmap.getHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            if(w>h){
                DebugLog.info("Landscape and w > h");
                rotation = cameraView.getCameraViewImpl().getLandscapeRotation();
            } else {
                DebugLog.info("Landscape and w <= h");
                rotation = cameraView.getCameraViewImpl().getOrientation() - 90;
            }
        } else {
            DebugLog.info("Portrait");
            rotation = cameraView.getCameraViewImpl().getOrientation();
        }

        rotation = changeDegree(rotation);
        Matrix mat = new Matrix();
        // The mirror is applied after the rotation, so the horizontal flip acts on the already
        // rotated image.
        mat.postRotate(rotation);
        if (needMirror()) {
            mat.postScale(-1f, 1f);
        }
        // No new bitmap is created when there is neither rotation nor mirror.
        if (rotation != 0 || needMirror()) {
            //当需要旋转或者镜像时候
            try {
                DebugLog.info("Bitmap.createBitmap() degree !=0 or needMirror()");
                takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, w, h, mat, false);
            }catch (OutOfMemoryError oom){
                oom.printStackTrace();
                DebugLog.info("Bitmap.createBitmap() " + oom.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, oom);
            }catch (Exception e) {
                e.printStackTrace();
                DebugLog.info("Bitmap.createBitmap() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, e);
                return null;
            }
        }
        DebugLog.debug("frameBitmap size2:" + takeBitmap.getWidth() + "x" + takeBitmap.getHeight());
        try {
            // calculationRect(false) computes the crop for preview frames. Its rect is also given
            // to the finder so the overlay matches the scanned area.
            CropInfo info = cameraView.calculationRect(false);
            if (info != null && cameraView.getFinderView() != null) {
                cameraView.getFinderView().setScanRectInPhoto(info.getRect());
            }
            // Crops from the top-left corner to the computed size. If that fails, the size is
            // taken with width and height swapped and rotated 90 degrees. Example: a 480x640
            // bitmap with a 640x480 crop size fails, so a 480-wide by 640-tall region is taken and
            // rotated into 640x480.
            if (engineConfig.isMakeMeasureSpec()) {
                try {
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, info.getSize().getWidth(), info.getSize().getHeight());
                }catch (OutOfMemoryError oom){
                    oom.printStackTrace();
                    DebugLog.warn("isMakeMeasureSpec() " + oom.getMessage());
                }catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.warn("isMakeMeasureSpec() " + e.getMessage());
                    Matrix rotateMatrix = new Matrix(); //旋转90度后再裁切
                    rotateMatrix.postRotate(90);
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, info.getSize().getHeight(), info.getSize().getWidth(), rotateMatrix, false);
                }
            }
            DebugLog.debug("decodeBitmap size:" + takeBitmap.getWidth() + "x" + takeBitmap.getHeight());
            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());
            // A new factory and decoder are created for every frame. The scan path uses recognize,
            // while the take path uses recognizeQuick.
            EngineFactory factory = new EngineFactory();
            Decoder decoder = factory.createDecoder(tengineID);
            DebugLog.info("decodeByBitmap() start");
            DecodeResult dresult = decoder.recognize(
                    changeBitmap(takeBitmap), info.getRect(),
                    cameraView.getFinderView(), this, engine, engineConfig);
            DebugLog.info("decodeByBitmap() end");
            // The decoder's images replace the static bitmaps, so decodeSuccess saves the decoder
            // output. A null result falls through to null, which counts as a failed decode.
            if (dresult != null) {
                takeBitmap = dresult.getImage();
                smallBitmap = dresult.getFieldImage();
                return dresult.getCardInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.info("decodeByScan() " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, e);
        } catch (OutOfMemoryError oe){
            oe.printStackTrace();
            DebugLog.info("decodeByScan() " + oe.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN,
                    new Exception("decodeByScan OutOfMemoryError"));
        }
        return null;
    }

    /**
     * Converts an NV21 frame by compressing it to JPEG at quality 70, then decoding it as RGB_565,
     * which uses 2 bytes per pixel. NV21 holds width*height*3/2 bytes, e.g. 460800 for 640x480. On
     * failure it reports through decodeException and returns null.
     */
    protected Bitmap nv21ToBitmap(byte[] data, int w, int h) {
        try {
            android.graphics.YuvImage image = new android.graphics.YuvImage(data, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new android.graphics.Rect(0, 0, w, h), 70, stream);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            takeBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.info("nv21ToBitmap() YuvImage " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, e);
            takeBitmap = null;
        } catch (OutOfMemoryError oe){
            oe.printStackTrace();
            DebugLog.info("nv21ToBitmap() YuvImage " + oe.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN,
                    new Exception("nv21ToBitmap OutOfMemoryError"));
            takeBitmap = null;
        }
        return takeBitmap;
    }

    /**
     * 拍照模式的解析逻辑
     *
     * @param bitmap 拍摄的图片
     * @param degree 图片传出来时候的角度
     */
    protected final InfoCollection decodeByTake(Bitmap bitmap, int degree) {
        // Photo path: rotate by the negated angle (the scan path uses the positive one), crop to
        // the take-mode size, optionally cut to the finder rect, then call recognizeQuick. A null
        // photo returns null without calling decodeException.
        DebugLog.info("decodeByTake()");
        float rotation;
        if (bitmap == null) {
            DebugLog.info("bitmap is null");
            return null;
        }
        rotation = changeDegree(degree);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mat = new Matrix();
        // The rotation is negated here, unlike in decodeByScan, because this angle comes with the
        // captured photo rather than from the camera orientation.
        mat.postRotate(-rotation);
        if (needMirror()) {
            mat.postScale(-1f, 1f);
        }
        if (rotation != 0 || needMirror()) {
            DebugLog.info("degree != 0 or needMirror()");
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mat, false);
            } catch (OutOfMemoryError oe){
                oe.printStackTrace();
                DebugLog.info("decodeByTake() " + oe.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.info("decodeByTake() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.TAKE, e);
                return null;
            }
        }
        DebugLog.debug("frameBitmap size2:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        try {
            // calculationRect(true) gives the crop for captured pictures, whose size differs from
            // preview frames.
            CropInfo info = cameraView.calculationRect(true);
            try {
                // Width-to-height ratios of the image and of the crop. Example: a 3000x4000 photo
                // gives 0.75 and a 1600x1000 crop gives 1.6. In landscape, a 1000-wide by
                // 1600-tall region is then taken and rotated by -90 degrees into 1600x1000.
                float h2 = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                float h3 = (float) info.getSize().getWidth() / (float) info.getSize().getHeight();
                //图片为竖向而裁切区域为横向，且横屏时，旋转后裁切
                if (h2 < 1 && h3 >= 1) {
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        Matrix rotateMatrix = new Matrix();
                        rotateMatrix.postRotate(-90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, info.getSize().getHeight(), info.getSize().getWidth(), rotateMatrix, false);
                    } else {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, info.getSize().getWidth(), info.getSize().getHeight());
                    }
                } else {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, info.getSize().getWidth(), info.getSize().getHeight());
                }
            } catch (OutOfMemoryError oe){
                oe.printStackTrace();
                DebugLog.info("decodeByTake() " + oe.getMessage());
                bitmap = null;
            } catch (IllegalArgumentException ile) {
                ile.printStackTrace();
                DebugLog.info("decodeByTake() " + ile.getMessage());
                Matrix rotateMatrix = new Matrix(); //旋转90度后再裁切
                rotateMatrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, info.getSize().getHeight(), info.getSize().getWidth(), rotateMatrix, false);
            }
            DebugLog.debug("decodeBitmap size:" + bitmap.getWidth() + "x" + bitmap.getHeight());

            //解码在引擎前截取图片
            if (TengineID.TIDCARD2 == tengineID) {
                //身份证抠图时不在此处截取
                if (engineConfig.isDecodeInRectOfTakeMode() && !engineConfig.isbMattingOfIdcard()) {
                    Rect rect = info.getRect();
                    bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                    DebugLog.debug("decodeBitmap fragment size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            } else {
                if (engineConfig.isDecodeInRectOfTakeMode()) {
                    Rect rect = info.getRect();
                    bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                    DebugLog.debug("decodeBitmap fragment size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
            // Preview and picture sizes are passed to the finder before decoding, the same as in
            // the scan path.
            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());
            if (bitmap == null) {
                DebugLog.info("decodeBitmap is null");
            }
            EngineFactory factory = new EngineFactory();
            Decoder decoder = factory.createDecoder(tengineID);
            DebugLog.info("decodeByPicture() start");
            // The take path calls recognizeQuick on the bitmap after changeBitmap, with the same
            // rect, finder, engine and config as the scan path.
            DecodeResult dresult = decoder.recognizeQuick(
                    changeBitmap(bitmap),
                    info.getRect(),
                    cameraView.getFinderView(), this, engine, engineConfig);
            DebugLog.info("decodeByPicture() end");
            if (dresult != null) {
                takeBitmap = dresult.getImage();
                smallBitmap = dresult.getFieldImage();
                return dresult.getCardInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.info("decodeByTake() " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.TAKE, e);
        } catch (OutOfMemoryError oe){
            oe.printStackTrace();
            DebugLog.info("decodeByTake() " + oe.getMessage());
            decodeException(EngineConfig.EngingModeType.TAKE,
                    new Exception("decodeByTake OutOfMemoryError"));
        }
        return null;
    }

    /**
     * 播放快门动画，明确拍照动作
     */
    private void playShutterAnimation() {
        // Makes the overlay visible and fades it to transparent over 300 ms. At the end it hides
        // the overlay and resets its alpha to 0.8, ready for the next capture.
        shutterEffect.setVisibility(View.VISIBLE);
        shutterEffect.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shutterEffect.setVisibility(View.GONE);
                shutterEffect.setAlpha(0.8f);
            }
        });
    }

    /**
     * Asks the media scanner to index the file at the given path so that gallery apps can see it.
     */
    private void notifyGallery(String fileName) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(fileName)));
        sendBroadcast(intent);
    }

    /**
     * The dialog's button finishes the activity. messTip is appended to the warning text.
     */
    public void displayFrameworkBugMessageAndExit(Exception e, String messTip) {
        DebugLog.info("displayFrameworkBugMessageAndExit()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("相机出现异常，请重新尝试一下：" + messTip);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * 获取屏幕的真实分辨率
     *
     * @param context
     * @return
     */
    public android.graphics.Point getScreenResolution(Context context) {
        // Calls Display.getRealMetrics by reflection, which counts the system bars. If the call
        // fails, the returned point stays (0, 0).
        DebugLog.info("getScreenResolution()");
        android.graphics.Point point = new android.graphics.Point();
        Display display = ((WindowManager)
                context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, dm);
            point.x = dm.widthPixels;
            point.y = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * The constant's name doubles as the file suffix through toString, giving ".png".
     */
    public enum Extension {
        png
    }

    /**
     * 将图片保存到应用私有目录
     */
    public static boolean saveBitmapToData(Context context, Bitmap bitmap,
                                           String fileName, Extension extension, int quality) {
        // Clamps the quality to 1..100 and writes the bitmap into the app's private files
        // directory, replacing any existing file of that name. PNG is lossless, so the quality
        // value does not change its output. Returns false on any exception, after closing the
        // stream.
        DebugLog.info("saveBitmapToData()");
        if (quality > 100) {
            quality = 100;
        } else if (quality < 1) {
            quality = 1;
        }
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName + "." + extension.toString(), Context.MODE_PRIVATE);
            if(extension == Extension.png){
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                DebugLog.error(e.getMessage());
            } else {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * 从应用私有目录读取图片
     */
    public static Bitmap getBitmapFromData(Context contex, String fileNameWithExtension) {
        // Opens the named file from the app's files directory and decodes it with BitmapFactory.
        // It returns null when the data cannot be decoded.
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = contex.openFileInput(fileNameWithExtension);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        bitmap = BitmapFactory.decodeStream(bis);

        try {
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns false for null arguments and true when the file is already absent. A
     * SecurityException is also reported as true.
     */
    public static boolean deleteBitmapOnData(Context context, String fileNameWithExtension) {
        if (context == null || fileNameWithExtension == null) {
            return false;
        }
        File file = new File(context.getFilesDir(), fileNameWithExtension);
        if (file.exists()) {
            try {
                return file.delete();
            } catch (SecurityException se) {
                se.printStackTrace();
                return true;
            }
        } else {
            return true; //不存在也算是删除了
        }
    }

    /**
     * 提供悬浮框动态计算，适配不同面型的屏幕
     *
     * @param mFinder
     * @return
     */
    protected FinderView setWidthHeight(FinderView mFinder) {
        // Landscape width starts at 66 percent of the screen and drops to 60 on screens wider than
        // 16:9. Example: 2340x1080 gives a ratio of 2.17 and 60 percent, which TIDJSZCARD raises
        // to 62. 1920x1080 gives 1.78 and keeps 66. This runs from initBaseView in onCreate,
        // before onResume requests the configured orientation.
        int landscapeWidthPercent = 66;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            android.graphics.Point screenResolution = getScreenResolution(this);
            double ratio = (float) Math.max(screenResolution.x, screenResolution.y) /
                    Math.min(screenResolution.x, screenResolution.y);
            if (ratio > 1.78f) {
                landscapeWidthPercent -= 6;
            }
        }
        // Heights are percentages of the finder width. For example, a portrait width of 60 percent
        // with a height of 55 percent of that width gives a wide plate-shaped box.
        if (tengineID == TengineID.TIDLPR) {
            mFinder.setRectCenterXPercent(50);
            mFinder.setRectCenterYPercent(60);
            mFinder.setRectPortraitWidthPercent(60);
            mFinder.setRectPortraitHeightPercentByWidth(55);
            mFinder.setRectLandscapeWidthPercent(35);
            mFinder.setRectLandscapeHeightPercentByWidth(55);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            mFinder.setRectPortraitWidthPercent(85);
            mFinder.setRectPortraitHeightPercentByWidth(67);
            mFinder.setRectLandscapeWidthPercent(landscapeWidthPercent + 2);
            mFinder.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            mFinder.setRectPortraitWidthPercent(85);
            mFinder.setRectPortraitHeightPercentByWidth(67);
            mFinder.setRectLandscapeWidthPercent(landscapeWidthPercent + 2);
            mFinder.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
            mFinder.setRectCenterXPercent(50);
            mFinder.setRectCenterYPercent(50);
            mFinder.setRectPortraitWidthPercent(85);
            mFinder.setRectPortraitHeightPercentByWidth(130);
            mFinder.setRectLandscapeWidthPercent(landscapeWidthPercent + 2);
            mFinder.setRectLandscapeHeightPercentByWidth(67);
        } else {
            mFinder.setRectCenterXPercent(50);
            mFinder.setRectCenterYPercent(45);
            mFinder.setRectPortraitWidthPercent(85);
            mFinder.setRectPortraitHeightPercentByWidth(63);
            mFinder.setRectLandscapeWidthPercent(landscapeWidthPercent);
            mFinder.setRectLandscapeHeightPercentByWidth(63);
        }
        // In landscape every engine except TIDLPR is recentred, overriding the centre values set
        // above.
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && tengineID != TengineID.TIDLPR){
            mFinder.setRectCenterXPercent(50);
            mFinder.setRectCenterYPercent(50);
        }
        return mFinder;
    }

    /**
     * 可以根据产品对Tip进行修改
     * @param mFinder
     * @return
     */
    protected FinderView setTipText(FinderView mFinder) {
        // Engine types not listed keep the FinderView's default tip text.
        if (tengineID == TengineID.TIDLPR) {
            mFinder.setTipText("将车牌放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDBANK) {
            mFinder.setTipText("将银行卡放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDCARD2) {
            mFinder.setTipText("将身份证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDXSZCARD) {
            mFinder.setTipText("将行驶证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDJSZCARD) {
            mFinder.setTipText("将驾驶证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDTICKET) {
            mFinder.setTipText("将火车票放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDSSCCARD) {
            mFinder.setTipText("将社保卡放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDPASSPORT) {
            mFinder.setTipText("将护照放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDBIZLIC) {
            mFinder.setTipText("将营业执照放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDEEPHK) {
            mFinder.setTipText("将港澳通行证放入框内，并对齐边缘");
        }
        return mFinder;
    }

    /**
     * 从Intent中读取引擎配置并设置引擎参数
     */
    protected void engineGetAndSetparam() {
        // Reads the serialized EngineConfig extra and applies it to the engine and logging. If the
        // extra is missing, nothing is configured.
        DebugLog.info("engineGetAndSetparam()");
        Intent intent = getIntent();
        engineConfig = (EngineConfig) intent.getSerializableExtra("EngineConfig");
        if (engineConfig != null) {
            DebugLog.info("engineGetAndSetparam() engineConfig != null");
            DebugLog.info("OCR LIB ver:2.3.01-20210507");
            engine = engineConfig.getEngine();
            // Without an engine the screen closes; every parameter below is skipped.
            if (engine == null) {
                Toast.makeText(this, "引擎为空", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            //判断是否授权版本
            String useTime = engine.TR_GetUseTimeString();
            // The version counts as licensed only when the engine's use-time text contains the
            // marker string. A null string counts as unlicensed.
            releaseVersion = useTime != null && useTime.contains("授权版本");
            //引擎类型
            tengineID = engineConfig.getTengineID();
            //设置解码引擎类型
            TStatus res = engine.TR_SetSupportEngine(tengineID);
            // An engine error is reported to the caller as an InfoCollection with code 700 under
            // the "info" extra, then the activity finishes. The parameter calls below still run,
            // because the method does not return here.
            if (res != null) {
                if (res == TStatus.TR_ENGINE_ERROR) {
                    //TR_SetSupportEngine()方法抛出了UnsatisfiedLinkError
                    InfoCollection info = new InfoCollection();
                    info.setCode(700);
                    info.setDesc("TR_SetSupportEngine() UnsatisfiedLinkError");
                    //添加到Intent中
                    intent = getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("info", info);
                    intent.putExtras(bundle);
                    setResult(engineConfig.getResultCode(), intent);
                    finish();
                }
            }
            //按扫码/拍照模式设定识别模式
            if (engineConfig.getEngingModeType() == EngineConfig.EngingModeType.SCAN) {
                if(tengineID == TengineID.TIDBANK){
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                } else {
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                }
            } else if (engineConfig.getEngingModeType() == EngineConfig.EngingModeType.TAKE) {
                if(tengineID == TengineID.TIDBANK){
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                } else {
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                }
            }


            //小图（头像、银行卡号行图）
            if(engineConfig.isOpenSmallPicture()){
                engine.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);
            } else {
                engine.TR_SetParam(TParam.T_SET_HEADIMG, 0);
                engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 0);
            }
            if(engineConfig.isCheckCopyOfIdcard()){
                //身份证复印检测
                engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE,1);
            } else {
                engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE,0);
            }
            if (engineConfig.isOpenImageRotateCheck()){
                //图片旋转180度检测
                engine.TR_SetParam(TParam.T_SET_ROTATE_180,1);
            } else {
                engine.TR_SetParam(TParam.T_SET_ROTATE_180,0);
            }
            //图片质量评估
            engine.TR_SetParam(TParam.T_SET_EVALUE_QUALITY,1);
            if (engineConfig.isDetectMode()) {
                engine.TR_SetParam(TParam.T_SET_DETECT_MODE, 1);
            } else {
                engine.TR_SetParam(TParam.T_SET_DETECT_MODE, 0);
            }
            if(engineConfig.isScanDetectMode()){
                engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 1);
            } else {
                engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);
            }
            // Logs are written to a file only when a non-empty path is given. Without one, only
            // the logcat switch is applied.
            if (engineConfig.isLogcatSaveToFile()) {  //日志输出到文件
                if (engineConfig.getLogSaveToFilePath() == null
                        || "".equals(engineConfig.getLogSaveToFilePath())) {  //未指定日志记录位置时不写文件
                    DebugLog.setLogEnabled(engineConfig.isLogcatEnable(), false);
                }else{
                    DebugLog.setLogPath(engineConfig.getLogSaveToFilePath());  //自定义日志记录位置
                    DebugLog.setLogEnabled(engineConfig.isLogcatEnable(), engineConfig.isLogcatSaveToFile());
                }
            } else {
                DebugLog.setLogEnabled(engineConfig.isLogcatEnable(), engineConfig.isLogcatSaveToFile());
            }

            // Camera1 is used when the config forces it or when the SDK level is below
            // CameraApiHelper.minCamera2Sdk.
            CameraApiHelper.useCamera1 = engineConfig.isForceCamera1() || Build.VERSION.SDK_INT < CameraApiHelper.minCamera2Sdk; //强制或系统版本过低时使用Camera1

            // Custom parameters are applied after the built-in ones, so they can override them. If
            // either array is null or the lengths differ, none are applied.
            TParam[] params = engineConfig.gettParams();
            int[] paramValues = engineConfig.getParamValues();
            if(params != null && paramValues != null && params.length == paramValues.length){
                DebugLog.info("params length:"+params.length);
                for (int i = 0; i < params.length; i++) {
                    engine.TR_SetParam(params[i],paramValues[i]);
                }
            }

            // Document cutting is enabled for the document engine after the custom parameters, so
            // a custom value for it would be replaced.
            if (tengineID == TengineID.TIDDOCUMENT) {
                //文档识别开启裁切
                engine.TR_SetParam(TParam.T_SET_DOC_CUT, 1);
            }
        }
    }
}
