/*
 * Drives the legacy android.hardware.Camera. start picks the first camera with the requested
 * facing, opens it, chooses the preview and picture sizes, applies focus and flash, and sets the
 * display orientation. It then installs a preview callback that forwards each frame's bytes to the
 * frame listener and starts the preview. The preview's surface callback reconnects the surface
 * whenever it changes while a camera is open. Focus, flash and zoom are written into the cached
 * parameters and pushed with setParameters; while no camera is open, focus and flash are only
 * remembered for the next start. An atomic flag allows one picture capture at a time.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera through android.hardware.Camera.
 */
@SuppressWarnings("deprecation")
class Camera1Impl extends CameraListeners
{

	/** Camera.Parameters flash modes by CameraView.FLASH_* value. */
	private static final String[] FLASH_MODES = {
			Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_ON,
			Camera.Parameters.FLASH_MODE_TORCH,
			Camera.Parameters.FLASH_MODE_AUTO,
			Camera.Parameters.FLASH_MODE_RED_EYE,
	};

	/**
	 * Filled by chooseCamera; its orientation is read once the chosen camera has been opened.
	 */
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	/**
	 * Set when a capture begins and cleared when its picture arrives or the camera stops; a
	 * takePicture that arrives while it is set is dropped.
	 */
	private final AtomicBoolean pictureCaptureInProgress = new AtomicBoolean(false);
	/**
	 * -1 while no camera with the requested facing has been found.
	 */
	private int cameraId = -1;
	private Camera camera;
	/**
	 * Working copy of the camera's parameters; every setter edits it and then pushes the whole set
	 * with setParameters.
	 */
	private Camera.Parameters parameters;
	/**
	 * True once the preview has been started, so setUpPreview knows to stop and restart it around
	 * a surface change.
	 */
	private boolean showingPreview;

	Camera1Impl(PreviewImpl preview, Context context)
	{
		super(preview);
		// Registered here so that a surface created or resized after start still gets connected to
		// the open camera.
		preview.setCallback(new PreviewImpl.Callback() {
			@Override
			public void onSurfaceChanged()
			{
				if (camera != null)
				{
					setUpPreview();
				}
			}
		});
	}

