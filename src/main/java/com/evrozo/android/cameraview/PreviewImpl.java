package com.evrozo.android.cameraview;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The view a camera draws its preview on. Each kind adds its own view to the CameraView that makes it.
 */
public abstract class PreviewImpl
{

	/** Told when the preview surface appears or changes size. */
	interface Callback
	{
		void onSurfaceChanged();
	}

	private Callback callback;
	private int width;
	private int height;

	void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	protected void dispatchSurfaceChanged()
	{
		if (callback != null)
		{
			callback.onSurfaceChanged();
		}
	}

	abstract View getView();

	abstract Surface getSurface();

	/** The holder Camera1 shows its preview on; null when the preview has none. */
	SurfaceHolder getSurfaceHolder()
	{
		return null;
	}

	/** Sizes the surface's buffers to the camera's preview size. */
	abstract void setBufferSize(int width, int height);

	abstract void setDisplayOrientation(int displayOrientation);

	boolean isReady()
	{
		return width != 0 && height != 0;
	}

	void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}
}
