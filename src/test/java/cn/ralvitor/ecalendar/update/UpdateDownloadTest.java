/*
 * Drives the app's update flow against the test server from AccountTestSupport. The first test
 * makes the server offer version 3.0.0 and clicks the settings screen's check-update row. It then
 * accepts the notice dialog and runs the download service that the dialog starts. Finally it
 * checks the waiting notification, the saved apk's bytes and that the task queue gave back all its
 * slots. The second test calls UpdateChecker directly on its own thread while the server offers
 * version 1, and reads the result the checker parsed.
 */
package cn.ralvitor.ecalendar.update;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.settings.SettingsActivity;
import cn.ralvitor.ecalendar.sync.AccountTestSupport;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import jallalor.mobi.market.download.DownloadMarketService;
import jallalor.mobi.market.download.TaskQueue;
import stubs.user.UserServer;

/** The settings' update check finds the version the stand-in offers; the file is downloaded. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateDownloadTest {
    private UserServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountTestSupport.startServer();
        AccountTestSupport.freshInstall();
        // TaskQueue.tasks is static, so tasks left by another test are cleared here. The first
        // test treats an empty queue as the download having ended.
        TaskQueue.tasks.clear();
    }

    @Test
    public void anOfferedUpdateIsDownloaded() throws Exception {
        server.offerUpdate(300, "3.0.0", "修复若干问题", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.linearLayout_settings_checkUpdate).performClick();
        // The test polls for the dialog rather than expecting it right after the click, and casts
        // it only once it is an UpdateNoticeDialog.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateNoticeDialog);
        UpdateNoticeDialog dialog = (UpdateNoticeDialog) ShadowDialog.getLatestDialog();
        // The offered version name is what the check stores as the version to update to.
        assertEquals("3.0.0", UpdatePrefs.getInstance(app()).getIsNeedUpdateCode());

        dialog.findViewById(R.id.button1).performClick();
        Intent download = AccountTestSupport.startedService(DownloadMarketService.class);
        assertNotNull(download);
        // Robolectric only records the intent of a started service, so the test creates the
        // service itself and delivers that intent with startId 1.
        Robolectric.buildService(DownloadMarketService.class, download).create().startCommand(0, 1);
        // its notice until the file is in
        View notice = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> n.contentView != null).findFirst().get().contentView.apply(app(), new FrameLayout(app()));
        assertTrue(((TextView) notice.findViewById(R.id.tv_notification_appName)).getText().toString().endsWith("等待下载..."));
        final File apk = new File(Environment.getExternalStorageDirectory(), "download/ecalendar-3.0.0.apk");
        // The file's existence alone is not taken as the end: the queue must also be empty before
        // the bytes are compared.
        waitFor("the download", () -> apk.isFile() && TaskQueue.tasks.isEmpty());
        assertArrayEquals(server.updateFile(), Files.readAllBytes(apk.toPath()));
        // Every download slot taken for the task must have been returned by the end.
        assertTrue(TaskQueue.freeSlots == TaskQueue.totalSlots);
    }

    @Test
    public void noUpdateWhenTheServerHasThisVersion() {
        server.offerUpdate(1, "1.0", "", false);
        UpdateChecker checker = new UpdateChecker();
        Thread t = new Thread(() -> checker.checkUpdate(app(), app().getPackageName()));
        t.start();
        // waitFor polls until the checker's thread has ended, so getUpdateInfo is read only after
        // checkUpdate returned.
        waitFor("the answer", () -> !t.isAlive());
        assertEquals(1000, checker.getUpdateInfo().status);
        assertEquals(1, checker.getUpdateInfo().versionCode);
        assertEquals("1.0", checker.getUpdateInfo().versionName);
        // The URL's file name is built from the version name, the same naming as the saved file in
        // the first test.
        assertTrue(checker.getUpdateInfo().url.endsWith("/ecalendar-1.0.apk"));
    }
}
