/*
 * A system assistant service that starts the Luna overlay from three entry points: when a session
 * is about to show, when the assistant is invoked from the lock screen, and when showing the
 * session fails, so the overlay opens even if the system session does not appear.
 */
package com.jalvirex.lunaoverlay;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;
import android.util.Log;

public final class LunaVoiceInteractionService extends VoiceInteractionService {
    private static final String TAG = "LunaVoiceService";

    @Override
    public void onPrepareToShowSession(Bundle args, int flags) {
        super.onPrepareToShowSession(args, flags);
        Log.i(TAG, "Assistant session requested");
        LunaAssistantLauncher.startOverlay(this);
    }

    @Override
    public void onLaunchVoiceAssistFromKeyguard() {
        super.onLaunchVoiceAssistFromKeyguard();
        Log.i(TAG, "Assistant requested from keyguard");
        LunaAssistantLauncher.startOverlay(this);
    }

    @Override
    public void onShowSessionFailed(Bundle args) {
        super.onShowSessionFailed(args);
        Log.w(TAG, "Assistant session failed, starting overlay directly");
        LunaAssistantLauncher.startOverlay(this);
    }
}
