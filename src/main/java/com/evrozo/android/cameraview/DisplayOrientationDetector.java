/*
 * Turns device tilts into display-rotation changes. The OrientationEventListener fires on tilt,
 * but the value passed on is read from the Display's own rotation and mapped to degrees, and it is
 * dispatched only when it differs from the last one. Tilt events are ignored until enable supplies
 * a display, and again after disable. Subclasses receive each value through
 * onDisplayOrientationChanged.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Watches how far the display is turned from its natural orientation (0, 90, 180 or 270 degrees) and
 * reports each change.
 */
public abstract class DisplayOrientationDetector
{

	private final OrientationEventListener orientationEventListener;
	private Display display;
	private int lastKnownDisplayOrientation = 0;

	public DisplayOrientationDetector(Context context)
	{
		orientationEventListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation)
			{
				// The sensor reports every small tilt; only a turn of the display itself counts.
				if (orientation == ORIENTATION_UNKNOWN || display == null)
				{
					return;
				}
				int degrees = degrees(display.getRotation());
				if (degrees != lastKnownDisplayOrientation)
				{
					dispatch(degrees);
				}
			}
		};
	}

	public void enable(Display display)
	{
		this.display = display;
		orientationEventListener.enable();
		// The current rotation is reported at once, even when it equals the last known one, so a
		// display that is already turned is learned without waiting for a tilt.
		dispatch(degrees(display.getRotation()));
	}

	public void disable()
	{
		orientationEventListener.disable();
		display = null;
	}

	public int getLastKnownDisplayOrientation()
	{
		return lastKnownDisplayOrientation;
	}

	private void dispatch(int displayOrientation)
	{
		// The value is stored before the callback, so getLastKnownDisplayOrientation already
		// returns it inside onDisplayOrientationChanged.
		lastKnownDisplayOrientation = displayOrientation;
		onDisplayOrientationChanged(displayOrientation);
	}

	private static int degrees(int surfaceRotation)
	{
		switch (surfaceRotation)
		{
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * @param displayOrientation 0, 90, 180 or 270
	 */
	public abstract void onDisplayOrientationChanged(int displayOrientation);
}
