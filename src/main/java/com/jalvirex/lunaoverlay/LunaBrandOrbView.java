/*
 * Draws a white sphere over three coloured glows that drift around it, and redraws itself every
 * frame. onSizeChanged builds all gradients from the view's smaller side. onAttachedToWindow
 * restarts the clock that onDraw uses for the grow-in scale, the slight breathing and the glow
 * motion, and it also fades the view in. The view's own alpha fade and the drawn scale reveal run
 * side by side, with different lengths.
 */
package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

/** Animated Luna orb drawn on a hardware layer. */
final class LunaBrandOrbView extends View {
    private final Paint cyanLight = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint magentaLight = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint greenLight = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint sphere = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final PathInterpolator revealCurve = new PathInterpolator(.16f, .84f, .22f, 1f);
    /**
     * Origin of the animation timeline, reset on each attach so the reveal replays.
     */
    private long startedAt = SystemClock.uptimeMillis();
    private float baseRadius;

    LunaBrandOrbView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startedAt = SystemClock.uptimeMillis();
        animate().cancel();
        setAlpha(0f);
        // The 360 ms fade finishes before the 520 ms scale reveal in onDraw.
        animate().alpha(1f).setDuration(360).setInterpolator(revealCurve).start();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The sphere radius is 28.5% of the smaller side, so a 200×300 view gets 57; the glows
        // reach up to 1.32 times that.
        baseRadius = Math.min(width, height) * .285f;
        cyanLight.setShader(lightGradient(baseRadius * 1.32f, Color.rgb(22, 220, 255), 154));
        magentaLight.setShader(lightGradient(baseRadius * 1.30f, Color.rgb(240, 49, 255), 148));
        greenLight.setShader(lightGradient(baseRadius * 1.15f, Color.rgb(67, 255, 163), 108));
        // The centre is shifted up and to the left, so the brightest point sits off-centre like a
        // highlight.
        sphere.setShader(new RadialGradient(
                -baseRadius * .25f, -baseRadius * .30f, baseRadius * 1.55f,
                new int[]{Color.WHITE, Color.rgb(250, 252, 255), Color.rgb(232, 238, 248)},
                new float[]{0f, .66f, 1f}, Shader.TileMode.CLAMP
        ));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float centerX = width * .5f;
        float centerY = height * .5f;
        float elapsed = SystemClock.uptimeMillis() - startedAt;
        // Elapsed time over 520 ms, capped at 1, then eased, so the orb grows from nothing to full
        // size.
        float reveal = revealCurve.getInterpolation(Math.min(1f, elapsed / 520f));
        // Scale wobbles by ±1.2% with a period of about 3.7 s (2π/1.7).
        float breathe = 1f + (float) Math.sin(elapsed / 1000f * 1.7f) * .012f;
        // The floor keeps the canvas scale above zero at the first frame.
        float scale = Math.max(.01f, reveal * breathe);

        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale);
        drawLight(canvas, (float) Math.sin(elapsed / 1000f * .72f) * baseRadius * .34f,
                -baseRadius * .18f, baseRadius * 1.32f, cyanLight);
        drawLight(canvas, -baseRadius * .35f,
                (float) Math.cos(elapsed / 1000f * .83f) * baseRadius * .28f,
                baseRadius * 1.30f, magentaLight);
        drawLight(canvas, baseRadius * .18f, baseRadius * .48f,
                baseRadius * 1.15f, greenLight);
        canvas.drawCircle(0f, 0f, baseRadius, sphere);
        canvas.restore();
        // Requests the next frame on every draw, so the animation runs for as long as the view is
        // drawn.
        postInvalidateOnAnimation();
    }

    private void drawLight(Canvas canvas, float x, float y, float radius, Paint paint) {
        canvas.save();
        canvas.translate(x, y);
        canvas.drawCircle(0f, 0f, radius, paint);
        canvas.restore();
    }

    /**
     * Opacity is full alpha at the centre, 42% of it at 0.42 of the radius, and transparent at the
     * edge. For alpha 154 the middle stop is 154 × 0.42 = 64.68, which rounds to 65.
     */
    private static RadialGradient lightGradient(float radius, int color, int alpha) {
        return new RadialGradient(
                0f, 0f, Math.max(1f, radius),
                new int[]{withAlpha(color, alpha), withAlpha(color, Math.round(alpha * .42f)), 0},
                new float[]{0f, .42f, 1f}, Shader.TileMode.CLAMP
        );
    }

    private static int withAlpha(int color, int alpha) {
        return Color.argb(
                Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color)
        );
    }
}
