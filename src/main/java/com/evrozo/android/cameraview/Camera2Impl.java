/*
 * Drives a camera through the Camera2 API. start picks the first non-legacy camera with the
 * requested facing, collects and chooses the sizes, creates a YUV frame reader and a JPEG picture
 * reader, and asks for the device asynchronously. Both the device callback and the preview's
 * surface callback call startCaptureSession, which proceeds only once the device, a ready surface
 * and the readers all exist. When the session is configured, focus and flash are written into the
 * shared preview request, which is then repeated. Later setting changes edit that same builder and
 * send it again, still captures copy its focus, exposure, flash and crop, and stop closes the
 * session, device and readers.
 */
package com.evrozo.android.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.view.Surface;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The camera through the Camera2 API: a repeating preview to the preview surface and to a YUV reader that
 * gives the frames, and single captures to a JPEG reader that gives the pictures.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Impl extends CameraListeners
{

	/** Auto-exposure and flash modes by flash value (CameraView.FLASH_OFF, ON, TORCH, AUTO, RED_EYE). */
	private static final int[][] FLASH_MODES = {
			{CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_OFF},
			{CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CaptureRequest.FLASH_MODE_OFF},
			{CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_TORCH},
			{CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.FLASH_MODE_OFF},
			{CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE, CaptureRequest.FLASH_MODE_OFF},
	};

	private final CameraManager cameraManager;
	/**
	 * Filled fresh on each start and kept after stop, so getSupportedAspectRatios keeps answering
	 * from the last camera that was started.
	 */
	private final List<Size> previewSizes = new ArrayList<>();
	private final List<Size> pictureSizes = new ArrayList<>();
	/**
	 * Set together with characteristics by chooseCamera, so both always describe the same camera.
	 */
	private String cameraId;
	private CameraCharacteristics characteristics;
	private CameraDevice camera;
	private CameraCaptureSession session;
	/**
	 * Shared builder for the repeating preview; focus, flash, zoom and tap-to-focus all edit it,
	 * and still captures copy from it.
	 */
	private CaptureRequest.Builder previewRequest;
	private ImageReader frameReader;
	private ImageReader pictureReader;
	/**
	 * Computed when a still is requested and read when its JPEG arrives.
	 */
	private int pictureRotation;

	Camera2Impl(PreviewImpl preview, Context context)
	{
		super(preview);
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		preview.setCallback(new PreviewImpl.Callback() {
			@Override
			public void onSurfaceChanged()
			{
				// Every surface change tries to start a session; startCaptureSession returns early
				// until the device is open.
				startCaptureSession();
			}
		});
	}

	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice device)
		{
			// The device exists only from this point, so the session cannot start any earlier.
			camera = device;
			startCaptureSession();
		}

		@Override
		public void onDisconnected(CameraDevice device)
		{
			// A disconnected device is closed and forgotten without notifying the error listener,
			// unlike onError.
			device.close();
			camera = null;
		}

		@Override
		public void onError(CameraDevice device, int error)
		{
			DebugLog.warn("camera " + device.getId() + " error " + error);
			device.close();
			camera = null;
			if (cameraErrorListener != null)
			{
				cameraErrorListener.onCameraError(new Exception("camera error " + error), device.getId());
			}
		}
	};

	private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession configured)
		{
			// A session that finishes configuring after stop has cleared camera is ignored.
			if (camera == null)
			{
				return;
			}
			session = configured;
			// Focus and flash are put into the builder before the first repeating request, so the
			// preview starts with them.
			updateAutoFocus();
			updateFlash();
			repeatPreview();
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession failed)
		{
			DebugLog.warn("capture session failed");
			if (cameraErrorListener != null)
			{
				cameraErrorListener.onCameraError(new Exception("capture session failed"), cameraId);
			}
		}
	};

	@Override
	boolean start()
	{
		if (!chooseCamera())
		{
			return false;
		}
		cameraOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		previewSizes.clear();
		// Preview sizes are those a SurfaceTexture can receive; picture sizes come from
		// collectPictureSizes, which a subclass can extend.
		addSizes(previewSizes, map.getOutputSizes(SurfaceTexture.class));
		pictureSizes.clear();
		collectPictureSizes(pictureSizes, map);
		// When no ratio is shared by both lists, start fails before anything is opened.
		if (!chooseSizes(previewSizes, pictureSizes))
		{
			return false;
		}
		// The readers must exist before opening, because startCaptureSession requires frameReader.
		prepareReaders();
		try
		{
			// Returns true as soon as the open is requested; the device arrives later in onOpened,
			// or a failure in onError. With a null handler the callbacks use the calling thread's
			// looper.
			cameraManager.openCamera(cameraId, stateCallback, null);
			return true;
		}
		catch (CameraAccessException | SecurityException e)
		{
			DebugLog.warn("openCamera " + cameraId + ": " + e.getMessage());
			return false;
		}
	}

	/** The first camera of the facing that is more than a Camera1 device behind Camera2. */
	private boolean chooseCamera()
	{
		int wanted = facing == CameraView.FACING_FRONT
				? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
		try
		{
			for (String id : cameraManager.getCameraIdList())
			{
				CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
				Integer level = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
				// Legacy-level cameras are skipped, so a device that offers only those makes start
				// fail.
				if (level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
						&& lensFacing != null && lensFacing == wanted)
				{
					cameraId = id;
					characteristics = c;
					return true;
				}
			}
		}
		catch (CameraAccessException e)
		{
			DebugLog.warn("camera list: " + e.getMessage());
		}
		// Also returns false when the camera list cannot be read.
		return false;
	}

	/** Adds the sizes pictures can be taken in. */
	protected void collectPictureSizes(List<Size> sizes, StreamConfigurationMap map)
	{
		addSizes(sizes, map.getOutputSizes(ImageFormat.JPEG));
	}

	protected static void addSizes(List<Size> sizes, android.util.Size[] outputSizes)
	{
		// A null array from the map adds nothing.
		if (outputSizes != null)
		{
			for (android.util.Size size : outputSizes)
			{
				sizes.add(new Size(size.getWidth(), size.getHeight()));
			}
		}
	}

	private void prepareReaders()
	{
		// A queue of two images; the listener below takes only the newest, so frames are dropped
		// when it runs slower than the camera.
		frameReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
		frameReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader)
			{
				// acquireLatestImage closes older queued images and returns null when none is
				// ready.
				Image image = reader.acquireLatestImage();
				if (image == null)
				{
					return;
				}
				try
				{
					if (frameBytesListener != null)
					{
						frameBytesListener.onFrameBytes(nv21(image), image.getWidth(), image.getHeight(), imageRotation());
					}
				}
				finally
				{
					// Closing in finally returns the buffer even when the listener throws;
					// otherwise the two-image queue would fill and no more frames would arrive.
					image.close();
				}
			}
		}, null);
		pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
		pictureReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader)
			{
				// The JPEG bytes sit in the single plane and are copied out before the image is
				// closed.
				Image image = reader.acquireNextImage();
				if (image == null)
				{
					return;
				}
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] jpeg = new byte[buffer.remaining()];
				buffer.get(jpeg);
				image.close();
				if (pictureBytesListener != null)
				{
					// Uses the rotation saved when the capture was requested.
					pictureBytesListener.onPictureBytesAvailable(jpeg, pictureRotation);
				}
				if (pictureTakenListener != null)
				{
					pictureTakenListener.onPictureTaken(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), pictureRotation);
				}
			}
		}, null);
	}

	/** YUV_420_888 planes, whatever their strides, as NV21: the Y rows, then V and U interleaved. */
	private static byte[] nv21(Image image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		// Holds w*h luma bytes followed by w*h/2 chroma bytes; 640x480 gives 460800.
		byte[] out = new byte[w * h * 3 / 2];
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer y = planes[0].getBuffer();
		for (int row = 0; row < h; row++)
		{
			// The row stride can exceed the width, so each row is copied from its own offset.
			y.position(row * planes[0].getRowStride());
			y.get(out, row * w, w);
		}
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int i = w * h;
		for (int row = 0; row < h / 2; row++)
		{
			for (int col = 0; col < w / 2; col++)
			{
				// Absolute reads by row stride and pixel stride handle both interleaved and planar
				// chroma; V is written before U, as NV21 requires.
				out[i++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
				out[i++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
			}
		}
		return out;
	}

	private void startCaptureSession()
	{
		// Reached from onOpened and from surface changes; it goes ahead only when everything is
		// present, whichever of them arrives last.
		if (camera == null || !preview.isReady() || frameReader == null)
		{
			return;
		}
		// The surface buffer is set to the preview size before the surface is fetched.
		preview.setBufferSize(previewSize.getWidth(), previewSize.getHeight());
		Surface surface = preview.getSurface();
		try
		{
			previewRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			// The repeating preview feeds both the screen and the frame reader; the picture reader
			// belongs to the session but only still captures target it.
			previewRequest.addTarget(surface);
			previewRequest.addTarget(frameReader.getSurface());
			camera.createCaptureSession(Arrays.asList(surface, frameReader.getSurface(), pictureReader.getSurface()),
					sessionCallback, null);
		}
		catch (CameraAccessException e)
		{
			DebugLog.warn("capture session: " + e.getMessage());
		}
	}

	private void repeatPreview()
	{
		try
		{
			// Passes no callback, so preview results are not observed; an IllegalStateException
			// covers a session that has already closed.
			session.setRepeatingRequest(previewRequest.build(), null, null);
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			DebugLog.warn("preview request: " + e.getMessage());
		}
	}

	@Override
	void stop()
	{
		// Closes the session first, then the device, then the readers whose surfaces the session
		// used; previewRequest and characteristics are kept.
		if (session != null)
		{
			session.close();
			session = null;
		}
		if (camera != null)
		{
			camera.close();
			camera = null;
		}
		if (frameReader != null)
		{
			frameReader.close();
			frameReader = null;
		}
		if (pictureReader != null)
		{
			pictureReader.close();
			pictureReader = null;
		}
	}

	@Override
	boolean isCameraOpened()
	{
		return camera != null;
	}

	@Override
	Set<AspectRatio> getSupportedAspectRatios()
	{
		return aspectRatios(previewSizes, pictureSizes);
	}

	@Override
	void setAutoFocus(boolean autoFocus)
	{
		// Stored first, so a session configured later picks the value up in onConfigured.
		this.autoFocus = autoFocus;
		if (session != null)
		{
			updateAutoFocus();
			repeatPreview();
		}
	}

	private void updateAutoFocus()
	{
		// With autofocus off, AF is turned off completely; with it on, continuous picture is used
		// when listed and auto otherwise.
		int mode = CaptureRequest.CONTROL_AF_MODE_OFF;
		if (autoFocus)
		{
			int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			mode = CaptureRequest.CONTROL_AF_MODE_AUTO;
			for (int m : modes)
			{
				if (m == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
				{
					mode = m;
				}
			}
		}
		previewRequest.set(CaptureRequest.CONTROL_AF_MODE, mode);
	}

	@Override
	void changeZoom(float zoom)
	{
		// Without a session the request is dropped and the stored zoom does not change.
		if (session == null)
		{
			return;
		}
		Float max = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		// Limited to 1..max digital zoom; when no maximum is reported, zooming stays at 1.
		zoom = Math.max(1f, Math.min(max == null ? 1f : max, zoom));
		// Example: a 4000x3000 active array at zoom 2 crops 2000x1500 around its centre, from
		// (1000,750) to (3000,2250).
		int w = (int) (active.width() / zoom);
		int h = (int) (active.height() / zoom);
		previewRequest.set(CaptureRequest.SCALER_CROP_REGION,
				new Rect(active.centerX() - w / 2, active.centerY() - h / 2, active.centerX() + w / 2, active.centerY() + h / 2));
		repeatPreview();
		// Stores the limited value, not the requested one.
		this.zoom = zoom;
	}

	@Override
	void setFlash(int flash)
	{
		this.flash = flash;
		if (session != null)
		{
			updateFlash();
			repeatPreview();
		}
	}

	private void updateFlash()
	{
		Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		// Without a flash unit, or for a value out of range, the first row is used: exposure on,
		// flash off.
		int[] modes = Boolean.TRUE.equals(available) && flash >= 0 && flash < FLASH_MODES.length
				? FLASH_MODES[flash] : FLASH_MODES[0];
		previewRequest.set(CaptureRequest.CONTROL_AE_MODE, modes[0]);
		previewRequest.set(CaptureRequest.FLASH_MODE, modes[1]);
	}

	@Override
	void takePicture()
	{
		if (session == null)
		{
			DebugLog.warn("takePicture: no capture session");
			return;
		}
		try
		{
			CaptureRequest.Builder still = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			still.addTarget(pictureReader.getSurface());
			// Copies focus, exposure and flash so the still matches the preview; the AF mode may
			// be the auto mode left there by focusAt.
			for (CaptureRequest.Key<Integer> key : Arrays.asList(CaptureRequest.CONTROL_AF_MODE,
					CaptureRequest.CONTROL_AE_MODE, CaptureRequest.FLASH_MODE))
			{
				still.set(key, previewRequest.get(key));
			}
			// Copying the crop region keeps the still at the same zoom as the preview.
			still.set(CaptureRequest.SCALER_CROP_REGION, previewRequest.get(CaptureRequest.SCALER_CROP_REGION));
			if (focusLockedListener != null)
			{
				focusLockedListener.onFocusLocked();
			}
			pictureRotation = imageRotation();
			// A single capture to the picture reader alone while the repeating preview continues;
			// the picture arrives only through that reader's listener.
			session.capture(still.build(), null, null);
		}
		catch (CameraAccessException e)
		{
			DebugLog.warn("takePicture: " + e.getMessage());
		}
	}

	@Override
	void setDisplayOrientation(int displayOrientation)
	{
		// Only the preview view is told, because this path sets no display orientation on the
		// device.
		this.displayOrientation = displayOrientation;
		preview.setDisplayOrientation(displayOrientation);
	}

	@Override
	int getDefaultOrientation()
	{
		// Chooses the camera again to read its sensor orientation; returns 0 when no camera
		// matches.
		return chooseCamera() ? characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) : 0;
	}

	@Override
	void focusAt(Point point)
	{
		View view = getPreviewView();
		if (session == null || view.getWidth() == 0 || view.getHeight() == 0)
		{
			return;
		}
		float[] p = toSensorSpace(point);
		Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		// Maps -1000..1000 onto the active array; a point at (0,0) on a 4000x3000 array gives
		// (2000,1500).
		int x = (int) ((p[0] + 1000) / 2000 * active.width());
		int y = (int) ((p[1] + 1000) / 2000 * active.height());
		// Half-size is a twentieth of the array width, 200 for a width of 4000, so the box is 400
		// units square.
		int half = active.width() / 20;
		MeteringRectangle[] area = {new MeteringRectangle(new Rect(x - half, y - half, x + half, y + half),
				MeteringRectangle.METERING_WEIGHT_MAX - 1)};
		previewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, area);
		previewRequest.set(CaptureRequest.CONTROL_AE_REGIONS, area);
		previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
		// Focus is started by one capture that carries the start trigger; the builder is then set
		// back to idle so the repeating request does not retrigger. The AF mode stays auto until
		// setAutoFocus or a new session changes it.
		previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
		try
		{
			session.capture(previewRequest.build(), null, null);
		}
		catch (CameraAccessException e)
		{
			DebugLog.warn("focusAt: " + e.getMessage());
		}
		previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
		repeatPreview();
	}
}
