/*
 * Builds a view-sized mask bitmap for a camera preview: the whole view is filled with a
 * translucent colour, and a hole is cut in the centre, optionally outlined by a border or by
 * corner marks. The fluent setters only store settings, and build() does all the work, so settings
 * can be changed in any order before it is called. build() first computes the hole twice, once in
 * view pixels and once in raw camera frame pixels, keeps both in fields for the getters, and then
 * draws. The shape decides both the geometry and the drawing: circle and square use a 1:1 hole,
 * and rectangle and drawable use a 4:5 hole.
 */
package com.calverex.ksout.ui.c1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

/**
 * 相机拍摄蒙板生成器。
 */
public class Camera1MaskBuilder {

    /**
     * Values compared by the switches in transparentArea and build; SHAPE_NONE makes build return
     * null, and SHAPE_DRAWABLE cuts the hole with the bitmap field's alpha instead of a plain
     * rectangle.
     */
    public static final int SHAPE_NONE = -1;
    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_SQUARE = 1;
    public static final int SHAPE_RECTANGLE = 2;
    public static final int SHAPE_DRAWABLE = 3;
    /**
     * 刻度边框样式
     */
    public static final int EDGE_STYLE_NONE = -1;
    /**
     * Square, rectangle and drawable shapes draw the corner marks only for EDGE_STYLE_ANGLE and a
     * full outline for any other non-NONE value, while the circle draws a ring for every non-NONE
     * value.
     */
    public static final int EDGE_STYLE_DEFAULT = 0;
    public static final int EDGE_STYLE_ANGLE = 1;

    /**
     * 镜头原始数据宽和高。
     */
    private int frameWidth;
    private int frameHeight;

    /**
     * 显示视图宽和高。
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * 蒙板颜色值。
     */
    private int color;

    /**
     * 透明区域尺寸。
     */
    private final Rect transparentRect = new Rect();

    /**
     * 镜头原始数据中透明区域尺寸。
     */
    private final Rect transparentRectInFrame = new Rect();

    /**
     * 孔形状，{@link #SHAPE_CIRCLE 圆形}、{@link #SHAPE_SQUARE 正方形}、{@link #SHAPE_RECTANGLE 长方形}。
     */
    private int maskShape;

    /**
     * 透明区域边长为宽（高）度的比例，默认0.75。
     */
    private float transparentRatio;

    /**
     * 用于蒙板中央透明区域形状的图像。
     */
    private Bitmap bitmap;

    /**
     * 孔边框样式，{@link #EDGE_STYLE_NONE 无}、{@link #EDGE_STYLE_DEFAULT 默认}、{@link #EDGE_STYLE_ANGLE 角标}。
     */
    private int maskEdgeStyle;
    /**
     * Stroke width in pixels for every edge style; each edge is pushed outward by half this width
     * so the stroke lies outside the hole.
     */
    private float maskEdgeWidth;
    private int maskEdgeColor;


    /**
     * Frame and view sizes start at zero and bitmap starts null, so viewSize must be set before
     * build, which rejects a non-positive view size.
     */
    public Camera1MaskBuilder() {
        shape(SHAPE_CIRCLE);
        transparentRatio(0.75f);
        color(0xCC000000);
        maskEdgeStyle(EDGE_STYLE_NONE);
        maskEdgeWidth(4);
        maskEdgeColor(0xFF4477FC);
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getMaskShape() {
        return maskShape;
    }

    public int getMaskEdgeStyle() {
        return maskEdgeStyle;
    }

    /**
     * 获取相对{@link #viewWidth}，{@link #viewHeight}，透明区域的范围及坐标。
     *
     * @return 视图中透明区域尺寸。
     */
    public Rect getTransparentRect() {
        // Returns the live field, so a caller that edits it changes the builder's copy, and the
        // next build overwrites it.
        return transparentRect;
    }

    /**
     * 获取相对{@link #frameWidth}，{@link #frameHeight}，透明区域的范围及坐标。
     *
     * @return 镜头原始数据中透明区域尺寸。
     */
    public Rect getTransparentRectInFrame() {
        // Filled only by build, and centred in the frame size given to frameSize; it stays all
        // zeros for SHAPE_NONE.
        return transparentRectInFrame;
    }

    public Camera1MaskBuilder frameSize(int frameWidth, int frameHeight) {
        // Not validated; these values feed only transparentRectInFrame, never the drawn bitmap.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        return this;
    }

    public Camera1MaskBuilder viewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        return this;
    }

