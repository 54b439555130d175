/*
 * Carries one task's UI state: it copies the worker's progress and outcome into the task's fields
 * and, once they are attached, into a progress bar and a button. The views are set separately and
 * may be null, so each update checks them first. A pause or cancel only changes the status.
 */
package jin._02_downloader.download;

import android.widget.Button;
import android.widget.ProgressBar;

import jin._02_downloader.dao.DownloadTask;

public class TaskViewHolder{
    private ProgressBar progressBar;
    private Button button;
    private DownloadTask task;

    public TaskViewHolder(DownloadTask task){
        this.task = task;
    }
    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }
    void onFailed(){
        task.status = DownloadStatus.FAILED;
        if(button != null){
            button.setText("下载失败");
        }
    }
    void onPaused(){
        task.status = DownloadStatus.PAUSED;
    }
    void onSuccess(){
        task.status = DownloadStatus.SUCCESS;
        if(button != null){
            button.setText("已完成");
        }
    }
    public void setButton(Button button){
        this.button = button;
    }
    void updateProgress(int progress){
        task.progress = progress;
        if(progressBar != null) {
            progressBar.setProgress(progress);
        }
        if(button != null){
            // Zero shows a starting label instead of 0%.
            button.setText(progress > 0 ? progress + "%" : "启动中");
        }
    }

    void onCanceled() {
        task.status = DownloadStatus.CANCELED;
    }
}
