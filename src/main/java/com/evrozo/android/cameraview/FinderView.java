/*
 * Draws a finder over the preview and repaints itself on each draw. The framing rect is recomputed
 * from the view size and the orientation's percentages, and every layer is placed from it: the
 * mask, the engine's edge bars, the corner marks, the scan line and the tips. Each setter stores
 * its value and calls postInvalidate, so callers may update the view from a non-UI thread. While
 * the scan line is on, the view keeps redrawing itself about every 20 ms.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * The finder over the camera preview: the mask outside the framing rect, its corners, the rect's edges
 * the engine found (alignment bits: left 1, top 2, right 4, bottom 8), the scan line, the tip texts and
 * the version and about texts. The rect comes from the centre and size percentages of the view.
 */
public class FinderView extends View
{

	private int rectCenterXPercent = 50;
	private int rectCenterYPercent = 45;
	private int rectPortraitWidthPercent = 85;
	private int rectPortraitHeightPercentByWidth = 63;
	private int rectLandscapeWidthPercent = 65;
	private int rectLandscapeHeightPercentByWidth = 63;
	private final Rect mFramingRect = new Rect();
	private int mCornerColor = 0xffffff00;
	private int mCornerLength = 50;
	private int mCornerSize = 8;
	private int mAlignmentColor = 0xff00ff00;
	private int mAlignmentWidth = 5;
	private int mMaskColor = 0x88888888;
	private boolean mIsShowScanLine;
	private int mScanLineColor = 0xff00ff00;
	private int scanLineTop;
	private int alignmentLine;
	private int detectTip = -1;
	private String tipText;
	private boolean versionTip;
	private boolean showAboutInfo;
	private String useCameraType;
	private Size scanPhotoSize;
	private Size takePhotoSize;
	private Rect scanRectInPhoto;
	private Bitmap decodeBitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FinderView(Context context)
	{
		super(context);
	}

