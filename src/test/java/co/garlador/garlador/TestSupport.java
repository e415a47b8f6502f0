/*
 * Provides the shared fixture for these tests. Before each test it starts a fresh server, lets the
 * subclass install apps, clears FileProvider's static path cache, creates an activity and
 * initialises Garlador against the server's url. After each test it stops the server and resets
 * the Hawk clock and score message, which are static and would otherwise carry into the next test.
 * Helpers poll for results of the share thread, pop started intents, write PNG frames and register
 * ACTION_SEND apps with Robolectric's package manager.
 */
package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in tests and the example: the API stand-in, a game that started the SDK,
 * apps installed, frames that a recorder wrote.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    /**
     * Recreated before every test, so state never carries over between tests.
     */
    ApiServer api;
    Activity game;

    /** Installs the apps that are there when the game starts. */
    void installApps() throws Exception {
    }

    @Before
    public void startGame() throws Exception {
        api = new ApiServer();
        // Apps installed here exist before Garlador.init, unlike those a test installs later.
        installApps();
        // FileProvider keeps its paths per authority across tests, each of which has a new data folder.
        Map<?, ?> cache = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        // FileProvider synchronizes on this map itself when filling it.
        synchronized (cache) {
            cache.clear();
        }
        game = Robolectric.setupActivity(Activity.class);
        Garlador.init(game, api.url(), "test-id", "test-key");
    }

    @After
    public void stopApi() {
        api.stop();
        // Resynchronises the clock to the current time so one test's skew doesn't reach the next.
        HawkCredentials.syncClock(System.currentTimeMillis());
        SharingManager.setScoreMessage("No way you'll beat my score");
    }

    /** Waits for the tasks posted so far on the share thread. */
    static void drainShareThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Garlador.sharingManager.post(done::countDown);
        // The await result is ignored, so after 20 seconds this returns silently rather than
        // failing.
        done.await(20, TimeUnit.SECONDS);
    }

    /** The intent that the share thread started from the game. */
    Intent startedIntent() {
        // Polls because the activity starts on another thread; each call consumes one intent.
        return waitFor(() -> shadowOf(game).getNextStartedActivity());
    }

    File writeFrames(String recordingId, int count, int width, int height) throws Exception {
        File dir = new File(FileUtils.getMediaDir(game), "recordings/" + recordingId);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            // Frame i gets red 80*i and green 255-80*i, e.g. (0,255,120) then (80,175,120). At i=4
            // red would be 320, which Color rejects, so count must not exceed 4.
            graphics.setColor(new Color(80 * i, 255 - 80 * i, 120));
            graphics.fillRect(0, 0, width, height);
            ImageIO.write(image, "png", new File(dir, i + ".png"));
        }
        return dir;
    }

    /** Installs an app whose activity takes ACTION_SEND of the given type. */
    static void install(String packageName, String type) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".SendActivity");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The activity is added only once, so installing a package again only adds another filter.
        shadowOf(pm).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Polls every 20 ms for up to 20 seconds, treating null and Boolean.FALSE as not ready.
     * Exceptions from the callable become AssertionError; the timeout error is an Error, so the
     * catch does not wrap it again.
     */
    static <T> T waitFor(Callable<T> value) {
        long end = System.currentTimeMillis() + 20000;
        try {
            for (T result = value.call(); ; result = value.call()) {
                if (result != null && !Boolean.FALSE.equals(result)) {
                    return result;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
