package cn.ralvitor.ecalendar.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDataQuery;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.PreSettingsManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.update.UpdatePrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.user.UserServer;

/**
 * Shared by the account, sync, backup, skin, credits and update tests: the user stand-in, a
 * device on Wi-Fi with its SD card, a fresh install (no databases, no preferences, new
 * singletons) and waiting for the app's worker threads.
 */
public final class AccountTestSupport {
    private AccountTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The (shared, emptied) stand-in; the app pointed at it and made to build a new HTTP client. */
    public static UserServer startServer() throws IOException {
        UserServer server = UserServer.shared().useFromThisJvm();
        ReflectionHelpers.setStaticField(HttpManager.class, "instance", null);
        onWifi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return server;
    }

    public static void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    /** The singletons that hold a database, preferences or a user are dropped. */
    public static void newSingletons() {
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "database", null);
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "helper", null);
        ReflectionHelpers.setStaticField(CalendarSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(PreSettingsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(UserInfoPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncDataBuilder.class, "instance", null);
        ReflectionHelpers.setStaticField(SignManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UpdatePrefs.class, "instance", null);
        // these keep the context of the test that made them, and with it that test's database
        ReflectionHelpers.setStaticField(RefreshManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AlarmDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CalendarDataQuery.class, "instance", null);
    }

    /** As if the app was installed anew: every database and preference file is gone. */
    public static void freshInstall() {
        CalendarDbManager.getInstance(app()).close();
        newSingletons();
        for (String db : app().databaseList()) {
            app().deleteDatabase(db);
        }
        File prefs = new File(app().getApplicationInfo().dataDir, "shared_prefs");
        File[] files = prefs.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName().replace(".xml", "");
                app().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
    }

    /** Runs the main looper (with its clock) while worker threads work, until cond holds; 20 s at most. */
    public static void waitFor(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (cond.call()) {
                    return;
                }
                Thread.sleep(30);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the sync service as the system would after SynService.startSyncService. */
    public static ServiceController<SynService> startSync() {
        return Robolectric.buildService(SynService.class).create().startCommand(0, 1);
    }

    /** Runs one sync until cond holds and the service has stopped itself (nothing left running). */
    public static void sync(String what, final Callable<Boolean> cond) {
        final SynService service = startSync().get();
        waitFor(what, () -> cond.call() && shadowOf(service).isStoppedBySelf());
    }

    /** The intent that started this service (among those started since the last look), or null. */
    public static Intent startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    public interface Call {
        SynLoginBean run();
    }

    /** Logins block on the network, so as on a device they run off the main thread. */
    public static SynLoginBean inBackground(Call call) throws InterruptedException {
        final SynLoginBean[] out = new SynLoginBean[1];
        Thread t = new Thread(() -> out[0] = call.run());
        t.start();
        t.join(20000);
        return out[0];
    }

    public static boolean loggedIn() {
        return !SyncSettings.getInstance(app()).getSyncId().isEmpty();
    }
}
