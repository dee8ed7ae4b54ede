/*
 * A voice interaction session that shows nothing of its own and hands off to the overlay. Its
 * content view is a transparent frame at 1% alpha, and each show, assist and screenshot callback,
 * plus a post 10 ms after the view is created, calls launchLuna, which starts the overlay and
 * hides the session. One invocation can therefore request the overlay several times.
 */
package com.jalvirex.lunaoverlay;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public final class LunaVoiceSession extends VoiceInteractionSession {
    private static final String TAG = "LunaVoiceSession";

    public LunaVoiceSession(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setUiEnabled(true);
    }

    @Override
    public View onCreateContentView() {
        FrameLayout transparent = new FrameLayout(getContext());
        transparent.setBackgroundColor(Color.TRANSPARENT);
        transparent.setAlpha(0.01f);
        transparent.postDelayed(this::launchLuna, 10);
        return transparent;
    }

    @Override
    public void onPrepareShow(Bundle args, int showFlags) {
        super.onPrepareShow(args, showFlags);
        Log.i(TAG, "Assistant session preparing");
        launchLuna();
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        Log.i(TAG, "Assistant session shown");
        launchLuna();
    }

    @Override
    public void onHandleAssist(Bundle data, AssistStructure structure, AssistContent content) {
        super.onHandleAssist(data, structure, content);
        launchLuna();
    }

    @Override
    public void onHandleScreenshot(Bitmap screenshot) {
        super.onHandleScreenshot(screenshot);
        launchLuna();
    }

    private void launchLuna() {
        LunaAssistantLauncher.startOverlay(getContext());
        // Hiding right after the start leaves only the overlay visible; the session's own window
        // stays empty.
        hide();
    }
}
