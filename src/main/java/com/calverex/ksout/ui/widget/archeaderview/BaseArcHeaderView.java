/*
 * View that fills its area with a shape whose top is straight and whose bottom bulges downward,
 * painted with a Shader the subclass creates. The shader is built on first draw and rebuilt after
 * a size change or resetShader, so getShader can depend on the current width and height.
 */
package com.calverex.ksout.ui.widget.archeaderview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.calverex.ksout.R;

/**
 * 圆弧头部视图：下边缘为向下凸出的圆弧，由子类提供的Shader填充。
 * Shader按视图尺寸创建后缓存，尺寸变化或调用{@link #resetShader()}后重新创建。
 */
public abstract class BaseArcHeaderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Shader shader = null;

    public BaseArcHeaderView(Context context) {
        this(context, null);
    }

    public BaseArcHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseArcHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseArcHeaderView, defStyleAttr, 0);
        init(context, typedArray);
        typedArray.recycle();
    }

    /**
     * Runs from the base constructor, before subclass field initializers, so a subclass field with
     * its own initializer is reset after init assigns it.
     */
    protected abstract void init(Context context, TypedArray typedArray);

    protected abstract Shader getShader();

    /**
     * 丢弃缓存的Shader，下次绘制时重新创建。
     */
    public void resetShader() {
        shader = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (shader == null) {
            shader = getShader();
        }
        paint.setShader(shader);
        // 两侧在四分之三高度处，中间弯到底部
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w, h * 3 / 4f);
        // Quadratic curve from the right side at three quarters height to the left, controlled at
        // 5h/4 in the middle; its midpoint lands at exactly h. Example: h = 200 puts the sides at
        // 150, the control at 250 and the lowest point at 200.
        path.quadTo(w / 2f, h * 5 / 4f, 0, h * 3 / 4f);
        path.close();
        canvas.drawPath(path, paint);
    }
}
