/*
 * Robolectric tests of the daily check-in and of parsing its replies. setUp starts the test server
 * and registers an account through AccountHelper. The first test checks in from TodayTaskActivity
 * and checks the server's credit count, the screen's texts and the check-in task's count. It then
 * shows that a second screen's check-in adds nothing and finds the entry in CoinsRecordActivity.
 * The second test feeds literal replies, an empty string and non-JSON text to the SignBean and
 * TaskBean parsers.
 */
package cn.ralvitor.ecalendar.sign;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.inBackground;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.sync.AccountTestSupport;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.user.UserServer;

/** The daily check-in adds credits once a day; the tasks and the credit record show it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {
    /**
     * Kept so the tests can ask the server how many credits a uid holds.
     */
    private UserServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountTestSupport.startServer();
        AccountTestSupport.freshInstall();
        // Registration runs through inBackground, and the status of its reply must be "1000".
        assertEquals("1000", inBackground(() -> AccountHelper.registerAccount("13600136000", "credit66", app())).status);
    }

    @Test
    public void checkInAddsCreditsOnce() {
        // The uid comes from the sync settings the registration filled in and is used to query the
        // server.
        String uid = SyncSettings.getInstance(app()).getSyncId();
        final TodayTaskActivity today = Robolectric.buildActivity(TodayTaskActivity.class).setup().get();
        final ListView tasks = (ListView) today.findViewById(R.id.lv_tasks);
        // The test waits for the three tasks before tapping, so the check-in's changes apply to a
        // loaded list.
        waitFor("the tasks", () -> tasks.getAdapter().getCount() == 3);

        today.findViewById(R.id.btn_sign).performClick();
        // Both sides must agree: the server holds 5 credits and the credits text contains "5".
        waitFor("the check-in", () -> server.credits(uid) == 5
                && ((TextView) today.findViewById(R.id.tv_sign_credits)).getText().toString().contains("5"));
        assertFalse(today.findViewById(R.id.btn_sign).isEnabled());
        assertEquals(today.getString(R.string.sign_got_credits, 5), ((TextView) today.findViewById(R.id.tv_sign_tip)).getText().toString());
        assertEquals(today.getString(R.string.sign_continuous_days, 1), ((TextView) today.findViewById(R.id.tv_sign_days)).getText().toString());
        // Item 0 is expected to be the check-in task, its count rising to 1.
        waitFor("the check-in task done", () -> ((TaskBean) tasks.getAdapter().getItem(0)).count == 1);

        // a second check-in the same day adds nothing
        final TodayTaskActivity again = Robolectric.buildActivity(TodayTaskActivity.class).setup().get();
        // A new screen is built rather than reusing today, so the button's state comes from the
        // new screen's own reply, not from the first screen's disabled button.
        again.findViewById(R.id.btn_sign).performClick();
        waitFor("the answer", () -> again.getString(R.string.sign_done).equals(((TextView) again.findViewById(R.id.btn_sign)).getText().toString()));
        assertFalse(again.findViewById(R.id.btn_sign).isEnabled());
        // The second check-in left the server count unchanged.
        assertEquals(5, server.credits(uid));

        // the record lists the check-in
        CoinsRecordActivity record = Robolectric.buildActivity(CoinsRecordActivity.class).setup().get();
        final ListView rows = (ListView) record.findViewById(R.id.listview_coins_record);
        // the list's count includes its footer, so the first row is waited for itself
        waitFor("the record", () -> rows.getAdapter().getItem(0) instanceof RecordBean
                && ((RecordBean) rows.getAdapter().getItem(0)).credits == 5);
        assertEquals("每日签到", ((RecordBean) rows.getAdapter().getItem(0)).ruleName);
    }

    @Test
    public void repliesAreReadAsTheServerSendsThem() {
        // An empty reply parses to null, not to an empty bean.
        assertTrue(SignBean.parse("") == null);
        // The JSON keys map to fields: continuousCheckinTimes to continuousDays, credits to
        // credits, and the this-time and next-time check-in credits to creditsThisTime and
        // creditsNextTime.
        SignBean b = SignBean.parse("{\"continuousCheckinTimes\":3,\"credits\":18,\"checkin_credits_this_time\":7,\"checkin_credits_next_time\":8}");
        assertEquals(3, b.continuousDays);
        assertEquals(18, b.credits);
        assertEquals(7, b.creditsThisTime);
        assertEquals(8, b.creditsNextTime);
        // Tasks are read from data.table. The other fields of data are present but not asserted.
        java.util.List<TaskBean> tasks = TaskBean.parseList("{\"data\":{\"today\":\"2031-01-01\",\"table\":"
                + "[{\"count\":1,\"rule_key\":\"share\",\"rule_name\":\"分享\",\"credits\":5,\"award_limit\":3}]}}");
        assertEquals(1, tasks.size());
        assertEquals("share", tasks.get(0).ruleKey);
        assertEquals(3, tasks.get(0).awardLimit);
        // Text that is not JSON yields an empty list rather than null.
        assertTrue(TaskBean.parseList("not json").isEmpty());
    }
}
