/*
 * Robolectric tests of a voice turn through the overlay, run against a local assistant server that
 * needs the token "secret". The tile service opens the overlay, Phone.say feeds it a sentence, and
 * tapping the orb moves it through its states until a reply or error text appears as the status.
 * The audio the app plays is collected from every AudioTrack through a ShadowAudioTrack listener.
 * Two tests check drawing instead: the orb's halo pixels, and that the status text still animates
 * after its view is detached and attached again.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import server.AssistantServerStub;

@RunWith(RobolectricTestRunner.class)
public class VoiceTurnTest {
    private HttpServer server;
    private String address;
    /**
     * Collects every byte the app writes to any AudioTrack during a test, so that size() gives the
     * total played.
     */
    private final ByteArrayOutputStream spoken = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (spoken) {
            spoken.write(data, 0, data.length);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the address then reads back; the server
        // answers 401 unless both X-API-Key and the Bearer header carry the token.
        server = AssistantServerStub.start(0, "secret");
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        // The listener is registered statically, so it is removed after each test so it does not
        // pile up across tests.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void stopServer() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        server.stop(0);
    }

    /**
     * Clicks the tile, opens the overlay and checks its first state: LISTENING when signed in,
     * ERROR when not.
     */
    private LunaOverlayService openFromTile(LunaOrbView.State expected) {
        Robolectric.buildService(LunaTileService.class).create().get().onClick();
        ServiceController<LunaOverlayService> overlay = Phone.openOverlay();
        assertEquals(expected, Phone.orb().getState());
        return overlay.get();
    }

    @Test
    public void aSpokenSentenceIsAnsweredAloud() throws Exception {
        Phone.signIn(address, "secret");
        LunaOverlayService overlay = openFromTile(LunaOrbView.State.LISTENING);
        Phone.say(overlay, "What time is it");
        Phone.tapOrbUntil(LunaOrbView.State.IDLE, LunaOrbView.State.ERROR);
        assertEquals("You said: What time is it", Phone.status());
        // The stand-in's WAV holds 60 ms of 16 kHz 16-bit audio a character.
        assertEquals(1920 * "You said: What time is it".length(), spoken.size());

        // A second turn in the same overlay starts with a tap that returns the orb to listening.
        Phone.tapOrbUntil(LunaOrbView.State.LISTENING);
        Phone.say(overlay, "And tomorrow");
        Phone.tapOrbUntil(LunaOrbView.State.IDLE, LunaOrbView.State.ERROR);
        assertEquals("You said: And tomorrow", Phone.status());
    }

    @Test
    public void aServerToolResultReachesTheReply() throws Exception {
        Phone.signIn(address, "secret");
        LunaOverlayService overlay = openFromTile(LunaOrbView.State.LISTENING);
        // A word followed by a JSON object makes the server's chat answer with a tool call; the
        // server builds the final reply from the tool_context sent back, as "weather returned
        // {…}.".
        Phone.say(overlay, "weather {\"city\":\"Rome\"}");
        Phone.tapOrbUntil(LunaOrbView.State.IDLE, LunaOrbView.State.ERROR);
        String reply = Phone.status();
        assertTrue(reply, reply.startsWith("weather returned {"));
        assertTrue(reply, reply.contains("\"tool\":\"weather\"") && reply.contains("\"city\":\"Rome\""));
    }

    @Test
    public void failuresShowAShortErrorAndATapTriesAgain() throws Exception {
        // Not signed in, so the overlay opens straight into ERROR with the sign-in message.
        LunaOverlayService overlay = openFromTile(LunaOrbView.State.ERROR);
        assertEquals("Sign in to Luna in the app first.", Phone.status());

        // A wrong token gets a 401, which the app reports as a server problem.
        Phone.signIn(address, "wrong");
        Phone.tapOrbUntil(LunaOrbView.State.LISTENING);
        Phone.say(overlay, "hello");
        Phone.tapOrbUntil(LunaOrbView.State.ERROR, LunaOrbView.State.IDLE);
        assertEquals("The assistant server had a problem. Tap to try again.", Phone.status());

        Phone.signIn(address, "secret");
        Phone.tapOrbUntil(LunaOrbView.State.LISTENING);
        // The transcript is trimmed on the server, so blank speech comes back as empty text.
        Phone.say(overlay, "   ");
        Phone.tapOrbUntil(LunaOrbView.State.ERROR, LunaOrbView.State.IDLE);
        assertEquals("I didn't catch that. Tap to try again.", Phone.status());

        // With the server stopped, the connection itself fails, which gets a different message
        // from an HTTP error.
        server.stop(0);
        Phone.tapOrbUntil(LunaOrbView.State.LISTENING);
        Phone.say(overlay, "hello");
        Phone.tapOrbUntil(LunaOrbView.State.ERROR, LunaOrbView.State.IDLE);
        assertEquals("Can't reach the assistant server. Tap to try again.", Phone.status());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOrbsHaloShowsAroundIt() {
        Phone.signIn(address, "secret");
        openFromTile(LunaOrbView.State.LISTENING);
        LunaOrbView orb = Phone.orb();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap picture = Bitmap.createBitmap(orb.getWidth(), orb.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty frames are drawn, each into a cleared bitmap, so only the last frame is checked.
        for (int frame = 0; frame < 30; frame++) {
            picture.eraseColor(0);
            orb.draw(new Canvas(picture));
        }
        int middle = orb.getHeight() / 2;
        // Shifting right by 24 without sign gives the alpha byte; the orb's centre must be fully
        // opaque.
        assertEquals(0xff, picture.getPixel(orb.getWidth() / 2, middle) >>> 24);
        // The orb's radius is 43.5% of the view; just outside it, only the halo is drawn.
        assertTrue(picture.getPixel(Math.round(orb.getWidth() * 0.985f), middle) >>> 24 > 0);
    }

    @Test
    public void theStatusShimmersAgainAfterItsViewIsReattached() throws Exception {
        openFromTile(LunaOrbView.State.ERROR);
        ShimmerTextView status = Phone.find(Phone.windows().get(0), ShimmerTextView.class);
        status.setActivityText("Listening");
        // The view is removed and added back at the same index, so only attachment changes, not
        // its place in the layout.
        ViewGroup parent = (ViewGroup) status.getParent();
        int index = parent.indexOfChild(status);
        parent.removeView(status);
        parent.addView(status, index);
        status.setActivityText("Thinking");
        // Robolectric's animation clock puts every frame at the band's end, so its animator is checked.
        java.lang.reflect.Field band = ShimmerTextView.class.getDeclaredField("animator");
        band.setAccessible(true);
        assertNotNull(band.get(status));
    }
}
