/*
 * Draws an animated setup-progress glyph: four soft coloured glows that drift on a time-based sine
 * wave, behind a near-white shape for one of five steps (circle, person, lock, diagonal arrow,
 * check). setStep animates the float visualStep toward the requested step. onDraw splits
 * visualStep into its neighbouring whole steps and either draws a dedicated morph between them or
 * the settled icon. Every shape helper shares one Paint, RectF and Path, so each sets the style it
 * needs and leaves the paint as an opaque fill for the next. onDraw re-posts itself every 16 ms,
 * so the glows keep moving even when no step animation runs.
 */
package com.jalvirex.lunaoverlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.PathInterpolator;

final class SetupMorphView extends View {
    /**
     * Shared glyph paint. Each draw helper reconfigures its style, stroke and alpha, so helpers
     * must not rely on settings left by an earlier one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Glow paints: each holds a radial gradient over a unit circle at the origin, placed and sized
     * by drawLight. The second argument is the gradient's peak alpha.
     */
    private final Paint magentaLight = lightPaint(Color.rgb(255, 28, 236), 166);
    private final Paint cyanLight = lightPaint(Color.rgb(0, 239, 255), 184);
    private final Paint greenLight = lightPaint(Color.rgb(28, 255, 132), 132);
    private final Paint whiteLight = lightPaint(Color.WHITE, 94);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    /**
     * Cubic Bézier easing whose second control point sits at full height early, so most of the
     * travel happens quickly and the end settles slowly.
     */
    private final PathInterpolator morphInterpolator =
            new PathInterpolator(0.22f, 0.06f, 0.12f, 1f);

    private ValueAnimator animator;
    /**
     * Step currently drawn, fractional mid-animation (for example 1.4 while moving from 1 to 2);
     * only the animator's update listener changes it.
     */
    private float visualStep = 0f;
    /**
     * Last requested step after clamping; it is compared against new requests to skip redundant
     * animations.
     */
    private int targetStep = 0;

