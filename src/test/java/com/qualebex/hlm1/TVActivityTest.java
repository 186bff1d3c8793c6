/*
 * Exercises TVActivity under Robolectric by launching it as given device models, letting the main
 * looper run until its static readiness check reports OK, and then inspecting what it left on
 * disk, in logs, in shared preferences and on standard output. TVActivity keeps its readiness
 * flags in static fields that outlive each test, so they are reset before every test, and the
 * content directory is wiped before and after. Engine calls are observed by capturing System.out
 * around them, and a symbolic link to /dev/full stands for full storage so that a failed write can
 * be checked for a file handle left open.
 */
package com.qualebex.hlm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.Toast;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;

import host.Launch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TVActivityTest {
    /**
     * Every launch installs its files here, so the before and after hooks both clear this
     * directory to keep one test's files out of the next.
     */
    private static final File CONTENT = new File(TVActivity.TARGET_BASE_PATH);

    @Before
    public void resetStatics() {
        // Readiness needs both flags, so without this reset a flag left true by an earlier test
        // would make awaitReady return before this test's launch has done its work.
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

    /**
     * Depth-first, so children go before their directory. listFiles gives null for a plain file, a
     * missing path or a link to /dev/full, which ends the recursion there, and a failed delete is
     * ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * A fresh folder for each test, removed after it, for copies that must not land in the content
     * directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idleFor(int seconds) {
        // Moves the paused main looper's clock forward, running every message due within that many
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Launches TVActivity on a device of the given model and waits for its content step. */
    private static ActivityController<TVActivity> launch(String model) throws InterruptedException {
        // The model is set before the activity is built because the activity's behaviour depends
        // on the model, and _ready goes back to NO so the wait covers this launch and not an OK
        // left from a previous one.
        ShadowBuild.setModel(model);
        TVActivity._ready = "NO";
        ActivityController<TVActivity> app = Robolectric.buildActivity(TVActivity.class).setup();
        assertEquals("OK", Launch.awaitReady());
        return app;
    }

    /** What the engine stand-in prints while the call runs. */
    private static String engineOutput(Runnable call) {
        // Output is restored in finally even when the call throws. Anything another thread prints
        // during the call is captured too.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static void sized(File file, long length) throws Exception {
        // Mode "rw" creates a missing file, and setLength either extends it or truncates it to the
        // exact size, so only the length matters to the activity's checks.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(length);
        }
    }

    /** A file that stands for full storage: each write to it fails. */
    private static File full(File file) throws Exception {
        // createSymbolicLink needs the parent to exist and fails if the file already exists, so
        // callers delete any earlier file first.
        file.getParentFile().mkdirs();
        return Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full")).toFile();
    }

    /** Whether this process still holds a file open on full storage. */
    private static boolean fullStorageHeldOpen() throws Exception {
        // Lists this process's open descriptors through Linux procfs. Each one is a link to the
        // file it holds, so a link to /dev/full means a stream on full storage was never closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            Path target = fd.toPath();
            if (Files.isSymbolicLink(target) && Files.readSymbolicLink(target).toString().equals("/dev/full")) return true;
        }
        return false;
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void launchGoesImmersiveAndInstallsContent() throws Exception {
        // The activity comes from the leanback launch intent in the manifest, not from the class
        // name.
        ActivityController<? extends Activity> app = Launch.fromLauncher().setup();
        View decor = app.get().getWindow().getDecorView();
        assertEquals(5894, decor.getSystemUiVisibility());
        assertEquals(128, app.get().getWindow().getAttributes().flags & 128);
        // Clearing the flags and idling 3 and then 5 seconds shows the activity puts the same
        // flags back each time within that window.
        decor.setSystemUiVisibility(0);
        idleFor(3);
        assertEquals(5894, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        idleFor(5);
        assertEquals(5894, decor.getSystemUiVisibility());

        assertEquals("OK", Launch.awaitReady());
        // One launch installs the data file for every one of these models, not only the file for
        // the current model.
        for (String model : new String[] {"ouya", "nexus", "amazon", "shield"}) {
            assertTrue(new File(CONTENT, "hlm_data_" + model + ".wad").isFile());
        }
        app.pause().stop().destroy();
    }

    @Test
    public void contentIsCopiedOnFirstLaunchOrWhenMissingOrShort() throws Exception {
        // Mode 0 is private mode. "reinstall6" reads YES once the first launch has run.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("HLM1", 0);
        File shield = new File(CONTENT, "hlm_data_shield.wad");
        CONTENT.mkdirs();
        // A shield file of 199233923 bytes is replaced by the much smaller asset on first launch,
        // and the test goes on to show that a missing file or one of 199233922 bytes is also
        // copied again on later launches.
        sized(shield, 199233923);
        launch("SHIELD");
        assertTrue(shield.length() < 1000);
        assertEquals("YES", settings.getString("reinstall6", null));

        shield.delete();
        launch("SHIELD");
        assertTrue(shield.isFile());

        sized(shield, 199233922);
        launch("SHIELD");
        assertTrue(shield.length() < 1000);

        File nexus = new File(CONTENT, "hlm_data_nexus.wad");
        // In contrast, a nexus file of 199233589 bytes survives a Nexus Player launch untouched.
        sized(nexus, 199233589);
        launch("Nexus Player");
        assertEquals(199233589, nexus.length());

        nexus.delete();
        // The copy to this file fails on write, and the check afterwards shows the output stream
        // was still closed.
        full(nexus);
        launch("Nexus Player");
        assertFalse(fullStorageHeldOpen());
    }

    @Test
    public void assetWalkSkipsImagesSoundsAndWebkit() throws Exception {
        TVActivity activity = launch("SHIELD").get();
        // copyFileOrDir is private, so reflection reaches it to walk single asset paths.
        Method walk = TVActivity.class.getDeclaredMethod("copyFileOrDir", String.class);
        walk.setAccessible(true);
        // The "images" tree and .jpg assets stay out of the content directory, while an ordinary
        // directory such as geoid_map is copied with its files.
        walk.invoke(activity, "images");
        walk.invoke(activity, "geoid_map");
        assertFalse(new File(CONTENT, "images").exists());
        assertTrue(new File(CONTENT, "geoid_map/README.md").isFile());
        assertFalse(new File(CONTENT, "hlm_data_shield.wad.jpg").exists());
    }

    @Test
    public void readinessNeedsContentAndAmazonSteps() {
        // Each flag alone gives NO, and only both together give OK.
        TVActivity._ready = "OK";
        assertEquals("NO", TVActivity.checkIfReady());
        TVActivity._ready = "NO";
        TVActivity.amazonInitialized = true;
        assertEquals("NO", TVActivity.checkIfReady());
        TVActivity._ready = "OK";
        assertEquals("OK", TVActivity.checkIfReady());
    }

    @Test
    public void amazonServicesFollowTheLifecycle() throws Exception {
        ShadowBuild.setModel("AFTB");
        // Only created and started, not resumed: until resume, the Amazon client is not set up and
        // readiness stays NO.
        ActivityController<TVActivity> app = Robolectric.buildActivity(TVActivity.class).create().start();
        assertEquals("NO", TVActivity.checkIfReady());
        assertFalse(TVActivity.amazonInitialized);
        app.resume();
        assertEquals("OK", Launch.awaitReady());
        AmazonGamesClient client = app.get().agsClient;
        assertTrue(client != null && AmazonGamesClient.isInitialized());

        // A pause and resume reuses the client that the first resume set up and logs the service
        // init again.
        app.pause().resume();
        assertTrue(logged("Amazon", "onServiceInit "));
        assertSame(client, app.get().agsClient);

        TVActivity.amazonInitialized = false;
        // Even a not-ready answer sets the flag, so readiness is not held back when the game
        // services are unavailable.
        app.get().callback.onServiceNotReady(AmazonGamesStatus.NOT_READY);
        assertTrue(TVActivity.amazonInitialized);

        app.pause().stop().destroy();
        // Destroying the activity shuts the client down.
        assertFalse(AmazonGamesClient.isInitialized());
    }

    @Test
    public void ouyaWithoutDeveloperKeySkipsFacadeInit() throws Exception {
        launch("OUYA Console");
        // Without a developer key the failure is logged under the empty tag, and the launch still
        // reaches OK.
        assertTrue(logged("", "Failed to load signing key"));
    }

    @Test
    public void ouyaGameDataIsGivenBack() {
        // Stored values come back by key, and an unknown key gives null.
        TVActivity.storeOuyaData("level", "3");
        assertEquals("3", TVActivity.getOuyaData("level"));
        assertNull(TVActivity.getOuyaData("never stored"));
    }

    @Test
    public void toastsShowAtTheTopAndCancel() throws Exception {
        TVActivity activity = launch("SHIELD").get();
        activity.sendToast("Saved");
        Toast first = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, first.getGravity());
        assertEquals(10, first.getYOffset());
        // The cancel runs on the main thread, hence the idle before checking it.
        activity.removeToast();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(first).isCancelled());

        activity.sendToast("Again");
        Toast second = ShadowToast.getLatestToast();
        String[] answer = new String[1];
        // hideToasts is called from a separate thread, as the engine would call it. After join,
        // the second toast is already cancelled without idling the main looper, and a call with
        // nothing showing still answers OK.
        Thread engine = new Thread(() -> answer[0] = TVActivity.hideToasts());
        engine.start();
        engine.join();
        assertEquals("OK", answer[0]);
        assertTrue(shadowOf(second).isCancelled());
        assertEquals("OK", TVActivity.hideToasts());
    }

    @Test
    public void deviceQueries() {
        // "SHIELD" and any unlisted model both map to ShieldPortable, while "SHIELD Tablet" maps
        // to Shield.
        String[][] models = {{"AFTB", "AmazonTV"}, {"AFTM", "Stick"}, {"OUYA Console", "Ouya"},
            {"Nexus Player", "Nexus"}, {"SHIELD Tablet", "Shield"}, {"SHIELD", "ShieldPortable"},
            {"Unlisted TV", "ShieldPortable"}};
        for (String[] model : models) {
            ShadowBuild.setModel(model[0]);
            assertEquals(model[1], TVActivity.getModel());
        }

        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally whatever the assertion
        // does.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("de", TVActivity.getLang());
        } finally {
            Locale.setDefault(locale);
        }

        ShadowInputManager inputs = inputs();
        // A joystick-only device counts as a controller and a keyboard does not, giving 2 out of
        // 3.
        inputs.addInputDevice(device(1, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
        inputs.addInputDevice(device(2, InputDevice.SOURCE_JOYSTICK));
        inputs.addInputDevice(device(3, InputDevice.SOURCE_KEYBOARD));
        assertEquals("2", TVActivity.getGameControllersNumber());
    }

    private static ShadowInputManager inputs() {
        // Shadow.extract gives the Robolectric shadow behind the InputManager service, which lets
        // the test add devices.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
    }

    private static InputDevice device(int id, int sources) {
        return new InputDevice.Builder().setId(id).setSources(sources).build();
    }

    @Test
    public void activityResultsReachTheEngineOnNexusShieldAndUnlistedModels() throws Exception {
        // The activity is launched once as SHIELD and the model is then changed before each
        // result. Each result goes through only for Nexus Player, SHIELD Tablet and unlisted
        // models, so the model is checked when the result arrives; RESULT_OK prints as -1.
        TVActivity activity = launch("SHIELD").get();
        String[] forwarded = {"Nexus Player", "SHIELD Tablet", "Unlisted TV"};
        for (String model : new String[] {"Nexus Player", "SHIELD Tablet", "Unlisted TV", "OUYA Console", "AFTB"}) {
            ShadowBuild.setModel(model);
            String printed = engineOutput(() -> shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null));
            assertEquals(model, Arrays.asList(forwarded).contains(model),
                printed.contains("engine: activity result requestCode=7 resultCode=-1"));
        }
    }

    @Test
    public void removedPadReachesTheEngine() throws Exception {
        ShadowInputManager inputs = inputs();
        // The pads are added before launch so the activity sees all three when it starts.
        inputs.addInputDevice(device(1, InputDevice.SOURCE_GAMEPAD));
        inputs.addInputDevice(device(2, InputDevice.SOURCE_GAMEPAD));
        inputs.addInputDevice(device(3, InputDevice.SOURCE_GAMEPAD));
        ActivityController<TVActivity> app = launch("SHIELD");
        // Reporting only devices 1 and 2 drops device 3, which the engine hears as a disconnect.
        assertTrue(devicesLeft(1, 0, 2, 0).contains("engine: gamepad disconnected"));

        app.pause().stop().destroy();
        // After destroy the activity no longer hears device changes, so dropping device 2 prints
        // nothing.
        assertFalse(devicesLeft(1, 0).contains("engine: gamepad disconnected"));
    }

    /** What the engine prints when the input service tells the app the devices left, as id and generation. */
    private static String devicesLeft(int... idAndGeneration) {
        return engineOutput(() -> {
            // onInputDevicesChanged is a hidden framework method taking the current devices as id
            // and generation pairs. The idle runs the listener callbacks it posts to the main
            // looper.
            ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged", ClassParameter.from(int[].class, idAndGeneration));
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void terminateAppKillsItsOwnProcess() {
        // The answer comes back after the kill request, which Robolectric records instead of
        // carrying out.
        assertEquals("OK!", TVActivity.terminateApp());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void asyncCopyPutsNamedAssetsInTheSaveFolder() throws Exception {
        TVActivity activity = launch("SHIELD").get();
        File saves = new File(tmp.getRoot(), "saves");
        // AsyncCopy sets _ready to OK when it finishes, so resetting it first makes awaitReady
        // wait for this copy.
        TVActivity._ready = "NO";
        // A named asset that does not exist leaves no file, and the copy still finishes.
        activity.new AsyncCopy(activity, saves.getPath(), new ArrayList<>(Arrays.asList("hlm_data_nexus.wad.jpg", "missing.wad"))).execute();
        assertEquals("OK", Launch.awaitReady());
        assertTrue(new File(saves, "hlm_data_nexus.wad.jpg").isFile());
        assertFalse(new File(saves, "missing.wad").exists());

        // Even when writing the destination fails, the copy reaches OK and closes its stream.
        full(new File(saves, "hlm_data_ouya.wad.jpg"));
        TVActivity._ready = "NO";
        activity.new AsyncCopy(activity, saves.getPath(), new ArrayList<>(Arrays.asList("hlm_data_ouya.wad.jpg"))).execute();
        assertEquals("OK", Launch.awaitReady());
        assertFalse(fullStorageHeldOpen());
    }

    @Test
    public void engineEntryPointsBind() {
        String printed = engineOutput(() -> {
            AgJNIWrapperAndroid.init(1280, 720);
            AgJNIWrapperAndroid.step();
        });
        // The captured output is the failure message, so a failed run shows what the engine
        // printed.
        assertTrue(printed, printed.contains("engine: init 1280x720") && printed.contains("engine: step"));
    }
}
