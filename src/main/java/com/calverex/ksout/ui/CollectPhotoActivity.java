/*
 * Runs a face-photo capture screen that takes a picture either from live front-camera preview
 * frames or from an image picked in the album or the records list, checks it, and returns file
 * paths to the caller with setResult. Once permissions pass, checkHardware opens the camera:
 * startCollect starts a CollectRunnable, and Camera1Fragment frames are thinned, queued to a
 * worker thread for preprocessing, then handed to that collector, which posts results back to
 * mHandler. An album pick goes through onActivityResult, which either returns the file directly,
 * rejects it, or verifies it in loadLocalFile. Successful paths end in save, which compresses
 * resultBitmap under a size budget, encrypts it and calls backResult. Before switching away from
 * the camera, the collector and the frame thread must both be stopped.
 */
package com.calverex.ksout.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dds.ndkimage.NativeImageUtils;
import com.calverex.ksout.CollectRunnable;
import com.calverex.ksout.DialogUtils;
import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.FaceParameterConfig;
import com.calverex.ksout.MyFileManager;
import com.calverex.ksout.NV21Frame;
import com.calverex.ksout.R;
import com.calverex.ksout.result.ResultCode;
import com.calverex.ksout.result.VerifyResult;
import com.calverex.ksout.sound.SoundPoolManager;
import com.calverex.ksout.thread.LoadingAsyncTask;
import com.calverex.ksout.ui.c1.Camera1Fragment;
import com.calverex.ksout.ui.c1.Camera1MaskBuilder;
import com.calverex.ksout.ui.camera.CameraConfigUtils;
import com.calverex.ksout.ui.camera.CameraLens;
import com.calverex.ksout.utils.ConUtils;
import com.calverex.ksout.utils.LocalPhotoLoader;
import com.calverex.ksout.utils.NV212BitmapTransfer;
import com.calverex.ksout.utils.SystemMemoryUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.opencv.OpencvHelper;

public class CollectPhotoActivity extends AbsBasePermissionActivity {

    /**
     * Intent extra key for showing the records button. onViewCreated reads it with a default of
     * false.
     */
    public static final String SUPPORT_RECORD = "supportRecord";
    /**
     * Intent extra key for showing the album button. Unlike the records flag, it defaults to true
     * when absent.
     */
    public static final String SUPPORT_ALBUM = "supportAlbum";

    /**
     * Bitmap shown in the failure dialog. Every rejection path sets it before showFailedDialog
     * runs.
     */
    Bitmap srcBitmap = null;
    /**
     * Image that save compresses. It is set by mHandler on an eligible camera result or by
     * loadLocalFile on a passing album photo; onPostExecute treats null as failure.
     */
    Bitmap resultBitmap = null;
    /**
     * Created in getLayoutId, passed to the collector in startCollect and released in onDestroy.
     */
    NV212BitmapTransfer transfer = null;

    CameraLens config = null;

    TextView tvTips;

    /**
     * Set in onActivityResult and read later on the background thread of loadLocalFile.
     */
    String filePath; // 本地相册图片路径
    /**
     * When true, loadLocalFile skips its brightness check.
     */
    boolean containWatermark; // 是否带有水印

    /**
     * Transparent mask area in frame coordinates, written by onMaskCreated. Each frame gets its
     * own copy, so a later mask change cannot alter frames already queued.
     */
    private final Rect validRect = new Rect();
    /**
     * Starts at -1 so the first preview frame gets index 0.
     */
    private int frameIndex = -1;

    /**
     * 待预处理的预览帧队列，由独立线程消费
     */
    private ArrayBlockingQueue<NV21Frame> frameQueue = null;
    /**
     * Loop flag of the preprocessing worker, cleared by cancelDealFrameThread.
     */
    private boolean running = false;

    /**
     * Guards the frame callback against re-entry. It is held only while dealFrame enqueues, not
     * while a frame is analysed.
     */
    private boolean isProcessing;

