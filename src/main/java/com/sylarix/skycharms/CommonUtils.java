/*
 * Static helpers for the game: preference and date lookups, image shrinking, URL encoding, MD5 hex
 * digests, a repeating timer that flushes queued Swrve events, and start and stop control over one
 * background thread that runs the native updater. The timer and the thread are kept in static
 * fields, so each start method replaces or reuses the one running instance and the matching stop
 * method clears it.
 */
package com.sylarix.skycharms;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixSwrve;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class CommonUtils {
    private static Timer swrveTimer = null;
    /**
     * Set by runUpdaterThread and cleared by stopUpdaterThread; while it is set, further start
     * calls do nothing.
     */
    private static Thread updaterThread = null;

    public static String getDeviceNameForParse() {
        return Sylarix.getDeviceModel() + ", Android " + Sylarix.getOsVer();
    }

    public static String getFormattedDate()
    {
        // Uses the default locale and time zone; the result is eight digits, year then month then
        // day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date());
    }

    public static String getString(String id, String defValue)
    {
        SharedPreferences prefs = Sylarix.getPreferences();
        // Falls back to defValue when Sylarix has no preferences object, as well as when the key
        // is absent.
        return prefs != null ? prefs.getString(id, defValue) : defValue;
    }

    public static void startSwrveSendTimer(int intervalInSeconds)
    {
        // A cancelled Timer takes no more tasks, so a second call replaces it.
        if(swrveTimer != null) {
            swrveTimer.cancel();
        }
        swrveTimer = new Timer();
        // The 1000L makes the product a long, so large intervals cannot overflow int; e.g. 30
        // gives 30000 ms, and the first run comes one full interval after scheduling.
        final long interval = intervalInSeconds * 1000L;
        swrveTimer.schedule(new TimerTask() {
            public void run()
            {
                if(SylarixSwrve.isSessionActive())
                {
                    SylarixSwrve.sendQueuedEvents();
                }
            }
        }, interval, interval);
    }

    public static void stopSwrveSendTimer()
    {
        if(swrveTimer != null) {
            swrveTimer.cancel();
            swrveTimer = null;
        }
    }

    public static long getBootTime(){
        // Wall-clock time minus time since boot gives the boot instant in milliseconds; a negative
        // result becomes 0, and the value is returned in seconds.
        long res = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        if(res < 0) res = 0;
        return res / 1000;
    }

    public static long convertTime(String stime){
        long seconds = 0;
        try {
            // Parses day name, day, month name, year, time and zone with an English locale, so the
            // names parse whatever the device language is; a string that does not match leaves the
            // result at 0.
            seconds = new SimpleDateFormat("EE, d LLL yyyy HH:mm:ss z", new Locale("en","US", "POSIX")).parse(stime).getTime() / 1000;
        } catch (ParseException e) {
        }
        return seconds;
    }

    public static boolean convertImgAndSave(InputStream in, String path, boolean hd) {
        OutputStream out = null;
        boolean result = false;
        try {
            // An undecodable stream gives a null bitmap, so getWidth throws and the catch below
            // returns false.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException e) {
            }

            Bitmap.CompressFormat targetFormat = Bitmap.CompressFormat.PNG;
            // The text after the last dot picks the format: JPG or JPEG in any case gives JPEG,
            // and anything else gives PNG.
            String[] parts = path.split(Pattern.quote("."));
            String ext = parts[parts.length - 1];
            if (ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("JPEG"))
                targetFormat = Bitmap.CompressFormat.JPEG;

            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Scales the longer side down to 128 px with hd or 64 px without, keeping the aspect
            // ratio; e.g. 200x100 becomes 128x64 with hd and 64x32 without, and images already
            // small enough are written at full size.
            float longerSide = w > h ? w : h;
            float scale = 1.0f;
            if (hd) {
                if (longerSide > 128)
                    scale = 128f / longerSide;
            } else {
                if (longerSide > 64)
                    scale = 64f / longerSide;
            }

            out = new BufferedOutputStream(new FileOutputStream(path));
            int quality = 95;
            if (scale == 1.0f) {
                bitmap.compress(targetFormat, quality, out);
            } else {
                int width = (int) (w * scale);
                int height = (int) (h * scale);
                Bitmap.createScaledBitmap(bitmap, width, height, true).compress(targetFormat, quality, out);
            }
            result = true;
        } catch (Exception e) {} finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {}
        }
        return result;
    }

    public static String urlEncode(String url){
        String res = "";
        try {
            res = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) { }
        return res;
    }

    public static String md5(byte[] data) {
        String s = "";
        if (data == null) return s;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(data);

            StringBuilder hexDigest = new StringBuilder();
            for ( int i = 0; i < hash.length; i++ ) {
                // Pads bytes below 0x10 so each byte gives exactly two lowercase hex digits, e.g.
                // 0x0a becomes 0a, for a 32-character result.
                if ( ( hash[i] & 0xFF ) < 0x10 ) hexDigest.append("0");
                hexDigest.append( Integer.toHexString( hash[i] & 0xFF ) );
            }
            s = hexDigest.toString();
        } catch (NoSuchAlgorithmException e) { }
        return s;
    }

    public static void runUpdaterThread(){
        if(updaterThread == null){
            updaterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updaterFunc();
                }
            }, "UpdaterThread");
            updaterThread.start();
        }
    }

    public static void stopUpdaterThread(){
        if(updaterThread != null){
            // Interrupts the thread, then blocks the caller until updaterFunc returns, so the
            // field is cleared only after the thread has ended.
            updaterThread.interrupt();
            try {
                updaterThread.join();
            } catch (InterruptedException e) { }
            updaterThread = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        try {
            Reachability.destroy();
            stopUpdaterThread();
        } finally {
            super.finalize();
        }
    }

    private static native void updaterFunc();
}
