/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancel
 * intents are seen at once on the main thread through onStartCommand and recorded by uri and time.
 * Each request reports DOWNLOADING, then PROGRESS for each chunk, then DOWNLOADED, CANCELLED or
 * ERROR, all as local broadcasts. Data goes to a .part file that is renamed to the target only
 * when complete.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a request (an intent with no action), in order, over HTTP(S). Its CANCEL
 * action stops the download of that uri, whether it runs or still waits in the queue. Every
 * broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.AWholeNewWorldSong.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /** When each uri was last cancelled; a request made before that is dropped. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                // A cancel without a timestamp uses the current time.
                cancelled.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request, String uri) {
        Long when = cancelled.get(uri);
        // A request without a timestamp counts as 0, so any recorded cancel drops it. For example,
        // a cancel at 1000 drops a request stamped 900 but not one stamped 1100.
        return when != null && request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0) <= when;
    }

    private void broadcast(Intent request, String result, String message) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also reach the queue; since they carry an action, they are skipped here.
        if (request == null || request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = request.getStringExtra(PREFIX + "extra.TO_PATH");
        if (isCancelled(request, uri)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File target = new File(path);
        // An existing target is reported as DOWNLOADED without touching the network unless
        // OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 is an error, raised before any file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(request, "ERROR", uri + ": HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so the list must hold lowercase types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcast(request, "ERROR", uri + ": " + type);
                return;
            }
            // This is -1 when the server gives no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancels are checked before each chunk of up to 16384 bytes, so a running
                    // download stops within one chunk.
                    if (isCancelled(request, uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    // The request's extras are added after the progress counts, so each PROGRESS
                    // broadcast carries both.
                    progress.putExtras(request);
                    broadcast(progress, "PROGRESS", null);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop may have ended on a cancel; in that case the partial
            // file is deleted.
            if (isCancelled(request, uri)) {
                part.delete();
                broadcast(request, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                // A failed rename is reported as an error naming the target path.
                broadcast(request, "ERROR", path);
            }
        } catch (IOException e) {
            part.delete();
            broadcast(request, "ERROR", uri + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
