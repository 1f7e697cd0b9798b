/*
 * Places each widget provider through Robolectric's ShadowAppWidgetManager and waits until the
 * view built for its id shows the expected texts. It then compares texts and image resources with
 * values computed in setUp: today's date, its lunar month and day from CnNongLiManager, and the
 * forecast the weather server gives for KEY. setUp clears the app's singletons before it starts
 * the server and stores the city. tearDown closes the activities opened through RecordsTab and
 * then the server. The note and countdown tests first insert a record, then open the configure
 * screen with the widget id and pick a row, and check that the widget shows it.
 */
package cn.ralvitor.ecalendar.widget;

import static cn.ralvitor.ecalendar.weather.WeatherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.settings.ConfigureDaoshuriActivity;
import cn.ralvitor.ecalendar.settings.ConfigureDaoshuriBackground;
import cn.ralvitor.ecalendar.settings.ConfigureDayActivity;
import cn.ralvitor.ecalendar.settings.ConfigureNote2x2Activity;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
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
    /**
     * The name stored as the current city; the weather widgets are expected to print it back.
     */
    private static final String CITY = "广州";
    /**
     * The key stored with CITY; forecast() also asks the server for this key's values.
     */
    private static final String KEY = "101280101";

    private WeatherServer server;
    private Context context;
    private ShadowAppWidgetManager widgets;
    /**
     * Today's date as the widgets should show it, with the month counted from 1.
     */
    private int year, month, day;
    /**
     * Today's lunar month and day, spelled as the widgets print them.
     */
    private String lunarMonth, lunarDay;

    @Before
    public void setUp() throws Exception {
        // Singletons are dropped first, so the city written below goes into a fresh database and
        // not into the previous test's.
        WeatherTestSupport.freshApp();
        server = WeatherTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The city is stored before any widget is placed, so each weather widget can find it on
        // its first draw.
        CalendarSettings.getInstance(context).setCityInfo(CITY, KEY);
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, and adding 1 gives the month from 1 to 12 that the widgets
        // show; for example, MONTH 2 becomes 3.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        // Entries 1 and 2 of the result are the 1-based lunar month and day, used minus one as
        // indexes into the name tables. Entry 6 equal to 1 adds the 闰 (leap) prefix. A month of 8
        // and a day of 15 read lunarMonth[7] and lunarDate[14].
        long[] l = new CnNongLiManager().calGongliToNongli(year, month, day);
        lunarMonth = (l[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[(int) l[1] - 1];
        lunarDay = CnNongLiManager.lunarDate[(int) l[2] - 1];
    }

    @After
    public void tearDown() {
        // Closes the configure activities opened through RecordsTab so that they do not outlast
        // the test.
        RecordsTab.closeAll();
        server.close();
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Returns the id under which the shadow keeps the widget's view; text and image look views
        // up by it.
        return widgets.createWidget(provider, layout);
    }

    private String text(int widgetId, int viewId) {
        View v = widgets.getViewFor(widgetId).findViewById(viewId);
        // A view that is absent gives an empty string, so a waitFor condition stays false instead
        // of throwing.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** The drawable an ImageView of the widget was set to. */
    private int image(int widgetId, int viewId) {
        // mResource is the ImageView field that setImageResource fills. Reflection is used because
        // ImageView has no getter for it.
        return ReflectionHelpers.getField(widgets.getViewFor(widgetId).findViewById(viewId), "mResource");
    }

    private static void waitForRows(ListView list) {
        // The test waits for a first row before clicking one, rather than assuming the list is
        // filled when the activity opens.
        waitFor("configure list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    private String[] forecast() {
        // The forecast row the server serves for KEY today. The tests expect the widgets to print
        // entry 3, a slash and entry 2.
        return server.forecast(KEY, LocalDate.now());
    }

    private static String two(int n) {
        // Pads a number to two digits, as the date texts do: 7 gives "07" and 12 stays "12".
        return n > 9 ? "" + n : "0" + n;
    }

    @Test
    public void dayWidget() {
        int id = place(myWidget.class, R.layout.widget);
        // The date line shows the year and the zero-padded month, for example year + "/03" in
        // March. Drawing counts as done once the line matches.
        waitFor("day widget", () -> text(id, R.id.tv_date).equals(year + "/" + two(month)));
        assertEquals(lunarMonth, text(id, R.id.tv_nl_month));
        assertEquals(lunarDay, text(id, R.id.tv_nl_date));
    }

    @Test
    public void oneByOneWidget() {
        int id = place(myWidget1x1.class, R.layout.widget_1x1);
        // This widget shows only the zero-padded day. Its lunar line joins month and day with no
        // separator.
        waitFor("1x1 widget", () -> text(id, R.id.tv_widget1x1_gongli).equals(two(day)));
        assertEquals(lunarMonth + lunarDay, text(id, R.id.tv_widget1x1_nongli));
    }

    @Test
    public void monthWidget() {
        int id = place(myWidget_Month.class, R.layout.widget_month);
        // The title starts with year年month月, with the month not padded, and it also contains the
        // lunar month.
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
        // This widget writes month/day unpadded, for example 3/5, unlike the day widget's padded
        // month.
        assertEquals(month + "/" + day, text(id, R.id.tv_date));
        assertEquals(lunarMonth + lunarDay, text(id, R.id.tv_nl_date));
        // Only the end of the text is checked: it must end with forecast entry 3, a slash and
        // entry 2.
        assertTrue(text(id, R.id.tv_weather).endsWith(forecast()[3] + "/" + forecast()[2]));
    }

    @Test
    public void classicWeatherWidget() {
        int id = place(myWidget_weather2.class, R.layout.widget_weather2);
        // The wait covers the temperature as well as the city, so the checks after it only need to
        // look at the date texts.
        waitFor("classic weather widget", () -> text(id, R.id.tv_city).equals(CITY)
                && text(id, R.id.tv_temp).endsWith(forecast()[3] + "/" + forecast()[2]));
        // Here the date is written in Chinese form: the month followed by 月, then the day followed
        // by 日.
        assertEquals(month + "月" + day + "日", text(id, R.id.tv_date));
        assertEquals(lunarMonth + lunarDay, text(id, R.id.tv_nl_date));
    }

    @Test
    public void fiveDayWeatherWidget() {
        int id = place(myWidget_weather4x1.class, R.layout.widget_weather4x1);
        // The 4x1 widget prints the city in its first slot's time view, and that text is the sign
        // that drawing has finished.
        waitFor("4x1 weather widget", () -> text(id, R.id.tv_weather4x1_one_time).equals(CITY));
        // The first slot's temperature has the same entry 3/entry 2 form as the other weather
        // widgets.
        assertEquals(forecast()[3] + "/" + forecast()[2], text(id, R.id.tv_weather4x1_one_temp));
    }

    @Test
    public void trendWeatherWidget() {
        int id = place(WeatherTrendWidget4x4.class, R.layout.widget_weathertrendwidget4x4);
        // This widget updates through updateAppWidget(ComponentName, RemoteViews), which
        // Robolectric's AppWidgetManager does not route to placed widgets, so its last RemoteViews
        // are applied here.
        WeatherTrendWidget4x4 provider = (WeatherTrendWidget4x4) widgets.getAppWidgetProviderFor(id);
        // remoteViews is the provider's field holding the views it last built. The test polls
        // until that field is no longer null.
        waitFor("trend widget", () -> ReflectionHelpers.getField(provider, "remoteViews") != null);
        RemoteViews views = ReflectionHelpers.getField(provider, "remoteViews");
        // Applying the views against a FrameLayout parent gives a real view tree whose texts can
        // be read.
        View v = views.apply(context, new FrameLayout(context));
        assertEquals(CITY, ((TextView) v.findViewById(R.id.tv_wt_city)).getText().toString());
        // The month line only has to contain the lunar day, and the temperature line only forecast
        // entry 2.
        assertTrue(((TextView) v.findViewById(R.id.tv_wt_month)).getText().toString().contains(lunarDay));
        assertTrue(((TextView) v.findViewById(R.id.tv_wt_weather_tmp)).getText().toString().contains(forecast()[2]));
    }

    @Test
    public void trendWidgetsKeepTheirOwnBackgrounds() {
        // Creates two widgets of the same provider so the test can show that their settings stay
        // apart.
        int[] ids = widgets.createWidgets(WeatherTrendWidget4x4.class, R.layout.widget_weathertrendwidget4x4, 2);
        // white and black, both opaque, as the configure screen saves them
        CalendarPreferences.getInstance(context).setPreferenceString("widget" + ids[0], "0255");
        // Each background is stored under "widget" plus that widget's id, so ids[0] and ids[1]
        // have separate entries.
        CalendarPreferences.getInstance(context).setPreferenceString("widget" + ids[1], "1255");
        // A single update broadcast carrying no widget ids goes to the first widget's provider.
        // The wait below expects both widgets to be redrawn.
        widgets.getAppWidgetProviderFor(ids[0]).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        waitFor("both trend widgets", () -> text(ids[0], R.id.tv_wt_city).equals(CITY) && text(ids[1], R.id.tv_wt_city).equals(CITY));
        assertEquals(R.drawable.widget_w_10, image(ids[0], R.id.widget_wt_bg));
        // Each widget must show the drawable for its own stored colour: widget_w_10 for the white
        // one and widget_b_10 for the black one.
        assertEquals(R.drawable.widget_b_10, image(ids[1], R.id.widget_wt_bg));
    }

    @Test
    public void noteWidget() {
        EcalendarTableNoteBook note = new EcalendarTableNoteBook(true); // as the note editor saves it
        note.note = "读书笔记";
        note.title = "<p>第三章&nbsp;时间管理</p>";
        // data is filled last, after note and title, so the JSON it holds carries both.
        note.data = note.beanToJsonString();
        // The note is in the database before the widget is placed, so the configure screen can
        // list it.
        CalendarDbManager.getInstance(context).insertEvent(note);
        int id = place(Widget_Note2x2.class, R.layout.widget_note_2_2);
        // The configure screen receives the widget id in EXTRA_APPWIDGET_ID, as it would from the
        // launcher.
        ConfigureNote2x2Activity configure = RecordsTab.open(ConfigureNote2x2Activity.class,
                new Intent(context, ConfigureNote2x2Activity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = configure.findViewById(R.id.lv_widgetnote2x2_list);
        waitForRows(list);
        // the loading row under the notes is no note: tapping it keeps the screen open
        list.performItemClick(null, list.getCount() - 1, 0);
        assertFalse(configure.isFinishing());
        // Row 0 is the only inserted note, and picking it binds that note to this widget.
        list.performItemClick(null, 0, 0);
        waitFor("note widget", () -> text(id, R.id.tv_widgetnote2x2_title).equals("读书笔记"));
        // The widget shows the note field as its title. It shows the title field as its content,
        // with the HTML tags removed and &nbsp; turned into a space.
        assertEquals("第三章 时间管理", text(id, R.id.tv_widgetnote2x2_content));
    }

    @Test
    public void countdownWidget() {
        Calendar exam = Calendar.getInstance();
        // The event is 40 days ahead, so the count checked at the end has two digits, 4 and 0.
        exam.add(Calendar.DATE, 40);
        EcalendarTableDataBean countdown = new EcalendarTableDataBean(); // as the countdown editor saves it
        countdown.lineType = 2;
        countdown.sub_catid = 1005;
        countdown.isNormal = 1;
        countdown.title = "考试";
        countdown.syear = exam.get(Calendar.YEAR);
        // Calendar months count from 0, while the bean stores them from 1.
        countdown.smonth = exam.get(Calendar.MONTH) + 1;
        countdown.sdate = exam.get(Calendar.DATE);
        CalendarDbManager.getInstance(context).insertEvent(countdown);
        int id = place(MyWidget_daoshuri.class, R.layout.widget_daoshuri);
        ConfigureDaoshuriActivity configure = RecordsTab.open(ConfigureDaoshuriActivity.class,
                new Intent(context, ConfigureDaoshuriActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = configure.findViewById(R.id.lv_daoshuriconf);
        waitForRows(list);
        list.performItemClick(null, 0, 0);
        // Picking the row starts the background picker instead of finishing the screen.
        // Robolectric only records that start, so its intent is taken from the shadow here.
        Intent pickBackground = shadowOf(configure).getNextStartedActivity();
        assertEquals(ConfigureDaoshuriBackground.class.getName(), pickBackground.getComponent().getClassName());
        // The background screen opens at full transparency; Save stores it and answers RESULT_OK.
        ConfigureDaoshuriBackground background = RecordsTab.open(ConfigureDaoshuriBackground.class, pickBackground);
        // Saving without touching the control stores "10" for this widget and finishes the screen
        // with a result.
        background.findViewById(R.id.btn_widgetset_save).performClick();
        assertTrue(background.isFinishing());
        assertEquals("10", CalendarPreferences.getInstance(context).getStringPreference("widget" + id));
        // Robolectric does not pass the result from one activity to the other, so the background
        // screen's code and intent are handed to the configure screen by hand. The widget is only
        // expected to update after this.
        shadowOf(configure).receiveResult(pickBackground, shadowOf(background).getResultCode(),
                shadowOf(background).getResultIntent());
        waitFor("countdown widget", () -> text(id, R.id.tv_widgetdaoshuri_title).equals("考试"));
        assertEquals("还有", text(id, R.id.tv_daoshuri_andhave));
        // 40 days: the tens and ones digits
        assertEquals(WeatherIconMapper.numberIcons[4], image(id, R.id.imageView2));
        assertEquals(WeatherIconMapper.numberIcons[0], image(id, R.id.imageView3));
    }

    @Test
    public void dayWidgetTransparency() {
        int id = place(myWidget.class, R.layout.widget);
        // The first draw is awaited before configuring, so the later wait sees the redraw that
        // follows Save.
        waitFor("day widget", () -> text(id, R.id.tv_date).equals(year + "/" + two(month)));
        ConfigureDayActivity configure = RecordsTab.open(ConfigureDayActivity.class,
                new Intent(context, ConfigureDayActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // 50% transparent: alpha 127, which the widget draws with its half-dark background
        ((SeekBar) configure.findViewById(R.id.sb_widgetset_seekBar)).setProgress(50);
        configure.findViewById(R.id.btn_widgetset_save).performClick();
        // Save must answer RESULT_OK, which a widget configuration screen returns when it
        // succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // Progress 50 of 100 gives an alpha of 255 × 50 / 100 = 127.5, stored as 127 after the
        // leading 1.
        assertEquals("1127", CalendarPreferences.getInstance(context).getStringPreference("widget" + id));
        // The background is checked through its drawable resource, which must become widget_b_5
        // for this alpha.
        waitFor("day widget background", () -> image(id, R.id.imageView_widget_day_bg) == R.drawable.widget_b_5);
    }
}
