/*
 * Shows download tasks in a RecyclerView through one shared adapter instance, newest first, with a
 * single placeholder row when there are no tasks. addTask rejects duplicate ids, stores a record
 * through TaskManager when it has none, and can start the task at once. startTask either runs a
 * DownloadWorker on the thread pool or puts the task in DownloadQueue's waiting list when the
 * running limit is reached. Each bound row hands its progress bar and button to the task's
 * callback so the worker can update the visible row, and a long press records the row position
 * that getSelectedTask reads later.
 */
package jin._02_downloader.adapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Vector;

import jin._00_love.main.R;
import jin._02_downloader.dao.DownloadTask;
import jin._02_downloader.dao.TaskManager;
import jin._02_downloader.download.DownloadQueue;
import jin._02_downloader.download.DownloadStatus;
import jin._02_downloader.download.DownloadWorker;

import app.util.ActivityTracker;
import app.util.FileUtils;
import app.util.ToastUtils;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created lazily by getInstance and then handed to every caller, so all screens share one task
     * list.
     */
    private static DownloadAdapter instance;

    /**
     * Set by the long-click listener in onBindViewHolder and read by getSelectedTask; it is a
     * plain index, so it can point at a different task once rows are inserted or removed after the
     * press.
     */
    private int selectedPosition;
    /**
     * addTask inserts at index 0, so the newest task is first, and whenever the list is non-empty
     * its indices equal adapter positions.
     */
    private Vector<DownloadTask> tasks = new Vector<>();

    private DownloadAdapter() {
    }

    public static DownloadAdapter getInstance() {
        if (instance == null) {
            synchronized (DownloadAdapter.class) {
                if (instance == null) {
                    instance = new DownloadAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, the placeholder: 0 tasks gives 1 row, 3 tasks give
        // 3 rows.
        return tasks.size() == 0 ? 1 : tasks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the placeholder and type 0 a task row; the type depends only on whether the
        // list is empty, never on position.
        return tasks.size() == 0 ? 1 : 0;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders have no task views, so binding stops here.
        if (!(holder instanceof TaskViewHolder)) return;
        TaskViewHolder viewHolder = (TaskViewHolder) holder;

        DownloadTask task = tasks.get(position);

        viewHolder.nameText.setText(task.fileName);
        viewHolder.progressBar.setProgress(task.progress);

        // The callback is pointed at whichever views show this task now, so progress pushed by the
        // worker reaches the visible row even after recycling.
        task.callback.setProgressBar(viewHolder.progressBar);
        task.callback.setButton(viewHolder.actionButton);


        String buttonText;
        // The label offers the next action: DOWNLOADING offers pause and PAUSED offers start; the
        // other labels only report state, and the click handler ignores FAILED and SUCCESS.
        switch (task.status) {
            case DOWNLOADING:
                buttonText = "暂停";
                break;
            case PAUSED:
                buttonText = "开始";
                break;
            case FAILED:
                buttonText = "下载失败";
                break;
            case SUCCESS:
                buttonText = "已完成";
                break;
            case LINEUP:
                buttonText = "排队中";
                break;
            default:
                buttonText = "任务异常";
        }

        viewHolder.actionButton.setText(buttonText);

        // Returning false leaves the long press unconsumed, so other long-press handling such as a
        // context menu still runs after the position is recorded.
        viewHolder.rootView.setOnLongClickListener(v -> {
            selectedPosition = viewHolder.getAdapterPosition();
            return false;
        });
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View emptyView = LayoutInflater.from(ActivityTracker.getTopActivity())
                    .inflate(R.layout.item_download_empty, parent, false);
            return new RecyclerView.ViewHolder(emptyView) {
            };
        }

        // 填充布局
        View itemView = LayoutInflater.from(ActivityTracker.getTopActivity())
                .inflate(R.layout.item_download, parent, false);
        return new TaskViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof TaskViewHolder)) return;

        TaskViewHolder viewHolder = (TaskViewHolder) holder;
        // Removes the long-click listener set during binding; the next bind sets it again.
        viewHolder.rootView.setOnLongClickListener(null);
    }

    public DownloadTask getSelectedTask() {
        // selectedPosition starts at 0 before any long press, and on an empty list Vector.get
        // throws ArrayIndexOutOfBoundsException.
        return tasks.get(selectedPosition);
    }

    public int getTaskCount() {
        return tasks.size();
    }

    private void startTask(DownloadTask task) {
        // Example: with maxRunning 3 and runningCount already 3, the task is marked LINEUP and
        // added to waitingTasks instead of starting.
        if (DownloadQueue.runningCount < DownloadQueue.maxRunning) {
            DownloadQueue.runningCount++;
            task.status = DownloadStatus.DOWNLOADING;
            // A new worker is built on every start because an AsyncTask instance can execute only
            // once, so resuming a paused task needs a fresh one.
            DownloadWorker worker = new DownloadWorker(task.callback);
            task.setWorker(worker);
            // THREAD_POOL_EXECUTOR lets several downloads run in parallel; plain execute() would
            // run them one after another.
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
        } else {
            task.status = DownloadStatus.LINEUP;
            DownloadQueue.waitingTasks.add(task);
        }

    }

    public void addTask(DownloadTask task, boolean autoStart) {

        if (containsId(task.id)) {
            ToastUtils.showSafely("任务已存在");
            return;
        }

        // When the list was empty, the placeholder at position 0 is removed first, so the insert
        // below replaces it; the count goes 1, then 0, then 1 for the new task.
        if (tasks.size() == 0) notifyItemRemoved(0);

        tasks.add(0, task);

        // 通知列表更新
        notifyItemInserted(0);

        // Fully qualified because the inner TaskViewHolder class hides the download package's
        // class of the same name.
        task.setListener(new jin._02_downloader.download.TaskViewHolder(task));

        // A record is stored only when TaskManager lacks this id, so adding a task that was loaded
        // from storage does not store it a second time.
        if (!TaskManager.getInstance().hasTask(task.id)) {
            TaskManager.getInstance().insert(TaskManager.toRecord(task));
        }

        if (autoStart) startTask(task);
    }

    public void removeTask(DownloadTask task) {
        int pos = tasks.indexOf(task);
        if (pos == -1) return;
        // Only the visible list changes; this method does not touch DownloadQueue or TaskManager.
        tasks.remove(pos);
        notifyItemRemoved(pos);
        // Rebinds every row; when the last task is removed, getItemCount still returns 1, so the
        // placeholder comes back.
        notifyDataSetChanged();
    }

    private boolean containsId(int id) {
        for (DownloadTask task : tasks) {
            if (task.id == id) return true;
        }
        return false;
    }

    /**
     * Looks the task up by the holder's current position, so listeners set once at creation act on
     * whatever task the row shows now; null while the row is being removed.
     */
    private DownloadTask taskOf(TaskViewHolder holder) {
        int pos = holder.getAdapterPosition();
        return pos == RecyclerView.NO_POSITION ? null : tasks.get(pos);
    }

    // ViewHolder 管理组件
    class TaskViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView nameText;
        ProgressBar progressBar;
        Button actionButton;

        TaskViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            nameText = itemView.findViewById(R.id.task_name);
            progressBar = itemView.findViewById(R.id.task_progress);
            actionButton = itemView.findViewById(R.id.task_button);

            // A row tap acts only on a finished download and opens the saved file in another app;
            // the catch turns a failed startActivity, such as no app for the type, into a toast.
            itemView.setOnClickListener(v -> {
                DownloadTask task = taskOf(TaskViewHolder.this);
                if (task == null || task.status != DownloadStatus.SUCCESS) return;

                File file = new File(task.dir, task.fileName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(FileUtils.getUri(intent, file), FileUtils.getMimeType(file));

                try {
                    ActivityTracker.getTopActivity().startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.showSafely("打开失败");
                    e.printStackTrace();
                }
            });

            // DOWNLOADING pauses the worker, PAUSED goes back through startTask and so may be
            // queued rather than run, and LINEUP leaves the waiting list and becomes PAUSED.
            actionButton.setOnClickListener(v -> {
                DownloadTask task = taskOf(TaskViewHolder.this);
                if (task == null) return;
                switch (task.status) {
                    case DOWNLOADING:
                        task.worker.pause();
                        actionButton.setText("开始");
                        break;
                    case PAUSED:
                        startTask(task);
                        actionButton.setText("暂停");
                        break;
                    case LINEUP:
                        System.out.println("hahahhah  remove  前" + DownloadQueue.waitingTasks.size());
                        DownloadQueue.waitingTasks.remove(task);
                        System.out.println("hahahhah  remove  后" + DownloadQueue.waitingTasks.size());
                        task.status = DownloadStatus.PAUSED;
                        actionButton.setText("开始");
                        break;
                }
            });
        }
    }
}
