/*
 * A blocking JSON-over-HTTP client for the assistant server, configured from the luna_overlay
 * shared preferences, which are read on every call. Each public request builds a JSON body and
 * goes through post, which resolves the server base URL, attaches the stored token, and returns
 * the parsed response or throws on a status outside 200–399. Calls do network I/O on the calling
 * thread, so Android requires them off the main thread, and a read can wait up to 180 s.
 */
package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class LunaVoiceClient {
    private static final String PREFS = "luna_overlay";
    private static final String DEFAULT_SERVER = "https://assistant-server.example";
    private final SharedPreferences prefs;

    LunaVoiceClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean isSignedIn() {
        // Signed in means a stored token that is not blank.
        return !prefs.getString("token", "").trim().isEmpty();
    }

    String voice() {
        String value = prefs.getString("luna_realtime_voice", "marin").trim().toLowerCase();
        // The stored value is trimmed and lower-cased; a blank value falls back to the default
        // voice.
        return value.isEmpty() ? "marin" : value;
    }

    String audioOutput() {
        // Only the exact stored value earpiece selects it; anything else, including a missing
        // value, means speaker.
        return "earpiece".equals(prefs.getString("luna_live_audio_output", "speaker"))
            ? "earpiece"
            : "speaker";
    }

    String transcriptionLanguage() {
        return prefs.getString("luna_transcription_language", "").trim();
    }

    JSONObject transcribe(File recording) throws Exception {
        // The whole file is read into memory and sent as one unwrapped Base64 string, labelled
        // m4a.
        JSONObject body = new JSONObject()
            .put("audio_format", "m4a")
            .put("audio_b64", Base64.encodeToString(readBytes(recording), Base64.NO_WRAP));
        String language = transcriptionLanguage();
        // A blank language setting is left out of the request.
        if (!language.isEmpty()) body.put("language", language);
        return post("/api/mobile/transcribe", body);
    }

    JSONObject turn(JSONArray messages, JSONArray toolContext) throws Exception {
        // Null messages become an empty array, so the body always carries a messages field.
        JSONObject body = new JSONObject()
            .put("device_id", "luna-android-assistant")
            .put("model", "orbit")
            .put("reasoning", "balanced")
            .put("thinking", true)
            .put("voice_mode", true)
            .put("voice", voice())
            .put("personality", prefs.getString("luna_personality", "balanced"))
            .put("user_name", prefs.getString("account_username", ""))
            .put("messages", messages == null ? new JSONArray() : messages);
        if (toolContext != null && toolContext.length() > 0) {
            // Tool results are already supplied, so further tool calls are disabled.
            body.put("tool_context", toolContext);
            body.put("disable_tools", true);
        }
        return post("/api/mobile/text-chat", body);
    }

    JSONObject tool(String name, JSONObject arguments) throws Exception {
        // Null arguments are sent as an empty object.
        return post("/api/realtime/tool", new JSONObject()
            .put("device_id", "luna-android-assistant")
            .put("name", name)
            .put("arguments", arguments == null ? new JSONObject() : arguments));
    }

    JSONObject tts(String text, String language) throws Exception {
        return post("/api/tts", new JSONObject()
            .put("text", text)
            .put("voice", voice())
            .put("audio_format", "wav")
            .put("language", language == null ? "" : language)
            .put("instructions", "Speak only in the language of the supplied text, with a natural native accent, clear pronunciation, and no American cadence unless the text is American English."));
    }

    String classifyCallConfirmation(String utterance, String contact) throws Exception {
        JSONObject result = post("/api/mobile/call-confirmation", new JSONObject()
            .put("transcript", utterance)
            .put("contact", contact));
        // A response without a decision field yields unknown.
        return result.optString("decision", "unknown");
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        // Trailing slashes are stripped so the base joins the path, which starts with /, with a
        // single slash; a blank setting falls back to the default server.
        String server = prefs.getString("server", DEFAULT_SERVER).trim().replaceAll("/+$", "");
        if (server.isEmpty()) server = DEFAULT_SERVER;
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(180000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        String token = prefs.getString("token", "").trim();
        // The token goes out both as a Bearer header and as X-API-Key; without a token the request
        // is sent with neither header.
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-API-Key", token);
        }
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
        int code = connection.getResponseCode();
        // Error responses are read from the error stream, which can be null; readAll then returns
        // {}.
        InputStream input = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String response = readAll(input);
        // Disconnecting before the status check is possible because the error body is already read
        // and can go into the exception message.
        connection.disconnect();
        if (code < 200 || code >= 400) throw new IllegalStateException("HTTP " + code + " " + response);
        // A response that is not a JSON object makes this throw a JSONException.
        return new JSONObject(response);
    }

    private static byte[] readBytes(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int length;
            while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
            return output.toByteArray();
        }
    }

    private static String readAll(InputStream input) throws Exception {
        // A null stream yields the text of an empty JSON object.
        if (input == null) return "{}";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
            return output.toString();
        }
    }
}
