package com.ixsabex.freshman;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loops on the phone: dataDir/dataFile's table ipad_index(hash, name) lists
 * them, each in dataDir in a file named by its hash; the song is saved there as
 * song.json. Every answer is a head line, a newline, then the body.
 */
final class Engine {
    private static File dir;
    private static final Map<String, String> names = new LinkedHashMap<>();   // hash -> name

    /** Reads the index once; null when open, else the error's message. */
    static String open(String dataDir, String dataFile) {
        dir = new File(dataDir);
        names.clear();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDir + "/" + dataFile, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT hash, name FROM ipad_index", null)) {
            while (c.moveToNext()) names.put(c.getString(0), c.getString(1));
            return null;
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** The loop's name, then its bytes; only indexed hashes are read. */
    static byte[] loop(String hash) {
        String name = names.get(hash);
        byte[] b = name == null ? null : read(hash);
        return join(b == null ? "!no loop " + hash : name, b);
    }

    static byte[] song() {
        byte[] b = read("song.json");
        return join(b == null ? "!no song saved yet" : "song.json", b);
    }

    static byte[] route(String method, String path, byte[] body) {
        boolean get = method.equals("GET"), song = path.equals("/p/song");
        if (get && path.equals("/p/loops")) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : names.entrySet())
                b.append(b.length() > 0 ? "," : "").append("{\"hash\":").append(Server.quote(e.getKey()))
                    .append(",\"name\":").append(Server.quote(e.getValue())).append('}');
            return join("200 application/json", ("[" + b + "]").getBytes(UTF_8));
        }
        if (get && (song || path.startsWith("/p/loop/"))) {
            byte[] r = song ? song() : loop(path.substring(8));
            int nl = 0;
            while (r[nl] != '\n') nl++;
            if (r[0] == '!') return error(404, new String(r, 1, nl - 1, UTF_8));
            return join(song ? "200 application/json" : "200 application/octet-stream", Arrays.copyOfRange(r, nl + 1, r.length));
        }
        if (!song || !method.equals("PUT")) return error(404, "not found");
        if (body == null) return error(400, "no song given");
        try {
            Files.write(new File(dir, "song.json").toPath(), body);
            return join("200 application/json", "{\"ok\":true}".getBytes(UTF_8));
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    private static byte[] read(String file) {   // null when it can't be read
        try {
            return Files.readAllBytes(new File(dir, file).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] error(int code, String msg) {
        return join(code + " application/json", ("{\"ok\":false,\"error\":" + Server.quote(msg) + "}").getBytes(UTF_8));
    }

    private static byte[] join(String head, byte[] body) {
        byte[] h = (head + "\n").getBytes(UTF_8), b = body == null ? new byte[0] : body;
        byte[] r = Arrays.copyOf(h, h.length + b.length);
        System.arraycopy(b, 0, r, h.length, b.length);
        return r;
    }
}
