/*
 * Each test starts MainActivity through Launch.start with a loop folder copied in, then talks to
 * its local server over plain sockets with hand-written HTTP/1.1 requests. Responses are read
 * whole and decoded as ISO-8859-1, so binary loop bytes compare as one char per byte. The last
 * test also calls the page's save method directly and checks what lands in the Music folder.
 */
package com.ixsabex.freshman;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * readAllBytes returns only at end of stream, so this relies on the server closing the
     * connection after one response.
     */
    static String call(MainActivity a, String req) throws Exception {   // the response, a char a byte
        try (Socket s = new Socket("127.0.0.1", a.server.port)) {
            s.getOutputStream().write(req.getBytes(ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    static String get(MainActivity a, String path) throws Exception { return call(a, "GET " + path + " HTTP/1.1\r\n\r\n"); }

    /**
     * The body starts after the first blank line, so a body that itself contains CRLF CRLF stays
     * whole.
     */
    static String body(String resp) { return resp.substring(resp.indexOf("\r\n\r\n") + 4); }

    @Test
    public void startShowsThePage() throws Exception {
        MainActivity a = Launch.start("stubs/loops");
        String url = shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + a.server.port + "/", url);
        assertTrue(get(a, "/").startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html"));
    }

    @Test
    public void assetsAndRefusals() throws Exception {
        MainActivity a = Launch.start("stubs/loops");
        assertTrue(get(a, "/index.html").contains("Homeroom"));
        assertTrue(get(a, "/p/logo").startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/png"));
        assertTrue(get(a, "/p/vendor/DejaVuSans.woff2").startsWith("HTTP/1.1 200 OK\r\nContent-Type: font/woff2"));
        for (String p : new String[]{"/p/vendor/a/b.css", "/p/vendor/x.txt", "/primary_ui/primary.html"})
            assertTrue(p, get(a, p).startsWith("HTTP/1.1 404"));
        // A declared length of 104857601 bytes is refused with 413 even though no body bytes
        // follow.
        assertTrue(call(a, "PUT /p/song HTTP/1.1\r\nContent-Length: 104857601\r\n\r\n").startsWith("HTTP/1.1 413"));
    }

    @Test
    public void loopsAreListedAndRead() throws Exception {
        MainActivity a = Launch.start("stubs/loops");
        String list = body(get(a, "/p/loops"));
        // Splitting on the key gives one more piece than there are entries, so 4 pieces means 3
        // listed loops.
        assertEquals(3, list.split("\"hash\"").length - 1);
        for (File f : new File("stubs/loops").listFiles()) {
            // loops.db is the index database itself, not a loop.
            if (f.getName().equals("loops.db")) continue;
            assertTrue(list.contains("{\"hash\":\"" + f.getName() + "\",\"name\":\""));
            assertEquals(new String(Files.readAllBytes(f.toPath()), ISO_8859_1), body(get(a, "/p/loop/" + f.getName())));
        }
        // The file exists on disk, but Engine.loop reads only hashes found in ipad_index.
        assertTrue(get(a, "/p/loop/loops.db").startsWith("HTTP/1.1 404"));   // not in the index
    }

    @Test
    public void songIsSavedAndReadBack() throws Exception {
        MainActivity a = Launch.start("stubs/loops");
        // Before any PUT there is no song.json, so the read fails and gives 404.
        assertTrue(get(a, "/p/song").startsWith("HTTP/1.1 404"));
        assertTrue(call(a, "PUT /p/song HTTP/1.1\r\nContent-Length: 9\r\n\r\n[\"b\",\"a\"]").endsWith("{\"ok\":true}"));
        assertEquals("[\"b\",\"a\"]", body(get(a, "/p/song")));
        // Without Content-Length the request carries no song and gets 400.
        assertTrue(call(a, "PUT /p/song HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"));
    }

    @Test
    public void noLoopsExplained() throws Exception {
        // This folder is never created, so nothing is copied and the index database is missing.
        String r = get(Launch.start("target/no-loops"), "/p/loops");
        assertTrue(r, r.startsWith("HTTP/1.1 500") && body(r).startsWith("{\"ok\":false,\"error\":\"The loops aren't on this phone yet."));
    }

    @Test
    public void saveWritesIntoMusic() throws Exception {
        MainActivity a = Launch.start("stubs/loops");
        call(a, "PUT /p/song HTTP/1.1\r\nContent-Length: 5\r\n\r\n[\"a\"]");
        File music = a.getExternalFilesDir(Environment.DIRECTORY_MUSIC), loop = new File("stubs/loops/d685d9fc34bf7a63c96511c6608a3193829ece72");
        // An empty hash saves the song, named song.json.
        assertEquals(new File(music, "song.json").getPath(), a.save(""));
        assertEquals("[\"a\"]", Files.readString(new File(music, "song.json").toPath()));
        assertEquals(new File(music, "High.wav").getPath(), a.save(loop.getName()));
        assertEquals(Files.readString(loop.toPath(), ISO_8859_1), Files.readString(new File(music, "High.wav").toPath(), ISO_8859_1));
        // An unknown hash comes back as the error text and writes no file.
        assertEquals("no loop x", a.save("x"));
        // Only song.json and High.wav were written.
        assertEquals(2, music.list().length);
    }
}
