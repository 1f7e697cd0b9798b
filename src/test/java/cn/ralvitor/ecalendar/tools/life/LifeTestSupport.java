package cn.ralvitor.ecalendar.tools.life;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.life.LifeServer;

/**
 * Shared by the community, feedback and share tests: the community stand-in reached as the JVM's
 * HTTP proxy, a fresh start for the app's singletons, a signed-in user, waiting on the app's
 * worker threads and finding views.
 */
public final class LifeTestSupport {
    private LifeTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LifeServer startServer() throws IOException {
        return LifeServer.start().useFromThisJvm();
    }

    public static void stopServer(LifeServer server) {
        server.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Drops the singletons that hold the previous test's database, settings and share state. */
    public static void freshApp() {
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "database", null);
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "helper", null);
        ReflectionHelpers.setStaticField(CacheDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheDatabase.class, "database", null);
        ReflectionHelpers.setStaticField(CalendarSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(UserInfoPrefs.class, "instance", null);
        ShareHelper.release();
        CityLocator.release();
    }

    /** The account the community calls send as uid (SyncSettings) and the one comments check (UserInfoPrefs). */
    public static void signIn(String uid) {
        SyncSettings sync = SyncSettings.getInstance(app());
        sync.setSyncId(uid);
        sync.setSyncKey("key-" + uid);
        sync.setSessionId("device-" + uid);
        UserInfoPrefs.getInstance(app()).setUid(uid);
    }

    /** Runs the main looper (its clock moving) until cond holds; the app's worker threads get real time. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A w x h JPEG picture in the app's cache folder, as the picker hands it back. */
    public static String picture(String name, int w, int h, Color color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        File file = new File(app().getCacheDir(), name);
        ImageIO.write(image, "jpg", file);
        return file.getAbsolutePath();
    }

    /** Every view with this id under root, depth first. */
    public static List<View> all(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, out);
            }
        }
    }
}
