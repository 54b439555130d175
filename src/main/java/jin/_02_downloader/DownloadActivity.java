/*
 * Task list screen built on the shared DownloadAdapter singleton. The floating button opens
 * AddTaskDialog, scrolling hides the button, and the menu's single item deletes the task the
 * adapter reports as selected. Deleting removes the task from the worker, the queue, the list and
 * the database.
 */
package jin._02_downloader;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import jin._00_love.base.BaseActivity;
import jin._02_downloader.adapter.DownloadAdapter;
import jin._02_downloader.adapter.HideFabOnScrollListener;
import jin._02_downloader.dao.DownloadTask;
import jin._02_downloader.dao.TaskManager;
import jin._02_downloader.dialog.AddTaskDialog;
import jin._02_downloader.download.DownloadQueue;

/**
 * The task list. A long press on a row opens a context menu (the adapter leaves the press
 * unconsumed) that deletes the task.
 */
public class DownloadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("下载管理");
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(DownloadAdapter.getInstance());
        // Registering the RecyclerView makes its long presses open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(recyclerView);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> AddTaskDialog.getInstance().show(null, null));
        recyclerView.addOnScrollListener(new HideFabOnScrollListener(fab));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // There is only one item, so onContextItemSelected does not check which one was chosen.
        menu.add("删除任务");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The task comes from the adapter, not from menuInfo, which this method ignores.
        DownloadTask task = DownloadAdapter.getInstance().getSelectedTask();
        // A queued task has no running worker yet; it only leaves the queue.
        if (task.worker != null) task.worker.cancel();
        // Order: stop the worker, drop the task from the waiting queue, remove its row, then its
        // stored record, so it is gone from every place that holds it.
        DownloadQueue.waitingTasks.remove(task);
        DownloadAdapter.getInstance().removeTask(task);
        TaskManager.getInstance().delete(task.id);
        return true;
    }
}
