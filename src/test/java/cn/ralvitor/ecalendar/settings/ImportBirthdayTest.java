/*
 * Checks that birthdays from Renren friends, Facebook friends and the phone's contacts become
 * yearly solar birthday records, read back through birthdays(). A SocialServer started once per
 * class answers the network calls. setUp mounts storage, goes on Wi-Fi, resets the install and
 * clears the RenrenOAuth, FacebookTokenStore and HttpManager singletons, so each test signs in
 * afresh and builds its HTTP client after useFromThisJvm. Activities here are built one by one
 * with Robolectric, so each started intent is taken from the shadow and its result is handed back
 * with receiveResult. The Contacts provider serves one fixed contact for the contacts import.
 */
package cn.ralvitor.ecalendar.settings;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.FestivalLoader;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.AccountTestSupport;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.tools.facebook.FacebookTokenStore;
import cn.ralvitor.ecalendar.tools.facebook.ImportFaceBookBirthdayActivity;
import cn.ralvitor.ecalendar.tools.facebook.OauthFaceBookActivity;
import cn.ralvitor.ecalendar.tools.record.RecordFragment;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.weather.cool.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.social.SocialServer;

/** Friends' birthdays imported from Renren and Facebook (the social stand-in), and the contacts' birthdays, become yearly birthday records. */
@RunWith(RobolectricTestRunner.class)
public class ImportBirthdayTest {
    /**
     * Shared by all tests; started before the first and closed after the last.
     */
    private static SocialServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = SocialServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountTestSupport.onWifi();
        AccountTestSupport.freshInstall();
        // Clears cached singletons so no token or client from an earlier test carries over.
        ReflectionHelpers.setStaticField(RenrenOAuth.class, "instance", null);
        ReflectionHelpers.setStaticField(FacebookTokenStore.class, "instance", null);
        server.useFromThisJvm();
        // Cleared after useFromThisJvm, so the next HttpManager is created once the server is in
        // use.
        ReflectionHelpers.setStaticField(HttpManager.class, "instance", null);
    }

    /** Birthday records (category 1003, yearly, solar) as "name y-m-d", sorted. */
    private static List<String> birthdays() {
        // Reads category type -4 and asserts every row is yearly (cycle 1) and solar (isNormal 1).
        // Each row becomes "title y-m-d" without padding, so month 5 and day 12 give "...-5-12".
        // The list is sorted so the checks do not depend on insert order.
        List<String> found = new ArrayList<>();
        Cursor c = CalendarDbManager.getInstance(app()).queryEventsByCategoryType(-4);
        while (c.moveToNext()) {
            assertEquals(1, c.getInt(c.getColumnIndex("cycle")));
            assertEquals(1, c.getInt(c.getColumnIndex("isNormal")));
            found.add(c.getString(c.getColumnIndex("title")) + " " + c.getInt(c.getColumnIndex("syear")) + "-"
                    + c.getInt(c.getColumnIndex("smonth")) + "-" + c.getInt(c.getColumnIndex("sdate")));
        }
        c.close();
        Collections.sort(found);
        return found;
    }

    @Test
    public void renrenFriendsBirthdaysFromSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.LinearLayout_import_birthday).performClick();
        // The latest dialog is the list of import sources; row 0 is the Renren import.
        ListView options = ((ListDialog) ShadowDialog.getLatestDialog()).listView;
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0); // 从人人网导入

        // no Renren token yet: the sign-in screen first
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        // The first activity started for a result must be the Renren sign-in.
        assertEquals(OauthManagerActivity.class.getName(), signIn.intent.getComponent().getClassName());
        Activity oauth = Robolectric.buildActivity(OauthManagerActivity.class, signIn.intent).setup().get();
        ((EditText) oauth.findViewById(R.id.et_oauth_account)).setText("renren-user");
        oauth.findViewById(R.id.btn_oauth_authorize).performClick();
        // The sign-in's result code and intent are handed back to settings by hand.
        shadowOf(settings).receiveResult(signIn.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());

        // With the result in, settings must start the Renren importer.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ImportRenrenBirthActivity.class.getName(), next.getComponent().getClassName());
        Activity importer = Robolectric.buildActivity(ImportRenrenBirthActivity.class, next).setup().get();
        ListView friends = importer.findViewById(R.id.listView1);
        // 李娜 shows only "90后" and is left out; 刘洋 gives no birthday and is listed but not saved
        waitFor("the Renren friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
        // Save writes the records, then the importer finishes.
        importer.findViewById(R.id.Button_save).performClick();
        waitFor("the import", importer::isFinishing);

        // Only the two friends with a full birthday are saved.
        assertEquals(Arrays.asList("张伟 1985-5-12", "王芳 1992-11-3"), birthdays());
        // The friends' details come from one batch request.
        assertEquals(1, server.hits("api.renren.com/v2/user/batch"));
    }

    @Test
    public void facebookFriendsBirthdays() throws IOException {
        // nothing in the app opens this screen (see the report); it is the Facebook import's entry
        ImportFaceBookBirthdayActivity importer = Robolectric.buildActivity(ImportFaceBookBirthdayActivity.class).setup().get();
        // The importer starts the Facebook sign-in by itself and not at once, so the test waits
        // for it.
        waitFor("the Facebook sign-in", () -> shadowOf(importer).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(importer).getNextStartedActivityForResult();
        Activity oauth = Robolectric.buildActivity(OauthFaceBookActivity.class, signIn.intent).setup().get();

        // the web view's part: open the sign-in dialog at the stand-in and hand its redirect to the page's client
        WebView page = oauth.findViewById(R.id.webView1);
        // The page's last URL is opened over real HTTP with redirects off, so the 302 and its
        // Location can be read.
        HttpURLConnection dialog = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        dialog.setInstanceFollowRedirects(false);
        assertEquals(302, dialog.getResponseCode());
        String redirect = dialog.getHeaderField("Location");
        // The redirect goes to the page's WebViewClient, as a WebView following the redirect
        // would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        waitFor("the sign-in", oauth::isFinishing);
        // Only the result code is passed back; the token is expected to be stored by the sign-in
        // itself.
        shadowOf(importer).receiveResult(signIn.intent, shadowOf(oauth).getResultCode(), null);

        // Three rows are expected: the user and two friends.
        ListView friends = importer.findViewById(R.id.listView1);
        // the user and the two friends with a birthday (Carol Li gives none)
        waitFor("the Facebook friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
        // Saving then loads an invite page in the importer's own webView1.
        importer.findViewById(R.id.Button_save).performClick();
        WebView invite = importer.findViewById(R.id.webView1);
        // The save is done once the invite page has a URL.
        waitFor("the invite page", () -> shadowOf(invite).getLastLoadedUrl() != null);

        // Bob Wang hides his birth year
        assertEquals(Arrays.asList("Alice Chen 1988-7-4", "Bob Wang 0-12-25", "Lin Xiao 1990-3-15"), birthdays());
        // The invite lists all three ids, each followed by a comma; the URL is the failure
        // message.
        assertTrue(shadowOf(invite).getLastLoadedUrl(), shadowOf(invite).getLastLoadedUrl().contains("&to=100001,100002,100003,&"));
    }

    /** The phone's contacts: one with a birthday and a number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true makes the provider usable once registered.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, so row values must line up with the columns
            // the importer asks for.
            MatrixCursor c = new MatrixCursor(projection);
            // args[0] picks the data kind: birthday event rows get a date string, a name and 7,
            // and any other kind gets the phone number. args must be non-null with at least one
            // element.
            boolean events = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(args[0]);
            c.addRow(events ? new Object[] { "1990-06-01", "陈静", 7 } : new Object[] { "13900139000" });
            return c;
        }

        // nothing else is asked of the contacts
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsBirthdaysImportedTwiceShowOnce() {
        // Registered under the contacts authority, so ContactsContract queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Festivals are loaded before importing, as on first start.
        new FestivalLoader(app()).loadFestivals(); // as the first start does
        Intent shown = null;
        // The import runs twice; birthdays() below still expects one record, so the second run
        // must add none.
        for (int i = 0; i < 2; i++) {
            Activity settings = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
            settings.findViewById(R.id.LinearLayout_import_birthday).performClick();
            ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
            Activity importer = Robolectric.buildActivity(ImportBirthdayActivity.class, open.intent).setup().get();
            ListView contacts = importer.findViewById(R.id.listView1);
            waitFor("the contacts", () -> contacts.getAdapter() != null);
            importer.findViewById(R.id.button1).performClick();
            waitFor("the import", importer::isFinishing);
            // With the result back, settings starts the main screen; shown keeps the intent from
            // the last pass.
            shadowOf(settings).receiveResult(open.intent, shadowOf(importer).getResultCode(), null);
            shown = shadowOf(settings).getNextStartedActivity();
        }
        assertEquals(Arrays.asList("陈静 1990-6-1"), birthdays());

        // the main screen the import opens: the records tab on its 纪念日 page, listing the birthdays only
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shown).setup().get();
        // The import's intent must open the records tab.
        assertEquals(MainActivity.TAB_RECORD, main.getCurrentTab());
        RecordFragment records = (RecordFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
        // Page index 1 of the records pager.
        assertEquals(1, ((ViewPager) records.getView().findViewById(R.id.pager)).getCurrentItem());
        ListView list = records.getView().findViewById(R.id.lv_notice_all_list);
        // waitForRow waits until the imported name is shown.
        RecordsTab.waitForRow(list, "陈静");
        assertEquals("生日", ((TextView) records.getView().findViewById(R.id.tv_group_name)).getText().toString());
        // Header and footer views are left out of the count, leaving the one birthday row.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}
