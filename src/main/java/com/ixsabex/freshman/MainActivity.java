package com.ixsabex.freshman;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Starts the server on the bundled UI and the loops copied onto the phone,
 *  and shows the UI in a WebView, with itself as the page's "app". */
public class MainActivity extends Activity {
    Server server;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            server = new Server(getAssets());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.openEngine(getExternalFilesDir(null).getPath(), "loops.db");
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(this, "app");
        web.loadUrl("http://127.0.0.1:" + server.port + "/");
        setContentView(web);
    }

    /** Writes the song (hash empty) or that loop into the Music folder under
     *  its name; returns the path written, or the error. */
    @JavascriptInterface
    public String save(String hash) {
        Object[] f = hash.isEmpty() ? server.song() : server.loop(hash);
        if (f == null) return "The loops aren't open.";
        if (f[1] == null) return ((String) f[0]).substring(1);
        File out = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), (String) f[0]);
        try {
            Files.write(out.toPath(), (byte[]) f[1]);
            return out.getPath();
        } catch (IOException e) {
            return e.toString();
        }
    }
}
