package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The device's part in tests and the example: frames a recorder wrote, installed apps, waiting. */
class TestSupport {

    /** FileProvider keeps its paths per authority across tests, each of which has a new data folder. */
    static void clearFileProviderCache() {
        Map<?, ?> cache = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        synchronized (cache) {
            cache.clear();
        }
    }

    /** A game's Activity with the SDK started against the API at apiUrl. */
    static Activity startGame(String apiUrl) {
        clearFileProviderCache();
        Activity game = Robolectric.setupActivity(Activity.class);
        Garlador.init(game, apiUrl, "test-id", "test-key");
        return game;
    }

    /** Waits for the tasks posted so far on the share thread. */
    static void drainShareThread() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Garlador.sharingManager.post(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
    }

    /** The intent that the share thread started from the game. */
    static Intent startedIntent(final Activity game) throws Exception {
        return waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(game).getNextStartedActivity();
            }
        });
    }

    static File writeFrames(Context context, String recordingId, int count, int width, int height) throws Exception {
        File dir = new File(FileUtils.getMediaDir(context), "recordings/" + recordingId);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(80 * i, 255 - 80 * i, 120));
            graphics.fillRect(0, 0, width, height);
            ImageIO.write(image, "png", new File(dir, i + ".png"));
        }
        return dir;
    }

    /** Installs an app whose activity takes ACTION_SEND of the given type. */
    static void install(Context context, String packageName, String type) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".SendActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (T result = value.call(); ; result = value.call()) {
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
