/*
 * Stand-in for the Android TV launcher, which Robolectric lacks: it starts the activity that the
 * manifest names for the TV launcher, as the home screen would, with the app's log on the console.
 * Not a test of the app: README's start command runs it with -Dtest=Launch.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualebex.hlm1.TVActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The launcher activity, built from the intent that the TV launcher sends. */
    public static ActivityController<? extends Activity> fromLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent);
    }

    /** Lets the main thread run while the engine asks checkIfReady(), for ten seconds at most. */
    public static String awaitReady() throws InterruptedException {
        for (int i = 0; i < 200 && TVActivity.checkIfReady() != "OK"; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return TVActivity.checkIfReady();
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<? extends Activity> app = fromLauncher().setup();
        System.out.println("checkIfReady: " + awaitReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        app.pause().stop().destroy();
    }
}
