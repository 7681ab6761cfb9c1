/*
 * Shows a live camera preview in a TextureView through the legacy Camera API, hands each NV21
 * preview frame and each snapshot to a CameraLifeCycleCallback, and sizes a centered virtual crop
 * box over the preview. Fragment arguments switch the buttons, mirroring and focus behaviour,
 * while the facing and the lens rotations are read from CameraConfigUtils on attach. The camera
 * opens when the surface texture becomes available or on resume, through executeOpenCameraAction,
 * openCameraIfNot, setSurface and startPreview. It closes on pause, when the surface is destroyed
 * and when the camera is flipped. With loopAutoFocus, an accelerometer listener starts autofocus
 * on movement, and isFocused holds back frames until focus succeeds.
 */
package com.calverex.ksout.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calverex.ksout.R;
import com.calverex.ksout.sound.SoundPoolManager;
import com.calverex.ksout.ui.widget.CameraAssetMaskView;
import com.calverex.ksout.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CameraFragment extends Fragment implements Camera.PreviewCallback {

    /**
     * 是否启动连续聚焦
     */
    public static final String PARAMETER_LOOP_AUTO_FOCUS = "loopAutoFocus";
    /**
     * 是否镜像
     */
    public static final String PARAMETER_IS_MIRROR = "isMirror";
    /**
     * 是否显示灯光
     */
    public static final String PARAMETER_SHOW_LIGHT = "showLight";
    /**
     * 是否显示设置
     */
    public static final String PARAMETER_SHOW_SETTING = "showSetting";
    /**
     * 是否显示裁剪
     */
    public static final String PARAMETER_SHOW_CROP = "showCrop";
    /**
     * 是否显示拍照
     */
    public static final String PARAMETER_SHOW_TAKE_PHOTO = "showTakePhoto";
    /**
     * 是否显示虚拟框
     */
    public static final String PARAMETER_SHOW_VIRTUAL_BOX = "showVirtualBox";
    /**
     * 镜头框形状，默认 humanFace
     */
    public static final String PARAMETER_CAMERA_LENS_SHAPE = "cameraLensShape";
    /**
     * 标题名字
     */
    public static final String PARAMETER_TITLE = "title";
    /**
     * 提示文字
     */
    public static final String PARAMETER_TIPS = "tips";

    private View root;
    /**
     * Holds the four buttons and the title and tips text views by key; enableButtons walks every
     * entry, so the text views are disabled along with the buttons.
     */
    private Map<String, View> buttonMap = new HashMap<>();

    /**
     * Lens rotation settings loaded in onAttach; getCameraOri adds them to the sensor orientation.
     */
    private CameraLens config;

    private TextureView tvPreview;
    private CameraAssetMaskView virtualBox;
    private TextView tvSolution;

    private Camera mCamera = null;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * View size taken once from the root view when the surface first becomes available; later
     * reopens on resume or flip reuse it.
     */
    private int vw = 0, vh = 0;
    /**
     * Horizontal and vertical gaps that center the preview inside the vw by vh area, set in
     * onConfigPreviewSize.
     */
    private int xOffset = 0;
    private int yOffset = 0;
    /**
     * Rotation applied to the preview and reported with every frame and photo so that the receiver
     * can rotate the NV21 data.
     */
    private int displayOrientation;
    /**
     * Latest preview frame, overwritten on every frame; takePhoto hands it on as the snapshot.
     */
    private CameraFrame lastFrame = new CameraFrame();

    private CameraLifeCycleCallback callback = null;
    private SensorManager mSensorManager = null;
    private SensorEventListener mSensorEventListener = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        config = CameraConfigUtils.loadCameraLens();
        facing = CameraConfigUtils.loadCameraFacing();
        // The accelerometer is used only when continuous refocusing is requested through the
        // arguments.
        if (loopAutoFocus()) {
            registerSensor(context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loopAutoFocus()) {
            unregisterSensor();
        }
    }

    /**
     * Accelerometer reading from the previous event; starting at 0 means the first event with any
     * axis above 0.5 in magnitude triggers a refocus.
     */
    private float mLastX = 0.0f;
    private float mLastY = 0.0f;
    private float mLastZ = 0.0f;

    /**
     * Creates the listener lazily and reuses it, so registering and unregistering refer to the
     * same object.
     */
    public SensorEventListener getSensorEventListener() {
        if (mSensorEventListener == null) {
            mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    // 设备移动超过阈值时重新聚焦
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    float deltaX = Math.abs(mLastX - x);
                    float deltaY = Math.abs(mLastY - y);
                    float deltaZ = Math.abs(mLastZ - z);
                    float thresholdX = 0.5f, thresholdY = 0.5f, thresholdZ = 0.5f;
                    // A change above 0.5 on any axis between two consecutive readings counts as
                    // movement; for example, x going from 9.8 to 9.1 gives a delta of 0.7 and
                    // starts a refocus.
                    if (deltaX > thresholdX || deltaY > thresholdY || deltaZ > thresholdZ) {
                        if (mCamera != null) {
                            // Frames stop reaching the callback until mAutoFocusCallback reports
                            // success.
                            isFocused = false;
                            mCamera.autoFocus(mAutoFocusCallback);
                        }
                    }
                    // The last reading is updated on every event, so only the change between
                    // neighbouring events counts, not the drift from a fixed position.
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
        return mSensorEventListener;
    }

    private void registerSensor(Context context) {
        // The manager field also marks that the listener is registered, so a second call does
        // nothing.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(getSensorEventListener(), sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensor() {
        if (mSensorEventListener != null && mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * The argument getters below default to false when the key is absent, except showTakePhoto and
     * showVirtualBox, which default to true.
     */
    private boolean loopAutoFocus() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_LOOP_AUTO_FOCUS)) {
            return getArguments().getBoolean(PARAMETER_LOOP_AUTO_FOCUS);
        }
        return false;
    }

    private boolean isMirror() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_IS_MIRROR)) {
            return getArguments().getBoolean(PARAMETER_IS_MIRROR);
        }
        return false;
    }

    private boolean showLight() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_SHOW_LIGHT)) {
            return getArguments().getBoolean(PARAMETER_SHOW_LIGHT);
        }
        return false;
    }

    private boolean showSetting() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_SHOW_SETTING)) {
            return getArguments().getBoolean(PARAMETER_SHOW_SETTING);
        }
        return false;
    }

    private boolean showCrop() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_SHOW_CROP)) {
            return getArguments().getBoolean(PARAMETER_SHOW_CROP);
        }
        return false;
    }

    private boolean showTakePhoto() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_SHOW_TAKE_PHOTO)) {
            return getArguments().getBoolean(PARAMETER_SHOW_TAKE_PHOTO);
        }
        return true;
    }

    private boolean showVirtualBox() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_SHOW_VIRTUAL_BOX)) {
            return getArguments().getBoolean(PARAMETER_SHOW_VIRTUAL_BOX);
        }
        return true;
    }

    private String getCameraLensShape() {
        String shape = null;
        if (getArguments() != null && getArguments().containsKey(PARAMETER_CAMERA_LENS_SHAPE)) {
            shape = getArguments().getString(PARAMETER_CAMERA_LENS_SHAPE);
        }
        // A missing or empty shape argument falls back to "humanFace".
        return TextUtils.isEmpty(shape) ? "humanFace" : shape;
    }

    private String getTitle() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_TITLE)) {
            return getArguments().getString(PARAMETER_TITLE);
        }
        return "";
    }

    private String getTips() {
        if (getArguments() != null && getArguments().containsKey(PARAMETER_TIPS)) {
            return getArguments().getString(PARAMETER_TIPS);
        }
        return "";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view;
        // Passed the root view so ViewUtils can deal with clicks across children; its exact effect
        // is defined in ViewUtils.
        ViewUtils.disableCrossClick(root);

        tvPreview = view.findViewById(R.id.texture_view);
        virtualBox = view.findViewById(R.id.virtual_box);
        tvSolution = view.findViewById(R.id.tv_solution);

        // 按钮
        buttonMap.clear();
        buttonMap.put("light", view.findViewById(R.id.iv_light));
        buttonMap.put("flipCamera", view.findViewById(R.id.iv_flip_camera));
        buttonMap.put("setting", view.findViewById(R.id.iv_setting));
        buttonMap.put("takePhoto", view.findViewById(R.id.iv_take_photo));

        buttonMap.put("title", view.findViewById(R.id.tv_title));
        buttonMap.put("tips", view.findViewById(R.id.tv_tips));

        // 虚拟框
        virtualBox.setVisibility(showVirtualBox() ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps the button's space in the layout, while GONE, as used for setting, lets
        // the other views close up.
        buttonMap.get("light").setVisibility(showLight() ? View.VISIBLE : View.INVISIBLE);
        // The flip button appears only when the device reports more than one camera.
        buttonMap.get("flipCamera").setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.INVISIBLE);
        buttonMap.get("setting").setVisibility(showSetting() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.ly_crop_container).setVisibility(showCrop() ? View.VISIBLE : View.GONE);
        buttonMap.get("takePhoto").setVisibility(!showTakePhoto() ? View.INVISIBLE : View.VISIBLE);

        ((TextView) buttonMap.get("title")).setText(getTitle());
        ((TextView) buttonMap.get("tips")).setText(getTips());

        View.OnClickListener onClickListener = v -> {
            if (v.getId() == R.id.iv_light) {
                if (callback != null) {
                    callback.onLight();
                }
            } else if (v.getId() == R.id.iv_flip_camera) {
                // Buttons stay disabled during the 300 ms delay in changeDirection, which blocks
                // repeated taps while the camera is closed.
                enableButtons(false);
                changeDirection(v);
            } else if (v.getId() == R.id.iv_setting) {
                if (callback != null) {
                    callback.onSetting();
                }
            } else if (v.getId() == R.id.iv_take_photo) {
                takePhoto();
            }
        };

        buttonMap.get("light").setOnClickListener(onClickListener);
        buttonMap.get("flipCamera").setOnClickListener(onClickListener);
        buttonMap.get("setting").setOnClickListener(onClickListener);
        buttonMap.get("takePhoto").setOnClickListener(onClickListener);

        if (isMirror()) {
            // A negative X scale mirrors only the displayed preview; the frame bytes sent to the
            // callback are unchanged.
            tvPreview.setScaleX(-1);
        }

        tvPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size is captured only once, on the first surface, so later reopens use the
                // same layout reference.
                if (vw <= 0) {
                    vw = root.getWidth();
                    vh = root.getHeight();
                }
                executeOpenCameraAction(surface, vw, vh);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture after the camera
                // has been closed.
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    private void enableButtons(boolean enable) {
        for (View view : buttonMap.values()) {
            view.setEnabled(enable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is given back while the screen is hidden and opened again on resume.
        closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the texture is usually not ready yet, and the surface listener opens
        // the camera instead.
        if (tvPreview.isAvailable()) {
            executeOpenCameraAction(tvPreview.getSurfaceTexture(), vw, vh);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 切换摄像头
     */
    private void changeDirection(View view) {
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        // The new facing is saved before reopening so that a later onAttach starts with the same
        // camera.
        CameraConfigUtils.saveCameraFacing(facing);
        closeCamera();

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resetting isFocused lets frames flow from the new camera until the next
                // movement-triggered refocus.
                isFocused = true;
                executeOpenCameraAction(tvPreview.getSurfaceTexture(), vw, vh);
                enableButtons(true);
            }
        }, 300);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // Stopping the preview also detaches the preview callback, so lastFrame cannot change
        // while it is handed on.
        stopPreview();

        SoundPoolManager.getInstance().playPromptSound(SoundPoolManager.VOICE_SHUTTER);

        if (callback != null) {
            callback.onTakePhoto(facing, displayOrientation, lastFrame.nv21, lastFrame.width, lastFrame.height);
        }
        // Restarting reattaches this fragment as the preview callback.
        startPreview();
    }

    private void executeOpenCameraAction(SurfaceTexture surface, int w, int h) {
        if (callback != null) {
            callback.onOpenCamera();
        }

        // If opening fails, mCamera stays null and the surface and preview steps that follow do
        // nothing.
        openCameraIfNot(w, h);
        setSurface(surface);
        startPreview();
    }

    private void openCameraIfNot(int w, int h) {
        // An already open camera is left as it is, so a repeated open request only reattaches the
        // surface and restarts the preview.
        if (mCamera != null) {
            return;
        }
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        // With only one camera, id 0 is used whatever facing was saved.
        if (numberOfCameras == 1) {
            cameraId = 0;
        } else {
            for (int i = 0; i <= numberOfCameras; i++) {
                try {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == facing) {
                        cameraId = i;
                        break;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // -1 means no camera matched the wanted facing.
        if (cameraId == -1) {
            Toast.makeText(getActivity(), "获取相机信息失败！", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.notFoundCamera();
            }
            return;
        }

        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // Another app holds the camera.
            Toast.makeText(getActivity(), "打开相机失败！", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.notFoundCamera();
            }
            return;
        }
        this.displayOrientation = getCameraOri(cameraId);
        mCamera.setDisplayOrientation(displayOrientation);
        Camera.Parameters params = mCamera.getParameters();
        // 检测相机是否支持NV21格式的预览帧数据
        boolean isSupportNv21 = false;
        List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
        for (Integer format : supportedPreviewFormats) {
            if (ImageFormat.NV21 == format) {
                isSupportNv21 = true;
                break;
            }
        }

        // The callback delivers NV21 data, so a camera without that format is closed again at
        // once.
        if (!isSupportNv21) {
            closeCamera();
            Toast.makeText(getActivity(), "相机不支持nv21数据！", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.notSupportNv21();
            }
            return;
        }

        params.setRecordingHint(false);
        params.setPreviewFormat(ImageFormat.NV21);
        // The preview size is the largest supported size; w and h only guard against a zero view
        // size.
        MySize previewSize = getBestSupportedSize2(params.getSupportedPreviewSizes(), w, h);
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        params.setPreviewSize(previewWidth, previewHeight);
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous focus is preferred, picture mode when photos can be taken and video mode
        // otherwise; if neither exists, the camera's default mode is kept.
        if (focusModes != null && focusModes.size() > 0) {
            // 拍照，照片
            if (showTakePhoto()) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            } else {
                // 非拍照，视频
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }
            // Plain auto focus only where the continuous mode above is not supported.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                    && !focusModes.contains(showTakePhoto() ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        mCamera.setParameters(params);
        mCamera.setPreviewCallback(this);
        // Resizes the preview and the crop box to match the chosen preview size.
        onConfigPreviewSize(previewWidth, previewHeight);
    }

    /**
     * 预览显示的旋转角度，叠加配置中的旋转量
     *
     * @param cameraId 相机ID
     * @return 相机旋转角度
     */
    public int getCameraOri(int cameraId) {
        // Adds the configured rotation to the sensor orientation for the camera's facing. With the
        // defaults from CameraConfigUtils, a back sensor at 90 gives 90 + 0 = 90, and a front
        // sensor at 270 gives (270 + 180) % 360 = 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = info.orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            degrees += config.backCameraRotation;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees += config.frontCameraRotation;
        }
        return degrees % 360;
    }

    /**
     * 相机旋转角度，前置摄像头取反
     *
     * @param cameraId 相机ID
     * @return 相机旋转角度
     */
    public int getCameraOri2(int cameraId) {
        // The front orientation is mirrored and the back one is kept: a front sensor at 270 gives
        // (360 - 270) % 360 = 90, and a back sensor at 90 gives 90.
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (360 - info.orientation % 360) % 360;
        } else {
            degrees = (info.orientation + 360) % 360;
        }
        return degrees;
    }

    /**
     * Copies a Camera.Size and stores its short-to-long side ratio, for example 640x480 gives
     * 0.75.
     */
    private static class MySize {
        int width;
        int height;
        float ratio;

        public MySize(Camera.Size size) {
            this.width = size.width;
            this.height = size.height;
            this.ratio = Math.min(width, height) * 1.0f / Math.max(width, height);
        }
    }

    /**
     * Returns null for an empty list or a zero view area; otherwise the largest size whose ratio
     * is at least 0.75.
     */
    public MySize getBestSupportedSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (width * height == 0) {
            return null;
        }

        List<MySize> fitSizes = new ArrayList<>();
        for (Camera.Size option : sizes) {
            MySize mySize = new MySize(option);
            // 宽高比小于0.75过滤
            if (mySize.ratio >= 0.75f) {
                fitSizes.add(mySize);
            }
        }

        final boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Sorts by width in portrait or by height in landscape, with the other side breaking ties,
        // so the last entry is the largest.
        Collections.sort(fitSizes, new Comparator<MySize>() {
            @Override
            public int compare(MySize p1, MySize p2) {
                if (isPortrait) {
                    int diff = p1.width - p2.width;
                    return diff != 0 ? diff : p1.height - p2.height;
                } else {
                    int diff = p1.height - p2.height;
                    return diff != 0 ? diff : p1.width - p2.width;
                }
            }
        });
        // If no size passes the ratio filter, the first supplied size is returned.
        return fitSizes.isEmpty() ? new MySize(sizes.get(0)) : fitSizes.get(fitSizes.size() - 1);
    }

    /**
     * Returns null for an empty list or a zero view area; otherwise the supported size with the
     * most pixels, so between 1280x720 and 1920x1080 it returns 1920x1080.
     */
    public MySize getBestSupportedSize2(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (width * height == 0) {
            return null;
        }

        final boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Sorts the caller's list in place, ascending by pixel count, with height (portrait) or
        // width (landscape) breaking ties.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                long aPixels = lhs.width * lhs.height;
                long bPixels = rhs.width * rhs.height;
                if (aPixels < bPixels) {
                    return -1;
                }
                if (aPixels > bPixels) {
                    return 1;
                }
                if (isPortrait) {
                    if (lhs.height < rhs.height) {
                        return -1;
                    }
                    if (lhs.height > rhs.height) {
                        return 1;
                    }
                } else {
                    if (lhs.width < rhs.width) {
                        return -1;
                    }
                    if (lhs.width > rhs.width) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        return new MySize(sizes.get(sizes.size() - 1));
    }

    /**
     * True when more sizes are taller than wide; square sizes count for neither side.
     */
    private boolean isCameraPortrait(List<Camera.Size> cameraSupportSize) {
        int widthGreaterThanHeightCount = 0;
        int heightGreaterThanWidthCount = 0;
        for (int i = 0; i < cameraSupportSize.size(); i++) {
            Camera.Size size = cameraSupportSize.get(i);

            if (size.width > size.height) {
                widthGreaterThanHeightCount++;
            }

            if (size.width < size.height) {
                heightGreaterThanWidthCount++;
            }
        }
        return widthGreaterThanHeightCount < heightGreaterThanWidthCount;
    }

    private void setSurface(SurfaceTexture surface) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeCamera() {
        if (mCamera != null) {
            // The preview callback is detached first so that no frame arrives while the camera is
            // being stopped and released.
            mCamera.setPreviewCallback(null);
        }
        stopPreview();
        releaseCamera();
        // onCameraClosed fires on every call, even when no camera was open.
        if (callback != null) {
            callback.onCameraClosed();
        }
    }

    public void setCallback(CameraLifeCycleCallback callback) {
        this.callback = callback;
    }

    public void startPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            // Clearing the field lets openCameraIfNot open a fresh camera next time.
            mCamera = null;
        }
    }

    /**
     * Stores each frame as the latest snapshot, then forwards it to the callback, held back under
     * loopAutoFocus while isFocused is false.
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        lastFrame.nv21 = bytes;
        lastFrame.width = previewWidth;
        lastFrame.height = previewHeight;
        if (loopAutoFocus()) {
            if (isFocused) {
                if (callback != null) {
                    callback.frame(facing, displayOrientation, bytes, previewWidth, previewHeight);
                }
            }
        } else {
            if (callback != null) {
                callback.frame(facing, displayOrientation, bytes, previewWidth, previewHeight);
            }
        }
    }

    /**
     * Preview sizes are given in sensor (landscape) terms, so the sides are swapped for portrait:
     * 1920x1080 becomes a 1080x1920 view, and in a 1080x2160 area xOffset is 0 and yOffset is 120.
     */
    protected void onConfigPreviewSize(int width, int height) {
        int min = Math.min(width, height);
        int max = Math.max(width, height);

        ViewGroup.LayoutParams previewLp = tvPreview.getLayoutParams();
        previewLp.width = isPortrait() ? min : max;
        previewLp.height = isPortrait() ? max : min;

        xOffset = (vw - previewLp.width) / 2;
        yOffset = (vh - previewLp.height) / 2;

        tvPreview.setLayoutParams(previewLp);
        tvSolution.setText(String.format(Locale.US, "%1d x %2d", previewLp.width, previewLp.height));

        // The mask view takes exactly the preview's size so that the crop rectangle shares the
        // preview's coordinates.
        ViewGroup.LayoutParams boxLp = virtualBox.getLayoutParams();
        boxLp.width = previewLp.width;
        boxLp.height = previewLp.height;
        virtualBox.setLayoutParams(boxLp);

        if (showVirtualBox()) {
            int clipWidth = 648;
            int clipHeight = 864;
            // Centers a fixed 648x864 box in the preview; in a 1080x1920 preview this gives left
            // 216, top 528, right 864, bottom 1392.
            int boxLeft = (boxLp.width - clipWidth) / 2;
            int boxTop = (boxLp.height - clipHeight) / 2;
            Rect rect = new Rect(boxLeft, boxTop, boxLeft + clipWidth, boxTop + clipHeight);
            changeClipSize(clipWidth, clipHeight, rect, boxLp.width, boxLp.height);
        }
    }

    /**
     * vw and vh here are the box dimensions passed in, which hide the fields of the same names.
     */
    private void changeClipSize(int w, int h, Rect rect, int vw, int vh) {
        virtualBox.setClipSize(w, h);
        virtualBox.setShape(getCameraLensShape());
        if (callback != null) {
            callback.onLayoutClipArea(rect, vw, vh);
        }
    }

    /**
     * 判断当前是否属于竖方向布局
     */
    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 相机生命周期回调
     */
    public interface CameraLifeCycleCallback {

        /**
         * 获取摄像帧回调
         */
        void frame(int facing, int displayOrientation, byte[] data, int width, int height);

        /**
         * 拍照
         */
        void onTakePhoto(int facing, int displayOrientation, byte[] data, int width, int height);

        void onOpenCamera();

        void onCameraClosed();

        void notFoundCamera();

        void notSupportNv21();

        void onLight();

        void onSetting();

        void onLayoutClipArea(Rect clipRect, int vw, int vh);
    }

    /**
     * Set false when movement starts an autofocus and set to the result when focusing ends; it
     * gates frames only under loopAutoFocus.
     */
    private boolean isFocused = true;
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            isFocused = success;
        }
    };

}
