package com.sylarix.skycharms_gplay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Expansion-file download service. The downloader library obtains the key, salt and alarm receiver
 * through these overrides.
 */
public class DLService extends DownloaderService {
    // You should also modify this salt
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };

    // You must use the public key belonging to your publisher account
    @Override
    public String getPublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // DLAlarmReceiver restarts this service through startDownloadServiceIfRequired.
        return DLAlarmReceiver.class.getName();
    }
}
