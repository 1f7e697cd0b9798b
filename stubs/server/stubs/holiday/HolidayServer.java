// Stand-in for the holiday and festival update at static.calendar-app.example (not reachable here): answers the holiday table and the festival list it holds.
package stubs.holiday;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import stubs.LocalProxy;

/**
 * Stand-in for https://static.calendar-app.example/apis/holiday-in-law.json, the update that
 * HolidayManager.fetchHolidays reads: {update, holidays{cn,hk,tw,ma[{date,status}]}, forbidden[],
 * festivals}, festivals being the text of {pub[],cn[],hk[],tw[],ma[]} whose entries are what
 * FestivalBean reads (n, gl, y, m, d, pop, cal, fire, delta).
 * <p>
 * The holidays and the forbidden words are those of holidays.json in the data directory; the
 * festivals are the lines of festivals.txt there (calendar/year/month/day/name/ring, as
 * FestivalLoader reads them), all in pub as the list names no region, with FestivalLoader's
 * reminder time (9:55 spread over ten minutes). update is a checksum of both files, so it changes
 * with the data. The data directory is the app's src/main/assets unless the system property
 * holiday.stub.data names another. Any other path gets 404.
 * <p>
 * The app reaches it through a proxy: {@link #proxyPort()} is an HTTP proxy on 127.0.0.1 that
 * tunnels CONNECT to the HTTPS server, whose certificate (holiday-stub.p12, password changeit, for
 * static.calendar-app.example) the JVM must trust (stubs/server/stubs/trust.p12 holds it).
 * {@link #useFromThisJvm()} sets the proxy properties.
 * {@code java stubs.holiday.HolidayServer [port]} runs it alone and prints the proxy port.
 */
public class HolidayServer implements Closeable {
    public static final String DIR_PROPERTY = "holiday.stub.dir";
    public static final String DATA_PROPERTY = "holiday.stub.data";
    public static final String STORE_PASSWORD = "changeit";
    static final String PATH = "/apis/holiday-in-law.json";
    static final String[] REGIONS = {"cn", "hk", "tw", "ma"};

    private final File dir;
    private final File data;
    private final LocalProxy proxy;

    public static File defaultDir() {
        return new File(System.getProperty(DIR_PROPERTY, "stubs/server/stubs/holiday"));
    }

    public static HolidayServer start() throws IOException {
        return new HolidayServer(defaultDir(), new File(System.getProperty(DATA_PROPERTY, "src/main/assets")), 0);
    }

    public HolidayServer(File dir, File data, int proxyPort) throws IOException {
        this.dir = dir;
        this.data = data;
        proxy = new LocalProxy("holiday-stub", proxyPort, keyStore(), STORE_PASSWORD, this::handle);
    }

    /** The HTTP proxy port on 127.0.0.1 that reaches both servers. */
    public int proxyPort() {
        return proxy.port();
    }

    public File keyStore() {
        return new File(dir, "holiday-stub.p12");
    }

    /**
     * Points this JVM's HTTP and HTTPS proxies at this server (the trust store comes from the run's
     * configuration: trust.p12).
     */
    public HolidayServer useFromThisJvm() {
        proxy.useFromThisJvm();
        return this;
    }

    @Override
    public void close() {
        proxy.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HolidayServer server = new HolidayServer(defaultDir(), new File(System.getProperty(DATA_PROPERTY, "src/main/assets")), port);
        System.out.println("holiday stand-in: proxy 127.0.0.1:" + server.proxyPort() + ", certificate " + server.keyStore());
        Thread.currentThread().join();
    }

    /** The update as the data files hold it now. */
    String update() throws IOException {
        byte[] holidays = Files.readAllBytes(new File(data, "holidays.json").toPath());
        byte[] festivals = Files.readAllBytes(new File(data, "festivals.txt").toPath());
        CRC32 crc = new CRC32();
        crc.update(holidays);
        crc.update(festivals);
        JsonObject table = JsonParser.parseString(new String(holidays, StandardCharsets.UTF_8)).getAsJsonObject();

        JsonObject lists = new JsonObject();
        JsonArray pub = new JsonArray();
        for (String line : new String(festivals, StandardCharsets.UTF_8).split("\n")) {
            String[] fields = line.trim().split("/");
            if (fields.length < 6) {
                continue;
            }
            JsonObject festival = new JsonObject();
            festival.addProperty("n", fields[4]);
            festival.addProperty("gl", fields[0].equals("阳历") ? 1 : 0);
            festival.addProperty("y", Integer.parseInt(fields[1]));
            festival.addProperty("m", Integer.parseInt(fields[2]));
            festival.addProperty("d", Integer.parseInt(fields[3]));
            festival.addProperty("cal", fields[5].equals("1") ? 1 : 0);
            festival.addProperty("pop", fields[5].equals("1") ? 1 : 0);
            festival.addProperty("fire", "9:55");
            festival.addProperty("delta", 600);
            pub.add(festival);
        }
        lists.add("pub", pub);
        for (String region : REGIONS) {
            lists.add(region, new JsonArray());
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("update", String.valueOf(crc.getValue()));
        answer.add("holidays", table.getAsJsonObject("holidays"));
        answer.add("forbidden", table.has("forbidden") ? table.get("forbidden") : new JsonArray());
        answer.addProperty("festivals", lists.toString());
        return answer.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        int code = 200;
        if (PATH.equals(ex.getRequestURI().getPath())) {
            body = update();
        } else {
            code = 404;
            body = "{\"status\":404}";
        }
        LocalProxy.send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
