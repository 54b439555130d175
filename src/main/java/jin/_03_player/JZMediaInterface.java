/*
 * Base for the playback engine of one Jzvd. Jzvd drives it through prepare, start, pause and
 * release, and as the TextureView's listener it receives the drawing surface. SAVED_SURFACE is
 * shared by all engines, and Jzvd clears it on release so the next player waits for its own
 * surface.
 */
package jin._03_player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;

/**
 * A player engine for one Jzvd. It listens to the Jzvd's TextureView, so the first surface starts
 * preparation.
 */
public abstract class JZMediaInterface implements TextureView.SurfaceTextureListener {

    /**
     * The surface the players draw on, kept across players; null until a surface arrives and
     * after release.
     */
    public static SurfaceTexture SAVED_SURFACE;

    /** Thread the player runs on, and its handler. */
    public HandlerThread mMediaHandlerThread;
    public Handler mMediaHandler;
    /** Posts player events back to the thread that prepared. */
    public Handler handler;

    /**
     * The player this engine belongs to.
     */
    public Jzvd jzvd;

    public JZMediaInterface(Jzvd jzvd) {
        this.jzvd = jzvd;
    }

    public abstract void start();

    /**
     * Jzvd.playEntry calls this again on the same engine to switch entries, so it must work more
     * than once.
     */
    public abstract void prepare();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setVolume(float left, float right);

    public abstract float getSpeed();

    public abstract void setSpeed(float speed);

    public abstract void setSurface(Surface surface);
}
