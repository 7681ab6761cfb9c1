/*
 * Adds a full-size TextureView to the parent. When the texture appears or resizes, the size is
 * stored, the display transform is rebuilt and the callback is told. On destruction the size drops
 * to 0x0, so isReady turns false. Both size and orientation changes go through configureTransform.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A preview on a TextureView: the one Camera2 uses.
 */
class TextureViewPreview extends PreviewImpl
{

	private final TextureView textureView;
	private int displayOrientation;

	TextureViewPreview(Context context, ViewGroup parent)
	{
		textureView = new TextureView(context);
		parent.addView(textureView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
			{
				setSize(width, height);
				configureTransform();
				dispatchSurfaceChanged();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
			{
				setSize(width, height);
				configureTransform();
				dispatchSurfaceChanged();
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
			{
				setSize(0, 0);
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface)
			{
			}
		});
	}

	@Override
	View getView()
	{
		return textureView;
	}

	@Override
	Surface getSurface()
	{
		return new Surface(textureView.getSurfaceTexture());
	}

	@Override
	void setBufferSize(int width, int height)
	{
		// Needs the surface texture to exist, meaning after onSurfaceTextureAvailable and before
		// destruction.
		textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
	}

	@Override
	void setDisplayOrientation(int displayOrientation)
	{
		this.displayOrientation = displayOrientation;
		configureTransform();
	}

	/**
	 * Camera2 lays the texture out for the display's natural orientation; when the display is turned,
	 * the texture is turned back by as much and stretched over the view again.
	 */
	private void configureTransform()
	{
		Matrix matrix = new Matrix();
		float w = getWidth();
		float h = getHeight();
		// Example: a 1080x1920 view at 90 degrees. The turned rect is 1920x1080 centred at (540,
		// 960), with its corners at (-420, 420). The view is stretched onto that rect and then
		// rotated by -90 about the centre, which fills 1080x1920 again.
		if (displayOrientation % 180 == 90)
		{
			RectF view = new RectF(0, 0, w, h);
			RectF turned = new RectF(0, 0, h, w);
			turned.offset(view.centerX() - turned.centerX(), view.centerY() - turned.centerY());
			matrix.setRectToRect(view, turned, Matrix.ScaleToFit.FILL);
			matrix.postRotate(-displayOrientation, view.centerX(), view.centerY());
		}
		else if (displayOrientation == 180)
		{
			// A half turn needs no stretching. At 0 degrees the identity matrix clears any earlier
			// transform.
			matrix.postRotate(180, w / 2, h / 2);
		}
		textureView.setTransform(matrix);
	}
}
