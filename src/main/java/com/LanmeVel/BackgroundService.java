package com.LanmeVel;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater). Start intents are handled one at a time on a background thread, in the
 * order they arrive, and the service stops itself after the last one. Results go out as local
 * broadcasts, the given prefix followed by the result name, carrying the request's extras. A
 * request that fails is answered with ERROR and an ERROR_MESSAGE; requests still waiting when the
 * service is destroyed are answered with CANCELLED.
 */
abstract class BackgroundService extends Service {
    private final String broadcastPrefix;
    private final boolean foreground;
    private ExecutorService executor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * @param foreground True for a service started with startForegroundService: it puts itself
     *                   in the foreground while it runs.
     */
    BackgroundService(String broadcastPrefix, boolean foreground) {
        this.broadcastPrefix = broadcastPrefix;
        this.foreground = foreground;
    }

    /**
     * Does the work of one start intent on the background thread.
     */
    abstract void handle(Intent request) throws IOException;

    private final class Request implements Runnable {
        final Intent intent;
        final int startId;

        Request(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }

        @Override
        public void run() {
            try {
                handle(intent);
            } catch (IOException | RuntimeException e) {
                String message = e.getMessage();
                send(reply("ERROR", intent).putExtra("com.LanmeVel.extra.ERROR_MESSAGE",
                        message != null && message.length() > 0 ? message : e.toString()));
            } finally {
                stopSelf(startId);
            }
        }
    }

    /**
     * A broadcast for the result with the request's extras.
     */
    final Intent reply(String result, Intent request) {
        Intent intent = new Intent(broadcastPrefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    final void send(Intent broadcast) {
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // AudioCacheService creates the "audio_cache" channel before it starts this service.
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .build();
            startForeground(R.id.audio_cache_file_notification, notification);
        }
        if (intent != null) {
            executor.execute(new Request(intent, startId));
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Runnable waiting : executor.shutdownNow()) {
            send(reply("CANCELLED", ((Request) waiting).intent));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
