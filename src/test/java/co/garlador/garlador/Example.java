package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.os.Parcelable;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** The example: a game shares a recording and its score. Run with `mvn -Pexample test`. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void shareRecording() throws Exception {
        final ApiServer api = new ApiServer();
        TestSupport.install(RuntimeEnvironment.getApplication(), "com.example.chat", "image/gif");
        Activity game = TestSupport.startGame(api.url());
        TestSupport.writeFrames(game, "level-1", 3, 64, 48);

        Garlador.sharingManager.share(new ShareConfig().recordingId("level-1"), "1200", null);

        Intent shareActivity = TestSupport.startedIntent(game);
        Intent chooser = shareActivity.getParcelableExtra("EXTRA_SHARE_INTENT");
        for (Parcelable target : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            LabeledIntent intent = (LabeledIntent) target;
            System.out.println("Target: " + intent.getComponent().flattenToShortString() + " " + intent.getType());
            System.out.println("Message: " + intent.getStringExtra(Intent.EXTRA_TEXT));
            System.out.println("Media: " + intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        final String shareId = shareActivity.getStringExtra("EXTRA_SHARE_ID");
        TestSupport.waitFor(new Callable<byte[]>() {
            public byte[] call() {
                return api.uploads.get(shareId);
            }
        });
        File gif = MediaFormat.GIF.getFile(game, "level-1");
        System.out.println("GIF: " + gif + " (" + gif.length() + " bytes)");
        List<Share> shares = TestSupport.waitFor(new Callable<List<Share>>() {
            public List<Share> call() {
                List<Share> shares = Garlador.sharingManager.getShares(null, null);
                return shares.get(0).isSaved() ? shares : null;
            }
        });
        ShareJsonMapper json = new ShareJsonMapper();
        for (Share share : shares) {
            System.out.println("Stored share: " + json.toJson(share));
        }
        api.stop();
    }
}
