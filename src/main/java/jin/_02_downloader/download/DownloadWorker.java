/*
 * Downloads one task in the background into a single file, either a plain URL or every .ts segment
 * of an m3u8 playlist in order. It resumes from the stored downloaded length, skipping segments
 * that are already complete. Each percent gained is saved through TaskManager and shown through
 * TaskViewHolder. pause() and cancel() set a status that is polled between buffer reads. When the
 * worker ends, it frees its slot in DownloadQueue, starts the next waiting task and reports the
 * outcome to its holder.
 */
package jin._02_downloader.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import app.util.HttpClients;
import jin._02_downloader.dao.DownloadTask;
import jin._02_downloader.dao.TaskManager;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadWorker extends AsyncTask<DownloadTask, Integer, DownloadStatus> {
    private DownloadTask task;
    /**
     * Volatile so that pause() and cancel(), called from another thread, are seen by the download
     * loop.
     */
    private volatile DownloadStatus status = DownloadStatus.DOWNLOADING;
    /**
     * Starts below zero so the first published 0 passes the rising-progress test.
     */
    private int lastProgress = -1;
    private TaskViewHolder holder;

    public DownloadWorker(TaskViewHolder holder){
        this.holder = holder;
    }
    @Override
    protected DownloadStatus doInBackground(DownloadTask... params) {
        task = params[0];
        String realUrl = task.url;
        if(realUrl == null || realUrl.isEmpty()){
            return DownloadStatus.FAILED;
        }
        var dir = new File(task.dir);
        if(!dir.exists()){
            if(!dir.mkdirs()){
                return DownloadStatus.FAILED;
            }
        }
        realUrl = task.url;
        if(realUrl == null || realUrl.isEmpty()){
            return DownloadStatus.FAILED;
        }
        // Zero counts as unknown, so the stored lengths are loaded from TaskManager.
        if(task.downloadedLength == 0){
            task.downloadedLength = TaskManager.getInstance().getDownloadedLength(task.id);
        }
        if(task.totalLength == 0){
            task.totalLength = TaskManager.getInstance().getTotalLength(task.id);
        }
        // The stored lengths say the file is complete and it is still there, so nothing is fetched.
        if(task.totalLength > 0 && task.downloadedLength == task.totalLength && new File(task.dir, task.fileName).exists()){
            return DownloadStatus.SUCCESS;
        }
        publishProgress(0);
        // A URL that does not end in .m3u8 comes back as a one-element list.
        var urls = PlaylistParser.parsePlaylist(realUrl);
        if(urls == null){
            return DownloadStatus.FAILED;
        }
        var segmentSizes = PlaylistParser.getSegmentSizes(urls);
        // With no known total, it becomes the sum of the segment sizes and is saved with progress
        // reset. For example, sizes 100, 200 and 300 give a total of 600.
        if(task.totalLength <= 0){
            task.totalLength = task.downloadedLength = 0;
            for(var size : segmentSizes){
                task.totalLength += size;
            }
            if(task.totalLength == 0){
                return DownloadStatus.FAILED;
            }
            TaskManager.getInstance().saveTotalLength(task.id, task.totalLength);
            TaskManager.getInstance().saveProgress(task.id, 0, 0);
        }
        File file = new File(task.dir, task.fileName);
        // With the file gone, the download restarts from zero but keeps the known total.
        if(!file.exists()) {
            task.downloadedLength = 0;
        }
        RandomAccessFile rf = null;
        // Finds the resume point by skipping segments that are fully written. With sizes 100, 200,
        // 300 and 250 bytes done, segment 0 is skipped (150 left), and 150 < 200 stops the loop at
        // slice 1 with remainder 150.
        int slice = 0;
        long remainder = task.downloadedLength;
        while(slice < urls.size()) {
            if(remainder < segmentSizes.get(slice)) {
                break;
            }
            remainder -= segmentSizes.get(slice);
            slice++;
        }
        try{
            // A pause or cancel that arrives before the file is opened ends the run with that
            // status.
            if(status == DownloadStatus.DOWNLOADING) {
                rf = new RandomAccessFile(file, "rw");
                // Writes continue right after the bytes already saved.
                rf.seek(task.downloadedLength);
            }else{
                return status;
            }
            while(slice < urls.size()) {
                // Only the first resumed segment is requested from an offset; remainder is zeroed
                // after it.
                long downloadedSlice = downloadSegment(rf, urls.get(slice), remainder);
                if(status != DownloadStatus.DOWNLOADING){
                    return status;
                }
                if (downloadedSlice == -1){
                    return DownloadStatus.FAILED;
                } else if (downloadedSlice < segmentSizes.get(slice)) {
                    return DownloadStatus.FAILED;
                }
                slice++;
                remainder = 0;
            }
            // Segments whose size could not be learned were skipped, so a short file has failed.
            return task.downloadedLength < task.totalLength ? DownloadStatus.FAILED : DownloadStatus.SUCCESS;
        } catch (Exception e){
            e.printStackTrace();
            return DownloadStatus.FAILED;
        } finally{
            if(rf != null){
                try{
                    rf.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    public void pause(){
        status = DownloadStatus.PAUSED;
    }

    /**
     * Requests bytes from begin onward and returns the offset after the last byte written. Returns
     * -1 for no body, an error status, an error, or a pause or cancel.
     */
    private long downloadSegment(RandomAccessFile rf, String url, long begin) {
        if(rf == null || url == null || url.isEmpty()){
            return -1;
        }
        InputStream inputStream = null;
        try {
            Request request = new Request.Builder()
                    .addHeader("RANGE", "bytes=" + begin + "-")
                    .url(url).build();
            Response response = HttpClients.getClient().newCall(request).execute();
            if(response != null && response.isSuccessful() && response.body() != null) {
                // A server that ignores the range answers 200 with the whole segment, so it is
                // written again from the segment's start.
                if(response.code() == 200 && begin > 0){
                    // The file pointer sits begin bytes into the segment, so moving back by begin
                    // reaches its start. With begin 150 and the pointer at 250, it seeks to 100
                    // and the downloaded count drops by 150.
                    rf.seek(rf.getFilePointer() - begin);
                    task.downloadedLength -= begin;
                    begin = 0;
                }
                inputStream = response.body().byteStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    if(status != DownloadStatus.DOWNLOADING){
                        return -1;
                    }
                    rf.write(buffer, 0, len);
                    begin += len;
                    task.downloadedLength += len;
                    // Integer percent of the whole task, for example 250 * 100 / 600 = 41.
                    publishProgress((int)(task.downloadedLength * 100 / task.totalLength));
                }
                response.body().close();
            }else{
                if(response != null){
                    response.close();
                }
                return -1;
            }
        } catch (Exception e){
            e.printStackTrace();
            return -1;
        } finally {
            if(inputStream != null){
                try{
                    inputStream.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return begin;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only a rising percent updates the view and the stored record, so each run saves progress
        // at most once per percent. After a range fallback lowers the count, nothing is shown
        // until the percent passes its earlier peak.
        int progress = values[0];
        if(progress > lastProgress){
            holder.updateProgress(progress);
            //将progress存入记录
            TaskManager.getInstance().saveProgress(task.id, task.downloadedLength, progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(DownloadStatus status) {
        // Runs on the main thread. A slot is taken for the head of the waiting list before its
        // worker starts, keeping the count within maxRunning. Workers use the thread pool executor
        // so several run at once.
        DownloadQueue.runningCount--;
        if(DownloadQueue.runningCount < DownloadQueue.maxRunning && DownloadQueue.waitingTasks.size() > 0){
            DownloadQueue.runningCount++;
            var nextTask = DownloadQueue.waitingTasks.get(0);
            DownloadQueue.waitingTasks.remove(0);
            nextTask.status = DownloadStatus.DOWNLOADING;
            var worker = new DownloadWorker(nextTask.callback);
            nextTask.setWorker(worker);
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextTask);
        }
        switch (status){
            case SUCCESS:
                holder.onSuccess();
                break;
            case FAILED:
                holder.onFailed();
                break;
            case PAUSED:
                holder.onPaused();
                break;
            case CANCELED:
                holder.onCanceled();
                break;
        }
    }

    public void cancel() {
        status = DownloadStatus.CANCELED;
    }
}
