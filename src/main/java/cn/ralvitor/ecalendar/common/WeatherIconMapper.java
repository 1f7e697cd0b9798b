/*
 * Maps weather forecasts to drawable resources and file names. A numeric weather type, or a
 * Chinese description when the type is unknown, becomes a code from 0 to 20 that indexes
 * weatherIcons and fifteenWeatherIcons; getWeatherCode tries the type first and falls back to the
 * description. getWeatherIconName maps the same type numbers straight to icon file names, and
 * numberIcons with numberIconNames give digit images for 0 to 9.
 */
package cn.ralvitor.ecalendar.common;

import cn.weather.cool.R;

public class WeatherIconMapper {

    /**
     * Indexed by a single digit, so valid positions are 0 to 9.
     */
    public static int[] numberIcons = new int[]{
            R.drawable.n0,
            R.drawable.n1,
            R.drawable.n2,
            R.drawable.n3,
            R.drawable.n4,
            R.drawable.n5,
            R.drawable.n6,
            R.drawable.n7,
            R.drawable.n8,
            R.drawable.n9
    };

    /**
     * Positions are the codes returned by getWeatherCodeByType and getWeatherCodeByDesc; index 20
     * is the last entry and is reached only from type 34. Reordering or inserting entries changes
     * which icon every code shows.
     */
    public static int[] weatherIcons = new int[]{
            R.drawable.weather_chancerain,// 0 
            R.drawable.weather_chancerain_n,// 1
            R.drawable.weather_chancesnow, // 2
            R.drawable.weather_chancesnow_n, // 3
            R.drawable.weather_chancestorm, // 4
            R.drawable.weather_chancestorm_n, // 5
            R.drawable.weather_mostlycloudy,// 6
            R.drawable.weather_dust, // 7
            R.drawable.weather_fog, // 8
            R.drawable.weather_fog_n, // 9
            R.drawable.weather_icyrain, // 10
            R.drawable.weather_lightrain, // 11 小雨，小雨到中雨
            R.drawable.weather_mostlycloudy, // 12
            R.drawable.weather_mostlycloudy_n, // 13
            R.drawable.weather_no, // 14
            R.drawable.weather_rain, // 15
            R.drawable.weather_snow, // 16
            R.drawable.weather_storm, // 17
            R.drawable.weather_sunny, // 18
            R.drawable.weather_sunny_n, // 19
            R.drawable.weather_cloudy
    };

    /**
     * Must keep the same order and length as weatherIcons, since both are indexed by the same
     * code.
     */
    public static int[] fifteenWeatherIcons = new int[]{
            R.drawable.fifteen_weather_chancerain,// 0
            R.drawable.fifteen_weather_chancerain_n,// 1
            R.drawable.fifteen_weather_chancesnow, // 2
            R.drawable.fifteen_weather_chancesnow_n, // 3
            R.drawable.fifteen_weather_chancestorm, // 4
            R.drawable.fifteen_weather_chancestorm_n, // 5
            R.drawable.fifteen_weather_mostlycloudy,// 6
            R.drawable.fifteen_weather_dust, // 7
            R.drawable.fifteen_weather_fog, // 8
            R.drawable.fifteen_weather_fog_n, // 9
            R.drawable.fifteen_weather_icyrain, // 10
            R.drawable.fifteen_weather_lightrain, // 11 小雨，小雨到中雨
            R.drawable.fifteen_weather_mostlycloudy, // 12
            R.drawable.fifteen_weather_mostlycloudy_n, // 13
            R.drawable.fifteen_weather_no, // 14
            R.drawable.fifteen_weather_rain, // 15
            R.drawable.fifteen_weather_snow, // 16
            R.drawable.fifteen_weather_storm, // 17
            R.drawable.fifteen_weather_sunny, // 18
            R.drawable.fifteen_weather_sunny_n, // 19
            R.drawable.fifteen_weather_cloudy
    };

    /**
     * File names in the same order as numberIcons, so index n names the image for digit n.
     */
    public static String[] numberIconNames = new String[]{
            "n0.png", "n1.png", "n2.png", "n3.png", "n4.png", "n5.png", "n6.png", "n7.png", "n8.png", "n9.png"
    };

    /**
     * For type 19 at night the type lookup gives 3 directly; for an unlisted type such as 32 with
     * the description 雾 by day, the type lookup returns -1 and the description gives 8.
     */
    public static int getWeatherCode(int type, String weatherStr, boolean isDay) {
        int code = getWeatherCodeByType(type, isDay);
        // -1 is the only value getWeatherCodeByType uses for no match, and getWeatherCodeByDesc
        // never returns it, so the result is always a valid index from 0 to 20.
        if (code == -1) {
            code = getWeatherCodeByDesc(weatherStr, isDay);
        }
        return code;
    }

