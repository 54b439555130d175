package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.EditText;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        Dialog notice = ShadowDialog.getLatestDialog();

        clipboard.setPrimaryClip(ClipData.newPlainText("", "星际穿越 http://www.dazahui123.com/play/1/2-1.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(notice, ShadowDialog.getLatestDialog());

        String url = "http://www.dazahui123.com/play/1/2-1.mp4?t=1";
        clipboard.setPrimaryClip(ClipData.newPlainText("", "#AI禁小書#DOWNLOAD#星际穿越##" + url));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(url, ((EditText) dialog.findViewById(R.id.url)).getText().toString());
        assertEquals("星际穿越.mp4", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
    }
}
