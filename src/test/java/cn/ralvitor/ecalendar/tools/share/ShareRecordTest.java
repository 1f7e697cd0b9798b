/*
 * Drives the record-sharing flows end to end under Robolectric. Each share test inserts a note
 * record into the calendar database, opens its share sheet through CalendarItemActions from a bare
 * host activity, taps one channel and then waits for the visible outcome: the clipboard, a started
 * intent, a toast, a dialog or a notification. setUp and tearDown bracket every test with a fresh
 * app, a running LifeServer and a signed-in user, and they reset the WeChat and QQ installed flags
 * that some tests set. The delayed-share tests go to the database and ShareHelper2 directly, and
 * they clear its static instance so one test's sender never serves the next. Weibo traffic is
 * routed to a SocialServer through the JVM https proxy properties, which are cleared afterwards.
 */
package cn.ralvitor.ecalendar.tools.share;

import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.app;
import static cn.ralvitor.ecalendar.tools.life.LifeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import android.content.pm.ResolveInfo;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.longshi.wxapi.WXEntryActivity;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.tools.life.LifeTestSupport;
import cn.weather.cool.R;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import stubs.life.LifeServer;
import stubs.social.SocialServer;

/**
 * A record shared from its menu (CalendarItemActions.shareItem): the share sheet fetches the
 * record's link from the stand-in, keeps it in the record, and hands it to the clipboard or to the
 * system share; a link already kept is used as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRecordTest {
    /**
     * Started in setUp and stopped in tearDown; tests read its per-path hit counts to tell whether
     * a link was fetched or not.
     */
    private LifeServer server;
    /**
     * The activity the share sheet is shown from, built through its full lifecycle before any test
     * uses it.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset application, a freshly started server and a session signed
        // in as "7", in that order.
        LifeTestSupport.freshApp();
        server = LifeTestSupport.startServer();
        LifeTestSupport.signIn("7");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // These flags are static on the SDK classes, so a test that turns one on would otherwise
        // leave WeChat or QQ "installed" for the tests after it.
        WXAPIFactory.setWXAppInstalled(false);
        Tencent.setQQInstalled(false);
        // Runs even when the test failed, so the server started in setUp is always stopped.
        LifeTestSupport.stopServer(server);
    }

    /**
     * Inserts a note (lineType 1) with a fixed title, body and start day, and returns it with its
     * database row id. otherData is stored as given: an empty string means no link is kept yet,
     * and a JSON object with shareUrl means one is.
     */
    private static EcalendarTableDataBean note(String sid, String otherData) {
        EcalendarTableDataBean bean = new EcalendarTableDataBean();
        bean.sid = sid;
        bean.lineType = 1;
        bean.title = "周末去爬山";
        bean.note = "带上水和干粮，早上七点出发";
        bean.otherData = otherData;
        bean.syear = 2026;
        bean.smonth = 5;
        bean.sdate = 16;
        // insertEvent returns a long row id; it is narrowed to int to fit the bean's id field.
        bean.id = (int) CalendarDbManager.getInstance(app()).insertEvent(bean);
        return bean;
    }

    /** Opens the share sheet of the record and taps the channel. */
    private void share(EcalendarTableDataBean bean, int channel) {
        new CalendarItemActions(host).shareItem(bean);
        // The sheet is taken to be the most recent dialog, so shareItem must have shown a
        // ShareDialog by the time it returns; any other dialog type fails the cast.
        ShareDialog sheet = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The channel is a view id inside the sheet, such as R.id.ll_copy2clip or R.id.ll_other.
        // Its flow may finish asynchronously, so callers wait for its outcome.
        sheet.findViewById(channel).performClick();
    }

    /**
     * Reads the shareUrl kept in the record's otherData JSON. optString gives an empty string when
     * the key is absent, while an otherData that is not JSON makes the JSONObject constructor
     * throw.
     */
    private String keptLink(String sid) throws Exception {
        Cursor c = CalendarDbManager.getInstance(app()).queryOtherDataBySid(sid);
        try {
            // Only the first matching row is read; column 0 of this query is the otherData text.
            c.moveToFirst();
            return new JSONObject(c.getString(0)).optString("shareUrl");
        } finally {
            c.close();
        }
    }

    @Test
    public void recordIsCopiedToTheClipboardWithItsFetchedLink() throws Exception {
        EcalendarTableDataBean bean = note("note-sid-1", "");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected link is SHARE_HOST followed by /c/, the sid and .html; for this record that
        // is /c/note-sid-1.html.
        String link = LifeServer.SHARE_HOST + "/c/note-sid-1.html";

        share(bean, R.id.ll_copy2clip);

        // Polled because the link is fetched from the server before the clipboard is filled; the
        // clip's first item must equal the link exactly.
        waitFor("the link on the clipboard", () -> clipboard.hasPrimaryClip()
                && link.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        // Exactly one request means the link was fetched once, and the next assert shows it was
        // also written back into the record's otherData.
        assertEquals(1, server.hits("/auth/share_request"));
        assertEquals(link, keptLink("note-sid-1"));
    }

    @Test
    public void recordGoesToTheSystemShareWithItsText() throws Exception {
        EcalendarTableDataBean bean = note("note-sid-2", "");

        share(bean, R.id.ll_other);

        // The share intent is started only after the link arrives, so the test waits until one is
        // queued on the application before taking it.
        waitFor("the system share", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent send = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the note body, a space, the label 链接： and the fetched link; the title
        // is not part of it.
        assertEquals(bean.note + " 链接：" + LifeServer.SHARE_HOST + "/c/note-sid-2.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkAlreadyKeptInTheRecordIsUsedWithoutAsking() throws Exception {
        // An otherData that already holds shareUrl is how a record that has been shared before
        // looks.
        String kept = "http://share.life.example/c/kept.html";
        EcalendarTableDataBean bean = note("note-sid-3", "{\"shareUrl\":\"" + kept + "\"}");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);

        share(bean, R.id.ll_copy2clip);

        waitFor("the kept link on the clipboard", () -> clipboard.hasPrimaryClip()
                && kept.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        // No request reached /auth/share_request; the clipboard wait above already showed that the
        // kept link, not a fetched one, was copied.
        assertEquals(0, server.hits("/auth/share_request"));
    }

    @Test
    public void deletingTheDelayOfOnePlatformKeepsTheOtherPlatformsDelay() throws Exception {
        CalendarDbManager db = CalendarDbManager.getInstance(app());
        // The two delayed shares have the same content and differ only in time and platform, so
        // the delete must match on platform as well as content for one of them to survive.
        db.saveDelayedShare("周末去爬山", 1779000000000L, "", "SINA");
        db.saveDelayedShare("周末去爬山", 1779000600000L, "", "TENCENT");
        // Opens the share screen for SINA, which decides whose delay the delete removes.
        Intent open = new Intent(app(), ShareToSnsActivity.class)
                .putExtra("context", "周末去爬山").putExtra("sendByWhat", "SINA");
        ShareToSnsActivity sns = Robolectric.buildActivity(ShareToSnsActivity.class, open).setup().get();

        // btnDelay opens the delay dialog, and its delete button removes this screen's pending
        // delay.
        sns.findViewById(R.id.btnDelay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_input_dialog_delete).performClick();
        // Runs the posted main-thread work so the delete reaches the database before it is
        // queried.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = db.queryDelayedShareByContent("周末去爬山");
        try {
            // One row is left, and its sendCat column names the TENCENT platform.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("TENCENT", c.getString(c.getColumnIndexOrThrow("sendCat")));
        } finally {
            c.close();
            // the screen's sender keeps this activity; the next test must build its own
            ShareHelper2.instance = null;
        }
    }

    @Test
    public void aDelayedShareThatFailsLeavesANotificationThatOpensTheShareScreen() throws Exception {
        SocialServer weibo = SocialServer.start();
        // These properties send the HTTPS requests of the delayed share through SocialServer's
        // proxy port; the finally block clears them so later tests do not use the proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(weibo.proxyPort()));
        try {
            // Cleared first so the broadcast does not reuse a static sender left over from an
            // earlier test.
            ShareHelper2.instance = null;
            long time = 1779000000000L;
            CalendarDbManager.getInstance(app()).saveDelayedShare("周末去爬山", time, "", "SINA");
            // The time extra matches the time the share was saved with, and setPackage limits
            // delivery to this app's receivers.
            app().sendBroadcast(new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DELAY_SHARE")
                    .setPackage(app().getPackageName()).putExtra("time", time));

            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            // The failed post is surfaced as a notification, so the test polls until one is
            // posted.
            waitFor("the failure notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
            PendingIntent open = shadowOf(nm).getAllNotifications().get(0).contentIntent;
            assertNotNull(open);
            // The notification's content intent must reopen ShareToSnsActivity.
            assertEquals(ShareToSnsActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        } finally {
            weibo.close();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            ShareHelper2.instance = null;
        }
    }

    @Test
    public void aDelayedShareWithoutNetworkTellsTheCallbackItFailedAndItsThreadEnds() throws Exception {
        ShareHelper2.instance = null;
        // A null active network makes the device look offline to the sender.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A one-element array lets the anonymous callback set a flag that the polling lambda can
        // read, since the lambda can only capture an effectively final variable.
        boolean[] failed = {false};
        // A snapshot of the threads alive before the send, so any thread started by the send can
        // be told apart from them.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ShareHelper2 sender = ShareHelper2.getInstance(app());
        sender.setCallback(new ShareHelper2.ShareCallback() {
            public void onSuccess() {}
            public void onFailure() { failed[0] = true; }
        });
        try {
            sender.setShareParamsDefault("周末去爬山", "SINA", "", true, "1");
            waitFor("the failure", () -> failed[0]);
            // The share thread must end after it reports failure. A thread that was not in the
            // snapshot, whose class is declared inside ShareHelper2 and that is still alive keeps
            // this wait from passing.
            waitFor("the share thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> !before.contains(t) && t.getClass().getEnclosingClass() == ShareHelper2.class));
        } finally {
            ShareHelper2.instance = null;
        }
    }

    @Test
    public void withoutWeChatTheSheetSaysSo() throws Exception {
        EcalendarTableDataBean bean = note("note-sid-4", "");

        share(bean, R.id.ll_wxpy);

        // Relies on the WeChat installed flag being false, which tearDown restores after every
        // test; the notice is the WXNotInstalled string shown as a toast.
        waitFor("the not-installed notice",
                () -> app().getString(R.string.WXNotInstalled).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void weChatAnswersThroughTheEntryActivity() throws Exception {
        // Marks WeChat as installed so the moments channel sends instead of showing the
        // not-installed notice.
        WXAPIFactory.setWXAppInstalled(true);
        EcalendarTableDataBean bean = note("note-sid-5", "");

        share(bean, R.id.ll_wx_pyq);

        waitFor("WeChat's answer", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(app()).getNextStartedActivity();
        // The reply names a class under the cn.weather.cool package rather than the real class, so
        // it reaches the app through an activity alias; resolveActivity confirms that the alias
        // targets WXEntryActivity.
        assertEquals("cn.weather.cool.wxapi.WXEntryActivity", answer.getComponent().getClassName());
        ResolveInfo entry = app().getPackageManager().resolveActivity(answer, 0);
        assertEquals(WXEntryActivity.class.getName(), entry.activityInfo.targetActivity);

        // Building WXEntryActivity with that reply shows the success toast, and the activity
        // finishes at once.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals(app().getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qqAndQzoneSayWhenQQIsMissingAndSucceedWhenItIsThere() throws Exception {
        int[] channels = {R.id.ll_qq, R.id.ll_qzone};
        for (int i = 0; i < channels.length; i++) {
            // For each channel the share runs first without QQ and then with it, each time on a
            // new record with its own sid.
            Tencent.setQQInstalled(false);
            share(note("qq-sid-" + i, ""), channels[i]);
            waitFor("the failure notice", () -> app().getString(R.string.share_fail).equals(ShadowToast.getTextOfLatestToast()));
            Tencent.setQQInstalled(true);
            share(note("qq-ok-sid-" + i, ""), channels[i]);
            waitFor("the success notice", () -> app().getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
            // Clears the recorded toasts so the next channel's waits only look at toasts raised by
            // its own shares.
            ShadowToast.reset();
        }
    }

    @Test
    public void weiboSignsInThenPostsTheComposedStatus() throws Exception {
        SocialServer weibo = SocialServer.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        // As in the delayed-share test, HTTPS goes through SocialServer's proxy port; SocialServer
        // also records the posted statuses and the upload hits asserted below.
        System.setProperty("https.proxyPort", String.valueOf(weibo.proxyPort()));
        try {
            share(note("note-sid-6", ""), R.id.ll_sina);

            // Not yet signed in to Weibo, the share first starts OauthManagerActivity.
            waitFor("the sign-in screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
            Intent signIn = shadowOf(app()).getNextStartedActivity();
            assertEquals(OauthManagerActivity.class.getName(), signIn.getComponent().getClassName());
            OauthManagerActivity oauth = Robolectric.buildActivity(OauthManagerActivity.class, signIn).setup().get();
            ((EditText) oauth.findViewById(R.id.et_oauth_account)).setText("weibo_user");
            // Authorizing with an account name signs in and leads on to the compose dialog.
            oauth.findViewById(R.id.btn_oauth_authorize).performClick();

            waitFor("the compose dialog", () -> ShadowDialog.getLatestDialog() instanceof WeiboShareDialog);
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_publish).performClick();

            waitFor("the sent notice", () -> app().getString(R.string.send_wb_success).equals(ShadowToast.getTextOfLatestToast()));
            // One status was posted, and it carries the record's fetched link.
            assertEquals(1, weibo.weiboStatuses().size());
            assertTrue(weibo.weiboStatuses().get(0).contains(LifeServer.SHARE_HOST + "/c/note-sid-6.html"));

            // Signed in now: the next share opens the compose dialog at once and uploads the picture.
            ShadowToast.reset();
            // The toast reset above keeps the next sent-notice wait from passing on the first
            // round's toast.
            share(note("note-sid-7", ""), R.id.ll_sina);
            // The first round's WeiboShareDialog stays the latest dialog until a new one appears,
            // so instanceof alone would pass at once; isShowing is checked as well.
            waitFor("the compose dialog", () -> ShadowDialog.getLatestDialog() instanceof WeiboShareDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_publish).performClick();
            waitFor("the sent notice", () -> app().getString(R.string.send_wb_success).equals(ShadowToast.getTextOfLatestToast()));
            // The second post went once to the upload endpoint.
            assertEquals(1, weibo.hits("upload.api.weibo.com/2/statuses/upload.json"));
        } finally {
            weibo.close();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
