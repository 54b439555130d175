/*
 * Shared static scheduling state: tasks waiting to start, the number of running workers, and the
 * cap that a finishing DownloadWorker checks before starting the next task.
 */
package jin._02_downloader.download;

import java.util.ArrayList;
import java.util.List;

import jin._02_downloader.dao.DownloadTask;

public class DownloadQueue {
    public static List<DownloadTask> waitingTasks = new ArrayList<>();    //等待下载列表
    public static int runningCount = 0;                   //当前正在运行的任务数量
    public static int maxRunning = 10;                    //最大运行数量
}
