// Stand-in for Facebook and Renren (not reachable here): signs in and answers the friends and birthdays it holds, for the birthday imports.
package stubs.social;

import static stubs.LocalProxy.readAll;
import static stubs.LocalProxy.send;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubs.LocalProxy;

/**
 * Stand-in for the two social networks the birthday imports read:
 * <ul>
 * <li>m.facebook.com/dialog/oauth?client_id=&redirect_uri=&response_type=token&scope=: the sign-in
 * dialog; it signs in the one Facebook user it holds and redirects (302) to
 * redirect_uri#access_token=..&expires_in=.. (the implicit flow);</li>
 * <li>graph.facebook.com/me and /me/friends?access_token=&fields=: the user and the friends
 * ({id,name,birthday "MM/DD[/YYYY]",picture{data{url,is_silhouette}}}; friends as {data[],paging});
 * an unknown token gets {error{message,type:"OAuthException",code:190}};</li>
 * <li>m.facebook.com/dialog/apprequests?app_id=&message=&to=&redirect_uri=: records the invited ids
 * and redirects to redirect_uri?request=..&to[i]=..;</li>
 * <li>api.renren.com/v2/friend/list?access_token=&userId=&pageSize=&pageNumber=: one page of the
 * friend ids ({response[ids]}, an empty page after the last);</li>
 * <li>api.renren.com/v2/user/batch?access_token=&userIds=a,b,..: the users
 * ({response[{id,name,avatar[{size,url}],basicInformation{sex,birthday "yyyy-MM-dd",homeTown}}]});
 * a missing token gets {error{code,message}};</li>
 * <li>the avatars those answers name (a small PNG);</li>
 * <li>Weibo's api.weibo.com/2/statuses/update.json and upload_url_text.json (form: access_token,
 * status[, url]) and upload.api.weibo.com/2/statuses/upload.json (multipart: access_token, status,
 * pic): posts the status ({created_at,id,text,user{id,screen_name}}); an empty token gets
 * {error,error_code:21332}, a status already posted {error:"repeat content!",error_code:20019}.</li>
 * </ul>
 * The users and their birthdays are the lists below, written in each network's own format. The
 * Renren token is issued on the device (its sign-in screen is a stand-in too), so any token is
 * taken; the Facebook token must be one this server issued.
 * <p>
 * The app's https hosts reach it through a proxy: {@link #proxyPort()} is an HTTP proxy on
 * 127.0.0.1 that forwards plain requests to the HTTP server and tunnels CONNECT to the HTTPS server,
 * whose certificate (social-stub.p12, password changeit, for its hosts) the JVM must trust
 * (stubs/server/stubs/trust.p12 holds it). {@link #useFromThisJvm()} sets the proxy properties.
 * {@code java stubs.social.SocialServer [port]} runs it alone and prints the proxy port.
 */
public class SocialServer implements Closeable {
    public static final String DIR_PROPERTY = "social.stub.dir";
    public static final String STORE_PASSWORD = "changeit";
    /** Seconds a Facebook token lasts (60 days, as long-lived tokens did). */
    public static final long FACEBOOK_TOKEN_SECONDS = 5184000L;

    /** Facebook: id, name, birthday ("MM/DD/YYYY", or "MM/DD" when the year is hidden, "" when none); the first is the user. */
    static final String[][] FACEBOOK_USERS = {
            {"100001", "Lin Xiao", "03/15/1990"},
            {"100002", "Alice Chen", "07/04/1988"},
            {"100003", "Bob Wang", "12/25"},
            {"100004", "Carol Li", ""},
    };

    /** Renren: id, name, birthday ("yyyy-MM-dd"; "90后-MM-dd" when only the decade is shown; "" when not given). */
    static final String[][] RENREN_USERS = {
            {"200002", "张伟", "1985-05-12"},
            {"200003", "王芳", "1992-11-03"},
            {"200004", "李娜", "90后-08-08"},
            {"200005", "刘洋", ""},
    };

    private final File dir;
    private final Set<String> facebookTokens = ConcurrentHashMap.newKeySet();
    private final List<String> invited = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<String> weiboStatuses = new CopyOnWriteArrayList<>();
    private final LocalProxy proxy;

    public static File defaultDir() {
        return new File(System.getProperty(DIR_PROPERTY, "stubs/server/stubs/social"));
    }

    public static SocialServer start() throws IOException {
        return new SocialServer(defaultDir(), 0);
    }

    public SocialServer(File dir, int proxyPort) throws IOException {
        this.dir = dir;
        proxy = new LocalProxy("social-stub", proxyPort, keyStore(), STORE_PASSWORD, this::handle);
    }

