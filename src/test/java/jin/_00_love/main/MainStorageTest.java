/*
 * Checks that with the SD-card preference on, MainActivity sets AppConstants.storagePath to the
 * card root and the subscribe list reads QuateNo/Video/Local from there. The preference and the
 * file are both set up before startMain, because both are used while the activity starts.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static ui.Screens.startMain;

import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import jin._00_love.base.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class MainStorageTest {

    @Test
    public void sdCardSettingPutsTheStorageRootOnTheCardAndTheHomeReadsIt() throws Exception {
        // commit() writes synchronously, so the value is stored before startMain reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_file_path_SD", true).commit();
        // Robolectric's one app files dir lies outside primary storage: the app takes it for an SD card's
        File card = RuntimeEnvironment.getApplication().getExternalFilesDirs("mounted")[0];
        File local = new File(card, "QuateNo/Video/Local");
        local.mkdirs();
        Files.write(new File(local, "a.mp4").toPath(), new byte[]{1});

        MainActivity activity = startMain();

        assertEquals(card.getAbsolutePath(), AppConstants.storagePath);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getChildCount());
        // The cast shows that the row view itself is the text view carrying the tagged name.
        assertEquals("a.mp4[本地]", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
