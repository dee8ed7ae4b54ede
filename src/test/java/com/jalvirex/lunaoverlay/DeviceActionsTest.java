/*
 * Robolectric tests that drive AndroidDeviceToolExecutor.execute with JSON arguments and check the
 * effect on shadowed system services or on the next activity started from the context Phone.app()
 * returns. run first asserts that the executor claims the name, so an unknown tool fails with that
 * name as the message, and opened takes the next started intent and requires
 * FLAG_ACTIVITY_NEW_TASK on it. Each test covers a group of tools, including the error results for
 * missing or unknown input.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Each device action as the overlay runs it: AndroidDeviceToolExecutor.execute(name, arguments). */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    private AndroidDeviceToolExecutor executor;

    @Before
    public void setUp() {
        // A fresh executor per test keeps state from leaking between tests.
        executor = new AndroidDeviceToolExecutor(Phone.app());
    }

    private JSONObject run(String name, String arguments) throws Exception {
        assertTrue(name, executor.handles(name));
        return executor.execute(name, new JSONObject(arguments));
    }

    private Intent opened() {
        // getNextStartedActivity consumes the intent, so successive calls check successive
        // launches in order.
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void flashlightVolumeAndBrightness() throws Exception {
        CameraManager cameras = Phone.app().getSystemService(CameraManager.class);
        // The torch can only be switched once a camera with id "0" is registered with the shadow.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(run("luna_flashlight", "{\"state\":\"on\"}").getBoolean("ok"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        run("luna_flashlight", "{\"state\":\"off\"}");
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        AudioManager audio = Phone.app().getSystemService(AudioManager.class);
        run("luna_set_volume", "{\"percent\":50}");
        // The expected volume is half the stream maximum, rounded; a maximum of 15 would give
        // round(7.5) = 8.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        AppOpsManager appOps = Phone.app().getSystemService(AppOpsManager.class);
        String self = Phone.app().getPackageName();
        // With the write-settings app-op denied, the executor refuses and opens the system page
        // where it can be granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), self, AppOpsManager.MODE_ERRORED);
        JSONObject refused = run("luna_set_brightness", "{\"percent\":40}");
        assertEquals("write_settings_permission_required", refused.getString("error"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), self, AppOpsManager.MODE_ALLOWED);
        assertTrue(run("luna_set_brightness", "{\"percent\":40}").getBoolean("ok"));
        // 40 percent of the 0..255 brightness range: 255 × 0.4 = 102.
        assertEquals(102, Settings.System.getInt(Phone.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void timerAndAlarms() throws Exception {
        run("luna_set_timer", "{\"seconds\":90,\"label\":\"Tea\"}");
        Intent timer = opened();
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(90, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertEquals("Tea", timer.getStringExtra(AlarmClock.EXTRA_MESSAGE));

        run("luna_set_alarm", "{\"hour\":7,\"minute\":30}");
        Intent alarm = opened();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // An alarm without an hour is rejected rather than launched.
        assertEquals("alarm_time_missing", run("luna_set_alarm", "{\"minute\":30}").getString("error"));
    }

    @Test
    public void appsSettingsLinksAndMaps() throws Exception {
        // Installs a fake package labelled "Notes" with a launcher activity, so the lookup by
        // "notes" matches regardless of case.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(Phone.app().getPackageManager()).installPackage(notes);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = notes.packageName;
        launcher.activityInfo.name = "org.example.notes.Main";
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(notes.packageName), launcher);
        assertEquals(notes.packageName, run("luna_open_app", "{\"app\":\"notes\"}").getString("package"));
        assertEquals(notes.packageName, opened().getComponent().getPackageName());
        assertEquals("app_not_found", run("luna_open_app", "{\"app\":\"Nowhere\"}").getString("error"));

        run("luna_open_settings", "{\"section\":\"wifi\"}");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened().getAction());
        run("luna_open_url", "{\"url\":\"example.org/news\"}");
        assertEquals("https://example.org/news", opened().getDataString());
        run("luna_start_navigation", "{\"destination\":\"Colosseum\"}");
        assertEquals("geo:0,0?q=Colosseum", opened().getDataString());
    }

    @Test
    public void cameraMusicAndMediaKeys() throws Exception {
        run("luna_take_photo", "{}");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, opened().getAction());
        run("luna_play_music", "{\"query\":\"Blue Monday\"}");
        // The query is percent-encoded, so the space becomes %20.
        assertEquals("spotify:search:Blue%20Monday", opened().getDataString());
        // Media control reports the action it performed back in its result.
        assertEquals("next", run("luna_media_control", "{\"action\":\"next\"}").getString("action"));
    }

    @Test
    public void messagesShareAndClipboard() throws Exception {
        // Contacts must be readable before contact names can be resolved.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.install("Anna Rossi", "+39 555 0101", "Joanne Smith", "+1 555 0199");
        run("luna_send_sms", "{\"contact\":\"anna\",\"message\":\"On my way\"}");
        Intent sms = opened();
        // "anna" matches "Anna Rossi", and the number is percent-encoded in the smsto URI: +
        // becomes %2B and each space %20.
        assertEquals("smsto:%2B39%20555%200101", sms.getDataString());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        assertEquals("contact_not_found", run("luna_send_sms", "{\"contact\":\"Zed\"}").getString("error"));

        run("luna_send_whatsapp", "{\"phone\":\"+1 (555) 010-2000\",\"message\":\"hi\"}");
        Intent whatsapp = opened();
        // Only the digits of the number are kept: "+1 (555) 010-2000" becomes 15550102000.
        assertEquals("https://wa.me/15550102000?text=hi", whatsapp.getDataString());
        assertEquals("com.whatsapp", whatsapp.getPackage());

        run("luna_send_email", "{\"email\":\"ann@example.org\",\"subject\":\"Plans\",\"message\":\"Friday?\"}");
        Intent email = opened();
        // The @ of the address is encoded as %40 in the mailto URI.
        assertEquals("mailto:ann%40example.org", email.getDataString());
        assertEquals("Plans", email.getStringExtra(Intent.EXTRA_SUBJECT));

        run("luna_share_text", "{\"text\":\"Shared words\"}");
        Intent chooser = opened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps the text intent in a chooser, so the text sits on the inner intent.
        assertEquals("Shared words", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        run("luna_set_clipboard", "{\"text\":\"copied\"}");
        ClipboardManager clipboard = Phone.app().getSystemService(ClipboardManager.class);
        // The clipboard text is written straight into the primary clip, with no activity started.
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
