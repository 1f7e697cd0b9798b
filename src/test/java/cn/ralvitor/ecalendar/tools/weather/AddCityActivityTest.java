/*
 * Drives the saved-city screens and the weather loading behind them under Robolectric, checking
 * every shown text against the local WeatherServer, whose forecast(key, date) array gives the
 * expected values. setUp gives each test a fresh app, location permission and a running server,
 * and tearDown closes it. Several tests close the server early so that the next request fails. The
 * main test chains the helpers: openChooser taps the last grid cell and captures the intent it
 * starts, the test builds ChooseCityActivity from that intent, returnChoice hands the chooser's
 * result back, and waitForWeather polls the grid for the tagged text views.
 */
package cn.ralvitor.ecalendar.tools.weather;

import static cn.ralvitor.ecalendar.weather.WeatherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.manager.WeatherCityManager;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.weather.WeatherTestSupport;
import cn.weather.cool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import com.amap.api.location.AMapLocation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.weather.WeatherServer;

/**
 * Saved cities: a city found by search and one picked from the hot cities are added from
 * AddCityActivity through ChooseCityActivity, each shows today's weather from the stand-in,
 * refresh fetches both again, and a city is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddCityActivityTest {
    /**
     * City keys used three ways: as the "citykey" result extra, as the prefix of the grid's view
     * tags, and as the server's forecast key.
     */
    private static final String SHANGHAI = "101020100";
    private static final String BEIJING = "101010100";

    /**
     * A new server is created for each test in setUp; some tests close it before tearDown so that
     * later requests fail.
     */
    private WeatherServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The city counts asserted below (2 after two picks, then 1) assume freshApp leaves no
        // saved cities.
        WeatherTestSupport.freshApp();
        WeatherTestSupport.grantLocation();
        server = WeatherTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Today's weather text as AddCityActivity shows it (day weather from 7:00 until 18:00). */
    private String todayText(String key) {
        // Forecast array layout as the tests read it: index 0 is day weather, 1 night weather, 2
        // high, 3 low.
        String[] f = server.forecast(key, LocalDate.now());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 7 through 17 pick the day text; at 6:59 the hour is 6, giving night text f[1], and
        // at 18:00 it is 18, also night.
        return hour > 6 && hour < 18 ? f[0] : f[1];
    }

    private Intent openChooser(AddCityActivity add, GridView grid) {
        // The grid fills after setup, so poll until it has a child; the + cell is always the last
        // child.
        waitFor("the + cell", () -> grid.getChildCount() > 0);
        View plus = grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.ll_cityitem_plus);
        plus.performClick();
        // The captured intent is used twice: to build ChooseCityActivity and as the request that
        // receiveResult matches.
        return shadowOf(add).peekNextStartedActivityForResult().intent;
    }

    private void returnChoice(AddCityActivity add, Intent request, ChooseCityActivity choose) {
        ShadowActivity shadowChoose = shadowOf(choose);
        // The chooser must already have called setResult with RESULT_OK; its result intent is
        // passed unchanged to AddCityActivity's onActivityResult.
        assertEquals(Activity.RESULT_OK, shadowChoose.getResultCode());
        shadowOf(add).receiveResult(request, Activity.RESULT_OK, shadowChoose.getResultIntent());
    }

    private void waitForWeather(GridView grid, String key) {
        waitFor("weather of " + key, () -> {
            // Returns null until the cell for this key is bound, and the text changes only once
            // its weather has loaded, so the poll waits for both.
            TextView t = grid.findViewWithTag(key + "tv_weather");
            return t != null && t.getText().toString().equals(todayText(key));
        });
        TextView high = grid.findViewWithTag(key + "tv_hightemper");
        // The high temperature is forecast index 2 plus a degree sign, so "25" shows as "25°".
        assertEquals(server.forecast(key, LocalDate.now())[2] + "°", high.getText().toString());
    }

    @Test
    public void addTwoCitiesRefreshAndDeleteOne() {
        AddCityActivity add = Robolectric.buildActivity(AddCityActivity.class).setup().get();
        GridView grid = add.findViewById(R.id.gv_city);

        // 1. search "上海"
        Intent request = openChooser(add, grid);
        ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class, request).setup().get();
        ((EditText) choose.findViewById(R.id.edt_selectCity_input)).setText("上海");
        choose.findViewById(R.id.iv_sb_search).performClick();
        ListView results = choose.findViewById(R.id.lv_search);
        waitFor("search results", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        // Clicks position 0 with the adapter's own view for it; the chooser must answer with the
        // matching city key in "citykey".
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(SHANGHAI, shadowOf(choose).getResultIntent().getStringExtra("citykey"));
        returnChoice(add, request, choose);
        waitForWeather(grid, SHANGHAI);

        // 2. pick 北京 among the hot cities
        request = openChooser(add, grid);
        choose = Robolectric.buildActivity(ChooseCityActivity.class, request).setup().get();
        // The hot-city grid is the first child of the ll_hotCity container.
        GridView hot = (GridView) ((android.view.ViewGroup) choose.findViewById(R.id.ll_hotCity)).getChildAt(0);
        waitFor("hot cities", () -> hot.getAdapter() != null && hot.getAdapter().getCount() > 0);
        // Scans every cell and keeps the last position whose name reads 北京.
        int beijing = -1;
        for (int i = 0; i < hot.getAdapter().getCount(); i++) {
            TextView name = hot.getAdapter().getView(i, null, hot).findViewById(R.id.textView1);
            if (name.getText().toString().equals("北京")) {
                beijing = i;
            }
        }
        // The view argument is null, so the chooser's item listener must work from the position
        // alone.
        hot.performItemClick(null, beijing, beijing);
        returnChoice(add, request, choose);
        waitForWeather(grid, BEIJING);
        assertEquals(2, WeatherCityManager.getInstance(context).getCities().size());

        // 3. refresh fetches both cities again
        int before = server.hits("/api/sign/weather");
        int rainBefore = server.hits("/api/sign/weather/minute_precipication");
        add.findViewById(R.id.btn_refresh).performClick();
        waitFor("refresh of both cities", () -> server.hits("/api/sign/weather") >= before + 2
                && server.hits("/api/sign/weather/minute_precipication") >= rainBefore + 2);
        // After the refresh, both cells must show the forecast again.
        waitForWeather(grid, SHANGHAI);
        waitForWeather(grid, BEIJING);

        // 4. delete 上海 in edit mode
        add.findViewById(R.id.btn_city_edit).performClick();
        waitFor("delete buttons", () -> grid.findViewWithTag(SHANGHAI + "tv_weather") != null);
        // Climbs from the tagged text view to the grid's direct child, so the delete button found
        // belongs to 上海's cell and not to another city's.
        View cell = (View) ((View) grid.findViewWithTag(SHANGHAI + "tv_weather")).getParent();
        while (cell.getParent() != grid) {
            cell = (View) cell.getParent();
        }
        cell.findViewById(R.id.btn_city_delete).performClick();
        // Deleting a city also drops its cached weather and leaves only BEIJING in the manager.
        assertNull(WeatherLoader.getCachedWeather(context, SHANGHAI));
        assertEquals(1, WeatherCityManager.getInstance(context).getCities().size());
        assertEquals(BEIJING, WeatherCityManager.getInstance(context).getCities().get(0).cityKey);
    }

    @Test
    public void hotCitiesFromTheCacheStayPickableWhenTheRefreshFails() throws Exception {
        // The first opening loads the hot cities from the server and stores them with a request
        // time.
        ChooseCityActivity first = Robolectric.buildActivity(ChooseCityActivity.class).setup().get();
        GridView firstHot = (GridView) ((android.view.ViewGroup) first.findViewById(R.id.ll_hotCity)).getChildAt(0);
        waitFor("hot cities", () -> firstHot.getAdapter() != null && firstHot.getAdapter().getCount() > 0);
        // six minutes later
        CalendarPreferences prefs = CalendarPreferences.getInstance(context);
        // Moves the stored request time back 6 × 60 × 1000 = 360000 ms, so the second opening
        // treats the list as old and starts a refresh.
        prefs.setHotcityRequestTime(prefs.getHotcityRequestTime() - 6 * 60 * 1000);
        server.close();

        // the cached list shows at once; the refresh the second opening starts finds no server
        ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class).setup().get();
        // Joins each live thread whose class name starts with HotCityView's name, including nested
        // classes such as HotCityView$1, for up to 15 s each, so the failed refresh has ended
        // before the list is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(HotCityView.class.getName())) {
                t.join(15000);
            }
        }
        GridView hot = (GridView) ((android.view.ViewGroup) choose.findViewById(R.id.ll_hotCity)).getChildAt(0);
        waitFor("cached hot cities", () -> hot.getAdapter() != null && hot.getAdapter().getCount() > 0);
        // Position 0 of the cached list must be Beijing.
        hot.performItemClick(null, 0, 0);
        assertEquals(BEIJING, shadowOf(choose).getResultIntent().getStringExtra("citykey"));
    }

    @Test
    public void twoSearchesAnsweredTogetherBothShowTheResults() throws Exception {
        ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class).setup().get();
        ((EditText) choose.findViewById(R.id.edt_selectCity_input)).setText("上海");
        // Two clicks with the same text start two searches.
        choose.findViewById(R.id.iv_sb_search).performClick();
        choose.findViewById(R.id.iv_sb_search).performClick();
        // Both answers reach the main thread before it handles either of them.
        ThreadPools.executor.shutdown();
        assertTrue(ThreadPools.executor.awaitTermination(15, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        ListView results = choose.findViewById(R.id.lv_search);
        assertNotNull(results.getAdapter());
        // The query has one match, so a count of 1 shows that the two answers replaced each other
        // rather than adding up.
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void aFixWhoseCityQueryFailsIsOneFailureAndNoStaleCity() throws Exception {
        // Records the callback events in the order they arrive.
        List<String> heard = new ArrayList<>();
        CityLocator.LocationCallback callback = new CityLocator.LocationCallback() {
            public void onLocated(String city, String levelKey, String district, String cityKey, String lat, String lon, String addr) {
                heard.add("located " + cityKey);
            }

            public void onCityResolved(CityBean city) {
            }

            public void onFailure() {
                heard.add("failure");
            }
        };
        CityLocator locator = CityLocator.getInstance(context);
        locator.destroy(); // the fixes below are handed over here, not by the AMap client
        // A fix with a district and coordinates only; the locator resolves it to SHANGHAI through
        // the server's city query.
        AMapLocation fix = new AMapLocation("gps");
        fix.setDistrict("黄浦区");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        locator.requestLocation("test", callback);
        locator.onLocationChanged(fix);
        waitFor("the first fix", () -> !heard.isEmpty());
        // remove(0) empties the list, so the next waitFor waits for a new event.
        assertEquals("located " + SHANGHAI, heard.remove(0));

        // the next fix finds the city service gone
        server.close();
        locator.requestLocation("test", callback);
        locator.onLocationChanged(fix);
        waitFor("the second fix", () -> !heard.isEmpty());
        // The sleep and idle give any late second callback time to arrive, so the assertion can
        // demand exactly one failure and no located event.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failure]", heard.toString());
    }

    @Test
    public void offlineReadsBackTheCache() throws Exception {
        // A live fetch returns 15 days for the city.
        WeathersBean fetched = WeatherLoader.fetchWeather(context, "上海", SHANGHAI);
        assertEquals("上海", fetched.city);
        assertEquals(15, fetched.weatherList.size());
        server.close();

        // With the server gone, fetchWeather returns null while getWeather falls back to the copy
        // cached by the fetch above.
        assertNull(WeatherLoader.fetchWeather(context, "上海", SHANGHAI));
        WeathersBean cached = WeatherLoader.getWeather(context, "上海", SHANGHAI);
        assertNotNull(cached);
        assertEquals("上海", cached.city);
        String high = server.forecast(SHANGHAI, LocalDate.now())[2];
        // getTodayPosition is the index of today in weatherList, whose high must match forecast
        // index 2.
        assertEquals(high, cached.weatherList.get(cached.getTodayPosition()).high);
    }

    @Test
    public void unknownCityIsAnErrorAndNotCached() throws Exception {
        // An unknown key gives a bean with error 1 rather than null, and nothing is cached for it.
        WeathersBean bean = WeatherLoader.fetchWeather(context, "nowhere", "999");
        assertEquals(1, bean.error);
        assertNull(WeatherLoader.getCachedWeather(context, "999"));
    }
}
