package com.evrozo.android.cameraview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The camera behind a CameraView, whichever API drives it, and the listeners it reports to.
 * <p>
 * Each image it hands out (a preview frame or a taken picture) comes as the sensor laid it out, with its
 * rotation: how many degrees clockwise the image stands turned from upright on the display as it is now
 * held. Turning the image by -rotation makes it upright.
 */
public abstract class CameraListeners
{

	/** Told when focus has locked and the picture is being taken. */
	public interface FocusLockedListener
	{
		void onFocusLocked();
	}

	/** Told when switching to the other camera failed; the camera in use stays. */
	public interface TurnCameraFailListener
	{
		void onTurnCameraFail(Exception e);
	}

	/** Told when the camera cannot be opened or fails while open. */
	public interface CameraErrorListener
	{
		void onCameraError(Exception e, String currentId);
	}

	/** Gets each taken picture, decoded, with its rotation. */
	public interface PictureTakenListener
	{
		void onPictureTaken(Bitmap bitmap, int rotation);
	}

	/** Gets each preview frame: NV21 bytes, its width and height, and its rotation. */
	public interface FrameBytesListener
	{
		void onFrameBytes(byte[] nv21, int width, int height, int rotation);
	}

	/** Gets each taken picture as the camera's JPEG bytes, with its rotation. */
	public interface PictureBytesListener
	{
		void onPictureBytesAvailable(byte[] jpeg, int rotation);
	}

	/** Degrees clockwise the open camera's sensor is mounted from the display's natural orientation. */
	int cameraOrientation;
	CameraErrorListener cameraErrorListener;

	protected final PreviewImpl preview;
	protected FocusLockedListener focusLockedListener;
	protected TurnCameraFailListener turnCameraFailListener;
	protected PictureTakenListener pictureTakenListener;
	protected FrameBytesListener frameBytesListener;
	protected PictureBytesListener pictureBytesListener;
	protected DisplayOrientationDetector displayOrientationDetector;
	/** How far the display is turned from its natural orientation: 0, 90, 180 or 270. */
	protected int displayOrientation;
	/** The widest picture and preview sizes to choose; 0 for no limit. */
	protected int maximumWidth;
	protected int maximumPreviewWidth;
	protected int facing;
	protected boolean autoFocus;
	protected int flash;
	/** Null until asked for or chosen at the first start. */
	protected AspectRatio aspectRatio;
	/** Null until a camera has been opened. */
	protected Size previewSize;
	protected Size pictureSize;
	/** The zoom in use, 1 for none. */
	protected float zoom = 1f;
	private int pixelsPerOneZoomLevel = 100;
	private float zoomGestureStartDistance;
	private float zoomGestureStartZoom;

	CameraListeners(PreviewImpl preview)
	{
		this.preview = preview;
	}

	/** Opens the camera and starts the preview; false when the camera cannot be opened. */
	abstract boolean start();

	abstract void stop();

	abstract boolean isCameraOpened();

	abstract Set<AspectRatio> getSupportedAspectRatios();

	abstract void setAutoFocus(boolean autoFocus);

	/** Zooms to the given factor (1 for none), within what the camera offers. */
	abstract void changeZoom(float zoom);

	abstract void setFlash(int flash);

	abstract void takePicture();

	abstract void setDisplayOrientation(int displayOrientation);

	/** The sensor orientation of the camera the facing picks, open or not. */
	abstract int getDefaultOrientation();

	/** Focuses (and meters) on a point of the preview view. */
	abstract void focusAt(Point point);

	/** Turns to a camera of the given facing, or, when that fails, back to the one in use. */
	void setFacing(int facing)
	{
		if (this.facing == facing)
		{
			return;
		}
		int previous = this.facing;
		this.facing = facing;
		if (isCameraOpened())
		{
			stop();
			if (!start())
			{
				this.facing = previous;
				start();
				if (turnCameraFailListener != null)
				{
					turnCameraFailListener.onTurnCameraFail(new Exception("no camera to turn to"));
				}
			}
		}
	}

	int getFacing()
	{
		return facing;
	}

	/**
	 * @param useSetSurfaceView apply the ratio to the open camera at once (it restarts), not only at the next start
	 * @return true when the ratio changed
	 */
	boolean setAspectRatio(AspectRatio ratio, boolean useSetSurfaceView)
	{
		if (ratio == null || ratio.equals(aspectRatio))
		{
			return false;
		}
		if (isCameraOpened() && !getSupportedAspectRatios().contains(ratio))
		{
			DebugLog.warn("aspect ratio " + ratio + " not supported");
			return false;
		}
		aspectRatio = ratio;
		if (isCameraOpened() && useSetSurfaceView)
		{
			stop();
			start();
		}
		return true;
	}

	AspectRatio getAspectRatio()
	{
		return aspectRatio;
	}

	boolean getAutoFocus()
	{
		return autoFocus;
	}

	int getFlash()
	{
		return flash;
	}

	Size getPreviewSize()
	{
		return previewSize;
	}

	Size getPictureSize()
	{
		return pictureSize;
	}

	/**
	 * Keeps the ratio asked for when the camera offers it, else takes the default or another it offers, and
	 * chooses the preview and picture sizes in it; false when the camera offers no ratio in both.
	 */
	boolean chooseSizes(List<Size> previewSizes, List<Size> pictureSizes)
	{
		Set<AspectRatio> ratios = aspectRatios(previewSizes, pictureSizes);
		if (ratios.isEmpty())
		{
			return false;
		}
		if (aspectRatio == null || !ratios.contains(aspectRatio))
		{
			aspectRatio = ratios.contains(DefaultAspectRatio.DEFAULT) ? DefaultAspectRatio.DEFAULT : ratios.iterator().next();
		}
		previewSize = chooseSize(previewSizes, aspectRatio, maximumPreviewWidth);
		pictureSize = chooseSize(pictureSizes, aspectRatio, maximumWidth);
		return true;
	}

