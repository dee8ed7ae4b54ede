/*
 * Stand-in for Luna's assistant server, for runs and tests on this machine. It speaks the same
 * JSON protocol as the real server, but recognises no speech and runs no language model: the
 * "recording" is read as UTF-8 text, a message "tool_name {json}" asks for that tool, other
 * messages are echoed, and the speech it returns is a tone whose length follows the text.
 * Start: AssistantServerStub PORT TOKEN (listens on 127.0.0.1 and accepts only that token).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistantServerStub {
    private static final Pattern TOOL_REQUEST = Pattern.compile("^(\\w+)\\s+(\\{.*\\})$", Pattern.DOTALL);
    private static final int SAMPLE_RATE = 16_000;

    private AssistantServerStub() {
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Assistant server stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String key = exchange.getRequestHeaders().getFirst("X-API-Key");
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                if (!token.equals(key) || !("Bearer " + token).equals(bearer)) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject reply = answer(exchange.getRequestURI().getPath(), request);
                send(exchange, reply == null ? 404 : 200, reply == null ? "{\"error\":\"not_found\"}" : reply.toString());
            } catch (Exception failure) {
                send(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(failure)) + "}");
            }
        });
        server.start();
        return server;
    }

    private static JSONObject answer(String path, JSONObject request) throws Exception {
        switch (path) {
            case "/api/mobile/transcribe":
                byte[] audio = Base64.getDecoder().decode(request.getString("audio_b64"));
                return new JSONObject().put("text", new String(audio, StandardCharsets.UTF_8).trim());
            case "/api/mobile/text-chat":
                return chat(request);
            case "/api/realtime/tool":
                JSONObject arguments = request.optJSONObject("arguments");
                JSONObject result = new JSONObject(arguments == null ? "{}" : arguments.toString());
                return result.put("ok", true).put("tool", request.getString("name"));
            case "/api/tts":
                return new JSONObject().put("audio_b64", Base64.getEncoder().encodeToString(wav(request.getString("text"))));
            case "/api/mobile/call-confirmation":
                return new JSONObject().put("decision", decide(request.optString("transcript", "")));
            default:
                return null;
        }
    }

    private static JSONObject chat(JSONObject request) throws Exception {
        JSONArray context = request.optJSONArray("tool_context");
        if (context != null) {
            StringBuilder reply = new StringBuilder();
            for (int index = 0; index < context.length(); index++) {
                JSONObject item = context.getJSONObject(index);
                JSONObject result = item.optJSONObject("result");
                if (result != null) result.remove("image_b64");
                reply.append(index == 0 ? "" : " ").append(item.getString("name")).append(" returned ")
                        .append(result == null ? "nothing" : result.toString()).append('.');
            }
            return new JSONObject().put("reply", reply.toString());
        }
        JSONArray messages = request.getJSONArray("messages");
        String said = messages.getJSONObject(messages.length() - 1).getString("content").trim();
        Matcher tool = TOOL_REQUEST.matcher(said);
        if (tool.matches()) {
            JSONObject call = new JSONObject().put("name", tool.group(1)).put("arguments", new JSONObject(tool.group(2)));
            return new JSONObject().put("reply", "").put("tool_calls", new JSONArray().put(call));
        }
        return new JSONObject().put("reply", "You said: " + said);
    }

    private static String decide(String transcript) {
        String words = " " + transcript.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}]+", " ") + " ";
        if (words.matches(".* (no|don't|dont|cancel|stop|nope) .*")) return "cancel";
        if (words.matches(".* (yes|yeah|sure|ok|okay|call) .*")) return "confirm";
        return "unknown";
    }

    /** 16-bit mono PCM WAV: a 220 Hz tone, 60 ms for each character of the text. */
    private static byte[] wav(String text) {
        int samples = SAMPLE_RATE * 60 / 1000 * Math.max(1, text.length());
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int index = 0; index < samples; index++) {
            data.putShort((short) (Math.sin(2 * Math.PI * 220 * index / SAMPLE_RATE) * 9000));
        }
        return data.array();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
