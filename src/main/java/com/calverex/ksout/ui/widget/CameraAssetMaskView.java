/*
 * Draws a colored cover over the whole view, leaving a transparent window of a chosen shape
 * centered in it, for use over a camera preview. Each onDraw first draws the window shape
 * (rectangle, square, circle, or the alpha of an image asset), then draws a full-view bitmap of
 * the cover color with SRC_OUT so only pixels outside that shape keep color. Both bitmaps are
 * cached in fields and rebuilt lazily. A size change clears both caches, and a new asset or clip
 * size clears the asset cache. Shape, asset and clip size can be set from layout attributes or at
 * runtime.
 */
package com.calverex.ksout.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.calverex.ksout.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 摄像机遮罩视图，填充除有效拍摄区域以外的区域。可以指定形状为：
 * 方形，圆形，矩形，人脸形状等。
 */

public class CameraAssetMaskView extends View {
    // 每个形状都采用 SRC_OUT 裁减的思想。
    // 1. 先绘制矩形，方形，圆形，人脸（assets/base_default_camera_mask.png）等；
    // 2. 再准备预先填好颜色的遮罩位图；
    // 3. 使用 SRC_OUT 在 Xfermode 中绘制遮罩位图，跳过 1 中已绘制的区域。
    private PorterDuffXfermode duffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
    /**
     * Full-view bitmap filled with maskColor; null means it must be rebuilt on the next draw.
     */
    private Bitmap maskBitmap = null;

    // 有效区域形状：圆形，方形，人脸等
    private int shape;
    // 当前指定的资源（也就是不同形状使用的 assets 资源名），属性值：camAsset
    private String assetName = "";
    /**
     * Asset image scaled to the clip size, used only by the face shape; null means load it again
     * on the next draw.
     */
    private Bitmap assetBitmap = null;

    // 裁减宽和高
    private int clipWidth;
    private int clipHeight;

    // 遮盖的颜色，属性值：camCoverAreaColor
    private int maskColor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CameraAssetMaskView(Context context) {
        this(context, null);
    }

