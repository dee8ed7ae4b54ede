/*
 * Runs a full-screen voice conversation over other apps. show builds the window and starts
 * recording. An orb tap stops the recorder and queues runTurn on a single worker thread, which
 * transcribes the audio, asks the server, runs any tool calls, asks again with their results and
 * speaks the reply. Views and the recorder are touched on the main handler, while the worker does
 * the network calls and audio playback and reports back through post, which drops updates once the
 * window is gone. The busy flag blocks a new recording while a turn runs, and the answer latch
 * lets a tool on the worker wait for the user's next finished recording.
 */
package com.jalvirex.lunaoverlay;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The overlay window. It listens, sends the recording to the assistant server, runs the reply's
 * tool calls and speaks the answer. A tap on the orb ends a recording or starts the next turn; a
 * tap outside the orb, or back, closes the overlay and ends the conversation.
 */
public final class LunaOverlayService extends Service {
    private static final String TAG = "LunaOverlay";
    private static final String SCREEN_TOOL = "luna_read_screen";
    /**
     * Every view update and the level poll run on this handler; the worker reaches the views only
     * by posting here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private FrameLayout root;
    private OrbGlowView glow;
    private LunaOrbView orb;
    private RecordingWaveformView waveform;
    private ShimmerTextView status;
    private LunaVoiceClient client;
    private AndroidDeviceToolExecutor tools;
    /** Messages and the worker live as long as the window; all network work runs on the worker. */
    private JSONArray messages;
    /**
     * Single-threaded, so queued turns run one at a time and in order; it is created only once the
     * window has been added.
     */
    private ExecutorService worker;
    /**
     * Non-null exactly while the microphone is recording; onOrbTap uses this to choose between
     * stopping and starting.
     */
    private MediaRecorder recorder;
    /**
     * Every recording overwrites the same cache file, so the transcription always reads the latest
     * recording.
     */
    private File recording;
    /**
     * Set on the main thread when a turn is queued and cleared in runTurn's finally on the worker,
     * hence volatile.
     */
    private volatile boolean busy;
    /** Set while a tool waits for a spoken answer; the tap that ends the recording releases it. */
    private volatile CountDownLatch answer;

