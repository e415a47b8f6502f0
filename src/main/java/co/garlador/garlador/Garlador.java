/*
 * Static entry point that holds the SDK's singletons. Every init call builds a fresh Identity,
 * ShareTracker and SharingManager and installs the manager as the channel-selection listener. It
 * also registers the chooser receiver once per application context and queues recovery work on the
 * manager. getIdentity and sendEvent read fields that init sets, so init must run first.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * The SDK's start: init creates the sharing parts and sends the API's events.
 */
public class Garlador {
    public interface ShareCallback {
        void shares(@NonNull List<Share> shares);
    }

    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    static volatile SharingManager sharingManager;
    private static volatile ShareTracker shareTracker;
    private static volatile Identity identity;
    /**
     * Application context that the receiver was registered with. It is compared by reference to
     * skip a second registration.
     */
    private static Context receiverContext;

    /**
     * Starts the SDK for the game's Activity, against the API at apiUrl with the Hawk key id and
     * key. Files and shares left by an earlier run are sent again on the share thread.
     */
    public static synchronized void init(@NonNull Context context, @NonNull String apiUrl, @NonNull String keyId, @NonNull String key) {
        SharedPreferences prefs = context.getSharedPreferences("co.garlador", Context.MODE_PRIVATE);
        ShareJsonMapper jsonMapper = new ShareJsonMapper();
        identity = new Identity(prefs);
        shareTracker = new ShareTracker(context, apiUrl, keyId, key, jsonMapper);
        final SharingManager manager = new SharingManager(context, new ReferralCodeProvider(prefs), new ChannelShareSender(context),
                new RecordingSessionFactory(context), shareTracker, jsonMapper, new ShareTargetProvider(context, prefs));
        sharingManager = manager;
        // Each init replaces the listener, so chooser selections reach the newest manager.
        ChannelSelection.listener = manager;
        // At run time: a manifest receiver gets no implicit broadcast from API 26.
        if (receiverContext != context.getApplicationContext()) {
            receiverContext = context.getApplicationContext();
            receiverContext.registerReceiver(new ChannelSelection(), new IntentFilter(ChannelSelection.ACTION_SHARE_SELECTED));
        }
        // Runs in this order: files are restored, unsent shares are resent, then cleanup runs if
        // it is due.
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.restoreFiles();
                manager.resendUnsentShares();
                manager.cleanupIfDue();
            }
        });
    }

    static Identity getIdentity() {
        return identity;
    }

    static void sendEvent(AnalyticsEvent event) {
        // shareTracker is null until init runs, so calling this earlier throws
        // NullPointerException.
        shareTracker.sendEvent(event);
    }
}
