/*
 * Robolectric tests of the skin screen. In the first test, the second row of the widget skin list
 * is downloaded after a confirmation; DownloadMarketService is run by hand, the "use it now"
 * question is confirmed, and the test checks the stored skin settings, the skin-change broadcast
 * and what WidgetSkinLoader reads from the unpacked files. In the second test, the fourth theme in
 * the grid is downloaded, then applied, and the centre pixel of three backgrounds is compared with
 * one green. setUp starts the account test server, calls freshInstall, and empties both the static
 * download TaskQueue and the widget skin directory.
 */
package cn.ralvitor.ecalendar.settings.skin;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.bean.BgDetailBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.sync.AccountTestSupport;
import cn.ralvitor.ecalendar.widget.render.WidgetLayout;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jallalor.mobi.market.download.DownloadMarketService;
import jallalor.mobi.market.download.TaskQueue;

/** A widget skin from the skin list, and an app background from the theme list, are downloaded and applied
 * (the main screen then drawn on the theme's picture). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SkinTest {

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.startServer();
        AccountTestSupport.freshInstall();
        // TaskQueue.tasks is static, so tasks queued by an earlier test in the same JVM would
        // otherwise stay.
        TaskQueue.tasks.clear();
        // A leftover widgetSettings.xml would end the unpack wait before this test's download ran,
        // so the skin directory is removed first.
        deleteTree(new File(AppConstants.widgetSkinDir));
    }

    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty.
     * listFiles gives null for a plain file or a missing path, which ends the recursion. The
     * results of delete are not checked.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    private static void clickPositive() {
        // Presses button1 of the latest dialog's content view as the positive answer. The
        // assertion fails first if the latest dialog is not a ConfirmDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ConfirmDialog);
        ((ConfirmDialog) d).getContentView().findViewById(R.id.button1).performClick();
    }

    @Test
    public void aDownloadedSkinIsApplied() {
        // With type 1 a SkinSettingFragment is expected among the fragments; the theme test passes
        // 0 and looks for ThemeSettingFragment.
        DiySkinActivity diy = Robolectric.buildActivity(DiySkinActivity.class, new Intent().putExtra("type", 1)).setup().get();
        SkinSettingFragment page = null;
        // If several fragments match, the last one found is kept.
        for (Fragment f : diy.getSupportFragmentManager().getFragments()) {
            if (f instanceof SkinSettingFragment) {
                page = (SkinSettingFragment) f;
            }
        }
        assertNotNull(page);
        final ListView list = (ListView) page.getView().findViewById(R.id.lv_widget_skin);
        // the built-in skin, then the two the server lists
        waitFor("the skin list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Row 1 is the first of the two server skins, right after the built-in one at row 0.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("清新蓝", ((TextView) row.findViewById(R.id.textView_title)).getText().toString());

        // Tapping download first asks for confirmation; clickPositive answers it, and only then is
        // a service start expected.
        row.findViewById(R.id.tv_to_download).performClick();
        clickPositive();
        // Robolectric does not run started services, so the recorded intent is taken and the
        // service is created and given it by hand (flags 0, start id 1).
        Intent download = AccountTestSupport.startedService(DownloadMarketService.class);
        assertNotNull(download);
        Robolectric.buildService(DownloadMarketService.class, download).create().startCommand(0, 1);
        // The trailing slash matters, because the stored skin directory is compared with this
        // string by equals.
        final String skinDir = AppConstants.widgetSkinDir + "skin_1001/";
        // The wait needs both the unpacked file and a showing ConfirmDialog. clickPositive
        // afterwards then answers the new question, not the download dialog already handled.
        waitFor("the unpacked skin", () -> new File(skinDir + "widgetSettings.xml").isFile()
                && ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());

        // "use it now?"
        clickPositive();
        waitFor("the skin applied", () -> skinDir.equals(CalendarSettings.getInstance(app()).getWidgetSkinDir()));
        assertEquals("清新蓝", CalendarSettings.getInstance(app()).getWidgetSkinName());
        assertEquals(skinDir, CalendarSettings.getInstance(app()).getChosenWidgetSkinDir());
        boolean widgetsTold = false;
        // Any broadcast so far with the skin-change action sets the flag.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            widgetsTold |= "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE".equals(sent.getAction());
        }
        assertTrue(widgetsTold);

        // the skin's file reads back with its name and version where the skin screens look for them
        WidgetLayout layout = new WidgetSkinLoader(app(), skinDir, 480, 800).load();
        assertEquals("清新蓝", layout.backgroundFile);
        assertEquals("1.0", layout.fontFile);
        assertEquals(1, layout.pixelRatio);
        assertEquals("480*800", layout.position);
        assertEquals("eBg", layout.images.get(0).type);
        assertEquals("widget_4x2_bkg.png", layout.images.get(0).fileName);
        assertEquals("$eCity", layout.texts.get(0).content);
        assertEquals("FFFFFF", layout.texts.get(0).colorHex);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aServerThemeIsDownloadedAndApplied() {
        // Type 0 gives the theme page.
        DiySkinActivity diy = Robolectric.buildActivity(DiySkinActivity.class, new Intent().putExtra("type", 0)).setup().get();
        GridView grid = null;
        for (Fragment f : diy.getSupportFragmentManager().getFragments()) {
            if (f instanceof ThemeSettingFragment) {
                grid = (GridView) f.getView().findViewById(R.id.gridView);
            }
        }
        // Copied to a final local so the lambda below can capture it.
        final GridView themes = grid;
        // the three built-in backgrounds, then the two the server lists
        waitFor("the theme list", () -> themes.getAdapter() != null && themes.getAdapter().getCount() == 5);
        // Position 3 is the first server theme after the three built-in ones. The bean is kept so
        // the wait can watch its isFromNet flag.
        BgDetailBean spring = (BgDetailBean) themes.getAdapter().getItem(3);
        assertEquals("春日", spring.title);
        // A null view is enough here; position and id are both 3.
        themes.performItemClick(null, 3, 3);
        clickPositive();
        // isFromNet turning false marks the download as done, after which the local file must
        // exist.
        waitFor("the downloaded theme", () -> !spring.isFromNet);
        assertTrue(new File(spring.localBackgroundPath).isFile());

        // now one of the installed themes: a tap applies it, and with the weather background
        // switched off the screens are drawn on its picture
        diy.findViewById(R.id.rl_setting).performClick();
        themes.performItemClick(null, 3, 3);
        // Applying a theme stores its local background path as the wallpaper key.
        assertEquals(spring.localBackgroundPath, CalendarSettings.getInstance(app()).getWallpaperKey());
        waitFor("the theme's picture behind the skin screen", () -> springGreen(diy.findViewById(R.id.ll_root).getBackground()));
        // A copy of the picture is expected at fengImageBackup; it is checked by decoding it from
        // that path.
        assertTrue(springGreen(Drawable.createFromPath(AppConstants.fengImageBackup)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A MainActivity built afterwards must show the same picture, so the choice lasts beyond
        // the skin screen.
        assertTrue(springGreen(main.findViewById(R.id.rl_main).getBackground()));
    }

    /** The stand-in draws 春日's picture all in 9ccc65; JPEG may move each channel a little. */
    private static boolean springGreen(Drawable d) {
        // Any drawable that is not a BitmapDrawable, including null, leads to colour 0, which is
        // far from the target and gives false.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        int c = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The sum of the three channel distances must be under 12. For example, a centre pixel
        // 0xa0cc60 gives 4 + 0 + 5 = 9 and passes.
        return Math.abs(Color.red(c) - 0x9c) + Math.abs(Color.green(c) - 0xcc) + Math.abs(Color.blue(c) - 0x65) < 12;
    }
}
