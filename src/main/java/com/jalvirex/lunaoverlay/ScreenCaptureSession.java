/*
 * Holds one MediaProjection for the whole process in static fields, with a VirtualDisplay and
 * ImageReader pair created lazily from it. The class lock guards these fields. captureJson mirrors
 * the screen into the reader on first use and waits for a frame. It converts the frame into a
 * bitmap, scales it down, encodes it as JPEG and returns base64 in a JSON string. Every failure is
 * returned as JSON too, with "ok" false, an error code and a spoken message. release is the
 * explicit teardown and stops the projection. releaseFromCallback runs when the system stops the
 * projection and only drops the references.
 */
package com.jalvirex.lunaoverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

final class ScreenCaptureSession {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static MediaProjection mediaProjection;
    private static MediaProjection.Callback projectionCallback;
    private static VirtualDisplay virtualDisplay;
    private static ImageReader imageReader;

    private ScreenCaptureSession() {}

    /**
     * Releasing first stops the previous projection and unregisters its callback before the new
     * one is stored. The new callback runs on the main looper and clears the state when the system
     * ends the projection.
     */
    static synchronized void setProjection(MediaProjection projection) {
        release();
        mediaProjection = projection;
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                releaseFromCallback();
            }
        };
        mediaProjection.registerCallback(projectionCallback, MAIN);
    }

    static synchronized boolean isReady() {
        return mediaProjection != null;
    }

    /**
     * The lock is held only to check and set up the reader, so polling for a frame does not block
     * other callers for the whole wait.
     */
    static String captureJson(Context context) {
        synchronized (ScreenCaptureSession.class) {
            if (mediaProjection == null) {
                return json(false, "screen_permission_required", "Autorizza la cattura schermo e poi chiedimelo di nuovo.");
            }
            ensureImageReaderLocked(context);
        }

        Image image = waitForLatestImage(3600);
        if (image == null) {
            return json(false, "screen_capture_timeout", "Non sono riuscita a leggere lo schermo adesso.");
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            // The plane's rows can be wider than the image. With width 1080, pixelStride 4 and
            // rowStride 4352, the padding is 32 bytes, so the buffer is copied into a
            // 1088-pixel-wide bitmap whose layout matches, then cropped back to 1080.
            int rowPadding = Math.max(0, rowStride - pixelStride * width);
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
            padded.recycle();

            // scaleForVision returns its argument unchanged when no scaling is needed, so the
            // full-size bitmap is recycled only if a new one was made.
            Bitmap scaled = scaleForVision(bitmap);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 72, output);
            scaled.recycle();
            String base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            return new JSONObject()
                    .put("ok", true)
                    .put("mime", "image/jpeg")
                    .put("image_b64", base64)
                    .toString();
        } catch (Exception failure) {
            // String.valueOf turns a null exception message into the text "null".
            return json(false, "screen_capture_failed", String.valueOf(failure.getMessage()));
        } finally {
            // Closing the image frees its buffer in the reader, which holds at most two images at
            // a time.
            image.close();
        }
    }

    static void release() {
        MediaProjection projectionToStop;
        synchronized (ScreenCaptureSession.class) {
            releaseDisplaysLocked();
            projectionToStop = mediaProjection;
            // Its stop callback would otherwise clear a projection set after it.
            if (projectionToStop != null) projectionToStop.unregisterCallback(projectionCallback);
            mediaProjection = null;
            projectionCallback = null;
        }
        // The projection is stopped on a local copy after the lock is dropped, once the fields are
        // already null for other threads, and any failure from stop is ignored.
        if (projectionToStop != null) {
            try {
                projectionToStop.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The system has already stopped this projection, so only the displays and references are
     * dropped, with no stop call.
     */
    private static synchronized void releaseFromCallback() {
        releaseDisplaysLocked();
        mediaProjection = null;
        projectionCallback = null;
    }

    /**
     * Caller must hold the class lock; the null checks make a second call do nothing.
     */
    private static void releaseDisplaysLocked() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private static void ensureImageReaderLocked(Context context) {
        if (mediaProjection == null || imageReader != null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.max(1, metrics.widthPixels);
        int height = Math.max(1, metrics.heightPixels);
        // RGBA_8888 frames have the same byte layout as an ARGB_8888 bitmap, which the copy in
        // captureJson relies on. A maxImages value of 2 lets acquireLatestImage drop the older
        // frame.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "LunaScreen",
                width,
                height,
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(),
                null,
                MAIN
        );
    }

    private static Image waitForLatestImage(long timeoutMs) {
        long started = System.currentTimeMillis();
        Image latest = null;
        // The wait lasts at least 250 ms and polls every 120 ms, so 3600 ms allows about 30
        // attempts. An interrupt restores the thread's flag and returns null, which captureJson
        // reports as a timeout.
        while (System.currentTimeMillis() - started < Math.max(250, timeoutMs)) {
            synchronized (ScreenCaptureSession.class) {
                if (imageReader != null) {
                    latest = imageReader.acquireLatestImage();
                }
            }
            if (latest != null) {
                return latest;
            }
            try {
                Thread.sleep(120);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private static Bitmap scaleForVision(Bitmap source) {
        int longest = Math.max(source.getWidth(), source.getHeight());
        // The longest side is capped at 1080: a 1080x2400 frame gets ratio 0.45 and becomes
        // 486x1080, while smaller frames pass through unchanged.
        if (longest <= 1080) {
            return source;
        }
        float ratio = 1080f / longest;
        int width = Math.max(1, Math.round(source.getWidth() * ratio));
        int height = Math.max(1, Math.round(source.getHeight() * ratio));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    private static String json(boolean ok, String error, String message) {
        try {
            return new JSONObject()
                    .put("ok", ok)
                    .put("error", error)
                    .put("spoken_response", message)
                    .toString();
        } catch (Exception exception) {
            // A fixed string is returned if building the JSON itself fails, so callers still get
            // parseable JSON.
            return "{\"ok\":false,\"error\":\"json_failed\"}";
        }
    }
}
