package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Play expansion downloader library (not served): download progress in bytes.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
