package com.ixsabex.freshman;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Minimal HTTP/1.1 server on a loopback socket. It serves the bundled UI from
 * the primary_ui assets and hands /p/ requests to the engine.
 */
final class Server {
    private final AssetManager assets;
    private final ServerSocket sock;
    final int port;

    // Engine.open runs on its own thread (see openEngine) so the UI paints
    // immediately; requests that need the engine wait here for it to land.
    private final Object lock = new Object();
    private volatile boolean ready;
    private volatile String openError;   // null = opened fine

    Server(AssetManager assets) throws IOException {
        this.assets = assets;
        sock = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = sock.getLocalPort();
        Thread t = new Thread(this::loop, "server");
        t.setDaemon(true);
        t.start();
    }

    /** Open the engine off the caller's thread, then release waiters. */
    void openEngine(String dataDir, String dataFile) {
        new Thread(() -> {
            synchronized (lock) {
                openError = Engine.open(dataDir, dataFile);
                ready = true;
                lock.notifyAll();
            }
            if (openError != null) Log.e("Homeroom", "engine: " + openError);
        }, "engine-open").start();
    }

    private void loop() {
        try {
            while (true) {
                Socket c = sock.accept();
                new Thread(() -> serve(c), "request").start();
            }
        } catch (IOException e) {
            Log.e("Homeroom", "server stopped", e);
        }
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = line(in);
            if (line == null) return;
            String[] parts = line.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);

            int len = 0;
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
                    len = Integer.parseInt(h.substring(colon + 1).trim());
                }
            }
            if (len > 100 * 1024 * 1024) {   // 100 MiB body limit
                reply(s.getOutputStream(), 413, "text/plain", "too big".getBytes());
                return;
            }
            byte[] body = new byte[len];
            for (int n = 0; n < len; ) {
                int r = in.read(body, n, len - n);
                if (r < 0) return;
                n += r;
            }

            answer(s.getOutputStream(), method, path, body);
        } catch (Exception e) {
            Log.e("Homeroom", "request failed", e);
        }
    }

    private void answer(OutputStream out, String method, String path, byte[] body) throws IOException {
        if (path.equals("/") || path.equals("/index.html")) {
            asset(out, "primary_ui/primary.html", "text/html; charset=utf-8");
            return;
        }
        if (path.equals("/p/logo")) {
            asset(out, "logo-blue.png", "image/png");
            return;
        }
        if (path.startsWith("/p/vendor/")) {
            // Only .css, .js and .woff2 files directly inside vendor/; a name
            // containing a further slash is refused so the path can't leave it.
            String rest = path.substring("/p/vendor/".length());
            String mime = null;
            if (rest.endsWith(".css")) mime = "text/css";
            else if (rest.endsWith(".js")) mime = "text/javascript";
            else if (rest.endsWith(".woff2")) mime = "font/woff2";
            if (mime == null || rest.contains("/")) { reply(out, 404, "text/plain", "not found".getBytes()); return; }
            asset(out, "primary_ui/vendor/" + rest, mime);
            return;
        }
        if (!path.startsWith("/p/")) {
            reply(out, 404, "text/plain", "not found".getBytes());
            return;
        }
        // API: wait for the engine to be opened, then let it route the request.
        byte[] resp;
        synchronized (lock) {
            while (!ready) {
                try { lock.wait(); } catch (InterruptedException e) { return; }
            }
            if (openError != null) {
                reply(out, 500, "application/json",
                    ("{\"ok\":false,\"error\":" + quote(missing(openError)) + "}")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            resp = Engine.route(method, path, body.length > 0 ? body : null);
        }
        // The engine's response starts with one line holding the status code
        // and content type; the rest is the body.
        int nl = 0;
        while (nl < resp.length && resp[nl] != '\n') nl++;
        String head = new String(resp, 0, nl, StandardCharsets.UTF_8);
        int sp = head.indexOf(' ');
        out.write(header(Integer.parseInt(head.substring(0, sp)),
            head.substring(sp + 1), resp.length - nl - 1));
        out.write(resp, nl + 1, resp.length - nl - 1);
        out.flush();
    }

    /** The song file from the engine, as {head line, bytes}. */
    Object[] song() { return file(null); }

    /** The loop file for the given key from the engine, as {head line, bytes}. */
    Object[] loop(String hash) { return file(hash); }

    /** Splits the engine's bytes into {head line, body}. A head starting with
     *  "!" is an error and comes back with a null body; bytes without any
     *  newline, or an engine that isn't open, give null. */
    private Object[] file(String hash) {
        byte[] resp;
        synchronized (lock) {
            if (!ready || openError != null)
                return null;
            resp = hash == null ? Engine.song() : Engine.loop(hash);
        }

        int nl = 0;
        while (nl < resp.length && resp[nl] != '\n') nl++;
        if (nl >= resp.length) return null;   // no newline at all
        String head = new String(resp, 0, nl, StandardCharsets.UTF_8);
        if (head.startsWith("!")) return new Object[]{head, null};
        return new Object[]{head, java.util.Arrays.copyOfRange(resp, nl + 1, resp.length)};
    }

    /** Errors that mean the loop data is missing get a readable explanation
     *  in front; any other error is returned unchanged. */
    private static String missing(String err) {
        return err.contains("No such file") || err.contains("ipad_index")
                || err.contains("couldn\u2019t be opened") || err.contains("doesn't exist")
            ? "The loops aren't on this phone yet. (" + err + ")" : err;
    }

    /** Reads a bundled asset fully into memory and sends it; if it can't be
     *  read, answers 404. */
    private void asset(OutputStream out, String path, String mime) throws IOException {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) data.write(buf, 0, n);
            reply(out, 200, mime, data.toByteArray());
        } catch (IOException e) {
            reply(out, 404, "text/plain", "not found".getBytes());
        }
    }

    private static void reply(OutputStream out, int code, String mime, byte[] body) throws IOException {
        out.write(header(code, mime, body.length));
        out.write(body);
        out.flush();
    }

    private static byte[] header(int code, String mime, int len) {
        String status = code == 200 ? "OK" : code == 404 ? "Not Found" : "Error";
        String head = "HTTP/1.1 " + code + " " + status + "\r\n"
            + "Content-Type: " + mime + "\r\n"
            + "Content-Length: " + len + "\r\n"
            + "Cache-Control: no-store\r\n"
            + "Connection: close\r\n\r\n";
        return head.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch; (ch = in.read()) >= 0; ) {
            if (ch == '\n') return b.toString();
            if (ch != '\r') b.append((char) ch);
        }
        return b.length() > 0 ? b.toString() : null;
    }

    /** Quotes a string as a JSON string literal; newlines become spaces. */
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"";
    }
}