    public Camera1MaskBuilder color(int color) {
        this.color = color;
        return this;
    }

    public Camera1MaskBuilder shape(int maskShape) {
        this.maskShape = maskShape;
        return this;
    }

    public Camera1MaskBuilder transparentRatio(float transparentRatio) {
        // Multiplied by a view or frame dimension, so a ratio above 1 gives a hole larger than the
        // view, which transparentArea then clamps to the view bounds.
        this.transparentRatio = transparentRatio;
        return this;
    }

    public Camera1MaskBuilder bitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public Camera1MaskBuilder maskEdgeStyle(int style) {
        this.maskEdgeStyle = style;
        return this;
    }

    public Camera1MaskBuilder maskEdgeWidth(float width) {
        this.maskEdgeWidth = width;
        return this;
    }

    public Camera1MaskBuilder maskEdgeColor(int color) {
        this.maskEdgeColor = color;
        return this;
    }

    public boolean isCircle() {
        return maskShape == SHAPE_CIRCLE;
    }

    public boolean isSquare() {
        return maskShape == SHAPE_SQUARE;
    }

    public boolean isRectangle() {
        return maskShape == SHAPE_RECTANGLE;
    }

    /**
     * 计算得到透明区域的范围（四边距离）。
     * <p>
     * 切割整数的余数适当地去舍入。
     *
     * @param portrait 是否为竖屏。
     */
    private void transparentArea(boolean portrait) {
        // The helpers write the hole size in view pixels into this point and write
        // transparentRectInFrame themselves; if the point stays 0x0, as for SHAPE_NONE or an
        // unknown shape value, transparentRect is not changed here.
        Point point = new Point();
        switch (maskShape) {
            case SHAPE_NONE: {
                transparentRect.set(0, 0, 0, 0);
                transparentRectInFrame.set(0, 0, 0, 0);
                break;
            }
            case SHAPE_CIRCLE:
            case SHAPE_SQUARE: {
                transparentArea11(portrait, point);
                break;
            }
            case SHAPE_RECTANGLE:
            case SHAPE_DRAWABLE: {
                transparentArea45(portrait, point);
                break;
            }
        }
        // Centres the hole and clamps it to the view. For example, a 748-pixel square in a
        // 600-wide view gives left -74, which becomes 0, and right 674, which becomes 600, so the
        // result can be narrower than it is tall.
        if (point.x > 0 && point.y > 0) {
            int left = (viewWidth - point.x) / 2;
            int top = (viewHeight - point.y) / 2;
            Rect safeRect = new Rect(left, top, left + point.x, top + point.y);
            transparentRect.set(Math.max(0, safeRect.left),
                    Math.max(0, safeRect.top),
                    Math.min(viewWidth, safeRect.right),
                    Math.min(viewHeight, safeRect.bottom));
        }
    }

    /**
     * 计算得到 1:1 的透明区域的范围（四边距离）。
     * <p>
     * 切割整数的余数适当地去舍入。
     *
     * @param portrait 是否为竖屏。
     */
    private void transparentArea11(boolean portrait, Point pointInView) {
        int safeLength = 0;
        int startX = 0;
        int startY = 0;
        if (portrait) {
            // The side comes from the view height, then is floored to a multiple of 4; for
            // example, 1000 * 0.75 = 750 becomes 748.
            safeLength = (int) (viewHeight * transparentRatio) / 4 * 4;
            if (pointInView != null) {
                pointInView.x = safeLength;
                pointInView.y = safeLength;
            }
            // 在原始数据中部长宽都为 (int) (frameHeight * transparentRatio) 的矩形
            safeLength = (int) (frameHeight * transparentRatio) / 4 * 4;
            startX = (frameWidth - safeLength) / 2;
            startY = (frameHeight - safeLength) / 2;
        } else {
            safeLength = (int) (viewWidth * transparentRatio) / 4 * 4;
            if (pointInView != null) {
                pointInView.x = safeLength;
                pointInView.y = safeLength;
            }
            // 在原始数据中部长宽都为 (int) (frameHeight * transparentRatio) 的矩形
            safeLength = (int) (frameHeight * transparentRatio) / 4 * 4;
            // In landscape the frame rectangle is centred with frameHeight on the x axis and
            // frameWidth on the y axis.
            startX = (frameHeight - safeLength) / 2;
            startY = (frameWidth - safeLength) / 2;
        }
        transparentRectInFrame.set(startX, startY, startX + safeLength, startY + safeLength);
    }

