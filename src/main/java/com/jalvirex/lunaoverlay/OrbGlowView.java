/*
 * Paints four soft coloured radial lights around an orb whose centre and radius arrive through
 * setOrb, moving them on two wall-clock cycles so the glow swirls and breathes. While visible it
 * redraws itself every 33 ms. setLit raises brightness, and setVividOnly shortens both cycles,
 * raises the alphas and turns the fourth light violet instead of white.
 */
package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** Animated coloured glow drawn around the orb. */
final class OrbGlowView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;
    private boolean visible = false;
    private boolean lit = false;
    private boolean vividOnly = false;

    OrbGlowView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setVisibility(INVISIBLE);
        paint.setDither(true);
    }

    void setOrb(float x, float y, float r, boolean isVisible) {
        centerX = x;
        centerY = y;
        radius = r;
        visible = isVisible;
        setVisibility(isVisible ? VISIBLE : INVISIBLE);
        invalidate();
    }

    void setLit(boolean isLit) {
        lit = isLit;
        invalidate();
    }

    void setVividOnly(boolean value) {
        vividOnly = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A hidden or zero-radius orb returns before the redraw is scheduled, which ends the loop
        // until a setter invalidates again.
        if (!visible || radius <= 0f) return;

        long now = System.currentTimeMillis();
        float cycleLength = vividOnly ? 2200f : 3200f;
        // Phase within the cycle: with a 3200 ms cycle and 800 ms into it, pace is 0.25, angle is
        // pi/2 and breath is 1.
        float pace = (now % (long) cycleLength) / cycleLength;
        float drift = (now % (vividOnly ? 3600L : 5200L)) / (vividOnly ? 3600f : 5200f);
        float angle = (float) (pace * Math.PI * 2);
        float swirl = (float) (drift * Math.PI * 2);
        float breath = (float) ((Math.sin(angle) + 1.0) * 0.5);
        // Energy scales every alpha: lit runs from 1.55 to 1.91 and unlit from 0.72 to 0.90, so a
        // lit cyan light can reach 212 * 1.91 = 405, which withAlpha clamps to 255.
        float energy = (lit ? 1.55f : 0.72f) + breath * (lit ? 0.36f : 0.18f);

        float pinkX = centerX - radius * 0.42f + (float) Math.sin(swirl) * radius * 0.16f;
        float pinkY = centerY - radius * 0.24f + (float) Math.sin(angle) * radius * 0.08f;
        drawLight(canvas, pinkX, pinkY, radius * 1.32f, Color.rgb(255, 0, 245), Math.round((vividOnly ? 224 : 188) * energy));

        float cyanX = centerX + radius * 0.48f - (float) Math.cos(angle) * radius * 0.08f;
        float cyanY = centerY - radius * 0.18f + (float) Math.cos(swirl * 1.28f) * radius * 0.12f;
        drawLight(canvas, cyanX, cyanY, radius * 1.38f, Color.rgb(0, 246, 255), Math.round((vividOnly ? 238 : 212) * energy));

        float greenX = centerX + radius * 0.12f + (float) Math.cos(angle) * radius * 0.08f;
        float greenY = centerY + radius * 0.56f - (float) Math.cos(swirl * 1.28f) * radius * 0.12f;
        drawLight(canvas, greenX, greenY, radius * 1.18f, Color.rgb(0, 255, 122), Math.round((vividOnly ? 202 : 152) * energy));

        float whiteX = centerX - radius * 0.12f - (float) Math.sin(angle) * radius * 0.08f;
        float whiteY = centerY + radius * 0.24f + (float) Math.cos(angle) * radius * 0.08f;
        drawLight(canvas, whiteX, whiteY, radius * 1.12f, vividOnly ? Color.rgb(95, 70, 255) : Color.WHITE, Math.round((vividOnly ? 188 : 126) * energy));
        // Roughly 30 frames per second, which keeps the animation running while the view is
        // visible.
        postInvalidateDelayed(33);
    }

    private void drawLight(Canvas canvas, float x, float y, float lightRadius, int color, int alpha) {
        // The gradient is rebuilt for each light on each frame because its centre moves; the
        // colour falls to 38% alpha a third of the way out, then to transparent at the edge.
        paint.setShader(new RadialGradient(
            x,
            y,
            lightRadius,
            new int[]{
                withAlpha(color, alpha),
                withAlpha(color, Math.round(alpha * 0.38f)),
                Color.TRANSPARENT
            },
            new float[]{0f, 0.33f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, lightRadius, paint);
        paint.setShader(null);
    }

    private int withAlpha(int color, int alpha) {
        // Clamping keeps Color.argb within 0 to 255 after energy pushes an alpha past that range.
        int safe = Math.max(0, Math.min(255, alpha));
        return Color.argb(safe, Color.red(color), Color.green(color), Color.blue(color));
    }
}
