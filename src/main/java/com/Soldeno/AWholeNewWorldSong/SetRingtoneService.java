/*
 * Handles one request intent at a time on the IntentService worker thread. The intent carries the
 * track, its asset folder and the sound type. setSound picks the shared folder and media-store
 * flag for that type and writes the track through the media store or to a file. It then sets the
 * new row as the default. open resolves the track's bytes from assets, a local file or the
 * download cache, binding the cache service for the last. The outcome is sent as a local
 * broadcast, so only receivers in this process hear it.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder
 * of that type, adds it to the media store and sets it as the default. Answers with RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Soldeno.AWholeNewWorldSong.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action is ERROR unless setSound returns normally. A missing track and any caught
        // failure both report ERROR.
        String action = PREFIX + "ERROR";
        try {
            if (item != null) {
                setSound(item, folder, type);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Any value other than notification or alarm, unknown ones included, goes to the ringtone
        // folder and flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        // The file name is the uri's last path segment, e.g. "songs/bell.mp3" gives "bell.mp3". It
        // also serves as the title when the track has none.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(flag, true);
        Uri uri = null;
        File target = null;
        OutputStream out;
        // From Q on, the media store row is created first and the bytes go into it. Before Q, the
        // file is written first and the row is inserted afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage takes new files through the media store only.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Media store refused " + name);
            }
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs can fail when another thread created the folder first, so the folder is
            // checked again.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            target = new File(dir, name);
            // DATA points the later insert at the file written here.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            out = new FileOutputStream(target);
        }
        InputStream in = open(item, folder);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when the copy fails part way.
            in.close();
            out.close();
        }
        if (target != null) {
            // getContentUriForPath picks the media table that matches where the file lives.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("Media store refused " + target);
            }
        }
        // uri is the new media row from either branch, so the default sound points at the copy,
        // not at the original track.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The downloaded file of a remote track, asked of the download cache; null when it has none.
     */
    private String getDownloadedPath(final String uri) throws IOException {
        // The answer arrives in the connection callback on the main thread while this worker
        // thread waits on the queue. "" stands for no file, because a LinkedBlockingQueue rejects
        // null.
        final BlockingQueue<String> answer = new LinkedBlockingQueue<String>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be a ServiceBinder around a CacheConnection. A service that has
                // already been collected answers "".
                CacheConnection cache = (CacheConnection) ((ServiceBinder) service).serviceRef.get();
                answer.add(cache != null && cache.isInCache(uri) ? cache.getKeyPath(uri) : "");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        try {
            // poll gives null after five seconds without an answer, which counts as no downloaded
            // file.
            String path = answer.poll(5, TimeUnit.SECONDS);
            // A cached path only counts if the file still exists on disk.
            return path != null && path.length() > 0 && new File(path).exists() ? path : null;
        } catch (InterruptedException e) {
            throw new IOException("Interrupted", e);
        } finally {
            // Unbinding in finally releases the cache service after a timeout or an interrupt as
            // well.
            unbindService(connection);
        }
    }

    /**
     * An asset from the playlist's folder, a file on this device, or a downloaded track.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read relative to the playlist folder, e.g. folder "songs" with uri
            // "bell.mp3" opens "songs/bell.mp3". With no folder, the uri is used as it is.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        // A uri with no scheme is taken as a plain file path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        // Any other scheme works only if the track has already been downloaded; otherwise this
        // throws.
        String path = getDownloadedPath(item.uri);
        if (path != null) {
            return new FileInputStream(path);
        }
        throw new IOException("Not on this device: " + item.uri);
    }
}
