/*
 * Camera screen on the legacy Camera API. Once the root view is laid out and while resumed, it
 * opens the first lens with the requested facing, sizes preview and mask to the rotated frame,
 * lets the callback configure the mask, and starts NV21 preview; each frame is kept as lastFrame
 * and forwarded to the callback. onPause and the switch button close the camera, and each close
 * clears the frame and torch state. Arguments choose colours and visible buttons.
 */
package com.calverex.ksout.ui.c1;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calverex.ksout.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Camera1拍摄模块：打开参数mCameraId指定朝向的镜头，以NV21预览，按显示方向计算帧的旋转角度；
 * 在送出第一帧之前生成蒙板（{@link Camera1MaskBuilder}），之后每一帧都交给{@link CameraLifeCycleCallback#frame}。
 * 预览尺寸取{@link Camera1ParamsManager}中的配置，镜头不支持时取最大的预览尺寸。
 */
public class Camera1Fragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public static final int FLASH_TORCH_OFF = 0;
    public static final int FLASH_TORCH_ON = 1;

    /**
     * Optional; every call site checks it for null. Set it before the view is created to receive
     * onViewCreated.
     */
    private CameraLifeCycleCallback callback = null;
    private final Map<String, View> viewMap = new HashMap<>();

    private View root;
    private SurfaceView preview;
    private ImageView mask;
    private View scanner;
    private TextView tvSolution;
    private TextView tvSubTitle;

    private Camera camera = null;
    /**
     * A CameraInfo facing value, not a camera id; openCamera maps it to the first id with that
     * facing.
     */
    private int facing;
    /**
     * Size of the preview frames as the sensor delivers them, before rotation.
     */
    private int previewWidth, previewHeight;
    private int fps;
    /**
     * 帧顺时针旋转该角度后与屏幕显示方向一致。
     */
    private int frameRotation;
    private int flashTorch = FLASH_TORCH_OFF;
    /**
     * Counts delivered shutter presses; closing the camera does not reset it, so it runs for the
     * life of this fragment instance.
     */
    private int shutterIndex = 0;
    /**
     * The array of the most recent preview frame; cleared on close so the shutter stays inactive
     * until a new frame arrives.
     */
    private byte[] lastFrame = null;
    /**
     * Remembered so a camera opened after the surface exists can be attached at once; null between
     * surfaceDestroyed and the next surfaceCreated.
     */
    private SurfaceHolder surfaceHolder = null;

    public void setCallback(CameraLifeCycleCallback callback) {
        this.callback = callback;
    }

    private boolean flag(String key, boolean def) {
        return getArguments() == null ? def : getArguments().getBoolean(key, def);
    }

    private int color(String key, int def) {
        return getArguments() == null ? def : getArguments().getInt(key, def);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c1_fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view;
        // The mCameraId argument is compared with CameraInfo.facing, so it carries a facing
        // constant rather than a device index.
        facing = getArguments() == null ? Camera.CameraInfo.CAMERA_FACING_BACK
                : getArguments().getInt("mCameraId", Camera.CameraInfo.CAMERA_FACING_BACK);
        root.setBackgroundColor(color("backgroundColor", Color.BLACK));
        preview = view.findViewById(R.id.c1_preview);
        preview.getHolder().addCallback(this);
        mask = view.findViewById(R.id.c1_mask);
        scanner = view.findViewById(R.id.c1_scanner);
        tvSolution = view.findViewById(R.id.c1_solution);
        tvSubTitle = view.findViewById(R.id.c1_subtitle);

        tvSolution.setVisibility(flag("solutionVisible", false) ? View.VISIBLE : View.GONE);
        tvSolution.setTextColor(color("solutionTextColor", Color.WHITE));
        tvSubTitle.setTextColor(color("subTitleTextColor", Color.WHITE));
        mask.setVisibility(flag("maskVisible", true) ? View.VISIBLE : View.INVISIBLE);
        scanner.setVisibility(flag("scannerVisible", false) ? View.VISIBLE : View.GONE);

        viewMap.clear();
        viewMap.put("preview", preview);
        viewMap.put("mask", mask);
        viewMap.put("scanner", scanner);
        viewMap.put("solution", tvSolution);
        viewMap.put("subTitle", tvSubTitle);
        viewMap.put("back", button(R.id.c1_back, flag("backPageVisible", true)));
        // The switch button appears only on devices with more than one camera.
        viewMap.put("switch", button(R.id.c1_switch, Camera.getNumberOfCameras() > 1));
        viewMap.put("shutter", button(R.id.c1_shutter, flag("shutterVisible", true)));
        // Torch starts hidden; openCamera shows it only when the opened lens supports torch mode.
        viewMap.put("torch", button(R.id.c1_torch, false));
        viewMap.put("setting", button(R.id.c1_setting, flag("settingVisible", false)));
        if (callback != null) {
            callback.onViewCreated(viewMap);
        }
    }

    /**
     * Looks the button up under root, so root must already be assigned; every button shares one
     * click listener that dispatches on the view id.
     */
    private View button(int id, boolean visible) {
        View button = root.findViewById(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(onClickListener);
        return button;
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.c1_back) {
                if (callback != null) {
                    callback.onBack();
                }
            } else if (id == R.id.c1_switch) {
                // Closes first, then flips the facing, e.g. back (0) to front (1); if no lens has
                // the new facing, openCamera reports notFoundCamera and the camera stays closed.
                closeCamera();
                facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                openCamera();
            } else if (id == R.id.c1_shutter) {
                // Nothing is sent before the first frame; the index advances only when a frame is
                // actually delivered.
                if (callback != null && lastFrame != null) {
                    callback.onShutter(facing, shutterIndex++, flashTorch, lastFrame, previewWidth, previewHeight);
                }
            } else if (id == R.id.c1_torch) {
                switchTorch((ImageView) v);
            } else if (id == R.id.c1_setting) {
                if (callback != null) {
                    callback.onSetting(v);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // 蒙板按视图尺寸生成，布局完成后再打开镜头
        if (root.getWidth() > 0) {
            openCamera();
        } else {
            // Otherwise wait for the first layout; the listener removes itself so it runs once,
            // and isResumed stops a late layout from opening the camera after onPause.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (isResumed()) {
                        openCamera();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // After the break, info still holds the matching lens's data, which the rotation code
        // below relies on.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            if (callback != null) {
                callback.notFoundCamera();
            }
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the lens cannot be connected; that case
            // is reported like a missing lens and the camera stays null.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // 镜头被其他应用占用
            if (callback != null) {
                callback.notFoundCamera();
            }
            return;
        }
        if (callback != null) {
            callback.onOpenCamera();
        }

        // 帧的旋转角度与预览的显示角度，前置镜头的预览由系统镜像
        int degrees = displayRotation();
        // Example: a back lens with orientation 90 at display rotation 0 gives frameRotation 90
        // and display orientation 90; at display rotation 90 both become 0. A front lens with
        // orientation 270 at rotation 0 gives frameRotation 270 and display orientation (360 -
        // 270) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            frameRotation = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - frameRotation) % 360);
        } else {
            frameRotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(frameRotation);
        }

        Camera.Parameters params = camera.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);
        Camera.Size size = previewSize(params.getSupportedPreviewSizes());
        previewWidth = size.width;
        previewHeight = size.height;
        params.setPreviewSize(previewWidth, previewHeight);
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous video focus is set only when the lens lists it; otherwise the default focus
        // mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);
        fps = params.getPreviewFrameRate();
        List<String> flashModes = params.getSupportedFlashModes();
        viewMap.get("torch").setVisibility(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                ? View.VISIBLE : View.GONE);

        // Must follow the rotation and size setup, and comes before startPreview so the mask and
        // onMaskCreated precede the first frame.
        createMask();

        // 预览可以先于Surface开始，Surface创建后再设置给镜头
        try {
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private int displayRotation() {
        WindowManager wm = (WindowManager) requireContext().getSystemService(android.content.Context.WINDOW_SERVICE);
        // Surface.ROTATION_0..ROTATION_270 are 0..3
        return 90 * wm.getDefaultDisplay().getRotation();
    }

    /**
     * Returns the configured size when the lens offers it exactly; otherwise the largest by area,
     * with the earliest entry winning ties. Example: configured 1280x960 absent from 640x480,
     * 1920x1080, 1280x720 gives 1920x1080. Assumes the list is not empty.
     */
    private Camera.Size previewSize(List<Camera.Size> sizes) {
        int[] wanted = Camera1ParamsManager.getInstance().getPreviewSize(facing);
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (wanted != null && size.width == wanted[0] && size.height == wanted[1]) {
                return size;
            }
            if (size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        return largest;
    }

    /**
     * 按旋转后的帧尺寸居中放置预览和蒙板，生成蒙板并通知回调。
     */
    private void createMask() {
        // Quarter-turn rotations swap the frame's sides. Example: a 1280x720 preview at 90 degrees
        // is a 720x1280 frame; in a 1080x2340 root the scale is min(1.5, 1.83) = 1.5, so preview
        // and mask become 1080x1920.
        boolean sideways = frameRotation % 180 != 0;
        int frameWidth = sideways ? previewHeight : previewWidth;
        int frameHeight = sideways ? previewWidth : previewHeight;
        // The smaller of the two ratios fits the whole frame inside root while keeping its aspect
        // ratio.
        float scale = Math.min(root.getWidth() * 1f / frameWidth, root.getHeight() * 1f / frameHeight);
        int viewWidth = (int) (frameWidth * scale);
        int viewHeight = (int) (frameHeight * scale);
        for (View view : new View[]{preview, mask}) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.width = viewWidth;
            lp.height = viewHeight;
            view.setLayoutParams(lp);
        }
        tvSolution.setText(String.format(Locale.US, "%d x %d", frameWidth, frameHeight));

        boolean widthLargeHeight = frameWidth > frameHeight;
        // The callback configures the builder before build and sees it again afterwards, when the
        // transparent rectangle can be read.
        Camera1MaskBuilder builder = new Camera1MaskBuilder()
                .frameSize(frameWidth, frameHeight)
                .viewSize(viewWidth, viewHeight);
        if (callback != null) {
            callback.createMaskBuilder(widthLargeHeight, builder);
        }
        Bitmap bitmap = builder.build(requireContext(),
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        if (callback != null) {
            callback.onMaskCreated(widthLargeHeight, builder);
        }
        mask.setImageBitmap(bitmap);

        // 扫描线在透明区域内上下移动
        Rect hole = builder.getTransparentRect();
        // Stops any earlier sweep, so a hidden scanner or an empty hole leaves it still.
        scanner.clearAnimation();
        if (scanner.getVisibility() == View.VISIBLE && hole.height() > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scanner.getLayoutParams();
            lp.width = hole.width();
            // Offsets assume preview and mask are centred in root, turning the hole's
            // mask-relative position into root coordinates.
            lp.leftMargin = (root.getWidth() - viewWidth) / 2 + hole.left;
            lp.topMargin = (root.getHeight() - viewHeight) / 2 + hole.top;
            scanner.setLayoutParams(lp);
            // Moves down by the hole height and back, 2000 ms each way, without end.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, hole.height());
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            scanner.startAnimation(animation);
        }
    }

    private void switchTorch(ImageView button) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // The callback gets first say with the current state and supported modes; returning true
        // leaves flashTorch and the camera parameters untouched.
        if (callback != null && callback.onFlashTorch(button, flashTorch, params.getSupportedFlashModes(), getArguments())) {
            return;
        }
        flashTorch = flashTorch == FLASH_TORCH_ON ? FLASH_TORCH_OFF : FLASH_TORCH_ON;
        params.setFlashMode(flashTorch == FLASH_TORCH_ON ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        // Detaches the frame callback before stopping and releasing; camera is then nulled so
        // openCamera's guard allows a fresh open.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        lastFrame = null;
        flashTorch = FLASH_TORCH_OFF;
        if (callback != null) {
            callback.onCameraClosed();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The same array is stored and forwarded, not a copy; the shutter later hands out
        // whichever array was stored last.
        lastFrame = data;
        if (callback != null) {
            callback.frame(facing, fps, frameRotation, data, previewWidth, previewHeight);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Covers the surface arriving after openCamera started preview without a display.
        surfaceHolder = holder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The camera is not touched here; only the remembered holder is dropped.
        surfaceHolder = null;
    }

    /**
     * 拍摄模块的生命周期回调
     */
    public interface CameraLifeCycleCallback {

        /**
         * 视图已创建，viewMap中的键：preview、mask、scanner、solution、subTitle、back、switch、shutter、torch、setting
         */
        void onViewCreated(Map<String, View> viewMap);

        /**
         * 生成蒙板前配置蒙板
         *
         * @param widthLargeHeight 旋转后的帧是否宽大于高
         */
        void createMaskBuilder(boolean widthLargeHeight, Camera1MaskBuilder maskBuilder);

        /**
         * 蒙板已生成，此后才送出预览帧
         */
        void onMaskCreated(boolean widthLargeHeight, Camera1MaskBuilder maskBuilder);

        /**
         * 点击灯光按钮
         *
         * @return 已处理时返回true，否则由拍摄模块开关手电筒
         */
        boolean onFlashTorch(ImageView button, int flashTorch, List<String> flashModes, Bundle extra);

        /**
         * Called when no lens has the requested facing or when opening it throws.
         */
        void notFoundCamera();

        /**
         * Called after each release in closeCamera, and only if a camera was open.
         */
        void onCameraClosed();

        void onBack();

        /**
         * Called right after opening, before rotation, parameters and mask are set up.
         */
        void onOpenCamera();

        /**
         * 预览帧
         *
         * @param frameRotation 帧顺时针旋转该角度后与屏幕显示方向一致
         */
        void frame(int cameraFacing, int fps, int frameRotation, byte[] nv21, int previewWidth, int previewHeight);

        /**
         * 点击快门，送出最后一帧
         *
         * @param type  镜头朝向
         * @param index 本次打开模块后的第几次拍摄，从0开始
         */
        void onShutter(int type, int index, int flashTorch, byte[] nv21, int width, int height);

        /**
         * Optional; the setting button is hidden unless the settingVisible argument is true.
         */
        default void onSetting(View view) {
        }
    }
}
