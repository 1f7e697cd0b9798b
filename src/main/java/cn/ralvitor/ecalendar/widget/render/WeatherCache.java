package cn.ralvitor.ecalendar.widget.render;

/**
 * What a weather widget shows: the city and its weather, the clock and today's solar and lunar
 * date. myWidget_weather and myWidget_weather2 fill one each; WidgetRenderer draws an SD-card skin
 * from it. Strings start empty, numbers at 0 (0 means "not filled yet" for hour and day).
 */
public class WeatherCache {
    public String cityName = "";
    public String cityKey = "";

    /** Weather text of the day or night, e.g. 多云. */
    public String weatherText = "";
    /** Day and night weather codes of the server (WeatherBean.dayicon/nighticon). */
    public int dayIcon = 0;
    public int nightIcon = 0;
    /** Drawable of the weather, from WeatherIconMapper.weatherIcons. */
    public int weatherIcon = 0;
    /** Current temperature, and today's high and low, without the unit. */
    public String temperature = "";
    public String high = "";
    public String low = "";
    public String wind = "";
    public String humidity = "";
    public String pm25 = "";
    /** Ultraviolet index text. */
    public String outdoorText = "";
    /** Cold index text. */
    public String coldIndex = "";
    /** Publish time of the weather. */
    public String time = "";

    public int hour = 0;
    public int minute = 0;
    /** 0 in 24-hour mode, else 1 for am and 2 for pm. */
    public int amPm = 0;
    /** The traditional two-hour period, e.g. 子时. */
    public String shiChen = "";

    public int year = 0;
    public int month = 0;
    public int day = 0;
    public String weekDay = "";
    public String lunarMonth = "";
    public String lunarDay = "";
    public String yearGanzhi = "";
    public String monthGanzhi = "";
    public String dayGanzhi = "";
    /** Zodiac animal of the lunar year. */
    public String sxZodiac = "";
    public String yearText = "";
    /** Today's notices (festivals, events) in one line. */
    public String notice = "";
}
