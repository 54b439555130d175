/*
 * In-memory state of one download. It also holds the worker that runs it and the view holder that
 * shows it. TaskManager stores its url, place, lengths and progress under the id.
 */
package jin._02_downloader.dao;

import jin._02_downloader.download.DownloadStatus;
import jin._02_downloader.download.DownloadWorker;
import jin._02_downloader.download.TaskViewHolder;

/**
 * One download: the file fileName in the folder dir. The id comes from the url, so the same
 * download always gets the same id.
 */
public class DownloadTask {
    public int id;
    public String url;
    public String fileName;
    public String dir;
    public int progress;
    /**
     * New tasks start PAUSED; TaskManager.getAllTasks switches finished ones to SUCCESS.
     */
    public DownloadStatus status = DownloadStatus.PAUSED;
    public long downloadedLength;
    public long totalLength;
    public DownloadWorker worker;
    public TaskViewHolder callback;

    public DownloadTask(String url, String fileName, String dir) {
        // String.hashCode can be any int, negative included.
        this.id = url.hashCode();
        this.url = url;
        this.fileName = fileName;
        this.dir = dir;
    }

    public void setListener(TaskViewHolder callback) {
        this.callback = callback;
    }

    public void setWorker(DownloadWorker worker) {
        this.worker = worker;
    }
}
