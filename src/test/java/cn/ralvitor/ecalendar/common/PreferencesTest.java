/*
 * Checks two preference stores under Robolectric: CalendarSettings and CalendarPreferences. Every
 * CalendarSettings test starts from a store built by reopen, which closes the database held by
 * PreSettingsManager and clears both singletons, so the next getInstance reads what is on disk.
 * settingsSurviveANewStore and deviceTokenIsMadeOnceAndKept call reopen again partway through to
 * show that values persist. The CalendarPreferences tests check several things: separate
 * getInstance results share what was written, a null context still gives a working store, a packed
 * time splits into hour and minute, clearPreferences removes only account state, and ad flags
 * default to on.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import cn.ralvitor.ecalendar.manager.PreSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private Context app;
	/**
	 * Replaced by each reopen, so a test that reopens compares the old object with the new one.
	 */
	private CalendarSettings settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Going through reopen rather than getInstance means no singleton or open database left by
		// an earlier test carries over into this one.
		settings = reopen();
	}

	/** A new store over what is on disk, as after the app restarts. */
	private CalendarSettings reopen() {
		// Reads the manager's private database field by reflection so it can be closed before the
		// singletons are dropped.
		SQLiteDatabase db = ReflectionHelpers.getField(PreSettingsManager.getInstance(app), "database");
		db.close();
		// Both statics are cleared, because the old manager keeps the database that was just
		// closed. If it were reused, the new CalendarSettings would sit on a closed connection.
		ReflectionHelpers.setStaticField(CalendarSettings.class, "instance", null);
		ReflectionHelpers.setStaticField(PreSettingsManager.class, "instance", null);
		return CalendarSettings.getInstance(app);
	}

	@Test
	public void settingsDefaultsBeforeAnythingIsStored() {
		assertTrue(settings.isWeatherStatusBarOn());
		assertTrue(settings.isNotifyOn());
		assertTrue(settings.isWeatherWarn());
		assertFalse(settings.isDaytime());
		assertEquals(0, settings.getWeekStartMode());
		// Six hours in milliseconds: 6 × 3600 × 1000 = 21,600,000.
		assertEquals(6 * 3600 * 1000L, settings.getUpdateInterval());
		assertEquals("未设置", settings.getWidgetClickAppName());
		assertEquals(-2, settings.getLandscapeMode());
		// The default primary colour is built from RGB components, so the check does not depend on
		// how the colour is stored.
		assertEquals(Color.rgb(27, 163, 179), settings.getPrimaryColor());
		assertEquals("", settings.getAstroIndex());
		assertEquals("", settings.getCityKey1());
	}

	@Test
	public void weatherCityAndSkinDirectoryKeepSeparateSlots() {
		// City name and key are written together and read back through separate getters below.
		settings.setCityInfo("北京", "101010100");
		settings.setWidgetSkinDir("/skins/blue");
		assertEquals("北京", settings.getCityName());
		assertEquals("101010100", settings.getCityKey1());
		assertEquals("/skins/blue", settings.getWidgetSkinDir());
		// getLocationName returns the value that setWidgetSkinDir wrote, while getCityName keeps
		// the city set above.
		assertEquals("/skins/blue", settings.getLocationName());
	}

	@Test
	public void cycleTrackerDataLeavesTheCityKeyAlone() {
		settings.setCityKey("101020100");
		settings.setMcData("{\"cycle\":28,\"period\":5,\"lastDate\":\"2024-05-01\"}");
		// Writing the JSON through setMcData must leave the city key unchanged, so the two are
		// stored under different keys.
		assertEquals("101020100", settings.getCityKey());
		assertTrue(settings.getMcData().contains("\"cycle\":28"));
	}

	@Test
	public void chosenSignIsWhatTheHoroscopeReads() {
		settings.setAstroIndex("5");
		assertEquals("5", settings.getAstroIndex());
		// Choosing a sign leaves the ring path at its empty default.
		assertEquals("", settings.getRemindRingPath());
	}

	@Test
	public void weatherWarningSwitchIsReadByTheNotifier() {
		settings.setWeatherWarn(false);
		assertFalse(settings.isWeatherWarn());
		settings.setWeatherWarn(true);
		assertTrue(settings.isWeatherWarn());
	}

	@Test
	public void lunarFlagStoredAsTrueFalseReadsBack() {
		settings.setDaytime(true);
		assertTrue(settings.isDaytime());
		settings.setWeatherStatusBarOn(false);
		assertFalse(settings.isWeatherStatusBarOn());
	}

	@Test
	public void settingsSurviveANewStore() {
		settings.setWeekStartMode(1);
		settings.setCityInfo("上海", "101020100");
		settings.setLastDate(2024, 5, 1);
		CalendarSettings again = reopen();
		// The two objects must differ, which shows that the reads below come from storage and not
		// from a cached instance.
		assertNotEquals(settings, again);
		assertEquals(1, again.getWeekStartMode());
		assertEquals("上海", again.getCityName());
		assertEquals("101020100", again.getCityKey1());
		// setLastDate(2024, 5, 1) reads back packed as year × 10000 + month × 100 + day =
		// 20240501.
		assertEquals(20240501, again.getLastDate());
	}

	@Test
	public void deviceTokenIsMadeOnceAndKept() {
		String token = settings.getDeviceToken();
		// The token must be fifteen lowercase letters. Passing it as the message shows the actual
		// value if the match fails.
		assertTrue(token, token.matches("[a-z]{15}"));
		assertEquals(token, settings.getDeviceToken());
		// The same token comes back after reopen, so it is stored once rather than regenerated for
		// each instance.
		assertEquals(token, reopen().getDeviceToken());
	}

	// ---------------- CalendarPreferences

	@Test
	public void renamedPreferenceMembersReadWhatTheirPartnersWrite() {
		CalendarPreferences prefs = CalendarPreferences.getInstance(app);
		assertTrue(prefs.isTraditionalFestivalShown());
		prefs.setNeedShowTraditionalCalendar(false);
		prefs.setPushTags("a,b");
		prefs.setNetAdFetchTime(42L);
		prefs.setLastPushNotifyTime(43L);
		prefs.setPreferenceString("widget7", "month");
		// A second getInstance call. Every read below must see the writes made through prefs.
		CalendarPreferences other = CalendarPreferences.getInstance(app);
		assertFalse(other.isTraditionalFestivalShown());
		assertEquals("a,b", other.getPushTags());
		assertEquals(42L, other.getNetAdFetchTime());
		assertEquals(43L, other.getLastPushNotifyTime());
		assertEquals("month", other.getStringPreference("widget7"));
		// A key that was never written reads as an empty string.
		assertEquals("", other.getStringPreference("widget8"));
	}

	@Test
	public void preferencesSurviveANewInstanceAndANullContext() {
		CalendarPreferences.getInstance(app).setRecordSelectType(3);
		CalendarPreferences.getInstance(app).setBooleanPreference("is_show_permission", true);
		// With a null context, getInstance still returns a store that sees the values written
		// through the application context.
		CalendarPreferences fresh = CalendarPreferences.getInstance(null);
		assertEquals(3, fresh.getRecordSelectType());
		assertTrue(fresh.getBooleanPreference("is_show_permission", false));
	}

	@Test
	public void systemFestivalPacksTypeAboveTheLastTwoDigits() {
		CalendarPreferences prefs = CalendarPreferences.getInstance(app);
		// The defaults are 10:00.
		assertEquals(10, prefs.getFestivalRemindHour());
		assertEquals(0, prefs.getFestivalRemindMinute());
		// 205 splits as 205 / 100 = 2 hours and 205 % 100 = 5 minutes.
		prefs.setFestivalRemindTime(205);
		assertEquals(2, prefs.getFestivalRemindHour());
		assertEquals(5, prefs.getFestivalRemindMinute());
	}

	@Test
	public void newWeatherNoticeTimeForgetsTheDayAlreadyNoticed() {
		CalendarPreferences prefs = CalendarPreferences.getInstance(app);
		prefs.setWeatherHasNoticeDate("20240501");
		// Setting a new notice time also clears the stored notice date, as the empty read below
		// requires.
		prefs.setWeatherNoticeTime(2);
		assertEquals(2, prefs.getWeatherNoticeTime());
		assertEquals("", prefs.getWeatherHasNoticeDate());
	}

	@Test
	public void logoutClearsOnlyTheAccountState() {
		CalendarPreferences prefs = CalendarPreferences.getInstance(app);
		prefs.setLoginToken("u1", "tok");
		prefs.setPersonCenter(1);
		prefs.setDaoshuri(3, 7);
		prefs.setLastBindPhoneTipTime("u1", 99L);
		// clearPreferences removes the login token and the person-center flag. The Daoshuri value
		// and the per-user bind-phone tip time survive it.
		CalendarPreferences.clearPreferences(app);
		CalendarPreferences after = CalendarPreferences.getInstance(app);
		assertFalse(after.isPersonCenter());
		// Inspects the raw preferences, where the login token key is loginToken_ followed by the
		// user id.
		assertFalse(after.preferences.contains("loginToken_u1"));
		assertEquals(7, after.getDaoshuri(3));
		assertEquals(99L, after.getLastBindPhoneTipTime("u1"));
		// A user with no stored tip time reads 0.
		assertEquals(0L, after.getLastBindPhoneTipTime("u2"));
	}

	@Test
	public void adsStayOnUnlessSwitchedOffOneByOne() {
		CalendarPreferences prefs = CalendarPreferences.getInstance(app);
		// Only ad 42 is switched off, so another id such as 43 still reads as enabled.
		prefs.setAdFlag(42, false);
		assertFalse(prefs.isAdEnabled(42));
		assertTrue(prefs.isAdEnabled(43));
	}
}
