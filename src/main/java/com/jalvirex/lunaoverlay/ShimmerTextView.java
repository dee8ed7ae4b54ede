/*
 * A TextView that can sweep a bright band across its text. setShimmering starts an endlessly
 * repeating animator whose phase feeds updateShader, which installs a horizontal gradient on the
 * text paint and slides it by translation. The gradient is cached by view width and rebuilt when
 * the width or colours change. Turning shimmering off cancels the animator and returns to the
 * plain base colour.
 */
package com.jalvirex.lunaoverlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

final class ShimmerTextView extends TextView {
    /**
     * One matrix is reused on every frame to position the gradient.
     */
    private final Matrix shaderMatrix = new Matrix();

    private ValueAnimator animator;
    private LinearGradient shimmerShader;
    private int baseColor;
    private int highlightColor;
    private int shaderWidth;
    private float phase;
    private boolean shimmering;

    ShimmerTextView(Context context) {
        super(context);
    }

    ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the cached gradient because its colours are fixed when it is built. If shimmering is
     * on, the next animator frame rebuilds the gradient with the new colours.
     */
    void setShimmerColors(int baseColor, int highlightColor) {
        this.baseColor = baseColor;
        this.highlightColor = highlightColor;
        shimmerShader = null;
        shaderWidth = 0;
        getPaint().setShader(null);
        setTextColor(baseColor);
        invalidate();
    }

    void setActivityText(String text) {
        // Null becomes empty text; shimmering then starts unless it is already running.
        setText(text == null ? "" : text);
        setShimmering(true);
    }

    void setShimmering(boolean enabled) {
        // This guard ensures that repeated enable calls never create a second animator.
        if (shimmering == enabled) {
            return;
        }
        shimmering = enabled;
        if (!enabled) {
            if (animator != null) {
                animator.cancel();
            }
            animator = null;
            getPaint().setShader(null);
            setTextColor(baseColor);
            invalidate();
            return;
        }

        // phase runs from -1 to 2 widths. Because the band spans ±0.42 width around the shift, it
        // starts fully left of the text (ending at -0.58w) and finishes fully right (starting at
        // 1.58w), so each 1120 ms pass enters and leaves cleanly.
        animator = ValueAnimator.ofFloat(-1f, 2f);
        animator.setDuration(1120L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            updateShader();
        });
        animator.start();
    }

    private void updateShader() {
        // Before layout getWidth() is 0, so the gradient is sized for at least 1 pixel.
        int width = Math.max(1, getWidth());
        if (shimmerShader == null || shaderWidth != width) {
            shaderWidth = width;
            shimmerShader = new LinearGradient(
                    -width * 0.42f,
                    0f,
                    width * 0.42f,
                    0f,
                    new int[]{baseColor, highlightColor, baseColor},
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP
            );
        }
        float shift = phase * width;
        shaderMatrix.reset();
        shaderMatrix.setTranslate(shift, 0f);
        shimmerShader.setLocalMatrix(shaderMatrix);
        getPaint().setShader(shimmerShader);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize during shimmering rebuilds the gradient at the new width straight away.
        if (shimmering) {
            updateShader();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the animator and drops the band, so the next activity text starts a new one.
        setShimmering(false);
        super.onDetachedFromWindow();
    }
}
