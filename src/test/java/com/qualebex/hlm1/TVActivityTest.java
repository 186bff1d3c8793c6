package com.qualebex.hlm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import host.Launch;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TVActivityTest {
    private static final File CONTENT = new File(TVActivity.TARGET_BASE_PATH);

    @Before
    public void resetStatics() {
        TVActivity._ready = "NO";
        TVActivity.amazonInitialized = false;
        removeContent();
    }

    /** Removes /sdcard/Content, and /sdcard when nothing else is in it. */
    @After
    public void removeContent() {
        delete(CONTENT);
        CONTENT.getParentFile().delete();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void launchGoesImmersiveAndInstallsContent() throws Exception {
        ActivityController<? extends Activity> app = Launch.fromLauncher().setup();
        View decor = app.get().getWindow().getDecorView();
        assertEquals(5894, decor.getSystemUiVisibility());
        assertEquals(128, app.get().getWindow().getAttributes().flags & 128);
        decor.setSystemUiVisibility(0);
        idleFor(3);
        assertEquals(5894, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        idleFor(5);
        assertEquals(5894, decor.getSystemUiVisibility());

        assertEquals("OK", Launch.awaitReady());
        for (String model : new String[] {"ouya", "nexus", "amazon", "shield"}) {
            assertTrue(new File(CONTENT, "hlm_data_" + model + ".wad").isFile());
        }
        app.pause().stop().destroy();
    }
}
