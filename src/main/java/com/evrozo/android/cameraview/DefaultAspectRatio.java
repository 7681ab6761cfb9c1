package com.evrozo.android.cameraview;

/**
 * The ratio a CameraView asks for when its layout names none: the common 4:3 of camera sensors.
 */
public class DefaultAspectRatio
{

	public static final AspectRatio DEFAULT = AspectRatio.of(4, 3);
}
