/*
 * Fetches the status page of a live stream's server in doInBackground and hands the result to the
 * listener in onPostExecute. The errorCode field carries a failure from the first method to the
 * second, and 0 means success. Any failure makes doInBackground return TrackResult.empty().
 * onPostExecute then calls onError before onResult, so the listener always gets a result.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html) and reports what it holds. When the
 * server has no usable page it reports onError (-1 unreachable or HTTP error, -3 unparseable) and
 * then the empty result, so the screen's dialog still closes.
 */
public class MetadataTask extends TrackInfoTask<String, TrackResult> {
    public interface PlayerListener {
        void onResult(TrackResult result);

        /** uri is the stream whose server failed. */
        void onError(String uri, int errorCode);
    }

    private final PlayerListener listener;
    private String uri;
    private int errorCode;

    public MetadataTask(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        // Only the first uri is used, and it is kept so onPostExecute can name the stream in
        // onError.
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        String page;
        HttpURLConnection connection = null;
        try {
            URL status = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Such servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, redirects included, counts as unreachable and gives -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return TrackResult.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is gathered as bytes and decoded only at the end, so a multi-byte
                // UTF-8 character split across two 4096-byte reads still decodes correctly.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                page = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            errorCode = -1;
            return TrackResult.empty();
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        TrackResult result = TrackResult.parse(page);
        // A null from parse means the page was read but not understood, which gives -3 instead of
        // -1.
        if (result == null) {
            errorCode = -3;
            return TrackResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // errorCode stays 0 unless one of the failure branches set it.
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onResult(result);
    }
}