    /**
     * Every 60 ms, turns the recorder's peak amplitude into a 0..1 level; for example 8000 / 32767
     * ≈ 0.24, above 0.12, so the orb shows USER_SPEAKING. The poll ends itself once the recorder
     * is released.
     */
    private final Runnable levelPoll = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) return;
            float level;
            try {
                level = recorder.getMaxAmplitude() / 32767f;
            } catch (RuntimeException ignored) {
                level = 0f;
            }
            waveform.pushLevel(level);
            orb.setAudioLevel(level);
            orb.setState(level > 0.12f ? LunaOrbView.State.USER_SPEAKING : LunaOrbView.State.LISTENING);
            main.postDelayed(this, 60);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One invocation starts the service several times; only the first start adds the window.
        if (root == null) show();
        // A killed process does not bring the overlay back on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // close returns at once when no window is shown, so it is fine to run after close already
        // stopped the service.
        close();
        super.onDestroy();
    }

    private void show() {
        client = new LunaVoiceClient(this);
        tools = new AndroidDeviceToolExecutor(this);
        messages = new JSONArray();
        busy = false;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Both the press and the release of back are consumed, and the overlay closes on the
        // release.
        root = new FrameLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
                if (event.getAction() == KeyEvent.ACTION_UP) close();
                return true;
            }
        };
        root.setBackgroundColor(Color.argb(150, 0, 0, 0));
        // Taps on the dimmed area close the overlay; the orb handles its own clicks, so taps on it
        // do not reach this listener.
        root.setOnClickListener(v -> close());
        glow = new OrbGlowView(this);
        root.addView(glow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        orb = new LunaOrbView(this);
        orb.setOnClickListener(v -> onOrbTap());
        // The glow follows the orb's centre with a radius of 0.435 of its width, about 73 dp for
        // the 168 dp orb.
        orb.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                glow.setOrb((left + right) / 2f, (top + bottom) / 2f, (right - left) * 0.435f, true));
        int size = AutoUpdateManager.dp(this, 168);
        root.addView(orb, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        status = new ShimmerTextView(this);
        status.setShimmerColors(Color.rgb(177, 184, 198), Color.WHITE);
        status.setTextSize(17);
        status.setGravity(Gravity.CENTER);
        int margin = AutoUpdateManager.dp(this, 24);
        status.setPadding(margin, 0, margin, 0);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        statusParams.topMargin = AutoUpdateManager.dp(this, 260);
        root.addView(status, statusParams);
        waveform = new RecordingWaveformView(this);
        FrameLayout.LayoutParams waveParams = new FrameLayout.LayoutParams(
                AutoUpdateManager.dp(this, 220), AutoUpdateManager.dp(this, 48), Gravity.CENTER);
        waveParams.topMargin = AutoUpdateManager.dp(this, 160);
        root.addView(waveform, waveParams);

        // Without FLAG_NOT_FOCUSABLE the window takes focus, which is how the root's key handler
        // receives back.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        MotionTuning.preferHighRefreshRate(params, windowManager);
        try {
            windowManager.addView(root, params);
        } catch (RuntimeException failure) {
            Log.w(TAG, "The overlay window was refused", failure);
            // Clearing root lets a later start try again and keeps close from removing a window
            // that was never added.
            root = null;
            stopSelf();
            return;
        }
        worker = Executors.newSingleThreadExecutor();
        VoiceFeedback.playConnected(this);
        orb.setConnected(true);
        startListening("Listening…");
    }

    private void close() {
        if (root == null) return;
        main.removeCallbacks(levelPoll);
        releaseRecorder();
        // shutdownNow interrupts the worker, so a turn waiting on the answer latch or sleeping in
        // play ends with InterruptedException.
        worker.shutdownNow();
        windowManager.removeView(root);
        root = null;
        stopSelf();
    }

    /**
     * A tap while recording ends it and either releases a waiting tool or queues a turn; a tap
     * while idle starts listening; a tap while a turn runs without recording does nothing.
     */
    private void onOrbTap() {
        if (recorder != null) {
            stopRecording();
            CountDownLatch waiting = answer;
            if (waiting != null) {
                waiting.countDown();
            } else {
                // Set before queuing so a quick second tap cannot start a recording while the turn
                // is still pending.
                busy = true;
                worker.execute(this::runTurn);
            }
        } else if (!busy) {
            startListening("Listening…");
        }
    }

    private void startListening(String prompt) {
        // A question posted by a tool can arrive after the overlay has closed.
        if (root == null) return;
        // Signed out, the overlay shows the error and no recorder is created.
        if (!client.isSignedIn()) {
            setState(LunaOrbView.State.ERROR, "Sign in to Luna in the app first.");
            return;
        }
        recording = new File(getCacheDir(), "luna-voice.m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception failure) {
            // Releasing here keeps recorder null after a failed setup, so the next tap starts
            // listening instead of trying to stop a broken recorder.
            releaseRecorder();
            setState(LunaOrbView.State.ERROR, "The microphone is not available.");
            return;
        }
        setState(LunaOrbView.State.LISTENING, prompt);
        main.post(levelPoll);
    }

    private void stopRecording() {
        main.removeCallbacks(levelPoll);
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
            // Stopping right after the start throws when nothing was captured yet.
        }
        releaseRecorder();
        setState(LunaOrbView.State.THINKING, "Transcribing…");
    }

    private void releaseRecorder() {
        if (recorder == null) return;
        recorder.release();
        recorder = null;
    }

    /**
     * The user's words go into the history before the server call; when the reply asks for tools,
     * each call's name, arguments and result are sent in a second request with the same history.
     * Only the spoken text of each side is kept in messages.
     */
    private void runTurn() {
        try {
            String heard = transcribe();
            messages.put(new JSONObject().put("role", "user").put("content", heard));
            post(LunaOrbView.State.THINKING, heard);
            JSONObject reply = client.turn(messages, null);
            JSONArray calls = reply.optJSONArray("tool_calls");
            if (calls != null && calls.length() > 0) {
                JSONArray toolContext = new JSONArray();
                for (int index = 0; index < calls.length(); index++) {
                    JSONObject call = calls.getJSONObject(index);
                    String name = call.optString("name", "");
                    JSONObject arguments = arguments(call.opt("arguments"));
                    post(LunaOrbView.State.TOOL, "Working on it…");
                    toolContext.put(new JSONObject().put("name", name).put("arguments", arguments)
                            .put("result", runTool(name, arguments)));
                }
                reply = client.turn(messages, toolContext);
            }
            String text = reply.optString("reply", "").trim();
            messages.put(new JSONObject().put("role", "assistant").put("content", text));
            speak(text);
            post(LunaOrbView.State.IDLE, text);
        } catch (InterruptedException closed) {
            // The worker was shut down by close; the interrupt flag is restored and nothing is
            // shown because the window is gone.
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            Log.w(TAG, "Voice turn failed", failure);
            post(LunaOrbView.State.ERROR, describe(failure));
        } finally {
            // Cleared on every outcome so the next tap can start listening again.
            busy = false;
        }
    }

    private String transcribe() throws Exception {
        String text = client.transcribe(recording).optString("text", "").trim();
        // The IllegalArgumentException carries a message that describe shows to the user as it is.
        if (text.isEmpty()) throw new IllegalArgumentException("I didn't catch that. Tap to try again.");
        return text;
    }

    /**
     * The screen tool runs here, the two call tools go through spoken confirmation, other device
     * tools go to the local executor, and anything left is sent to the server.
     */
    private JSONObject runTool(String name, JSONObject arguments) throws Exception {
        if (SCREEN_TOOL.equals(name)) {
            JSONObject result = new JSONObject(ScreenCaptureSession.captureJson(this));
            // Without a picture the result says why, in words meant to be spoken.
            if (!result.optBoolean("ok")) speak(result.optString("spoken_response", ""));
            return result;
        }
        if ("luna_call_contact".equals(name) || "luna_phone_call".equals(name)) return confirmCall(arguments);
        if (tools.handles(name)) return tools.execute(name, arguments);
        return client.tool(name, arguments);
    }

    /** A call is placed only after the user answers yes aloud. */
    private JSONObject confirmCall(JSONObject arguments) throws Exception {
        AndroidDeviceToolExecutor.Contact contact = tools.resolveContact(arguments);
        // With no contact resolved, the executor's own call result is returned without asking
        // anything.
        if (contact == null) return tools.call(null, true);
        String question = "Should I call " + contact.name + "?";
        speak(question);
        CountDownLatch tapped = new CountDownLatch(1);
        answer = tapped;
        String heard;
        try {
            // The recorder belongs to the main thread, so listening is started there with the
            // question shown as the prompt.
            main.post(() -> startListening(question));
            // Blocks the worker until onOrbTap counts the latch down after stopping that
            // recording.
            tapped.await();
            heard = client.transcribe(recording).optString("text", "").trim();
        } finally {
            // Cleared in finally so later taps queue normal turns instead of counting down a stale
            // latch.
            answer = null;
        }
        // Only the exact answer "confirm" places the call; any other classification returns
        // call_not_confirmed.
        if ("confirm".equals(client.classifyCallConfirmation(heard, contact.name))) {
            return tools.call(contact, arguments.optBoolean("direct", true));
        }
        return new JSONObject().put("ok", false).put("error", "call_not_confirmed").put("contact", contact.name);
    }

    private void speak(String text) throws Exception {
        // Empty text makes no speech request and plays nothing.
        if (text.isEmpty()) return;
        JSONObject audio = client.tts(text, client.transcriptionLanguage());
        // The status switches to the spoken text only after the audio has arrived, just before
        // playback.
        post(LunaOrbView.State.SPEAKING, text);
        play(Base64.decode(audio.optString("audio_b64", ""), Base64.DEFAULT));
    }

    /** Plays 16-bit PCM WAV, feeding each 40 ms chunk's loudness to the orb as it is written. */
    private void play(byte[] wav) throws InterruptedException {
        ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        int rate = 24_000;
        int start = -1;
        int end = 0;
        // Walks the RIFF chunks after the 12-byte header: each has a 4-byte id, a 4-byte
        // little-endian length and a body padded to an even size; a 16-byte fmt chunk at 12 puts
        // the next chunk at 36.
        for (int offset = 12; offset + 8 <= wav.length; ) {
            String chunk = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            int length = bytes.getInt(offset + 4);
            if ("fmt ".equals(chunk)) {
                // Within fmt, the channel count sits 2 bytes into the body and the sample rate 4
                // bytes in; without a fmt chunk, mono at 24000 Hz is assumed.
                channels = bytes.getShort(offset + 10);
                rate = bytes.getInt(offset + 12);
            } else if ("data".equals(chunk)) {
                start = offset + 8;
                // The end is clamped so a declared length past the array cannot read beyond it.
                end = Math.min(wav.length, start + length);
                break;
            }
            offset += 8 + length + (length & 1);
        }
        if (start < 0) throw new IllegalStateException("The reply's audio has no samples.");
        boolean earpiece = "earpiece".equals(client.audioOutput());
        // Bytes in 40 ms of 16-bit audio: 24000 Hz mono gives 24000 × 1 × 2 / 25 = 1920.
        int step = rate * channels * 2 / 25;
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The track buffer holds at least one chunk.
        int buffer = Math.max(step, AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(earpiece ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(channelMask)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(buffer)
                .build();
        try {
            track.play();
            for (int offset = start; offset < end; offset += step) {
                int count = Math.min(step, end - offset);
                double sum = 0;
                // Stops before a half sample at the chunk's end; stereo samples of both channels
                // are summed together.
                for (int index = offset; index + 1 < offset + count; index += 2) {
                    double sample = bytes.getShort(index) / 32768.0;
                    sum += sample * sample;
                }
                // RMS of the chunk scaled by 3 and capped at 1, so an RMS of 0.1 drives the orb at
                // 0.3; max(1, …) avoids dividing by zero samples.
                float level = (float) Math.min(1.0, Math.sqrt(sum / Math.max(1, count / 2)) * 3.0);
                main.post(() -> orb.setAudioLevel(level));
                // In stream mode the write blocks until there is room, which paces this loop and
                // the orb levels to the playback.
                track.write(wav, offset, count);
            }
            // The last buffer still plays after the final write.
            Thread.sleep(buffer * 1000L / (rate * channels * 2L));
        } finally {
            // The track is stopped and released even when close interrupts the sleep.
            track.stop();
            track.release();
        }
    }

    /**
     * Accepts arguments as an object, as JSON text, or as null or blank, which yields an empty
     * object; malformed text throws and the turn fails.
     */
    private static JSONObject arguments(Object raw) throws Exception {
        if (raw instanceof JSONObject) return (JSONObject) raw;
        String text = raw == null ? "" : raw.toString().trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String describe(Exception failure) {
        // IllegalArgumentException messages, such as transcribe's, are written for the user and
        // shown verbatim.
        if (failure instanceof IllegalArgumentException) return failure.getMessage();
        if (failure instanceof IOException) return "Can't reach the assistant server. Tap to try again.";
        return "The assistant server had a problem. Tap to try again.";
    }

    private void post(LunaOrbView.State state, String text) {
        // Runs on the main thread; the root check drops worker updates that arrive after close.
        main.post(() -> {
            if (root != null) setState(state, text);
        });
    }

    /**
     * Main thread only; IDLE and ERROR show final text without shimmer, every other state shows
     * activity text.
     */
    private void setState(LunaOrbView.State state, String text) {
        orb.setState(state);
        glow.setLit(state == LunaOrbView.State.SPEAKING);
        waveform.setTranscribing(state == LunaOrbView.State.THINKING || state == LunaOrbView.State.TOOL);
        if (state == LunaOrbView.State.IDLE || state == LunaOrbView.State.ERROR) {
            status.setShimmering(false);
            status.setText(text);
        } else {
            status.setActivityText(text);
        }
    }
}
