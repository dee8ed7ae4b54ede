/*
 * Drives MainActivity the way a user would. Text is typed into fields found by their hint, buttons
 * are clicked by their label, and the results are checked. One test checks that saved account and
 * voice settings reach LunaVoiceClient and the overlay. One checks the order of the setup stage
 * messages, and one checks which permission request or screen each action opens. JUnit builds a
 * new instance for each test, so every test starts with its own freshly set-up activity.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import server.AssistantServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = launched.get();

    /**
     * Walks the view tree depth first and sets the text on every EditText whose hint matches, not
     * only the first. String.valueOf turns a missing hint into "null" instead of throwing.
     */
    private static void type(View root, String hint, String text) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) {
            ((EditText) root).setText(text);
        } else if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) type(((ViewGroup) root).getChildAt(index), hint, text);
        }
    }

    private View screen() {
        return main.getWindow().getDecorView();
    }

    private String stage() {
        // Pausing and resuming lets the activity run its resume work again before the stage line
        // is read. The stage line is the first TextView found depth first.
        launched.pause().resume();
        return ((TextView) Phone.find(screen(), TextView.class)).getText().toString();
    }

    @Test
    public void theSavedAccountAndVoiceAreWhatTheAssistantUses() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the server address.
        // The token must match the one typed below.
        HttpServer server = AssistantServerStub.start(0, "s3cret");
        try {
            type(screen(), "Server address", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            type(screen(), "Token", "s3cret");
            type(screen(), "Your name", "Ada");
            Phone.clickLabelled(main, "Save account");
            // Picks position 2 in the first Spinner found and turns on the first Switch found.
            // After saving, the client is expected to report the voice "sage" and the output
            // "earpiece".
            Phone.find(screen(), Spinner.class).setSelection(2);
            type(screen(), "Transcription language (blank: automatic)", "it");
            Phone.find(screen(), Switch.class).setChecked(true);
            Phone.clickLabelled(main, "Save voice settings");

            // A new client built from the activity reads back what was saved, which shows the
            // settings persisted.
            LunaVoiceClient client = new LunaVoiceClient(main);
            assertEquals("sage", client.voice());
            assertEquals("earpiece", client.audioOutput());
            assertEquals("it", client.transcriptionLanguage());

            Phone.clickLabelled(main, "Talk to Luna");
            LunaOverlayService overlay = Phone.openOverlay().get();
            Phone.say(overlay, "Hello from Ada");
            // Waiting for either IDLE or ERROR stops a failed request from running into the
            // 20-second timeout. The status text is checked afterward.
            Phone.tapOrbUntil(LunaOrbView.State.IDLE, LunaOrbView.State.ERROR);
            assertEquals("You said: Hello from Ada", Phone.status());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theSetupStageIsTheFirstUnmetCondition() {
        // Each step meets one more condition, and the message moves to the next unmet one in this
        // order: account, microphone, overlay permission, assistant role, ready.
        assertEquals("Save your account to begin.", stage());
        // A token alone is enough to pass the account stage. commit writes synchronously, so the
        // next stage() sees it.
        main.getSharedPreferences("luna_overlay", 0).edit().putString("token", "t").commit();
        assertEquals("Allow the microphone.", stage());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("Allow Luna over other apps.", stage());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("Make Luna your device assistant.", stage());
        shadowOf(main.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_ASSISTANT);
        assertEquals("Luna is ready.", stage());
        assertEquals(View.VISIBLE, Phone.find(screen(), LunaBrandOrbView.class).getVisibility());
        assertEquals(View.GONE, Phone.find(screen(), SetupMorphView.class).getVisibility());
    }

    @Test
    public void eachActionAsksForItsPermissionOrScreen() {
        Phone.clickLabelled(main, "Allow microphone");
        // One click asks for three permissions in a single request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        Phone.clickLabelled(main, "Allow overlay");
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The package URI makes the settings screen open on this app's own overlay permission.
        assertEquals("package:com.jalvirex.lunaoverlay", overlay.getDataString());

        Phone.clickLabelled(main, "Make Luna the assistant");
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        Phone.clickLabelled(main, "Talk to Luna");
        Phone.openOverlay();
        assertEquals(1, Phone.windows().size());
    }
}
