/*
 * Checks a remote JSON manifest for a newer build, offers it in a themed dialog, downloads the APK
 * on one background thread, checks its size and SHA-256, and hands it to the Android package
 * installer. The check entry points run fetchUpdateInfo on the executor, then post
 * showUpdatePrompt to the UI thread; tapping update runs downloadUpdate, downloadWithRetry and
 * downloadFile, then requestInstall. requestInstall records the APK path in shared preferences
 * before asking for install permission, so resumePendingInstall can pick the file up when the
 * activity returns from settings. Four volatile static flags shared by all callers keep checks,
 * prompts, downloads and installer launches from overlapping.
 */
package com.jalvirex.lunaoverlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AutoUpdateManager {
    private static final String SERVER = "https://updates.example";
    private static final String MANIFEST_URL = SERVER + "/api/mobile/update";
    private static final String PREFS = "luna_auto_update";
    private static final String AUTO_CHECKS = "auto_checks";
    private static final String PENDING_APK = "pending_apk";
    /**
     * A single worker thread runs manifest fetches and downloads one at a time in submission
     * order, so a download queued behind a running check waits for it to finish.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Set before a check is queued and cleared in its finally block, so a second check request
     * made while a fetch is in flight returns at once.
     */
    private static volatile boolean checking;
    /**
     * True from the moment an update prompt is built until its dismiss listener runs, whether it
     * closes by button, back press or outside touch.
     */
    private static volatile boolean promptShowing;
    /**
     * Covers the span from the update tap until the progress dialog is dismissed on the UI thread,
     * on both the success and the failure path.
     */
    private static volatile boolean downloading;
    /**
     * Raised just before the installer intent is started and lowered 1.5 seconds later, or at once
     * if the start throws; while raised, resumePendingInstall does nothing.
     */
    private static volatile boolean installerOpening;

    private AutoUpdateManager() {
    }

    /**
     * Silent background check: it honours the auto-check preference, shows nothing on failure or
     * when current, and only opens the prompt when the manifest's version code is higher than the
     * installed one.
     */
    static void checkOnLaunch(Activity activity) {
        if (!autoChecksEnabled(activity) || checking || promptShowing || downloading || activity.isFinishing()) return;
        // Runs before the check so leftover APK and partial files are removed, but
        // cleanupDownloads keeps everything while a pending install is recorded.
        cleanupDownloads(activity);
        checking = true;
        IO.execute(() -> {
            try {
                UpdateInfo update = fetchUpdateInfo();
                // For example, a manifest code of 42 against an installed 41 opens the prompt,
                // while 41 or lower does nothing; if the installed code cannot be read it counts
                // as 0, so any positive code looks newer.
                if (update != null && update.versionCode > installedVersionCode(activity)) {
                    // UI work is posted back because this runs on the executor thread.
                    activity.runOnUiThread(() -> showUpdatePrompt(activity, update));
                }
            } catch (Exception ignored) {
                // A failed background check is silently ignored.
            } finally {
                checking = false;
            }
        });
    }

    /**
     * Manual check that ignores the auto-check preference and always answers with a toast: the
     * prompt if newer, an up-to-date message otherwise, or a failure message if the fetch throws.
     */
    static void checkNow(Activity activity) {
        if (checking || promptShowing || downloading || activity.isFinishing()) return;
        cleanupDownloads(activity);
        checking = true;
        Toast.makeText(activity, "Checking for updates...", Toast.LENGTH_SHORT).show();
        IO.execute(() -> {
            try {
                UpdateInfo update = fetchUpdateInfo();
                // Read on the worker thread so the UI lambda only compares two captured values.
                long installed = installedVersionCode(activity);
                activity.runOnUiThread(() -> {
                    if (update != null && update.versionCode > installed) {
                        showUpdatePrompt(activity, update);
                    } else {
                        Toast.makeText(activity, "Luna is up to date.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                // Any network, HTTP parsing or JSON error ends here; a non-200 or rejected
                // manifest instead yields null and the up-to-date toast.
                activity.runOnUiThread(() -> Toast.makeText(activity, "Couldn't check for updates.", Toast.LENGTH_LONG).show());
            } finally {
                checking = false;
            }
        });
    }

    /**
     * Called when the activity comes back to the foreground; if a recorded APK exists and install
     * permission is now granted, it reopens the installer without any prompt, and otherwise
     * returns silently.
     */
    static void resumePendingInstall(Activity activity) {
        if (activity.isFinishing()) return;
        String pending = prefs(activity).getString(PENDING_APK, "");
        if (pending.isEmpty()) return;
        File apk = new File(pending);
        // A recorded path whose file has vanished is forgotten so later calls and
        // hasPendingInstall stop reporting it.
        if (!apk.isFile()) {
            clearPendingInstall(activity);
            return;
        }
        long downloaded = apkVersionCode(activity, apk);
        // An APK whose archive cannot be read reports 0 and falls through to the installer; one
        // with a readable code not above the installed code is already applied, so its record and
        // file are removed.
        if (downloaded > 0 && downloaded <= installedVersionCode(activity)) {
            clearPendingInstall(activity);
            //noinspection ResultOfMethodCallIgnored
            apk.delete();
            return;
        }
        if (installerOpening) return;
        // Without install permission nothing is shown here; the permission prompt comes only from
        // requestInstall.
        if (canInstallPackages(activity)) launchInstaller(activity, apk);
    }

    static boolean autoChecksEnabled(Context context) {
        return prefs(context).getBoolean(AUTO_CHECKS, true);
    }

    static void setAutoChecksEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(AUTO_CHECKS, enabled).apply();
    }

    /**
     * True only when a path is recorded and the file still exists; it does not compare versions as
     * resumePendingInstall does.
     */
    static boolean hasPendingInstall(Context context) {
        String pending = prefs(context).getString(PENDING_APK, "");
        return !pending.isEmpty() && new File(pending).isFile();
    }

    static boolean canInstallUpdates(Context context) {
        return canInstallPackages(context);
    }

    /**
     * Produces text such as "1.4 (42)" from the version name and the installed version code, or
     * "Installed" if package info lookup throws.
     */
    static String currentVersionLabel(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + installedVersionCode(context) + ")";
        } catch (Exception ignored) {
            return "Installed";
        }
    }

    /**
     * Joins the version label and the auto-check state with a middle dot, for example "1.4 (42) ·
     * Auto on".
     */
    static String settingsSubtitle(Context context) {
        return currentVersionLabel(context) + " · " + (autoChecksEnabled(context) ? "Auto on" : "Auto off");
    }

    static void openInstallPermissionSettings(Activity activity) {
        // Below Android 8 canInstallPackages always reports true, so there is no per-app install
        // setting to open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(activity, "Install permission is already available.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Manual install of the recorded APK: unlike resumePendingInstall it skips the version and
     * installerOpening checks and goes through requestInstall, so it shows the permission prompt
     * when needed.
     */
    static void installPending(Activity activity) {
        String pending = prefs(activity).getString(PENDING_APK, "");
        if (pending.isEmpty()) {
            Toast.makeText(activity, "No downloaded update.", Toast.LENGTH_SHORT).show();
            return;
        }
        File apk = new File(pending);
        if (!apk.isFile()) {
            clearPendingInstall(activity);
            Toast.makeText(activity, "Downloaded update is no longer available.", Toast.LENGTH_LONG).show();
            return;
        }
        requestInstall(activity, apk);
    }

    /**
     * Returns null for a non-200 response, a manifest lacking ok and available set to true, a
     * version code of 0 or less, or a download URL outside the update server; network and JSON
     * errors propagate to the caller.
     */
    private static UpdateInfo fetchUpdateInfo() throws Exception {
        HttpURLConnection connection = open(MANIFEST_URL);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            JSONObject root = new JSONObject(readText(connection.getInputStream()));
            if (!root.optBoolean("ok", false) || !root.optBoolean("available", false)) return null;
            int code = root.optInt("version_code", 0);
            String name = root.optString("version_name", "").trim();
            String url = root.optString("download_url", "").trim();
            // Lowercased so it can be compared directly with the lowercase hex produced by sha256.
            String sha = root.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            // A size of 0 means unknown, which makes the progress dialog indeterminate and skips
            // the byte count check in downloadFile.
            long size = root.optLong("apk_size", 0);
            String notes = root.optString("notes", "").trim();
            // The trailing slash means the link must be a path on the same server, so a URL on a
            // host that merely starts with the same text is rejected.
            if (code <= 0 || !url.startsWith(SERVER + "/")) return null;
            return new UpdateInfo(code, name, url, sha, size, notes);
        } finally {
            connection.disconnect();
        }
    }

    private static void showUpdatePrompt(Activity activity, UpdateInfo update) {
        // Re-checked on the UI thread because the activity may have started finishing, or another
        // prompt or download may have begun, while the fetch ran.
        if (activity.isFinishing() || promptShowing || downloading) return;
        promptShowing = true;
        // Falls back to the numeric code when the manifest gives no version name, for example
        // "Update to Luna 42".
        String version = update.versionName.isEmpty() ? String.valueOf(update.versionCode) : update.versionName;
        boolean dark = isDark(activity);
        int text = dark ? Color.WHITE : Color.rgb(18, 20, 25);
        int muted = dark ? Color.rgb(177, 184, 198) : Color.rgb(92, 100, 115);
        int cardColor = dark ? Color.rgb(22, 24, 30) : Color.rgb(249, 250, 253);
        int surface = dark ? Color.rgb(38, 41, 49) : Color.rgb(234, 237, 244);
        int stroke = dark ? Color.rgb(59, 64, 75) : Color.rgb(218, 223, 232);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(activity, 24), dp(activity, 23), dp(activity, 24), dp(activity, 18));
        card.setBackground(rounded(cardColor, dp(activity, 28), stroke));

        TextView title = label(activity, "A new version is ready", 23, text, true);
        LinearLayout.LayoutParams titleParams = wrap();
        titleParams.topMargin = dp(activity, 2);
        card.addView(title, titleParams);
        TextView message = label(activity, "Update to Luna " + version + " for the latest improvements.", 15,
                muted, false);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(0f, 1.12f);
        LinearLayout.LayoutParams messageParams = matchWrap();
        messageParams.topMargin = dp(activity, 10);
        card.addView(message, messageParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams = matchWrap();
        actionsParams.topMargin = dp(activity, 23);
        card.addView(actions, actionsParams);
        TextView later = action(activity, "Later", text, surface, stroke);
        actions.addView(later, weighted(dp(activity, 50), 1f));
        TextView install = action(activity, "Update Luna", dark ? Color.rgb(18, 20, 25) : Color.WHITE,
                dark ? Color.WHITE : Color.rgb(18, 20, 25), 0);
        LinearLayout.LayoutParams installParams = weighted(dp(activity, 50), 1f);
        installParams.leftMargin = dp(activity, 10);
        actions.addView(install, installParams);

        Dialog dialog = styledDialog(activity, card, true);
        // This single listener clears the flag for every way the dialog closes, including the
        // dismiss done by the install button.
        dialog.setOnDismissListener(d -> promptShowing = false);
        later.setOnClickListener(v -> dialog.dismiss());
        install.setOnClickListener(v -> {
            // The prompt is closed before the download starts so only the non-cancellable progress
            // dialog stays on screen.
            dialog.dismiss();
            downloadUpdate(activity, update);
        });
        dialog.show();
    }

    /**
     * Drives one download on the executor and returns to the UI thread for every progress step and
     * for the outcome, which is either requestInstall or a failure toast.
     */
    private static void downloadUpdate(Activity activity, UpdateInfo update) {
        if (downloading || activity.isFinishing()) return;
        downloading = true;
        // An unknown manifest size makes the bar indeterminate and leaves the percent label empty
        // until the first progress value arrives.
        UpdateProgressDialog progress = new UpdateProgressDialog(activity, update.size <= 0);
        progress.show();
        IO.execute(() -> {
            try {
                // The file name includes the version code, so each version gets its own target
                // path.
                File target = updateFile(activity, update.versionCode);
                downloadWithRetry(update, target,
                        p -> activity.runOnUiThread(() -> progress.setProgress(p)));
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    // Cleared only after the progress dialog is gone, so a check started in
                    // between still sees a download in progress.
                    downloading = false;
                    requestInstall(activity, target);
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    downloading = false;
                    Toast.makeText(activity, "Download failed. Try again when the connection is stable.",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Makes at most two attempts with a 450 ms pause between them, resets the shown progress to 0
     * after each failure, and rethrows the last exception once both attempts fail.
     */
    private static void downloadWithRetry(UpdateInfo update, File target, ProgressListener listener)
            throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                downloadFile(update, target, listener);
                return;
            } catch (Exception e) {
                last = e;
                listener.onProgress(0);
                if (attempt == 0) Thread.sleep(450);
            }
        }
        throw last == null ? new IllegalStateException("download_failed") : last;
    }

    /**
     * Streams into a ".part" file and only renames it to the target name after the size and
     * checksum checks pass, so the target name only holds a complete, checked download.
     */
    private static void downloadFile(UpdateInfo update, File target, ProgressListener listener) throws Exception {
        File parent = target.getParentFile();
        // A missing directory is created; failing to create it aborts this attempt.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("update_dir");
        File partial = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection connection = open(update.downloadUrl);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("download_http");
            }
            // Prefers the manifest size and falls back to Content-Length; when both are unknown
            // (-1 or 0) no percentages are sent until the final 100.
            long expected = update.size > 0 ? update.size : connection.getContentLengthLong();
            long read = 0;
            byte[] buffer = new byte[65536];
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    // A zero-byte read carries no data and is skipped rather than treated as the
                    // end of the stream.
                    if (count == 0) continue;
                    output.write(buffer, 0, count);
                    read += count;
                    // For example, 3,276,800 of 6,553,600 bytes gives 50; the cap at 100 covers a
                    // server that sends more than it announced.
                    if (expected > 0) listener.onProgress((int) Math.min(100L, read * 100L / expected));
                }
                // Forces the written bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
            // Only checked when the manifest gave a size; a stream that ends early or runs long
            // fails the attempt.
            if (update.size > 0 && read != update.size) throw new IllegalStateException("download_size");
            // When the manifest gives no checksum this comparison is skipped and only the size
            // check applies.
            if (!update.sha256.isEmpty() && !update.sha256.equals(sha256(partial))) {
                throw new IllegalStateException("download_checksum");
            }
            // An existing file at the target path is deleted first, because renameTo may fail when
            // the destination already exists.
            if (target.exists() && !target.delete()) throw new IllegalStateException("old_update");
            if (!partial.renameTo(target)) throw new IllegalStateException("update_move");
            listener.onProgress(100);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The path is stored before the permission check so resumePendingInstall can continue after
     * the user grants permission in system settings.
     */
    private static void requestInstall(Activity activity, File apk) {
        prefs(activity).edit().putString(PENDING_APK, apk.getAbsolutePath()).apply();
        if (!canInstallPackages(activity)) {
            showInstallPermissionPrompt(activity);
            return;
        }
        launchInstaller(activity, apk);
    }

    /**
     * Explains the missing install permission and links to the system setting; unlike the update
     * prompt it does not touch promptShowing.
     */
    private static void showInstallPermissionPrompt(Activity activity) {
        boolean dark = isDark(activity);
        int text = dark ? Color.WHITE : Color.rgb(18, 20, 25);
        int muted = dark ? Color.rgb(177, 184, 198) : Color.rgb(92, 100, 115);
        int cardColor = dark ? Color.rgb(22, 24, 30) : Color.rgb(249, 250, 253);
        int surface = dark ? Color.rgb(38, 41, 49) : Color.rgb(234, 237, 244);
        int stroke = dark ? Color.rgb(59, 64, 75) : Color.rgb(218, 223, 232);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 24), dp(activity, 23), dp(activity, 24), dp(activity, 18));
        card.setBackground(rounded(cardColor, dp(activity, 28), stroke));
        card.addView(label(activity, "Allow updates", 23, text, true), wrap());
        TextView message = label(activity, "Enable installation for Luna, then return here. The downloaded update will continue automatically.",
                15, muted, false);
        message.setLineSpacing(0f, 1.12f);
        LinearLayout.LayoutParams messageParams = matchWrap();
        messageParams.topMargin = dp(activity, 10);
        card.addView(message, messageParams);
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams = matchWrap();
        actionsParams.topMargin = dp(activity, 23);
        card.addView(actions, actionsParams);
        Dialog dialog = styledDialog(activity, card, true);
        actions.addView(action(activity, "Later", text, surface, stroke),
                weighted(dp(activity, 50), 1f));
        TextView open = action(activity, "Open settings", dark ? Color.rgb(18, 20, 25) : Color.WHITE,
                dark ? Color.WHITE : Color.rgb(18, 20, 25), 0);
        LinearLayout.LayoutParams openParams = weighted(dp(activity, 50), 1f);
        openParams.leftMargin = dp(activity, 10);
        actions.addView(open, openParams);
        // Child 0 is the "Later" button added above; it is looked up here because it was added
        // without keeping a reference.
        actions.getChildAt(0).setOnClickListener(v -> dialog.dismiss());
        open.setOnClickListener(v -> {
            dialog.dismiss();
            openInstallPermissionSettings(activity);
        });
        dialog.show();
    }

    private static boolean canInstallPackages(Context context) {
        // Android 8 and later need the per-app "install unknown apps" grant; earlier versions are
        // always treated as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Uses the long version code from Android 9 onward and the int field before it; any lookup
     * failure yields 0, which makes any positive manifest code compare as newer.
     */
    private static long installedVersionCode(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
                    : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Starts the system installer for the APK and raises installerOpening so an immediate resume
     * does not start it a second time.
     */
    private static void launchInstaller(Activity activity, File apk) {
        installerOpening = true;
        // From Android 7 a content URI is required to share a file with another app; the authority
        // must match a FileProvider declared with the package name plus ".updates".
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        try {
            activity.startActivity(intent);
            // Keeps resumePendingInstall from relaunching the installer for a short while.
            activity.getWindow().getDecorView().postDelayed(() -> installerOpening = false, 1_500);
        } catch (Exception ignored) {
            // A failed start lowers the flag at once so a later resume or manual install can try
            // again.
            installerOpening = false;
            Toast.makeText(activity, "Unable to open the Android installer.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the version code from the APK file itself; an unparseable archive or any exception
     * yields 0, which resumePendingInstall treats as unknown.
     */
    private static long apkVersionCode(Context context, File apk) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null) return 0L;
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Builds a path such as <app external files>/Download/updates/Luna-42.apk, falling back to the
     * cache directory when external storage is unavailable; cleanupDownloads uses the same
     * directory.
     */
    private static File updateFile(Context context, int version) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) base = context.getCacheDir();
        return new File(new File(base, "updates"), "Luna-" + version + ".apk");
    }

    private static void cleanupDownloads(Context context) {
        // Nothing is removed while a pending install is recorded, so the APK waiting for
        // permission survives the next check.
        if (!prefs(context).getString(PENDING_APK, "").isEmpty()) return;
        File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) base = context.getCacheDir();
        File directory = new File(base, "updates");
        File[] files = directory.listFiles();
        // listFiles returns null when the directory does not exist yet, which simply means there
        // is nothing to clean.
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && (file.getName().endsWith(".apk") || file.getName().endsWith(".part"))) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True only when the current configuration's night bits equal NIGHT_YES.
     */
    static boolean isDark(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Wraps a card in a title-less dialog with a transparent window so the card's rounded
     * background shows, and dims what is behind it; cancellable controls both back press and
     * outside touch.
     */
    private static Dialog styledDialog(Activity activity, View card, boolean cancellable) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.48f;
            window.setAttributes(attributes);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Width is clamped once shown: at density 2.0 on a 720 px wide screen, min(760, 720 − 64)
        // gives 656 px, which leaves a 16 dp margin on each side.
        dialog.setOnShowListener(d -> {
            Window shown = dialog.getWindow();
            if (shown != null) {
                int max = Math.min(dp(activity, 380),
                        activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 32));
                shown.setLayout(max, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        return dialog;
    }

    private static View updateOrb(Context context, int size) {
        FrameLayout orb = new FrameLayout(context);
        View aura = new View(context);
        GradientDrawable auraBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.argb(100, 96, 241, 255),
                Color.argb(86, 179, 126, 255),
                Color.argb(92, 255, 136, 214)
        });
        auraBackground.setShape(GradientDrawable.OVAL);
        aura.setBackground(auraBackground);
        orb.addView(aura, new FrameLayout.LayoutParams(size, size));

        View core = new View(context);
        GradientDrawable coreBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.WHITE,
                Color.rgb(242, 253, 255),
                Color.rgb(231, 237, 255)
        });
        coreBackground.setShape(GradientDrawable.OVAL);
        coreBackground.setStroke(dp(context, 1), Color.argb(180, 255, 255, 255));
        core.setBackground(coreBackground);
        FrameLayout.LayoutParams coreParams = new FrameLayout.LayoutParams(size - dp(context, 12),
                size - dp(context, 12), Gravity.CENTER);
        orb.addView(core, coreParams);
        return orb;
    }

    /**
     * Builds a TextView in the rounded sans-serif family, bold when strong is true; size is in
     * scaled pixels.
     */
    static TextView label(Context context, String text, int sp, int color, boolean strong) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setTypeface(Typeface.create("sans-serif-rounded", strong ? Typeface.BOLD : Typeface.NORMAL));
        return label;
    }

    /**
     * A corner radius of 999 dp exceeds any button height, so the background is drawn as a pill;
     * stroke 0 means no outline.
     */
    static TextView action(Context context, String text, int textColor, int background, int stroke) {
        TextView action = label(context, text, 15, textColor, true);
        action.setGravity(Gravity.CENTER);
        action.setBackground(rounded(background, dp(context, 999), stroke));
        action.setClickable(true);
        return action;
    }

    /**
     * The outline is a fixed 1 pixel wide and is drawn only when stroke is non-zero, so a colour
     * value of 0 cannot be used as an outline.
     */
    static GradientDrawable rounded(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(1, stroke);
        return drawable;
    }

    private static LinearLayout.LayoutParams size(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A zero width with a weight lets sibling buttons with equal weights share the row evenly,
     * whatever their text length.
     */
    private static LinearLayout.LayoutParams weighted(int height, float weight) {
        return new LinearLayout.LayoutParams(0, height, weight);
    }

    /**
     * Converts density-independent pixels to pixels with rounding, for example 24 dp at density
     * 2.75 gives 66 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static void clearPendingInstall(Context context) {
        prefs(context).edit().remove(PENDING_APK).apply();
    }

    /**
     * Shared by the manifest fetch and the APK download: 5 s to connect, 30 s per read, and no
     * cached responses, so each check sees the current manifest.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        return connection;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the caller owns and closes the
     * connection.
     */
    private static String readText(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            if (count > 0) out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Hashes the file in 64 KiB chunks and returns 64 lowercase hex characters; masking with 0xFF
     * stops negative bytes from sign-extending, so byte -1 becomes "ff".
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) digest.update(buffer, 0, count);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return out.toString();
    }

    /**
     * Immutable values parsed from one manifest response and carried from the prompt through the
     * download.
     */
    private static final class UpdateInfo {
        final int versionCode;
        final String versionName;
        final String downloadUrl;
        final String sha256;
        final long size;
        final String notes;

        UpdateInfo(int versionCode, String versionName, String downloadUrl, String sha256, long size, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.size = size;
            this.notes = notes;
        }
    }

    /**
     * Receives a percentage from 0 to 100 on the executor thread; the download code posts each
     * value to the UI thread itself.
     */
    private interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Non-cancellable progress card shown during a download, so the user cannot dismiss it while
     * downloading is true.
     */
    private static final class UpdateProgressDialog {
        private final Dialog dialog;
        private final ProgressBar progress;
        private final TextView percent;

        UpdateProgressDialog(Activity activity, boolean indeterminate) {
            boolean dark = isDark(activity);
            int text = dark ? Color.WHITE : Color.rgb(18, 20, 25);
            int muted = dark ? Color.rgb(177, 184, 198) : Color.rgb(92, 100, 115);
            int cardColor = dark ? Color.rgb(22, 24, 30) : Color.rgb(249, 250, 253);
            int track = dark ? Color.rgb(46, 50, 59) : Color.rgb(225, 229, 237);
            int stroke = dark ? Color.rgb(59, 64, 75) : Color.rgb(218, 223, 232);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(activity, 22), dp(activity, 21), dp(activity, 22), dp(activity, 21));
            card.setBackground(rounded(cardColor, dp(activity, 26), stroke));
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(header, matchWrap());
            LinearLayout copy = new LinearLayout(activity);
            copy.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            header.addView(copy, copyParams);
            copy.addView(label(activity, "Updating Luna", 19, text, true));
            TextView status = label(activity, "Downloading the update", 14, muted, false);
            LinearLayout.LayoutParams statusParams = wrap();
            statusParams.topMargin = dp(activity, 2);
            copy.addView(status, statusParams);
            // Indeterminate downloads start with an empty label instead of "0%".
            percent = label(activity, indeterminate ? "" : "0%", 14, muted, true);
            header.addView(percent, wrap());
            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setIndeterminate(indeterminate);
            int progressColor = dark ? Color.WHITE : Color.rgb(18, 20, 25);
            progress.setProgressTintList(ColorStateList.valueOf(progressColor));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(track));
            progress.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
            LinearLayout.LayoutParams progressParams = matchWrap();
            progressParams.height = dp(activity, 5);
            progressParams.topMargin = dp(activity, 18);
            card.addView(progress, progressParams);
            // Passing false blocks back press and outside touch for the whole download.
            dialog = styledDialog(activity, card, false);
        }

        void show() {
            dialog.show();
        }

        void dismiss() {
            dialog.dismiss();
        }

        /**
         * Must run on the UI thread; every caller reaches it through runOnUiThread.
         */
        void setProgress(int value) {
            progress.setProgress(value);
            percent.setText(value + "%");
        }
    }
}
