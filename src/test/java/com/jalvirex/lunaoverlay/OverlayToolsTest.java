/*
 * Runs tool calls that a reply asks for, through the overlay, against a local AssistantServerStub.
 * Before each test, the server starts on a free port and its address and token are stored as the
 * sign-in. Contacts permission is granted, a one-entry phone book is installed, and the tile is
 * tapped so the overlay opens. Each request is spoken as text made of a tool name followed by JSON
 * arguments. ask() then taps the orb through the states that a request and an optional
 * confirmation pass through. The screen-sharing tests instead go through MainActivity's result
 * handling and ScreenCaptureService.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import server.AssistantServerStub;

/** Tool calls that the reply asks for, run by the overlay against the assistant server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OverlayToolsTest {
    private HttpServer server;
    private LunaOverlayService overlay;

    @Before
    public void open() throws Exception {
        // The token here must match the one passed to signIn.
        server = AssistantServerStub.start(0, "secret");
        Phone.signIn("http://127.0.0.1:" + server.getAddress().getPort(), "secret");
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.install("Anna Rossi", "+39 555 0101");
        // The tile click only records the start; openOverlay delivers it and returns the running
        // service.
        Robolectric.buildService(LunaTileService.class).create().get().onClick();
        overlay = Phone.openOverlay().get();
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, with no delay.
        server.stop(0);
    }

    /** Says a request, then answers Luna's question aloud; returns Luna's final reply. */
    private String ask(String request, String answer) throws Exception {
        // The request is written into the recording that is in progress. Phone.say requires the
        // recorder to be recording, which is why each ask ends back in LISTENING.
        Phone.say(overlay, request);
        // A non-null answer means a confirmation question is expected. The overlay must be
        // listening again with that question shown before the answer is said.
        if (answer != null) {
            Phone.tapOrbUntil(LunaOrbView.State.LISTENING);
            assertEquals("Should I call Anna Rossi?", Phone.status());
            Phone.say(overlay, answer);
        }
        Phone.tapOrbUntil(LunaOrbView.State.IDLE, LunaOrbView.State.ERROR);
        String reply = Phone.status();
        // Returns the overlay to listening so that the next ask can say something.
        Phone.tapOrbUntil(LunaOrbView.State.LISTENING);
        return reply;
    }

    @Test
    public void aDeviceToolRunsOnThePhone() throws Exception {
        CameraManager cameras = Phone.app().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The reply must report that the light is enabled, and the shadow camera must really have
        // torch mode on for camera "0".
        String reply = ask("luna_flashlight {\"state\":\"on\"}", null);
        assertTrue(reply, reply.contains("\"enabled\":true"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void aCallIsPlacedOnlyAfterASpokenYes() throws Exception {
        // The order matters. "No" gives call_not_confirmed and starts nothing. "Yes" without
        // CALL_PHONE starts ACTION_DIAL. After CALL_PHONE is granted, "yes" starts ACTION_CALL. A
        // name not in the phone book gives contact_not_found and asks no question.
        String refused = ask("luna_call_contact {\"contact\":\"anna\"}", "No, not now");
        assertTrue(refused, refused.contains("call_not_confirmed"));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        ask("luna_call_contact {\"contact\":\"anna\"}", "Yes please");
        Intent dial = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is URI-encoded in the data: "+" becomes %2B and each space becomes %20.
        assertEquals("tel:%2B39%20555%200101", dial.getDataString());

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ask("luna_phone_call {\"name\":\"Anna\"}", "yes");
        assertEquals(Intent.ACTION_CALL, shadowOf(Phone.app()).getNextStartedActivity().getAction());

        String unknown = ask("luna_call_contact {\"contact\":\"Zed\"}", null);
        assertTrue(unknown, unknown.contains("contact_not_found"));
    }

    @Test
    public void theScreenToolAsksForScreenSharingBeforeItIsGranted() throws Exception {
        // No screen sharing has been granted in this test, so the tool reports the error without
        // capturing.
        String reply = ask("luna_read_screen {}", null);
        assertTrue(reply, reply.contains("screen_permission_required"));
    }

    @Test
    public void screenSharingRunsAsAForegroundServiceUntilItsStopAction() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.clickLabelled(main, "Share screen");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK to the activity makes it record a start of the capture service,
        // which carries ACTION_SCREEN_RESULT and the resultCode extra.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent("granted"));
        Intent start = Phone.startedServices().get(0);
        assertEquals(ScreenCaptureService.ACTION_SCREEN_RESULT, start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0));

        // Flags 0 and start id 1. The service then goes to the foreground with a notification.
        ServiceController<ScreenCaptureService> capture = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(capture.get()).getLastForegroundNotification();
        // The first action of the notification wraps the intent that stops sharing.
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(ScreenCaptureService.ACTION_STOP, stop.getAction());
        capture.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(capture.get()).isStoppedBySelf());
        // After the stop, a capture reports screen_permission_required again, so the share has
        // ended.
        assertEquals("screen_permission_required",
                new org.json.JSONObject(ScreenCaptureSession.captureJson(Phone.app())).getString("error"));
    }

    @Test
    public void sharingTheScreenAgainKeepsTheNewShare() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // stops[i] counts the stop calls on the projection returned by grant i.
        int[] stops = new int[2];
        ServiceController<ScreenCaptureService> capture = null;
        for (int grant = 0; grant < 2; grant++) {
            Phone.clickLabelled(main, "Share screen");
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, systemProjection(stops, grant));
            Intent start = Phone.startedServices().get(0);
            // Built only once, so both grants reach the same service instance, as they would on a
            // device.
            if (capture == null) capture = Robolectric.buildService(ScreenCaptureService.class, start).create();
            capture.withIntent(start).startCommand(0, grant + 1);
            Phone.idle();
        }
        // The second share stops the first projection exactly once, leaves the new one running,
        // and the session stays ready.
        assertEquals(1, stops[0]);
        assertEquals(0, stops[1]);
        assertTrue(ScreenCaptureSession.isReady());
        capture.destroy();
    }

    /** What the system returns when the user allows sharing: a projection that tells its callbacks when it is stopped. */
    private static Intent systemProjection(int[] stops, int index) {
        // A one-element array so the lambda can keep the callback registered by start.
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // The callback registered at start is stored so that stop can notify it, as
                    // the system does.
                    if (method.getName().equals("start")) callback[0] = (IMediaProjectionCallback) args[0];
                    if (method.getName().equals("stop")) {
                        stops[index]++;
                        callback[0].onStop();
                    }
                    // asBinder returns the shared binder. Because attachInterface registers the
                    // proxy on that binder, reading it back from the extras gives the proxy
                    // itself.
                    return method.getName().equals("asBinder") ? binder : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
