package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the Play expansion downloader library's service (not served). The Play licence
 * server that names the expansion files can't be had, so its licence check always refuses and
 * the download ends in STATE_FAILED_UNLICENSED. It answers its clients' messages and shows its
 * state in a notification that opens the pending intent it was started with.
 */
public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String TAG = "LVLDL";
    private static final int NOTIFICATION_ID = 1;

    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;
    private Messenger mClient;
    private PendingIntent mPendingIntent;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                checkLicense();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                mFlags = msg.arg1;
                Log.i(TAG, "download flags " + mFlags);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                mClient = msg.replyTo;
                setState(mState);
                break;
            }
        }
    });

    public abstract String getPublicKey();

    /**
     * This stub never calls getSALT or getAlarmReceiverClassName; the library's service uses the
     * salt for its stored licence data and the alarm receiver to resume downloads.
     */
    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        checkLicense();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        Log.i(TAG, "licence check for " + getPackageName() + " with key " + getPublicKey()
                + ": refused, no licence server");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                mClient = null;
            }
        }
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(state)))
                .setContentIntent(mPendingIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
