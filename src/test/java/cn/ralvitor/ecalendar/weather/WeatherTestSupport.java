package cn.ralvitor.ecalendar.weather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.WeatherCityManager;
import cn.ralvitor.ecalendar.manager.WeatherManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import stubs.weather.WeatherServer;

/**
 * Shared by the weather, city and widget tests: the weather stand-in, a fresh start for the
 * app's singletons (each test gets a new database), and waiting for background work.
 *
 * The stand-in is reached through the JVM's proxy settings; its https certificate must be trusted
 * before the app builds its HTTP client, and Robolectric's Conscrypt must be off for the JDK's
 * TLS (the surefire settings robolectric.conscryptMode=OFF and javax.net.ssl.trustStore do both
 * for the whole run; the tests also set them here and mark themselves @ConscryptMode(OFF)).
 */
public final class WeatherTestSupport {
    private WeatherTestSupport() {
    }

    public static WeatherServer startServer() throws IOException {
        return WeatherServer.start().useFromThisJvm();
    }

    /** Drops the singletons that hold the previous test's database, settings and cities. */
    public static void freshApp() {
        android.database.sqlite.SQLiteDatabase db = ReflectionHelpers.getStaticField(CalendarDbManager.class, "database");
        if (db != null && db.isOpen()) {
            db.close();
        }
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "database", null);
        ReflectionHelpers.setStaticField(CalendarDbManager.class, "helper", null);
        ReflectionHelpers.setStaticField(CalendarSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(WeatherCityManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);
        CityLocator.release();
    }

    public static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper, delayed tasks included, while background threads work, until the
     * condition holds; fails after 15 s.
     */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for " + what);
    }
}
