package com.sylarix.skycharms;

import android.util.Log;

import com.sylarix.lib.Sylarix;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A single background thread polls the host every interval and reports the result to native code
 * on the GL thread.
 */
public class Reachability { // Host reachability check based on plain old java connect functionality.
    private static final String REFERENCE_URL = "http://api.parse.com";
    /**
     * Volatile because these are written from the caller's thread and read by the checker thread.
     */
    private static volatile boolean mRestarting;
    private static volatile boolean mStopping;

    private static volatile Thread mThread = null;
    private static int mIntervalMs = 2000;

    private static void startCheckerThread() {
        if (mThread != null) {
            Log.e("Reachability","Thread already started");
            return;
        }

        mThread = new Thread(new Runnable() {
            public void run() {
                boolean isAvailable = false;
                while (true) {
                    // Stop is checked before and after the network call, so a stop during the call
                    // suppresses that report.
                    if (mStopping || mThread != Thread.currentThread())
                        break;

                    // All checks in separate block. Finally sends callback to native part.
                    checkDone:
                    {
                        // Check if we don't have internet connection.
                        String connectionType = Sylarix.getInternetConnectionType();
                        if (connectionType == "No") {
                            isAvailable = false;
                            break checkDone;
                        }

                        URL url = null;
                        try {
                            url = new URL(REFERENCE_URL);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        if (url == null)
                            break checkDone;

                        // Create connection without http-dalvik cache.
                        HttpURLConnection conn = null;
                        try {
                            conn = (HttpURLConnection) url.openConnection();
                            // The poll interval doubles as the connect timeout.
                            conn.setConnectTimeout(mIntervalMs);
                            conn.setUseCaches(false);
                            conn.connect();
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Host actually reachable.
                                isAvailable = true;
                            } else {
                                // Host not reachable.
                                isAvailable = false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            isAvailable = false;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    } // end of "checkDone" check block

                    if (mStopping || mThread != Thread.currentThread())
                        break;

                    final boolean available = isAvailable;
                    // The native callback must run on the GL thread.
                    Sylarix.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            reportHostReached(available);
                        }
                    });

                    // Sleep interruptible
                    if (!mRestarting) try {
                        Thread.sleep(mIntervalMs);
                    } catch (InterruptedException ignore) {
                    }
                    mRestarting = false;

                } // end of main loop
            } // end of run
        }); // end of thread
        mThread.start();
    }

    private static void stopCheckerThread() {
        if (mThread == null) {
            Log.e("Reachability","No thread to stop");
        }
        else {
            mStopping = true;
            // Interrupting wakes a sleeping thread so the stop flag is seen without waiting out
            // the interval. Once it is no longer mThread it stops, even if initialize clears the
            // flag first.
            mThread.interrupt();
            mThread = null;
        }
    }

    private static void restart() {
        // Starts the thread if none exists yet.
        if (mThread == null) {
            startCheckerThread();
        }
        else {
            mRestarting = true;
            mThread.interrupt();
        }
    }

    public static void initialize() {
        mStopping = false;
        mRestarting = false;
        startCheckerThread();
    }

    public static void destroy() {
        stopCheckerThread();
    }

    public static void setInterval(int intervalSec) {
        // Seconds to milliseconds, for example 5 gives 5000. Values above about 2147483 seconds
        // overflow int.
        mIntervalMs = intervalSec * 1000;
        restart(); // Interrupts the current sleep so the new interval applies at once.
    }

    public static void resetInterval() {
        restart();
    }

    private static native void reportHostReached(boolean available);
}
