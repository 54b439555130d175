/*
 * Shared steps for driving the app's screens under Robolectric. They start MainActivity with
 * storage permission granted, follow a startActivity into the next screen, and run the main looper
 * until idle or until a condition holds. They also find and tap views by their visible text, in a
 * list or in the latest dialog. Posted work runs only when the main looper is idled, so every step
 * that acts ends with idle and tests read lists, dialog text or the clipboard afterwards.
 */
package ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jin._00_love.main.MainActivity;
import jin._00_love.main.R;
import jin._05_search.SearchActivity;
import jin._05_search._01_item.SearchItem;
import standin.SiteServer;

/** Steps the tests share: start the app as a user with storage granted, wait, tap rows and dialog items. */
public class Screens {

    public static MainActivity startMain() {
        // Granted before the Activity is built, so any permission check during its setup already
        // finds the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the Activity posted during setup before the test looks at it.
        idle();
        return main;
    }

    /** Taps home's search button and starts the screen it asks for, with the stand-in sites up. */
    public static SearchActivity openSearch(MainActivity main) {
        // Started before the tap so the search screen can reach the sites from its first request.
        SiteServer.start();
        main.findViewById(R.id.fab).performClick();
        return next(main, SearchActivity.class);
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric records a startActivity without launching it, so this takes the next
        // recorded Intent from the given Activity and builds that screen from it, extras included.
        // getNextStartedActivity consumes the Intent, so a second call sees the following start.
        T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // A deadline 10 s from now. The condition is tested only after an idle, and between tries
        // the thread sleeps 20 ms so work on other threads can post its result.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // The test fails only on a try past the deadline on which the condition was still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed and looping on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Tab text is compared via String.valueOf, so a tab without text reads as "null". The result
     * is null when no tab matches.
     */
    public static TabLayout.Tab tab(TabLayout tabs, String name) {
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (name.equals(String.valueOf(tabs.getTabAt(i).getText()))) return tabs.getTabAt(i);
        return null;
    }

    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Gives an empty list while no adapter is set. Otherwise the adapter must be a
        // BaseQuickAdapter of SearchItem, or the casts throw.
        if (list.getAdapter() != null)
            for (Object item : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) titles.add(((SearchItem) item).getTitle());
        return titles;
    }

    /** Measures and lays the view out at 480x800, as the display would. */
    public static <T extends View> T layout(T view) {
        // Without a measure and layout pass a RecyclerView creates no row views, so the holder
        // lookups in clickRow would find nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    public static void clickRow(RecyclerView list, int position) {
        // The row must fall inside the 480x800 layout. A row laid out off screen has no holder,
        // and .itemView then throws NullPointerException.
        layout(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the view showing text under root. */
    public static void click(View root, String text) {
        View view = find(root, text);
        // Turns a missing text into a failure that names it, rather than a NullPointerException.
        assertTrue("no " + text, view != null);
        view.performClick();
        idle();
    }

    public static void clickInDialog(String text) {
        // Searches the decor view of the dialog shown last; with no dialog shown, getLatestDialog
        // is null and this throws.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    public static View inDialog(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        // Depth-first search with children in order. The first TextView whose whole text equals
        // text wins, and buttons count since Button extends TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The text of the latest dialog's view id (message, or a field). */
    public static String dialogText(int id) {
        // The id must belong to a TextView inside the latest dialog, or the cast or getText
        // throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    public static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip as text. With nothing copied, getPrimaryClip
        // returns null and this throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
