package com.ixsabex.freshman;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;

/** Starts the server on the bundled UI and the loops copied onto the phone,
 *  and shows the UI in a WebView. */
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
        web.loadUrl("http://127.0.0.1:" + server.port + "/");
        setContentView(web);
    }
}
