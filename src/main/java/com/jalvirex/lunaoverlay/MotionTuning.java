/*
 * Shared Bézier easing curves for standard, emphasized and exit motion, plus helpers that ask for
 * the display's highest-refresh-rate mode, either on an Activity's window or on LayoutParams for a
 * window managed through a WindowManager.
 */
package com.jalvirex.lunaoverlay;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

final class MotionTuning {
    static final TimeInterpolator STANDARD = new PathInterpolator(0.16f, 0.84f, 0.22f, 1f);
    static final TimeInterpolator EMPHASIZED = new PathInterpolator(0.18f, 0.88f, 0.22f, 1f);
    static final TimeInterpolator EXIT = new PathInterpolator(0.32f, 0f, 0.68f, 1f);

    private MotionTuning() {
    }

    static void preferHighRefreshRate(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        // Activity.getDisplay exists from API 30; older versions use the window manager's default
        // display.
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? activity.getDisplay()
            : activity.getWindowManager().getDefaultDisplay();
        applyBestMode(window.getAttributes(), display);
        // Changes to the attributes object take effect only once it is passed back to the window.
        window.setAttributes(window.getAttributes());
    }

    static void preferHighRefreshRate(WindowManager.LayoutParams params, WindowManager windowManager) {
        if (params == null || windowManager == null) return;
        // Only the params are changed; the caller must still apply them to the window.
        applyBestMode(params, windowManager.getDefaultDisplay());
    }

    // Picks the display mode with the highest refresh rate.
    private static void applyBestMode(WindowManager.LayoutParams params, Display display) {
        if (params == null || display == null) return;
        Display.Mode best = null;
        for (Display.Mode mode : display.getSupportedModes()) {
            // The strict comparison keeps the first mode among modes with equal rates.
            if (best == null || mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        }
        if (best == null) return;
        params.preferredDisplayModeId = best.getModeId();
        params.preferredRefreshRate = best.getRefreshRate();
    }
}
