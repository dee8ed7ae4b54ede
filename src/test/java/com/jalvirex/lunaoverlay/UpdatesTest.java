/*
 * Robolectric tests that drive MainActivity's update flow against a local HTTPS server whose
 * manifest offers one APK with a given version code and name. Each test calls serve before launch
 * so that the check made at launch finds the server. It then waits on the main looper, clicks
 * dialog buttons found by their text, and checks the intents started, the toasts and
 * AutoUpdateManager's pending install. AutoUpdateManager's static checking flag and FileProvider's
 * static cache outlive each test, so launch waits for the flag and stop clears the cache.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServerStub;

/** Updates against the update server's stand-in at https://updates.example on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Gives each test a fresh folder for the APK, which JUnit deletes after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by serve; tests that never call it leave it null, hence the check in stop.
     */
    private HttpsServer server;
    private Path apk;
    /**
     * The controller of the latest launch, kept so tests can pause and resume the activity or call
     * checkNow with it.
     */
    private ActivityController<MainActivity> launched;

    private void serve(int versionCode) throws Exception {
        // 19 characters repeated 4000 times make a 76,000-byte file; the server hashes and
        // measures it once, when it starts, for the manifest.
        apk = folder.newFile("luna.apk").toPath();
        Files.write(apk, "a new build of Luna".repeat(4000).getBytes());
        // The installed app reports version code 45, so 46 is offered and 45 is not; "1.19.0" is
        // the name the offer dialog quotes.
        server = UpdateServerStub.start(apk, versionCode, "1.19.0");
    }

    @After
    public void stop() throws Exception {
        // FileProvider keeps each authority's folders for the process; each test has folders of its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Stops at once, so the next test can bind the same address again.
        if (server != null) server.stop(0);
        // The installer guard clears itself 1.5 s after a launch; let that time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private MainActivity launch() throws Exception {
        checkFinished();
        // setup runs the activity through create, start and resume, which is where the launch-time
        // check begins.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return launched.get();
    }

    /** Waits for a check under way (one at a time, for the whole process) to finish. */
    private static void checkFinished() throws Exception {
        // The flag is static, so getBoolean takes null as its target.
        java.lang.reflect.Field checking = AutoUpdateManager.class.getDeclaredField("checking");
        checking.setAccessible(true);
        Phone.await(() -> {
            try {
                return !checking.getBoolean(null);
            } catch (IllegalAccessException failure) {
                throw new AssertionError(failure);
            }
        });
    }

    /**
     * False when no dialog has been shown yet or the latest one has been dismissed, so a closed
     * dialog's text never counts.
     */
    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        return !Phone.withText(dialog.getWindow().getDecorView(), text).isEmpty();
    }

    private static void tap(String text) {
        // Clicks the first matching view and fails if none matches; idling afterwards runs the
        // work the click posted.
        Phone.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).get(0).performClick();
        Phone.idle();
    }

    private static Intent installerOpened() throws InterruptedException {
        // A one-element array lets the lambda store the intent it found; getNextStartedActivity
        // removes each intent it returns, so a started activity is seen only once.
        Intent[] opened = new Intent[1];
        Phone.await(() -> (opened[0] = shadowOf(Phone.app()).getNextStartedActivity()) != null);
        return opened[0];
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        serve(46);
        // With installs allowed, tapping the button leads straight to the installer, with no
        // settings detour.
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        Phone.await(() -> showing("A new version is ready"));
        assertTrue(showing("Update to Luna 1.19.0 for the latest improvements."));
        tap("Update Luna");
        Intent installer = installerOpened();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        // The APK is handed over through FileProvider under this authority; the file is named
        // after the version code, as in the download path.
        assertEquals("com.jalvirex.lunaoverlay.updates", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith("/Luna-46.apk"));
        assertTrue(AutoUpdateManager.hasPendingInstall(Phone.app()));
    }

    @Test
    public void withoutInstallPermissionLunaAsksAndResumesAfterItIsGranted() throws Exception {
        serve(46);
        // Installs are refused, so the flow stops at the "Allow updates" dialog until the
        // permission changes.
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = launch();
        Phone.await(() -> showing("A new version is ready"));
        tap("Update Luna");
        Phone.await(() -> showing("Allow updates"));
        tap("Open settings");
        Intent settings = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.jalvirex.lunaoverlay", settings.getDataString());
        // Returning from settings with the permission still refused opens nothing, but leaves an
        // install button and an "Allow installs" button in the activity.
        launched.pause().resume();
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertFalse(views(main, "Install downloaded update").isEmpty());
        Phone.clickLabelled(main, "Allow installs");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(Phone.app()).getNextStartedActivity().getAction());

        // Once the permission is granted, the next resume opens the installer by itself and the
        // "Allow installs" button goes away.
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
        launched.pause().resume();
        assertEquals(Intent.ACTION_VIEW, installerOpened().getAction());
        assertTrue(views(main, "Allow installs").isEmpty());
    }

    @Test
    public void aDownloadThatDoesNotMatchTheManifestIsRefused() throws Exception {
        serve(46);
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Flipping the lowest bit of the first byte after the server has started keeps the size
        // but changes the SHA-256, and each download rereads the file, so the hash no longer
        // matches the manifest.
        byte[] served = Files.readAllBytes(apk);
        served[0] ^= 1;
        Files.write(apk, served);
        launch();
        Phone.await(() -> showing("A new version is ready"));
        tap("Update Luna");
        Phone.await(() -> "Download failed. Try again when the connection is stable.".equals(ShadowToast.getTextOfLatestToast()));

        // "a longer build" is 14 characters, so 126,000 bytes are served against the manifest's
        // 76,000 and the size check fails.
        Files.write(apk, "a longer build".repeat(9000).getBytes());
        AutoUpdateManager.checkNow(launched.get());
        Phone.await(() -> showing("A new version is ready"));
        tap("Update Luna");
        // "Download failed", "Checking for updates...", then the size check's "Download failed".
        Phone.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Download failed. Try again when the connection is stable.", ShadowToast.getTextOfLatestToast());
        // Both refusals leave no installer started and no install pending.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertFalse(AutoUpdateManager.hasPendingInstall(Phone.app()));
    }

    @Test
    public void onlyAHigherVersionIsOffered() throws Exception {
        serve(45);
        MainActivity main = launch();
        // Waiting for the launch check first means the missing dialog reflects the check's result
        // and not a check still running.
        checkFinished();
        assertFalse(showing("A new version is ready"));
        Phone.clickLabelled(main, "Check for updates");
        Phone.await(() -> "Luna is up to date.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(showing("A new version is ready"));
    }

    @Test
    public void automaticChecksCanBeTurnedOff() throws Exception {
        MainActivity main = launch();
        // The label reads version name, version code in parentheses, then whether automatic checks
        // are on.
        assertTrue(labelledText(main).contains("1.18.1 (45) · Auto on"));
        Switch automatic = null;
        // Keeps the last view that matches, cast to Switch; with no match, automatic stays null
        // and the next line throws.
        for (View view : views(main, "Automatic checks")) automatic = (Switch) view;
        automatic.setChecked(false);
        assertTrue(labelledText(main).contains("1.18.1 (45) · Auto off"));

        serve(46);
        launch();
        // A real-time wait of 1.5 s and then an idle give a launch-time check the chance to show
        // its dialog, had one run.
        Thread.sleep(1500);
        Phone.idle();
        assertFalse(showing("A new version is ready"));
        // Turns automatic checks back on, since the other tests need the offer shown at launch.
        AutoUpdateManager.setAutoChecksEnabled(Phone.app(), true);
    }

    @Test
    public void aPendingUpdateWhoseFileIsGoneIsForgotten() throws Exception {
        // commit writes synchronously, so the pending path exists in preferences before the
        // activity starts; no file exists at that path.
        Phone.app().getSharedPreferences("luna_auto_update", 0).edit().putString("pending_apk", "/gone/Luna-46.apk").commit();
        MainActivity main = launch();
        // The install button is hidden because the recorded file is missing.
        assertTrue(views(main, "Install downloaded update").isEmpty());
        AutoUpdateManager.installPending(main);
        assertEquals("No downloaded update.", ShadowToast.getTextOfLatestToast());
    }

    private static List<View> views(MainActivity main, String text) {
        return Phone.withText(main.getWindow().getDecorView(), text);
    }

    private static View labelled(MainActivity main, String text) {
        return views(main, text).get(0);
    }

    /**
     * Reads the first view that Phone.withText matches for "(45)", the installed version code, as
     * a TextView.
     */
    private static String labelledText(MainActivity main) {
        return String.valueOf(((android.widget.TextView) labelled(main, "(45)")).getText());
    }
}
