/*
 * Draws a recording level meter as 43 evenly spaced vertical bars with rounded caps, centred on
 * the view's middle line. Each pushLevel call shifts the rolling buffer one slot left and appends
 * a smoothed sample at the right, so the newest level appears on the right edge. setTranscribing
 * ignores the buffer, greys the bars and makes onDraw request a new frame each time, giving a sine
 * ripple until it is set back to false.
 */
package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;

final class RecordingWaveformView extends View {
    private static final int BAR_COUNT = 43;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BAR_COUNT];
    private boolean transcribing;

    RecordingWaveformView(Context context) {
        super(context);
        Arrays.fill(levels, 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    void pushLevel(float level) {
        System.arraycopy(levels, 1, levels, 0, levels.length - 1);
        float clamped = Math.max(0.06f, Math.min(1f, level));
        // Blends the new sample with the previous bar, 72/28, so spikes are softened: after a 0.08
        // bar, pushLevel(2.0) clamps to 1 and stores 0.08*0.28 + 0.72 = 0.7424.
        levels[levels.length - 1] = levels[levels.length - 2] * 0.28f + clamped * 0.72f;
        invalidate();
    }

    void setTranscribing(boolean value) {
        transcribing = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float gap = width / BAR_COUNT;
        float barWidth = Math.max(2f, gap * 0.44f);
        paint.setStrokeWidth(barWidth);
        paint.setColor(transcribing ? Color.rgb(132, 134, 142) : Color.rgb(218, 219, 224));

        float center = height / 2f;
        float maxHalf = height * 0.39f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < BAR_COUNT; i++) {
            float value = levels[i];
            if (transcribing) {
                // The ripple replaces the real levels with a value between 0.04 and 0.20, phase
                // shifted per bar and moving with time.
                value = 0.12f + ((float) Math.sin((time / 120.0) + i * 0.42) * 0.08f);
            }
            // A bar reaches 39% of the height above and below the centre, at least 8% of that and
            // at least 2 dp: at 100 px high, a quiet bar is 3.12 px per side.
            float half = Math.max(dp(2f), maxHalf * Math.max(0.08f, value));
            float x = (i + 0.5f) * gap;
            canvas.drawLine(x, center - half, x, center + half, paint);
        }
        if (transcribing) {
            postInvalidateOnAnimation();
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
