package cn.ralvitor.ecalendar.widget;

import static cn.ralvitor.ecalendar.weather.WeatherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.weather.WeatherTestSupport;
import cn.weather.cool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.Calendar;

import stubs.weather.WeatherServer;

/**
 * Each home-screen widget placed through AppWidgetManager draws today's date, its lunar date and,
 * for the weather widgets, the current city's weather from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private static final String CITY = "广州";
    private static final String KEY = "101280101";

    private WeatherServer server;
    private Context context;
    private ShadowAppWidgetManager widgets;
    private int year, month, day;
    private String lunarMonth, lunarDay;

    @Before
    public void setUp() throws Exception {
        WeatherTestSupport.freshApp();
        server = WeatherTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        CalendarSettings.getInstance(context).setCityInfo(CITY, KEY);
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        long[] l = new CnNongLiManager().calGongliToNongli(year, month, day);
        lunarMonth = (l[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[(int) l[1] - 1];
        lunarDay = CnNongLiManager.lunarDate[(int) l[2] - 1];
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return widgets.createWidget(provider, layout);
    }

    private String text(int widgetId, int viewId) {
        View v = widgets.getViewFor(widgetId).findViewById(viewId);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private String[] forecast() {
        return server.forecast(KEY, LocalDate.now());
    }

    private static String two(int n) {
        return n > 9 ? "" + n : "0" + n;
    }

    @Test
    public void dayWidget() {
        int id = place(myWidget.class, R.layout.widget);
        waitFor("day widget", () -> text(id, R.id.tv_date).equals(year + "/" + two(month)));
        assertEquals(lunarMonth, text(id, R.id.tv_nl_month));
        assertEquals(lunarDay, text(id, R.id.tv_nl_date));
    }

    @Test
    public void oneByOneWidget() {
        int id = place(myWidget1x1.class, R.layout.widget_1x1);
        waitFor("1x1 widget", () -> text(id, R.id.tv_widget1x1_gongli).equals(two(day)));
        assertEquals(lunarMonth + lunarDay, text(id, R.id.tv_widget1x1_nongli));
    }

    @Test
    public void monthWidget() {
        int id = place(myWidget_Month.class, R.layout.widget_month);
        waitFor("month widget", () -> text(id, R.id.tv_month_title).startsWith(year + "年" + month + "月"));
        assertTrue(text(id, R.id.tv_month_title).contains(lunarMonth));
        // six weeks of seven days
        android.view.ViewGroup rows = widgets.getViewFor(id).findViewById(R.id.ll_month_rows);
        assertEquals(6, rows.getChildCount());
        assertEquals(7, ((android.view.ViewGroup) rows.getChildAt(0)).getChildCount());
    }

    @Test
    public void weatherWidget() {
        int id = place(myWidget_weather.class, R.layout.widget_weather);
        waitFor("4x2 weather widget", () -> text(id, R.id.tv_city).equals(CITY));
        assertEquals(month + "/" + day, text(id, R.id.tv_date));
        assertEquals(lunarMonth + lunarDay, text(id, R.id.tv_nl_date));
        assertTrue(text(id, R.id.tv_weather).endsWith(forecast()[3] + "/" + forecast()[2]));
    }

    @Test
    public void classicWeatherWidget() {
        int id = place(myWidget_weather2.class, R.layout.widget_weather2);
        waitFor("classic weather widget", () -> text(id, R.id.tv_city).equals(CITY)
                && text(id, R.id.tv_temp).endsWith(forecast()[3] + "/" + forecast()[2]));
        assertEquals(month + "月" + day + "日", text(id, R.id.tv_date));
        assertEquals(lunarMonth + lunarDay, text(id, R.id.tv_nl_date));
    }

    @Test
    public void fiveDayWeatherWidget() {
        int id = place(myWidget_weather4x1.class, R.layout.widget_weather4x1);
        waitFor("4x1 weather widget", () -> text(id, R.id.tv_weather4x1_one_time).equals(CITY));
        assertEquals(forecast()[3] + "/" + forecast()[2], text(id, R.id.tv_weather4x1_one_temp));
    }

    @Test
    public void trendWeatherWidget() {
        int id = place(WeatherTrendWidget4x4.class, R.layout.widget_weathertrendwidget4x4);
        // This widget updates through updateAppWidget(ComponentName, RemoteViews), which
        // Robolectric's AppWidgetManager does not route to placed widgets, so its last RemoteViews
        // are applied here.
        WeatherTrendWidget4x4 provider = (WeatherTrendWidget4x4) widgets.getAppWidgetProviderFor(id);
        waitFor("trend widget", () -> ReflectionHelpers.getField(provider, "remoteViews") != null);
        RemoteViews views = ReflectionHelpers.getField(provider, "remoteViews");
        View v = views.apply(context, new FrameLayout(context));
        assertEquals(CITY, ((TextView) v.findViewById(R.id.tv_wt_city)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.tv_wt_month)).getText().toString().contains(lunarDay));
        assertTrue(((TextView) v.findViewById(R.id.tv_wt_weather_tmp)).getText().toString().contains(forecast()[2]));
    }
}
