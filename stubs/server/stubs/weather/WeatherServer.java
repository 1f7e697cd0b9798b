// Stand-in for the weather service and its two city APIs (not reachable here): answers forecasts, minute rain and city searches from the cities it holds.
package stubs.weather;

import com.sun.net.httpserver.HttpExchange;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.LocalProxy;

/**
 * Stand-in for the weather service and the two city APIs the app calls:
 * <ul>
 * <li>GET https://api.weather.example/api/sign/weather?citykey=&date=yyyyMMdd: forecast, observation,
 * air, indexes and 24 hours of one city ({meta{status:1000,..},observe,forecast15[],evn,indexes[],hourfc[],..});</li>
 * <li>GET https://api.weather.example/api/sign/weather/minute_precipication?city_key=: minute rain
 * ({data{desc,short_desc,tip{title,content},datas[{time,precipitation}]}});</li>
 * <li>GET http://api.example/calendar/api/city and http://weather-api.example/api/city with
 * type=search|hot|gps, keyword, lat, lon: {status:1000,data[{name,country,prov,cityid,city_level_id}]}.</li>
 * </ul>
 * Answers are computed from the cities in cities.txt beside this file and from the request's city
 * key and date, so cities and days differ. An unknown city key gets meta.status 1002.
 * <p>
 * The app's hosts reach it through a proxy: {@link #proxyPort()} is an HTTP proxy on 127.0.0.1
 * that forwards plain requests to the HTTP server and tunnels CONNECT (https) to the HTTPS server,
 * whose certificate (weather-stub.p12, password changeit, for api.weather.example) the JVM must
 * trust: set http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort to 127.0.0.1 and the
 * port, and javax.net.ssl.trustStore to weather-stub.p12 (see {@link #useFromThisJvm()}).
 * <p>
 * {@code java stubs.weather.WeatherServer [port]} runs it alone and prints the proxy port.
 */
public class WeatherServer implements Closeable {
    public static final String DIR_PROPERTY = "weather.stub.dir";
    public static final String STORE_PASSWORD = "changeit";

    private final File dir;
    private final Map<String, City> cities = new LinkedHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final LocalProxy proxy;

    /** One city of cities.txt. */
    static class City {
        String key, name, prov, country, levelKey;
        double lat, lon;
        boolean hot;
        int[] monthHigh = new int[12];
        int spread;
        List<int[]> cycleTypes = new ArrayList<>();
        List<String> cycleTexts = new ArrayList<>();

        int seed() {
            return Math.abs(key.hashCode() % 97);
        }
    }

    /** Weather of one city on one day. */
    static class Day {
        LocalDate date;
        int high, low, dayType, nightType;
        String dayText, nightText, sunrise, sunset, wind, windPower;
        int aqi;
    }

    public static File defaultDir() {
        return new File(System.getProperty(DIR_PROPERTY, "stubs/server/stubs/weather"));
    }

    public static WeatherServer start() throws IOException {
        return new WeatherServer(defaultDir(), 0);
    }

    public WeatherServer(File dir, int proxyPort) throws IOException {
        this.dir = dir;
        loadCities(new File(dir, "cities.txt"));
        proxy = new LocalProxy("weather-stub", proxyPort, keyStore(), STORE_PASSWORD, this::handle);
    }

    /** The HTTP proxy port on 127.0.0.1 that reaches both servers. */
    public int proxyPort() {
        return proxy.port();
    }

    public File keyStore() {
        return new File(dir, "weather-stub.p12");
    }

    /**
     * Points this JVM's HTTP and HTTPS proxies at this server and, unless the run already names a
     * trust store, makes it trust the server's certificate. The trust store is read when a TLS
     * client is built, so call this before the app's first https request (or pass the settings on
     * the command line).
     */
    public WeatherServer useFromThisJvm() {
        proxy.useFromThisJvm();
        // a trust store given to the whole run (one holding every stand-in's certificate) stays
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", keyStore().getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return this;
    }

    /**
     * What the forecast says of one city on one day: {day weather, night weather, high, low}, or
     * null for a city this server does not know.
     */
    public String[] forecast(String cityKey, LocalDate date) {
        City c = cities.get(cityKey);
        if (c == null) {
            return null;
        }
        Day d = dayOf(c, date);
        return new String[]{d.dayText, d.nightText, String.valueOf(d.high), String.valueOf(d.low)};
    }