	@Override
	boolean start()
	{
		// Fails without opening anything when no camera has the requested facing.
		if (!chooseCamera())
		{
			DebugLog.warn("no camera facing " + facing);
			return false;
		}
		try
		{
			// Camera.open throws a RuntimeException when it cannot connect; camera is reset so
			// isCameraOpened stays false.
			camera = Camera.open(cameraId);
		}
		catch (RuntimeException e)
		{
			DebugLog.warn("Camera.open(" + cameraId + "): " + e.getMessage());
			camera = null;
			return false;
		}
		parameters = camera.getParameters();
		// Recorded from the chosen camera's info right after opening, before the display
		// orientation is set below.
		cameraOrientation = cameraInfo.orientation;
		if (displayOrientationDetector != null)
		{
			displayOrientation = displayOrientationDetector.getLastKnownDisplayOrientation();
		}
		// Must run before the frame callback is installed, because that callback reports the
		// previewSize fixed here.
		adjustCameraParameters();
		camera.setDisplayOrientation(previewOrientation());
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				if (frameBytesListener != null && data != null)
				{
					// Each frame is sized by the preview size chosen in adjustCameraParameters,
					// and the current image rotation is computed for every frame.
					frameBytesListener.onFrameBytes(data, previewSize.getWidth(), previewSize.getHeight(), imageRotation());
				}
			}
		});
		if (preview.isReady())
		{
			setUpPreview();
		}
		// Without a surface yet the preview starts once setUpPreview hands one over.
		showingPreview = true;
		camera.startPreview();
		return true;
	}

	@Override
	void stop()
	{
		if (camera != null)
		{
			// The preview stops first, then the callback is detached so no frame arrives during
			// release, and only then is the camera released.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		showingPreview = false;
		// Clearing the flag keeps a capture that never completed from blocking captures after the
		// next start.
		pictureCaptureInProgress.set(false);
	}

	@Override
	boolean isCameraOpened()
	{
		return camera != null;
	}

	/** Finds the first camera of the facing; false when there is none. */
	private boolean chooseCamera()
	{
		// Only front is matched explicitly; every other facing value looks for a back camera.
		int wanted = facing == CameraView.FACING_FRONT
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// The first match wins, so among several cameras with the same facing the lowest id is
		// used.
		for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == wanted)
			{
				cameraId = i;
				return true;
			}
		}
		// Reset so that an id left over from an earlier choice is not kept.
		cameraId = -1;
		return false;
	}

	private void setUpPreview()
	{
		try
		{
			// The preview is stopped around the change only if it is running, so a hand-over
			// before startPreview stops nothing.
			if (showingPreview)
			{
				camera.stopPreview();
			}
			camera.setPreviewDisplay(preview.getSurfaceHolder());
			if (showingPreview)
			{
				camera.startPreview();
			}
		}
		catch (IOException e)
		{
			// On an IOException the camera is left without a display, and the error is only
			// logged.
			DebugLog.warn("setPreviewDisplay: " + e.getMessage());
		}
	}

	/** Chooses the ratio and sizes and applies every setting to the camera just opened. */
	private void adjustCameraParameters()
	{
		if (!chooseSizes(sizes(parameters.getSupportedPreviewSizes()), sizes(parameters.getSupportedPictureSizes())))
		{
			// No ratio in both: keep the sizes the camera has.
			Camera.Size p = parameters.getPreviewSize();
			Camera.Size q = parameters.getPictureSize();
			previewSize = new Size(p.width, p.height);
			pictureSize = new Size(q.width, q.height);
		}
		// Both sizes are written back whichever branch ran, so the camera and previewSize agree.
		parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
		parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
		// Focus and flash go into the same parameters, so the single setParameters call below
		// applies everything.
		setAutoFocusInternal(autoFocus);
		setFlashInternal(flash);
		camera.setParameters(parameters);
	}

	/**
	 * Converts camera sizes to the view's Size type; a null list from the camera gives an empty
	 * list.
	 */
	private static List<Size> sizes(List<Camera.Size> cameraSizes)
	{
		List<Size> sizes = new ArrayList<>();
		if (cameraSizes != null)
		{
			for (Camera.Size size : cameraSizes)
			{
				sizes.add(new Size(size.width, size.height));
			}
		}
		return sizes;
	}

	@Override
	Set<AspectRatio> getSupportedAspectRatios()
	{
		// Before the first start there are no parameters, so no ratios are reported.
		if (parameters == null)
		{
			return new HashSet<>();
		}
		return aspectRatios(sizes(parameters.getSupportedPreviewSizes()), sizes(parameters.getSupportedPictureSizes()));
	}

	@Override
	void setAutoFocus(boolean autoFocus)
	{
		// Only a change is applied, and it is pushed only when the camera is open; otherwise the
		// value is simply stored.
		if (this.autoFocus != autoFocus && setAutoFocusInternal(autoFocus))
		{
			camera.setParameters(parameters);
		}
	}

	/** Sets the focus mode into the parameters; true when the camera is open. */
	private boolean setAutoFocusInternal(boolean autoFocus)
	{
		// Stored even while closed, so adjustCameraParameters applies it on the next start.
		this.autoFocus = autoFocus;
		if (!isCameraOpened())
		{
			return false;
		}
		List<String> modes = parameters.getSupportedFocusModes();
		// Fallback order: continuous picture when autofocus is wanted, then auto, then fixed, then
		// the first listed mode. With autoFocus false on a camera that has auto, FOCUS_MODE_AUTO
		// is chosen.
		if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		}
		else if (!modes.isEmpty())
		{
			parameters.setFocusMode(modes.get(0));
		}
		return true;
	}

	@Override
	void changeZoom(float zoom)
	{
		if (!isCameraOpened() || !parameters.isZoomSupported())
		{
			return;
		}
		// Zoom ratios are in hundredths, one per zoom step, rising from 100.
		List<Integer> ratios = parameters.getZoomRatios();
		int step = 0;
		// Picks the highest step whose ratio does not exceed the request. With ratios 100, 150,
		// 200 and a zoom of 1.7 this gives step 1 (150), and any request below 1.5 stays at step
		// 0.
		while (step + 1 < ratios.size() && ratios.get(step + 1) <= zoom * 100)
		{
			step++;
		}
		parameters.setZoom(step);
		camera.setParameters(parameters);
		// The stored zoom is the ratio actually applied, 1.5 in that example, rather than the
		// requested value.
		this.zoom = ratios.get(step) / 100f;
	}

	@Override
	void setFlash(int flash)
	{
		// The same value is not re-applied, and an unsupported mode leaves the camera's parameters
		// untouched.
		if (flash != this.flash && setFlashInternal(flash))
		{
			camera.setParameters(parameters);
		}
	}

	/** Sets the flash mode into the parameters; true when the camera is open and has that mode. */
	private boolean setFlashInternal(int flash)
	{
		if (!isCameraOpened())
		{
			// While closed the value is stored unconditionally, so the next start tries it.
			this.flash = flash;
			return false;
		}
		List<String> modes = parameters.getSupportedFlashModes();
		// Values out of range map to null, which no supported list contains, so they are rejected;
		// a null supported list rejects every mode.
		String mode = flash >= 0 && flash < FLASH_MODES.length ? FLASH_MODES[flash] : null;
		if (modes != null && modes.contains(mode))
		{
			parameters.setFlashMode(mode);
			this.flash = flash;
			return true;
		}
		// A camera without that mode keeps the one it has.
		return false;
	}

	@Override
	void takePicture()
	{
		if (!isCameraOpened())
		{
			DebugLog.warn("takePicture: camera is not open");
			return;
		}
		// A focus pass before the shot runs only in auto focus mode, while other modes capture at
		// once; cancelling first clears any focus run still pending.
		if (autoFocus && Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode()))
		{
			camera.cancelAutoFocus();
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera)
				{
					// Captures whether or not focusing succeeded.
					takePictureInternal();
				}
			});
		}
		else
		{
			takePictureInternal();
		}
	}

	private void takePictureInternal()
	{
		// getAndSet checks and claims the flag in one step, so a direct call and a focus callback
		// cannot both start a capture.
		if (camera == null || pictureCaptureInProgress.getAndSet(true))
		{
			return;
		}
		if (focusLockedListener != null)
		{
			// The focus listener is told before the shutter fires.
			focusLockedListener.onFocusLocked();
		}
		// The rotation is fixed now, so an orientation change during the capture does not affect
		// this picture.
		final int rotation = imageRotation();
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				// The flag is cleared before the listeners run, so a listener may request another
				// picture.
				pictureCaptureInProgress.set(false);
				// Taking a picture stops the preview.
				if (Camera1Impl.this.camera != null)
				{
					// The preview restarts only while this object still holds an open camera;
					// after stop the released camera is left alone.
					camera.cancelAutoFocus();
					camera.startPreview();
				}
				if (pictureBytesListener != null)
				{
					pictureBytesListener.onPictureBytesAvailable(data, rotation);
				}
				if (pictureTakenListener != null)
				{
					// When a bitmap listener is set, the full JPEG is decoded for every picture.
					pictureTakenListener.onPictureTaken(BitmapFactory.decodeByteArray(data, 0, data.length), rotation);
				}
			}
		});
	}

	@Override
	void setDisplayOrientation(int displayOrientation)
	{
		// Stored even while closed; the camera's own display orientation is updated only when it
		// is open.
		this.displayOrientation = displayOrientation;
		preview.setDisplayOrientation(displayOrientation);
		if (isCameraOpened())
		{
			camera.setDisplayOrientation(previewOrientation());
		}
	}

	@Override
	int getDefaultOrientation()
	{
		// Calling chooseCamera here also updates cameraId and cameraInfo.
		return chooseCamera() ? cameraInfo.orientation : 0;
	}

	@Override
	void focusAt(Point point)
	{
		View view = getPreviewView();
		// Needs an open camera that supports focus areas and a preview view that has been laid
		// out.
		if (!isCameraOpened() || parameters.getMaxNumFocusAreas() <= 0 || view.getWidth() == 0 || view.getHeight() == 0)
		{
			return;
		}
		float[] p = toSensorSpace(point);
		int x = Math.round(p[0]);
		int y = Math.round(p[1]);
		// Camera.Area uses the -1000..1000 sensor grid; this builds a 200-unit square around the
		// point with weight 1000, used for focus and, when supported, metering.
		List<Camera.Area> areas = Collections.singletonList(new Camera.Area(new Rect(x - 100, y - 100, x + 100, y + 100), 1000));
		camera.cancelAutoFocus();
		parameters.setFocusAreas(areas);
		if (parameters.getMaxNumMeteringAreas() > 0)
		{
			parameters.setMeteringAreas(areas);
		}
		// autoFocus runs on the areas only in auto mode, so that mode is forced until the callback
		// restores the requested one.
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(parameters);
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera)
			{
				// Back to the mode autoFocus asks for once the point is in focus.
				if (Camera1Impl.this.camera != null && setAutoFocusInternal(autoFocus))
				{
					Camera1Impl.this.camera.setParameters(parameters);
				}
			}
		});
	}
}
