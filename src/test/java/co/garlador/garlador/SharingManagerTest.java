/*
 * Exercises the share flow through the Garlador singleton under Robolectric, with each test
 * reading back the intent the share thread started from the game activity. From that intent it
 * unwraps the chooser and checks the per-app target intents. Which targets appear, and with which
 * media type, depends on the packages installed before or during the test. Work that reaches the
 * server, such as stored shares and events, happens off the test thread, so the tests poll the
 * ApiServer fields with waitFor. In chooserReportsTheSelectionOfEachShare the order of calls
 * matters, because earlier selections change the pending share id and the order of later targets.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SharingManagerTest extends TestSupport {
    @Override
    void installApps() throws Exception {
        // These run in startGame before Garlador.init: three packages accept image/gif and one
        // accepts video/mp4.
        install("com.example.chat", "image/gif");
        install("com.Slack", "image/gif");
        install("com.twitter.android", "image/gif");
        install("com.example.video", "video/mp4");
    }

    private Intent share(ShareConfig config) throws Exception {
        // Every share here uses score 42, which the link carries as ?score=42.
        // getNextStartedActivity removes what it returns, so each share must be read exactly once,
        // or a later read picks up an older intent.
        Garlador.sharingManager.share(config, "42", null);
        return startedIntent();
    }

    /**
     * The intent that ShareActivity receives wraps the chooser under EXTRA_SHARE_INTENT, and the
     * chooser lists its targets in EXTRA_INITIAL_INTENTS. A missing package fails the test
     * outright instead of giving null.
     */
    private static Intent target(Intent shareActivity, String packageName) {
        Intent chooser = shareActivity.getParcelableExtra("EXTRA_SHARE_INTENT");
        for (Parcelable target : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (((Intent) target).getComponent().getPackageName().equals(packageName)) {
                return (Intent) target;
            }
        }
        throw new AssertionError(packageName + " is not a target");
    }

    /**
     * The type comes from the content provider serving the stream Uri, not from the type set on
     * the intent.
     */
    private String typeOfStream(Intent intent) {
        return game.getContentResolver().getType((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareOpensChooserWithEachTargetsMediaAndLink() throws Exception {
        // Writes two 32x32 frames, which the share is expected to turn into level-1.gif.
        writeFrames("level-1", 2, 32, 32);
        Intent shareActivity = share(new ShareConfig().recordingId("level-1"));
        assertEquals(ShareActivity.class.getName(), shareActivity.getComponent().getClassName());
        final String shareId = shareActivity.getStringExtra("EXTRA_SHARE_ID");

        // No filter is given, and the first stored share is taken as the one just made.
        Share stored = Garlador.sharingManager.getShares(null, null).get(0);
        assertEquals(shareId, stored.getShareId());
        // Built as referral code for the path and score as the query, so a code X with score 42
        // ends in X?score=42.
        String link = "https://garlador.co/" + stored.getReferralCode().getCode() + "?score=42";
        Intent chat = target(shareActivity, "com.example.chat");
        // The text is the score message, a newline, then the link. stopApi resets the message
        // after each test.
        assertEquals("No way you'll beat my score\n" + link, chat.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(chat.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<a href=\"" + link + "\">"));
        assertEquals("image/gif", typeOfStream(chat));
        assertTrue(((Uri) chat.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/level-1.gif"));
        // The package that registered only image/gif is still expected to get the mp4, so media is
        // chosen per package, not only by intent filter.
        assertEquals("video/mp4", typeOfStream(target(shareActivity, "com.twitter.android")));
        assertEquals("video/mp4", typeOfStream(target(shareActivity, "com.example.video")));
        // This package registered image/gif but is expected to get plain text with no stream.
        Intent slack = target(shareActivity, "com.Slack");
        assertEquals("text/plain", slack.getType());
        assertNull(slack.getParcelableExtra(Intent.EXTRA_STREAM));

        // Events are posted asynchronously, so this polls until the first event exists, which must
        // be the share event for this id.
        JsonObject event = waitFor(() -> api.events.isEmpty() ? null : api.events.get(0));
        assertEquals("share", event.get("name").getAsString());
        assertEquals(shareId, event.getAsJsonObject("properties").get("shareId").getAsString());
        // waitFor treats false as not ready, so this waits until the server holds the share under
        // its share id.
        waitFor(() -> api.shares.containsKey(shareId));
    }

    @Test
    public void suppliedMediaGoesToEveryTarget() throws Exception {
        File clip = new File(game.getCacheDir(), "clip.gif");
        // Only three bytes, not a full image. FileProvider derives the type from the .gif
        // extension, so the content is never read here.
        new FileOutputStream(clip).write(new byte[] {'G', 'I', 'F'});
        // A supplied file replaces the per-app media: every media-taking target, including the mp4
        // package, gets clip.gif.
        Intent shareActivity = share(new ShareConfig().filePath(clip.getPath()));
        for (String packageName : Arrays.asList("com.example.chat", "com.twitter.android", "com.example.video")) {
            Intent target = target(shareActivity, packageName);
            assertTrue(((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/clip.gif"));
            assertEquals("image/gif", typeOfStream(target));
        }
    }

    @Test
    public void channelSharesGoToMatchingAppsOrFallBack() throws Exception {
        // These are installed after the game started, so channel lookups are expected to see
        // packages added at share time.
        install("com.google.android.gm", "image/gif");
        install("com.android.mms", "image/gif");
        install("org.example.sms", "image/gif");

        // With exactly one matching package, email is expected to go straight to it as an explicit
        // ACTION_SEND.
        Garlador.sharingManager.shareToEmail(null, "42");
        Intent email = startedIntent();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("com.google.android.gm", email.getComponent().getPackageName());

        Garlador.sharingManager.shareToSms(null, "42");
        Intent sms = startedIntent();
        // Here a chooser is expected instead, carrying a single initial intent.
        assertEquals(Intent.ACTION_CHOOSER, sms.getAction());
        assertEquals(1, sms.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // No package for this channel is installed, so the call falls back to the general share
        // activity.
        Garlador.sharingManager.shareToFacebookMessenger(null, "42");
        assertEquals(ShareActivity.class.getName(), startedIntent().getComponent().getClassName());
    }

    /**
     * Simulates the user picking an app by firing the chooser's result sender with
     * EXTRA_CHOSEN_COMPONENT. Idling the main looper lets the receiver run before the caller
     * asserts.
     */
    private void select(Intent shareActivity, String packageName) throws Exception {
        Intent chooser = shareActivity.getParcelableExtra("EXTRA_SHARE_INTENT");
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        Intent chosen = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(packageName, packageName + ".SendActivity"));
        sender.sendIntent(game, 0, chosen, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooserReportsTheSelectionOfEachShare() throws Exception {
        Intent first = share(null);
        select(first, "com.example.video");
        // A selection makes that share pending, and the next selection replaces it.
        assertEquals(first.getStringExtra("EXTRA_SHARE_ID"), Garlador.sharingManager.getPendingShareId());
        Intent second = share(null);
        select(second, "com.example.video");
        String secondId = second.getStringExtra("EXTRA_SHARE_ID");
        assertEquals(secondId, Garlador.sharingManager.getPendingShareId());
        // anyMatch is used because the share events arrive in the same list as the selection
        // event.
        waitFor(() -> api.events.stream().anyMatch(e -> e.get("name").getAsString().equals("share-channel-selected")
                && e.getAsJsonObject("properties").get("channel").getAsString().equals("com.example.video")));

        // After two selections of the video package, it is expected to be listed first.
        Intent chooser = share(null).getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent firstTarget = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.video", firstTarget.getComponent().getPackageName());

        // Recreates ShareActivity from the second share's intent; setup runs it far enough to
        // start the chooser for a result.
        Activity activity = Robolectric.buildActivity(ShareActivity.class, second).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK must finish the activity, clear the pending id and mark the second share
        // saved.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertNull(Garlador.sharingManager.getPendingShareId());
        assertTrue(Garlador.sharingManager.getShares(null, share -> share.getShareId().equals(secondId)).get(0).isSaved());
    }

    @Test
    public void scoreMessageStartsTheNextShare() throws Exception {
        // The message is static and outlives the test, which is why stopApi restores the default.
        SharingManager.setScoreMessage("Beat this");
        Intent chat = target(share(null), "com.example.chat");
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).startsWith("Beat this\nhttps://garlador.co/"));
    }
}
