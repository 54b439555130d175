/*
 * Shows a single full-screen player. startFullscreenDirectly releases any current player, adds a
 * new one to the activity's decor view and records it in CURRENT_JZVD. startVideo then builds a
 * JZMediaSystem engine, which prepares once the texture surface exists. onPrepared, onInfo,
 * onError and the other callbacks move state between the STATE_ constants and update the message,
 * the buffer bar and the picture size. goOnPlayOnPause and goOnPlayOnResume act only on the
 * current player, and backPress removes it.
 */
package jin._03_player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jin._03_player.item.PlayList;
import jin._03_player.item.PlayListAdapter;

/**
 * Full-screen video player laid over an activity's window; at most one is on screen, and the
 * static methods act on it. A JSON data source also shows its playlist: the groups, and the
 * entries of the chosen group.
 */
public class Jzvd extends FrameLayout {

    /** Set by BaseApplication. */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;

    /**
     * PREPARING lasts from onPreparing until onPrepared sets PAUSE, then PLAYING when allowed;
     * ERROR and AUTO_COMPLETE hold until another entry is prepared.
     */
    static final int STATE_PREPARING = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSE = 3;
    static final int STATE_AUTO_COMPLETE = 4;
    static final int STATE_ERROR = 5;

    /** The player on screen, or null. */
    static Jzvd CURRENT_JZVD;

    public JZDataSource jzDataSource;
    public TextureView textureView;
    /**
     * Created anew by each startVideo and reused by playEntry.
     */
    JZMediaInterface mediaInterface;
    int state;

    TextView titleTextView;
    private TextView messageTextView;
    private ProgressBar bufferProgressBar;
    private LinearLayout overlay;
    /**
     * Null unless the data source is in JSON mode.
     */
    private PlayListAdapter entryAdapter;
    /** Group whose entries the entry list shows. */
    private int shownGroup;

