/*
 * Turns a request naming a cache file into a parsed AudioCacheMap registered with
 * AudioCacheService, then tells local receivers how it went. read builds the map from the file's
 * UTF-8 JSON, and onHandleIntent maps the outcome to LOADED, FILE_NOT_FOUND or ERROR and echoes
 * the file name and merge flag back.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app-private storage, one request at a time in order, and hands the map
 * over through AudioCacheService.putCache before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.AWholeNewWorldSong.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file in 8 KiB chunks before parsing, because JSONObject needs the full text;
     * a parse failure is rethrown as IOException, so callers handle a single exception type.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException e) {
            throw new IOException("Bad cache file " + filename, e);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            // FileNotFoundException is caught before IOException because it is a subclass of it; a
            // missing file gives FILE_NOT_FOUND without printing a stack trace.
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action name, so receivers register for each outcome separately.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // The merge flag is copied from the request, defaulting to false, so the receiver knows
        // what to do with the loaded map.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
