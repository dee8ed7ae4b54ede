/*
 * Gives the system a new LunaVoiceSession for each session request; the args bundle is not passed
 * to the session.
 */
package com.jalvirex.lunaoverlay;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

public final class LunaVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new LunaVoiceSession(this);
    }
}
