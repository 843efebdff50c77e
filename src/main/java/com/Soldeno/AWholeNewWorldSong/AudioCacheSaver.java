/*
 * Persists the AudioCacheMap registered with AudioCacheService under a given file name and reports
 * SAVED or ERROR by local broadcast. write turns the map into UTF-8 JSON and replaces the file;
 * workNotification builds the ongoing notification that this service and AudioCacheUpdater pass to
 * startForeground. onStartCommand enters the foreground on each start, before IntentService queues
 * the intent for onHandleIntent.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache holds under a file name to that file in
 * app-private storage. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.AWholeNewWorldSong.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try {
            // The bytes are built before openFileOutput, which truncates the file in MODE_PRIVATE,
            // so a JSON failure leaves the old file as it was.
            byte[] bytes = map.toJson().toString().getBytes("UTF-8");
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException("Cache not writable as JSON", e);
        }
    }

    /**
     * The notification a started-in-the-foreground cache service shows while it works.
     */
    static Notification workNotification(Context context) {
        // Uses channel id audio_cache and the system download icon, and is ongoing so the user
        // cannot swipe it away.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start takes a new id from NotificationIds.next, before super queues the intent.
        startForeground(NotificationIds.next(), workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stands unless a registered map exists and write succeeds; an unknown file name
        // writes nothing.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
