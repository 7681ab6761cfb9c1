/*
 * Hosts a camera preview and a viewfinder overlay, and maps the viewfinder frame onto camera image
 * pixels. The constructor reads styled attributes and picks a camera backend (Camera1Impl,
 * Camera2Api23Impl or Camera2Impl) from the static CameraApiHelper.useCamera1 flag and the SDK
 * level. It then configures a FinderView from the same attributes and adds it as a child. Most
 * public methods delegate to the backend held in cameraViewImpl. If the backend fails in start(),
 * it is replaced by a Camera1Impl on a SurfaceView preview, with listeners and settings carried
 * over through the save/restore-state path. The static flag is shared by every instance: a
 * fallback in one view makes later views choose Camera1 and a SurfaceView preview.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import java.util.Set;

/**
 * 摄像头封装
 */
public class CameraView extends FrameLayout
{
	
	/**
	 * 默认是后置
	 * The camera device faces the opposite direction as the device's screen.
	 */
	public static final int FACING_BACK = 0;
	
	/**
	 * 前置
	 * The camera device faces the same direction as the device's screen.
	 */
	public static final int FACING_FRONT = 1;
	
	/**
	 * 闪光灯关闭
	 * Flash will not be fired.
	 */
	public static final int FLASH_OFF = 0;
	
	/**
	 * 闪光灯开启
	 * Flash will always be fired during snapshot.
	 */
	public static final int FLASH_ON = 1;
	
	/**
	 * 闪光灯常亮
	 * Constant emission of light during preview, auto-focus and snapshot.
	 */
	public static final int FLASH_TORCH = 2;
	
	/**
	 * 闪光灯自动
	 * Flash will be fired in certain conditions.
	 */
	public static final int FLASH_AUTO = 3;
	
	/**
	 * 红眼模式
	 * Flash will always be fired in red-eye reduction mode.
	 */
	public static final int FLASH_RED_EYE = 4;
	/**
	 * Null only in layout-editor mode. It is enabled on attach and disabled on detach. Its
	 * callback pushes each display rotation into whichever backend cameraViewImpl holds at that
	 * moment, and onMeasure reads its last known orientation.
	 */
	private final DisplayOrientationDetector mDisplayOrientationDetector;
	/**
	 * 默认是否可以缩放
	 */
	private boolean mZoomEnabled = true;
	/**
	 * 是否需要自动调整尺寸
	 */
	private boolean mAdjustViewBounds;
	/**
	 * 取景框中心位置占宽的百分比.
	 */
	private int rectCenterXPercent;
	/**
	 * 取景框中心位置占高的百分比.
	 */
	private int rectCenterYPercent;

	/**
	 * 取景框占竖屏状态下宽的百分比
	 */
	private int rectPortraitWidthPercent;
	/**
	 * 取景框占竖屏状态下高的百分比，基于竖屏宽计算
	 */
	private int rectPortraitHeightPercentByWidth;

	/**
	 * 取景框占横屏状态下宽的百分比
	 */
	private int rectLandscapeWidthPercent;
	/**
	 * 取景框占横屏状态下高的百分比，基于横屏宽计算
	 */
	private int rectLandscapeHeightPercentByWidth;

	/**
	 * 取景框拐角颜色.
	 */
	private int mCornerColor;

	/**
	 * 取景框拐角长度.
	 */
	private int mCornerLength;

	/**
	 * 取景框拐角宽度.
	 */
	private int mCornerSize;

	/**
	 * 取景框边界颜色.
	 */
	private int mAlignmentColor;

	/**
	 * 取景框边界宽度.
	 */
	private int mAlignmentWidth;

	/**
	 * 取景框外的背景颜色.
	 */
	private int mMaskColor;
	
	/**
	 * 扫描线
	 */
	private boolean showScanLine;
	/**
	 * Passed to the FinderView together with showScanLine when the constructor runs.
	 */
	private int scanLineColor;
	
	/**
	 * Both limits are read from attributes (defaults 2500 and 2000) and kept here so that the
	 * Camera1 fallback in start() can reapply them to the new backend.
	 */
	private int maximumWidth = 0;
	private int maximumPreviewWidth = 0;
	/**
	 * When true, onMeasure also measures the preview view so that it covers this view at the
	 * camera aspect ratio.
	 */
	protected boolean makeMeasureSpec = false;
	