    /**
     * 计算得到 3:4 的透明区域的范围（四边距离）。
     * <p>
     * 切割整数的余数适当地去舍入。
     *
     * @param portrait 是否为竖屏。
     */
    private void transparentArea34(boolean portrait, Point pointInView) {
        int safeWidth = 0;
        int safeHeight = 0;
        int startX = 0;
        int startY = 0;
        if (portrait) {
            safeWidth = (int) (viewHeight * transparentRatio) * 3 / 4;
            safeWidth = (safeWidth % 12 > 0) ? (safeWidth + 12) : safeWidth;
            safeWidth = (safeWidth / 12) * 12;
            safeHeight = safeWidth / 3 * 4;
            if (pointInView != null) {
                pointInView.x = safeWidth;
                pointInView.y = safeHeight;
            }
            // 在原始数据中部长宽按 3:4 的最大矩形
            safeWidth = (int) (frameHeight * transparentRatio);
            safeWidth = Math.min(safeWidth * 3 / 4 / 3, safeWidth / 4);
            safeWidth = (safeWidth % 4 > 2 ? (safeWidth + 1) : safeWidth) / 4 * 4;
            safeHeight = safeWidth * 4;
            safeWidth *= 3;
            startX = (frameWidth - safeWidth) / 2;
            startY = (frameHeight - safeHeight) / 2;
        } else {
            safeWidth = (int) (viewWidth * transparentRatio);
            safeWidth = (safeWidth % 12 > 0) ? (safeWidth + 12) : safeWidth;
            safeHeight = safeWidth * 4 / 3;
            if (pointInView != null) {
                pointInView.x = safeWidth;
                pointInView.y = safeHeight;
            }
            // 在原始数据中部长宽按 3:4 的最大矩形
            safeWidth = (int) (frameHeight * transparentRatio);
            safeHeight = safeWidth * 4 / 3;
            safeWidth = Math.min(safeWidth / 3, safeHeight / 4);
            safeWidth = (safeWidth % 4 > 2 ? (safeWidth + 1) : safeWidth) / 4 * 4;
            safeHeight = safeWidth * 4;
            safeWidth *= 3;
            startX = (frameHeight - safeWidth) / 2;
            startY = (frameWidth - safeHeight) / 2;
        }
        transparentRectInFrame.set(startX, startY, startX + safeWidth, startY + safeHeight);
    }

    /**
     * 计算得到 4:5 的透明区域的范围（四边距离）。
     * <p>
     * 切割整数的余数适当地去舍入。
     *
     * @param portrait 是否为竖屏。
     */
    private void transparentArea45(boolean portrait, Point pointInView) {
        int safeWidth = 0;
        int safeHeight = 0;
        int startX = 0;
        int startY = 0;
        if (portrait) {
            // Takes 4/5 of the scaled height as the width, then rounds it up to a multiple of 20
            // so that width / 4 * 5 is exact. For example, 1920 * 0.75 = 1440 gives 1152, which
            // rounds to 1160 with a height of 1450.
            safeWidth = (int) (viewHeight * transparentRatio) * 4 / 5;
            safeWidth = (safeWidth % 20 > 0) ? (safeWidth + 20) : safeWidth;
            safeWidth = (safeWidth / 20) * 20;
            safeHeight = safeWidth / 4 * 5;
            if (pointInView != null) {
                pointInView.x = safeWidth;
                pointInView.y = safeHeight;
            }
            // 在原始数据中部长宽按 4:5 的最大矩形
            safeWidth = (int) (frameHeight * transparentRatio);
            // Both terms come to about a fifth of the scaled height, which is one unit of a 4:5
            // box; the next line rounds a remainder of 3 up and floors anything else to a multiple
            // of 4. For example, a frame height of 720 gives 540 and a unit of 108, so the box is
            // 432x540, centred at x (1280 - 432) / 2 = 424 and y 90 in a 1280x720 frame.
            safeWidth = Math.min(safeWidth * 4 / 5 / 4, safeWidth / 5);
            safeWidth = (safeWidth % 4 > 2 ? (safeWidth + 1) : safeWidth) / 4 * 4;
            safeHeight = safeWidth * 5;
            safeWidth *= 4;
            startX = (frameWidth - safeWidth) / 2;
            startY = (frameHeight - safeHeight) / 2;
        } else {
            safeWidth = (int) (viewWidth * transparentRatio);
            // The landscape width is rounded up to a multiple of 20 from the view width instead of
            // taking 4/5 of it, and the height is 5/4 of that width.
            safeWidth = (safeWidth % 20 > 0) ? (safeWidth + 20) : safeWidth;
            safeWidth = (safeWidth / 20) * 20;
            safeHeight = safeWidth * 5 / 4;
            if (pointInView != null) {
                pointInView.x = safeWidth;
                pointInView.y = safeHeight;
            }
            // 在原始数据中部长宽按 4:5 的最大矩形
            safeWidth = (int) (frameHeight * transparentRatio);
            safeHeight = safeWidth * 5 / 4;
            // Picks the smaller of the two candidate units so that the 4:5 box fits within both
            // the scaled side and 5/4 of it, and then applies the same rounding to a multiple of 4
            // as the portrait branch.
            safeWidth = Math.min(safeWidth / 4, safeHeight / 5);
            safeWidth = (safeWidth % 4 > 2 ? (safeWidth + 1) : safeWidth) / 4 * 4;
            safeHeight = safeWidth * 5;
            safeWidth *= 4;
            startX = (frameHeight - safeWidth) / 2;
            startY = (frameWidth - safeHeight) / 2;
        }
        transparentRectInFrame.set(startX, startY, startX + safeWidth, startY + safeHeight);
    }

