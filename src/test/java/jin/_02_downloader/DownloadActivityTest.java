/*
 * Runs the downloader end to end against a MockWebServer on the loopback address. The dispatcher
 * serves bytes from files by path, answers HEAD with only Content-Length, records each GET's Range
 * and honours it with 206. The volatile flags, read on the server's thread, switch it to slow,
 * range-ignoring or failing replies. startApp() resets the static DownloadAdapter and
 * DownloadQueue so each call acts as a fresh process over the same stored tasks. Tests add tasks
 * through the dialog and poll task state with await().
 */
package jin._02_downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.dialogText;
import static ui.Screens.startMain;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jin._00_love.base.AppConstants;
import jin._00_love.main.MainActivity;
import jin._02_downloader.adapter.DownloadAdapter;
import jin._02_downloader.dao.DownloadTask;
import jin._02_downloader.dao.TaskManager;
import jin._02_downloader.download.DownloadQueue;
import jin._02_downloader.download.DownloadStatus;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Response bodies by request path; url() adds an entry, and any path not in the map gets a
     * 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * The Range header of every GET in order, null when it is absent or ignored. Access is
     * synchronized because the dispatcher writes from the server thread.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Volatile because the tests set these flags while the dispatcher reads them on the server's
     * thread.
     */
    private volatile boolean slow, ignoreRange;
    /**
     * A nonzero value makes every GET answer with that status and a short body, while HEAD still
     * succeeds.
     */
    private volatile int failWith;
    private DownloadActivity screen;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = files.get(request.getPath());
                if (body == null) return new MockResponse().setResponseCode(404);
                // HEAD is answered before the failure and range checks, so the size probe still
                // works while failWith is set.
                if (request.getMethod().equals("HEAD")) {
                    return new MockResponse().setHeader("Content-Length", body.length);
                }
                if (failWith != 0) return new MockResponse().setResponseCode(failWith).setBody("busy");
                String range = ignoreRange ? null : request.getHeader("Range");
                synchronized (ranges) {
                    ranges.add(range);
                }
                // Keeps only the digits, so "bytes=1500-" starts the reply at byte 1500 with
                // status 206. No Range, or an ignored one, sends the whole body with 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                MockResponse response = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(body, from, body.length - from));
                // Slow replies send 1024 bytes every 100 ms, so a 40000-byte body takes about 4 s,
                // which leaves time to pause mid-download.
                return slow ? response.throttleBody(1024, 100, TimeUnit.MILLISECONDS) : response;
            }
        });
        // Port 0 lets the system choose a free port; url() builds addresses from whichever port
        // was chosen.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // The limit is set high so that only the queue test, which lowers it, ever makes tasks
        // wait.
        DownloadQueue.maxRunning = 10;
        startApp();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A fresh process: the adapter and queue start empty, MainActivity starts and opens the download screen. */
    private void startApp() throws Exception {
        // The singleton is cleared by reflection so that getInstance builds a new adapter that
        // lists the stored tasks again. The static queue is emptied as well, or tasks from before
        // would still hold slots.
        Field instance = DownloadAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DownloadQueue.waitingTasks.clear();
        DownloadQueue.runningCount = 0;
        MainActivity main = startMain();
        // The download screen is reached through the main menu, and the captured intent is used to
        // build it, because Robolectric records a started activity without launching it.
        shadowOf(main).clickMenuItem(jin._00_love.main.R.id.action_download);
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        idle();
    }

    private String url(String path, byte[] body) {
        files.put(path, body);
        return server.url(path).toString();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // A fixed byte pattern shifted by seed, so bodies with different seeds differ and any
        // misplaced or missing range shows up in the comparison.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed);
        return data;
    }

    /** Types the url into the screen's add dialog, leaves the field, and returns the directory the dialog shows. */
    private String add(String url) {
        screen.findViewById(R.id.fab).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText urlField = dialog.findViewById(R.id.url);
        urlField.setText(url);
        // Focus moves from the url field to the name field before dir is read, so the dialog has
        // already reacted to leaving the url field.
        urlField.requestFocus();
        dialog.findViewById(R.id.name).requestFocus();
        String dir = dialogText(R.id.dir);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dir;
    }

    @SuppressWarnings("unchecked")
    /** Adds a slowly served download of body, pauses it once it has bytes, and returns its folder. */
    private String addSlowAndPause(byte[] body) throws Exception {
        slow = true;
        String dir = add(url("/v/slow.mp4", body));
        // Waiting until some bytes have arrived ensures there is a nonzero offset to resume from.
        await(() -> task(0).downloadedLength > 0);
        // New tasks go to position 0, so the task just added is always task(0) and its button is
        // button(0).
        button(0).performClick();
        await(() -> task(0).status == DownloadStatus.PAUSED);
        return dir;
    }

    /**
     * Reads the adapter's private task list by reflection; its positions are the same as the
     * list's rows.
     */
    private static DownloadTask task(int position) {
        try {
            Field tasks = DownloadAdapter.class.getDeclaredField("tasks");
            tasks.setAccessible(true);
            return ((List<DownloadTask>) tasks.get(DownloadAdapter.getInstance())).get(position);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        idle();
        // Idling first lets the list bind its rows; a position that is not laid out gives null and
        // then a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Button button(int position) {
        return row(position).findViewById(R.id.task_button);
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within 20 ms of Robolectric's clock and
        // advances the clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms real sleeps, about 10 s in all, idling the main looper
        // each time so posts from download threads are delivered. The final assert turns a timeout
        // into a test failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void addedTaskDownloadsIntoTheDialogsDirectoryOnTheSdCard_andOpens() throws Exception {
        // The preference is set and startApp runs again, because setUp has already started once
        // with the default storage.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_file_path_SD", true).commit();
        startApp();
        byte[] body = bytes(5000, 1);
        String dir = add(url("/v/movie.mp4", body));

        await(() -> task(0).status == DownloadStatus.SUCCESS);
        assertEquals("已完成", button(0).getText().toString());
        assertEquals(AppConstants.sdCardPath + "/QuateNo/Video/Local", dir);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
        row(0).performClick();
        // Clicking a finished row opens the file through a content URI.
        assertEquals("content", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void secondAddOfTheSameTaskIsRefused() throws Exception {
        String url = url("/v/movie.mp4", bytes(100, 2));
        add(url);
        // The same URL is added a second time; it must be refused with a toast, and only one task
        // is kept.
        add(url);

        assertEquals("任务已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DownloadAdapter.getInstance().getTaskCount());
        await(() -> task(0).status == DownloadStatus.SUCCESS);
    }

    @Test
    public void urlWithoutHttpIsRefused() {
        // A URL that does not use http gets the invalid-link toast, and no task is created.
        add("ftp://127.0.0.1/movie.mp4");

        assertEquals("请输入合法链接或规则", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadAdapter.getInstance().getTaskCount());
    }

    @Test
    public void playlistSegmentsBecomeOneFile() throws Exception {
        byte[][] segments = {bytes(3000, 3), bytes(2000, 4), bytes(1000, 5)};
        // Three segments of 3000, 2000 and 1000 bytes are listed in order. The file, which keeps
        // the playlist's name index.m3u8, must be exactly their 6000 bytes joined in that order,
        // collected in all.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        Buffer all = new Buffer();
        for (int i = 0; i < 3; i++) {
            playlist.append("#EXTINF:10,\nseg").append(i).append(".ts\n");
            url("/hls/seg" + i + ".ts", segments[i]);
            all.write(segments[i]);
        }
        String dir = add(url("/hls/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes()));

        await(() -> task(0).status == DownloadStatus.SUCCESS);
        assertArrayEquals(all.readByteArray(), Files.readAllBytes(new File(dir, "index.m3u8").toPath()));
    }

    @Test
    public void pausedTaskResumesWithTheRightBytes() throws Exception {
        byte[] body = bytes(40000, 6);
        String dir = addSlowAndPause(body);
        // The offset is read after the pause; resuming must request exactly that position.
        long offset = task(0).downloadedLength;
        assertTrue(offset < body.length);
        button(0).performClick();

        await(() -> task(0).status == DownloadStatus.SUCCESS);
        // The last recorded GET is the resume request: if the pause left 1024 bytes, it sends
        // "bytes=1024-".
        assertEquals("bytes=" + offset + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "slow.mp4").toPath()));
    }

    @Test
    public void restartListsStoredTasksAndResumesFromTheStoredLength() throws Exception {
        byte[] done = bytes(500, 7);
        byte[] body = bytes(40000, 8);
        add(url("/v/done.mp4", done));
        await(() -> task(0).status == DownloadStatus.SUCCESS);
        slow = true;
        String dir = add(url("/v/slow.mp4", body));
        // Waiting past 10 percent ensures the paused task has a nonzero length stored before the
        // restart.
        await(() -> task(0).progress > 10);
        button(0).performClick();
        await(() -> task(0).status == DownloadStatus.PAUSED);

        // The restart lists both tasks from storage, newest first: the finished one shows the done
        // label and the paused one shows the start label.
        startApp();
        assertEquals(2, DownloadAdapter.getInstance().getTaskCount());
        assertEquals("已完成", button(1).getText().toString());
        assertEquals("开始", button(0).getText().toString());
        long stored = task(0).downloadedLength;
        assertTrue(stored > 0);
        button(0).performClick();

        await(() -> task(0).status == DownloadStatus.SUCCESS);
        // After the restart, the resume starts from the length that was stored, not from zero.
        assertEquals("bytes=" + stored + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "slow.mp4").toPath()));
    }

    @Test
    public void deletedTaskIsGoneForGood() throws Exception {
        add(url("/v/movie.mp4", bytes(100, 9)));
        await(() -> task(0).status == DownloadStatus.SUCCESS);

        // The long press opens a list dialog, and item 0 deletes the task; after the restart
        // TaskManager holds no tasks either.
        row(0).performLongClick();
        idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals(0, DownloadAdapter.getInstance().getTaskCount());

        startApp();
        assertEquals(0, DownloadAdapter.getInstance().getTaskCount());
        assertTrue(TaskManager.getInstance().getAllTasks().isEmpty());
    }

    @Test
    public void tasksBeyondMaxRunningWaitAndTakeFreedSlots() throws Exception {
        DownloadQueue.maxRunning = 1;
        slow = true;
        add(url("/v/a.mp4", bytes(40000, 10)));
        add(url("/v/b.mp4", bytes(40000, 11)));
        // With one slot, b waits in LINEUP at position 0 while a runs at position 1.
        assertEquals(DownloadStatus.LINEUP, task(0).status);

        button(1).performClick(); // pause a: b takes its slot
        await(() -> task(0).status == DownloadStatus.DOWNLOADING && task(1).status == DownloadStatus.PAUSED);
        add(url("/v/c.mp4", bytes(2000, 12)));
        // c also queues, because b holds the only slot.
        assertEquals(DownloadStatus.LINEUP, task(0).status);
        button(0).performClick(); // pause queued c
        assertEquals(DownloadStatus.PAUSED, task(0).status);

        // When b finishes, its freed slot is not handed to the paused c, and runningCount drops to
        // 0.
        await(() -> task(1).status == DownloadStatus.SUCCESS);
        assertEquals(DownloadStatus.PAUSED, task(0).status);
        assertEquals(0, DownloadQueue.runningCount);
    }

    @Test
    public void resumeFailsOnAnErrorStatusAndRewritesWhenTheRangeIsIgnored() throws Exception {
        byte[] body = bytes(40000, 13);
        String dir = addSlowAndPause(body);
        long offset = task(0).downloadedLength;
        // The resume gets a 503, so the task fails but keeps its downloaded length.
        failWith = 503;
        button(0).performClick();
        await(() -> task(0).status == DownloadStatus.FAILED);
        assertEquals(offset, task(0).downloadedLength);

        failWith = 0;
        // With Range ignored, the server resends the whole body with 200, and the file must still
        // equal body exactly.
        ignoreRange = true;
        startApp();
        button(0).performClick();
        await(() -> task(0).status == DownloadStatus.SUCCESS);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "slow.mp4").toPath()));
    }

    @Test
    public void resumeWithTheServerGoneFails() throws Exception {
        addSlowAndPause(bytes(40000, 14));
        // The server is shut down before the resume, so the connection itself fails.
        server.shutdown();
        button(0).performClick();
        await(() -> task(0).status == DownloadStatus.FAILED);
    }

    @Test
    public void playlistOrSegmentWithAnErrorStatusFails() throws Exception {
        // gone.m3u8 was never added to files, so it returns 404. list.m3u8 exists, but its segment
        // gone0.ts does not, so both tasks must fail.
        add(server.url("/hls/gone.m3u8").toString());
        add(url("/hls/list.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10,\ngone0.ts\n#EXT-X-ENDLIST\n".getBytes()));
        await(() -> task(0).status == DownloadStatus.FAILED && task(1).status == DownloadStatus.FAILED);
    }
}
