package com.calverex.ksout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Rect;

import org.junit.Test;

/**
 * The collector's worker and the NV21 frames it is handed: a 4 x 4 frame has four luma bytes a row
 * and two chroma rows of two V/U pairs each.
 */
public class CollectRunnableTest {

    private static final byte[] FRAME = {10, 11, 12, 13, 20, 21, 22, 23, 30, 31, 32, 33, 40, 41, 42, 43, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] MIRRORED = {13, 12, 11, 10, 23, 22, 21, 20, 33, 32, 31, 30, 43, 42, 41, 40, 3, 4, 1, 2, 7, 8, 5, 6};

    @Test
    public void aMirroredFrameKeepsEachPixelsColour() {
        NV21Frame frame = new NV21Frame(1, 0, 1, new Rect(0, 0, 4, 4), FRAME.clone(), 4, 4);
        CollectRunnable.dealOriginalFrameIfN(frame);
        assertArrayEquals(MIRRORED, frame.nv21);

        byte[] camera = FRAME.clone();
        NV21Utils.mirrorNV21(camera, 4, 4, null);
        assertArrayEquals(MIRRORED, camera);
    }

    @Test
    public void cancelEndsAWorkerWaitingForAFrame() throws InterruptedException {
        CollectRunnable runnable = new CollectRunnable();
        Thread worker = new Thread(runnable);
        worker.start();
        Thread.sleep(200);

        runnable.cancel();
        worker.join(5_000);
        assertFalse(worker.isAlive());
    }
}
