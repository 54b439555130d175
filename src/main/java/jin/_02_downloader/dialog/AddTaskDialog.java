/*
 * Shows a dialog for creating a download task from a URL, a name and a save directory, first
 * bringing the top activity's task to the front. The fields can be prefilled from the arguments.
 * When the URL field loses focus while the name is still empty, the name and save path are derived
 * from the URL. The start button checks the input and hands a new DownloadTask to the
 * DownloadAdapter singleton.
 */
package jin._02_downloader.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.util.ActivityTracker;
import app.util.FileUtils;
import jin._02_downloader.adapter.DownloadAdapter;
import jin._02_downloader.dao.DownloadTask;

public class AddTaskDialog {
    private static AddTaskDialog instance;

    private AddTaskDialog() { }
    /**
     * Creates the single instance lazily, checking again under the class lock so that two threads
     * past the first null test still create only one.
     */
    public static AddTaskDialog getInstance(){
        if(instance == null){
            synchronized (AddTaskDialog.class){
                if(instance == null){
                    instance = new AddTaskDialog();
                }
            }
        }
        return instance;
    }
    public void show(String url, String name){
        var context = ActivityTracker.getTopActivity();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Brings the top activity's task forward, with home behind it, so the dialog appears over
        // this app's task.
        activityManager.moveTaskToFront(context.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);

        var view = context.getLayoutInflater().inflate(R.layout.dialog_task_add, null);
        var taskurl = (EditText)view.findViewById(R.id.url);
        var taskname = (EditText)view.findViewById(R.id.name);
        var taskdir = (EditText)view.findViewById(R.id.dir);
        // The outer test adds nothing beyond the inner one, so name and directory are filled only
        // when focus leaves the URL field and the name is empty. A name the user typed is never
        // overwritten.
        taskurl.setOnFocusChangeListener((v, hasFocus) -> {
            if(taskname.getText().toString().isEmpty() || taskurl.getText().toString().isEmpty()){
                if(!hasFocus && taskname.getText().toString().isEmpty()){
                    taskname.setText(FileUtils.getFileName(taskurl.getText().toString()));
                    taskdir.setText(FileUtils.getSavePath(taskname.getText().toString()));
                }
            }
        });


        new MaterialAlertDialogBuilder(context).setTitle("添加下载任务").setView(view).setNegativeButton("取消", (dialog, which) ->{
            dialog.dismiss();
        }).setPositiveButton("开始", (dialog, which) ->{
            var inputUrl = taskurl.getText().toString();
            // The prefix test also accepts https; any other input shows a toast and creates no
            // task.
            if(!inputUrl.startsWith("http")){
                Toast.makeText(context, "请输入合法链接或规则", Toast.LENGTH_LONG).show();
                return;
            }
            if(taskname.getText().toString().isEmpty()){
                Toast.makeText(context, "请输入名称", Toast.LENGTH_LONG).show();
                return;
            }
            // The directory is taken as typed and may be empty if the user cleared it.
            var task = new DownloadTask(inputUrl, taskname.getText().toString(), taskdir.getText().toString());
            DownloadAdapter.getInstance().addTask(task, true);
        }).create().show();
        // Prefilling runs after show(), once the views are in the dialog. The name argument wins
        // over one derived from the URL, and the directory is always derived from the final name.
        if(url != null){
            taskurl.setText(url);
            if(name != null){
                taskname.setText(name);
            }else{
                taskname.setText(FileUtils.getFileName(url));
            }
            taskdir.setText(FileUtils.getSavePath(taskname.getText().toString()));
        }
    }
}