    /**
     * Day and night differ only for types 1 to 4, 19, 27 and 33; every other type maps to one code
     * for both. Type 32 and any number outside 1 to 34 return -1.
     */
    public static int getWeatherCodeByType(int type, boolean isDay) {
        switch (type) {
            case 1:
                return isDay ? 18 : 19; // sun
            case 2:
                return isDay ? 12 : 13;// cloud
            case 3:
                return isDay ? 0 : 1;// rain
            case 4:
                return isDay ? 4 : 5;// thunder
            case 5:
                return 17;// storm
            case 6:
            case 7:
                return 10;// ice
            case 8:
            case 9:
                return 11;// light rain
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return 15;// heavy
            // snow
            case 19:
                return isDay ? 2 : 3;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return 16;// snow
            case 27:
            case 33:
                return isDay ? 8 : 9;// fog
            case 28:
            case 29:
            case 30:
            case 31:
                return 7;// dust
            case 34:
                // Code 20 has no night variant, so isDay is ignored.
                return 20;// cloudy
            default:
                return -1;
        }
    }

    /**
     * Matches the whole string exactly, so extra spaces or other text fall through to 14, the
     * index of weather_no. weatherStr must not be null because equals is called on it.
     */
    public static int getWeatherCodeByDesc(String weatherStr, boolean isDay) {
        if (weatherStr.equals("晴")) {
            return isDay ? 18 : 19;
        } else if (weatherStr.equals("多云")) {
            return isDay ? 12 : 13;
        } else if (weatherStr.equals("阴")) {
            // This and the previous description both yield the cloud codes 12 and 13, matching
            // type 2.
            return isDay ? 12 : 13;
        } else if (weatherStr.equals("阵雨")) {
            return isDay ? 0 : 1;
        } else if (weatherStr.equals("雷阵雨")) {
            return isDay ? 4 : 5;
        } else if (weatherStr.equals("雷阵雨伴有冰雹")) {
            // Like type 5, this gives 17 regardless of isDay.
            return 17;
        } else if (weatherStr.equals("雨夹雪")) {
            return 10;
        } else if (weatherStr.equals("小雨")) {
            return 11;
        } else if (weatherStr.equals("中雨")) {
            return 15;
        } else if (weatherStr.equals("大雨")) {
            return 15;
        } else if (weatherStr.equals("暴雨")) {
            return 15;
        } else if (weatherStr.equals("大暴雨")) {
            return 15;
        } else if (weatherStr.equals("特大暴雨")) {
            return 15;
        } else if (weatherStr.equals("阵雪")) {
            return isDay ? 2 : 3;
        } else if (weatherStr.equals("小雪")) {
            return 16;
        } else if (weatherStr.equals("中雪")) {
            return 16;
        } else if (weatherStr.equals("大雪")) {
            return 16;
        } else if (weatherStr.equals("暴雪")) {
            return 16;
        } else if (weatherStr.equals("雾")) {
            return isDay ? 8 : 9;
        } else if (weatherStr.equals("冻雨")) {
            return 10;
        } else if (weatherStr.equals("沙尘暴")) {
            return 7;
        } else if (weatherStr.equals("小到中雨")) {
            // This range gives 11, the same as the single light entry above, while the rain and
            // snow ranges after it give 15 or 16.
            return 11;
        } else if (weatherStr.equals("中到大雨")) {
            return 15;
        } else if (weatherStr.equals("大到暴雨")) {
            return 15;
        } else if (weatherStr.equals("暴雨到大暴雨")) {
            return 15;
        } else if (weatherStr.equals("大暴雨到特大暴雨")) {
            return 15;
        } else if (weatherStr.equals("小到中雪")) {
            return 16;
        } else if (weatherStr.equals("中到大雪")) {
            return 16;
        } else if (weatherStr.equals("大到暴雪")) {
            return 16;
        } else if (weatherStr.equals("浮尘")) {
            // This and the three descriptions after it give 7, the code for types 28 to 31.
            return 7;
        } else if (weatherStr.equals("扬沙")) {
            return 7;
        } else if (weatherStr.equals("强沙尘暴")) {
            return 7;
        } else if (weatherStr.equals("霾")) {
            return 7;
        } else
            return 14;
    }

    /**
     * Works from the raw type number, not from a code, and returns a file name; an unlisted
     * number, including 32 and anything outside 1 to 34, keeps weather_no.png.
     */
    public static String getWeatherIconName(int number, boolean isDay) {
        String name = "weather_no.png";
        switch (number) {
            case 1:
                name = isDay ? "weather_sunny.png" : "weather_sunny_n.png";
                break;
            case 2:
            // Here type 34 shares the mostly-cloudy names, while getWeatherCodeByType sends 34 to
            // code 20, weather_cloudy.
            case 34:
                name = isDay ? "weather_mostlycloudy.png" : "weather_mostlycloudy_n.png";
                break;
            case 3:
                name = isDay ? "weather_chancerain.png" : "weather_chancerain_n.png";
                break;
            case 4:
                name = isDay ? "weather_chancestorm.png" : "weather_chancestorm_n.png";
                break;
            case 5:
                name = "weather_storm.png";
                break;
            case 6:
            case 7:
                name = "weather_icyrain.png";
                break;
            case 8:
            case 9:
                name = "weather_lightrain.png";
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                name = "weather_rain.png";
                break;
            // snow
            case 19:
                name = isDay ? "weather_chancesnow.png" : "weather_chancesnow_n.png";
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                name = "weather_snow.png";
                break;
            case 27:
            case 33:
                name = isDay ? "weather_fog.png" : "weather_fog_n.png";
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                name = "weather_dust.png";
                break;
            default:
                break;
        }
        return name;
    }
}
