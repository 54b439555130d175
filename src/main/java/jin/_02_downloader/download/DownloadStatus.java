/*
 * States a download task passes through, from queued to its end.
 */
package jin._02_downloader.download;

public enum DownloadStatus{
    LINEUP, DOWNLOADING, SUCCESS, FAILED, PAUSED, CANCELED
}