	public int getOrientemp() {
		return orientemp;
	}
	public void setOrientemp(int orientemp) {
		this.orientemp = orientemp;
	}

	public  int orientemp = -1;

	/**
	 * Null in layout-editor mode. Otherwise it is created and added as a child at the end of the
	 * constructor.
	 */
	protected FinderView finderView;

	/**
	 * The active camera backend. It is null only in layout-editor mode; the listener setters,
	 * onTouchEvent, setPixelsPerOneZoomLevel and getDefaultOrientation check for that, and the
	 * other delegating methods use it directly. start() may replace it.
	 */
	CameraListeners cameraViewImpl;

	public FinderView getFinderView()
	{
		return this.finderView;
	}
	
	public CameraView(Context context)
	{
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		//相机控件布局编辑器预览 检查
		if (isInEditMode())
		{
			DebugLog.info("isInEditMode");
			mDisplayOrientationDetector = null;
			return;
		}

		// The attributes fall back to the Widget_CameraView style, and the array must be recycled
		// (done once all values are read).
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr, R.style.Widget_CameraView);
		// Forced on here, whatever the layout says; only setAdjustViewBounds changes it later.
		mAdjustViewBounds = true;

		String aspectRatio = a.getString(R.styleable.CameraView_tr_cameraAspectRatio);
		maximumPreviewWidth = a.getInt(R.styleable.CameraView_tr_maximumPreviewWidth, 2000);
		maximumWidth = a.getInt(R.styleable.CameraView_tr_maximumWidth, 2500);
		// The default is true only when maximumWidth is 0. With the 2500 default, Camera2Api23Impl
		// is chosen only if the layout sets this attribute or sets the maximum width to 0.
		boolean useHighResPicture = a.getBoolean(R.styleable.CameraView_tr_useHighResPicture, maximumWidth == 0);

		int facing = a.getInt(R.styleable.CameraView_tr_facing, FACING_BACK);
		boolean autoFocus = a.getBoolean(R.styleable.CameraView_tr_autoFocus, true);
		int flash = a.getInt(R.styleable.CameraView_tr_flash, FLASH_AUTO);

