package com.ixsabex.freshman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The start command, mvn -q test -Dtest=Launch [-Dloops=FOLDER]: serves until stopped. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Copies the loop folder onto the "phone" (the app's external files folder) and starts MainActivity. */
    static MainActivity start(String loops) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File[] fs = new File(loops).listFiles();
        if (fs != null) for (File f : fs) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void run() throws Exception {
        MainActivity a = start(System.getProperty("loops", "stubs/loops"));
        System.out.println("Homeroom: http://127.0.0.1:" + a.server.port + "/");
        Thread.sleep(Long.MAX_VALUE);
    }
}