    SetupMorphView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_NONE, null);
        paint.setDither(true);
    }

    void setStep(int step) {
        // Steps outside 0..4 are pinned, so setStep(7) targets 4 and setStep(-2) targets 0.
        int clamped = Math.max(0, Math.min(4, step));
        // A request for the current target is ignored once the view has settled, but restarts the
        // animation from visualStep if one is still running. At start-up visualStep and targetStep
        // are both 0, so setStep(0) does nothing.
        if (clamped == targetStep && (animator == null || !animator.isRunning())) {
            return;
        }
        targetStep = clamped;
        // Cancelling first keeps two animators from writing visualStep at the same time.
        if (animator != null) {
            animator.cancel();
        }

        // Starts from the drawn position, not the old target, so an interrupted morph continues
        // smoothly: at 1.4 heading to 2, setStep(3) animates 1.4 to 3.
        animator = ValueAnimator.ofFloat(visualStep, clamped);
        // Moves that end at step 1, or start anywhere that rounds to 1 (0.5 up to 1.49), get 900
        // ms instead of 620 ms.
        boolean identityMorph = clamped == 1 || Math.round(visualStep) == 1;
        animator.setDuration(identityMorph ? 900L : 620L);
        animator.setInterpolator(morphInterpolator);
        animator.addUpdateListener(animation -> {
            visualStep = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero and nothing is drawn; this early return also skips the 16
        // ms re-post at the end.
        if (width <= 0f || height <= 0f) {
            return;
        }

        // The glyph centre sits slightly above the middle, and r is a quarter of the shorter side:
        // a 400 by 600 view gives cx 200, cy 288, r 100.
        float cx = width * 0.5f;
        float cy = height * 0.48f;
        float r = Math.min(width, height) * 0.25f;
        // time cycles from 0 to 1 every 3.6 s, and wave turns it into a value from -1 to 1 that
        // drives glow drift and the glyph's slight bobbing.
        float time = (System.currentTimeMillis() % 3600L) / 3600f;
        float wave = (float) Math.sin(time * Math.PI * 2f);

        // The magenta and cyan glows drift horizontally in opposite directions, and the white glow
        // stays fixed behind the glyph centre.
        drawLight(canvas, magentaLight, cx - r * 0.58f + wave * r * 0.10f, cy - r * 0.24f, r * 1.40f);
        drawLight(canvas, cyanLight, cx + r * 0.62f - wave * r * 0.12f, cy - r * 0.20f, r * 1.46f);
        drawLight(canvas, greenLight, cx + wave * r * 0.12f, cy + r * 0.72f, r * 1.24f);
        drawLight(canvas, whiteLight, cx, cy, r * 1.06f);

        paint.setShader(null);
        paint.setColor(Color.rgb(248, 252, 255));
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        // Floor and ceil bracket the fractional step: 2.3 gives from 2, to 3, progress 0.3, while
        // exactly 2.0 gives equal values and the static icon. Morphs exist only in the forward
        // direction, so a downward move, for example 3 to 2, plays the 2-to-3 morph in reverse as
        // progress falls.
        int fromStep = Math.max(0, Math.min(4, (int) Math.floor(visualStep)));
        int toStep = Math.max(0, Math.min(4, (int) Math.ceil(visualStep)));
        if (toStep > fromStep) {
            float progress = visualStep - fromStep;
            if (fromStep == 0 && toStep == 1) {
                drawCircleToPerson(canvas, cx, cy, r, wave, progress);
            } else {
                drawStepMorph(canvas, cx, cy, r, wave, fromStep, toStep, progress);
            }
        } else {
            drawStepIcon(canvas, cx, cy, r, wave, fromStep, 255, 1f);
        }

        // Keeps a redraw loop of roughly 60 frames a second so the wave-driven glows animate
        // continuously.
        postInvalidateDelayed(16L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // end() jumps the animator to its final value, which the update listener copies into
        // visualStep, so a reattached view shows the target step rather than a frozen mid-morph.
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }

    private void drawCircleToPerson(
            Canvas canvas,
            float cx,
            float cy,
            float r,
            float wave,
            float progress
    ) {
        // The body reshapes between progress 0.08 and 0.92, and splitting happens from 0.42 to 1.
        // For example, progress 0.5 maps to (0.42 / 0.84) = 0.5 before easing.
        float bodyProgress = smoother(clamp01((progress - 0.08f) / 0.84f));
        float splitProgress = smoother(clamp01((progress - 0.42f) / 0.58f));
        // A sine bulge that is zero at both ends and peaks near mid-progress. It is damped by up
        // to 38% as splitting advances, making the shape swell like liquid while it changes.
        float liquid = (float) Math.sin(progress * Math.PI) * (1f - splitProgress * 0.38f);

        // At bodyProgress 0 the rect is the square around a radius-r circle, and its corner radius
        // is r, so it draws the full step-0 circle. At 1 it matches drawPerson's body exactly.
        float bodyLeft = lerp(cx - r, cx - r * 0.70f, bodyProgress) - liquid * r * 0.06f;
        float bodyTop = lerp(cy - r, cy + r * 0.08f, bodyProgress) + liquid * r * 0.10f;
        float bodyRight = lerp(cx + r, cx + r * 0.70f, bodyProgress) + liquid * r * 0.06f;
        float bodyBottom = lerp(cy + r, cy + r * 0.82f + wave * r * 0.03f, bodyProgress) - liquid * r * 0.05f;
        float bodyRadius = lerp(r, r * 0.42f, bodyProgress);
        rect.set(bodyLeft, bodyTop, bodyRight, bodyBottom);
        canvas.drawRoundRect(rect, bodyRadius, bodyRadius, paint);

        // The head appears only after progress 0.52. It fades in while rising from the centre and
        // shrinking from 0.50r to 0.34r, ending at drawPerson's head position and size.
        float headAlpha = clamp01((progress - 0.52f) / 0.48f);
        float headProgress = smoother(headAlpha);
        float headCenterY = lerp(cy + r * 0.02f, cy - r * 0.30f, headProgress);
        float headRadius = lerp(r * 0.50f, r * 0.34f, headProgress);
        paint.setAlpha(Math.round(255f * headAlpha));
        canvas.drawCircle(cx, headCenterY, headRadius, paint);
        paint.setAlpha(255);
    }

    /**
     * Settled step-1 glyph: a head circle above a rounded body whose bottom edge bobs with wave.
     */
    private void drawPerson(Canvas canvas, float cx, float cy, float r, float wave) {
        canvas.drawCircle(cx, cy - r * 0.30f, r * 0.34f, paint);
        rect.set(cx - r * 0.70f, cy + r * 0.08f, cx + r * 0.70f, cy + r * 0.82f + wave * r * 0.03f);
        canvas.drawRoundRect(rect, r * 0.42f, r * 0.42f, paint);
    }

    private void drawStepMorph(
            Canvas canvas,
            float cx,
            float cy,
            float r,
            float wave,
            int fromStep,
            int toStep,
            float progress
    ) {
        // Only the forward adjacent pairs 1-2, 2-3 and 3-4 have morphs here; the 0-to-1 morph is
        // chosen in onDraw. Any other pair draws the destination icon.
        if (fromStep == 1 && toStep == 2) {
            drawPersonToLock(canvas, cx, cy, r, wave, progress);
            return;
        }
        if (fromStep == 2 && toStep == 3) {
            drawLockToShortcut(canvas, cx, cy, r, progress);
            return;
        }
        if (fromStep == 3 && toStep == 4) {
            drawShortcutToCheck(canvas, cx, cy, r, wave, progress);
            return;
        }
        drawStepIcon(canvas, cx, cy, r, wave, toStep, 255, 1f);
    }

    private void drawStepIcon(
            Canvas canvas,
            float cx,
            float cy,
            float r,
            float wave,
            int step,
            int alpha,
            float scale
    ) {
        // Drawing into an offscreen layer applies alpha to the glyph as a whole, so overlapping
        // parts do not darken where they cross. The 2.2r margin covers every shape drawn around
        // the centre.
        int layer = canvas.saveLayerAlpha(
                cx - r * 2.2f,
                cy - r * 2.2f,
                cx + r * 2.2f,
                cy + r * 2.2f,
                alpha
        );
        // Scales around the glyph centre so a shrunken icon stays centred.
        canvas.scale(scale, scale, cx, cy);
        paint.setShader(null);
        paint.setColor(Color.rgb(248, 252, 255));
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        if (step <= 0) {
            canvas.drawCircle(cx, cy, r * (1f + wave * 0.015f), paint);
        } else if (step == 1) {
            drawPerson(canvas, cx, cy, r, wave);
        } else if (step == 2) {
            drawLock(canvas, cx, cy, r, wave);
        } else if (step == 3) {
            drawShortcut(canvas, cx, cy, r, wave);
        } else {
            drawCheck(canvas, cx, cy, r, wave);
        }
        // Restoring composites the layer and undoes the scale; the paint is reset afterwards for
        // the next caller.
        canvas.restoreToCount(layer);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawPersonToLock(
            Canvas canvas, float cx, float cy, float r, float wave, float progress
    ) {
        // The body rect eases from the person's torso into the lock body (0.72r half-width, corner
        // radius shrinking from 0.42r to 0.30r).
        float p = smoother(progress);
        paint.setStyle(Paint.Style.FILL);
        rect.set(
                lerp(cx - r * 0.70f, cx - r * 0.72f, p),
                lerp(cy + r * 0.08f, cy - r * 0.10f, p),
                lerp(cx + r * 0.70f, cx + r * 0.72f, p),
                lerp(cy + r * 0.82f + wave * r * 0.03f, cy + r * 0.80f, p)
        );
        float radius = lerp(r * 0.42f, r * 0.30f, p);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // At p = 0 the stroke width (0.68r) is twice the oval's half-width, and the sweep is a
        // full 360°, so the stroke draws as a solid disc centred where the head sits. It thins to
        // 0.16r and narrows to a 130° arc from 205° to 335°, which is drawLock's shackle over the
        // top.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(lerp(r * 0.68f, r * 0.16f, p));
        rect.set(
                lerp(cx - r * 0.34f, cx - r * 0.46f, p),
                lerp(cy - r * 0.64f, cy - r * 0.72f, p),
                lerp(cx + r * 0.34f, cx + r * 0.46f, p),
                lerp(cy + r * 0.04f, cy + r * 0.20f, p)
        );
        canvas.drawArc(rect, lerp(0f, 205f, p), lerp(360f, 130f, p), false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawLockToShortcut(Canvas canvas, float cx, float cy, float r, float progress) {
        // startX/startY and endX/endY are the tail dot and arrow tip of drawShortcut; every value
        // below eases toward those positions.
        float p = smoother(progress);
        float startX = cx - r * 0.58f;
        float startY = cy + r * 0.45f;
        float endX = cx + r * 0.52f;
        float endY = cy - r * 0.65f;
        float centerX = lerp(cx, (startX + endX) * 0.5f, p);
        float centerY = lerp(cy + r * 0.35f, (startY + endY) * 0.5f, p);
        // At p = 0 the capsule is exactly the lock body, 1.44r wide and 0.90r tall, centred at cy
        // + 0.35r. It becomes the arrow shaft, whose length is the tail-to-tip distance: dx =
        // 1.10r and dy = -1.10r give about 1.556r at -45°.
        float length = lerp(r * 1.44f, distance(startX, startY, endX, endY), p);
        drawRotatedCapsule(
                canvas,
                centerX,
                centerY,
                length,
                lerp(r * 0.90f, r * 0.18f, p),
                lerp(0f, -45f, p),
                lerp(r * 0.30f, r * 0.09f, p)
        );

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(lerp(r * 0.16f, r * 0.18f, p));
        // A three-point chevron, starting as a roof over the lock, that slides into the arrowhead
        // corner: a horizontal stroke to the tip and a vertical stroke down from it.
        path.reset();
        path.moveTo(lerp(cx - r * 0.46f, cx + r * 0.02f, p), lerp(cy - r * 0.20f, cy - r * 0.65f, p));
        path.lineTo(lerp(cx, endX, p), lerp(cy - r * 0.72f, endY, p));
        path.lineTo(lerp(cx + r * 0.46f, cx + r * 0.52f, p), lerp(cy - r * 0.20f, cy - r * 0.15f, p));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        // The tail dot grows from radius 0 to 0.18r as the arrow forms.
        canvas.drawCircle(startX, startY, r * 0.18f * p, paint);
    }

    private void drawShortcutToCheck(
            Canvas canvas, float cx, float cy, float r, float wave, float progress
    ) {
        float p = smoother(progress);
        float startX = cx - r * 0.58f;
        float startY = cy + r * 0.45f;
        float endX = cx + r * 0.52f;
        float endY = cy - r * 0.65f;
        float replaceX = cx + r * 0.02f;
        float replaceY = cy - r * 0.65f;
        float returnX = cx + r * 0.52f;
        float returnY = cy - r * 0.15f;
        float checkStartX = cx - r * 0.62f;
        float checkStartY = cy + r * 0.02f;
        float checkMidX = cx - r * 0.18f;
        float checkMidY = cy + r * 0.46f;
        float checkEndX = cx + r * 0.66f;
        float checkEndY = cy - r * 0.46f;

        // Each of the three strokes maps one arrow segment onto the check. The shaft becomes the
        // short leg, and the head's top bar becomes the long leg. The head's side bar collapses
        // onto the check's end point, where its round cap blends into the long leg.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(lerp(r * 0.18f, r * 0.20f, p));
        path.reset();
        path.moveTo(lerp(startX, checkStartX, p), lerp(startY, checkStartY, p));
        path.lineTo(lerp(endX, checkMidX, p), lerp(endY, checkMidY, p));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(lerp(replaceX, checkMidX, p), lerp(replaceY, checkMidY, p));
        path.lineTo(lerp(endX, checkEndX, p), lerp(endY, checkEndY, p));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(lerp(endX, checkEndX, p), lerp(endY, checkEndY, p));
        path.lineTo(lerp(returnX, checkEndX, p), lerp(returnY, checkEndY, p));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        // The tail dot shrinks to nothing as p reaches 1.
        canvas.drawCircle(startX, startY, r * (0.18f + wave * 0.01f) * (1f - p), paint);
    }

    private void drawRotatedCapsule(
            Canvas canvas,
            float cx,
            float cy,
            float length,
            float thickness,
            float degrees,
            float radius
    ) {
        // The rotation is about the capsule's own centre and is undone by restoreToCount, so later
        // drawing is not rotated.
        int save = canvas.save();
        canvas.rotate(degrees, cx, cy);
        rect.set(cx - length * 0.5f, cy - thickness * 0.5f, cx + length * 0.5f, cy + thickness * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Straight-line distance between two points, used to stretch the capsule to the arrow's full
     * length.
     */
    private float distance(float startX, float startY, float endX, float endY) {
        float dx = endX - startX;
        float dy = endY - startY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void drawLock(Canvas canvas, float cx, float cy, float r, float wave) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(r * 0.16f);
        // Shackle arc from 205° through the top to 335°, then the filled lock body that overlaps
        // the arc's lower ends.
        rect.set(cx - r * 0.46f, cy - r * 0.72f, cx + r * 0.46f, cy + r * 0.20f);
        canvas.drawArc(rect, 205f, 130f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        rect.set(cx - r * 0.72f, cy - r * 0.10f, cx + r * 0.72f, cy + r * 0.80f);
        canvas.drawRoundRect(rect, r * 0.30f, r * 0.30f, paint);
    }

    private void drawShortcut(Canvas canvas, float cx, float cy, float r, float wave) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(r * 0.18f);
        // One path holds two subpaths: the diagonal shaft, then a second moveTo for the
        // corner-shaped head at the tip.
        path.reset();
        path.moveTo(cx - r * 0.58f, cy + r * 0.45f);
        path.lineTo(cx + r * 0.52f, cy - r * 0.65f);
        path.moveTo(cx + r * 0.02f, cy - r * 0.65f);
        path.lineTo(cx + r * 0.52f, cy - r * 0.65f);
        path.lineTo(cx + r * 0.52f, cy - r * 0.15f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - r * 0.58f, cy + r * 0.45f, r * (0.18f + wave * 0.01f), paint);
    }

    private void drawCheck(Canvas canvas, float cx, float cy, float r, float wave) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(r * 0.20f);
        path.reset();
        path.moveTo(cx - r * 0.62f, cy + r * 0.02f);
        path.lineTo(cx - r * 0.18f, cy + r * 0.46f);
        path.lineTo(cx + r * 0.66f, cy - r * 0.46f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private static Paint lightPaint(int color, int alpha) {
        // The gradient runs over a unit circle at the origin: peak alpha at the centre, 38% of it
        // by radius 0.34, transparent at the rim. For alpha 166 the middle stop is round(63.08) =
        // 63.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setShader(new RadialGradient(
                0f,
                0f,
                1f,
                new int[]{
                        Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)),
                        Color.argb(Math.round(alpha * 0.38f), Color.red(color),
                                Color.green(color), Color.blue(color)),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.34f, 1f},
                Shader.TileMode.CLAMP
        ));
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private void drawLight(Canvas canvas, Paint light, float cx, float cy, float radius) {
        // Translating and scaling map the paint's unit circle to the requested centre and radius,
        // so one gradient serves any size. Restoring keeps the transform from leaking into later
        // drawing.
        int save = canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(radius, radius);
        canvas.drawCircle(0f, 0f, 1f, light);
        canvas.restoreToCount(save);
    }

    /**
     * Quintic ease 6x⁵ − 15x⁴ + 10x³, flat at both ends and clamped to 0..1. For example, 0.25
     * maps to about 0.104 and 0.5 maps to 0.5.
     */
    private float smoother(float value) {
        float x = clamp01(value);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    /**
     * Unclamped linear blend; callers pass progress already limited to 0..1.
     */
    private float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
