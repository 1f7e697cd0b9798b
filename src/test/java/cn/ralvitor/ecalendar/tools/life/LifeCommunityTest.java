/*
 * End-to-end Robolectric tests of the community screens against LifeServer, a local HTTP server
 * that the JVM reaches as its proxy. setUp drops the app's singletons, starts the server and signs
 * in as uid 7 before any screen is built; tearDown closes the server and clears the proxy
 * properties. publish() drives the composer from picture pick to send and returns the new post id,
 * which the main test follows through the hot feed, the details screen, comment, like, share and
 * delete. Other tests cover a forum feed whose first page is HTML, card view reuse between ad and
 * post rows, deleting a system message, and sending feedback. Remote effects are polled with
 * waitFor, which pumps the main looper while the app's worker threads run.
 */
package cn.ralvitor.ecalendar.tools.life;

import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.all;
import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.app;
import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.picture;
import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.LifeMessageBean;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.settings.FeedBackListActivity;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshListView;
import cn.weather.cool.R;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.life.LifeServer;

/**
 * The community from the feed: a post with two pictures is published, shows in the hot feed, is
 * opened, commented on, liked, shared and deleted, all against the community stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LifeCommunityTest {
    /**
     * The three texts differ, so rowWith can find each one by substring.
     */
    private static final String TEXT = "今天的晚霞很好看，分享两张照片";
    private static final String COMMENT = "真漂亮，在哪里拍的？";
    private static final String FEEDBACK = "日历的提醒声音能不能换成自己选的铃声？";

    /**
     * A new server is started for each test in setUp.
     */
    private LifeServer server;

    @Before
    public void setUp() throws Exception {
        // signIn comes after freshApp, so the uid is written into the new SyncSettings and
        // UserInfoPrefs instances rather than into ones about to be dropped.
        LifeTestSupport.freshApp();
        server = LifeTestSupport.startServer();
        LifeTestSupport.signIn("7");
    }

    @After
    public void tearDown() {
        // Also clears http.proxyHost and http.proxyPort, which undoes the port set by the HTML
        // portal test.
        LifeTestSupport.stopServer(server);
    }

    /** The row of the list showing text in its textView_desc, or null. */
    private static View rowWith(ListView list, String text) {
        // Only the list's current children are searched, so a row scrolled out of view is not
        // found. Callers scroll with setSelection where that matters.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that holds several textView_desc views matches if any one of them contains the
            // text.
            for (View desc : all(row, R.id.textView_desc)) {
                if (((TextView) desc).getText().toString().contains(text)) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Builds the composer with flag 0 (the feedback test uses flag 1), adds two pictures through
     * the picker result, types TEXT and sends. It then checks two uploads and two img entries on
     * the server and returns the single non-feedback post id.
     */
    private int publish() throws Exception {
        LifePublishActivity publish = Robolectric.buildActivity(LifePublishActivity.class,
                new Intent(app(), LifePublishActivity.class).putExtra("flag", 0)).setup().get();
        View grid = publish.findViewById(R.id.ll_detials_picture);
        // In the empty grid, the first iv_image is the tile that starts the picker for a result.
        all(grid, R.id.iv_image).get(0).performClick();
        Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(DealImageActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> chosen = new ArrayList<>(Arrays.asList(
                picture("sunset1.jpg", 64, 48, Color.ORANGE), picture("sunset2.jpg", 48, 64, Color.RED)));
        // The picker's reply carries the absolute paths of two JPEGs, 64x48 and 48x64, written to
        // the cache folder by picture().
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pictures", chosen));
        // two pictures and the "add" tile
        waitFor("the two pictures in the grid", () -> all(grid, R.id.iv_image).size() == 3);

        ((EditText) publish.findViewById(R.id.editText_content)).setText(TEXT);
        publish.findViewById(R.id.btn_ok).performClick();
        // The server is read only after the composer finishes, the point where the uploads and the
        // post are expected to be done.
        waitFor("the post to go out", publish::isFinishing);

        // One fileUpload hit per picture.
        assertEquals(2, server.hits("/common/fileUpload"));
        assertEquals(1, server.postIds(false).size());
        int id = server.postIds(false).get(0);
        // post(id, uid) gives the post's JSON as seen by uid 7; it is null once the post is
        // deleted, which the main test relies on.
        JSONObject post = new JSONObject(server.post(id, "7"));
        assertEquals(TEXT, post.getString("content"));
        // attachment_address is itself a JSON string, so it is parsed a second time to reach its
        // img array.
        assertEquals(2, new JSONObject(post.getString("attachment_address")).getJSONArray("img").length());
        return id;
    }

    @Test
    public void postWithTwoPicturesIsListedOpenedCommentedLikedAndDeleted() throws Exception {
        int id = publish();

        LifeListActivity feedScreen = Robolectric.buildActivity(LifeListActivity.class).setup().get();
        View decor = feedScreen.getWindow().getDecorView();
        // The screen can hold several listView1 lists, and the first one found depth first is
        // taken as the hot feed.
        ListView hot = (ListView) all(decor, R.id.listView1).get(0);
        waitFor("the post in the hot feed", () -> rowWith(hot, TEXT) != null);
        View row = rowWith(hot, TEXT);
        // Both thumbnail slots show for a post with two pictures.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView_1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView_2).getVisibility());

        // The item click gets the row's adapter position and id, as a real tap would.
        int position = hot.getPositionForView(row);
        hot.performItemClick(row, position, hot.getItemIdAtPosition(position));
        Intent open = shadowOf(feedScreen).getNextStartedActivity();
        assertEquals(LifeDetailsActivity.class.getName(), open.getComponent().getClassName());
        // tid travels as a string, so the int id is compared in string form.
        assertEquals("" + id, open.getStringExtra("tid"));

        LifeDetailsActivity details = Robolectric.buildActivity(LifeDetailsActivity.class, open).setup().get();
        ListView thread = (ListView) details.findViewById(R.id.listView1);
        waitFor("the post's text", () -> rowWith(thread, TEXT) != null);
        // linearLayout_picture is expected to hold one child per attached picture.
        LinearLayout pictures = (LinearLayout) all(details.getWindow().getDecorView(), R.id.linearLayout_picture).get(0);
        assertEquals(2, pictures.getChildCount());

        // tv_comment is clicked before editText1 is filled and button_reply is pressed, the order
        // a user would take.
        details.findViewById(R.id.tv_comment).performClick();
        ((EditText) details.findViewById(R.id.editText1)).setText(COMMENT);
        details.findViewById(R.id.button_reply).performClick();
        waitFor("the comment on the server", () -> server.comments(id).contains(COMMENT));
        // Each poll scrolls to the last row, because rowWith sees only laid-out children and the
        // new comment is looked for at the end of the thread.
        waitFor("the comment under the post", () -> {
            thread.setSelection(thread.getCount() - 1);
            return rowWith(thread, COMMENT) != null;
        });

        // After the like, the server's is_like for uid 7 must become 1 and the tv_zan counter must
        // read 1.
        details.findViewById(R.id.linearLayout_action1).performClick();
        waitFor("the like on the server", () -> new JSONObject(server.post(id, "7")).getInt("is_like") == 1);
        waitFor("the like count", () -> "1".equals(((TextView) details.findViewById(R.id.tv_zan)).getText().toString()));

        // the post's link copied: the share counts on the server
        all(details.getWindow().getDecorView(), R.id.iv_cplnk).get(0).performClick();
        waitFor("the share count", () -> new JSONObject(server.post(id, "7")).getJSONObject("stats").getInt("share") == 1);

        // The delete entry is found by its life_del text rather than a fixed index, so a change in
        // menu order does not break the test.
        details.findViewById(R.id.btn_more).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        assertNotNull(menu);
        ListView items = (ListView) menu.getContentView().findViewById(R.id.menuList);
        int delete = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (details.getString(R.string.life_del).equals(items.getAdapter().getItem(i).toString())) {
                delete = i;
            }
        }
        assertTrue(delete >= 0);
        // A null view is passed, so the menu listener has to act on the position alone.
        items.performItemClick(null, delete, delete);
        // button1 of the latest dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor("the post to be deleted", () -> server.post(id, "7") == null);
        waitFor("the details to close", details::isFinishing);
        assertNull(server.post(id, "7"));
        // The still-open hot feed must drop the row too, which means the feed has to refresh after
        // the delete.
        waitFor("the post to leave the feed", () -> rowWith(hot, TEXT) == null);
    }

    /**
     * Builds a post list for forumId and returns its decor view, so ids anywhere in the window can
     * be searched.
     */
    private static View forumFeed(int forumId) {
        return Robolectric.buildActivity(LifePostListActivity.class, new Intent(app(), LifePostListActivity.class)
                .putExtra("forum_id", forumId)).setup().get().getWindow().getDecorView();
    }

    @Test
    public void forumFeedWhoseFirstPageIsNotJsonShowsTheEmptyView() throws Exception {
        // A loopback server on a free port answers every path with status 200 and an HTML page
        // instead of JSON.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", ex -> {
            byte[] page = "<html><body>请先登录网络</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        portal.start();
        // Pointing http.proxyPort at the portal sends the app's requests there. tearDown clears
        // the property afterwards.
        System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
        try {
            View decor = forumFeed(3);
            // A 200 reply that is not JSON must end on the no-data view with the loading view
            // gone.
            waitFor("the empty view", () -> decor.findViewById(R.id.ll_nodata).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, decor.findViewById(R.id.loadingView1).getVisibility());
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            portal.stop(0);
        }
    }

    @Test
    public void postCardReusedFromAnAdCardWithoutAdShowsItsContent() throws Exception {
        // ad, post (same day), ad, post (each a day earlier): card types top, mid, mid, top
        long day = 86400000L, t = 1700000000000L;
        // The feed is saved in the cache under shequ_more_list followed by the forum id, so forum
        // 4 can show it from the cache. The one-day steps in start_time produce the card types
        // listed above.
        String feed = "{\"status\":1000,\"page\":1,\"total\":1,\"data\":["
                + "{\"type\":\"GUANGDIANTONG\",\"id\":1,\"start_time\":" + t + "},"
                + "{\"type\":\"PHOTO\",\"id\":11,\"content\":\"A\",\"start_time\":" + t + "},"
                + "{\"type\":\"GUANGDIANTONG\",\"id\":2,\"start_time\":" + (t - day) + "},"
                + "{\"type\":\"PHOTO\",\"id\":12,\"content\":\"B\",\"start_time\":" + (t - 2 * day) + "}]}";
        CacheDatabase.getInstance(app()).saveHistory("shequ_more_list4", feed, System.currentTimeMillis());
        ListView list = (ListView) all(forumFeed(4), R.id.listView1).get(0);
        // Five rows come from four items: the awaited count is one more than the data array.
        waitFor("the cached feed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        ListAdapter cards = list.getAdapter();
        // With the items at positions 1 to 4, position 1 is the first ad, a top card. getView with
        // a null convertView builds it fresh.
        View top = cards.getView(1, null, list);
        assertEquals(View.GONE, top.findViewById(R.id.fl_big).getVisibility());
        // Reusing the ad's top card for the post at position 4 must show fl_big again.
        assertEquals(View.VISIBLE, cards.getView(4, top, list).findViewById(R.id.fl_big).getVisibility());
        // The mid cards get the same check: the ad at position 3 hides relativeLayout1, and
        // reusing its view for the post at position 2 must show it.
        View mid = cards.getView(3, null, list);
        assertEquals(View.GONE, mid.findViewById(R.id.relativeLayout1).getVisibility());
        assertEquals(View.VISIBLE, cards.getView(2, mid, list).findViewById(R.id.relativeLayout1).getVisibility());
    }

    @Test
    public void systemMessageIsDeletedFromItsTab() throws Exception {
        CalendarDbManager db = CalendarDbManager.getInstance(app());
        // The two rows differ only in id and in the A text; the other arguments are the same.
        db.insertMessage("sys-1", 0, 2, 1, "{\"A\":\"第一条系统消息\",\"B\":\"通知\"}");
        db.insertMessage("sys-2", 0, 2, 1, "{\"A\":\"第二条系统消息\",\"B\":\"通知\"}");
        LifeMessageActivity screen = Robolectric.buildActivity(LifeMessageActivity.class).setup().get();
        // tv_sysMsg is waited for because the screen's views may appear only after setup returns.
        waitFor("the screen", () -> screen.findViewById(R.id.tv_sysMsg) != null);
        screen.findViewById(R.id.tv_sysMsg).performClick();
        // The adapter sits on the inner ListView of the pull-to-refresh wrapper.
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.list_life_msg)).getRefreshableView();
        waitFor("the system messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The long-click listener is called directly for row 0, the first message, and the
        // dialog's button1 then confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor("the row to go", () -> list.getAdapter().getCount() == 1);
        // The remaining row is the second message, so the delete removed the pressed row and not
        // another.
        assertEquals("第二条系统消息", ((LifeMessageBean) list.getAdapter().getItem(0)).sys_content);
        // The delete reaches the database as well as the adapter: one stored push message remains.
        assertEquals(1, db.queryPushMessages().getCount());
    }

    @Test
    public void feedbackIsSentAndListed() throws Exception {
        // flag 1 with from 0 sends the form as feedback. It counts among postIds(true) and leaves
        // the community post list empty.
        LifePublishActivity form = Robolectric.buildActivity(LifePublishActivity.class,
                new Intent(app(), LifePublishActivity.class).putExtra("flag", 1).putExtra("from", 0)).setup().get();
        ((EditText) form.findViewById(R.id.editText_content)).setText(FEEDBACK);
        form.findViewById(R.id.btn_ok).performClick();
        waitFor("the feedback to go out", form::isFinishing);

        assertEquals(1, server.postIds(true).size());
        assertTrue(server.postIds(false).isEmpty());
        // After sending, the form starts the feedback list, which is then built from that same
        // intent.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(FeedBackListActivity.class.getName(), next.getComponent().getClassName());

        FeedBackListActivity list = Robolectric.buildActivity(FeedBackListActivity.class, next).setup().get();
        ListView feedback = (ListView) list.findViewById(R.id.listView1);
        waitFor("the feedback in the list", () -> rowWith(feedback, FEEDBACK) != null);
    }
}
