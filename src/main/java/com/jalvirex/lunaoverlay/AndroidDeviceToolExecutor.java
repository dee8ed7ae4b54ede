/*
 * Maps a tool name to one device action and returns a JSON result for it. handles reports whether
 * a name is known, and execute trims the name, replaces a null argument object with an empty one
 * and dispatches to a private handler. Handlers read arguments through first, which tries several
 * alias keys in order. They then either call a system service directly or build an Intent and
 * launch it through start. Every result is built from ok or error plus key/value pairs added by
 * values, and call, sms and whatsapp share the contact lookup in resolveContact.
 */
package com.jalvirex.lunaoverlay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Executes device actions requested by Luna tool calls and reports the outcome
 * as a JSON object with an {@code ok} flag.
 */
final class AndroidDeviceToolExecutor {
    /**
     * Held as the application context; since that is not an activity context, every launch goes
     * through start, which adds FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final PackageManager packages;
    /**
     * May be null; volume and media check it before use and report audio_unavailable.
     */
    private final AudioManager audio;

    AndroidDeviceToolExecutor(Context context) {
        this.context = context.getApplicationContext();
        packages = this.context.getPackageManager();
        audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Must list the same names as the switch in execute, or a name accepted here ends as
     * unsupported_device_action there. Names are trimmed but compared case-sensitively, so
     * "luna_flashlight " matches while "LUNA_FLASHLIGHT" does not.
     */
    boolean handles(String name) {
        switch (clean(name)) {
            case "luna_flashlight":
            case "luna_set_volume":
            case "luna_set_brightness":
            case "luna_set_timer":
            case "luna_set_android_timer":
            case "luna_set_alarm":
            case "luna_set_android_alarm":
            case "luna_open_app":
            case "luna_open_settings":
            case "luna_open_url":
            case "luna_start_navigation":
            case "luna_open_camera":
            case "luna_take_photo":
            case "luna_play_music":
            case "luna_spotify_play":
            case "luna_send_sms":
            case "luna_text_contact":
            case "luna_send_whatsapp":
            case "luna_send_email":
            case "luna_share_text":
            case "luna_set_clipboard":
            case "luna_media_control":
            case "luna_call_contact":
            case "luna_phone_call":
                return true;
            default:
                return false;
        }
    }

    JSONObject execute(String name, JSONObject args) {
        // Replacing null here means no handler has to guard against a missing argument object.
        JSONObject input = args == null ? new JSONObject() : args;
        try {
            switch (clean(name)) {
                case "luna_flashlight":
                    return flashlight(input);
                case "luna_set_volume": return volume(input);
                case "luna_set_brightness": return brightness(input);
                case "luna_set_timer":
                case "luna_set_android_timer": return timer(input);
                case "luna_set_alarm":
                case "luna_set_android_alarm": return alarm(input);
                case "luna_open_app": return openApp(input);
                case "luna_open_settings": return openSettings(input);
                case "luna_open_url": return openUrl(input);
                case "luna_start_navigation": return navigation(input);
                case "luna_open_camera":
                case "luna_take_photo": return camera();
                case "luna_play_music":
                case "luna_spotify_play": return music(input);
                case "luna_send_sms":
                case "luna_text_contact": return sms(input);
                case "luna_send_whatsapp": return whatsapp(input);
                case "luna_send_email": return email(input);
                case "luna_share_text": return share(input);
                case "luna_set_clipboard": return clipboard(input);
                case "luna_media_control": return media(input);
                case "luna_call_contact":
                case "luna_phone_call":
                    // The direct flag defaults to true, so a call is placed immediately unless the
                    // caller passes direct=false or CALL_PHONE is not granted.
                    return call(resolveContact(input), input.optBoolean("direct", true));
                default:
                    return error("unsupported_device_action");
            }
        } catch (Exception e) {
            // Any exception from a handler ends up here, for example ActivityNotFoundException
            // when no installed app handles an intent, so the caller always receives a JSON object
            // rather than a throw.
            return error("device_action_failed");
        }
    }

    /**
     * Result of a contact lookup: name is the label echoed back to the caller and phone is the
     * number that is dialled or messaged.
     */
    static final class Contact {
        final String name;
        final String phone;
        Contact(String name, String phone) { this.name = name; this.phone = phone; }
    }

    /**
     * An explicit phone or number argument wins and skips the query; the label is then the given
     * name, or the number itself when no name is given. Otherwise a name and READ_CONTACTS are
     * both required. Returns null when neither a phone nor a name is given, when permission is
     * missing, when nothing matches, or when the query throws.
     */
    Contact resolveContact(JSONObject args) {
        String phone = first(args, "phone", "number");
        String wanted = first(args, "contact", "name", "person");
        if (!phone.isEmpty()) return new Contact(wanted.isEmpty() ? phone : wanted, phone);
        if (wanted.isEmpty()
                || context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Matches any display name containing the text, sorted by name, and takes the first row,
        // so with contacts "Annabel" and "Joanne" a search for "ann" returns Annabel.
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                new String[]{"%" + wanted + "%"},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Contact(cursor.getString(0), cursor.getString(1));
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * ACTION_CALL is used only when direct is true and CALL_PHONE is granted. In every other case
     * ACTION_DIAL opens the dialler with the number filled in, and the user presses call. Encoding
     * keeps characters such as # intact inside the tel: URI.
     */
    JSONObject call(Contact contact, boolean direct) {
        if (contact == null) return error("contact_not_found");
        boolean canCall = direct && context.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        start(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.parse("tel:" + Uri.encode(contact.phone))));
        return values(ok(), "contact", contact.name, "phone", contact.phone);
    }

    private JSONObject flashlight(JSONObject args) throws Exception {
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameras == null || cameras.getCameraIdList().length == 0) return error("flashlight_unavailable");
        String action = first(args, "state", "action", "enabled").toLowerCase(Locale.ROOT);
        // An explicit boolean enabled wins. Otherwise the text "on", "true" or "enable" (any case)
        // turns the torch on, and anything else, including no value, turns it off. Because enabled
        // is also one of the alias keys, a boolean true reads as the text "true".
        boolean enabled = args.optBoolean("enabled", "on".equals(action)
                || "true".equals(action) || "enable".equals(action));
        // Only the first camera id is used, on the assumption that it carries the torch.
        cameras.setTorchMode(cameras.getCameraIdList()[0], enabled);
        return values(ok(), "enabled", enabled);
    }

    private JSONObject volume(JSONObject args) {
        if (audio == null) return error("audio_unavailable");
        int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // If "percent" is present it takes precedence even when it is not numeric, and optInt then
        // yields 50.
        int percent = args.has("percent") ? args.optInt("percent", 50) : args.optInt("volume", 50);
        percent = Math.max(0, Math.min(100, percent));
        // Maps the clamped percentage onto the stream's own scale. With a maximum of 15, 40% gives
        // 6.0, so 6; 50% gives 7.5, which rounds to 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.round(maximum * percent / 100.0f), AudioManager.FLAG_SHOW_UI);
        return values(ok(), "percent", percent);
    }

    private JSONObject brightness(JSONObject args) {
        int percent = args.has("percent") ? args.optInt("percent", 50) : args.optInt("brightness", 50);
        // The lower bound is 1, so a request for 0% becomes 1%.
        percent = Math.max(1, Math.min(100, percent));
        // Without write permission, opens the system screen where the user can grant it and
        // reports an error; the caller has to repeat the request once permission is granted.
        if (!Settings.System.canWrite(context)) {
            start(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())));
            return values(error("write_settings_permission_required"), "percent", percent);
        }
        // The system value runs from 0 to 255, so 40% becomes 102 and 1% becomes 2.55, which
        // rounds to 3.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                Math.round(255.0f * percent / 100.0f));
        return values(ok(), "percent", percent);
    }

    private JSONObject timer(JSONObject args) {
        // seconds takes precedence over duration_seconds, the default is 60, and anything below 1
        // (for example 0) becomes 1.
        int seconds = Math.max(1, args.optInt("seconds", args.optInt("duration_seconds", 60)));
        // EXTRA_SKIP_UI asks the clock app to set the timer without showing its own screen.
        Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                .putExtra(AlarmClock.EXTRA_MESSAGE, first(args, "label", "name", "message"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        start(intent);
        return values(ok(), "seconds", seconds);
    }

    private JSONObject alarm(JSONObject args) {
        int hour = args.optInt("hour", -1);
        int minute = args.optInt("minute", 0);
        // A missing hour reads as -1, so missing and negative hours both fail here.
        if (hour < 0) return error("alarm_time_missing");
        // Values out of range are capped rather than rejected, so hour 25 with minute 75 sets
        // 23:59.
        hour = Math.min(23, hour);
        minute = Math.max(0, Math.min(59, minute));
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                .putExtra(AlarmClock.EXTRA_MESSAGE, first(args, "label", "name", "message"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        start(intent);
        return values(ok(), "hour", hour, "minute", minute);
    }

    /**
     * First treats the request as an exact package name. Failing that, it scans installed apps and
     * compares lowercased labels in both directions, so "camera" matches a label containing it and
     * "open camera app" matches the label "camera". The first match in list order that has a
     * launch intent wins; matches with no launcher entry are passed over.
     */
    private JSONObject openApp(JSONObject args) {
        String requested = first(args, "app", "name", "package");
        if (requested.isEmpty()) return error("app_missing");
        Intent launch = packages.getLaunchIntentForPackage(requested);
        String resolvedPackage = requested;
        if (launch == null) {
            String wanted = requested.toLowerCase(Locale.ROOT);
            List<ApplicationInfo> apps = packages.getInstalledApplications(0);
            for (ApplicationInfo info : apps) {
                String label = String.valueOf(packages.getApplicationLabel(info)).toLowerCase(Locale.ROOT);
                if (label.equals(wanted) || label.contains(wanted) || wanted.contains(label)) {
                    launch = packages.getLaunchIntentForPackage(info.packageName);
                    resolvedPackage = info.packageName;
                    if (launch != null) break;
                }
            }
        }
        if (launch == null) return error("app_not_found");
        start(launch);
        return values(ok(), "package", resolvedPackage);
    }

    private JSONObject openSettings(JSONObject args) {
        // Keywords are tested in order and the first hit wins, so "wifi and bluetooth" opens Wi-Fi
        // settings; an empty or unknown section opens the main settings screen. The lowercased
        // text is echoed back in the result.
        String section = first(args, "section", "setting").toLowerCase(Locale.ROOT);
        String action;
        if (section.contains("wifi")) action = Settings.ACTION_WIFI_SETTINGS;
        else if (section.contains("bluetooth")) action = Settings.ACTION_BLUETOOTH_SETTINGS;
        else if (section.contains("display") || section.contains("brightness")) action = Settings.ACTION_DISPLAY_SETTINGS;
        else if (section.contains("sound") || section.contains("volume")) action = Settings.ACTION_SOUND_SETTINGS;
        else if (section.contains("battery")) action = Settings.ACTION_BATTERY_SAVER_SETTINGS;
        else action = Settings.ACTION_SETTINGS;
        start(new Intent(action));
        return values(ok(), "section", section);
    }

    private JSONObject openUrl(JSONObject args) {
        String url = first(args, "url", "link");
        if (url.isEmpty()) return error("url_missing");
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*$|^[a-zA-Z][a-zA-Z0-9+-]*:.*$")) url = "https://" + url;
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return values(ok(), "url", url);
    }

    private JSONObject navigation(JSONObject args) {
        String destination = first(args, "destination", "address", "place");
        if (destination.isEmpty()) return error("destination_missing");
        // First tries a turn-by-turn navigation URI pinned to one maps package. If that package
        // cannot handle it, it falls back to a generic geo: query that any installed map app can
        // take.
        Uri uri = Uri.parse("google.navigation:q=" + Uri.encode(destination));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(packages) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(destination)));
        }
        start(intent);
        return values(ok(), "destination", destination);
    }

    private JSONObject camera() {
        // Both tool names open the capture screen with no output URI, so the photo is handled by
        // the camera app and the result only reports that it was launched.
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        return ok();
    }

    private JSONObject music(JSONObject args) {
        String query = first(args, "query", "song", "track", "artist");
        // An empty query is still sent. If nothing handles play-from-search, an app-specific
        // search URI is tried instead.
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra("query", query);
        if (intent.resolveActivity(packages) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("spotify:search:" + Uri.encode(query)));
        }
        start(intent);
        return values(ok(), "query", query);
    }

    private JSONObject sms(JSONObject args) {
        Contact contact = resolveContact(args);
        String phone = contact == null ? first(args, "phone", "number") : contact.phone;
        if (phone.isEmpty()) return error("contact_not_found");
        // ACTION_SENDTO with smsto: opens a compose screen with the recipient and body filled in;
        // the user still sends the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)))
                .putExtra("sms_body", first(args, "message", "text", "body"));
        start(intent);
        return values(ok(), "phone", phone);
    }

    private JSONObject whatsapp(JSONObject args) {
        Contact contact = resolveContact(args);
        String phone = contact == null ? first(args, "phone", "number") : contact.phone;
        String message = first(args, "message", "text", "body");
        // Keeps only the digits, so "+1 (555) 010-9999" becomes "15550109999". With no digits, the
        // link carries only the text, which leaves the recipient to the user.
        String digits = phone.replaceAll("[^0-9]", "");
        Uri uri = digits.isEmpty()
                ? Uri.parse("https://wa.me/?text=" + Uri.encode(message))
                : Uri.parse("https://wa.me/" + digits + "?text=" + Uri.encode(message));
        // Pinned to one package; if that package is not installed, startActivity throws and
        // execute reports device_action_failed.
        start(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.whatsapp"));
        return values(ok(), "phone", phone);
    }

    private JSONObject email(JSONObject args) {
        String address = first(args, "email", "to", "address");
        // An empty address still opens a compose screen, just with no recipient filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address)))
                .putExtra(Intent.EXTRA_SUBJECT, first(args, "subject", "title"))
                .putExtra(Intent.EXTRA_TEXT, first(args, "message", "body", "text"));
        start(intent);
        return values(ok(), "email", address);
    }

    private JSONObject share(JSONObject args) {
        // A chooser with no title makes the user pick the target app on each share.
        start(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, first(args, "text", "message", "content")), null));
        return ok();
    }

    private JSONObject clipboard(JSONObject args) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return error("clipboard_unavailable");
        // "Luna" is the clip's description label, not its content; empty text is still copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("Luna", first(args, "text", "content")));
        return ok();
    }

    private JSONObject media(JSONObject args) {
        if (audio == null) return error("audio_unavailable");
        String action = first(args, "action", "command").toLowerCase(Locale.ROOT);
        // A missing or unknown action toggles play/pause. The lowercased text, which may be empty,
        // is echoed back in the result.
        int key = "next".equals(action) ? KeyEvent.KEYCODE_MEDIA_NEXT
                : "previous".equals(action) ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                : "stop".equals(action) ? KeyEvent.KEYCODE_MEDIA_STOP
                : "play".equals(action) ? KeyEvent.KEYCODE_MEDIA_PLAY
                : "pause".equals(action) ? KeyEvent.KEYCODE_MEDIA_PAUSE
                : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        long now = SystemClock.uptimeMillis();
        // A down event followed by an up event with the same timestamps forms one complete key
        // press for the current media session.
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
        return values(ok(), "action", action);
    }

    private void start(Intent intent) {
        // Required because the held context is not an activity. Note that this changes the flags
        // of the intent passed in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * JSONObject.put declares a checked exception, so a failure here falls back to an empty object
     * that has no ok key.
     */
    private static JSONObject ok() {
        try { return new JSONObject().put("ok", true); } catch (Exception ignored) { return new JSONObject(); }
    }

    private static JSONObject error(String code) {
        try { return new JSONObject().put("ok", false).put("error", code); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Reads the varargs as key/value pairs and ignores a trailing unpaired element. For example,
     * values(ok(), "hour", 7, "minute", 30) gives {"ok":true,"hour":7,"minute":30}.
     */
    private static JSONObject values(JSONObject object, Object... values) {
        for (int index = 0; index + 1 < values.length; index += 2) {
            try { object.put(String.valueOf(values[index]), values[index + 1]); }
            catch (Exception ignored) {}
        }
        return object;
    }

    /**
     * Returns the first trimmed, non-blank value among the keys. JSON null and the text "null" are
     * skipped, and numbers come back as text, so {"app":" ","name":"Camera"} yields "Camera" and
     * {"number":5550100} yields "5550100". The result is "" when no key has a value.
     */
    private static String first(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = String.valueOf(object.opt(key) == null ? "" : object.opt(key)).trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