	/** Degrees clockwise that turn this camera's images upright on the natural (portrait) display. */
	public int getOrientation()
	{
		return cameraOrientation;
	}

	/** Degrees clockwise that turn this camera's images upright on the display as it is now turned. */
	public int getLandscapeRotation()
	{
		if (getFacing() == CameraView.FACING_FRONT)
		{
			return (cameraOrientation + displayOrientation) % 360;
		}
		return (cameraOrientation - displayOrientation + 360) % 360;
	}

	/** The rotation handed out with each image (see the class comment). */
	int imageRotation()
	{
		return (360 - getLandscapeRotation()) % 360;
	}

	View getPreviewView()
	{
		return preview.getView();
	}

	void setDisplayOrientationDetector(DisplayOrientationDetector detector)
	{
		displayOrientationDetector = detector;
	}

	void setMaximumWidth(int maximumWidth)
	{
		this.maximumWidth = maximumWidth;
	}

	void setMaximumPreviewWidth(int maximumPreviewWidth)
	{
		this.maximumPreviewWidth = maximumPreviewWidth;
	}

	void setOnPictureTakenListener(PictureTakenListener listener)
	{
		pictureTakenListener = listener;
	}

	void setOnPictureBytesAvailableListener(PictureBytesListener listener)
	{
		pictureBytesListener = listener;
	}

	void setOnFocusLockedListener(FocusLockedListener listener)
	{
		focusLockedListener = listener;
	}

	void setOnTurnCameraFailListener(TurnCameraFailListener listener)
	{
		turnCameraFailListener = listener;
	}

	void setOnCameraErrorListener(CameraErrorListener listener)
	{
		cameraErrorListener = listener;
	}

	void setOnFrameBytesListener(FrameBytesListener listener)
	{
		frameBytesListener = listener;
	}

	/** How far two fingers must spread apart to zoom in by one step (a factor of 1). */
	void setPixelsPerOneZoomLevel(int pixels)
	{
		pixelsPerOneZoomLevel = pixels;
	}

	/** Follows a two-finger pinch: spreading zooms in, pinching zooms out. */
	void handleZoom(MotionEvent event)
	{
		float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		if (zoomGestureStartDistance == 0)
		{
			zoomGestureStartDistance = distance;
			zoomGestureStartZoom = zoom;
			return;
		}
		changeZoom(zoomGestureStartZoom + (distance - zoomGestureStartDistance) / pixelsPerOneZoomLevel);
	}

	void finishZoom()
	{
		zoomGestureStartDistance = 0;
	}

	/** Degrees the preview is turned by to show upright (Camera.setDisplayOrientation); the front one is also mirrored. */
	int previewOrientation()
	{
		if (getFacing() == CameraView.FACING_FRONT)
		{
			return (360 - (cameraOrientation + displayOrientation) % 360) % 360;
		}
		return (cameraOrientation - displayOrientation + 360) % 360;
	}

	/**
	 * Maps a point of the preview view into the sensor's own space, -1000..1000 on each axis (kept 100
	 * inside it, for a focus area around the point), undoing the preview's turn and mirror.
	 */
	float[] toSensorSpace(Point point)
	{
		View view = getPreviewView();
		Matrix toView = new Matrix();
		toView.setScale(getFacing() == CameraView.FACING_FRONT ? -1 : 1, 1);
		toView.postRotate(previewOrientation());
		toView.postScale(view.getWidth() / 2000f, view.getHeight() / 2000f);
		toView.postTranslate(view.getWidth() / 2f, view.getHeight() / 2f);
		Matrix toSensor = new Matrix();
		toView.invert(toSensor);
		float[] p = {point.x, point.y};
		toSensor.mapPoints(p);
		p[0] = Math.max(-900, Math.min(900, p[0]));
		p[1] = Math.max(-900, Math.min(900, p[1]));
		return p;
	}

	/** Ratios the camera offers both a preview and a picture size in. */
	static Set<AspectRatio> aspectRatios(List<Size> previewSizes, List<Size> pictureSizes)
	{
		Set<AspectRatio> pictureRatios = new HashSet<>();
		for (Size size : pictureSizes)
		{
			pictureRatios.add(AspectRatio.of(size.getWidth(), size.getHeight()));
		}
		Set<AspectRatio> ratios = new HashSet<>();
		for (Size size : previewSizes)
		{
			AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
			if (pictureRatios.contains(ratio))
			{
				ratios.add(ratio);
			}
		}
		return ratios;
	}

	/**
	 * The largest size of the ratio no wider than maximumWidth (0: any), else the smallest of the ratio;
	 * null when the camera has none of the ratio.
	 */
	static Size chooseSize(List<Size> sizes, AspectRatio ratio, int maximumWidth)
	{
		Size largest = null;
		Size smallest = null;
		for (Size size : sizes)
		{
			if (!ratio.matches(size))
			{
				continue;
			}
			if ((maximumWidth <= 0 || size.getWidth() <= maximumWidth)
					&& (largest == null || size.getWidth() > largest.getWidth()))
			{
				largest = size;
			}
			if (smallest == null || size.getWidth() < smallest.getWidth())
			{
				smallest = size;
			}
		}
		return largest != null ? largest : smallest;
	}
}
