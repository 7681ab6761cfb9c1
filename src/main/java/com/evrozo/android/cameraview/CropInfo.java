package com.evrozo.android.cameraview;

import android.graphics.Rect;

/**
 * The framing rect mapped into a camera image, with the size of that image.
 */
public class CropInfo
{

	private Rect rect;
	private Size size;

	public Rect getRect()
	{
		return rect;
	}

	public void setRect(Rect rect)
	{
		this.rect = rect;
	}

	public Size getSize()
	{
		return size;
	}

	public void setSize(Size size)
	{
		this.size = size;
	}
}
