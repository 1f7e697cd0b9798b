// Shared by the https stand-ins (weather, social, user): their servers, the local proxy in front of them and the TLS setup; it stands in for nothing itself.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An HTTP and an HTTPS server on 127.0.0.1 answering with one handler, and an HTTP proxy on
 * 127.0.0.1 in front of them, which is how the app's hosts reach a stand-in: CONNECT host:port is
 * tunnelled to the HTTPS server, whose key and certificate come from a PKCS12 key store; any other
 * request (absolute URI, as clients send to a proxy) is passed with its bytes unchanged to the
 * HTTP server. All of it runs on daemon threads of one pool.
 */
public final class LocalProxy implements Closeable {
    private final ExecutorService pool;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket front;
    private volatile boolean closed;

    /**
     * Starts both servers and the proxy.
     *
     * @param threadName the name of the pool's threads
     * @param proxyPort the proxy's port on 127.0.0.1, 0 for any free one
     * @param keyStore the HTTPS server's PKCS12 key store, opened with storePassword
     */
    public LocalProxy(String threadName, int proxyPort, File keyStore, String storePassword, HttpHandler handler)
            throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        http.createContext("/", handler);
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext(keyStore, storePassword)));
        https.createContext("/", handler);
        https.setExecutor(pool);
        front = new ServerSocket(proxyPort, 50, lo);
        http.start();
        https.start();
        pool.execute(this::acceptLoop);
    }

    /** The HTTP proxy port on 127.0.0.1 that reaches both servers. */
    public int port() {
        return front.getLocalPort();
    }

    /** The HTTP server's own port on 127.0.0.1. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    public boolean isClosed() {
        return closed;
    }

    /** Points this JVM's HTTP and HTTPS proxies at {@link #port()}. */
    public void useFromThisJvm() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    @Override
    public void close() {
        closed = true;
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private static SSLContext serverSslContext(File p12, String password) throws IOException {
        try (InputStream in = new FileInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            // the JDK's own provider, whatever providers a test runner has put first
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = front.accept();
                pool.execute(() -> serveProxy(client));
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    /**
     * CONNECT host:port is tunnelled to the HTTPS server; any other request (absolute URI, as
     * clients send to a proxy) is passed with its bytes unchanged to the HTTP server.
     */
    private void serveProxy(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, state = 0;
            while (state < 4 && (b = in.read()) != -1) {
                head.write(b);
                state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
                if (head.size() > 16384) {
                    break;
                }
            }
            String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            Socket upstream;
            if (text.startsWith("CONNECT ")) {
                upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
            } else {
                upstream = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                upstream.getOutputStream().write(head.toByteArray());
                upstream.getOutputStream().flush();
            }
            pool.execute(() -> pipe(upstream, client));
            pipe(client, upstream);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The name/value pairs of a query string or a url-encoded form body (empty when null). */
    public static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** A JSON object of key, value pairs, in that order. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    /** The whole of a request body. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers with code and body (none when empty) of the given content type, and ends the exchange. */
    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        ex.close();
    }
}
