/*
 * Adds a full-size SurfaceView to the parent and keeps the base class's size in step with its
 * surface. Each size change is stored and then reported through the callback. Destruction sets the
 * size to 0x0, so isReady turns false. Camera1 is handed the holder and turns the picture itself.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A preview on a SurfaceView: the one Camera1 uses.
 */
class SurfaceViewPreview extends PreviewImpl
{

	private final SurfaceView surfaceView;

	SurfaceViewPreview(Context context, ViewGroup parent)
	{
		surfaceView = new SurfaceView(context);
		parent.addView(surfaceView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				// The size is stored before dispatch, so the callback already sees it through
				// getWidth, getHeight and isReady.
				setSize(width, height);
				dispatchSurfaceChanged();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				setSize(0, 0);
			}
		});
	}

	@Override
	View getView()
	{
		return surfaceView;
	}

	@Override
	Surface getSurface()
	{
		return surfaceView.getHolder().getSurface();
	}

	@Override
	SurfaceHolder getSurfaceHolder()
	{
		return surfaceView.getHolder();
	}

	@Override
	void setBufferSize(int width, int height)
	{
		// Fixes the surface's buffer at the camera's preview size while the view still scales it
		// over its own bounds.
		surfaceView.getHolder().setFixedSize(width, height);
	}

	@Override
	void setDisplayOrientation(int displayOrientation)
	{
		// Camera1 turns the picture on a SurfaceView itself (Camera.setDisplayOrientation).
	}
}
