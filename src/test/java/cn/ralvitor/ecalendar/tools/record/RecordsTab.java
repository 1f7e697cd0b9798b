package cn.ralvitor.ecalendar.tools.record;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.weather.cool.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The records tab (RecordFragment) hosted alone, for the tests of the record jobs: it opens on a
 * tab, waits for that tab's list to load and clicks its rows as a user would.
 */
public class RecordsTab {
    public final FragmentActivity host;
    public final RecordFragment fragment;

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper (and time) until the condition holds, for up to 5 s. */
    public static void waitFor(Condition condition) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * A fresh start of the app for a test: the records database is the one of this test's app
     * (the manager is a process-wide singleton), and the device is on Wi-Fi.
     */
    public static void freshStart() {
        CalendarDbManager.getInstance(RuntimeEnvironment.getApplication()).close();
        onWifi();
    }

    /** The device is on Wi-Fi, as phones usually are (Robolectric's default network has no type name). */
    public static void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Opens a screen as the app does; closeAll ends it after the test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Closes every screen the test opened, newest first, so that their loader and countdown
     * threads end and they leave the event bus before the next test.
     */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or never resumed
            }
        }
        opened.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public RecordsTab(int tab) {
        host = open(FragmentActivity.class, null);
        fragment = RecordFragment.newInstance(true, tab);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.pager);
        pager.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The list of the page of the given fragment class. */
    public ListView list(Class<? extends Fragment> page, int listId) {
        for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView().findViewById(listId);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** All the text a row shows. */
    public static String rowText(ListView list, int position) {
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** The position of the first row showing the text, or -1. */
    public static int find(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder shown = new StringBuilder();
            collect(adapter.getView(i, null, list), shown);
            if (shown.indexOf(text) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until a row of the list shows the text, and returns its position. */
    public static int waitForRow(final ListView list, final String text) {
        try {
            waitFor(new Condition() {
                @Override
                public boolean holds() {
                    return find(list, text) >= 0;
                }
            });
        } catch (AssertionError e) {
            StringBuilder rows = new StringBuilder("no row shows " + text + "; rows:");
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                rows.append("\n").append(rowText(list, i));
            }
            throw new AssertionError(rows.toString());
        }
        return find(list, text);
    }

    /** Taps the row and returns the screen it starts. */
    public Intent click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivity();
    }
}
