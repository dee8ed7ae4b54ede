package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Entry point shared by the tile, the assistant services and the recognizer. Starting the overlay
 * again while it is shown adds no second window.
 */
final class LunaAssistantLauncher {
    private LunaAssistantLauncher() {
    }

    static void startOverlay(Context context) {
        context.startService(new Intent(context, LunaOverlayService.class));
    }

    /**
     * Without the overlay permission the app itself opens, where the permission can be granted.
     */
    static void startOverlayOrActivity(Context context) {
        if (Settings.canDrawOverlays(context)) {
            startOverlay(context);
            return;
        }
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
