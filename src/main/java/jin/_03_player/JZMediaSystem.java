/*
 * Plays media through Android's MediaPlayer for a Jzvd view. Player calls run on a dedicated
 * HandlerThread through mMediaHandler, while MediaPlayer callbacks are reposted through handler so
 * jzvd receives them on the thread that started preparation. prepare plays a URL with a known
 * media extension directly; otherwise it loads the page in a web view and plays the video address
 * the sniffer reports. Preparation begins when the texture view first gets a surface, and each new
 * preparation first queues the release of the previous player and its thread.
 */
package jin._03_player;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.Map;

import jin._04_browser.QuateNoWebView;

import app.util.ActivityTracker;
import app.util.FileUtils;
import app.util.ToastUtils;

/**
 * Player backed by {@link android.media.MediaPlayer}.
 */
public class JZMediaSystem extends JZMediaInterface
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Set on the media thread by the posted setup and cleared on the calling thread by both
     * release methods, so it is null between a release and the next setup.
     */
    private MediaPlayer mediaPlayer;

    public JZMediaSystem(Jzvd jzvd) {
        super(jzvd);
    }

    private void preparePlayer(String url) {
        releaseForPrepare();

        ToastUtils.showSafely("快成功了，现在别乱动");
        jzvd.jzDataSource.setCurrentUrl(url);

        // Each preparation gets its own thread; the previous one was already told to quit by
        // releaseForPrepare.
        mMediaHandlerThread = new HandlerThread("JZVD");
        mMediaHandlerThread.start();
        mMediaHandler = new Handler(mMediaHandlerThread.getLooper());
        // Bound to the looper of the thread calling preparePlayer; every jzvd callback below is
        // delivered there.
        handler = new Handler();
        mMediaHandler.post(() -> {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(jzvd.jzDataSource.isLooping());
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                Class<MediaPlayer> clazz = MediaPlayer.class;
                Method method = clazz.getDeclaredMethod("setDataSource", String.class, Map.class);
                // The two-argument setDataSource sends the data source's header map along with the
                // URL.
                method.invoke(mediaPlayer, jzvd.jzDataSource.getCurrentUrl(), jzvd.jzDataSource.getHeaderMap());
                // prepareAsync returns at once, and onPrepared later reports readiness; the
                // surface needs the texture that onSurfaceTextureAvailable saved in SAVED_SURFACE.
                mediaPlayer.prepareAsync();
                mediaPlayer.setSurface(new Surface(SAVED_SURFACE));
            } catch (Exception e) {
                // Any setup failure, including the reflective call, is shown by jzvd as a play
                // error.
                e.printStackTrace();
                handler.post(() -> jzvd.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            }
        });
    }

    private void releaseForPrepare() {
        // The old thread quits even when it holds no player yet, so no thread is left running.
        if (mMediaHandler != null && mMediaHandlerThread != null) {
            // The old thread and player are copied into locals before mediaPlayer is cleared, so
            // the posted task releases exactly those and not a newer player.
            HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final MediaPlayer tmpMediaPlayer = mediaPlayer;
            mMediaHandler.post(() -> {
                if (tmpMediaPlayer != null) {
                    tmpMediaPlayer.setSurface(null);
                    tmpMediaPlayer.release();
                }
                tmpHandlerThread.quit();
            });
            mediaPlayer = null;
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public float getSpeed() {
        // No null check, unlike the position getters: call only while a player exists.
        return mediaPlayer.getPlaybackParams().getSpeed();
    }

    @Override
    public boolean isPlaying() {
        // Also requires an existing player, and runs on the calling thread rather than the media
        // thread.
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        handler.post(() -> jzvd.setBufferProgress(percent));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.post(() -> jzvd.onAutoCompletion());

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.post(() -> {
            jzvd.onError(what, extra);
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        handler.post(() -> {
            jzvd.onInfo(what, extra);
        });
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        handler.post(() -> jzvd.onPrepared());

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        handler.post(() -> jzvd.onSeekComplete());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The first surface is saved and starts preparation; on later calls, such as after the
        // view is attached again, the saved texture is put back on the new TextureView without
        // preparing again.
        if (SAVED_SURFACE == null) {
            SAVED_SURFACE = surface;
            prepare();
        } else {
            jzvd.textureView.setSurfaceTexture(SAVED_SURFACE);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false keeps the TextureView from releasing the SurfaceTexture, so
        // SAVED_SURFACE stays usable.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        handler.post(() -> jzvd.onVideoSizeChanged(width, height));
    }

    @Override
    public void pause() {
        // Posted like other player calls so they run in order after the player is created; a
        // player released before the call runs is gone by then.
        mMediaHandler.post(() -> {
            if (mediaPlayer != null)
                mediaPlayer.pause();
        });
    }

    @Override
    public void prepare() {
        String url = jzvd.jzDataSource.getCurrentUrl();

        String extension = FileUtils.getExtension(FileUtils.getFileName(url));
        // The match is on the dotted extension and is case-sensitive, so ".MP4" takes the web-page
        // path.
        if (extension != null && (
                extension.equals(".m3u8") ||
                        extension.equals(".mp4") ||
                        extension.equals(".m4a") ||
                        extension.equals(".aac") ||
                        extension.equals(".wma") ||
                        extension.equals(".mp3") ||
                        extension.equals(".flac") ||
                        extension.equals(".wav"))) {

            preparePlayer(url);
        } else {
            // Not a direct media link: load the page and play the video address it reports
            QuateNoWebView.getInstance(ActivityTracker.getTopActivity())
                    .withResourceSniffer((view, videoUrl) -> {
                        // Leaves the page once a video address is found, before playback starts;
                        // a player closed meanwhile gets no stream.
                        view.loadUrl("about:blank");
                        // Only the view that is still current gets the stream.
                        if (jzvd == Jzvd.CURRENT_JZVD)
                            preparePlayer(videoUrl);
                    }).loadUrl(url);
        }
    }

    @Override
    public void release() {
        // Does nothing when no player exists; clearing SAVED_SURFACE makes the next available
        // surface start a new preparation.
        if (mMediaHandler != null && mMediaHandlerThread != null && mediaPlayer != null) {
            HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final MediaPlayer tmpMediaPlayer = mediaPlayer;
            SAVED_SURFACE = null;
            mMediaHandler.post(() -> {
                tmpMediaPlayer.setSurface(null);
                tmpMediaPlayer.release();
                tmpHandlerThread.quit();
            });
            mediaPlayer = null;
        }
    }

    @Override
    public void seekTo(long time) {
        mMediaHandler.post(() -> {
            try {
                if (mediaPlayer != null)
                    mediaPlayer.seekTo((int) time);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void setSpeed(float speed) {
        // Runs on the calling thread rather than the media thread and needs an existing player.
        PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
        playbackParams.setSpeed(speed);
        mediaPlayer.setPlaybackParams(playbackParams);
    }

    @Override
    public void setSurface(Surface surface) {
        // Also runs on the calling thread and needs an existing player.
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float left, float right) {
        // Allowed before any preparation, whereas pause, seekTo and start use mMediaHandler
        // unchecked and need preparePlayer to have run.
        if (mMediaHandler == null) return;
        mMediaHandler.post(() -> {
            if (mediaPlayer != null)
                mediaPlayer.setVolume(left, right);
        });
    }

    @Override
    public void start() {
        // Posted after the setup task, so a start queued right after preparation runs once the
        // player object exists.
        mMediaHandler.post(() -> {
            if (mediaPlayer != null)
                mediaPlayer.start();
        });
    }
}