		// The attribute defaults to false and is applied through setZoomEnabled below, so it
		// overrides the field's initializer of true.
		boolean enableZoom = a.getBoolean(R.styleable.CameraView_tr_enableZoom, false);
		// Default frame layout: centre at 50% across and 45% down, portrait width 85%, landscape
		// width 65%, and height 63% of the frame width in both orientations.
		this.rectCenterXPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterXPercent, 50);
		this.rectCenterYPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterYPercent, 45);
		this.rectPortraitWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectPortraitWidthPercent, 85);
		this.rectPortraitHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectPortraitHeightPercentByWidth, 63);
		this.rectLandscapeWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectLandscapeWidthPercent, 65);
		this.rectLandscapeHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectLandscapeHeightPercentByWidth, 63);

		this.mCornerColor = a.getColor(R.styleable.CameraView_tr_cornerColor, 0xffffff00);
		this.mCornerLength = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerLength, 50);
		this.mCornerSize = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerSize, 8);
		this.mAlignmentColor = a.getColor(R.styleable.CameraView_tr_alignmentColor, 0xff00ff00);
		this.mAlignmentWidth = a.getDimensionPixelSize(R.styleable.CameraView_tr_alignmentWidth, 5);
		this.mMaskColor = a.getColor(R.styleable.CameraView_tr_maskColor, Color.parseColor("#88888888"));

		this.showScanLine = a.getBoolean(R.styleable.CameraView_tr_showScanLine, false);
		this.scanLineColor = a.getColor(R.styleable.CameraView_tr_scanLineColor, 0xff00ff00);
		a.recycle();

		// The preview is built before the backend is chosen. createPreviewImpl checks the same
		// static flag, so it gives a SurfaceView preview only when Camera1 was already forced
		// before this view was constructed.
		PreviewImpl preview = createPreviewImpl(context, false);
		// Camera1 is used when the static flag is already set or the SDK is below the Camera2
		// minimum. The flag is then rewritten in every branch, so the choice made here also steers
		// later CameraView instances.
		if (CameraApiHelper.useCamera1 || Build.VERSION.SDK_INT < CameraApiHelper.minCamera2Sdk)
		{
			DebugLog.info("============== use Camera1");
			cameraViewImpl = new Camera1Impl(preview, context);
			CameraApiHelper.useCamera1 = true;
		}
		else
		{
			// The API 23 Camera2 backend is used only on Android M or later and when
			// useHighResPicture is true; otherwise the plain Camera2 backend is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && useHighResPicture)
			{
				DebugLog.info("============== use Camera2Api23");
				cameraViewImpl = new Camera2Api23Impl(preview, context);
				CameraApiHelper.useCamera1 = false;
			}
			else
			{
				DebugLog.info("============== use Camera2");
				cameraViewImpl = new Camera2Impl(preview, context);
				CameraApiHelper.useCamera1 = false;
			}
		}

		// Size limits are pushed before facing, focus, flash and aspect ratio, so the backend has
		// them for any size selection those setters trigger.
		cameraViewImpl.setMaximumWidth(maximumWidth);//拍照最大支持宽度
		cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);//预览最大支持宽度

		setFacing(facing);
		setAutoFocus(autoFocus);
		setFlash(flash);
		setZoomEnabled(enableZoom);
		// With no aspect-ratio attribute, DefaultAspectRatio.DEFAULT is used. Both paths pass true
		// for useSetSurfaceView.
		if (null != aspectRatio)
		{
			setAspectRatio(AspectRatio.parse(aspectRatio), true);
		}
		else
		{
			setAspectRatio(DefaultAspectRatio.DEFAULT, true);
		}

		// The anonymous subclass forwards each rotation change to the backend, reading
		// cameraViewImpl at callback time rather than the instance present at construction.
		mDisplayOrientationDetector = new DisplayOrientationDetector(context) {
			@Override
			public void onDisplayOrientationChanged(int displayOrientation)
			{
				DebugLog.info("onDisplayOrientationChanged:" + displayOrientation);
				cameraViewImpl.setDisplayOrientation(displayOrientation);//相机方向更新
			}
		};
		// Only the Camera1 path also hands the detector to the backend. The Camera2 backends
		// receive rotation solely through the callback above.
		if (CameraApiHelper.useCamera1 || Build.VERSION.SDK_INT < CameraApiHelper.minCamera2Sdk)
		{
			cameraViewImpl.setDisplayOrientationDetector(mDisplayOrientationDetector);
		}
		
		// The frame geometry and colours read from attributes are copied into the overlay.
		// Changing the fields in this class afterwards does not reach the FinderView.
		finderView = new FinderView(context);
		finderView.setRectCenterXPercent(this.rectCenterXPercent);
		finderView.setRectCenterYPercent(this.rectCenterYPercent);
		finderView.setRectPortraitWidthPercent(this.rectPortraitWidthPercent);
		finderView.setRectPortraitHeightPercentByWidth(this.rectPortraitHeightPercentByWidth);
		finderView.setRectLandscapeWidthPercent(this.rectLandscapeWidthPercent);
		finderView.setRectLandscapeHeightPercentByWidth(this.rectLandscapeHeightPercentByWidth);
		finderView.setmCornerColor(this.mCornerColor);
		finderView.setmCornerLength(this.mCornerLength);
		finderView.setmCornerSize(this.mCornerSize);
		finderView.setmAlignmentColor(this.mAlignmentColor);
		finderView.setmAlignmentWidth(this.mAlignmentWidth);
		finderView.setmMaskColor(this.mMaskColor);
		finderView.setmIsShowScanLine(this.showScanLine);
		finderView.setmScanLineColor(this.scanLineColor);
		
		// Records the backend family on the overlay; start() changes it to Camera1 after a
		// fallback.
		finderView.setUseCameraType(CameraApiHelper.useCamera1 ? "Camera1" : "Camera2");
		addView(finderView);
	}

	/**
	 * Creates a platform independent {@link PreviewImpl} instance.
	 */
	private PreviewImpl createPreviewImpl(Context context, boolean useSurfaceView)
	{
		PreviewImpl preview;
		// A SurfaceView preview is used when Camera1 is forced or explicitly requested; otherwise
		// a TextureView preview is used.
		if (CameraApiHelper.useCamera1 || useSurfaceView)
		{
			DebugLog.info("SurfaceViewPreview");
			preview = new SurfaceViewPreview(context, this);
			
			// Only start() passes true, and by then finderView exists. The constructor passes
			// false, when finderView is still null.
			if (useSurfaceView)
			{
				DebugLog.info("bringToFront");
				finderView.bringToFront();
			}
		}
		else
		{
			DebugLog.info("TextureViewPreview");
			preview = new TextureViewPreview(context, this);
		}
		return preview;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Skipped in editor mode because the detector is null there.
		if (!isInEditMode())
		{
			DebugLog.info("onAttachedToWindow !isInEditMode");
			// The display the view is attached to, whatever its context wraps.
			mDisplayOrientationDetector.enable(getDisplay());
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (!isInEditMode())
		{
			DebugLog.info("onDetachedFromWindow !isInEditMode");
			// The detector is disabled before the superclass detaches the view.
			mDisplayOrientationDetector.disable();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		DebugLog.info("CameraView onMeasure:" + widthMeasureSpec + ", " + heightMeasureSpec);
		// The layout editor's view has no finder, camera or detector.
		if (isInEditMode())
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Aspect-ratio sizing applies only while the camera is open, because the ratio comes from
		// the backend.
		if (mAdjustViewBounds)
		{
			DebugLog.info("mAdjustViewBounds:" + true);
			// Until the camera opens, the view and the overlay are measured with the incoming
			// specs unchanged.
			if (!isCameraOpened())
			{
				DebugLog.info("isCameraOpened:" + false);
				finderView.measure(widthMeasureSpec, heightMeasureSpec);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			// With an exact width and a free height, height = width × ratio.toFloat(), capped by
			// an AT_MOST limit. For example, a width of 1000 with a toFloat of 1.5 gives 1500,
			// which becomes 1200 under an AT_MOST of 1200.
			if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY)
			{
				final AspectRatio ratio = getAspectRatio();
				int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
				if (heightMode == MeasureSpec.AT_MOST)
				{
					height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
				}

				finderView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)
			{
				final AspectRatio ratio = getAspectRatio();
				int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
				if (widthMode == MeasureSpec.AT_MOST)
				{
					width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
				}
				finderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
			{
				// When both sides are exact, or neither is, the specs are used as given.
				finderView.measure(widthMeasureSpec, heightMeasureSpec);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			finderView.measure(widthMeasureSpec, heightMeasureSpec);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		// The rest of onMeasure orients the ratio to match the measured view before the optional
		// preview sizing.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		AspectRatio ratio = getAspectRatio();
		// Guards the step below, since the backend may have no ratio when no camera is open.
		if (null == ratio)
		{
			DebugLog.warn("ratio is null");
			ratio = DefaultAspectRatio.DEFAULT;
		}
		// At display rotations 0 and 180 (both give a remainder of 0 mod 180) the ratio is flipped
		// first.
		int displayOrientation = mDisplayOrientationDetector.getLastKnownDisplayOrientation();
		DebugLog.info("displayOrientation:" + displayOrientation + " " + width + "x" + height);
		if (displayOrientation % 180 == 0)
		{
			DebugLog.info("ration.inverse()");
			ratio = ratio.inverse();
		}
		int rw = ratio.getX();
		int rh = ratio.getY();
		DebugLog.info("CameraView:" + width + "x" + height + " AspectRatio:" + rw + ":" + rh);
		// The ratio's long side is then aligned with the view's long side. A 1080×1920 view with a
		// 4:3 ratio gets 3:4.
		if (width > height && rw < rh)
		{
			DebugLog.info("width>height & rw<rh ration.inverse()");
			ratio = ratio.inverse();
		}
		else if (width < height && rw > rh)
		{
			DebugLog.info("width<height & rw>rh ration.inverse()");
			ratio = ratio.inverse();
		}


		DebugLog.info("previewImpl measure");
		// The preview is sized so that it covers the view at least in both dimensions, using
		// integer division. A 1080×1920 view at 3:4 needs a height of 1080×4/3 = 1440, which is
		// not more than 1920, so the else branch measures the preview at 1920×3/4 = 1440 by 1920.
		if (makeMeasureSpec)
		{
			DebugLog.info("makeMeasureSpec On");
			int previewWidth = width;
			int previewHeight = height;
			if (previewHeight < (previewWidth * ratio.getY() / ratio.getX()))
			{
				cameraViewImpl.getPreviewView().measure(
				MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(previewWidth * ratio.getY() / ratio.getX(), MeasureSpec.EXACTLY));

			}
			else
			{
				cameraViewImpl.getPreviewView().measure(MeasureSpec.makeMeasureSpec(previewHeight * ratio.getX() / ratio.getY(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
			}
		}
	}
	
	public boolean isMakeMeasureSpec()
	{
		return makeMeasureSpec;
	}
	
	public void setMakeMeasureSpec(boolean makeMeasureSpec)
	{
		this.makeMeasureSpec = makeMeasureSpec;
	}
	
	/**
	 * Settings carried across state restore and through the Camera1 fallback in start().
	 */
	protected static class SavedState extends BaseSavedState
	{
		int facing;
		AspectRatio aspectRatio;
		boolean autoFocus;
		int flash;
		boolean zoomEnabled;
		/**
		 * Copied from and back to the backend's public cameraOrientation field, not read through a
		 * getter.
		 */
		int cameraOrientation;
		
		@SuppressWarnings("WrongConstant")
		public SavedState(Parcel source, ClassLoader loader)
		{
			// Fields must be read in exactly the order writeToParcel writes them: facing,
			// aspectRatio, autoFocus, flash, zoomEnabled, cameraOrientation.
			super(source);
			facing = source.readInt();
			aspectRatio = source.readParcelable(loader);
			autoFocus = source.readByte() != 0;
			flash = source.readInt();
			zoomEnabled = source.readByte() != 0;
			cameraOrientation = source.readInt();
		}
		
		public SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(facing);
			out.writeParcelable(aspectRatio, 0);
			out.writeByte((byte) (autoFocus ? 1 : 0));
			out.writeInt(flash);
			out.writeByte((byte) (zoomEnabled ? 1 : 0));
			out.writeInt(cameraOrientation);
		}
		
		/**
		 * The creator passes the class loader on, so the AspectRatio parcelable can be read back.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
			
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader)
			{
				return new SavedState(in, loader);
			}
			
			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		});
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The superclass handles the event first; this method then consumes every event except
		// when there is no backend.
		super.onTouchEvent(event);
		// Happens only in layout-editor mode.
		if (cameraViewImpl == null)
		{
			return false;
		}
		
		int action = event.getActionMasked();
		
		// 双指
		if (event.getPointerCount() == 2)
		{
			// zoom
			if (mZoomEnabled)
			{
				// Each two-finger event other than a pointer going up continues the zoom gesture,
				// and a lift ends it.
				if (action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_UP)
				{
					cameraViewImpl.handleZoom(event);
				}
				else
				{
					cameraViewImpl.finishZoom();
				}
			}
			// Two-finger events are consumed even with zoom disabled, so they never reach
			// tap-to-focus. Events with three or more pointers fall through to the single-finger
			// path.
			return true;
		}
		
		// 单指
		
		// 点击事件
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			int x;
			int y;
			try
			{
				x = (int) event.getX();
				y = (int) event.getY();
				// Taps with a coordinate of 0 or less, on the left or top edge, are ignored.
				if (x <= 0 || y <= 0)
				{
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return true;
			}
			// The focus point is given in this view's pixel coordinates.
			Point focusPoint = new Point(x, y);
			
			cameraViewImpl.focusAt(focusPoint);
		}

		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Every value is read back from the backend. start() also uses this snapshot to move
		// settings from a failed backend to its replacement.
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.facing = getFacing();
		state.aspectRatio = getAspectRatio();
		state.autoFocus = getAutoFocus();
		state.flash = getFlash();
		state.zoomEnabled = isZoomEnabled();
		state.cameraOrientation = cameraViewImpl.cameraOrientation;
		DebugLog.info("保存相机方向:" + cameraViewImpl.cameraOrientation);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// State from another source goes straight to the superclass.
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		// The superclass state is restored first, and the camera settings are then pushed into the
		// current backend.
		super.onRestoreInstanceState(ss.getSuperState());
		setFacing(ss.facing);
		setAspectRatio(ss.aspectRatio, true);
		setAutoFocus(ss.autoFocus);
		setFlash(ss.flash);
		setZoomEnabled(ss.zoomEnabled);
		cameraViewImpl.cameraOrientation = ss.cameraOrientation;
		DebugLog.info("恢复相机方向:" + cameraViewImpl.cameraOrientation);
	}
	
	/**
	 * Open a camera device and start showing camera preview.
	 */
	public void start()
	{
		DebugLog.info("start");
		// A failed start on any backend triggers a single retry on a fresh Camera1 backend.
		if (!cameraViewImpl.start())

		{ // fall back to Camera1
			DebugLog.info("!start");
			// The snapshot must be taken before cameraViewImpl is replaced, because it reads the
			// failed backend.
			Parcelable state = onSaveInstanceState();
			
			// The fallback uses a SurfaceView preview (useSurfaceView = true). createPreviewImpl
			// then brings finderView to the front so the frame is drawn over the new preview.
			// The new implementation takes over the listeners set on the failed one.
			CameraListeners failed = cameraViewImpl;
			cameraViewImpl = new Camera1Impl(createPreviewImpl(getContext(), true), getContext());
			cameraViewImpl.setOnPictureTakenListener(failed.pictureTakenListener);
			cameraViewImpl.setOnPictureBytesAvailableListener(failed.pictureBytesListener);
			cameraViewImpl.setOnFocusLockedListener(failed.focusLockedListener);
			cameraViewImpl.setOnTurnCameraFailListener(failed.turnCameraFailListener);
			cameraViewImpl.setOnCameraErrorListener(failed.cameraErrorListener);
			cameraViewImpl.setOnFrameBytesListener(failed.frameBytesListener);
			// The limits come from this view's fields, because the new backend starts without
			// them.
			cameraViewImpl.setMaximumWidth(maximumWidth);
			cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);
			// Reapplies facing, ratio, focus, flash, zoom and camera orientation to the new
			// backend.
			onRestoreInstanceState(state);
			// From here on, every new CameraView starts on Camera1 with a SurfaceView preview.
			CameraApiHelper.useCamera1 = true;
			if (null != finderView)
			{
				finderView.setUseCameraType("Camera1");
			}
			// A second failure is only logged and reported through the error listener taken over
			// from the old backend, if one was set.
			if (!cameraViewImpl.start())
			{
				DebugLog.warn("camera open error");
				
				if (null != cameraViewImpl && null != cameraViewImpl.cameraErrorListener)
				{
					cameraViewImpl.cameraErrorListener.onCameraError(new Exception("camera open error"), "摄像头打开失败");
				}
			}
		}
		// Runs whether or not the camera opened, handing the overlay whatever preview and picture
		// sizes the backend reports.
		getFinderView().setScanPhotoSize(getPreviewSize());
		getFinderView().setTakePhotoSize(getPictureSize());
	}
	
	/**
	 * Stop camera preview and close the device.
	 */
	public void stop()
	{
		cameraViewImpl.stop();
	}

	/**
	 * 相机是否打开
	 *
	 * @return
	 */
	public boolean isCameraOpened()
	{
		return cameraViewImpl.isCameraOpened();
	}
	
	public void setAdjustViewBounds(boolean adjustViewBounds)
	{
		// Layout is requested only when the value actually changes.
		if (mAdjustViewBounds != adjustViewBounds)
		{
			mAdjustViewBounds = adjustViewBounds;
			requestLayout();
		}
	}
	
	/**
	 * Returns whether the view's bounds will be adjusted to maintain the preview aspect ratio.
	 *
	 * @return {@code true} for adjusting the bounds, {@code false} for laying out freely.
	 */
	public boolean getAdjustViewBounds()
	{
		return mAdjustViewBounds;
	}
	
	/**
	 * 设置前后摄像头
	 *
	 * @param facing
	 */
	public void setFacing(int facing)
	{
		cameraViewImpl.setFacing(facing);
	}
	
	/**
	 * 切换前后摄像头
	 */
	public void switchCamera()
	{
		// Any facing other than FACING_BACK switches to back, so repeated calls alternate between
		// the two.
		if (getFacing() == FACING_BACK)
		{
			setFacing(FACING_FRONT);
		}
		else
		{
			setFacing(FACING_BACK);
		}
	}
	
	/**
	 * 获取当前摄像头方向
	 *
	 * @return
	 */
	public int getFacing()
	{
		return cameraViewImpl.getFacing();
	}
	
	/**
	 * Gets all the aspect ratios supported by the current camera.
	 */
	public Set<AspectRatio> getSupportedAspectRatios()
	{
		return cameraViewImpl.getSupportedAspectRatios();
	}
	
	/**
	 * Sets the aspect ratio of camera.
	 *
	 * @param ratio The {@link AspectRatio} to be set.
	 */
	public void setAspectRatio(AspectRatio ratio, boolean useSetSurfaceView)
	{
		// Relayout happens only when the backend reports that the ratio changed.
		if (cameraViewImpl.setAspectRatio(ratio, useSetSurfaceView))
		{
			requestLayout();
		}
	}
	
	/**
	 * Gets the current aspect ratio of camera.
	 *
	 * @return The current {@link AspectRatio}. Can be {@code null} if no camera is opened yet.
	 */
	public AspectRatio getAspectRatio()
	{
		return cameraViewImpl.getAspectRatio();
	}
	
	/**
	 * 设置自动对焦
	 *
	 * @param autoFocus
	 */
	public void setAutoFocus(boolean autoFocus)
	{
		cameraViewImpl.setAutoFocus(autoFocus);
	}
	
	/**
	 * 获取是否自动对焦
	 *
	 * @return
	 */
	public boolean getAutoFocus()
	{
		return cameraViewImpl.getAutoFocus();
	}
	
	/**
	 * Set camera zoom function.
	 */
	public void changeCameraZoom(float zoom)
	{
		cameraViewImpl.changeZoom(zoom);
	}
	
	/**
	 * Sets the flash mode.
	 *
	 * @param flash The desired flash mode.
	 */
	public void setFlash(int flash)
	{
		cameraViewImpl.setFlash(flash);
	}
	
	/**
	 * Gets the current flash mode.
	 *
	 * @return The current flash mode.
	 */
	public int getFlash()
	{
		return cameraViewImpl.getFlash();
	}
	
	/**
	 * Gets preview size
	 *
	 * @return preview size
	 */
	public Size getPreviewSize()
	{
		return cameraViewImpl.getPreviewSize();
	}
	
	/**
	 * Gets picture size
	 *
	 * @return picture size
	 */
	public Size getPictureSize()
	{
		return cameraViewImpl.getPictureSize();
	}
	
	/**
	 * The listener is stored on the current backend; a Camera1 fallback in start() copies it to
	 * the new one.
	 */
	public void setOnPictureTakenListener(CameraListeners.PictureTakenListener onPictureTakenListener)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setOnPictureTakenListener(onPictureTakenListener);
		}
	}
	
	public void setOnPictureBytesAvailableListener(CameraListeners.PictureBytesListener onPictureBytesListener)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setOnPictureBytesAvailableListener(onPictureBytesListener);
		}
	}
	
	public void setOnFocusLockedListener(CameraListeners.FocusLockedListener focusLockedListener)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setOnFocusLockedListener(focusLockedListener);
		}
	}
	
	public void setOnTurnCameraFailListener(CameraListeners.TurnCameraFailListener turnCameraFailListener)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setOnTurnCameraFailListener(turnCameraFailListener);
		}
	}
	
	public void setOnCameraErrorListener(CameraListeners.CameraErrorListener cameraErrorListener)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setOnCameraErrorListener(cameraErrorListener);
		}
	}
	
	/**
	 * 添加预览帧数据回调方法
	 *
	 * @param frameBytesListener
	 */
	public void setOnFrameBytesListener(CameraListeners.FrameBytesListener frameBytesListener)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setOnFrameBytesListener(frameBytesListener);
		}
	}
	
	/**
	 * Take a picture. The result will be returned to the listener set with
	 * {@link #setOnPictureTakenListener(CameraListeners.PictureTakenListener)}.
	 */
	public void takePicture()
	{
		cameraViewImpl.takePicture();
	}
	
	/**
	 * @param value Set the number of pixels per zoom level
	 */
	public void setPixelsPerOneZoomLevel(int value)
	{
		if (cameraViewImpl != null)
		{
			cameraViewImpl.setPixelsPerOneZoomLevel(value);
		}
	}
	
	/**
	 * 设置双指缩放是否可用
	 *
	 * @param enableZoom
	 */
	public void setZoomEnabled(boolean enableZoom)
	{
		// Only onTouchEvent reads this flag; it leaves the backend and changeCameraZoom untouched.
		this.mZoomEnabled = enableZoom;
	}
	
	/**
	 * 返回是否支持变焦
	 *
	 * @return
	 */
	public boolean isZoomEnabled()
	{
		return mZoomEnabled;
	}
	
	public int getMaximumWidth()
	{
		return maximumWidth;
	}
	
	/**
	 * The stored copy is reapplied if start() falls back to Camera1.
	 */
	public void setMaximumWidth(int maximumWidth)
	{
		this.maximumWidth = maximumWidth;
		cameraViewImpl.setMaximumWidth(maximumWidth);
	}
	
	public int getMaximumPreviewWidth()
	{
		return maximumPreviewWidth;
	}
	
	public void setMaximumPreviewWidth(int maximumPreviewWidth)
	{
		this.maximumPreviewWidth = maximumPreviewWidth;
		cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);
	}
	
	public CameraListeners getCameraViewImpl()
	{
		return cameraViewImpl;
	}

	/**
	 * camera define orientation when new
	 *
	 * @return
	 */
	public int getDefaultOrientation()
	{

		// Returns 0 when no backend exists.
		return cameraViewImpl != null ? cameraViewImpl.getDefaultOrientation() : 0;
	}


	/**
	 * 用于拍照后的截取
	 *
	 * @param isTakePhoto true if use takePicture size while recognize
	 * @return
	 */
	public CropInfo calculationRect(boolean isTakePhoto)
	{
		// Picks the picture size for a captured photo or the preview size for live frames; the
		// result is in that image's pixels.
		Size previewSize = isTakePhoto ? this.getPictureSize() : this.getPreviewSize();
		int bmpWid = previewSize.getWidth();
		int bmpHei = previewSize.getHeight();

		int cwid = this.getWidth();
		int chei = this.getHeight();
		Rect fragmentReact = this.getFinderView().getmFramingRect();
		DebugLog.info("fragmentReact:" + fragmentReact);

		CropInfo cropInfo = new CropInfo();

		// The view's width divided by its height.
		float uiShowRate = (float) cwid / chei;//当前控件宽高比
		float cameraRealShowRate;
		// 截取区域对应的图片高度，bmpHei 保持原始高度
		int cropHei;

		// In landscape the image's long side is taken as its width; in portrait it is taken as its
		// height. cropHei starts as the image height in screen orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			cropHei = Math.min(bmpWid, bmpHei);
			bmpWid = Math.max(bmpWid, bmpHei);
			cameraRealShowRate = (float) bmpWid / cropHei;
		}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			cropHei = Math.max(bmpWid, bmpHei);
			bmpWid = Math.min(bmpWid, bmpHei);
			cameraRealShowRate = (float) bmpWid / cropHei;
		}
		else
		{
			DebugLog.warn("exception");
			cameraRealShowRate = (float) bmpWid / bmpHei;
			cropHei = bmpHei;
		}

		// The image is trimmed to the view's shape. Portrait preview 1920×1080 gives width 1080
		// and height 1920 (rate 0.5625); a 1080×1800 view (0.6) is wider, so cropHei becomes
		// 1080/0.6 = 1800.
		if (uiShowRate > cameraRealShowRate)
		{
			cropHei = (int) (bmpWid / uiShowRate);
		}
		else if (uiShowRate < cameraRealShowRate)
		{
			bmpWid = (int) (cropHei * uiShowRate);
		}


		int rectLeft = fragmentReact.left;
		int rectRight = fragmentReact.right;
		int rectTop = fragmentReact.top;
		int rectBottom = fragmentReact.bottom;

		float rectWidthF = fragmentReact.right - fragmentReact.left;
		float rectHeightF = fragmentReact.bottom - fragmentReact.top;

		//截取区域占bitmap宽高的百分比
		float centerX = this.getFinderView().getRectCenterXPercent() / 100.0f * bmpWid;
		int centerY = (int) (this.getFinderView().getRectCenterYPercent() / 100.0f * cropHei);

		//控件宽度的一半占bitmap的多少
		float rectWidthHalfInBitmapF = bmpWid * (rectWidthF / 2.0f / cwid);
		float rectHeightHalfInBitmapF = cropHei * (rectHeightF / 2.0f / chei);

		rectLeft = (int) (centerX - rectWidthHalfInBitmapF);
		// centerX is truncated to an int before the half-width is added, unlike the left edge.
		rectRight = (int) ((int) centerX + rectWidthHalfInBitmapF);
		rectTop = (int) (centerY - rectHeightHalfInBitmapF);
		rectBottom = (int) (centerY + rectHeightHalfInBitmapF);

		fragmentReact = new Rect(rectLeft, rectTop, rectRight, rectBottom);

		// The width is the trimmed bmpWid, while the height is bmpHei as read from the size,
		// unchanged by the swaps or the trim above.
		Size bmpReactSize = new Size(bmpWid, bmpHei);

		cropInfo.setRect(fragmentReact);
		cropInfo.setSize(bmpReactSize);

		DebugLog.debug("fragment rect:" + fragmentReact);
		DebugLog.debug("realBitmap size:" + bmpReactSize);
		return cropInfo;
	}
}