	/**
	 * Fills and returns the same shared Rect on each call, so a caller that keeps it sees it
	 * change on the next call. The height is a percentage of the rect's width, not of the view's
	 * height. For a 1080x1920 portrait view the width is 1080*85/100 = 918 and the height is
	 * 918*63/100 = 578. The centre is (540, 864), so the rect is (81, 575, 999, 1153).
	 */
	public Rect getmFramingRect()
	{
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int width = getWidth() * (landscape ? rectLandscapeWidthPercent : rectPortraitWidthPercent) / 100;
		int height = width * (landscape ? rectLandscapeHeightPercentByWidth : rectPortraitHeightPercentByWidth) / 100;
		int centerX = getWidth() * rectCenterXPercent / 100;
		int centerY = getHeight() * rectCenterYPercent / 100;
		mFramingRect.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
		return mFramingRect;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Rect frame = getmFramingRect();
		int width = getWidth();
		// The mask is drawn as four bands: full-width bands above and below the rect, and side
		// bands only at the rect's height. None of them overlap, so the translucent colour is not
		// doubled anywhere.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mMaskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, getHeight(), paint);

		paint.setColor(mAlignmentColor);
		int lineWidth = mAlignmentWidth;
		// Each set bit draws a bar mAlignmentWidth thick just inside that edge of the rect. For
		// example, 5 draws the left and right bars, and 15 draws all four.
		if ((alignmentLine & 1) != 0)
		{
			canvas.drawRect(frame.left, frame.top, frame.left + lineWidth, frame.bottom, paint);
		}
		if ((alignmentLine & 2) != 0)
		{
			canvas.drawRect(frame.left, frame.top, frame.right, frame.top + lineWidth, paint);
		}
		if ((alignmentLine & 4) != 0)
		{
			canvas.drawRect(frame.right - lineWidth, frame.top, frame.right, frame.bottom, paint);
		}
		if ((alignmentLine & 8) != 0)
		{
			canvas.drawRect(frame.left, frame.bottom - lineWidth, frame.right, frame.bottom, paint);
		}

		paint.setColor(mCornerColor);
		// The last two numbers of each corner are signs that point inward from that corner. Each
		// corner gets a horizontal bar mCornerLength long and mCornerSize thick, plus a vertical
		// bar of the same sizes turned.
		int[][] corners = {{frame.left, frame.top, 1, 1}, {frame.right, frame.top, -1, 1},
				{frame.left, frame.bottom, 1, -1}, {frame.right, frame.bottom, -1, -1}};
		for (int[] c : corners)
		{
			drawBox(canvas, c[0], c[1], c[0] + c[2] * mCornerLength, c[1] + c[3] * mCornerSize);
			drawBox(canvas, c[0], c[1], c[0] + c[2] * mCornerSize, c[1] + c[3] * mCornerLength);
		}

		// The line moves down by one sixtieth of the rect's height each frame, and at least 1 px;
		// a 578 px rect gives 9 px per frame. It jumps back to the top when it leaves the rect,
		// which also covers the first frame, where it starts at 0, and a rect that has moved.
		if (mIsShowScanLine && frame.height() > 0)
		{
			scanLineTop += Math.max(1, frame.height() / 60);
			if (scanLineTop < frame.top || scanLineTop > frame.bottom - mCornerSize)
			{
				scanLineTop = frame.top;
			}
			paint.setColor(mScanLineColor);
			canvas.drawRect(frame.left + mCornerSize, scanLineTop, frame.right - mCornerSize, scanLineTop + mCornerSize / 2f, paint);
			// Redrawing only the rect's area keeps the animation running frame after frame while
			// the scan line stays on.
			postInvalidateDelayed(20, frame.left, frame.top, frame.right, frame.bottom);
		}

		// The bitmap is shown at the top left, a quarter of the view wide, with its height scaled
		// by its own aspect using integer maths. In a 1080 px view a 640x480 bitmap becomes
		// 270x202. The width check keeps the division off zero.
		if (decodeBitmap != null && !decodeBitmap.isRecycled() && decodeBitmap.getWidth() > 0)
		{
			canvas.drawBitmap(decodeBitmap, null,
					new Rect(0, 0, width / 4, width / 4 * decodeBitmap.getHeight() / decodeBitmap.getWidth()), paint);
		}

		// The text is 16 dp, converted to pixels by the display density.
		float textSize = 16 * getResources().getDisplayMetrics().density;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		if (tipText != null)
		{
			canvas.drawText(tipText, frame.centerX(), frame.bottom + textSize * 2, paint);
		}
		// The default of -1 hides this tip. A value of 0 or more shows it until the low five bits
		// are all set, that is, until those bits equal 31.
		if (detectTip >= 0 && (detectTip & 0x1f) != 31)
		{
			canvas.drawText("未检测到完整边缘，请对齐取景框", frame.centerX(), frame.top - textSize, paint);
		}
		if (versionTip)
		{
			canvas.drawText("试用版本", width / 2f, textSize * 2, paint);
		}
		if (showAboutInfo)
		{
			paint.setTextAlign(Paint.Align.LEFT);
			// The four lines are stacked upward so the last one sits one text size above the
			// bottom edge. Fields that are still unset print as "null" instead of failing.
			String[] about = {useCameraType, "预览: " + scanPhotoSize, "拍照: " + takePhotoSize, "识别区域: " + scanRectInPhoto};
			for (int i = 0; i < about.length; i++)
			{
				canvas.drawText(String.valueOf(about[i]), textSize, getHeight() - textSize * (about.length - i), paint);
			}
		}
	}