    public Jzvd(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Touches stop here instead of reaching the screen below.
        setClickable(true);

        textureView = new TextureView(context);
        // Centered so onVideoSizeChanged can shrink it to the picture's aspect ratio.
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        messageTextView = new TextView(context);
        messageTextView.setTextColor(Color.WHITE);
        addView(messageTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Title and buffer bar on top, the playlist (if any) below them on the right.
        overlay = new LinearLayout(context);
        overlay.setOrientation(LinearLayout.VERTICAL);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        // Padding is in pixels, not dp.
        titleTextView.setPadding(24, 24, 24, 8);
        overlay.addView(titleTextView);
        // Horizontal style, whose secondary progress shows how much is buffered.
        bufferProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        overlay.addView(bufferProgressBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Added after the texture and message views, so it draws above them.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void startFullscreenDirectly(Context context, Class cls, String url, String title) {
        startFullscreenDirectly(context, cls, new JZDataSource(url, title));
    }

    /**
     * Lays a new player of class cls over the activity behind context and starts jzDataSource; a
     * player already there is released first.
     */
    public static void startFullscreenDirectly(Context context, Class cls, JZDataSource jzDataSource) {
        releaseAllVideos();
        try {
            // cls must be a Jzvd with a public (Context) constructor; a reflective failure is only
            // printed, and no player is shown.
            Jzvd jzvd = (Jzvd) cls.getConstructor(Context.class).newInstance(context);
            // context must lead to an Activity, or scanForActivity returns null and this line
            // throws.
            ViewGroup decorView = (ViewGroup) JZUtils.scanForActivity(context).getWindow().getDecorView();
            decorView.addView(jzvd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Set before startVideo, since onPrepared starts playback only for the current player.
            CURRENT_JZVD = jzvd;
            jzvd.startVideo(jzDataSource);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the player on screen; false when there is none.
     */
    public static boolean backPress() {
        if (CURRENT_JZVD == null) {
            return false;
        }
        releaseAllVideos();
        return true;
    }

    public static void releaseAllVideos() {
        if (CURRENT_JZVD != null) {
            // The slot is cleared first, so a pending onPrepared for this player finds it is no
            // longer current and does not start.
            Jzvd jzvd = CURRENT_JZVD;
            CURRENT_JZVD = null;
            jzvd.mediaInterface.release();
            // release keeps the surface while its player is still being created; the next player
            // must wait for its own.
            JZMediaInterface.SAVED_SURFACE = null;
            ((ViewGroup) jzvd.getParent()).removeView(jzvd);
        }
    }

    public static void goOnPlayOnPause() {
        // Only a playing player is paused; one that is preparing, failed or finished is left
        // alone.
        if (CURRENT_JZVD != null && CURRENT_JZVD.state == STATE_PLAYING) {
            CURRENT_JZVD.mediaInterface.pause();
            CURRENT_JZVD.state = STATE_PAUSE;
        }
    }

    public static void goOnPlayOnResume() {
        // Resumes only what goOnPlayOnPause or onPrepared left paused.
        if (CURRENT_JZVD != null && CURRENT_JZVD.state == STATE_PAUSE) {
            CURRENT_JZVD.mediaInterface.start();
            CURRENT_JZVD.state = STATE_PLAYING;
        }
    }

    /**
     * The player prepares when the texture view's first surface arrives.
     */
    void startVideo(JZDataSource dataSource) {
        jzDataSource = dataSource;
        mediaInterface = new JZMediaSystem(this);
        // Nothing is prepared until the listener gets a surface; onPreparing shows the loading
        // state meanwhile.
        textureView.setSurfaceTextureListener(mediaInterface);
        onPreparing();
        if (jzDataSource.isJsonMode()) {
            addPlayList();
        }
    }

    private void addPlayList() {
        // 120 dp in pixels: at density 2.0, each list is 240 px wide.
        int width = (int) (120 * getResources().getDisplayMetrics().density);
        LinearLayout lists = new LinearLayout(getContext());
        // ARGB with alpha 0x99, a translucent black.
        lists.setBackgroundColor(0x99000000);

        PlayListAdapter groupAdapter = new PlayListAdapter(R.layout.item_playlist, jzDataSource.getPlayList());
        groupAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Clicking a group only shows its entries; playback changes on an entry click, and
            // shownGroup tells that click which group the entry belongs to.
            shownGroup = position;
            entryAdapter.replaceData(jzDataSource.getPlayListInfoList().get(position));
        });
        lists.addView(newList(groupAdapter), new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));

        // The adapter gets a copy, as replaceData refills its list.
        shownGroup = jzDataSource.getPlayListPosition();
        entryAdapter = new PlayListAdapter(R.layout.item_playlist, new ArrayList<>(jzDataSource.getPlayListInfoList().get(shownGroup)));
        // shownGroup is read at click time, so it reflects any group clicked before.
        entryAdapter.setOnItemClickListener((adapter, view, position) -> playEntry(shownGroup, position));
        lists.addView(newList(entryAdapter), new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));

        // Zero height with weight 1 lets the lists fill the space left under the title and buffer
        // bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
        params.gravity = Gravity.END;
        overlay.addView(lists, params);
    }

    private RecyclerView newList(PlayListAdapter adapter) {
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * Switches the JSON data source to an entry and plays it on the surface already there.
     */
    private void playEntry(int group, int entry) {
        // An entry's key is the url it plays.
        PlayList item = jzDataSource.getPlayListInfoList().get(group).get(entry);
        jzDataSource.setPlayListPosition(group);
        jzDataSource.setPlayBeanListPosition(entry);
        jzDataSource.setCurrentUrl(item.getKey());
        jzDataSource.setCurrentTitle(item.getName());
        // onPreparing first shows the new title and the loading message; prepare then reuses this
        // engine and its surface.
        onPreparing();
        mediaInterface.prepare();
    }

    private void onPreparing() {
        state = STATE_PREPARING;
        titleTextView.setText(jzDataSource.getCurrentTitle());
        bufferProgressBar.setSecondaryProgress(0);
        showMessage("加载中...");
    }

    private void showMessage(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(VISIBLE);
    }

    /**
     * Only the player on screen plays, and only while its activity is resumed; one prepared while
     * paused waits for goOnPlayOnResume.
     */
    public void onPrepared() {
        // PAUSE is set even when playback does not start, so goOnPlayOnResume can start it later.
        state = STATE_PAUSE;
        messageTextView.setVisibility(GONE);
        // The activity must be a LifecycleOwner, such as an AppCompatActivity, or this cast fails.
        if (this == CURRENT_JZVD && ((LifecycleOwner) JZUtils.scanForActivity(getContext())).getLifecycle()
                .getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            state = STATE_PLAYING;
            mediaInterface.start();
        }
    }

    public void setBufferProgress(int bufferProgress) {
        // Measured against the bar's default maximum of 100.
        bufferProgressBar.setSecondaryProgress(bufferProgress);
    }

    public void onInfo(int what, int extra) {
        // Buffering shows a message; the end of buffering or the first rendered frame hides it.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            showMessage("缓冲中...");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            messageTextView.setVisibility(GONE);
        }
    }

    public void onSeekComplete() {
        messageTextView.setVisibility(GONE);
    }

    /**
     * Fits the picture inside the player, keeping its aspect ratio.
     */
    public void onVideoSizeChanged(int width, int height) {
        // Guards the divisions below.
        if (width == 0 || height == 0) {
            return;
        }
        // Example: a 1080x1920 player and a 1280x720 video give scale min(0.84375, 2.67) =
        // 0.84375, so the view is 1080x607.
        float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
        textureView.setLayoutParams(new LayoutParams((int) (width * scale), (int) (height * scale), Gravity.CENTER));
    }

    /**
     * The MediaPlayer has stopped in its error state; it is replaced when another entry is chosen.
     */
    public void onError(int what, int extra) {
        // ERROR is left only through a new prepare by playEntry, which goes through onPreparing.
        state = STATE_ERROR;
        showMessage("播放出错（" + what + ", " + extra + "）");
    }

    /**
     * A JSON data source goes on to the next entry of the group; otherwise playback ends here.
     */
    public void onAutoCompletion() {
        if (jzDataSource.isJsonMode()) {
            int group = jzDataSource.getPlayListPosition();
            // Example: in a group of 3 entries, finishing entry 1 plays entry 2; finishing entry 2
            // gives next 3, which is not below 3, so playback ends.
            int next = jzDataSource.getPlayBeanListPosition() + 1;
            if (next < jzDataSource.getPlayListInfoList().get(group).size()) {
                playEntry(group, next);
                return;
            }
        }
        state = STATE_AUTO_COMPLETE;
        showMessage("播放完毕");
    }
}
