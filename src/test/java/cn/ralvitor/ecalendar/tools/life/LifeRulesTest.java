/*
 * Robolectric tests of LifeCommentService's linkify methods and of PullToRefreshListView. The
 * linkify tests join the returned parts, compare the plain text, then click each WebLinkSpan and
 * read the webUrl it launches from the application's started-activity queue. The pull test drives
 * a list built in code with synthetic touch events and counts the refresh callbacks.
 */
package cn.ralvitor.ecalendar.tools.life;

import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshBase;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules under the community screens: how post text becomes parts with link labels
 * (LifeCommentService.linkifyUrls, used by the feed, the details, my posts and the feedback list),
 * and the pull-to-refresh list of the comment and message screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LifeRulesTest {
    /**
     * The text that every link is turned into. The tests compare plain text, so any change to this
     * label shows up here.
     */
    private static final String LINK = "网页链接\ue9cb";

    /**
     * concat keeps the spans of each part, which the span lookups below rely on.
     */
    private static CharSequence join(ArrayList<CharSequence> parts) {
        return TextUtils.concat(parts.toArray(new CharSequence[0]));
    }

    @Test
    public void eachUrlAndTheGoOutLinkBecomeALinkLabel() {
        ArrayList<CharSequence> parts = LifeCommentService.getInstance().linkifyUrls(app(),
                "看这里 http://a.example/x?y=1 很好", "http://go.example/out");
        CharSequence text = join(parts);
        // Each URL becomes a space plus the label, so the space already before the URL gives two
        // in a row. The go-out link is added last, with its own leading space.
        assertEquals("看这里  " + LINK + " 很好 " + LINK, text.toString());

        // The spans are expected in text order: the inline URL first, the go-out link second.
        WebLinkSpan[] spans = ((Spanned) text).getSpans(0, text.length(), WebLinkSpan.class);
        assertEquals(2, spans.length);
        // A null view is passed, and the launch is read from the application's queue.
        spans[0].onClick(null);
        Intent first = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("http://a.example/x?y=1", first.getStringExtra("webUrl"));
        spans[1].onClick(null);
        assertEquals("http://go.example/out", shadowOf(app()).getNextStartedActivity().getStringExtra("webUrl"));
    }

    @Test
    public void textWithoutLinksStaysAsItIs() {
        // With no URL and an empty go-out link, the text comes back as one unchanged part; empty
        // text gives no parts at all.
        ArrayList<CharSequence> parts = LifeCommentService.getInstance().linkifyUrls(app(), "没有链接的一段文字", "");
        assertEquals(Arrays.asList((CharSequence) "没有链接的一段文字"), parts);
        assertTrue(LifeCommentService.getInstance().linkifyUrls(app(), "", "").isEmpty());
    }

    @Test
    public void theLabelVariantNamesTheLink() {
        // The whole input is one URL, so the output is only a space and the given label, with the
        // same trailing character as the default label.
        CharSequence text = join(LifeCommentService.getInstance().linkifyUrlsWithLabel(app(),
                "https://b.example/page", "", "查看原文"));
        assertEquals(" 查看原文\ue9cb", text.toString());
    }

    @Test
    public void pullingTheListDownPastItsHeaderRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is built in code and given three rows, so it starts at its top.
        PullToRefreshListView pull = new PullToRefreshListView(activity);
        pull.getRefreshableView().setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c")));
        activity.setContentView(pull);
        // Idling lets layout run, so the view has a size before any touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        // calls[0] counts pull-down refreshes and calls[1] pull-up ones. An array lets the
        // anonymous listener update them.
        final int[] calls = new int[2];
        pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                calls[0]++;
            }

            @Override
            public void onPullUpToRefresh() {
                calls[1]++;
            }
        });

        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Moves in 20 px steps from y=120 to 700 drag 600 px down in one gesture, and the UP at
        // 700 releases it.
        for (int y = 120; y <= 700; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));

        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        // After release the list stays refreshing until onRefreshComplete is called.
        assertTrue(pull.isRefreshing());
        pull.onRefreshComplete();
        assertFalse(pull.isRefreshing());
    }
}
