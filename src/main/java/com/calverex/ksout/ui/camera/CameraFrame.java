/*
 * Mutable holder for one NV21 buffer and its pixel width and height.
 */
package com.calverex.ksout.ui.camera;

/**
 * 一帧NV21数据及其宽高，NV21处理方法会同时更新三者。
 */
public class CameraFrame {
    public byte[] nv21;
    public int width;
    public int height;
}
