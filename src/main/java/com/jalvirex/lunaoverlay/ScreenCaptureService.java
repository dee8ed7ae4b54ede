/*
 * Foreground service that owns the screen-capture permission for as long as it runs. An
 * ACTION_SCREEN_RESULT intent carries the permission result in the "resultCode" and "data" extras.
 * The service first promotes itself to a media-projection foreground service with an ongoing
 * notification, then turns the result into a MediaProjection and hands it to ScreenCaptureSession,
 * which does the actual capturing. The notification's "Spegni" button sends ACTION_STOP back to
 * this service, which releases the session and stops. Destroying the service also releases the
 * session.
 */
package com.jalvirex.lunaoverlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

public final class ScreenCaptureService extends Service {
    public static final String ACTION_STOP = "com.jalvirex.lunaoverlay.SCREEN_STOP";
    public static final String ACTION_SCREEN_RESULT = "com.jalvirex.lunaoverlay.SCREEN_RESULT";
    private static final String CHANNEL_ID = "luna_screen_capture";
    private static final int NOTIFICATION_ID = 7402;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, becomes an empty action,
        // which starts the foreground notification but touches no projection.
        String action = intent != null ? intent.getAction() : "";
        if (ACTION_STOP.equals(action)) {
            ScreenCaptureSession.release();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The foreground start comes before handleScreenResult because Android requires a running
        // media-projection foreground service when getMediaProjection is called. If it fails, the
        // service stops without reading the result.
        if (!startProjectionForeground()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SCREEN_RESULT.equals(action)) {
            handleScreenResult(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ScreenCaptureSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleScreenResult(Intent intent) {
        // A resultCode of 0 is Activity.RESULT_CANCELED, meaning the user refused, so the service
        // stops without creating a projection.
        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent data = intent.getParcelableExtra("data");
        if (resultCode == 0 || data == null) {
            stopSelf();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            MediaProjection projection = manager.getMediaProjection(resultCode, data);
            ScreenCaptureSession.setProjection(projection);
        } catch (RuntimeException ignored) {
            ScreenCaptureSession.release();
            stopSelf();
        }
    }

    private boolean startProjectionForeground() {
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private Notification buildNotification() {
        Intent stopIntent = new Intent(this, ScreenCaptureService.class).setAction(ACTION_STOP);
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later. Request code 1
        // and FLAG_UPDATE_CURRENT let every build reuse the same stop intent.
        PendingIntent stopPending = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Android 8 and later reject notifications without a channel, so the builder is bound to
        // the channel that onCreate registered.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_tile_circle)
                .setContentTitle("Luna vede lo schermo")
                .setContentText("Cattura schermo attiva solo quando autorizzata.")
                .setOngoing(true)
                .addAction(R.drawable.ic_tile_circle, "Spegni", stopPending)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Low importance shows the notification without sound or a heads-up popup.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Luna Screen",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