    public CameraAssetMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraAssetMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraAssetMaskView, defStyleAttr, 0);
        // Default 3 selects the face shape; parse() gives the meaning of each value.
        shape = typedArray.getInt(R.styleable.CameraAssetMaskView_camCameraLensShape, 3);

        // 未指定时使用默认的人脸资源 assets/base_default_camera_mask.png
        if (typedArray.hasValue(R.styleable.CameraAssetMaskView_camAsset))
            assetName = typedArray.getString(R.styleable.CameraAssetMaskView_camAsset);

        // Default cover color has alpha 0x80, so the preview shows through the covered area at
        // about half strength.
        maskColor = typedArray.getColor(R.styleable.CameraAssetMaskView_camCoverAreaColor, 0x80333333);

        clipWidth = typedArray.getDimensionPixelSize(R.styleable.CameraAssetMaskView_camClipWidth, 360);
        clipHeight = typedArray.getDimensionPixelSize(R.styleable.CameraAssetMaskView_camClipHeight, 480);

        typedArray.recycle();
        // A separate layer gives SRC_OUT a destination containing only this view's own drawing, so
        // the window is cut from the cover and not from whatever lies behind the view.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // 有效区域绘制为 灰色
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        maskBitmap = null;
        assetBitmap = null;
    }

    /**
     * Returns the clip area centered in the view; e.g. a 1080x1920 view with a 360x480 clip gives
     * (360, 720, 720, 1200). For square and circle shapes the visible window is smaller than this
     * rect.
     */
    public Rect getClipRect() {
        int left = (getWidth() - clipWidth) / 2;
        int top = (getHeight() - clipHeight) / 2;
        return new Rect(left, top, left + clipWidth, top + clipHeight);
    }

    /**
     * Unknown names, including null, make parse() return -1 and throw; setting the current shape
     * again does not trigger a redraw.
     */
    public void setShape(String _shape) {
        int newShape = parse(_shape);
        if (newShape < 0) {
            throw new IllegalArgumentException(_shape + " isn't supported.");
        }

        if (shape == newShape) {
            return;
        }

        shape = newShape;
        postInvalidate();
    }

    private int parse(String _shape) {
        if ("rectangle".equals(_shape)) {
            return 0;
        }

        if ("square".equals(_shape)) {
            return 1;
        }

        if ("circle".equals(_shape)) {
            return 2;
        }

        if ("humanFace".equals(_shape)) {
            return 3;
        }

        return -1;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
        this.assetBitmap = null;

        postInvalidate();
    }

    public void setClipSize(int width, int height) {
        clipWidth = width;
        clipHeight = height;
        assetBitmap = null;

        postInvalidate();
    }

    /**
     * Loads the asset named by assetName, or the default face image when the name is empty, and
     * scales it by clipWidth divided by the image width on both axes. E.g. a 720-pixel-wide image
     * with a 360 clip gets factor 0.5. The result is exactly clipWidth by clipHeight, so a scaled
     * image taller than the clip is cut at the bottom and a shorter one leaves transparent rows,
     * which stay covered. On an IOException assetBitmap stays null and the face shape draws no
     * window and no cover.
     */
    private void createAssetBitmapIfN() {
        if (isInEditMode())
            return;

        if (assetBitmap != null)
            return;

        InputStream inputStream = null;

        try {
            if (!TextUtils.isEmpty(assetName))
                inputStream = getResources().getAssets().open(assetName);
            else {
                inputStream = getResources().getAssets().open("base_default_camera_mask.png");
            }

            Bitmap temp = BitmapFactory.decodeStream(inputStream);

            float factor = clipWidth * 1.0f / temp.getWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(factor, factor);

            Bitmap result = Bitmap.createBitmap(clipWidth, clipHeight, temp.getConfig());

            Canvas cvs = new Canvas(result);
            cvs.drawBitmap(temp, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));

            assetBitmap = result;
        } catch (IOException e) {
            // 资源读取失败时不绘制
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frees the face image when a non-image shape is drawn; the next face draw loads it again.
     */
    private void releaseAssetsBitmap() {
        if (assetBitmap != null) {
            assetBitmap.recycle();
            assetBitmap = null;
        }
    }

    private void createMaskBitmapIfN() {
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(maskBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(maskColor);
            Rect rect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * With SRC_OUT a mask pixel survives only where the destination is transparent, and the shape
     * already drawn is erased too, so its gray never shows and the shape becomes a clear hole. The
     * mode is cleared afterwards because the same paint draws the next shape.
     */
    private void drawMask(Canvas canvas) {
        paint.setXfermode(duffXfermode);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 首先准备填好颜色的遮罩位图
        createMaskBitmapIfN();

        int left = (getWidth() - clipWidth) / 2;
        int top = (getHeight() - clipHeight) / 2;
        int right = left + clipWidth;
        int bottom = top + clipHeight;

        // 再使用 SRC_OUT 勾画轮廓
        switch (shape) {
            case 0: /*rectangle*/
                releaseAssetsBitmap();

                paint.setFilterBitmap(false);
                canvas.drawRect(left, top, right, bottom, paint);
                drawMask(canvas);
                break;
            case 1: /*square*/
                releaseAssetsBitmap();

                // The square side is the smaller clip side; a 360x480 clip gives a 360x360 square
                // centered in the view.
                int size = Math.min(clipWidth, clipHeight);
                left = (getWidth() - size) / 2;
                top = (getHeight() - size) / 2;
                right = left + size;
                bottom = top + size;
                paint.setFilterBitmap(false);
                canvas.drawRect(left, top, right, bottom, paint);
                drawMask(canvas);
                break;
            case 2: /*circle*/
                // Radius is half the smaller clip side, e.g. 180 for a 360x480 clip, centered on
                // the view center.
                float radius = Math.min(clipWidth, clipHeight) / 2.0f;
                float centerX = getWidth() / 2.0f;
                float centerY = getHeight() / 2.0f;
                canvas.drawCircle(centerX, centerY, radius, paint);

                drawMask(canvas);
                break;
            // Also reached by any shape value other than 0 to 2. The image is drawn at the clip
            // rect's top-left corner, and its alpha sets how clear each pixel of the window
            // becomes.
            default: /*humanFace*/
                createAssetBitmapIfN();

                if (assetBitmap != null) {
                    paint.setFilterBitmap(false);
                    canvas.drawBitmap(assetBitmap, left, top, paint);
                    drawMask(canvas);
                }
                break;
        }
    }
}
