package com.evrozo.android.cameraview;

import android.os.Build;

/**
 * Which camera API the camera views use.
 */
public class CameraApiHelper
{

	/** Set when Camera1 is forced, the system is too old for Camera2, or a Camera2 open failed. */
	public static boolean useCamera1 = false;

	/** The lowest system version on which the Camera2 API is taken. */
	public static int minCamera2Sdk = Build.VERSION_CODES.LOLLIPOP;
}
