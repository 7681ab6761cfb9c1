/*
 * Carries one NV21 frame's bytes and size along with capture metadata; the NV21 helpers overwrite
 * nv21, width and height when they store a result.
 */
package com.calverex.ksout;

import android.graphics.Rect;

public class NV21Frame {
    public int facing, frameRotation, clip;
    public Rect clipRect;
    public byte []nv21;
    public int width, height;

    public NV21Frame() {

    }

    public NV21Frame(byte[]nv21, int width, int height) {
        // Frames built from bare data get facing -1, no rotation, clip 0 and no crop rect.
        this(-1, 0, 0, null, nv21, width, height);
    }

    public NV21Frame(int facing, int frameRotation, int clip, Rect clipRect, byte[]nv21, int width, int height) {
        this.facing = facing;
        this.frameRotation = frameRotation;
        this.clip = clip;
        this.clipRect = clipRect;
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
    }
}
