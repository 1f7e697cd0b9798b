// Stand-in for the app's user server and the account services around it (not reachable here): accounts, cloud sync, credits, skins, backgrounds and the update check, kept in memory.
package stubs.user;

import static stubs.LocalProxy.obj;
import static stubs.LocalProxy.readAll;
import static stubs.LocalProxy.send;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubs.LocalProxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Stand-in for the app's user server and the account-side services around it:
 * <ul>
 * <li>the user API (the host EcalendarLib.ab() names, system property ecalendar.userApiHost):
 * /verify_code (send a code: usr encrypted, type; check it: usr, key), /v2/register (x encrypted
 * {"1":account,"2":password,..}), /login (x {"1","2"}), /verify_code/login (phone, ticket),
 * /oauth_login (snstype, loginToken, loginName), /thirdlogin (login_token), /auth/userinfo (read,
 * or write with info_json), /auth/logout, /auth/ugc_stats, /auth/logintoken, /resetpwd_request
 * (phone: a code for /resetpwd; user_name: data.sec, the encoded link of /resetpwd_page, a form for
 * the new password), /resetpwd, /auth/bind/phone, /common/fileUpload (multipart "file") and
 * /media/..;</li>
 * <li>/v2/auth/sync/&lt;uid&gt;: a small working sync server. It keeps each user's items and note
 * groups, stamps every change with a new tx, acknowledges what a device uploads (with the uuid it
 * sent) and answers the changes with a tx in (stop_tx, start_tx) that other devices made, newest
 * first, 20 a page, in the envelope SyncFetcher parses:
 * {status, data{cats{full[]}, sync{left, synced[], error[]}}};</li>
 * <li>credits at http://client-lz.beta-host.example/lizhi/api: /checkin, /credit/task,
 * /credit/history;</li>
 * <li>widget skins at http://pc.service.example/peacock/api/v2/skinlist and /v2/download_record,
 * the skin zips at /peacock/skins/&lt;id&gt;.zip; app backgrounds at
 * http://promo.almanac.example/api/client (rtp=QueryThemes, XML), their icons and pictures, drawn
 * in each theme's colour, at /themes/&lt;id&gt;/icon.png and bg.jpg; the notebook's password by e-mail
 * at /api/find_pwd_email (rtp=ECSendMail, content: the password as the app keeps it, address);</li>
 * <li>the update check https://updates.example/api/ckver (XML status, vc, vn, vd, url, md5, f) and
 * the offered file at http://updates.example/files/..</li>
 * </ul>
 * Sign-in codes and mails are not sent anywhere: {@link #lastCode(String)}, {@link #lastMail(String)}
 * and the log show them.
 * <p>
 * Reaching it: every host through the HTTP proxy on {@link #proxyPort()}; CONNECT is tunnelled
 * to the HTTPS server, whose certificate user-stub.p12 (password changeit) names updates.example.
 * The user API also answers directly at {@link #url()} (-Decalendar.userApiHost).
 * {@link #useFromThisJvm()} sets the proxies and the trust.
 * {@code java stubs.user.UserServer [proxyPort]} runs it alone.
 */
public class UserServer implements Closeable {
    public static final String DIR_PROPERTY = "user.stub.dir";
    public static final String STORE_PASSWORD = "changeit";
    /** The app's transport cipher key (EcalendarLib: AES/CBC, key and IV from SHA-256). */
    private static final String APP_KEY = "cn.ralvitor.ecalendar";
    static final int PAGE = 20;

    private final File dir;
    private final LocalProxy proxy;

    private final Map<String, User> usersByUid = new ConcurrentHashMap<>();
    /** Account name (phone, e-mail, or snstype:loginName) to user. */
    private final Map<String, User> usersByAccount = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, User> loginTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** Address to the last password mailed there. */
    private final Map<String, String> mails = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final AtomicLong uidSeq = new AtomicLong(100000);
    private final AtomicLong idSeq = new AtomicLong(1);
    private final AtomicLong txSeq = new AtomicLong(System.currentTimeMillis());
    private final SecureRandom random = new SecureRandom();

    /** The offered update; the held skins and backgrounds. */
    private volatile Update update = new Update(200, "2.0.0", "新版本：同步更快，皮肤更多。", 0);
    private final List<Skin> skins = new ArrayList<>();
    private final List<String[]> themes = new ArrayList<>();

    static final class User {
        String uid, acctk, account, password = "", phone = "", email = "", nick = "", avatar = "", birth = "",
                address = "", snsType = "";
        int sex;
        int credits, streak;
        String lastCheckin = "";
        final List<Map<String, Object>> history = new ArrayList<>();
        /** Server id to item, in upload order. */
        final Map<String, Item> items = new LinkedHashMap<>();
        final Map<String, Cat> cats = new LinkedHashMap<>();
    }

    static final class Item {
        String id, type, catid = "", subCatid = "";
        Object content;
        long tx, createdTx;
        boolean deleted;
    }

    static final class Cat {
        String catid, catname = "", catimage = "", ctype = "NOTE";
    }

    static final class Update {
        final int versionCode;
        final String versionName, desc;
        final int force;
        final byte[] file;

        Update(int versionCode, String versionName, String desc, int force) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.desc = desc;
            this.force = force;
            this.file = ("ecalendar " + versionName + " (" + versionCode + ")\n").getBytes(StandardCharsets.UTF_8);
        }
    }

    static final class Skin {
        final String themeId, name, versionName;
        final int versionCode;
        int downloads;

        Skin(String themeId, String name, String versionName, int versionCode, int downloads) {
            this.themeId = themeId;
            this.name = name;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.downloads = downloads;
        }
    }

    public static File defaultDir() {
        return new File(System.getProperty(DIR_PROPERTY, "stubs/server/stubs/user"));
    }

    public static UserServer start() throws IOException {
        return new UserServer(defaultDir(), 0);
    }

    private static UserServer shared;

    /**
     * One server for the whole JVM, emptied: the app keeps the user API host it read first
     * (ApiUrls is built once), so tests in one run share the server and its port.
     */
    public static synchronized UserServer shared() throws IOException {
        if (shared == null || shared.proxy.isClosed()) {
            shared = start();
        }
        shared.reset();
        return shared;
    }

    /** Forgets every user, code, file and hit; the update and the skins are the first ones again. */
    public synchronized void reset() {
        usersByUid.clear();
        usersByAccount.clear();
        codes.clear();
        loginTokens.clear();
        media.clear();
        mails.clear();
        hits.clear();
        update = new Update(200, "2.0.0", "新版本：同步更快，皮肤更多。", 0);
        for (Skin s : skins) {
            s.downloads = s.themeId.equals("1001") ? 120 : 45;
        }
    }

    public UserServer(File dir, int proxyPort) throws IOException {
        this.dir = dir;
        skins.add(new Skin("1001", "清新蓝", "1.0", 1, 120));
        skins.add(new Skin("1002", "夜空", "1.2", 3, 45));
        themes.add(new String[]{"31", "春日", "1.2M", "9ccc65"});
        themes.add(new String[]{"32", "海边", "0.9M", "4fc3f7"});
        proxy = new LocalProxy("user-stub", proxyPort, keyStore(), STORE_PASSWORD, this::handle);
    }

    /** The user API host, for ecalendar.userApiHost. */
    public String url() {
        return "http://127.0.0.1:" + proxy.httpPort();
    }

    public int proxyPort() {
        return proxy.port();
    }

    public File keyStore() {
        return new File(dir, "user-stub.p12");
    }

    /**
     * Points the app at this server: the HTTP and HTTPS proxies, and a trust store holding this
     * server's certificate next to those of the trust store already set (so a test can use this
     * stand-in beside another). The user API is then reached through the proxy under the host
     * EcalendarLib names by default; ecalendar.userApiHost is left alone, as the app reads it once
     * per run (ApiUrls) and other stand-ins answer the same host in their tests. Call this before
     * the app builds its HTTP client.
     */
    public UserServer useFromThisJvm() throws IOException {
        proxy.useFromThisJvm();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            String current = System.getProperty("javax.net.ssl.trustStore");
            if (current != null && new File(current).isFile()) {
                String pass = System.getProperty("javax.net.ssl.trustStorePassword", "");
                KeyStore old = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
                try (InputStream in = new FileInputStream(current)) {
                    old.load(in, pass.toCharArray());
                }
                for (Enumeration<String> e = old.aliases(); e.hasMoreElements(); ) {
                    String alias = e.nextElement();
                    Certificate c = old.getCertificate(alias);
                    if (c != null) {
                        trust.setCertificateEntry(alias, c);
                    }
                }
            }
            KeyStore mine = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                mine.load(in, STORE_PASSWORD.toCharArray());
            }
            for (Enumeration<String> e = mine.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                trust.setCertificateEntry(alias, mine.getCertificate(alias));
            }
            File out = File.createTempFile("user-stub-trust", ".p12");
            out.deleteOnExit();
            try (OutputStream o = new FileOutputStream(out)) {
                trust.store(o, STORE_PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", out.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return this;
    }

    // ---------------------------------------------------------------- what tests may look at

    /** The last sign-in code made for this phone, or null. */
    public String lastCode(String phone) {
        return codes.get(phone);
    }

    /** The last password mailed to this address, or null. */
    public String lastMail(String address) {
        return mails.get(address);
    }

    /** The uid of the account (phone, e-mail or snstype:loginName), or null. */
    public String uidOf(String account) {
        User u = usersByAccount.get(account);
        return u == null ? null : u.uid;
    }

    /** The live (not deleted) item contents of a user. */
    public synchronized List<Map<String, Object>> items(String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        User u = usersByUid.get(uid);
        if (u != null) {
            for (Item it : u.items.values()) {
                if (!it.deleted) {
                    out.add(obj("id", it.id, "type", it.type, "catid", it.catid, "content", it.content, "tx", it.tx));
                }
            }
        }
        return out;
    }

    public synchronized int credits(String uid) {
        User u = usersByUid.get(uid);
        return u == null ? 0 : u.credits;
    }

    /** Offers this version from now on. */
    public void offerUpdate(int versionCode, String versionName, String desc, boolean force) {
        update = new Update(versionCode, versionName, desc, force ? 1 : 0);
    }

    public byte[] updateFile() {
        return update.file;
    }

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
        UserServer server = new UserServer(defaultDir(), port);
        System.out.println("user stand-in: proxy 127.0.0.1:" + server.proxyPort() + " (every host), user API also at "
                + server.url() + " (-Decalendar.userApiHost), certificate " + server.keyStore());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new HashMap<>();
            p.putAll(LocalProxy.form(uri.getRawQuery()));
            if (contentType != null && contentType.startsWith("multipart/")) {
                Object[] file = multipartFile(contentType, body);
                if (file != null) {
                    p.put("__filename", (String) file[0]);
                    p.put("__filebytes", Base64.getEncoder().encodeToString((byte[]) file[1]));
                }
            } else {
                p.putAll(LocalProxy.form(new String(body, StandardCharsets.UTF_8)));
            }
            route(ex, path, p);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        // services on their own hosts (reached through the proxy)
        if (path.endsWith("/checkin")) {
            json(ex, checkin(p));
        } else if (path.endsWith("/credit/task")) {
            json(ex, creditTasks(p));
        } else if (path.endsWith("/credit/history")) {
            json(ex, creditHistory(p));
        } else if (path.endsWith("/v2/skinlist")) {
            json(ex, skinList(p));
        } else if (path.endsWith("/v2/download_record")) {
            // Answers ok without reading any parameter. A skin's download count grows only when
            // its zip is fetched through skinZip.
            json(ex, obj("status", 1000, "desc", "ok"));
        } else if (path.startsWith("/peacock/skins/")) {
            byte[] zip = skinZip(path.substring("/peacock/skins/".length()).replace(".zip", ""));
            if (zip == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/zip", zip);
            }
        } else if (path.equals("/api/client")) {
            xml(ex, "QueryThemes".equals(p.get("rtp")) ? themes(p) : "<result><status>1000</status></result>");
        } else if (path.startsWith("/themes/")) {
            byte[] image = themeImage(path.substring("/themes/".length()));
            send(ex, image == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg",
                    image == null ? new byte[0] : image);
        } else if (path.equals("/api/find_pwd_email")) {
            xml(ex, "<result><status>" + mailPassword(p) + "</status></result>");
        } else if (path.equals("/api/ckver")) {
            xml(ex, updateXml());
        } else if (path.startsWith("/files/")) {
            // Any path under /files/ gets the current update's one-line text, whatever file name
            // is asked for. The md5 in updateXml is computed over these same bytes, so the app's
            // checksum check on the download matches.
            send(ex, 200, "application/vnd.android.package-archive", update.file);
        } else {
            userApi(ex, path.startsWith("/api/") ? path.substring(4) : path, p);
        }
    }

    private void userApi(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Map<String, Object> reply;
        if (path.equals("/verify_code")) {
            reply = verifyCode(p);
        } else if (path.equals("/verify_code/login")) {
            reply = codeLogin(p);
        } else if (path.equals("/v2/register")) {
            reply = register(p);
        } else if (path.equals("/login")) {
            reply = passwordLogin(p);
        } else if (path.equals("/oauth_login")) {
            reply = oauthLogin(p);
        } else if (path.equals("/thirdlogin")) {
            // Tokens made by /auth/logintoken are not removed on use, so one token signs in any
            // number of times until reset clears loginTokens.
            User u = loginTokens.get(p.getOrDefault("login_token", ""));
            reply = u == null ? status(1005, "bad token") : loggedIn(u);
        } else if (path.equals("/auth/userinfo")) {
            reply = userInfo(p);
        } else if (path.equals("/auth/logout")) {
            // Checks neither uid nor acctk and drops nothing, so the acctk that was used stays
            // valid after logout.
            reply = status(1000, "ok");
        } else if (path.equals("/auth/ugc_stats")) {
            reply = ugcStats(p);
        } else if (path.equals("/auth/logintoken")) {
            reply = loginToken(p);
        } else if (path.equals("/resetpwd_request")) {
            reply = resetRequest(ex, p);
        } else if (path.equals("/resetpwd")) {
            reply = resetPassword(p);
        } else if (path.equals("/auth/bind/phone")) {
            reply = bindPhone(p);
        } else if (path.startsWith("/v2/auth/sync/")) {
            reply = sync(path.substring("/v2/auth/sync/".length()), p);
        } else if (path.equals("/common/fileUpload")) {
            reply = upload(ex, p);
        } else if (path.equals("/resetpwd_page")) {
            send(ex, 200, "text/html; charset=utf-8", resetPage(p).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/media/")) {
            byte[] b = media.get(path.substring("/media/".length()));
            send(ex, b == null ? 404 : 200, "application/octet-stream", b == null ? new byte[0] : b);
            return;
        } else {
            System.out.println("user stand-in: nothing at " + ex.getRequestHeaders().getFirst("Host") + path);
            send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        json(ex, reply);
    }

    // ---------------------------------------------------------------- accounts

    static Map<String, Object> status(int status, String desc) {
        return obj("status", String.valueOf(status), "desc", desc);
    }

    private synchronized User createUser(String account, String password) {
        User u = new User();
        u.uid = String.valueOf(uidSeq.incrementAndGet());
        u.acctk = newToken();
        u.account = account;
        u.password = password == null ? "" : password;
        if (account.matches("1[0-9]{10}")) {
            u.phone = account;
        } else if (account.contains("@")) {
            u.email = account;
        }
        u.nick = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        usersByUid.put(u.uid, u);
        usersByAccount.put(account, u);
        return u;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** The login reply: status 1000 with the profile fields UserAccountBean reads. */
    private Map<String, Object> loggedIn(User u) {
        Map<String, Object> data = obj("uid", u.uid, "acctk", u.acctk,
                "is_ssy_binding", u.phone.isEmpty() ? "0" : "1",
                "mobile_phone", u.phone, "email", u.email, "nk_name", u.nick, "sex", u.sex, "avatar", u.avatar,
                "birth", u.birth, "addr", u.address, "email_verified", 0,
                "mobile_phone_verified", u.phone.isEmpty() ? 0 : 1, "is_normal", u.snsType.isEmpty() ? 1 : 0);
        Map<String, Object> r = status(1000, "ok");
        r.put("data", data);
        return r;
    }

    /** The user a request names by uid and acctk, or null when they do not match. */
    private User authed(String uid, String acctk) {
        User u = uid == null ? null : usersByUid.get(uid);
        return u != null && u.acctk.equals(acctk) ? u : null;
    }

    private Map<String, Object> verifyCode(Map<String, String> p) {
        String phone = plainOrDecrypted(p.getOrDefault("usr", ""));
        if (!phone.matches("1[0-9]{10}")) {
            return status(1002, "bad phone");
        }
        if (p.containsKey("key")) {
            // checking a code the user typed
            String code = codes.get(phone);
            return code != null && code.equals(p.get("key")) ? status(1000, "ok") : status(1005, "wrong code");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("user stand-in: code for " + phone + " is " + code);
        return status(1000, "sent");
    }

    private synchronized Map<String, Object> codeLogin(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        String code = codes.get(phone);
        if (code == null || !code.equals(p.get("ticket"))) {
            return status(1005, "wrong code");
        }
        codes.remove(phone);
        User u = usersByAccount.get(phone);
        if (u == null) {
            u = createUser(phone, "");
        }
        return loggedIn(u);
    }

    private synchronized Map<String, Object> register(Map<String, String> p) {
        Map<String, Object> x = decryptX(p.get("x"));
        if (x == null) {
            return status(1002, "bad request");
        }
        String account = String.valueOf(x.get("1"));
        String password = String.valueOf(x.get("2"));
        if (account.isEmpty() || password.isEmpty()) {
            return status(1002, "bad request");
        }
        if (usersByAccount.containsKey(account)) {
            return status(1005, "registered");
        }
        return loggedIn(createUser(account, password));
    }

    private synchronized Map<String, Object> passwordLogin(Map<String, String> p) {
        Map<String, Object> x = decryptX(p.get("x"));
        if (x == null) {
            return status(1002, "bad request");
        }
        User u = usersByAccount.get(String.valueOf(x.get("1")));
        if (u == null || u.password.isEmpty() || !u.password.equals(String.valueOf(x.get("2")))) {
            return status(1005, "wrong account or password");
        }
        return loggedIn(u);
    }

    private synchronized Map<String, Object> oauthLogin(Map<String, String> p) {
        String sns = p.getOrDefault("snstype", "");
        String name = p.getOrDefault("loginName", "");
        // The loginToken only has to be non-empty; it is not checked against anything, so any
        // value signs in as snstype:loginName.
        if (sns.isEmpty() || name.isEmpty() || p.getOrDefault("loginToken", "").isEmpty()) {
            return status(1002, "bad request");
        }
        String account = sns + ":" + name;
        User u = usersByAccount.get(account);
        if (u == null) {
            u = createUser(account, "");
            u.snsType = sns;
            u.nick = name;
        }
        return loggedIn(u);
    }

    private synchronized Map<String, Object> userInfo(Map<String, String> p) {
        User u = authed(p.get("uid"), p.get("acctk"));
        if (u == null) {
            return status(1004, "relogin");
        }
        String info = p.get("info_json");
        if (info != null && !info.isEmpty()) {
            Map<String, Object> m = GSON.fromJson(info, Map.class);
            // UserAccountBean.beanToString: only the fields that changed
            if (m.containsKey("nk_name")) u.nick = str(m.get("nk_name"));
            if (m.containsKey("sex")) u.sex = (int) parseLong(str(m.get("sex")), u.sex);
            if (m.containsKey("birth")) u.birth = str(m.get("birth"));
            if (m.containsKey("addr")) u.address = str(m.get("addr"));
            if (m.containsKey("avatar")) u.avatar = str(m.get("avatar"));
            if (m.containsKey("email")) u.email = str(m.get("email"));
            return status(1000, "ok");
        }
        return loggedIn(u);
    }

    private synchronized Map<String, Object> ugcStats(Map<String, String> p) {
        User u = authed(p.get("uid"), p.get("acctk"));
        if (u == null) {
            return status(1004, "relogin");
        }
        Map<String, Object> counts = obj("NOTE", 0L, "FESTIVAL", 0L, "EVENT", 0L, "ALERT", 0L, "TODO", 0L, "REC", 0L);
        for (Item it : u.items.values()) {
            if (!it.deleted && counts.containsKey(it.type)) {
                counts.put(it.type, (Long) counts.get(it.type) + 1);
            }
        }
        Map<String, Object> r = status(1000, "ok");
        r.put("data", counts);
        return r;
    }

    private synchronized Map<String, Object> loginToken(Map<String, String> p) {
        User u = authed(p.get("uid"), p.get("acctk"));
        if (u == null) {
            return status(1004, "relogin");
        }
        String token = newToken();
        loginTokens.put(token, u);
        Map<String, Object> r = status(1000, "ok");
        r.put("data", obj("loginToken", token));
        return r;
    }

    /**
     * A phone gets a code for /resetpwd, a user name the link of /resetpwd_page; failures carry the
     * descs GetBackPswWithEmailActivity tells apart.
     */
    private Map<String, Object> resetRequest(HttpExchange ex, Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        User u = usersByAccount.get(phone.isEmpty() ? p.getOrDefault("user_name", "") : phone);
        if (u == null) {
            return status(1005, phone.isEmpty() ? "no-user" : "none-bind");
        }
        Map<String, Object> r = status(1000, "OK");
        if (!phone.isEmpty()) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(u.phone, code);
            System.out.println("user stand-in: reset code for " + u.phone + " is " + code);
        } else {
            String key = newToken();
            codes.put(u.account, key);
            String host = ex.getRequestHeaders().getFirst("Host");
            String link = "http://" + (host == null ? "127.0.0.1" : host) + "/resetpwd_page?usr="
                    + Base64.getUrlEncoder().encodeToString(u.account.getBytes(StandardCharsets.UTF_8)) + "&key=" + key;
            // GetBackPswWithEmailActivity.decodeSecret: each char lowered by 17, then Base64
            char[] sec = Base64.getEncoder().encodeToString(link.getBytes(StandardCharsets.UTF_8)).toCharArray();
            for (int k = 0; k < sec.length; k++) {
                sec[k] += 17;
            }
            r.put("data", obj("sec", new String(sec)));
        }
        return r;
    }

    /** The page of a reset link: a form for the new password, which the form's post then sets. */
    private synchronized String resetPage(Map<String, String> p) {
        String account = new String(Base64.getUrlDecoder().decode(p.getOrDefault("usr", "")), StandardCharsets.UTF_8);
        User u = usersByAccount.get(account);
        if (u == null || !p.getOrDefault("key", "").equals(codes.get(account))) {
            return "<p>链接已失效</p>";
        }
        String pwd = p.getOrDefault("pwd", "");
        if (pwd.isEmpty()) {
            return "<form method=\"post\"><input type=\"password\" name=\"pwd\"><input type=\"submit\" value=\"确定\"></form>";
        }
        u.password = pwd;
        codes.remove(account);
        return "<p>密码已修改</p>";
    }

    private synchronized Map<String, Object> resetPassword(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        User u = usersByAccount.get(phone);
        String code = codes.get(phone);
        if (u == null || code == null || !code.equals(p.get("key"))) {
            return status(1005, "wrong code");
        }
        String pwd = decrypt(p.getOrDefault("pwd", ""));
        if (pwd == null || pwd.isEmpty()) {
            return status(1002, "bad password");
        }
        u.password = pwd;
        codes.remove(phone);
        return status(1000, "ok");
    }

    private synchronized Map<String, Object> bindPhone(Map<String, String> p) {
        User u = authed(p.get("uid"), p.get("acctk"));
        if (u == null) {
            return status(1004, "relogin");
        }
        String phone = plainOrDecrypted(p.getOrDefault("phone", ""));
        String code = codes.get(phone);
        if (p.containsKey("key") && (code == null || !code.equals(p.get("key")))) {
            return status(1005, "wrong code");
        }
        if (usersByAccount.containsKey(phone) && usersByAccount.get(phone) != u) {
            return status(1002, "phone taken");
        }
        u.phone = phone;
        usersByAccount.put(phone, u);
        String pwd = p.get("pwd");
        if (pwd != null && !pwd.isEmpty()) {
            String plain = decrypt(pwd);
            u.password = plain == null || plain.isEmpty() ? pwd : plain;
        }
        return loggedIn(u);
    }

    private Map<String, Object> upload(HttpExchange ex, Map<String, String> p) {
        String bytes = p.get("__filebytes");
        if (bytes == null) {
            return status(1002, "no file");
        }
        String id = "m" + idSeq.incrementAndGet();
        String name = p.getOrDefault("__filename", "file");
        media.put(id + "/" + name, Base64.getDecoder().decode(bytes));
        String host = ex.getRequestHeaders().getFirst("Host");
        Map<String, Object> r = status(1000, "ok");
        r.put("url", "http://" + (host == null ? "127.0.0.1" : host) + "/media/" + id + "/" + name);
        r.put("media_id", id);
        return r;
    }

    // ---------------------------------------------------------------- sync

    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> sync(String pathUid, Map<String, String> p) {
        User u = authed(pathUid, p.get("acctk"));
        if (u == null || !pathUid.equals(p.get("uid"))) {
            return status(1004, "token expired");
        }
        boolean full = "1".equals(p.get("full"));
        long stopTx = parseLong(p.get("stop_tx"), 0);
        long startTx = parseLong(p.get("start_tx"), Long.MAX_VALUE);
        Map<String, String> newCats = new HashMap<>();
        String category = p.getOrDefault("category", "");
        if (!category.isEmpty()) {
            for (Object o : GSON.fromJson(category, List.class)) {
                Map<String, Object> c = (Map<String, Object>) o;
                String action = str(c.get("action"));
                if ("A".equals(action)) {
                    Cat cat = new Cat();
                    cat.catid = "c" + idSeq.incrementAndGet();
                    cat.catname = str(c.get("catname"));
                    cat.catimage = str(c.get("catimage"));
                    cat.ctype = str(c.get("ctype"));
                    u.cats.put(cat.catid, cat);
                    newCats.put(cat.catid, str(c.get("uuid")));
                } else if ("E".equals(action) && u.cats.containsKey(str(c.get("catid")))) {
                    Cat cat = u.cats.get(str(c.get("catid")));
                    cat.catname = str(c.get("catname"));
                    cat.catimage = str(c.get("catimage"));
                } else if ("D".equals(action)) {
                    u.cats.remove(str(c.get("catid")));
                }
            }
        }
        List<Object> synced = new ArrayList<>();
        List<Object> errors = new ArrayList<>();
        java.util.Set<String> acked = new java.util.HashSet<>();
        String data = p.getOrDefault("data", "");
        if (!data.isEmpty()) {
            for (Object o : GSON.fromJson(data, List.class)) {
                Map<String, Object> d = (Map<String, Object>) o;
                String action = str(d.get("action"));
                String type = str(d.get("contentType"));
                Item it;
                if ("A".equals(action)) {
                    it = new Item();
                    it.id = "s" + idSeq.incrementAndGet();
                    it.type = type;
                    it.createdTx = it.tx = txSeq.incrementAndGet();
                    u.items.put(it.id, it);
                } else {
                    it = u.items.get(str(d.get("contentId")));
                    if (it == null || it.deleted) {
                        // 40: the server has no such item (any more)
                        errors.add(obj("id", str(d.get("contentId")), "act", action, "type", type, "errorcode", "40"));
                        continue;
                    }
                    it.tx = txSeq.incrementAndGet();
                }
                if ("D".equals(action)) {
                    it.deleted = true;
                    it.content = null;
                } else {
                    it.content = d.get("content");
                    it.catid = str(d.get("catid"));
                    it.subCatid = str(d.get("sub_catid"));
                }
                acked.add(it.id);
                Map<String, Object> ack = entry(it, action);
                if ("A".equals(action)) {
                    ack.put("uuid", str(d.get("uuid")));
                }
                synced.add(ack);
            }
        }
        // what changed since the device's last sync, newest first, one page
        List<Item> changed = new ArrayList<>();
        for (Item it : u.items.values()) {
            if (it.tx > stopTx && it.tx < startTx && !acked.contains(it.id)) {
                changed.add(it);
            }
        }
        Collections.sort(changed, (a, b) -> Long.compare(b.tx, a.tx));
        int n = Math.min(PAGE, changed.size());
        for (int k = 0; k < n; k++) {
            Item it = changed.get(k);
            synced.add(entry(it, it.deleted ? "D" : (it.createdTx > stopTx ? "A" : "E")));
        }
        Map<String, Object> sync = obj("left", (long) (changed.size() - n), "synced", synced, "error", errors);
        Map<String, Object> body = obj("sync", sync);
        if (full) {
            List<Object> cats = new ArrayList<>();
            for (Cat c : u.cats.values()) {
                Map<String, Object> m = obj("catid", c.catid, "catname", c.catname, "catimage", c.catimage, "ctype", c.ctype);
                if (newCats.containsKey(c.catid)) {
                    m.put("uuid", newCats.get(c.catid));
                }
                cats.add(m);
            }
            body.put("cats", obj("full", cats));
        }
        Map<String, Object> r = status(1000, "ok");
        r.put("data", body);
        return r;
    }

    private static Map<String, Object> entry(Item it, String act) {
        Map<String, Object> m = obj("id", it.id, "tx", String.valueOf(it.tx), "act", act, "type", it.type,
                "catid", it.catid, "actTime", String.valueOf(it.tx));
        if (!"D".equals(act) && it.content != null) {
            m.put("content", it.content);
        }
        return m;
    }

    // ---------------------------------------------------------------- credits

    private static final String[][] TASKS = {
            // rule_key, rule_name, credits (0: the check-in's own), award_limit
            {"checkin", "每日签到", "0", "1"},
            {"share", "分享内容", "5", "3"},
            {"note", "记录一条记事", "2", "5"}};

    private User creditUser(Map<String, String> p) {
        User u = usersByUid.get(p.getOrDefault("uid", ""));
        if (u == null) {
            return null;
        }
        try {
            String token = new String(Base64.getDecoder().decode(p.getOrDefault("auth_token", "")), StandardCharsets.UTF_8);
            return u.acctk.equals(str(GSON.fromJson(token, Map.class).get("acctk"))) ? u : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String yesterday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
    }

    /** Credits a check-in gives on day n of a streak: 5, 6, .. up to 10. */
    static int checkinCredits(int day) {
        return Math.min(5 + Math.max(day, 1) - 1, 10);
    }

    private synchronized Map<String, Object> checkin(Map<String, String> p) {
        User u = creditUser(p);
        if (u == null) {
            return status(1004, "relogin");
        }
        boolean already = today().equals(u.lastCheckin);
        int got = 0;
        if (!already) {
            u.streak = yesterday().equals(u.lastCheckin) ? u.streak + 1 : 1;
            u.lastCheckin = today();
            got = checkinCredits(u.streak);
            u.credits += got;
            // Check-ins are the only entries history ever gets. The count for "share" and "note"
            // in creditTasks therefore stays 0, and creditHistory lists only check-ins.
            u.history.add(obj("uid", u.uid, "rule_key", "checkin", "rule_name", "每日签到", "credits", (long) got,
                    "create_time", System.currentTimeMillis()));
        }
        Map<String, Object> r = already ? status(1003, "checked in today") : status(1000, "ok");
        r.put("data", obj("continuousCheckinTimes", (long) u.streak, "credits", (long) u.credits,
                "checkin_credits_this_time", (long) got, "checkin_credits_next_time", (long) checkinCredits(u.streak + 1)));
        return r;
    }

    private synchronized Map<String, Object> creditTasks(Map<String, String> p) {
        User u = creditUser(p);
        if (u == null) {
            return status(1004, "relogin");
        }
        List<Object> table = new ArrayList<>();
        for (String[] t : TASKS) {
            long count = 0;
            for (Map<String, Object> h : u.history) {
                if (t[0].equals(h.get("rule_key"))
                        && today().equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date((Long) h.get("create_time"))))) {
                    count++;
                }
            }
            long credits = "0".equals(t[2]) ? checkinCredits(today().equals(u.lastCheckin) ? u.streak : u.streak + 1) : Long.parseLong(t[2]);
            table.add(obj("count", count, "rule_key", t[0], "rule_name", t[1], "credits", credits,
                    "award_limit", Long.parseLong(t[3])));
        }
        Map<String, Object> r = status(1000, "ok");
        r.put("data", obj("today", today(), "table", table));
        return r;
    }

    private synchronized Map<String, Object> creditHistory(Map<String, String> p) {
        User u = creditUser(p);
        if (u == null) {
            return status(1004, "relogin");
        }
        long before = parseLong(p.get("timestamp"), 0);
        List<Object> page = new ArrayList<>();
        for (int k = u.history.size() - 1; k >= 0 && page.size() < PAGE; k--) {
            Map<String, Object> h = u.history.get(k);
            if (before == 0 || (Long) h.get("create_time") < before) {
                page.add(h);
            }
        }
        Map<String, Object> r = status(1000, "ok");
        r.put("data", page);
        return r;
    }

    // ---------------------------------------------------------------- skins, themes, update

    private synchronized Map<String, Object> skinList(Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        int page = (int) parseLong(p.get("page"), 1);
        if (page <= 1) {
            for (Skin s : skins) {
                data.add(obj("theme_id", s.themeId, "re_id", "r" + s.themeId, "name", s.name,
                        "vercode_name", s.versionName, "vercode", (long) s.versionCode,
                        "url", "http://pc.service.example/peacock/skins/" + s.themeId + ".zip",
                        "downloadnum", (long) s.downloads,
                        "icon", Collections.singletonList("http://pc.service.example/peacock/skins/" + s.themeId + "/logo.png")));
            }
        }
        // Only the page parameter is read. Page 1 or lower lists every skin, any later page is
        // empty, and total is always 1.
        return obj("status", 1000L, "page", (long) page, "total", 1L, "data", data);
    }

    /** A skin folder as a zip: widgetSettings.xml naming the skin, its version and one layout, and a logo. */
    byte[] skinZip(String themeId) throws IOException {
        Skin skin = null;
        for (Skin s : skins) {
            if (s.themeId.equals(themeId)) {
                skin = s;
            }
        }
        if (skin == null) {
            return null;
        }
        skin.downloads++;
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<widget>\n"
                + "<information name=\"" + skin.name + "\" author=\"stand-in\" description=\"" + skin.name
                + "\" version=\"" + skin.versionName + "\" versionCode=\"" + skin.versionCode + "\"/>\n"
                + "<widget_setting resolution=\"480*800\" widget_type=\"4x2\">\n"
                + "<picture key=\"eBg\" x=\"0\" y=\"0\" width=\"480\" height=\"200\" path=\"widget_4x2_bkg.png\"/>\n"
                + "<text key=\"$eCity\" x=\"20\" y=\"20\" size=\"24\" color=\"FFFFFF\" align=\"left\"/>\n"
                + "</widget_setting>\n</widget>\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("widgetSettings.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("logo.png"));
            zip.write(PNG);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("widget_4x2_bkg.png"));
            zip.write(PNG);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private synchronized String themes(Map<String, String> p) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><result><status>1000</status>");
        // The query is ignored: the answer is always page 1 of 1 with every held theme, and each
        // download count is fixed at 100 plus the theme id.
        b.append("<page>1</page><total>1</total><themes>");
        for (String[] t : themes) {
            b.append("<theme><themid>").append(t[0]).append("</themid><icon>http://promo.almanac.example/themes/")
                    .append(t[0]).append("/icon.png</icon><title>").append(t[1])
                    .append("</title><background>http://promo.almanac.example/themes/").append(t[0])
                    .append("/bg.jpg</background><download>").append(100 + Integer.parseInt(t[0]))
                    .append("</download><size>").append(t[2]).append("</size></theme>");
        }
        return b.append("</themes></result>").toString();
    }

    /** A theme's icon (&lt;id&gt;/icon.png) or picture (&lt;id&gt;/bg.jpg) in its colour, or null. */
    byte[] themeImage(String name) throws IOException {
        for (String[] t : themes) {
            boolean icon = name.equals(t[0] + "/icon.png");
            if (icon || name.equals(t[0] + "/bg.jpg")) {
                BufferedImage image = new BufferedImage(icon ? 48 : 240, icon ? 48 : 400, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt(t[3], 16)));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, icon ? "png" : "jpg", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    /** The notebook's password (content, kept encrypted with mode 0) mailed to address: 1000, else 1002. */
    private int mailPassword(Map<String, String> p) {
        String address = p.getOrDefault("address", "");
        String password = decrypt(p.getOrDefault("content", ""), 0);
        if (!"ECSendMail".equals(p.get("rtp")) || !address.contains("@") || password == null || password.isEmpty()) {
            return 1002;
        }
        mails.put(address, password);
        System.out.println("user stand-in: password mailed to " + address);
        return 1000;
    }

    private String updateXml() {
        Update u = update;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><status>1000</status><vc>" + u.versionCode + "</vc><vn>"
                + u.versionName + "</vn><vd>" + u.desc + "</vd><url>http://updates.example/files/ecalendar-"
                + u.versionName + ".apk</url><md5>" + md5Hex(u.file) + "</md5><f>" + u.force + "</f></result>";
    }

    static String md5Hex(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- the app's transport cipher

    private static Cipher cipher(int opMode, int mode) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((APP_KEY + "#" + mode).getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        System.arraycopy(digest, 16, iv, 0, 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(opMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /** Text the app encrypted for the server (mode 1), or null. */
    static String decrypt(String text) {
        return decrypt(text, 1);
    }

    /** Text the app encrypted with this mode (0: passwords it keeps), or null. */
    static String decrypt(String text, int mode) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, mode).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Encrypts as the app does (mode 1); for tests that talk to the server directly. */
    public static String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, 1).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String plainOrDecrypted(String s) {
        String d = decrypt(s);
        return d == null || d.isEmpty() ? s : d;
    }

    private static Map<String, Object> decryptX(String x) {
        if (x == null || x.isEmpty()) {
            return null;
        }
        String text = decrypt(x);
        try {
            return text == null ? null : GSON.fromJson(text, Map.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** Numbers read as Long or Double, so item contents go back out as they came. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static long parseLong(String s, long dflt) {
        try {
            return s == null || s.isEmpty() ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** {file name, bytes} of the first part with a filename, or null. */
    private static Object[] multipartFile(String contentType, byte[] body) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = 0;
        while ((at = text.indexOf(boundary, at)) >= 0) {
            int headEnd = text.indexOf("\r\n\r\n", at);
            if (headEnd < 0) {
                return null;
            }
            String head = text.substring(at, headEnd);
            int next = text.indexOf("\r\n" + boundary, headEnd + 4);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0 && next > 0) {
                String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                return new Object[]{new File(name).getName(), data};
            }
            at = headEnd;
        }
        return null;
    }

    private static void json(HttpExchange ex, Map<String, Object> reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

}