    /** How many requests reached this path (e.g. "/api/sign/weather"). */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    @Override
    public void close() {
        proxy.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        WeatherServer server = new WeatherServer(defaultDir(), port);
        System.out.println("weather stand-in: proxy 127.0.0.1:" + server.proxyPort() + ", certificate " + server.keyStore());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    private void loadCities(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            City c = new City();
            c.key = fields[0];
            c.name = fields[1];
            c.prov = fields[2];
            c.country = fields[3];
            c.levelKey = fields[4];
            c.lat = Double.parseDouble(fields[5]);
            c.lon = Double.parseDouble(fields[6]);
            c.hot = fields[7].equals("hot");
            String[] highs = fields[8].split(",");
            for (int i = 0; i < 12; i++) {
                c.monthHigh[i] = Integer.parseInt(highs[i].trim());
            }
            c.spread = Integer.parseInt(fields[9]);
            for (String pair : fields[10].split(",")) {
                String[] typeAndText = pair.split(":");
                c.cycleTypes.add(new int[]{Integer.parseInt(typeAndText[0])});
                c.cycleTexts.add(typeAndText[1]);
            }
            cities.put(c.key, c);
        }
    }

    private static final String[] WINDS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};

    /** The weather of city c on date d: every number follows from the city's data and the day. */
    static Day dayOf(City c, LocalDate d) {
        long e = d.toEpochDay();
        int n = c.cycleTypes.size();
        int di = (int) Math.floorMod(c.seed() + e, (long) n);
        int ni = (di + 1) % n;
        Day day = new Day();
        day.date = d;
        day.dayType = c.cycleTypes.get(di)[0];
        day.dayText = c.cycleTexts.get(di);
        day.nightType = c.cycleTypes.get(ni)[0];
        day.nightText = c.cycleTexts.get(ni);
        day.high = c.monthHigh[d.getMonthValue() - 1] + (int) Math.floorMod(c.seed() * 31 + e * 7, 5L) - 2;
        day.low = day.high - c.spread + (int) Math.floorMod(e, 3L);
        // daylight swings with the season, more the further north
        double swing = Math.sin(2 * Math.PI * (d.getDayOfYear() - 80) / 365.0) * c.lat / 40.0 * 100;
        int rise = 6 * 60 + 10 - (int) Math.round(swing);
        int set = 18 * 60 + 20 + (int) Math.round(swing);
        day.sunrise = String.format("%02d:%02d", rise / 60, rise % 60);
        day.sunset = String.format("%02d:%02d", set / 60, set % 60);
        day.wind = WINDS[(int) Math.floorMod(e + c.seed(), (long) WINDS.length)];
        day.windPower = (1 + Math.floorMod(e, 4L)) + "级";
        day.aqi = 25 + (int) Math.floorMod(c.seed() * 13 + e * 17, 140L);
        return day;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        Map<String, String> q = LocalProxy.form(ex.getRequestURI().getRawQuery());
        String body;
        int code = 200;
        switch (path) {
            case "/api/sign/weather":
                body = weather(q.get("citykey"), q.get("date"));
                break;
            case "/api/sign/weather/minute_precipication":
                body = rain(q.get("city_key"));
                break;
            case "/calendar/api/city":
            case "/api/city":
                body = cityApi(q.get("type"), q.get("keyword"), q.get("lat"), q.get("lon"));
                break;
            default:
                code = 404;
                body = "{\"status\":404}";
        }
        LocalProxy.send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter YMDHM = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    String weather(String cityKey, String date) {
        City c = cityKey == null ? null : cities.get(cityKey);
        if (c == null) {
            return "{\"meta\":{\"status\":1002,\"desc\":\"unknown city\"}}";
        }
        LocalDate today;
        try {
            today = LocalDate.parse(date, YMD);
        } catch (Exception e) {
            today = LocalDate.now();
        }
        Day t = dayOf(c, today);
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"meta\":{\"status\":1000,\"city\":").append(quote(c.name)).append(",\"html_url\":\"\",\"post_id\":\"\",\"post_count\":0")
                .append(",\"desc\":\"\",\"circle_count\":0,\"wcity\":").append(quote(c.name)).append(",\"upper\":").append(quote(c.prov)).append("},");
        int now = (t.high + t.low) / 2;
        sb.append("\"observe\":{\"temp\":").append(quote("" + now)).append(",\"wp\":").append(quote(t.windPower))
                .append(",\"shidu\":").append(quote((40 + Math.floorMod(today.toEpochDay() + c.seed(), 45L)) + "%"))
                .append(",\"tigan\":").append(quote("" + (now - 1))).append(",\"wd\":").append(quote(t.wind))
                .append(",\"wthr\":").append(quote(t.dayText)).append(",\"type\":").append(t.dayType)
                .append(",\"day\":{\"bgPic\":\"\",\"smPic\":\"\"},\"night\":{\"bgPic\":\"\",\"smPic\":\"\"}},");
        sb.append("\"source\":{\"title\":\"示例天气数据\",\"icon\":\"\",\"link\":\"\"},");
        sb.append("\"forecast15\":[");
        for (int i = -1; i < 14; i++) {
            Day d = dayOf(c, today.plusDays(i));
            if (i > -1) {
                sb.append(',');
            }
            sb.append("{\"date\":").append(quote(d.date.format(YMD))).append(",\"high\":").append(quote("" + d.high))
                    .append(",\"low\":").append(quote("" + d.low)).append(",\"sunrise\":").append(quote(d.sunrise))
                    .append(",\"sunset\":").append(quote(d.sunset)).append(",\"aqi\":").append(quote("" + d.aqi))
                    .append(",\"forecastUrl\":\"\",\"forecastAirUrl\":\"\"")
                    .append(",\"day\":{\"wthr\":").append(quote(d.dayText)).append(",\"wd\":").append(quote(d.wind))
                    .append(",\"wp\":").append(quote(d.windPower)).append(",\"type\":").append(d.dayType).append(",\"bgPic\":\"\",\"smPic\":\"\",\"notice\":\"\"}")
                    .append(",\"night\":{\"wthr\":").append(quote(d.nightText)).append(",\"wd\":").append(quote(d.wind))
                    .append(",\"wp\":").append(quote(d.windPower)).append(",\"type\":").append(d.nightType).append(",\"bgPic\":\"\",\"smPic\":\"\",\"notice\":\"\"}}");
        }
        sb.append("],");
        int aqi = t.aqi;
        String quality = aqi <= 50 ? "优" : aqi <= 100 ? "良" : aqi <= 150 ? "轻度污染" : "中度污染";
        // The o3, so2, no2 and co readings are fixed for every city and day here, and pm25 and
        // pm10 are only 70% and 110% of the computed aqi (aqi 80 gives 56 and 88). A live weather
        // service reports each of these as measured.
        sb.append("\"evn\":{\"aqi\":").append(quote("" + aqi)).append(",\"mp\":\"PM2.5\",\"pm25\":").append(quote("" + aqi * 7 / 10))
                .append(",\"pm10\":").append(quote("" + aqi * 11 / 10)).append(",\"o3\":\"60\",\"so2\":\"8\",\"no2\":\"30\",\"co\":\"0.6\"")
                .append(",\"suggest\":").append(quote(aqi <= 100 ? "空气不错，适合外出" : "减少户外活动"))
                .append(",\"time\":").append(quote(today.format(YMD) + "0800")).append(",\"quality\":").append(quote(quality)).append("},");
        sb.append("\"indexes\":[");
        String[][] idx = {
                {"穿衣指数", t.high >= 28 ? "炎热" : t.high >= 20 ? "舒适" : t.high >= 10 ? "较冷" : "寒冷", "dress"},
                {"紫外线强度指数", t.dayType == 1 ? "强" : "弱", "uv"},
                {"感冒指数", t.high - t.low >= 10 ? "较易发" : "少发", "cold"},
                {"运动指数", t.dayType == 1 || t.dayType == 2 ? "适宜" : "较不宜", "sport"},
                {"洗车指数", t.dayType == 1 ? "适宜" : "不宜", "carwash"}};
        for (int i = 0; i < idx.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"name\":").append(quote(idx[i][0])).append(",\"value\":").append(quote(idx[i][1]))
                    .append(",\"desc\":").append(quote(c.name + "今天" + idx[i][0] + "：" + idx[i][1]))
                    .append(",\"link\":\"\",\"valueV2\":").append(quote(idx[i][1]))
                    .append(",\"ext\":").append(quote("{\"icon\":\"\",\"statsKey\":\"" + idx[i][2] + "\"}")).append('}');
        }
        sb.append("],");
        sb.append("\"alarms\":[],");
        sb.append("\"hourfc\":[");
        LocalDateTime start = today.equals(LocalDate.now()) ? LocalDate.now().atTime(LocalDateTime.now().getHour(), 0) : today.atStartOfDay();
        for (int h = 0; h < 24; h++) {
            LocalDateTime at = start.plusHours(h);
            Day d = dayOf(c, at.toLocalDate());
            int hour = at.getHour();
            boolean day = hour >= 6 && hour < 18;
            // coolest before dawn, warmest mid-afternoon
            double k = (1 - Math.cos(2 * Math.PI * ((hour + 19) % 24) / 24.0)) / 2;
            int temp = (int) Math.round(d.low + (d.high - d.low) * k);
            if (h > 0) {
                sb.append(',');
            }
            // Each hourly entry's humidity is the fixed "60%" for every hour, city and day, where
            // a live service reports measured humidity. The observation above does vary, from 40%
            // to 84% by day and city. The hour's temperature travels in the wthr field.
            sb.append("{\"time\":").append(quote(at.format(YMDHM))).append(",\"wthr\":").append(quote("" + temp))
                    .append(",\"shidu\":\"60%\",\"wp\":").append(quote(d.windPower)).append(",\"wd\":").append(quote(d.wind))
                    .append(",\"type\":").append(day ? d.dayType : d.nightType)
                    .append(",\"type_desc\":").append(quote(day ? d.dayText : d.nightText)).append(",\"hourfcUrl\":\"\"}");
        }
        sb.append("]}");
        return sb.toString();
    }

    String rain(String cityKey) {
        City c = cityKey == null ? null : cities.get(cityKey);
        if (c == null) {
            return "{\"status\":1002}";
        }
        Day t = dayOf(c, LocalDate.now());
        boolean wet = t.dayType == 3 || t.dayType == 4 || t.dayType == 8 || t.dayType == 10;
        String desc = wet ? c.name + "未来两小时有" + t.dayText : c.name + "未来两小时不会下雨";
        StringBuilder sb = new StringBuilder("{\"data\":{\"desc\":").append(quote(desc)).append(",\"short_desc\":").append(quote(wet ? t.dayText : "无降水"))
                .append(",\"tip\":{\"title\":").append(quote(wet ? "记得带伞" : "放心出门")).append(",\"content\":").append(quote(desc)).append("},\"datas\":[");
        long now = System.currentTimeMillis() / 60000 * 60000;
        for (int i = 0; i < 120; i++) {
            // Minute rain follows only today's day type, never the hour. Each of the 120 minutes
            // gets sin(πi/120) times 0.4, or 1.2 when the type is 10. So the curve is 0 at minute
            // 0 and always peaks at minute 60 (0.40 or 1.20). A live nowcast changes with the
            // actual rain through the day.
            double p = wet ? Math.max(0, Math.sin(Math.PI * i / 120.0)) * (t.dayType == 10 ? 1.2 : 0.4) : 0;
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"time\":").append(now + i * 60000L).append(",\"precipitation\":").append(String.format(java.util.Locale.ROOT, "%.2f", p)).append('}');
        }
        return sb.append("]}}").toString();
    }

    String cityApi(String type, String keyword, String lat, String lon) {
        List<City> found = new ArrayList<>();
        if ("hot".equals(type)) {
            for (City c : cities.values()) {
                if (c.hot) {
                    found.add(c);
                }
            }
        } else if ("gps".equals(type)) {
            City best = null;
            try {
                double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
                double bestD = Double.MAX_VALUE;
                for (City c : cities.values()) {
                    double dd = (c.lat - la) * (c.lat - la) + (c.lon - lo) * (c.lon - lo);
                    if (dd < bestD) {
                        bestD = dd;
                        best = c;
                    }
                }
            } catch (Exception ignored) {
            }
            if (best != null) {
                found.add(best);
            }
        } else if (keyword != null && !keyword.trim().isEmpty()) {
            String k = keyword.trim();
            for (City c : cities.values()) {
                if (c.name.contains(k) || c.prov.contains(k) || k.contains(c.name)) {
                    found.add(c);
                }
            }
        }
        StringBuilder sb = new StringBuilder("{\"status\":1000,\"data\":[");
        for (int i = 0; i < found.size(); i++) {
            City c = found.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"name\":").append(quote(c.name)).append(",\"country\":").append(quote(c.country)).append(",\"prov\":").append(quote(c.prov))
                    .append(",\"cityid\":").append(quote(c.key)).append(",\"city_level_id\":").append(quote(c.levelKey)).append('}');
        }
        return sb.append("]}").toString();
    }

    /** A JSON string literal. */
    static String quote(String v) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toCharArray()) {
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
