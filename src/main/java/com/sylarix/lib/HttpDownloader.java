/*
 * Fetches one URL on a new thread named HttpDownloader and calls the listener exactly once on that
 * thread, whether the request worked or not. The connection stays open while the listener runs. It
 * is disconnected after the listener returns or throws, so the listener must finish reading the
 * stream before it returns.
 */
package com.sylarix.lib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads a URL on its own thread and hands the response code, body and headers to the listener
 * on that thread. The listener closes the stream. A failed connection gives code -1 and an empty
 * body.
 */
public class HttpDownloader {
    private static final String TAG = "HttpDownloader";

    public interface OnDownloadFinishedListener {
        void onDownloadFinished(int responseCode, InputStream stream, Map<String, List<String>> headers);
    }

    public void downloadFile_Java(final String url, final OnDownloadFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                // Stays -1 when opening the connection or reading the status throws, and the
                // listener is still called.
                int code = -1;
                InputStream stream = null;
                // The listener gets an empty map, not null, when the request fails before the
                // header fields are read.
                Map<String, List<String>> headers = new HashMap<>();
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    code = connection.getResponseCode();
                    headers = connection.getHeaderFields();
                    // For a status of 400 or above, getInputStream throws, so the body is read
                    // from the error stream instead. That stream can be null, and it is then
                    // replaced below by an empty one.
                    stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                } catch (IOException e) {
                    Log.e(TAG, "downloadFile_Java " + url + ": " + e);
                }
                try {
                    listener.onDownloadFinished(code, stream != null ? stream : new ByteArrayInputStream(new byte[0]), headers);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }, "HttpDownloader").start();
    }
}
