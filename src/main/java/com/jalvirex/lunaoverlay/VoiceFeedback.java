/*
 * Synthesizes a short three-note chime in memory and plays it once on a background thread.
 * connectionChime builds 0.52 s of 16-bit mono samples by summing decaying tones from note and
 * applying an overall fade in and out. playConnectionChime loads those samples into a static-mode
 * AudioTrack, plays them, and sleeps until they finish. It then stops and releases the track,
 * discarding any exception.
 */
package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

final class VoiceFeedback {
    private static final int SAMPLE_RATE = 48_000;

    private VoiceFeedback() {
    }

    static void playConnected(Context context) {
        // Each call starts its own thread, so the caller is not held up by the playback sleep.
        new Thread(VoiceFeedback::playConnectionChime, "luna-voice-chime").start();
    }

    private static void playConnectionChime() {
        AudioTrack track = null;
        try {
            short[] pcm = connectionChime();
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.setVolume(0.72f);
            track.play();
            // Sleeping 620 ms outlasts the 520 ms clip, so stop() does not cut the chime short.
            Thread.sleep(620L);
        } catch (Exception ignored) {
        } finally {
            // Stop and release run even if building or playing failed, and each is guarded so a
            // failed stop still lets release free the track.
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception ignored) {
                }
                try {
                    track.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static short[] connectionChime() {
        // 48,000 × 0.52 gives 24,960 samples.
        int count = Math.round(SAMPLE_RATE * 0.52f);
        short[] samples = new short[count];
        for (int index = 0; index < count; index++) {
            double time = index / (double) SAMPLE_RATE;
            // The notes start at 0, 75 and 165 ms and overlap, with decreasing amplitude, so the
            // last one ends at 0.455 s, inside the clip.
            double notes =
                    note(time, 659.25, 0.0, 0.27, 0.42) +
                            note(time, 987.77, 0.075, 0.28, 0.34) +
                            note(time, 1318.51, 0.165, 0.29, 0.22);
            // An 18 ms fade-in and a 60 ms fade-out avoid clicks at the edges: at 0.49 s the
            // fade-out factor is 0.03 / 0.06 = 0.5.
            double fadeIn = Math.min(1.0, time / 0.018);
            double fadeOut = Math.min(1.0, (0.52 - time) / 0.060);
            double value = notes * (fadeIn * fadeOut);
            // The summed notes and overtones can exceed 1, so values are clipped to ±1 before
            // scaling to the 16-bit range.
            samples[index] = (short) Math.round(Math.max(-1.0, Math.min(1.0, value)) * Short.MAX_VALUE);
        }
        return samples;
    }

    private static double note(
            double time,
            double frequency,
            double start,
            double duration,
            double amplitude
    ) {
        double local = time - start;
        // Outside its own window a note is silent.
        if (local < 0.0 || local > duration) {
            return 0.0;
        }
        // A 16 ms linear attack, then exponential decay to e^-4.4 (about 1.2%) by the end of the
        // note.
        double attack = Math.min(1.0, local / 0.016);
        double decay = Math.exp(-4.4 * local / duration);
        double sine = Math.sin(2.0 * Math.PI * frequency * local);
        // A quiet partial at 2.01 times the frequency, at 18% level, added to the main sine.
        double overtone = Math.sin(2.0 * Math.PI * frequency * 2.01 * local) * 0.18;
        return amplitude * attack * decay * (sine + overtone);
    }
}
