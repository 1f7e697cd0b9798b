/*
 * Exercises WeatherView inside MainActivity with one city, 上海, registered in setUp against the
 * local WeatherServer. openTab builds MainActivity with a widget extra, checks it lands on the
 * weather tab, and polls until the current page holds fetched data and a bound first row. The
 * list, section and text helpers find the page's ListView, unwrap its header adapter and bind a
 * new row view of one view type, so the assertions read rows as the adapter builds them. The tests
 * read type 0 as today, 2 as hours, 3 as the trend and 4 as the indexes; other tests cover dialog
 * touches, pull to refresh and the rain chart.
 */
package cn.ralvitor.ecalendar.tools.weather;

import static cn.ralvitor.ecalendar.weather.WeatherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherMinuteBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.weather.WeatherTestSupport;
import cn.weather.cool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import stubs.weather.WeatherServer;

/**
 * The weather tab of MainActivity with one saved city: its page shows today, 24 hours, the
 * 15-day trend and the life indexes from the stand-in, a pull fetches again, a tap on a day opens
 * its detail, and the minute-rain row opens the rain page with the city's minutes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherTabTest {
    private static final String SHANGHAI = "101020100";
    /**
     * The request path whose count, from server.hits, shows a new fetch.
     */
    private static final String WEATHER = "/api/sign/weather";

    private WeatherServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        WeatherTestSupport.freshApp();
        server = WeatherTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        // a city saved as AddCityActivity saves it
        CalendarDbManager.getInstance(context).saveWeatherCache(SHANGHAI, "上海", "", 0L);
        CalendarSettings.getInstance(context).setCityInfo("上海", SHANGHAI);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the weather tab as a weather notification does and waits for the city's forecast. */
    private WeatherView openTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fromWhichWidget", 3)).setup().get();
        // The extra value 3 must select the weather tab and show the saved city's name.
        assertEquals(MainActivity.TAB_WEATHER, main.getCurrentTab());
        assertEquals("上海", ((TextView) main.findViewById(R.id.tv_city)).getText().toString());
        // The page currently selected in the horizontal flow view.
        WeatherView page = (WeatherView) ((MyFlowViewHorizontal) main.findViewById(R.id.myflowview)).getNowSelectView();
        // the page shows the cached row first, then what it fetched
        waitFor("the forecast of 上海", () -> {
            WeathersBean data = page.getWeatherData();
            // Needs the fetched city, an attached adapter and a non-empty high in row type 0,
            // meaning the row was bound with data.
            return data != null && "上海".equals(data.city) && list(page).getAdapter() != null
                    && text(section(page, 0), R.id.tv_high).length() > 0;
        });
        return page;
    }

    private static ListView list(WeatherView page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            // Returns the first ListView child and throws AssertionError if the page has none.
            if (page.getChildAt(i) instanceof ListView) {
                return (ListView) page.getChildAt(i);
            }
        }
        throw new AssertionError("no list");
    }

    /** The section view of one row type, bound as the list binds it. */
    private static View section(WeatherView page, int type) {
        ListView list = list(page);
        // The cast holds because the list has header views; the wrapped adapter's positions and
        // view types exclude the header.
        ListAdapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == type) {
                // A null convertView makes the adapter inflate a new view bound to that row,
                // separate from the one on screen.
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tabShowsTodayHoursTrendAndIndexesOfTheSavedCity() {
        WeatherView page = openTab();
        String[] today = server.forecast(SHANGHAI, LocalDate.now());

        View todayView = section(page, 0);
        assertEquals(today[0], text(todayView, R.id.tv_nowweather));
        // Labels are "最高 " or "最低 " plus forecast index 2 or 3 and a degree sign.
        assertEquals("最高 " + today[2] + "°", text(todayView, R.id.tv_high));
        assertEquals("最低 " + today[3] + "°", text(todayView, R.id.tv_low));

        View hours = section(page, 2);
        assertEquals(View.VISIBLE, hours.findViewById(R.id.ll_content).getVisibility());
        assertEquals(24, page.getWeatherData().hourBeansList.size());
        assertTrue(text(hours, R.id.tv_high).endsWith("°"));

        // yesterday, today and 13 days more
        ViewGroup days = section(page, 3).findViewById(R.id.linearLayout1);
        // Child 1 is today and child 2 is tomorrow.
        assertEquals(15, days.getChildCount());
        assertEquals("今天", text(days.getChildAt(1), R.id.text_1));
        assertEquals(today[0], text(days.getChildAt(1), R.id.text_3));
        String[] tomorrow = server.forecast(SHANGHAI, LocalDate.now().plusDays(1));
        assertEquals(tomorrow[0], text(days.getChildAt(2), R.id.text_3));

        View indexes = section(page, 4);
        View dress = indexes.findViewById(R.id.layout_item0);
        assertEquals("穿衣", text(dress, R.id.tv_title));
        assertEquals(page.getWeatherData().zhishuList.get(0).value, text(dress, R.id.tv_content));
        // The sixth index slot is hidden.
        assertEquals(View.GONE, indexes.findViewById(R.id.layout_item5).getVisibility());
        dress.performClick();
        // getLatestDialog returns the dialog most recently shown, here the one opened by the dress
        // click.
        WeatherIndexDialog dialog = (WeatherIndexDialog) ShadowDialog.getLatestDialog();
        assertEquals("穿衣指数", text(dialog.findViewById(android.R.id.content), R.id.tv_title));
    }

    @Test
    public void aTapOnAnIndexDialogReachesItsViewsOnce() {
        WeatherIndexDialog dialog = new WeatherIndexDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        dialog.show();
        // Idling runs the dialog's pending layout, so the content view's window position is valid
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View content = dialog.findViewById(R.id.tv_content);
        int[] downs = {0};
        // Counts each event that reaches the view and returns false so normal touch handling
        // continues.
        content.setOnTouchListener((v, e) -> {
            downs[0]++;
            return false;
        });
        int[] at = new int[2];
        content.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // A down event 5 px inside the content view's top-left corner, in window coordinates; a
        // count of exactly 1 means the dialog delivered it once.
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertEquals(1, downs[0]);
    }

    @Test
    public void pullToRefreshFetchesAgain() {
        WeatherView page = openTab();
        int before = server.hits(WEATHER);
        long down = SystemClock.uptimeMillis();
        // The horizontal middle of the page.
        float x = page.getWidth() / 2f;
        // Down at y 50, eight moves from 100 to 800 in steps of 100 timed at down + y ms, then up
        // at 800 after 900 ms: a 750 px pull.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 100; y <= 800; y += 100) {
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, x, 800, 0));
        // Robolectric draws no frames by itself: the header's scroll runs as the screen is drawn
        View screen = page.getRootView();
        // An off-screen buffer the size of the root view for the repeated draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor("a second fetch", () -> {
            screen.draw(canvas);
            return server.hits(WEATHER) > before;
        });
        // The header has closed once the page is no longer refreshing and its scroll is back at 0.
        waitFor("the header to close", () -> {
            screen.draw(canvas);
            return !page.isRefreshing() && page.getScrollY() == 0;
        });
    }

    @Test
    public void aTapOnADayOfTheTrendOpensItsDetail() {
        WeatherView page = openTab();
        ViewGroup days = section(page, 3).findViewById(R.id.linearLayout1);
        // Child 2 of the trend is tomorrow.
        days.getChildAt(2).performClick();
        OneDayDetailDialog dialog = (OneDayDetailDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LocalDate day = LocalDate.now().plusDays(1);
        String[] f = server.forecast(SHANGHAI, day);
        View content = dialog.findViewById(android.R.id.content);
        // The title is the ISO date without hyphens, so 2024-03-05 shows as "20240305".
        assertEquals(day.toString().replace("-", ""), text(content, R.id.tv_title));
        assertEquals(f[0], text(content, R.id.tv_day_weather));
        assertEquals(f[2], text(content, R.id.tv_day_temp));
        assertEquals(f[1], text(content, R.id.tv_night_weather));
        assertEquals(f[3], text(content, R.id.tv_night_temp));
    }

    @Test
    public void theRainRowOpensTheRainPageWithTheMinutes() {
        // the weather of the current city, loaded at start as the splash loads it
        new cn.ralvitor.ecalendar.common.WeatherLoader(context, ApplicationManager.getInstance(), null, 1, true);
        waitFor("the start's weather", () -> ApplicationManager.getInstance().getWeatherData() != null);

        WeatherView page = openTab();
        View rainRow = section(page, 0).findViewById(R.id.weather_min_rain_layout);
        assertEquals(View.VISIBLE, rainRow.getVisibility());
        rainRow.performClick();
        // The rain page is started through the application, so its intent is read from the
        // application's shadow and not the activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WeatherRainDetailActivity.class.getName(), started.getComponent().getClassName());

        WeatherRainDetailActivity rain = Robolectric.buildActivity(WeatherRainDetailActivity.class, started).setup().get();
        // A page that stays open has accepted the intent and data.
        assertTrue(!rain.isFinishing());
        WeathersBean data = ApplicationManager.getInstance().getWeatherData();
        assertEquals("上海", text(rain.getWindow().getDecorView(), R.id.weather_rain_city_txt));
        assertEquals(data.weatherMinuteBean.desc, text(rain.getWindow().getDecorView(), R.id.rain_title_txt));
        assertEquals(data.weatherMinuteBean.tip.title, text(rain.getWindow().getDecorView(), R.id.rain_content_title_txt));
        WeatherRainView chart = rain.findViewById(R.id.rain_view);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // every third of the 120 minutes, and the last one again to end the curve
        List<?> minutes = ReflectionHelpers.getField(chart, "minutes");
        assertEquals(41, minutes.size());
        // Drawing at the measured size only has to finish without throwing.
        Bitmap bitmap = Bitmap.createBitmap(chart.getMeasuredWidth(), chart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
    }

    @Test
    public void aRainChartOfOneMinuteDraws() {
        // A chart of a single minute with 0.1 precipitation.
        WeatherMinuteBean.MinuteBean minute = new WeatherMinuteBean.MinuteBean();
        minute.precipitation = 0.1;
        WeatherRainView chart = new WeatherRainView(context);
        chart.setRainInfo(Collections.singletonList(minute));
        // measure(0, 0) passes UNSPECIFIED for both sides, so the chart picks its own size; a
        // single-point curve must still draw.
        chart.measure(0, 0);
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(chart.getMeasuredWidth(), chart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
    }
}
