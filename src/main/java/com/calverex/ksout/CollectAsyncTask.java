/*
 * Runs one face-quality check on a camera frame off the main thread and reports through
 * CollectCallback. Producers call offer, which empties the queue before adding, so the worker sees
 * only the newest frame. doInBackground blocks on take, then rotates, optionally mirrors and clips
 * the frame, runs an NV21 check and, when that succeeds with an eligible source, a bitmap check on
 * the same result. The task ends with the first frame that survives preprocessing, and
 * onPostExecute hands its result to the callback. cancelTask wakes a blocked worker with an empty
 * frame.
 */
package com.calverex.ksout;

import android.graphics.Rect;
import android.os.AsyncTask;

import com.calverex.ksout.result.VerifyResult;
import com.calverex.ksout.utils.NV212BitmapTransfer;

import java.util.concurrent.ArrayBlockingQueue;

public class CollectAsyncTask extends AsyncTask<Void, String, VerifyResult> {
    private ArrayBlockingQueue<NV21Frame> frameQueue = null;
    private CollectCallback callback = null;
    private NV212BitmapTransfer transfer = null;
    private final FaceParameterConfig config = new FaceParameterConfig();
    private boolean enableMouthOpen;

    public CollectAsyncTask(ArrayBlockingQueue<NV21Frame> frameQueue, CollectCallback callback) {
        this.frameQueue = frameQueue;
        this.callback = callback;
        if (this.frameQueue == null) {
            // A null queue is replaced by one of capacity two.
            this.frameQueue = new ArrayBlockingQueue<>(2);
        }
    }

    public void setTransfer(NV212BitmapTransfer transfer) {
        this.transfer = transfer;
    }

    public void setEnableMouthOpen(boolean enableOpenMouth) {
        config.enableOpenMouth = enableOpenMouth;
    }

    public void release() {
        // Each UI hook checks the callback for null, so clearing it silences later progress,
        // finish and cancel notifications.
        callback = null;
    }

    public void offer(int facing, int width, int height, Rect clipRect, byte[] nv21, int frameRotation, int clip) {
        // Clearing first discards any frame the worker has not yet taken.
        frameQueue.clear();
        frameQueue.offer(new NV21Frame(facing, width, height, clipRect, nv21, frameRotation, clip));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public final void cancelTask() {
        cancel(false);
        release();
        // The empty frame unblocks take(); its null nv21 is skipped, and the loop then sees
        // isCancelled and ends with null.
        offer(-1, 0, 0, null, null, 0, 0);
    }

    /**
     * Text is published when the error code differs from lastCode, or when it matches and at least
     * 3000 ms have passed since lastShowTime.
     */
    private int lastCode = -2;
    private long lastShowTime = 0;

    public final void executeMyself() {
        // Uses the shared thread pool instead of the default serial executor, so this task does
        // not queue behind other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected VerifyResult doInBackground(Void... voids) {
        try {
            while (!isCancelled()) {
                NV21Frame frame = frameQueue.take();
                if (frame.nv21 != null) {
                    // Preprocessing writes its output back into the frame; if nv21 comes back
                    // null, a configuration message is published and the loop waits for another
                    // frame.
                    dealOriginalFrameIfN(frame);
                    if (frame.nv21 == null) {
                        publishProgress("摄像配置错误");
                        continue;
                    }
                    VerifyResult result = new VerifyResult();
                    FaceEngineUtils.preVerifyPhotoToStandard("nv21", frame.nv21, frame.width, frame.height, null, config, transfer, result);
                    // Only a successful NV21 pass with an eligible src is reset and checked a
                    // second time as a bitmap, reusing the same result object.
                    if (result.isSuccess() && result.eligibleSrc()) {
                        result.reset(false);
                        FaceEngineUtils.preVerifyPhotoToStandard("bitmap", null, 0, 0, result.src, config, transfer, result);
                    }
                    if (lastCode != result.errorCode) {
                        lastCode = result.errorCode;
                        lastShowTime = System.currentTimeMillis();
                        publishProgress(result.getSuitableMessage());
                    } else {
                        if (System.currentTimeMillis() - lastShowTime >= 3000) {
                            lastShowTime = System.currentTimeMillis();
                            publishProgress(result.getSuitableMessage());
                        }
                    }
                    // Returns after the first usable frame, so each execution produces at most one
                    // result.
                    return result;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached on interruption or cancellation; onPostExecute passes a null result to no one.
        return null;
    }

    private void dealOriginalFrameIfN(NV21Frame frame) {
        // A negative facing leaves the frame untouched: no rotation, mirroring or clipping.
        if (frame.facing < 0) {
            return;
        }
        KsNV21Utils.rotateYUV420(frame.nv21, frame.width, frame.height, frame.frameRotation, frame);
        // A clip value of 1 adds the mirror step between rotation and clipping.
        if (frame.clip == 1) {
            KsNV21Utils.mirrorNV21(frame.nv21, frame.width, frame.height, frame);
        }
        KsNV21Utils.clipNV21(frame.nv21, frame.width, frame.height, frame.clipRect, frame);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // The isCancelled check keeps messages published before cancelTask from reaching the
        // callback afterwards.
        if (!isCancelled() && callback != null) {
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    protected void onPostExecute(VerifyResult result) {
        super.onPostExecute(result);
        if (!isCancelled() && callback != null && result != null) {
            callback.onFinish(result);
        }
    }

    /**
     * AsyncTask calls all three methods on the main thread.
     */
    public interface CollectCallback {
        void onProgress(String message);

        void onFinish(VerifyResult result);

        void onCancel();
    }
}