    /**
     * Bound to the main looper, so the collector thread can post here and updateTips and save run
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // what == ResultCode.SUCCESS carries a VerifyResult from the collector. Any other what
        // carries a tip shown through toString.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != ResultCode.SUCCESS) {
                updateTips(msg.obj.toString());
            } else {
                VerifyResult result = (VerifyResult) msg.obj;
                if (result != null) {
                    if (result.isEligible()) {
                        SoundPoolManager.getInstance().playPromptSound(SoundPoolManager.VOICE_SHUTTER);
                        resultBitmap = result.target;
                        save("", null);
                    } else {
                        updateTips(result.getSuitableMessage());
                    }
                }
            }
        }
    };

    /**
     * Null whenever collection is stopped. canOffer relies on this, so cancelCollect must clear
     * it.
     */
    private CollectRunnable runnable = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            this.filePath = ConUtils.getRealPathFromURI(this, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
            // decodes no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            long size = new File(filePath).length();
            containWatermark = FaceEngineUtils.containWatermark(filePath);
            // A watermarked 480x640 file of 20480 to 40960 bytes is returned as is, with no face
            // check and no encryption.
            if (containWatermark && options.outWidth == 480 && options.outHeight == 640 && size >= minFileSize && size <= maxFileSize) {
                SoundPoolManager.getInstance().playPromptSound(SoundPoolManager.VOICE_SHUTTER);
                backResult(filePath, new File(filePath).getName(), filePath);
            } else {
                // For example, a 15000-byte file, or one 400 pixels wide, is rejected here with a
                // preview loaded for the dialog. A watermarked 480x640 file of 50000 bytes fails
                // the pass-through check but goes on to full verification.
                if (size < minFileSize || options.outWidth < 480) {
                    srcBitmap = LocalPhotoLoader.loadSmallPhoto(filePath, 1920, 2560);
                    showFailedDialog("图片过小");
                } else {
                    loadLocalFile();
                }
            }
        } else {
            openCamera1();
        }
    }

    @Override
    public int getLayoutId() {
        // Besides returning the layout, it sets the title from the "title" extra, creates the
        // transfer and loads the lens config.
        setTitle(getIntent().getStringExtra("title"));
        transfer = new NV212BitmapTransfer(this);
        config = CameraConfigUtils.loadCameraLens();
        return R.layout.activity_collect_photo_new;
    }

    @Override
    public void initPermissions(List<String> permList) {
        super.initPermissions(permList);
        // Once the user grants all of these, onAllPermissionsChecked runs the hardware check that
        // leads to the camera.
        permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permList.add(Manifest.permission.CAMERA);
    }

    @Override
    protected boolean keepScreenOn() {
        return true;
    }

    @Override
    public void findView() {
        tvTips = findViewById(R.id.tv_tips);
    }

    @Override
    public void onAllPermissionsChecked() {
        checkHardware();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the collector first makes canOffer false, so the worker drops frames.
        // cancelDealFrameThread then wakes the worker if it is blocked. The pending tip clear is
        // removed so it cannot run after destruction.
        cancelCollect();
        cancelDealFrameThread();
        getHandler().removeCallbacks(clearTipsRunnable);
        transfer.destroy();
    }

    /**
     * All three conditions must hold to open the camera; Build.VERSION_CODES.M is API 23. For
     * example, a 280 dpi device fails and gets a non-cancelable dialog listing required against
     * current values, whose only button closes the activity.
     */
    private void checkHardware() {
        boolean versionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        long availMemory = SystemMemoryUtils.getAvailMemory(getApplication());
        // DENSITY_XHIGH is 320, which matches the ">=320dpi" shown in the dialog. 768L*1024*1024
        // is 805306368 bytes.
        boolean enoughMemory = availMemory >= 768L * 1024 * 1024;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        boolean highDensity = densityDpi >= DisplayMetrics.DENSITY_XHIGH;
        if (versionSupported && enoughMemory && highDensity) {
            openCamera1();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("1.系统硬件要求").append("\n");
            sb.append("　系统版本：　").append("Android6.0(23)及以上").append("\n");
            sb.append("　分\u2000辨\u2000率：　").append(">=320dpi").append("\n");
            sb.append("　可用内存：　").append(">=768\u2000M").append("\n").append("\n");
            sb.append("2.当前系统硬件").append("\n");
            sb.append("　系统版本：　").append("Android").append(Build.VERSION.RELEASE).append("(").append(Build.VERSION.SDK_INT).append(")").append("\n");
            sb.append("　分\u2000辨\u2000率：　").append(densityDpi).append("dpi").append("\n");
            sb.append("　可用内存：　").append(Formatter.formatFileSize(getApplication(), availMemory)).append("\n");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("配置过低");
            builder.setMessage(sb);
            builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void openAlbum() {
        // The picked image comes back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 16);
    }

    private void openRecords() {
        // The tag given here is the one the -1 event passes to removeFragment when returning to
        // the camera.
        CollectRecordFragment fragment = new CollectRecordFragment();
        fragment.setOnEventCallback(new OnEventCallback() {
            @Override
            public void callback(int event, View v, Bundle param) {
                // event -1 closes the records and returns to the camera. Otherwise the chosen
                // file is returned as both source and result.
                if (event == -1) {
                    removeFragment("_mCollectRecord");
                    openCamera1();
                    return;
                }
                String pathName = param.getString("pathName");
                if (pathName != null) {
                    File file = new File(pathName);
                    backResult(file.getPath(), file.getName(), file.getPath());
                }
            }
        });
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "_mCollectRecord").commit();
    }

    private void openCamera1() {
        // Started before the fragment is added, so canOffer is already true when the first preview
        // frames arrive.
        startCollect();
        Bundle args = new Bundle();
        args.putInt("mCameraId", Camera.CameraInfo.CAMERA_FACING_FRONT); // 打开摄像头为前置
        args.putBoolean("solutionVisible", true); // 拍摄模块：显示解决方案
        args.putInt("backgroundColor", Color.BLACK); // 拍摄模块：背景颜色为黑色
        args.putInt("solutionTextColor", Color.WHITE); // 拍摄模块：解决方案文字颜色
        args.putBoolean("backPageVisible", false); // 拍摄模块：返回键不可见
        args.putBoolean("maskVisible", true); // 拍摄模块：显示遮罩
        args.putBoolean("scannerVisible", true); // 拍摄模块：显示扫描线
        args.putBoolean("shutterVisible", false); // 拍摄模块：不显示快门
        args.putBoolean("settingVisible", false); // 拍摄模块：不显示设置键
        args.putInt("subTitleTextColor", Color.YELLOW); // 拍摄模块：提示文字字体为黄色

        Camera1Fragment cameraFragment = new Camera1Fragment();
        cameraFragment.setArguments(args);
        cameraFragment.setCallback(new Camera1Fragment.CameraLifeCycleCallback() {
            @Override
            public void onViewCreated(Map<String, View> viewMap) {
                // The parent of the "switch" view serves as the row for the extra buttons. If that
                // parent is null, neither button is added.
                View view = viewMap.get("switch");
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null && getIntent().getBooleanExtra(SUPPORT_RECORD, false)) {
                    addPhotoRecordButton(parent);
                }
                if (parent != null && getIntent().getBooleanExtra(SUPPORT_ALBUM, true)) {
                    addAlbumButton(parent);
                }
            }

            @Override
            public void createMaskBuilder(boolean widthLargeHeight, Camera1MaskBuilder maskBuilder) {
                // Configures a rectangular cut-out in the preview mask with transparentRatio 0.8.
                maskBuilder
                        .transparentRatio(0.8f)
                        .shape(Camera1MaskBuilder.SHAPE_RECTANGLE);
            }

            @Override
            public void onMaskCreated(boolean widthLargeHeight, Camera1MaskBuilder maskBuilder) {
                validRect.set(maskBuilder.getTransparentRectInFrame());
            }

            @Override
            public boolean onFlashTorch(ImageView button, int flashTorch, List<String> flashModes, Bundle extra) {
                return false;
            }

            @Override
            public void notFoundCamera() {}

            @Override
            public void onCameraClosed() {}

            @Override
            public void onBack() {}

            @Override
            public void onOpenCamera() {}

            @Override
            public void frame(int cameraFacing, int fps, int frameRotation, byte[] nv21, int previewWidth, int previewHeight) {
                // Frames 0 to 19 are dropped as warm-up, and after that only even indices pass:
                // 20, 22, 24 and so on, which is every second frame. Resetting to 20 at
                // Integer.MAX_VALUE avoids overflow without repeating the warm-up, and 20 is even,
                // so that frame is kept.
                frameIndex++;
                if (frameIndex >= Integer.MAX_VALUE) {
                    frameIndex = 20;
                }
                if (frameIndex < 20 || (frameIndex % 2 != 0)) {
                    return;
                }
                // Frames are dropped while the collector is missing or paused.
                if (!canOffer()) return;

                if (isProcessing) return;
                isProcessing = true;

                NV21Frame nv21Frame = new NV21Frame(nv21, previewWidth, previewHeight);
                nv21Frame.facing = cameraFacing;
                nv21Frame.clipRect = new Rect(validRect);
                nv21Frame.frameRotation = frameRotation;

                // dealFrame only enqueues, so this call returns quickly and the flag is cleared
                // right away.
                dealFrame(nv21Frame);

                isProcessing = false;
            }

            @Override
            public void onShutter(int type, int index, int flashTorch, byte[] nv21, int width, int height) {}
        });
        getSupportFragmentManager().beginTransaction().add(R.id.fy_fragment_container, cameraFragment, "_mCamera").commit();
    }

    private void addPhotoRecordButton(ViewGroup parent) {
        Point point = new Point();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(point);

        // Takes one fifteenth of the shorter screen side, rounded down to a multiple of 4. For
        // example, 800 / 5 / 3 = 53, and 53 / 4 * 4 = 52 pixels square.
        int size = Math.min(point.x, point.y) / 5 / 3;
        size = size / 4 * 4;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 4 dp converted to pixels, used for both the padding and the side margins.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, dm);

        ImageView button = new ImageView(parent.getContext());
        button.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = padding;
        params.rightMargin = padding;
        parent.addView(button, params);

        button.setBackgroundResource(R.drawable.c1_button_background_normal);
        button.setImageResource(R.drawable.c1_photo_record_selector);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collector and frame worker are stopped before the camera fragment is removed, so
                // no frame reaches a stopped pipeline.
                cancelCollect();
                cancelDealFrameThread();
                removeFragment("_mCamera");
                openRecords();
            }
        });
    }

    /**
     * Same sizing and layout as addPhotoRecordButton; only the icon and the click action (opening
     * the album) differ.
     */
    private void addAlbumButton(ViewGroup parent) {
        Point point = new Point();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(point);

        int size = Math.min(point.x, point.y) / 5 / 3;
        size = size / 4 * 4;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, dm);

        ImageView button = new ImageView(parent.getContext());
        button.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = padding;
        params.rightMargin = padding;
        parent.addView(button, params);

        button.setBackgroundResource(R.drawable.c1_button_background_normal);
        button.setImageResource(R.drawable.c1_album_selector);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCollect();
                cancelDealFrameThread();
                removeFragment("_mCamera");
                openAlbum();
            }
        });
    }

    private void dealFrame(NV21Frame nv21Frame) {
        // Checked again here because the collector may have paused since frame checked canOffer.
        if (!canOffer()) return;

        // The worker thread is created lazily on the first frame after every
        // cancelDealFrameThread, because that method sets frameQueue back to null.
        if (frameQueue == null) {
            frameQueue = new ArrayBlockingQueue<>(2);
            final ArrayBlockingQueue<NV21Frame> queue = frameQueue;
            running = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // take() blocks while the queue is empty. cancelDealFrameThread wakes it with
                    // an NV21Frame whose nv21 is null, which ends the loop; the thread keeps its
                    // own queue, since cancelDealFrameThread clears the field.
                    while (running) {
                        try {
                            NV21Frame frame = queue.take();
                            // 当相机停止接收数据时，在外部添加了一个空数据让线程退出
                            if (frame.nv21 == null) break;

                            // offerFrame checks canOffer again, so a frame finished after a pause
                            // or cancel is dropped.
                            CollectRunnable.dealOriginalFrameIfN(frame);
                            frame.facing = -1;
                            offerFrame(frame);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }

        // Capacity is 2 and the oldest frame is dropped to make room. For example, with A and B
        // queued, frame C polls A and leaves B and C. offer never blocks, so the camera callback
        // never waits on the worker.
        if (frameQueue.remainingCapacity() == 0) {
            frameQueue.poll();
        }
        frameQueue.offer(nv21Frame);
    }

    /**
     * The queue is cleared first so the wake-up frame always fits in capacity 2. Setting the field
     * to null makes the next dealFrame start a new worker with a new queue.
     */
    public void cancelDealFrameThread() {
        running = false;
        if (frameQueue != null) {
            frameQueue.clear();
            frameQueue.offer(new NV21Frame());
            frameQueue = null;
        }
    }

    /**
     * Only one collector thread exists until cancelCollect; later calls only resume it. Its
     * parameters disable the open-mouth option, and its results arrive on mHandler.
     */
    private void startCollect() {
        if (runnable == null) {
            runnable = new CollectRunnable();
            runnable.setHandler(mHandler);
            runnable.setTransfer(transfer);
            FaceParameterConfig parameter = new FaceParameterConfig();
            parameter.initDefaultBackgroundColor(getApplicationContext());
            parameter.enableOpenMouth = false;
            runnable.setParameter(parameter);
            new Thread(runnable).start();
        }
        runnable.resumeInternal();
    }

    private void offerFrame(NV21Frame nv21Frame) {
        if (canOffer()) {
            runnable.offer(nv21Frame);
        }
    }

    private void cancelCollect() {
        // Clearing the field makes canOffer false and lets the next startCollect build a new
        // collector.
        if (runnable != null) {
            runnable.cancel();
            runnable = null;
        }
    }

    private boolean canOffer() {
        return runnable != null && !runnable.isPaused();
    }

    /**
     * 20 KiB is 20480 bytes and 40 KiB is 40960 bytes. onActivityResult uses both as pass-through
     * bounds, and save uses the upper one as the output budget.
     */
    final int minFileSize = 20 * 1024;
    final int maxFileSize = 40 * 1024;

    /**
     * 加载本地文件
     */
    private void loadLocalFile() {
        // The loading dialog wraps a background check of the album photo. These limits differ from
        // the camera collector's: face size 180 to 290, pitch within ±15 degrees, roll and yaw
        // within ±10 degrees (converted to radians), clarity 50 and a minimum brightness of 100.
        new LoadingAsyncTask<String, Void, String>(DialogUtils.createLoadingDialog(this, false, false)) {
            @Override
            protected String doInBackground(String... strings) {
                // 准备配置
                FaceParameterConfig parameter = new FaceParameterConfig();
                parameter.initDefaultBackgroundColor(getApplicationContext());
                parameter.checkEyeLight = false;
                parameter.enableOpenMouth = true;
                parameter.checkHairHeight = false;
                parameter.checkDirty = false;
                parameter.minFaceSize = 180;
                parameter.maxFaceSize = 290;
                parameter.minPitch = -ConUtils.toRadian(15);
                parameter.maxPitch = ConUtils.toRadian(15);
                parameter.minRoll = -ConUtils.toRadian(10);
                parameter.maxRoll = ConUtils.toRadian(10);
                parameter.minYaw = -ConUtils.toRadian(10);
                parameter.maxYaw = ConUtils.toRadian(10);
                parameter.clarity = 50;
                parameter.maxHeadTopDistance = 110;
                parameter.minEnvironmentBrightThreshold = 100f;

                Bitmap bitmap = LocalPhotoLoader.loadSmallPhoto(filePath, 1920, 2560);

                // A dark photo without a watermark fails early with a fixed message and skips the
                // face engine.
                if (!containWatermark && OpencvHelper.getBitmapBright(bitmap) < parameter.minEnvironmentBrightThreshold) {
                    resultBitmap = null;
                    srcBitmap = bitmap;
                    return "照片亮度不够";
                }

                VerifyResult result = new VerifyResult();
                FaceEngineUtils.verifyAlbumBitmap(bitmap, parameter, result);
                // On failure srcBitmap keeps the loaded image for the dialog, and the null
                // resultBitmap tells onPostExecute to show it.
                if (!result.isSuccess() || !result.isEligible()) {
                    resultBitmap = null;
                    srcBitmap = bitmap;
                } else {
                    resultBitmap = result.target;
                }
                return result.getSuitableMessage();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the UI thread; resultBitmap alone decides the sound and whether to save
                // or show the failure dialog.
                SoundPoolManager.getInstance().playPromptSound(resultBitmap == null ? SoundPoolManager.VOICE_ERROR : SoundPoolManager.VOICE_SHUTTER);
                if (resultBitmap == null) {
                    showFailedDialog(s);
                } else {
                    // The album path is returned as srcPath. With text null, the result file is
                    // named after the current time.
                    save(filePath, null);
                }
            }
        }.executeMyself(new String[0]);
    }

    /**
     * 从相册选取的文件审核失败，弹窗提示
     *
     * @param msg 失败原因
     */
    private void showFailedDialog(String msg) {
        // Event -1 closes the activity, event 0 opens the album again, and any other event reopens
        // the camera.
        CollectResultDialog dialog = new CollectResultDialog(this);
        dialog.setCallback(new OnEventCallback() {
            @Override
            public void callback(int event, View view, Bundle param) {
                switch (event) {
                    case -1:
                        finish();
                        break;
                    case 0:
                        openAlbum();
                        break;
                    default:
                        openCamera1();
                        break;
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.showMyself()
                .title("照片审核失败")
                .customLeftButton("重新选择")
                .customRightButton("打开相机")
                .updateData(false, srcBitmap, msg);
    }

    /**
     * 保存采集结果
     *
     * @param path 原始图片路径
     * @param text 用于命名结果文件的路径，为 null 时以当前时间命名
     */
    private void save(String path, String text) {
        // A null text names the file after currentTimeMillis. Otherwise the extension is stripped,
        // so text "/x/IMG_01.png" gives "IMG_01.jpg". The camera path passes an empty path and a
        // null text.
        File fileDir = MyFileManager.getPhotoCollectDir(CollectPhotoActivity.this);
        String fileName = String.valueOf(System.currentTimeMillis());
        if (text != null) {
            fileName = new File(text).getName();
            if (fileName.lastIndexOf(".") != -1)
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        fileName = fileName + ".jpg";
        File file = new File(fileDir, fileName);
        // 预留固定长度的空间
        int reservedLength = "AAAAAAAAAAAAAAAAAA".getBytes(StandardCharsets.UTF_8).length;
        int spaceLength = maxFileSize - reservedLength;
        boolean saved = FaceEngineUtils.saveBitmap(resultBitmap, file.getPath(), maxFileSize - reservedLength);
        if (!saved) {
            Log.i("save", "file length: " + file.length());
            // 逐步降低质量重新压缩，直到文件大小满足要求
            int quality = 100;
            // Recompresses at quality 90, 80 and so on down to 0, until the file fits the budget.
            while (file.length() > spaceLength && quality > 0) {
                quality -= 10;
                NativeImageUtils.compressBitmap(resultBitmap, quality, file.getPath());
            }
        }
        // Encryption runs only after the size fitting, on the file at the path that backResult
        // returns.
        FaceEngineUtils.encryptFile(file);
        backResult(path, fileName, file.getPath());
    }

    /**
     * 结果返回
     */
    private void backResult(String path, String fileName, String resultPath) {
        // The caller gets srcPath, resultName and resultPath. In the pass-through and records
        // cases, srcPath and resultPath are the same file.
        Intent intent = new Intent();
        intent.putExtra("srcPath", path);
        intent.putExtra("resultName", fileName);
        intent.putExtra("resultPath", resultPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 更新采集提示信息
     *
     * @param msg 信息值
     */
    private void updateTips(CharSequence msg) {
        // tvTips is null until findView runs, and tips before that are ignored. Each new tip
        // restarts the 25 000 ms timer, so the text clears 25 seconds after the last update.
        if (tvTips != null) {
            tvTips.setText(msg);
            getHandler().removeCallbacks(clearTipsRunnable);
            getHandler().postDelayed(clearTipsRunnable, 25 * 1000);
        }
    }

    /**
     * 清空采集提示信息
     */
    private final Runnable clearTipsRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted only by updateTips, which sets it up only after finding tvTips non-null.
            tvTips.setText("");
        }
    };
}
