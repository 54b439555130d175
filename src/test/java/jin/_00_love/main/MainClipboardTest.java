/*
 * Checks MainActivity's clipboard watch with storage permission granted. Only a clip in the
 * download marker form that carries a "##" URL part opens the add-task dialog, filled with that
 * URL and with the title plus ".mp4". A plain link and the marker without a URL leave the latest
 * dialog unchanged.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainClipboardTest {

    @Test
    public void downloadTextOpensFilledAddTaskDialogAndPlainTextDoesNot() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the screen made again listens once
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The notice shown at start is the baseline; the assertSame below proves that neither of
        // the next two clips opened a dialog.
        Dialog notice = ShadowDialog.getLatestDialog();

        clipboard.setPrimaryClip(ClipData.newPlainText("", "星际穿越 http://www.dazahui123.com/play/1/2-1.mp4"));
        idle();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "#AI禁小書#DOWNLOAD#星际穿越"));
        idle();
        assertSame(notice, ShadowDialog.getLatestDialog());

        String url = "http://www.dazahui123.com/play/1/2-1.mp4?t=1";
        int shown = ShadowDialog.getShownDialogs().size();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "#AI禁小書#DOWNLOAD#星际穿越##" + url));
        idle();
        // Exactly one new dialog appears, so the recreated screen reacted to the clip only once.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(url, dialogText(R.id.url));
        assertEquals("星际穿越.mp4", dialogText(R.id.name));
    }
}