    /** The HTTP proxy port on 127.0.0.1 that reaches both servers. */
    public int proxyPort() {
        return proxy.port();
    }

    public File keyStore() {
        return new File(dir, "social-stub.p12");
    }

    /**
     * Points this JVM's HTTP and HTTPS proxies at this server (the trust store comes from the run's
     * configuration: trust.p12).
     */
    public SocialServer useFromThisJvm() {
        proxy.useFromThisJvm();
        return this;
    }

    /** The ids sent to the app-request dialog, in order. */
    public List<String> invited() {
        return Collections.unmodifiableList(invited);
    }

    /** The Weibo statuses posted, in order. */
    public List<String> weiboStatuses() {
        return Collections.unmodifiableList(weiboStatuses);
    }

    /** How many requests reached host + path (e.g. "api.renren.com/v2/user/batch"). */
    public int hits(String hostPath) {
        AtomicInteger n = hits.get(hostPath);
        return n == null ? 0 : n.get();
    }

    @Override
    public void close() {
        proxy.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SocialServer server = new SocialServer(defaultDir(), port);
        System.out.println("social stand-in: proxy 127.0.0.1:" + server.proxyPort() + ", certificate " + server.keyStore());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- Weibo

    /** Posts a status from a url-encoded or multipart form (the picture itself is not kept). */
    private String weiboPost(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        if (type.startsWith("multipart/")) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("name=\"([^\"]+)\"\\r\\n\\r\\n(.*?)\\r\\n", java.util.regex.Pattern.DOTALL).matcher(body);
            while (m.find()) {
                form.put(m.group(1), m.group(2));
            }
        } else {
            form = LocalProxy.form(body);
        }
        String status = form.get("status");
        if (isEmpty(form.get("access_token"))) {
            return "{\"error\":\"auth faild!\",\"error_code\":21332,\"request\":" + quote(ex.getRequestURI().getPath()) + "}";
        }
        if (isEmpty(status) || weiboStatuses.contains(status)) {
            return "{\"error\":\"repeat content!\",\"error_code\":20019,\"request\":" + quote(ex.getRequestURI().getPath()) + "}";
        }
        weiboStatuses.add(status);
        return "{\"created_at\":\"Sat May 16 07:00:00 +0800 2026\",\"id\":" + (4000000000L + weiboStatuses.size())
                + ",\"text\":" + quote(status) + ",\"user\":{\"id\":300001,\"screen_name\":\"calendar_user\"}}";
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getRequestURI().getHost();
        }
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = ex.getRequestURI().getPath();
        hits.computeIfAbsent(host + path, k -> new AtomicInteger()).incrementAndGet();
        Map<String, String> q = LocalProxy.form(ex.getRequestURI().getRawQuery());
        try {
            if ("m.facebook.com".equals(host) && path.equals("/dialog/oauth")) {
                facebookDialog(ex, q);
            } else if ("m.facebook.com".equals(host) && path.equals("/dialog/apprequests")) {
                appRequests(ex, q);
            } else if ("graph.facebook.com".equals(host) && path.equals("/me")) {
                json(ex, facebookMe(q));
            } else if ("graph.facebook.com".equals(host) && path.equals("/me/friends")) {
                json(ex, facebookFriends(q));
            } else if ("api.renren.com".equals(host) && path.equals("/v2/friend/list")) {
                json(ex, renrenFriendList(q));
            } else if ("api.renren.com".equals(host) && path.equals("/v2/user/batch")) {
                json(ex, renrenUsers(q));
            } else if (("api.weibo.com".equals(host) || "upload.api.weibo.com".equals(host))
                    && path.startsWith("/2/statuses/") && "POST".equals(ex.getRequestMethod())) {
                json(ex, weiboPost(ex));
            } else if (path.startsWith("/avatars/") && path.endsWith(".png")) {
                png(ex);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The sign-in dialog: signs the user in and hands the token to redirect_uri in the fragment. */
    private void facebookDialog(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isEmpty() || q.get("client_id") == null) {
            send(ex, 400, "text/plain", "redirect_uri and client_id are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        facebookTokens.add(token);
        redirect(ex, redirect + "#access_token=" + token + "&expires_in=" + FACEBOOK_TOKEN_SECONDS);
    }

    private void appRequests(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            send(ex, 400, "text/plain", "redirect_uri is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder to = new StringBuilder();
        int i = 0;
        for (String id : String.valueOf(q.get("to")).split(",")) {
            if (!id.trim().isEmpty() && !"null".equals(id)) {
                invited.add(id.trim());
                to.append("&to%5B").append(i++).append("%5D=").append(enc(id.trim()));
            }
        }
        redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "request=" + (1000 + invited.size()) + to);
    }

    private String facebookError() {
        return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
    }

    private String facebookMe(Map<String, String> q) {
        if (!facebookTokens.contains(q.get("access_token"))) {
            return facebookError();
        }
        return facebookUser(FACEBOOK_USERS[0], fields(q));
    }

    private String facebookFriends(Map<String, String> q) {
        if (!facebookTokens.contains(q.get("access_token"))) {
            return facebookError();
        }
        Set<String> fields = fields(q);
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (int i = 1; i < FACEBOOK_USERS.length; i++) {
            if (i > 1) {
                sb.append(',');
            }
            sb.append(facebookUser(FACEBOOK_USERS[i], fields));
        }
        return sb.append("],\"paging\":{}}").toString();
    }

    private static Set<String> fields(Map<String, String> q) {
        String f = q.get("fields");
        return new LinkedHashSet<>(Arrays.asList((f == null || f.isEmpty() ? "id,name" : f).split(",")));
    }

    /** One user with the fields asked for; a birthday the user does not give is left out. */
    private static String facebookUser(String[] u, Set<String> fields) {
        List<String> parts = new ArrayList<>();
        for (String f : fields) {
            switch (f.trim()) {
                case "id":
                    parts.add("\"id\":" + quote(u[0]));
                    break;
                case "name":
                    parts.add("\"name\":" + quote(u[1]));
                    break;
                case "birthday":
                    if (!u[2].isEmpty()) {
                        parts.add("\"birthday\":" + quote(u[2]));
                    }
                    break;
                case "picture":
                    parts.add("\"picture\":{\"data\":{\"is_silhouette\":false,\"url\":"
                            + quote("https://graph.facebook.com/avatars/fb" + u[0] + ".png") + "}}");
                    break;
                default:
                    break;
            }
        }
        return "{" + String.join(",", parts) + "}";
    }

    private static String renrenError(String code, String message) {
        return "{\"error\":{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}}";
    }

    private String renrenFriendList(Map<String, String> q) {
        if (isEmpty(q.get("access_token"))) {
            return renrenError("invalid_authorization.MISSING-TOKEN", "access_token is missing");
        }
        if (isEmpty(q.get("userId"))) {
            return renrenError("invalid_request.MISSING-PARAMETER", "userId is missing");
        }
        int size = intOr(q.get("pageSize"), 20);
        int page = intOr(q.get("pageNumber"), 1);
        StringBuilder sb = new StringBuilder("{\"response\":[");
        int from = Math.max(0, (page - 1) * size);
        for (int i = from, n = 0; i < RENREN_USERS.length && n < size; i++, n++) {
            if (n > 0) {
                sb.append(',');
            }
            sb.append(RENREN_USERS[i][0]);
        }
        return sb.append("]}").toString();
    }

    private String renrenUsers(Map<String, String> q) {
        if (isEmpty(q.get("access_token"))) {
            return renrenError("invalid_authorization.MISSING-TOKEN", "access_token is missing");
        }
        String ids = q.get("userIds");
        if (isEmpty(ids)) {
            return renrenError("invalid_request.MISSING-PARAMETER", "userIds is missing");
        }
        StringBuilder sb = new StringBuilder("{\"response\":[");
        boolean first = true;
        for (String id : ids.split(",")) {
            for (String[] u : RENREN_USERS) {
                if (u[0].equals(id.trim())) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    String avatar = "https://api.renren.com/avatars/rr" + u[0] + ".png";
                    sb.append("{\"id\":").append(u[0]).append(",\"name\":").append(quote(u[1]))
                            .append(",\"avatar\":[{\"size\":\"TINY\",\"url\":").append(quote(avatar)).append("}]")
                            .append(",\"basicInformation\":{\"sex\":\"MALE\"");
                    if (!u[2].isEmpty()) {
                        sb.append(",\"birthday\":").append(quote(u[2]));
                    }
                    sb.append("}}");
                }
            }
        }
        return sb.append("]}").toString();
    }

    private static byte[] avatarPng;

    private static synchronized byte[] avatar() throws IOException {
        if (avatarPng == null) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    img.setRGB(x, y, 0x5cb8e6);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            avatarPng = out.toByteArray();
        }
        return avatarPng;
    }

    private void png(HttpExchange ex) throws IOException {
        send(ex, 200, "image/png", avatar());
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        int code = body.startsWith("{\"error\"") ? 400 : 200;
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static boolean isEmpty(String v) {
        return v == null || v.trim().isEmpty();
    }

    private static int intOr(String v, int dflt) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return dflt;
        }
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
