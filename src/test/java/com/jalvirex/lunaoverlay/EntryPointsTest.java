/*
 * Checks that each way into the app, namely the quick settings tile, the device assistant service,
 * its voice session and the speech recognizer, ends with the overlay service started, and that the
 * overlay can be closed again. Each entry point only records service starts. The Phone helpers
 * then take those recorded intents and deliver them to one LunaOverlayService. A window counts as
 * shown only when it holds the orb, so the window counts below are overlay windows only.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;
import android.view.View;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVoiceInteractionSession;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    @Test
    public void tileReadsLunaAndATapOpensTheOverlay() {
        LunaTileService tile = Robolectric.buildService(LunaTileService.class).create().get();
        // The label and state are read after onStartListening, which is where a tile is expected
        // to be up to date.
        tile.onStartListening();
        assertEquals("Luna", tile.getQsTile().getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // The click only records a start request. openOverlay then delivers it, and afterward the
        // tile is still inactive, so a tap does not toggle the tile.
        tile.onClick();
        Phone.openOverlay();
        assertEquals(1, Phone.windows().size());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void aTapOutsideTheOrbOrBackClosesTheOverlay() {
        // Runs twice, once for each way of closing: pass 0 taps the window and pass 1 presses
        // back. Each pass opens a new overlay, so the first pass must leave no window behind for
        // get(0) to find.
        for (int close = 0; close < 2; close++) {
            LunaAssistantLauncher.startOverlay(Phone.app());
            LunaOverlayService overlay = Phone.openOverlay().get();
            View window = Phone.windows().get(0);
            if (close == 0) {
                window.performClick();
            } else {
                // A full back press, down then up, sent the way a hardware key arrives.
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            assertTrue(Phone.windows().isEmpty());
            // The service must stop itself, not just remove its window.
            assertTrue(shadowOf(overlay).isStoppedBySelf());
        }
    }

    @Test
    public void eachDeviceAssistantCallbackStartsTheOverlayAndOneWindowShows() {
        LunaVoiceInteractionService assistant = Robolectric.buildService(LunaVoiceInteractionService.class).create().get();
        // The three callbacks each record one start. deliver sends all three to a single service
        // instance, and only one window may result, so repeated starts must not stack windows.
        assistant.onPrepareToShowSession(new Bundle(), 0);
        assistant.onLaunchVoiceAssistFromKeyguard();
        assistant.onShowSessionFailed(new Bundle());
        List<Intent> starts = Phone.startedServices();
        assertEquals(3, starts.size());
        Phone.deliver(starts, null);
        assertEquals(1, Phone.windows().size());
    }

    @Test
    public void sessionCallbacksOpenTheOverlayAndHideTheSession() {
        VoiceInteractionSession session = Robolectric.buildService(LunaVoiceSessionService.class).create().get()
                .onNewSession(new Bundle());
        assertTrue(session instanceof LunaVoiceSession);
        // The session is created through its shadow so that show can run as it would under the
        // system; idle then runs the work that show posted.
        ShadowVoiceInteractionSession shadow = Shadow.extract(session);
        shadow.create();
        session.show(new Bundle(), 0);
        Phone.idle();
        session.onHandleAssist(new Bundle(), null, null);
        assertFalse(shadow.isWindowShowing());
        List<Intent> starts = Phone.startedServices();
        // The session's callbacks may each request a start, so only a lower bound is checked.
        // Delivering all of them must still give exactly one window.
        assertTrue(starts.size() >= 3);
        Phone.deliver(starts, null);
        assertEquals(1, Phone.windows().size());
    }

    @Test
    public void recognizerRequestOpensTheOverlayOrTheAppAndReportsAClientError() throws Exception {
        LunaRecognitionService recognizer = Robolectric.buildService(LunaRecognitionService.class).create().get();
        List<Integer> errors = new ArrayList<>();
        // With overlay permission the request opens the overlay.
        ShadowSettings.setCanDrawOverlays(true);
        listen(recognizer, errors);
        Phone.openOverlay();
        assertEquals(1, Phone.windows().size());

        // Without overlay permission, MainActivity is opened instead. It must carry
        // FLAG_ACTIVITY_NEW_TASK because it is started from a service context, and no overlay
        // start is recorded. Both branches report ERROR_CLIENT to the listener.
        ShadowSettings.setCanDrawOverlays(false);
        listen(recognizer, errors);
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(Phone.startedServices().isEmpty());
        assertEquals(List.of(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_CLIENT), errors);
    }

    /** Calls onStartListening with the callback that Android builds for a client's listener. */
    private static void listen(LunaRecognitionService recognizer, List<Integer> errors) throws Exception {
        // The proxy answers every listener method with null and keeps only the codes passed to
        // onError.
        IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(
                IRecognitionListener.class.getClassLoader(), new Class<?>[]{IRecognitionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onError")) errors.add((Integer) args[0]);
                    return null;
                });
        // RecognitionService.Callback has no public constructor, so it is built by reflection. The
        // AttributionSource argument is passed as null.
        Constructor<RecognitionService.Callback> callback = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, android.content.AttributionSource.class);
        callback.setAccessible(true);
        recognizer.onStartListening(new Intent(), callback.newInstance(recognizer, listener, null));
    }
}
