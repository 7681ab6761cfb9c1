/*
 * Plain holder for one photo's face measurements: face and body-segment rectangles, blur, eye and
 * mouth type codes, image size, head angles, confidence and file path.
 */
package com.calverex.ksout.result;

import android.graphics.Rect;

public class PhotoFaceAttr {

    //头像位置，不括肩膀
    public Rect faceRect;
    //人体分割区域
    public Rect bodySegmentRect;

    public float blurness;

    //眼睛
    public int leftEyeType;

    public int rightEyeType;
    public int mouthType;

    public int width;
    public int height;

    public float roll;  //侧脸
    public float yaw;//左右偏头
    public float pitch; //上下仰头

    public float confidence;//置信度

    public String path;
}
