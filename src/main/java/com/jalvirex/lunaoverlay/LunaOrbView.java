/*
 * Draws a white orb with a soft halo whose size and brightness follow an audio level, a connection
 * flag and a conversation state. Setters store targets and invalidate, and onDraw eases the shown
 * values toward them, sizes the orb and halo, and reschedules itself while attached, so drawing is
 * the animation loop. A reveal animator grows the orb in at construction, and dockTo springs the
 * whole view vertically.
 */
package com.jalvirex.lunaoverlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public final class LunaOrbView extends View {
    public enum State {
        IDLE,
        LISTENING,
        USER_SPEAKING,
        THINKING,
        TOOL,
        SPEAKING,
        ERROR
    }

    private final Paint orbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private State state = State.IDLE;
    /**
     * Eased level that is actually drawn; it moves toward targetLevel inside onDraw, not in the
     * setter.
     */
    private float level;
    private float targetLevel;
    private float connectionGlow;
    private float targetConnectionGlow;
    private float reveal;
    private boolean shrinkWithAudio;
    private long startedAt = SystemClock.uptimeMillis();
    private ValueAnimator startupAnimator;
    private SpringAnimation dockSpring;

    public LunaOrbView(Context context) {
        super(context);
        init();
    }

    public LunaOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_NONE, null);
        // Built once at unit radius around the origin; onDraw scales the canvas to size the halo
        // instead of rebuilding the shader.
        haloPaint.setShader(new RadialGradient(0, 0, 1f,
            new int[]{Color.WHITE, Color.TRANSPARENT}, new float[]{0.25f, 1f}, Shader.TileMode.CLAMP));
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        startReveal();
    }

    public void setPalette(int accent) {
        invalidate();
    }

    public void setState(State next) {
        state = next == null ? State.IDLE : next;
        invalidate();
    }

    public State getState() {
        return state;
    }

    public void setAudioLevel(float raw) {
        // No invalidate here: the self-rescheduling onDraw loop picks up the new target on its
        // next frame.
        targetLevel = clamp(raw, 0f, 1f);
    }

    public void setShrinkWithAudio(boolean shrink) {
        shrinkWithAudio = shrink;
        invalidate();
    }

    public void setConnected(boolean connected) {
        targetConnectionGlow = connected ? 1f : 0f;
        invalidate();
    }

    public void dockTo(float translationY) {
        // Cancelling first stops an earlier spring that is still running from fighting the new
        // target over translationY.
        if (dockSpring != null) dockSpring.cancel();
        dockSpring = new SpringAnimation(this, DynamicAnimation.TRANSLATION_Y, translationY);
        dockSpring.setSpring(new SpringForce(translationY)
                .setDampingRatio(0.88f)
                .setStiffness(420f));
        dockSpring.start();
    }

    public void startReveal() {
        if (startupAnimator != null) startupAnimator.cancel();
        reveal = 0f;
        startupAnimator = ValueAnimator.ofFloat(0f, 1f);
        startupAnimator.setDuration(520L);
        startupAnimator.setInterpolator(new PathInterpolator(0.18f, 0.82f, 0.22f, 1f));
        startupAnimator.addUpdateListener(animation -> {
            reveal = (float) animation.getAnimatedValue();
            invalidate();
        });
        startupAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rising eases at 0.34 per frame and falling at 0.13, so the orb reacts fast and settles
        // slowly: from 0 toward 1 it goes 0.34, then 0.56.
        float smoothing = targetLevel > level ? 0.34f : 0.13f;
        level += (targetLevel - level) * smoothing;
        connectionGlow += (targetConnectionGlow - connectionGlow) * 0.12f;
        // Outside the two speaking states the target itself decays by 0.84 per frame (1, then
        // 0.84, then 0.71), so a stale level fades without new setAudioLevel calls.
        if (state != State.USER_SPEAKING && state != State.SPEAKING) {
            targetLevel *= 0.84f;
        }

        float width = getWidth();
        float height = getHeight();
        float cx = width * 0.5f;
        float cy = height * 0.5f;
        float base = Math.min(width, height) * 0.435f;
        // Time is counted in units of 1320 ms, so the breathing sine repeats about every 8.3 s and
        // changes the radius by at most 0.35%.
        double time = (SystemClock.uptimeMillis() - startedAt) / 1320.0;
        float breathing = (float) Math.sin(time) * 0.0035f;
        float levelAmount = state == State.SPEAKING ? 0.22f
            : state == State.USER_SPEAKING ? 0.19f
            : 0.12f;
        float audioScale = level * levelAmount;
        // With shrinking, audio pulls the orb in (level 1 while speaking gives 1 - 0.22 = 0.78);
        // otherwise it grows by a reduced 0.42 share, 1 + 0.0924, which is clamped to 1.08.
        if (shrinkWithAudio) audioScale *= -1f;
        else audioScale *= 0.42f;
        float stateScale = (state == State.THINKING || state == State.TOOL) ? -0.018f
            : state == State.ERROR ? -0.04f : 0f;
        float minimumScale = shrinkWithAudio ? 0.74f : 0.82f;
        // Scale is clamped between the minimum and 1.08, then multiplied by reveal; the 0.02 floor
        // keeps a reveal of 0 from giving a zero radius.
        float radius = base * Math.max(0.02f, reveal * clamp(1f + breathing + audioScale + stateScale, minimumScale, 1.08f));
        if (radius <= 1f) return;

        // Halo alpha starts at 0.035 and rises with connection, level and a thinking/tool lift;
        // idle and disconnected gives round(0.035 * 255) = 9.
        float ambient = 0.035f + connectionGlow * 0.13f + level * (shrinkWithAudio ? 0.11f : 0.18f)
            + (state == State.THINKING || state == State.TOOL ? 0.035f : 0f);
        haloPaint.setAlpha(Math.round(clamp(ambient, 0f, 1f) * 255f));
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(radius * 1.42f, radius * 1.42f);
        canvas.drawCircle(0, 0, 1f, haloPaint);
        canvas.restore();

        orbPaint.setShader(null);
        orbPaint.setColor(Color.WHITE);
        orbPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, orbPaint);
        edgePaint.setColor(Color.argb(32, 72, 78, 90));
        canvas.drawCircle(cx, cy, Math.max(0f, radius - edgePaint.getStrokeWidth() * 0.5f),
            edgePaint);
        // Requests the next frame so easing and breathing keep advancing; once the view is
        // detached the loop stops.
        if (isAttachedToWindow()) postInvalidateOnAnimation();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
