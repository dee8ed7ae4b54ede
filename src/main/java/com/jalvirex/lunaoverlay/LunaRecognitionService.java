/*
 * Acts as a speech recognizer entry point that does no recognition: a start request launches the
 * overlay or activity, then reports ERROR_CLIENT so the requesting recognizer stops; cancel and
 * stop do nothing.
 */
package com.jalvirex.lunaoverlay;

import android.content.Intent;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

public final class LunaRecognitionService extends RecognitionService {
    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        LunaAssistantLauncher.startOverlayOrActivity(this);
        try {
            listener.error(SpeechRecognizer.ERROR_CLIENT);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
