/*
 * Loads events from the device's system calendar, either for a whole month or by keyword search.
 * Every public lookup returns an empty list unless the launch count exceeds 1 and READ_CALENDAR is
 * granted. On SDK 14 and above it uses SystemCalendarReader and SystemCalendarSearcher; below that
 * it uses LegacyCalendarReader. Month results are cached in a static Hashtable keyed by the year
 * followed by CommonUtils.formatTwoDigits(month), and getMonthEvents checks the cache before
 * calling loadMonth. clearCache and release empty that cache, and release also drops the static
 * readers, so the next load rebuilds them.
 */
package cn.ralvitor.ecalendar.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.format.Time;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarReader;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarSearcher;
import cn.ralvitor.ecalendar.tools.systemcalendar.under4.LegacyCalendarReader;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class CalendarLoader {
    private Context context;
    /**
     * Static, so every CalendarLoader instance, including ones built with the public constructor,
     * shares the same month cache.
     */
    private static Hashtable<String, ArrayList<SystemCalendarEvent>> cache = new Hashtable<>();
    private static ArrayList<JSONObject> jsonEvents = new ArrayList<>();
    private CnNongLiManager lunarManager = null;

    /**
     * Readers are static and created lazily on first use; release sets them back to null so they
     * are recreated on demand.
     */
    private static SystemCalendarReader systemCalendarReader;
    private static LegacyCalendarReader legacyCalendarReader;

    private static CalendarLoader instance;

    public CalendarLoader(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton without synchronization; the context passed on the first call is kept for as
     * long as the instance lives.
     */
    public static CalendarLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarLoader(context);
        }
        return instance;
    }

    public static void clearCache() {
        cache.clear();
        jsonEvents.clear();
    }

    /**
     * Queries from day 1 through the month's last day, taken from getGongliOneMonthDays, and
     * always caches a non-null list when the gate passes. When the gate fails it returns an empty
     * list without caching, so a later call after permission is granted still loads.
     */
    private ArrayList<SystemCalendarEvent> loadMonth(int year, int month) {
        CommonUtils.log("i", "DEV", "\u5f00\u59cb\u52a0\u8f7d\u7cfb\u7edf\u65e5\u5386 " + year + " " + month);
        // Same gate as the public methods: getAppLunchTime must be greater than 1 and
        // READ_CALENDAR must be granted.
        if (CalendarPreferences.getInstance(context).getAppLunchTime() > 1 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            ArrayList<SystemCalendarEvent> events;
            if (Build.VERSION.SDK_INT >= 14) {
                if (systemCalendarReader == null)
                    systemCalendarReader = new SystemCalendarReader(context);
                if (lunarManager == null) lunarManager = new CnNongLiManager();
                events = systemCalendarReader.queryEvents(year, month, 1, year, month, lunarManager.getGongliOneMonthDays(year, month));
            } else {
                if (legacyCalendarReader == null) {
                    legacyCalendarReader = new LegacyCalendarReader(context);
                }
                if (lunarManager == null) lunarManager = new CnNongLiManager();

                // ONLY FOR ANDROID UNDER 4.0. USE CnNongLiManager
                Time time = new Time();
                // Time.set takes a zero-based month, hence month - 1; the time fields are then
                // zeroed so the start is midnight of day 1, and normalize(true) returns that
                // instant in milliseconds ignoring DST.
                time.set(1, month - 1, year);
                time.hour = 0;
                time.minute = 0;
                time.second = 0;
                long startTime = time.normalize(true);

                int daysCount = lunarManager.getGongliOneMonthDays(year, month);
                events = legacyCalendarReader.queryEvents(daysCount, startTime);
            }
            if (events == null) {
                events = new ArrayList<>();
            }
            // Built exactly like the key in getMonthEvents, so later lookups for this month hit
            // the cache.
            String key = year + CommonUtils.formatTwoDigits(month);
            cache.put(key, events);
            return events;
        }
        return new ArrayList<>();
    }

    public ArrayList<SystemCalendarEvent> getMonthEvents(int year, int month) {
        if (CalendarPreferences.getInstance(context).getAppLunchTime() > 1 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            String key = year + CommonUtils.formatTwoDigits(month);
            // Returns the cached list object itself, so a caller that modifies it also changes
            // what later calls receive.
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
            ArrayList<SystemCalendarEvent> events = loadMonth(year, month);
            if (events == null) return new ArrayList<>();
            return events;
        }
        return new ArrayList<>();
    }

    public ArrayList<SystemCalendarEvent> getKeywordEvents(String keyword) {
        CommonUtils.log("i", "DEV", "\u5f00\u59cb\u52a0\u8f7d\u7cfb\u7edf\u65e5\u5386-->\u5173\u952e\u5b57\uff1a " + keyword);
        if (CalendarPreferences.getInstance(context).getAppLunchTime() > 1 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            ArrayList<SystemCalendarEvent> events;
            if (Build.VERSION.SDK_INT >= 14) {
                // A new searcher is built for each search; keyword results are never cached.
                SystemCalendarSearcher searchManager = new SystemCalendarSearcher(context);
                events = searchManager.searchEvents(keyword);
            } else {
                if (legacyCalendarReader == null) {
                    legacyCalendarReader = new LegacyCalendarReader(context);
                }
                events = legacyCalendarReader.searchEvents(keyword);
            }
            if (events == null) {
                events = new ArrayList<>();
            }
            CommonUtils.log("e", "dev", "events.count()=" + events.size());
            return events;
        }
        return new ArrayList<>();
    }

    /**
     * Nulls the static readers through this and empties both static collections; lunarManager is
     * kept.
     */
    public void release() {
        this.systemCalendarReader = null;
        this.legacyCalendarReader = null;
        cache.clear();
        jsonEvents.clear();
        System.gc();
    }
}
