// Stand-in for the community server (not reachable here): keeps posts, comments, messages and pictures in memory and answers the community and sharing calls.
package stubs.life;

import static stubs.LocalProxy.obj;
import static stubs.LocalProxy.readAll;
import static stubs.LocalProxy.send;

import stubs.LocalProxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Stand-in for the community server ({@code ApiUrls.lizhiApiHost}, paths under /lizhi/api) and
 * the two calls of the user API host the community and sharing make (/auth/share_request,
 * /common/fileUpload). It keeps posts, comments, likes, treads, reports, messages, feedback and
 * uploaded pictures in memory and answers in the envelope the app parses:
 * {status:1000, desc, page, total (pages), data}. The caller is the request's {@code uid}
 * parameter; writes without one answer status 1004.
 * <ul>
 * <li>/zhwnl/hot, /zhwnl/nearby (lat, lon), /post/group (forum_id), /post/mylist: pages of 10 posts;</li>
 * <li>/post/detail (post_id; 4010 when gone), /post/posting, /post/delete (owner only),
 * /post/praise|praisecancel|tread|treadcancel, /report/illegal/post|comments (1005 when already reported);</li>
 * <li>/comments/list (post_id, page), /comments/reply (post_id, comment_id, content),
 * /comments/delete, /comments/praise|praisecancel (comments_id), /comments/mylist (the caller's comments);</li>
 * <li>/msg/list (timestamp: older than it, or the newest), /msg/delete (del_type 1 one msg_id, 2 all);</li>
 * <li>/feedback/publish, /feedback/list (the caller's feedback, which are posts kept out of the feeds);</li>
 * <li>/stats/share (post_id, which the app takes from the end of a post's share_link: counts a
 * share), /auth/share_request (content_id: {data{link}});</li>
 * <li>/common/fileUpload (multipart "file": {status, url, width, height, data{url}}); a GET of the
 * returned URL gives the picture back.</li>
 * </ul>
 * A comment on someone else's post leaves that user a message of type 1, a reply to someone
 * else's comment one of type 6, a like one of type 2.
 * <p>
 * The app's hosts are plain http, so the JVM reaches this server as its HTTP proxy:
 * {@link #useFromThisJvm()} sets http.proxyHost/http.proxyPort. {@code java stubs.life.LifeServer [port]}
 * runs it alone and prints the port.
 */
public class LifeServer implements Closeable {
    static final String API = "/lizhi/api";
    static final int PAGE_SIZE = 10;
    public static final String SHARE_HOST = "http://share.life.example";
    public static final String IMAGE_HOST = "http://img.life.example";

    static class Post {
        int id;
        String uid;
        String type = "PHOTO";
        String content = "";
        String coverUrl = "";
        int coverWidth, coverHeight;
        List<String> images = new ArrayList<>();
        String lat = "", lon = "", cityKey = "", address = "";
        long createTime;
        boolean feedback;
        int forumId;
        final Set<String> likes = new HashSet<>();
        final Set<String> treads = new HashSet<>();
        final Set<String> reporters = new HashSet<>();
        int shares;
    }

    static class Comment {
        int id, postId, replyTo;
        String uid, content;
        long createTime;
        final Set<String> praises = new HashSet<>();
        final Set<String> reporters = new HashSet<>();
    }

    static class Message {
        long id;
        String toUid, fromUid;
        int type, postId, commentId, toCommentId;
        String comment = "", toComment = "", toCommentNick = "", toCommentUid = "";
        long createTime;
        int status = 1;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "life-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private int nextPostId = 1001;
    private int nextCommentId = 5001;
    private long nextMessageId = 9001;
    private int nextPictureId = 1;
    private long lastTime;

    public static LifeServer start() throws IOException {
        return new LifeServer(0);
    }

    public LifeServer(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points this JVM's HTTP proxy (all the app's hosts are plain http) at this server. */
    public LifeServer useFromThisJvm() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    /** How many requests reached this path (e.g. "/lizhi/api/post/posting"). */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** The ids of the posts kept (feedback excluded when feedback is false), oldest first. */
    public synchronized List<Integer> postIds(boolean feedback) {
        List<Integer> ids = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.feedback == feedback) {
                ids.add(post.id);
            }
        }
        return ids;
    }

    /** A post as /post/detail answers it for uid, or null once it is gone. */
    public synchronized String post(int id, String uid) {
        Post post = posts.get(id);
        return post == null ? null : GSON.toJson(postJson(post, uid, ""));
    }

    /** The texts of a post's comments, oldest first. */
    public synchronized List<String> comments(int postId) {
        List<String> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId == postId) {
                out.add(c.content);
            }
        }
        return out;
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        LifeServer server = new LifeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("life stand-in: http proxy 127.0.0.1:" + server.port());
    }

    // ---------------------------------------------------------------- request plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/u/")) {
                byte[] img;
                synchronized (this) {
                    img = pictures.get(path);
                }
                if (img == null || !"GET".equals(ex.getRequestMethod())) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", img);
                }
                return;
            }
            String answer;
            if (path.endsWith("/common/fileUpload")) {
                answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                Map<String, String> p = params(ex.getRequestURI().getRawQuery(), body,
                        ex.getRequestHeaders().getFirst("Content-Type"));
                answer = route(path, p);
            }
            if (answer == null) {
                send(ex, 404, "application/json", status(404, "no such endpoint").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", status(500, String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> params(String rawQuery, byte[] body, String contentType) {
        Map<String, String> p = new HashMap<>();
        p.putAll(LocalProxy.form(rawQuery));
        if (body.length > 0 && (contentType == null || contentType.contains("x-www-form-urlencoded"))) {
            p.putAll(LocalProxy.form(new String(body, StandardCharsets.UTF_8)));
        }
        return p;
    }

    private String route(String path, Map<String, String> p) {
        String op = path.startsWith(API) ? path.substring(API.length()) : path;
        String uid = p.getOrDefault("uid", "");
        synchronized (this) {
            switch (op) {
                case "/zhwnl/hot":
                    return feed(listed(false, uid), p, uid, false);
                case "/zhwnl/nearby":
                    return nearby(p, uid);
                case "/post/group":
                    return feed(inForum(toInt(p.get("forum_id"))), p, uid, false);
                case "/post/mylist":
                    return feed(byUser(uid, false), p, uid, false);
                case "/feedback/list":
                    return feed(byUser(uid, true), p, uid, false);
                case "/post/detail":
                    return detail(p, uid);
                case "/post/posting":
                    return publish(p, uid, false);
                case "/feedback/publish":
                    return publish(p, uid, true);
                case "/post/delete":
                    return deletePost(p, uid);
                case "/post/praise":
                    return vote(p, uid, true, true);
                case "/post/praisecancel":
                    return vote(p, uid, true, false);
                case "/post/tread":
                    return vote(p, uid, false, true);
                case "/post/treadcancel":
                    return vote(p, uid, false, false);
                case "/report/illegal/post":
                    return reportPost(p, uid);
                case "/report/illegal/comments":
                    return reportComment(p, uid);
                case "/comments/list":
                    return commentList(p, uid);
                case "/comments/reply":
                    return reply(p, uid);
                case "/comments/delete":
                    return deleteComment(p, uid);
                case "/comments/praise":
                    return praiseComment(p, uid, true);
                case "/comments/praisecancel":
                    return praiseComment(p, uid, false);
                case "/comments/mylist":
                    return myComments(p, uid);
                case "/msg/list":
                    return messageList(p, uid);
                case "/msg/delete":
                    return deleteMessages(p, uid);
                case "/stats/share":
                    return shareStats(p);
                case "/auth/share_request":
                    return shareRequest(p);
                default:
                    return null;
            }
        }
    }

    // ---------------------------------------------------------------- posts

    private long now() {
        long t = System.currentTimeMillis();
        lastTime = t > lastTime ? t : lastTime + 1;
        return lastTime;
    }

    private List<Post> listed(boolean feedback, String uid) {
        List<Post> out = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.feedback == feedback) {
                out.add(post);
            }
        }
        Collections.reverse(out);
        return out;
    }

    private List<Post> byUser(String uid, boolean feedback) {
        List<Post> out = new ArrayList<>();
        for (Post post : listed(feedback, uid)) {
            if (post.uid.equals(uid)) {
                out.add(post);
            }
        }
        return out;
    }

    private List<Post> inForum(int forumId) {
        List<Post> out = new ArrayList<>();
        for (Post post : listed(false, "")) {
            if (post.forumId == forumId) {
                out.add(post);
            }
        }
        return out;
    }

    private String nearby(Map<String, String> p, String uid) {
        final double lat = toDouble(p.get("lat")), lon = toDouble(p.get("lon"));
        List<Post> out = new ArrayList<>();
        for (Post post : listed(false, uid)) {
            if (!post.lat.isEmpty() && !post.lon.isEmpty()) {
                out.add(post);
            }
        }
        out.sort((a, b) -> Double.compare(distanceKm(lat, lon, a), distanceKm(lat, lon, b)));
        return feed(out, p, uid, true);
    }

    static double distanceKm(double lat, double lon, Post post) {
        double lat2 = Math.toRadians(toDouble(post.lat)), lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1, dLon = Math.toRadians(toDouble(post.lon) - lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private String feed(List<Post> list, Map<String, String> p, String uid, boolean withDistance) {
        return page(list, p, post -> {
            String distance = "";
            if (withDistance) {
                distance = String.format(Locale.US, "%.1fkm",
                        distanceKm(toDouble(p.get("lat")), toDouble(p.get("lon")), post));
            }
            return postJson(post, uid, distance);
        });
    }

    /**
     * The request's page (parameter page, from 1) of list, PAGE_SIZE items written by item, in the
     * envelope {status:1000, desc, page, total (pages), data}.
     */
    private static <T> String page(List<T> list, Map<String, String> p, Function<T, Map<String, Object>> item) {
        int page = Math.max(1, toInt(p.get("page")));
        int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            data.add(item.apply(list.get(i)));
        }
        return GSON.toJson(obj("status", 1000, "desc", "ok", "page", page, "total", pages,
                "data", data));
    }

    private Map<String, Object> postJson(Post post, String uid, String timeOrDistance) {
        Comment last = null;
        int count = 0;
        for (Comment c : comments.values()) {
            if (c.postId == post.id) {
                last = c;
                count++;
            }
        }
        Map<String, Object> user = obj("uid", post.uid, "nick", nick(post.uid), "avatar", "",
                "last_user_nick", last == null ? "" : nick(last.uid), "last_user_avatar", "",
                "last_user_tag", "");
        return obj(
                "id", post.id,
                "type", post.type,
                "content", post.content,
                "summary", post.content,
                "user", user,
                "cover", obj("url", post.coverUrl, "width", post.coverWidth,
                        "height", post.coverHeight),
                "attachment_address", post.images.isEmpty() ? "" : GSON.toJson(obj("img", post.images)),
                "share_link", SHARE_HOST + "/post/" + post.id,
                "go_out", "",
                "is_like", post.likes.contains(uid) ? 1 : 0,
                "is_unlike", post.treads.contains(uid) ? 1 : 0,
                "time_or_distance", timeOrDistance,
                "stats", obj("like", post.likes.size(), "unlike", post.treads.size(),
                        "share", post.shares, "comments", count),
                "source_type", 0,
                "create_time", post.createTime,
                "start_time", post.createTime,
                "update_time", last == null ? post.createTime : last.createTime,
                "is_my_post", !uid.isEmpty() && uid.equals(post.uid) ? 1 : 0,
                "gdt_display", 0,
                "callbackData", "",
                "city", post.address,
                "is_feedback", post.feedback ? 1 : 0,
                "ext_url", "",
                "alerts_array", "");
    }

    static String nick(String uid) {
        return "用户" + uid;
    }

    private String detail(Map<String, String> p, String uid) {
        Post post = posts.get(toInt(p.get("post_id")));
        if (post == null) {
            return status(4010, "post deleted");
        }
        return GSON.toJson(obj("status", 1000, "desc", "ok", "data", postJson(post, uid, "")));
    }

    private String publish(Map<String, String> p, String uid, boolean feedback) {
        if (uid.isEmpty()) {
            return status(1004, "login required");
        }
        String content = p.getOrDefault("content", "").trim();
        List<String> images = new ArrayList<>();
        String attachment = p.getOrDefault("attachment_address", "");
        if (!attachment.isEmpty()) {
            try {
                for (JsonElement url : JsonParser.parseString(attachment).getAsJsonObject().getAsJsonArray("img")) {
                    images.add(url.getAsString());
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (content.isEmpty() && images.isEmpty()) {
            return status(4000, "empty post");
        }
        Post post = new Post();
        post.id = nextPostId++;
        post.uid = uid;
        post.content = content;
        post.images = images;
        post.type = images.isEmpty() ? "RTEXT" : "PHOTO";
        post.coverUrl = p.getOrDefault("cover", "");
        if (post.coverUrl.isEmpty() && !images.isEmpty()) {
            post.coverUrl = images.get(0);
        }
        post.coverWidth = toInt(p.get("cover_width"));
        post.coverHeight = toInt(p.get("cover_height"));
        post.lat = p.getOrDefault("lat", "");
        post.lon = p.getOrDefault("lon", "");
        post.cityKey = p.getOrDefault("citykey", "");
        post.address = p.getOrDefault("address", "");
        post.forumId = toInt(p.get("forum_id"));
        post.feedback = feedback;
        post.createTime = now();
        posts.put(post.id, post);
        return GSON.toJson(obj("status", 1000, "desc", "ok", "data", obj("id", post.id)));
    }

    private String deletePost(Map<String, String> p, String uid) {
        Post post = posts.get(toInt(p.get("post_id")));
        if (post == null) {
            return status(4010, "post deleted");
        }
        if (!post.uid.equals(uid)) {
            return status(4003, "not your post");
        }
        posts.remove(post.id);
        comments.values().removeIf(c -> c.postId == post.id);
        messages.removeIf(m -> m.postId == post.id);
        return status(1000, "ok");
    }

    private String vote(Map<String, String> p, String uid, boolean like, boolean add) {
        if (uid.isEmpty()) {
            return status(1004, "login required");
        }
        Post post = posts.get(toInt(p.get("post_id")));
        if (post == null) {
            return status(4010, "post deleted");
        }
        Set<String> set = like ? post.likes : post.treads;
        if (add) {
            if (set.add(uid)) {
                // a like takes back a tread and the other way round, as the app shows it
                (like ? post.treads : post.likes).remove(uid);
                if (like && !post.uid.equals(uid)) {
                    message(post.uid, uid, 2, post.id);
                }
            }
        } else {
            set.remove(uid);
        }
        return status(1000, "ok");
    }

    private String reportPost(Map<String, String> p, String uid) {
        Post post = posts.get(toInt(p.get("post_id")));
        if (post == null) {
            return status(4010, "post deleted");
        }
        return post.reporters.add(uid) ? status(1000, "ok") : status(1005, "already reported");
    }

    private String reportComment(Map<String, String> p, String uid) {
        Comment c = comments.get(toInt(p.get("comments_id")));
        if (c == null || !posts.containsKey(c.postId)) {
            return status(4010, "deleted");
        }
        return c.reporters.add(uid) ? status(1000, "ok") : status(1005, "already reported");
    }

    private String shareStats(Map<String, String> p) {
        Post post = posts.get(toInt(p.get("post_id")));
        if (post != null) {
            post.shares++;
        }
        return status(1000, "ok");
    }

    private String shareRequest(Map<String, String> p) {
        String id = p.getOrDefault("content_id", "");
        if (id.isEmpty()) {
            return status(1001, "content_id missing");
        }
        return GSON.toJson(obj("status", "1000", "desc", "ok",
                "data", obj("link", SHARE_HOST + "/c/" + id + ".html")));
    }

    // ---------------------------------------------------------------- comments and messages

    private String commentList(Map<String, String> p, String uid) {
        int postId = toInt(p.get("post_id"));
        if (!posts.containsKey(postId)) {
            return status(4010, "post deleted");
        }
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId == postId) {
                list.add(c);
            }
        }
        // order_type 1: newest first
        if ("1".equals(p.get("order_type"))) {
            Collections.reverse(list);
        }
        return page(list, p, c -> {
            Comment to = comments.get(c.replyTo);
            return obj(
                    "id", c.id,
                    "user", obj("uid", c.uid, "nick", nick(c.uid), "avatar", "",
                            "last_user_nick", "", "last_user_avatar", ""),
                    "reply_to", obj("reply2comments_nick", to == null ? "" : nick(to.uid)),
                    "content", c.content,
                    "create_time", c.createTime,
                    "own", c.uid.equals(uid) ? 1 : 0,
                    "has_praised", c.praises.contains(uid) ? 1 : 0,
                    "praise_num", c.praises.size());
        });
    }

    private String reply(Map<String, String> p, String uid) {
        if (uid.isEmpty()) {
            return status(1004, "login required");
        }
        Post post = posts.get(toInt(p.get("post_id")));
        if (post == null) {
            return status(4010, "post deleted");
        }
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) {
            return status(4000, "empty comment");
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.postId = post.id;
        c.uid = uid;
        c.content = content;
        Comment to = comments.get(toInt(p.get("comment_id")));
        c.replyTo = to != null && to.postId == post.id ? to.id : 0;
        c.createTime = now();
        comments.put(c.id, c);
        if (c.replyTo != 0 && !to.uid.equals(uid)) {
            Message m = message(to.uid, uid, 6, post.id);
            m.commentId = c.id;
            m.comment = c.content;
            m.toCommentId = to.id;
            m.toComment = to.content;
            m.toCommentUid = to.uid;
            m.toCommentNick = nick(to.uid);
        } else if (c.replyTo == 0 && !post.uid.equals(uid)) {
            Message m = message(post.uid, uid, 1, post.id);
            m.commentId = c.id;
            m.comment = c.content;
        }
        return GSON.toJson(obj("status", 1000, "desc", "ok", "data", obj("id", c.id)));
    }

    private String deleteComment(Map<String, String> p, String uid) {
        Comment c = comments.get(toInt(p.get("comments_id")));
        if (c == null) {
            return status(4010, "comment deleted");
        }
        Post post = posts.get(c.postId);
        if (!c.uid.equals(uid) && (post == null || !post.uid.equals(uid))) {
            return status(4003, "not yours");
        }
        comments.remove(c.id);
        messages.removeIf(m -> m.commentId == c.id);
        return status(1000, "ok");
    }

    private String praiseComment(Map<String, String> p, String uid, boolean add) {
        if (uid.isEmpty()) {
            return status(1004, "login required");
        }
        Comment c = comments.get(toInt(p.get("comments_id")));
        if (c == null) {
            return status(4010, "comment deleted");
        }
        if (add) {
            c.praises.add(uid);
        } else {
            c.praises.remove(uid);
        }
        return status(1000, "ok");
    }

    private Message message(String toUid, String fromUid, int type, int postId) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.toUid = toUid;
        m.fromUid = fromUid;
        m.type = type;
        m.postId = postId;
        m.createTime = now();
        messages.add(m);
        return m;
    }

    private Map<String, Object> messageJson(Message m) {
        Post post = posts.get(m.postId);
        Map<String, Object> msg = obj(
                "uid", toLong(m.fromUid),
                "from", nick(m.fromUid),
                "avatar", "",
                "nick", nick(m.fromUid),
                "time_stamp", m.createTime,
                "postSummary", post == null ? "" : post.content,
                "coverWidth", post == null ? 0 : post.coverWidth,
                "coverHeight", post == null ? 0 : post.coverHeight,
                "coverUrl", post == null ? "" : post.coverUrl,
                "postId", m.postId,
                "commentId", m.commentId,
                "toCommentId", m.toCommentId,
                "toCommentUid", toLong(m.toCommentUid),
                "toCommentNick", m.toCommentNick,
                "toComment", m.toComment,
                "comment", m.comment,
                "toast", m.type == 2 ? nick(m.fromUid) + " 赞了你的帖子" : "");
        return obj("id", m.id, "msg_status", m.status, "msg_type", m.type,
                "create_time", m.createTime, "msg", msg);
    }

    private String messageList(Map<String, String> p, String uid) {
        long before = toLong(p.get("timestamp"));
        List<Message> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.toUid.equals(uid) && (before <= 0 || m.createTime < before)) {
                list.add(m);
            }
        }
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < Math.min(list.size(), 20); i++) {
            data.add(messageJson(list.get(i)));
        }
        String answer = GSON.toJson(obj("status", 1000, "desc", "ok", "data", data));
        // a message is read once it was listed
        for (Message m : list) {
            m.status = 2;
        }
        return answer;
    }

    private String deleteMessages(Map<String, String> p, String uid) {
        if ("2".equals(p.get("del_type"))) {
            messages.removeIf(m -> m.toUid.equals(uid));
            return status(1000, "ok");
        }
        long id = toLong(p.get("msg_id"));
        boolean removed = messages.removeIf(m -> m.id == id && m.toUid.equals(uid));
        return removed ? status(1000, "ok") : status(4010, "no such message");
    }

    private String myComments(Map<String, String> p, String uid) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.uid.equals(uid)) {
                list.add(0, c);
            }
        }
        return page(list, p, c -> {
            Comment to = comments.get(c.replyTo);
            Message m = new Message();
            m.id = c.id;
            m.fromUid = c.uid;
            m.type = to == null ? 1 : 6;
            m.postId = c.postId;
            m.commentId = c.id;
            m.comment = c.content;
            m.createTime = c.createTime;
            m.status = 2;
            if (to != null) {
                m.toCommentId = to.id;
                m.toComment = to.content;
                m.toCommentUid = to.uid;
                m.toCommentNick = nick(to.uid);
            }
            return messageJson(m);
        });
    }

    // ---------------------------------------------------------------- pictures

    private String upload(String contentType, byte[] body) {
        byte[] file = MultipartFile.extract(contentType, body, "file");
        if (file == null || file.length == 0) {
            return status(1001, "no file");
        }
        int width = 0, height = 0;
        String ext = ".jpg";
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException ignored) {
        }
        if (file.length > 4 && (file[0] & 0xff) == 0x89 && file[1] == 'P') {
            ext = ".png";
        }
        String path;
        synchronized (this) {
            path = "/u/" + (nextPictureId++) + ext;
            pictures.put(path, file);
        }
        String url = IMAGE_HOST + path;
        return GSON.toJson(obj("status", 1000, "desc", "ok", "url", url, "media_id", path,
                "width", String.valueOf(width), "height", String.valueOf(height),
                "data", obj("url", url)));
    }

    // ---------------------------------------------------------------- helpers

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static String status(int status, String desc) {
        return GSON.toJson(obj("status", status, "desc", desc));
    }

    static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long toLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double toDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
