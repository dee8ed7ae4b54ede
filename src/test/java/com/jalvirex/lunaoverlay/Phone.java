/*
 * Test helpers that do, by hand, what Android would do between the app's components. A component
 * records its service starts, and deliver passes them in order to a single LunaOverlayService
 * controller. Windows are found through the shadow window manager, and the main looper is run
 * until a condition holds. Speech is simulated by writing text into the file the recorder is
 * writing. Everything works on Robolectric's one application and its queues. Because
 * startedServices drains the start queue, a later call returns only starts recorded since the last
 * one.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaRecorder;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What Android does between the app's components in a test: starts services, finds windows, waits. */
final class Phone {
    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) started.add(next);
        return started;
    }

    /** Delivers each start request for the overlay to one service instance, as Android does. */
    static ServiceController<LunaOverlayService> deliver(List<Intent> starts, ServiceController<LunaOverlayService> running) {
        // Start ids begin at 1 and count up, like the ids onStartCommand receives. Starting from a
        // running controller still restarts the count at 1.
        int id = 0;
        for (Intent started : starts) {
            // Any recorded start aimed at another service fails the test here.
            assertEquals(LunaOverlayService.class.getName(), started.getComponent().getClassName());
            // Passing a running controller reuses it; with null, the service is created once, on
            // the first intent.
            if (running == null) running = Robolectric.buildService(LunaOverlayService.class, started).create();
            running.withIntent(started).startCommand(0, ++id);
        }
        // Runs the main-thread work the starts posted, such as adding the window.
        idle();
        return running;
    }

    static ServiceController<LunaOverlayService> openOverlay() {
        return deliver(startedServices(), null);
    }

    /** The overlay windows on screen: those that hold Luna's orb. */
    static List<View> windows() {
        WindowManager manager = (WindowManager) app().getSystemService(WindowManager.class);
        List<View> overlays = new ArrayList<>();
        // Windows without an orb, such as dialogs, are left out.
        for (View window : ((ShadowWindowManagerImpl) shadowOf(manager)).getViews()) {
            if (find(window, LunaOrbView.class) != null) overlays.add(window);
        }
        return overlays;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each wait, so one that already holds returns at once.
        // Each 20 ms sleep lets background threads progress, and idle runs what they post. The
        // whole wait gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /** The stand-in microphone: what the user says lands, as text, in the file being recorded. */
    static void say(LunaOverlayService overlay, String words) throws Exception {
        // Reads the private field named "recorder", so renaming that field breaks every test that
        // speaks.
        java.lang.reflect.Field field = LunaOverlayService.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = Shadow.extract(field.get(overlay));
        // The recorder must be recording MPEG-4 with AAC. The words are then written as UTF-8 into
        // its output path and replace the file's contents.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        Files.write(Path.of(recorder.getOutputPath()), words.getBytes(StandardCharsets.UTF_8));
    }

    static LunaOrbView orb() {
        // Uses the first overlay window and throws if there is none.
        return find(windows().get(0), LunaOrbView.class);
    }

    static String status() {
        return find(windows().get(0), ShimmerTextView.class).getText().toString();
    }

    /** Taps the orb and waits until the overlay settles in one of the given states. */
    static void tapOrbUntil(LunaOrbView.State... states) throws InterruptedException {
        // The orb is taken before the click so that the wait keeps checking the same view.
        LunaOrbView orb = orb();
        orb.performClick();
        await(() -> List.of(states).contains(orb.getState()));
    }

    static void signIn(String server, String token) {
        // Writes to the same "luna_overlay" preferences that the tests read. commit is
        // synchronous, so the sign-in is in place before the next step.
        app().getSharedPreferences("luna_overlay", 0).edit().putString("server", server).putString("token", token).commit();
    }

    /** The views under root that show the given text. */
    static List<View> withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Uses Android's own text search under root, which is what clickLabelled relies on to find
        // buttons.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    static void clickLabelled(Activity activity, String label) {
        List<View> found = withText(activity.getWindow().getDecorView(), label);
        // Fails with the label as the message when nothing shows it, and clicks only the first
        // match. idle then runs what the click posted.
        assertTrue(label, !found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // A pre-order depth-first search: the root is checked first, and the first match wins. It
        // returns null when nothing under root matches.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                T found = find(((ViewGroup) root).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