    public Bitmap build(Context context, boolean portrait) {
        if (viewWidth <= 0 || viewHeight <= 0)
            throw new IllegalArgumentException("Invalid view size. See \"viewSize(int viewWidth, int viewHeight)\".");
        // Runs before the SHAPE_NONE check, so both rectangles are reset to empty even when no
        // bitmap is returned.
        transparentArea(portrait);
        // shape为SHAPE_NONE，指定不生成蒙板Bitmap
        if (maskShape == SHAPE_NONE) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 蒙板样式
        paint.setColor(color);
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        // Draw mask
        Canvas canvas = new Canvas(maskBitmap);
        // The whole view is filled with the mask colour first. The DST_OUT draws below then erase
        // the destination wherever the source has alpha, so they draw fully opaque.
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        paint.setAlpha(255);
        switch (maskShape) {
            case SHAPE_CIRCLE: {
                // The circle is centred on the view, which matches the centre of transparentRect
                // because the clamping removes the same amount from each side.
                float cx = viewWidth / 2f;
                float cy = viewHeight / 2f;
                // Uses the shorter side so the circle stays inside the hole even after clamping
                // has made it non-square.
                float radius = Math.min(transparentRect.width(), transparentRect.height()) / 2f;
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawCircle(cx, cy, radius, paint);
                // Draw edge
                if (maskEdgeStyle != EDGE_STYLE_NONE) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setXfermode(null);
                    paint.setColor(maskEdgeColor);
                    paint.setStrokeWidth(maskEdgeWidth);
                    // A stroke is centred on its path, so adding half the width places the ring's
                    // inner edge exactly on the cut hole and leaves the hole uncovered.
                    canvas.drawCircle(cx, cy, radius + maskEdgeWidth / 2f, paint);
                }
                break;
            }
            case SHAPE_SQUARE:
            case SHAPE_RECTANGLE: {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawRect(transparentRect, paint);
                // Draw edge
                if (maskEdgeStyle != EDGE_STYLE_NONE) {
                    if (maskEdgeStyle == EDGE_STYLE_ANGLE) {
                        drawAngleEdge(canvas, paint);
                    } else {
                        drawDefaultEdge(canvas, paint);
                    }
                }
                // Rectangle draws an outline icon inside the transparent area
                if (maskShape == SHAPE_RECTANGLE) {
                    try {
                        // The icon width is floored to a multiple of 3, never below 480, and the
                        // height is 4/3 of it. For example, a 1160-wide hole gives 927x1236,
                        // placed at most 32 pixels below the hole's top; the offset goes negative,
                        // above the top, when the icon is taller than the hole.
                        int iw = Math.max(480, transparentRect.width() * 4 / 5 / 3 * 3);
                        int ih = iw / 3 * 4;
                        int ix = transparentRect.left + (transparentRect.width() - iw) / 2;
                        int iy = transparentRect.top + Math.min(32, (transparentRect.height() - ih) / 2);
                        // The asset is decoded on every build. If opening it fails, the error is
                        // printed and only the icon is skipped, so the mask is still returned.
                        InputStream in = context.getAssets().open("c1_default_camera_mask_outline.png");
                        Bitmap srcBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // Without DST_OUT the icon is painted over the mask. The paint's alpha is
                        // now 255, or the alpha of maskEdgeColor if an edge was drawn, so that
                        // alpha also applies to the icon.
                        paint.setXfermode(null);
                        canvas.drawBitmap(srcBitmap,
                                new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
                                new Rect(ix, iy, ix + iw, iy + ih),
                                paint);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case SHAPE_DRAWABLE: {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                // Draw inner
                if (this.bitmap == null) {
                    try {
                        InputStream in = context.getAssets().open("c1_default_camera_mask.png");
                        this.bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (this.bitmap != null) {
                    // The image is stretched to fill transparentRect, and under DST_OUT only its
                    // opaque pixels clear the mask, so its alpha shape becomes the hole.
                    canvas.drawBitmap(this.bitmap,
                            new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight()),
                            transparentRect,
                            paint);
                } else {
                    // If no image could be loaded, a null decode result included, the hole falls
                    // back to a plain rectangle.
                    canvas.drawRect(transparentRect, paint);
                }
                // Draw edge
                if (maskEdgeStyle != EDGE_STYLE_NONE) {
                    if (maskEdgeStyle == EDGE_STYLE_ANGLE) {
                        drawAngleEdge(canvas, paint);
                    } else {
                        drawDefaultEdge(canvas, paint);
                    }
                }
                break;
            }
        }
        return maskBitmap;
    }

    private void drawDefaultEdge(Canvas canvas, Paint paint) {
        // Clears the DST_OUT mode and switches to stroke so the edge is painted in maskEdgeColor
        // rather than erasing the mask; the paint keeps these settings after the method returns.
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(null);
        paint.setColor(maskEdgeColor);
        paint.setStrokeWidth(maskEdgeWidth);
        float stroke = maskEdgeWidth / 2f;
        RectF rect = new RectF();
        // Expanding each side by half the stroke puts the whole outline outside the hole.
        rect.left = transparentRect.left - stroke;
        rect.top = transparentRect.top - stroke;
        rect.right = transparentRect.right + stroke;
        rect.bottom = transparentRect.bottom + stroke;
        canvas.drawRect(rect, paint);
    }

    private void drawAngleEdge(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(null);
        paint.setColor(maskEdgeColor);
        paint.setStrokeWidth(maskEdgeWidth);
        float stroke = maskEdgeWidth / 2f;
        // Each corner arm is a twelfth of the hole's shorter side; for example, a 1160x1450 hole
        // gives arms of about 96.7 pixels.
        float armLength = Math.min(transparentRect.width(), transparentRect.height()) / 12f;
        PointF topLeft = new PointF();
        // The corner points sit half a stroke outside the hole on both axes, matching the outline
        // that drawDefaultEdge would draw.
        topLeft.x = transparentRect.left - stroke;
        topLeft.y = transparentRect.top - stroke;
        PointF topRight = new PointF();
        topRight.x = transparentRect.right + stroke;
        topRight.y = transparentRect.top - stroke;
        PointF bottomLeft = new PointF();
        bottomLeft.x = transparentRect.left - stroke;
        bottomLeft.y = transparentRect.bottom + stroke;
        PointF bottomRight = new PointF();
        bottomRight.x = transparentRect.right + stroke;
        bottomRight.y = transparentRect.bottom + stroke;
        //draw the top left corner
        canvas.drawLine(topLeft.x, topLeft.y, topLeft.x + armLength, topLeft.y, paint);
        canvas.drawLine(topLeft.x, topLeft.y, topLeft.x, topLeft.y + armLength, paint);
        //draw the top right corner
        canvas.drawLine(topRight.x, topRight.y, topRight.x - armLength, topRight.y, paint);
        canvas.drawLine(topRight.x, topRight.y, topRight.x, topRight.y + armLength, paint);
        //draw the bottom left corner
        canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x + armLength, bottomLeft.y, paint);
        canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x, bottomLeft.y - armLength, paint);
        //draw the bottom right corner
        canvas.drawLine(bottomRight.x, bottomRight.y, bottomRight.x - armLength, bottomRight.y, paint);
        canvas.drawLine(bottomRight.x, bottomRight.y, bottomRight.x, bottomRight.y - armLength, paint);
    }
}
