/*
 * Runs a long-lived worker loop that checks camera frames for face quality and posts each outcome
 * to a Handler. The queue holds one frame. offer replaces a waiting frame but does nothing while
 * paused, which is the starting state, so resumeInternal must be called before frames are
 * accepted. Each frame is preprocessed, checked as NV21 and, when that passes with an eligible
 * source, checked again as a bitmap. Successes are posted as a VerifyResult, and an eligible one
 * pauses the loop; failures are posted as text, throttled per error code. cancel ends the loop by
 * waking it with an empty frame.
 */
package com.calverex.ksout;

import android.os.Handler;
import android.os.Message;

import com.calverex.ksout.result.ResultCode;
import com.calverex.ksout.result.VerifyResult;
import com.calverex.ksout.utils.NV212BitmapTransfer;

import java.util.concurrent.ArrayBlockingQueue;

public class CollectRunnable implements Runnable {
    private final ArrayBlockingQueue<NV21Frame> frameQueue = new ArrayBlockingQueue<>(1);
    private boolean pause = true;
    private boolean running = true;
    private Handler mHandler = null;
    private NV212BitmapTransfer transfer = null;
    private int lastCode = -2;
    private long lastShowTime = 0;
    /**
     * Created with defaults in run() when still null; setEnableMouthOpen dereferences it, so it
     * must be set or created before that call.
     */
    private FaceParameterConfig parameter = null;

    public CollectRunnable() {
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public void setTransfer(NV212BitmapTransfer transfer) {
        this.transfer = transfer;
    }

    public void setParameter(FaceParameterConfig parameter) {
        this.parameter = parameter;
    }

    public void setEnableMouthOpen(boolean enableOpenMouth) {
        parameter.enableOpenMouth = enableOpenMouth;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (parameter == null) {
            parameter = new FaceParameterConfig();
        }
        while (running) {
            // InterruptedException is swallowed, so only cancel, by clearing running, ends the
            // loop.
            try {
                NV21Frame frame = frameQueue.take();
                // Pause is checked again here because it can be set while a frame waits in the
                // queue.
                if (!isPaused() && frame != null && frame.nv21 != null) {
                    dealOriginalFrameIfN(frame);
                    if (frame.nv21 == null) {
                        // Sent with INVALID_CAMERA_CONFIG and a String obj, not a VerifyResult.
                        sendMessage(ResultCode.INVALID_CAMERA_CONFIG, "相机参数配置错误");
                        continue;
                    }
                    VerifyResult result = new VerifyResult();
                    FaceEngineUtils.preVerifyCameraFrame(frame.nv21, frame.width, frame.height, parameter, transfer, result);
                    if (result.isSuccess() && result.eligibleSrc()) {
                        result.reset(false);
                        FaceEngineUtils.verifyCameraBitmap(result.src, parameter, result);
                    }
                    // Successes skip throttling and carry the VerifyResult as obj; once eligible,
                    // the loop pauses and later offers are dropped until resumeInternal.
                    if (result.isSuccess()) {
                        sendMessage(result.errorCode, result);
                        if (result.isEligible()) {
                            pause();
                        }
                        continue;
                    }
                    // Failure text goes out at once when the code changes and then at most every
                    // 3000 ms while it stays the same; starting lastCode at -2 sends the first
                    // failure unless its code is -2.
                    if (lastCode != result.errorCode) {
                        lastCode = result.errorCode;
                        lastShowTime = System.currentTimeMillis();
                        sendMessage(result.errorCode, result.getSuitableMessage());
                        continue;
                    }
                    if (System.currentTimeMillis() - lastShowTime >= 3000) {
                        lastShowTime = System.currentTimeMillis();
                        sendMessage(result.errorCode, result.getSuitableMessage());
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private void sendEmptyMessage(int code) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessage(code);
        }
    }

    private void sendMessage(int code, Object o) {
        // The field is copied to a local so a concurrent cancel, which nulls mHandler, cannot
        // cause a null dereference between the check and the send.
        Handler handler = mHandler;
        if (handler != null) {
            Message message = new Message();
            message.what = code;
            message.obj = o;
            handler.sendMessage(message);
        }
    }

    public void offer(byte[] nv21, int width, int height) {
        if (!isPaused()) {
            frameQueue.clear();
            frameQueue.offer(new NV21Frame(nv21, width, height));
        }
    }

    public void offer(NV21Frame frame) {
        if (!isPaused()) {
            frameQueue.clear();
            frameQueue.offer(frame);
        }
    }

    public void resumeInternal() {
        this.pause = false;
    }

    public void pause() {
        this.pause = true;
    }

    public boolean isPaused() {
        return pause;
    }

    public final void cancel() {
        running = false;
        pause();
        // With the handler gone, a frame still being processed can no longer deliver a message.
        mHandler = null;
        frameQueue.clear();
        // Queued directly: offer() drops frames once paused, and the worker must wake to end.
        frameQueue.offer(new NV21Frame(null, 0, 0));
    }

    /**
     * Static, so it works without an instance; a negative facing skips every step, otherwise it
     * rotates, optionally mirrors when clip is 1, then clips.
     */
    public static void dealOriginalFrameIfN(NV21Frame frame) {
        if (frame.facing < 0) {
            return;
        }
        KsNV21Utils.rotateYUV420(frame.nv21, frame.width, frame.height, frame.frameRotation, frame);
        if (frame.clip == 1) {
            KsNV21Utils.mirrorNV21(frame.nv21, frame.width, frame.height, frame);
        }
        KsNV21Utils.clipNV21(frame.nv21, frame.width, frame.height, frame.clipRect, frame);
    }
}
