/*
 * Tests the share bookkeeping and the API client against a local fake API and MockWebServer. It
 * checks that shares are saved, filtered, refreshed and removed across restarts, and that events
 * keep the user id. Unsent media and shares must go out at the next start, and old waiting files
 * must be pruned. Targets are re-queried on a timer, dates and shares round-trip through JSON, and
 * requests carry fixed headers and a Hawk Authorization header with one clock-synced retry.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class ShareTrackerTest extends TestSupport {
    private String newShareId() {
        // Each call creates a new share with no config and score 7, and returns its id from the
        // intent.
        return Garlador.sharingManager.buildShareIntent(null, "7", null).getStringExtra("EXTRA_SHARE_ID");
    }

    private static Share share(String shareId) {
        Share share = new Share("level-1", new Date());
        // Null preferences work as long as nothing calls save on this referral code.
        share.setReferralCode(new ReferralCode("code", shareId, null));
        return share;
    }

    private boolean savedLocally(String shareId) {
        // Uses substring checks on each stored JSON string; the saved flag is written as
        // "saved":true.
        return game.getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE).getStringSet("garlador-shares", null).stream().anyMatch(json -> json.contains(shareId) && json.contains("\"saved\":true"));
    }

    @Test
    public void storedSharesAreSavedFilteredRefreshedAndRemoved() throws Exception {
        String kept = newShareId();
        String removed = newShareId();
        // Waits until the API has accepted both shares and each stored copy is marked saved.
        waitFor(() -> savedLocally(kept) && savedLocally(removed));
        assertTrue(api.shares.containsKey(kept));

        List<List<Share>> delivered = new CopyOnWriteArrayList<>();
        Garlador.ShareFilter onlyKept = share -> share.getShareId().equals(kept);
        // The filtered list comes back at once with one share, and the API's refreshed copy
        // arrives later through the callback.
        assertEquals(1, Garlador.sharingManager.getShares(delivered::add, onlyKept).size());
        List<Share> refreshed = waitFor(() -> delivered.isEmpty() ? null : delivered.get(0));
        assertEquals(kept, refreshed.get(0).getShareId());

        Garlador.sharingManager.removeShares(share -> share.getShareId().equals(removed));
        Garlador.sharingManager.saveShare(share("added-id"));
        // Re-initializing reads the stored shares again, which proves the removal and the addition
        // reached the preferences.
        Garlador.init(game, api.url(), "test-id", "test-key");
        Set<String> ids = new HashSet<>();
        for (Share share : Garlador.sharingManager.getShares(null, null)) {
            ids.add(share.getShareId());
        }
        assertEquals(new HashSet<>(Arrays.asList(kept, "added-id")), ids);
    }

    @Test
    public void eventsCarryTheUserIdKeptAcrossRestarts() throws Exception {
        String userId = Garlador.getIdentity().getUserId();
        // The second event is sent after re-initializing, and the API must see the same user id on
        // it.
        Garlador.sendEvent(new AnalyticsEvent("first", userId));
        Garlador.init(game, api.url(), "test-id", "test-key");
        Garlador.sendEvent(new AnalyticsEvent("second", Garlador.getIdentity().getUserId()));
        waitFor(() -> api.events.size() == 2);
        assertEquals(userId, api.events.get(1).get("userId").getAsString());
    }

    @Test
    public void mediaAndSharesThatMissedTheApiAreSentAtTheNextStart() throws Exception {
        // With the API down, the share cannot be submitted, and its GIF waits in the shares folder
        // under the share id.
        api.stop();
        writeFrames("level-1", 2, 16, 16);
        Garlador.sharingManager.buildShareIntent(new ShareConfig().recordingId("level-1"), "7", null);
        Share unsent = Garlador.sharingManager.getShares(null, null).get(0);
        File waiting = new File(FileUtils.getSharesDir(game), unsent.getShareId() + ".gif");
        waitFor(waiting::exists);
        assertFalse(savedLocally(unsent.getShareId()));

        api = new ApiServer();
        Garlador.init(game, api.url(), "test-id", "test-key");
        // After a restart against a live API, the waiting file is uploaded and deleted, and the
        // share is later marked saved.
        waitFor(() -> api.uploads.containsKey(unsent.getShareId()) && !waiting.exists());
        waitFor(() -> savedLocally(unsent.getShareId()));
    }

    @Test
    public void onlyTwoFilesWaitPerExtension() throws Exception {
        File shares = FileUtils.getSharesDir(game);
        for (int i = 0; i < 3; i++) {
            File old = new File(shares, "old" + i + ".gif");
            old.createNewFile();
            // Modification times are 1,000,000, 2,000,000 and 3,000,000 ms, so old2 is the newest
            // and old0 the oldest.
            old.setLastModified(1000000L * (i + 1));
        }
        File media = new File(FileUtils.getMediaDir(game), "level-1.gif");
        media.createNewFile();
        Garlador.sharingManager.moveFileForShare(media, share("new"));
        // Adding new.gif leaves two GIFs, the newest old one and the new one; old0 and old1 are
        // deleted.
        assertEquals(new HashSet<>(Arrays.asList("old2.gif", "new.gif")), new HashSet<>(Arrays.asList(shares.list())));
    }

    @Test
    public void targetsAreQueriedAgainAtMostEveryFiveMinutes() throws Exception {
        // Lets earlier share work finish before the app is installed.
        drainShareThread();
        install("com.example.chat", "image/gif");
        Garlador.sharingManager.cleanupIfDue();
        Intent chooser = Garlador.sharingManager.buildShareIntent(null, "7", null).getParcelableExtra("EXTRA_SHARE_INTENT");
        // The cleanup right after the install is not due yet, so the cached list still has no
        // targets.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // Moving the Hawk clock five minutes ahead makes the next cleanup due; it re-queries and
        // finds the new app.
        HawkCredentials.syncClock(System.currentTimeMillis() + 5 * 60 * 1000);
        Garlador.sharingManager.cleanupIfDue();
        chooser = Garlador.sharingManager.buildShareIntent(null, "7", null).getParcelableExtra("EXTRA_SHARE_INTENT");
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void datesAndSharesGoThroughJsonAndBack() throws Exception {
        UtcDateFormat format = UtcDateFormat.getThreadInstance();
        Date date = format.parse("2026-12-15T08:30:00.000+0200");
        // The same instant written with +0200, with +02:00, and as 06:30 Z.
        assertEquals(date, format.parse("2026-12-15T08:30:00.000+02:00"));
        assertEquals(date, format.parse("2026-12-15T06:30:00.000Z"));
        // Runs 20000 parses on parallel threads, with the seconds cycling from 0 to 59. Any parse
        // that differs from the expected instant is counted, and none may differ.
        assertEquals(0, java.util.stream.IntStream.range(0, 20000).parallel().filter(i -> !new Date(date.getTime() + i % 60 * 1000L).equals(
                UtcDateFormat.getThreadInstance().parse(String.format("2026-12-15T06:30:%02d.000Z", i % 60), new java.text.ParsePosition(0)))).count());
        TimeZone zone = TimeZone.getDefault();
        try {
            // formatWithColon writes in the default time zone: UTC gives Z, and GMT+2 gives +02:00
            // with the local wall time 08:30.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("2026-12-15T06:30:00.000Z", new UtcDateFormat().formatWithColon(date));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            assertEquals("2026-12-15T08:30:00.000+02:00", new UtcDateFormat().formatWithColon(date));
        } finally {
            // Restoring the zone keeps it from leaking into other tests.
            TimeZone.setDefault(zone);
        }

        ShareJsonMapper mapper = new ShareJsonMapper();
        String json = mapper.toJson(share("share-id"));
        assertTrue(json.contains("\"created_at\":\""));
        // Reading the JSON and writing it again must give the same text.
        assertEquals(json, mapper.toJson(mapper.fromJson(json, Share.class)));
        try {
            mapper.fromJson("{\"created_at\":\"yesterday\"}", Share.class);
            throw new AssertionError("malformed JSON was read");
        } catch (MalformedShareException expected) {
        }
        game.getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE).edit()
                .putStringSet("garlador-shares", new HashSet<>(Arrays.asList(json, "{\"saved\":"))).commit();
        assertEquals(1, Garlador.sharingManager.getShares(null, null).size());
    }

    private static Map<String, String> hawkFields(String header) {
        Map<String, String> fields = new java.util.HashMap<>();
        // Captures each name="value" pair of a Hawk header, for example id, ts, nonce, hash and
        // mac.
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    @Test
    public void requestsCarryHawkHeaderAndFixedHeaders() throws Exception {
        MockWebServer server = new MockWebServer();
        // An answer with data.id makes submitShare report the share as saved; the empty second
        // answer serves the upload.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":\"1\"}}"));
        server.enqueue(new MockResponse());
        ShareTracker tracker = new ShareTracker(game, server.url("/v1/").toString(), "key-id", "secret", new ShareJsonMapper());
        tracker.setShareSavedListener(shares -> { });
        Share share = share("share-id");
        tracker.submitShare(share);
        RecordedRequest submitted = server.takeRequest();
        assertEquals("application/json", submitted.getHeader("Accept"));
        assertEquals(game.getPackageName(), submitted.getHeader("X-Garlador-App"));
        Map<String, String> hawk = hawkFields(submitted.getHeader("Authorization"));
        assertEquals("key-id", hawk.get("id"));
        java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
        // The payload hash is the base64 SHA-256 of the lines hawk.1.payload, the content type
        // without its charset, and the body, each ending in a newline.
        String hash = Base64.encodeToString(sha256.digest(("hawk.1.payload\napplication/json\n" + submitted.getBody().readUtf8() + "\n").getBytes()), Base64.NO_WRAP);
        assertEquals(hash, hawk.get("hash"));
        // The normalized string lists ts, nonce, method, path, lower-case host, port and hash,
        // then an empty line, each ending in a newline. The mac is its HMAC-SHA256 under the key.
        String normalized = "hawk.1.header\n" + hawk.get("ts") + "\n" + hawk.get("nonce") + "\nPOST\n/v1/shares\n"
                + server.getHostName().toLowerCase() + "\n" + server.getPort() + "\n" + hash + "\n\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        assertEquals(Base64.encodeToString(mac.doFinal(normalized.getBytes()), Base64.NO_WRAP), hawk.get("mac"));

        File media = new File(game.getCacheDir(), "clip.gif");
        media.createNewFile();
        tracker.trackFile(game, MediaFormat.GIF, media, share);
        RecordedRequest upload = server.takeRequest();
        assertEquals("image/gif", upload.getHeader("Content-Type"));
        // Media uploads carry no hash field.
        assertNull(hawkFields(upload.getHeader("Authorization")).get("hash"));

        server.enqueue(new MockResponse());
        new okhttp3.OkHttpClient.Builder().addInterceptor(new HawkInterceptor.Builder("key-id", "secret").build()).build()
                .newCall(new okhttp3.Request.Builder().url(server.url("/v1/events")).post(okhttp3.RequestBody.create(null, "untyped")).build()).execute().close();
        hash = Base64.encodeToString(sha256.digest("hawk.1.payload\n\nuntyped\n".getBytes()), Base64.NO_WRAP);
        assertEquals(hash, hawkFields(server.takeRequest().getHeader("Authorization")).get("hash"));
        server.shutdown();
    }

    @Test
    public void unauthorizedWithHawkTsIsRetriedOnceWithSyncedClock() throws Exception {
        MockWebServer server = new MockWebServer();
        long serverSeconds = System.currentTimeMillis() / 1000 + 3600;
        // The script is two 401s that report a server time one hour ahead, then a 401 without ts,
        // then a 500.
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Hawk ts=\"" + serverSeconds + "\""));
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Hawk ts=\"" + serverSeconds + "\""));
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Hawk error=\"Bad mac\""));
        server.enqueue(new MockResponse().setResponseCode(500));
        ShareTracker tracker = new ShareTracker(game, server.url("/").toString(), "key-id", "secret", new ShareJsonMapper());
        tracker.sendEvent(new AnalyticsEvent("retried", "user"));
        server.takeRequest();
        long retriedTs = Long.parseLong(hawkFields(server.takeRequest().getHeader("Authorization")).get("ts"));
        // The retry's ts follows the server time from the header, within 2 s.
        assertTrue(Math.abs(retriedTs - serverSeconds) <= 2);

        tracker.sendEvent(new AnalyticsEvent("not retried", "user"));
        tracker.sendEvent(new AnalyticsEvent("failed", "user"));
        server.takeRequest();
        server.takeRequest();
        // The pause gives any unexpected retry time to arrive before the count. Four requests
        // means the first event was retried once and the other two were not retried at all.
        Thread.sleep(200);
        assertEquals(4, server.getRequestCount());
        server.shutdown();
    }
}