	/**
	 * Orders the coordinates so that corners drawn toward the left or upward still give a valid
	 * rect.
	 */
	private void drawBox(Canvas canvas, int x1, int y1, int x2, int y2)
	{
		canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), paint);
	}

	public int getRectCenterXPercent()
	{
		return rectCenterXPercent;
	}

	public void setRectCenterXPercent(int rectCenterXPercent)
	{
		this.rectCenterXPercent = rectCenterXPercent;
		postInvalidate();
	}

	public int getRectCenterYPercent()
	{
		return rectCenterYPercent;
	}

	public void setRectCenterYPercent(int rectCenterYPercent)
	{
		this.rectCenterYPercent = rectCenterYPercent;
		postInvalidate();
	}

	public void setRectPortraitWidthPercent(int rectPortraitWidthPercent)
	{
		this.rectPortraitWidthPercent = rectPortraitWidthPercent;
		postInvalidate();
	}

	public void setRectPortraitHeightPercentByWidth(int rectPortraitHeightPercentByWidth)
	{
		this.rectPortraitHeightPercentByWidth = rectPortraitHeightPercentByWidth;
		postInvalidate();
	}

	public void setRectLandscapeWidthPercent(int rectLandscapeWidthPercent)
	{
		this.rectLandscapeWidthPercent = rectLandscapeWidthPercent;
		postInvalidate();
	}

	public void setRectLandscapeHeightPercentByWidth(int rectLandscapeHeightPercentByWidth)
	{
		this.rectLandscapeHeightPercentByWidth = rectLandscapeHeightPercentByWidth;
		postInvalidate();
	}

	public void setmCornerColor(int mCornerColor)
	{
		this.mCornerColor = mCornerColor;
		postInvalidate();
	}

	public void setmCornerLength(int mCornerLength)
	{
		this.mCornerLength = mCornerLength;
		postInvalidate();
	}

	public void setmCornerSize(int mCornerSize)
	{
		this.mCornerSize = mCornerSize;
		postInvalidate();
	}

	public void setmAlignmentColor(int mAlignmentColor)
	{
		this.mAlignmentColor = mAlignmentColor;
		postInvalidate();
	}

	public void setmAlignmentWidth(int mAlignmentWidth)
	{
		this.mAlignmentWidth = mAlignmentWidth;
		postInvalidate();
	}

	public void setmMaskColor(int mMaskColor)
	{
		this.mMaskColor = mMaskColor;
		postInvalidate();
	}

	public void setmIsShowScanLine(boolean mIsShowScanLine)
	{
		this.mIsShowScanLine = mIsShowScanLine;
		postInvalidate();
	}

	public void setmScanLineColor(int mScanLineColor)
	{
		this.mScanLineColor = mScanLineColor;
		postInvalidate();
	}

	/** "Camera1" or "Camera2", shown with the about info. */
	public void setUseCameraType(String useCameraType)
	{
		this.useCameraType = useCameraType;
		postInvalidate();
	}

	public void setScanPhotoSize(Size scanPhotoSize)
	{
		this.scanPhotoSize = scanPhotoSize;
		postInvalidate();
	}

	public void setTakePhotoSize(Size takePhotoSize)
	{
		this.takePhotoSize = takePhotoSize;
		postInvalidate();
	}

	public void setScanRectInPhoto(Rect scanRectInPhoto)
	{
		this.scanRectInPhoto = scanRectInPhoto;
		postInvalidate();
	}

	public void setVersionTip(boolean versionTip)
	{
		this.versionTip = versionTip;
		postInvalidate();
	}

	public void setShowAboutInfo(boolean showAboutInfo)
	{
		this.showAboutInfo = showAboutInfo;
		postInvalidate();
	}

	/** The edges the engine found along the rect; 0 clears them. */
	public void setAlignmentLine(int alignmentLine)
	{
		this.alignmentLine = alignmentLine;
		postInvalidate();
	}

	/** The document detect result: a tip shows until all five bits are set. */
	public void setDetectTip(int detectTip)
	{
		this.detectTip = detectTip;
		postInvalidate();
	}

	public void setDecodeBitmap(Bitmap decodeBitmap)
	{
		this.decodeBitmap = decodeBitmap;
		postInvalidate();
	}

	public void setTipText(String tipText)
	{
		this.tipText = tipText;
		postInvalidate();
	}
}
