/*
 * Supplies a picture as the fill shader for an arc header view. The image comes from a styled
 * drawable attribute, a resource id, or a Bitmap passed in, and each setter requests a redraw.
 * getShader fits the image to the view's current size, cropping the center when the image is large
 * enough on both axes and stretching it otherwise. Without an image it falls back to a flat light
 * gray.
 */
package com.calverex.ksout.ui.widget.archeaderview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.calverex.ksout.R;

/**
 * 图片效果
 */

public class PictureArcHeaderView extends BaseArcHeaderView {


    private Bitmap bitmap;

    public PictureArcHeaderView(Context context) {
        super(context);
    }

    public PictureArcHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureArcHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, TypedArray typedArray) {
        // -1 marks that no image attribute was set, leaving bitmap null so the gray fallback is
        // used.
        int src = typedArray.getResourceId(R.styleable.BaseArcHeaderView_ahv_src, -1);
        if (src != -1) {
            bitmap = BitmapFactory.decodeResource(getResources(), src);
        }
    }

    @Override
    protected Shader getShader() {
        //如果没有图片，提供单色渐变作为备用
        if (bitmap == null) {
            // Both gradient stops are the same color, giving a flat fill through the same Shader
            // type.
            return new LinearGradient(getWidth() / 2, 0, getWidth() / 2, getHeight(), 0xfff2f2f2, 0xfff2f2f2, Shader.TileMode.MIRROR);
        }
        Bitmap scBitmap;
        // Center crop when the image covers the view on both axes; e.g. a 1200x800 image in a
        // 1080x600 view starts at (60, 100).
        if (bitmap.getWidth() >= getWidth() && bitmap.getHeight() >= getHeight()) {
            int left = (bitmap.getWidth() - getWidth()) / 2;
            int top = (bitmap.getHeight() - getHeight()) / 2;
            scBitmap = Bitmap.createBitmap(bitmap, left, top, getWidth(), getHeight());
        } else {
            // Otherwise the image is stretched to exactly the view size, ignoring its aspect
            // ratio, with filtering off.
            scBitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), false);
        }
        return new BitmapShader(scBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    /**
     * Decodes the resource and hands it to setBitmap, so both paths share the same reset and
     * redraw.
     */
    public void setDrawableResource(int resId) {
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        resetShader();
        this.bitmap = bitmap;
        postInvalidate();
    }
}
