/*
 * Supplies a vertical linear gradient as the fill shader for an arc header view. Its two colors
 * come from the header's styled attributes with pink defaults, and setColors replaces them at
 * runtime and requests a redraw. getShader builds a new gradient from the current colors and view
 * size each time it is called.
 */
package com.calverex.ksout.ui.widget.archeaderview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.calverex.ksout.R;

/**
 * 渐变色圆弧
 */

public class LGradientArcHeaderView extends BaseArcHeaderView {


    private int startColor;
    private int endColor;

    public LGradientArcHeaderView(Context context) {
        super(context);
    }

    public LGradientArcHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LGradientArcHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, TypedArray typedArray) {
        startColor = typedArray.getColor(R.styleable.BaseArcHeaderView_ahv_start_color, 0xffff3a80);
        endColor = typedArray.getColor(R.styleable.BaseArcHeaderView_ahv_end_color, 0xffff3745);
    }

    /**
     * The gradient runs from startColor at the top edge to endColor at the bottom edge, along the
     * horizontal center line, so color changes only with height.
     */
    @Override
    protected Shader getShader() {
        return new LinearGradient(getWidth() / 2, 0, getWidth() / 2, getHeight(), startColor, endColor, Shader.TileMode.MIRROR);
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }

    /**
     * getShader reads these fields when it runs, so any shader built after this call uses the new
     * pair.
     */
    public void setColors(int startColor, int endColor) {
        resetShader();
        this.startColor = startColor;
        this.endColor = endColor;
        postInvalidate();
    }
}
