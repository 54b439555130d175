/*
 * Checks both ways MainActivity can start. Granted (startMain): the application and top activity
 * are tracked, the navigation has three items, the task database exists, and the notice's positive
 * button starts a VIEW intent with a group-join link. Denied: the test feeds a denial to
 * onRequestPermissionsResult and expects a toast and the app-details settings screen.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.ActivityTracker;
import app.util.AppContext;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void grantedStartShowsNavigationOpensTasksAndNoticeJoinsGroup() {
        MainActivity activity = startMain();

        assertSame(RuntimeEnvironment.getApplication(), AppContext.getApplication());
        assertSame(activity, ActivityTracker.getTopActivity());
        assertEquals(3, ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
        assertTrue(activity.getDatabasePath("tasks.db").exists());

        // The notice is assumed to be the latest dialog after start; the cast fails if some other
        // dialog came after it.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        // Only the link's scheme prefix and its encoded key ending are checked; "%3D" is the
        // URL-encoded "=".
        assertTrue(qq.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(qq.getDataString().endsWith("k%3D123456789"));
    }

    @Test
    public void deniedStartToastsAndOpensPermissionSettings() {
        // Built without granting permission, so setup asks for it and the shadow records the
        // request read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the user answers the system's permission question with "deny"
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        // A single denial is enough for the permanent-denial toast and for the settings intent
        // that names this package.
        assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quateno.love", settings.getDataString());
    }
}
