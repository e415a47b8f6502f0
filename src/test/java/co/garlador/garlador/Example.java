/*
 * Walks through one share from start to end. It records three frames, shares them with score 1200,
 * and prints every chooser target with its message and media. It then waits for the GIF upload and
 * prints the GIF. Last, it waits until the stored share is saved and prints its JSON.
 */
package co.garlador.garlador;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.os.Parcelable;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The example: a game shares a recording and its score. Run with `mvn -Pexample test`. */
public class Example extends TestSupport {
    @Override
    void installApps() throws Exception {
        // Installs one app that accepts image/gif, so the chooser lists one initial target.
        install("com.example.chat", "image/gif");
    }

    @Test
    public void shareRecording() throws Exception {
        writeFrames("level-1", 3, 64, 48);
        Garlador.sharingManager.share(new ShareConfig().recordingId("level-1"), "1200", null);

        Intent shareActivity = startedIntent();
        Intent chooser = shareActivity.getParcelableExtra("EXTRA_SHARE_INTENT");
        for (Parcelable target : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            LabeledIntent intent = (LabeledIntent) target;
            System.out.println("Target: " + intent.getComponent().flattenToShortString() + " " + intent.getType());
            System.out.println("Message: " + intent.getStringExtra(Intent.EXTRA_TEXT));
            System.out.println("Media: " + intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        String shareId = shareActivity.getStringExtra("EXTRA_SHARE_ID");
        waitFor(() -> api.uploads.get(shareId));
        File gif = MediaFormat.GIF.getFile(game, "level-1");
        System.out.println("GIF: " + gif + " (" + gif.length() + " bytes)");
        List<Share> shares = waitFor(() -> {
            List<Share> stored = Garlador.sharingManager.getShares(null, null);
            // The first stored share is only marked saved after the API accepts it; until then the
            // lambda yields null.
            return stored.get(0).isSaved() ? stored : null;
        });
        for (Share share : shares) {
            System.out.println("Stored share: " + new ShareJsonMapper().toJson(share));
        }
    }
}
