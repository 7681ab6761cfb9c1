package com.evrozo.android.activity;

/**
 * 默认界面的识别相机：布局、模式和解码都沿用CameraActivity。
 */
public class WCameraActivity extends CameraActivity {
}
