// Stands in for the device's cameras (android.hardware.Camera) under Robolectric, over Robolectric's
// ShadowCamera: a back camera mounted at 90 degrees and a front one at 270, both looking at the image
// file that the system property camera.image names (-Dcamera.image=path on the mvn command line, or
// System.setProperty in a test), lying upright on a dark table, with the device held as its display is
// turned, held where the image is centred in the part of the preview the screen shows and fills it with a
// margin round it, but is not magnified past its own pixels. So each camera sees the image turned back by the rotation that
// makes its pictures upright.
// While previewing, NV21 frames of the preview size reach the preview callback about ten times a
// second, each once the callback is done with the last; takePicture hands the JPEG callback a picture
// of the picture size and stops the preview; autoFocus reports focus. Callbacks come on the looper of
// the thread that opened the camera. Without camera.image the cameras see only the table.
package device;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class ShadowImageCamera extends ShadowCamera {

    private static final String IMAGE = "camera.image";
    private static final String PREVIEW_SIZES = "1920x1080,1280x960,1280x720,640x480";
    private static final String PICTURE_SIZES = "2560x1920,1920x1080,1600x1200,1280x960,640x480";
    private static final int TABLE = 0xff303030;
    private static final long FRAME_MILLIS = 100;
    /** How much of the part of the preview the screen shows the image fills, leaving a margin round it. */
    private static final float MARGIN = 0.9f;

    @RealObject
    private Camera realCamera;
    private int cameraId;
    private Handler handler;
    /** Counts each start and stop of the preview; a frame thread runs while its count is current. */
    private volatile int previewRun;
    private volatile boolean previewing;
    private volatile boolean framePending;
    private String frameKey;
    private byte[] frame;

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ShadowImageCamera shadow = Shadow.extract(camera);
        shadow.cameraId = cameraId;
        shadow.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", PREVIEW_SIZES);
        parameters.set("picture-size-values", PICTURE_SIZES);
        if (parameters.get("jpeg-quality") == null) {
            parameters.set("jpeg-quality", 90);
        }
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        addDeviceCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        addDeviceCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    private static void addDeviceCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
            addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The preview is not drawn; the camera's mounting (ShadowCamera rewrites it here) stays. */
    @Override
    @Implementation
    protected void setDisplayOrientation(int degrees) {
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!previewing) {
            previewing = true;
            startFrames(++previewRun);
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
        previewRun++;
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        handler().post(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, realCamera);
            }
        });
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        handler().post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                Camera.Parameters parameters = getParameters();
                Camera.Size size = parameters.getPictureSize();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scene(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
                jpeg.onPictureTaken(out.toByteArray(), realCamera);
            }
        });
    }

    private Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** A thread that posts one frame at a time, each after the last was delivered, while this run lasts. */
    private void startFrames(int run) {
        Application app = RuntimeEnvironment.getApplication();
        Thread thread = new Thread(() -> {
            while (previewRun == run && RuntimeEnvironment.getApplication() == app) {
                if (!framePending) {
                    framePending = true;
                    if (!handler().post(() -> deliverFrame(run, app))) {
                        return;
                    }
                }
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-preview");
        thread.setDaemon(true);
        thread.start();
    }

    private void deliverFrame(int run, Application app) {
        if (previewRun != run || RuntimeEnvironment.getApplication() != app) {
            framePending = false;
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        String key = System.getProperty(IMAGE) + " " + size.width + "x" + size.height + " " + sensorTurn()
                + " " + java.util.Arrays.toString(shown());
        if (!key.equals(frameKey)) {
            frame = nv21(scene(size.width, size.height));
            frameKey = key;
        }
        invokePreviewCallback(frame.clone());
        // the next frame only once the callback is done with this one, as the main looper can then go idle
        framePending = false;
    }

    /**
     * What the sensor sees: the image, turned as the sensor sees it, on the table. The camera is held where
     * the image is centred in the part of the preview that the screen shows and fills it with a margin, but no nearer
     * than one image pixel to a preview pixel (nearer only magnifies the image into a blur no real scene
     * shows); pictures are taken from there too.
     */
    private Bitmap scene(int width, int height) {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(TABLE);
        String path = System.getProperty(IMAGE);
        if (path != null) {
            Bitmap image = null;
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(path));
                image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                // reported below
            }
            if (image == null) {
                throw new IllegalStateException(IMAGE + ": cannot read an image from " + path);
            }
            int turn = sensorTurn();
            boolean sideways = turn % 180 != 0;
            Camera.Size preview = getParameters().getPreviewSize();
            // the upright preview, the part of it the screen shows, and how much larger this picture is
            float uprightWidth = sideways ? preview.height : preview.width;
            float uprightHeight = sideways ? preview.width : preview.height;
            float[] shown = shown();
            float held = Math.min(1, MARGIN * Math.min(uprightWidth * (shown[2] - shown[0]) / image.getWidth(),
                    uprightHeight * (shown[3] - shown[1]) / image.getHeight()));
            float zoom = fit(width, height, image, sideways) / fit(preview.width, preview.height, image, sideways);
            float[] centre = {((shown[0] + shown[2]) / 2 - 0.5f) * uprightWidth * zoom,
                    ((shown[1] + shown[3]) / 2 - 0.5f) * uprightHeight * zoom};
            Matrix matrix = new Matrix();
            matrix.setRotate(turn);
            matrix.mapVectors(centre);
            matrix.setTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
            matrix.postRotate(turn);
            matrix.postScale(held * zoom, held * zoom);
            matrix.postTranslate(width / 2f + centre[0], height / 2f + centre[1]);
            canvas.drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return scene;
    }

    /** The scale that fits the image, turned sideways or not, whole into width x height. */
    private static float fit(int width, int height, Bitmap image, boolean sideways) {
        return Math.min(width / (float) (sideways ? image.getHeight() : image.getWidth()),
                height / (float) (sideways ? image.getWidth() : image.getHeight()));
    }

    /**
     * The part of the upright preview the screen shows (left, top, right, bottom, as fractions): what the
     * SurfaceView showing the preview (the one given as its display, or else the one on screen) leaves
     * visible, undone of the front camera's mirroring; the whole preview while no view shows it.
     */
    private float[] shown() {
        SurfaceHolder holder = getPreviewDisplay();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            SurfaceView view = surfaceView(root, holder);
            Rect visible = new Rect();
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0 && view.getLocalVisibleRect(visible)) {
                float left = visible.left / (float) view.getWidth();
                float right = visible.right / (float) view.getWidth();
                Camera.CameraInfo info = new Camera.CameraInfo();
                getCameraInfo(cameraId, info);
                boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                return new float[]{front ? 1 - right : left, visible.top / (float) view.getHeight(),
                        front ? 1 - left : right, visible.bottom / (float) view.getHeight()};
            }
        }
        return new float[]{0, 0, 1, 1};
    }

    private static SurfaceView surfaceView(View view, SurfaceHolder holder) {
        if (view instanceof SurfaceView && view.isShown() && (holder == null || ((SurfaceView) view).getHolder() == holder)) {
            return (SurfaceView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = surfaceView(((ViewGroup) view).getChildAt(i), holder);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Degrees clockwise the sensor sees the upright image turned by: the opposite of the turn that makes
     * its pictures upright on the display as it is now turned.
     */
    private int sensorTurn() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int display = 90 * windowManager.getDefaultDisplay().getRotation();
        int upright = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
        return (360 - upright) % 360;
    }

    /** The bitmap as NV21 (full-range BT.601, as cameras give it): Y rows, then V and U per 2x2 block. */
    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[y * w + x] = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = clamp(128 + 0.5f * r - 0.4187f * g - 0.0813f * b);
                    yuv[uv++] = clamp(128 - 0.1687f * r - 0.3313f * g + 0.5f * b);
                }
            }
        }
        return yuv;
    }

    private static byte clamp(float v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }
}
