// Stand-in for the motion-liveness SDK's screen. It films with the front camera and asks for each action
// of extra_sequences in turn; it cannot judge a motion, so a step passes once the face engine finds one
// face in as many frames in a row as extra_difficulty says (at least one). Each passed step keeps the face,
// cut with a margin from the upright frame, as a JPEG in ImageManager; after the last step it finishes with
// RESULT_OK. A step not passed within MAX_FRAMES frames (no face, or several) finishes it with
// result_deal_error_inner true. With extra_voice on, each prompt is logged where the SDK would speak it.
// Back finishes it with RESULT_CANCELED, as any Activity does.
package com.evrozo.liveness.motion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.megvii.facepp.multi.sdk.FaceDetectApi;
import com.megvii.facepp.multi.sdk.FacePPImage;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("deprecation")
public class MotionLivenessActivity extends Activity implements Camera.PreviewCallback {

    private static final String TAG = "MotionLiveness";
    /** Frames a step may take (about three seconds) before the check fails. */
    private static final int MAX_FRAMES = 30;

    private int[] sequences;
    private int framesInARow;
    private boolean voice;
    private TextView prompt;
    private Camera camera;
    /** Degrees clockwise that turn a frame upright. */
    private int rotation;
    private int step;
    private int frames;
    private int faceFrames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sequences = getIntent().getIntArrayExtra("extra_sequences");
        framesInARow = Math.max(1, getIntent().getIntExtra("extra_difficulty", 2));
        voice = getIntent().getBooleanExtra("extra_voice", true);
        prompt = new TextView(this);
        setContentView(prompt);
        ImageManager.getInstance().getCroppedImages().clear();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(id);
                rotation = (info.orientation + 90 * getWindowManager().getDefaultDisplay().getRotation()) % 360;
            }
        }
        if (camera == null) {
            fail();
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        ask();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        FacePPImage image = new FacePPImage.Builder().setData(data).setWidth(size.width).setHeight(size.height)
                .setMode(2).setRotation(rotation).build();
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        frames++;
        if (faces != null && faces.length == 1) {
            if (++faceFrames < framesInARow) {
                return;
            }
            ImageManager.getInstance().getCroppedImages().add(crop(data, size, faces[0].rect));
            step++;
            frames = 0;
            faceFrames = 0;
            if (step < sequences.length) {
                ask();
            } else {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        } else {
            faceFrames = 0;
            if (frames >= MAX_FRAMES) {
                fail();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
        }
    }

    private void ask() {
        String text = "请完成动作 " + sequences[step] + "（" + (step + 1) + "/" + sequences.length + "）";
        prompt.setText(text);
        if (voice) {
            Log.i(TAG, "语音提示：" + text);
        }
    }

    private void fail() {
        setResult(RESULT_OK, new Intent().putExtra("result_deal_error_inner", true));
        finish();
    }

    /** The face with half its size again on each side, cut from the upright frame, as a JPEG. */
    private byte[] crop(byte[] nv21, Camera.Size size, Rect face) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
        Bitmap frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        Rect area = new Rect(face);
        area.inset(-face.width() / 2, -face.height() / 2);
        area.intersect(0, 0, upright.getWidth(), upright.getHeight());
        out.reset();
        Bitmap.createBitmap(upright, area.left, area.top, area.width(), area.height())
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
