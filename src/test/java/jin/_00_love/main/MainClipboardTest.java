package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static ui.Screens.*;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainClipboardTest {

    @Test
    public void downloadTextOpensFilledAddTaskDialogAndPlainTextDoesNot() {
        MainActivity activity = startMain();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        Dialog notice = ShadowDialog.getLatestDialog();

        clipboard.setPrimaryClip(ClipData.newPlainText("", "星际穿越 http://www.dazahui123.com/play/1/2-1.mp4"));
        idle();
        assertSame(notice, ShadowDialog.getLatestDialog());

        String url = "http://www.dazahui123.com/play/1/2-1.mp4?t=1";
        clipboard.setPrimaryClip(ClipData.newPlainText("", "#AI禁小書#DOWNLOAD#星际穿越##" + url));
        idle();
        assertEquals(url, dialogText(R.id.url));
        assertEquals("星际穿越.mp4", dialogText(R.id.name));
    }
}
