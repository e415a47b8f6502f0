/*
 * Shares a referral link, and optionally recorded or supplied media, with other apps. The share
 * methods post their work to a dedicated handler thread. That work creates a Share with a fresh
 * referral code, starts encoding through the channel sender, submits the share to the tracker and
 * persists it. It then launches either ShareActivity wrapping a chooser or a direct send intent.
 * Shares are stored as a set of JSON strings in SharedPreferences; upserts and removals are
 * synchronized because tracker callbacks that mark shares saved or hand over encoded files also
 * write them. Other methods restore share files, resubmit unsaved shares, refresh targets at most
 * every five minutes and record the channel the user picked.
 */
package co.garlador.garlador;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

class SharingManager implements ShareTracker.ShareSavedListener, ShareTracker.ShareFileListener, ChannelSelection.ShareLifecycleListener {
    /**
     * buildSendIntent sends these packages plain text only, with no media stream and no HTML.
     */
    private static final Set<String> textOnlyPackages = new HashSet<>();
    /**
     * This list and the other keyword lists are matched as substrings of package names in
     * filterResolvedIntents, so "mail" matches "me.bluemail.mail" and any other package containing
     * it.
     */
    private static final List<String> facebookKeywords = new ArrayList<>();
    private static final List<String> emailKeywords = new ArrayList<>();
    private static final List<String> smsKeywords = new ArrayList<>();
    /**
     * The constructor fills this set only when MP4 is supported; it is static, so entries added by
     * one instance stay for all later ones.
     */
    private static final Set<String> mp4Packages = new HashSet<>();
    private static final List<String> twitterKeywords = new ArrayList<>();
    /**
     * This field is static and mutable, so every instance shares it; it prefixes both the
     * plain-text message and the HTML message.
     */
    private static String scoreMessage = "No way you'll beat my score";

    private final Context context;
    private final ShareJsonMapper jsonMapper;
    private final ReferralCodeProvider referralCodeProvider;
    private final ChannelShareSender channelSender;
    private final RecordingSessionFactory recordingSessionFactory;
    private final SharedPreferences prefs;
    private final Handler handler;

    private ShareTracker shareTracker;

    /**
     * Holds milliseconds from HawkCredentials.now(); the starting value of 0 makes the first
     * cleanupIfDue call refresh the targets.
     */
    private long lastCleanupTime = 0;
    private ShareTargetProvider targetProvider;

    /**
     * Set by onChannelSelected when the chooser reports the chosen app.
     */
    private String pendingShareId;

    static {
        textOnlyPackages.add("com.skype.raider");
        textOnlyPackages.add("com.Slack");
        textOnlyPackages.add("com.viber.voip");
        textOnlyPackages.add("com.zhihu.android");
        textOnlyPackages.add("me.bluemail.mail");

        facebookKeywords.add("facebook.orca");
        facebookKeywords.add("facebook.mlite");

        emailKeywords.add("email");
        emailKeywords.add("mail");
        emailKeywords.add("gm");
        emailKeywords.add("outlook");
        emailKeywords.add("k9");

        smsKeywords.add("messaging");
        smsKeywords.add("mms");
        smsKeywords.add("sms");
        smsKeywords.add("conversations");

        twitterKeywords.add("twitter");
    }

    public SharingManager(Context context,
                          ReferralCodeProvider referralCodeProvider,
                          ChannelShareSender channelSender,
                          RecordingSessionFactory recordingSessionFactory,
                          ShareTracker shareTracker,
                          ShareJsonMapper jsonMapper,
                          ShareTargetProvider targetProvider) {
        this.context = context;
        this.jsonMapper = jsonMapper;
        this.referralCodeProvider = referralCodeProvider;
        this.channelSender = channelSender;
        this.recordingSessionFactory = recordingSessionFactory;
        this.shareTracker = shareTracker;
        // Registering this object routes the tracker's callbacks to onSharesSaved, onSharesUpdated
        // and onShareFile, which persist shares and move files.
        this.shareTracker.setShareSavedListener(this);
        this.shareTracker.setShareFileListener(this);
        this.prefs = context.getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE);
        // Building and starting share intents runs on this handler's thread, one queued task after
        // another, never on the caller's thread.
        this.handler = FileUtils.createHandler("ShareThread");
        this.targetProvider = targetProvider;

        // The package names are added to a static set; constructing again adds the same strings,
        // which the set ignores.
        if (MediaFormat.MP4.isSupported(context)) {
            mp4Packages.add("com.facebook.katana");  // Facebook
            mp4Packages.add("com.facebook.lite");  // Facebook
            mp4Packages.add("com.instagram.android");  // Instagram
            mp4Packages.add("com.tencent.androidqqmail");  // QQ email
            mp4Packages.add("com.twitter.android");  // Twitter
            mp4Packages.add("com.zing.zalo");
        }
    }

    public static String getScoreMessage() {
        return scoreMessage;
    }

    public static void setScoreMessage(String scoreMessage) {
        SharingManager.scoreMessage = scoreMessage;
    }

    @Nullable
    String getPendingShareId() {
        return pendingShareId;
    }

    void setPendingShareId(@Nullable String id) {
        this.pendingShareId = id;
    }

    void post(Runnable action) {
        this.handler.post(action);
    }

    /**
     * Builds the share intent on the share thread and starts it.
     *
     * @param config the configuration for the share, or null for the defaults
     * @param score text passed on when building the share link
     * @param recipient extras to add to the send intents. Can be null.
     */
    public void share(final @Nullable ShareConfig config,
                      final @NonNull String score,
                      final @Nullable Bundle recipient) {
        // This time is stamped on the caller's thread, before the task waits in the handler queue.
        ShareActivity.shareStartTime = System.nanoTime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final long methodStartTime = System.nanoTime();

                final Intent intent = buildShareIntent(config, score, recipient);

                context.startActivity(intent);

                Garlador.sendEvent(ShareLinkBuilder.buildShareEvent(Garlador.getIdentity().getUserId(), referralCodeProvider.getLastReferralCode().getShareId()));

                Logger.logDuration("SharingManager.share", methodStartTime);
            }
        });
    }

    /**
     * Builds an intent which opens ShareActivity with an application chooser for the share.
     * See {@link SharingManager#share(ShareConfig, String, Bundle)}.
     */
    @NonNull Intent buildShareIntent(@Nullable ShareConfig config, @NonNull String score, @Nullable Bundle recipient) {
        if (config == null) {
            config = new ShareConfig();
        }
        final Share share = config.createShare();

        final RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        final EncodeConfig encodeConfig = recordingSessionFactory.getEncodeConfig(recordingConfig);
        final Uri shareUri = buildShareUri(share, score);

        final File optionalGifFile;
        // With a recording, encoding starts for each ShareEncoding, and the intent is built at
        // once without waiting for the encoders.
        if (encodeConfig.hasRecording(this.context)) {
            final List<ShareEncoding> encodings = ShareEncoding.getEncodings();
            // The barrier has one party per encoding, so with two encodings it is
            // CyclicBarrier(2); with a single encoding none is created.
            final CyclicBarrier completionBarrier = encodings.size() > 1 ? new CyclicBarrier(encodings.size()) : null;
            for (ShareEncoding encoding : encodings) {
                encodeFor(encoding, encodeConfig, config, share, completionBarrier);
            }
            // A null file makes buildChooserIntent choose a file per target, from mp4Packages or
            // from the target's own format.
            optionalGifFile = null;
        } else { // Supplied gif or video, just write to disk as is
            File optionalFile = null;
            share.markMediaSupplied();

            // A resource id takes precedence over a file path; when neither is set the file stays
            // null and the per-target files are used.
            if (config.getResourceId() != 0) {
                optionalFile = FileUtils.fromResource(context, config.getResourceId());
            } else if (config.getFilePath() != null) {
                optionalFile = FileUtils.fromPath(context, config.getFilePath());
            }

            optionalGifFile = optionalFile;
        }
        // The share is submitted and saved before the intent is returned, so it is persisted even
        // if the user picks no app.
        shareTracker.submitShare(share);
        saveShare(share);

        String shareUrl = shareUri.toString();
        String shareMessage = prependScoreMessage(shareUrl);
        String htmlText = toHtml(shareUrl);

        final Intent chooserIntent = buildChooserIntent(encodeConfig.getRecordingId(), shareMessage, htmlText, share.getShareId(), optionalGifFile, recipient);

        final Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        intent.putExtra("EXTRA_SHARE_ID", share.getShareId());

        // FLAG_ACTIVITY_NEW_TASK is added only below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Shares using the specified channel, falling back on a generic share.
     *
     * @param config the configuration for the share, or null for the defaults
     * @param score text passed on when building the share link
     * @param channel partial package names of the apps to share with
     */
    private void shareToChannels(final @Nullable ShareConfig config,
                                 final String score,
                                 final @NonNull List<String> channel) {
        // Uses the same handler pattern as share(), with a channel-specific intent in place of
        // ShareActivity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final long methodStartTime = System.nanoTime();

                final Intent shareIntent = buildChannelIntent(config, score, channel);

                context.startActivity(shareIntent);

                Garlador.sendEvent(ShareLinkBuilder.buildShareEvent(Garlador.getIdentity().getUserId(), referralCodeProvider.getLastReferralCode().getShareId()));

                Logger.logDuration("SharingManager.shareToChannels", methodStartTime);
            }
        });
    }

    /**
     * Builds an intent which will send GIF data to an app selected by the user.
     * Will either show application chooser or share directly to an app if it is
     * the only match, and falls back on the generic share intent if no app matches.
     */
    @NonNull Intent buildChannelIntent(@Nullable ShareConfig config,
                                       @NonNull String score,
                                       @NonNull List<String> channel) {
        if (config == null) {
            config = new ShareConfig();
        }
        // Unlike buildShareIntent, this path always starts encoding, whether or not a recording
        // exists, and always attaches the GIF file.
        final Share share = config.createShare();
        Uri shareUri = buildShareUri(share, score);
        shareTracker.submitShare(share);
        saveShare(share);

        PackageManager pm = context.getPackageManager();

        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        final EncodeConfig encodeConfig = recordingSessionFactory.getEncodeConfig(recordingConfig);

        final List<ShareEncoding> encodings = ShareEncoding.getEncodings();
        final CyclicBarrier completionBarrier = encodings.size() > 1 ? new CyclicBarrier(encodings.size()) : null;
        for (ShareEncoding encoding : encodings) {
            encodeFor(encoding, encodeConfig, config, share, completionBarrier);
        }

        // getFileUri returns null when the file provider is misconfigured; buildSendIntent then
        // sends the message as text/plain.
        Uri fileUri = getFileUri(MediaFormat.GIF.getFile(context, encodeConfig
                .getRecordingId()));

        Intent intent = new Intent(Intent.ACTION_SEND);
        String shareUrl = shareUri.toString();
        String shareMessage = prependScoreMessage(shareUrl);
        String htmlText = toHtml(shareUrl);

        // Only the first keyword is passed as the receiving package, so the text-only check and
        // the URI grant use that keyword string; an empty list passes null, which becomes "".
        buildSendIntent(intent, fileUri, shareMessage, htmlText, null, channel.size() > 0 ? channel.get(0) : null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        List<Intent> intentList = filterResolvedIntents(pm, intent, channel);

        final Intent finalIntent;
        if (intentList == null) {
            // With no matching app this calls buildShareIntent, which creates and saves a second
            // Share with its own referral code and starts encoding again.
            finalIntent = buildShareIntent(config, score, null);
        } else {
            // With three matches, the chooser's base is match 0 and matches 1 and 2 become initial
            // intents; with exactly one match, that clone is returned and launched directly.
            Intent chooserIntent = Intent.createChooser(intentList.get(0), "Share GIF");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Add other apps which can process this content as an additional initial intent
            Intent firstIntent = intentList.remove(0);
            Parcelable[] additionalIntents = intentList.toArray(new Parcelable[intentList.size()]);
            if (additionalIntents.length != 0) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, additionalIntents);
                finalIntent = chooserIntent;
            } else {
                finalIntent = firstIntent;
            }
        }

        return finalIntent;
    }

    public void shareToFacebookMessenger(final @Nullable ShareConfig config,
                                         final String score) {
        shareToChannels(config, score, facebookKeywords);
    }

    public void shareToTwitter(final @Nullable ShareConfig config,
                               final String score) {
        shareToChannels(config, score, twitterKeywords);
    }

    public void shareToSms(final @Nullable ShareConfig config,
                           final String score) {
        shareToChannels(config, score, smsKeywords);
    }

    public void shareToEmail(final @Nullable ShareConfig config,
                             final String score) {
        shareToChannels(config, score, emailKeywords);
    }

    private Uri buildShareUri(Share share, String score) {
        // Each call creates a new referral code and attaches it to the share before the link is
        // built against the garlador_host resource.
        ReferralCode referralCode = this.referralCodeProvider.createReferralCode();
        share.setReferralCode(referralCode);
        return share.buildUrl(referralCode, context.getResources().getString(R.string.garlador_host), score);
    }

    private Intent buildChooserIntent(String recordingId, String sendText, String htmlText, String shareId, @Nullable File gifFile, Bundle recipient) {
        final long startTime = System.nanoTime();

        // Placeholder content for the chooser's base intent; the apps themselves get the intents in EXTRA_INITIAL_INTENTS.
        Uri dummyUri = Uri.parse("file:///dummy/file.gif");

        // The empty receiving package keeps this base intent off the text-only path, so it carries
        // the stream and the HTML text.
        Intent sendIntent = buildSendIntent(new Intent(), dummyUri, sendText, htmlText, null, "");

        sendIntent.setAction(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        // From API level 22 on, the chooser reports the selected app through an IntentSender.
        final Intent chooserIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent targetedShareIntent = new Intent(ChannelSelection.ACTION_SHARE_SELECTED);
            targetedShareIntent.putExtra("EXTRA_SHARE_ID", shareId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share,
            // replacing its extra with the newest share id.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, targetedShareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            chooserIntent = Intent.createChooser(sendIntent, "Share GIF", pi.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(sendIntent, "Share GIF");
        }

        // The linked set keeps the provider's target order in the chooser.
        final Set<LabeledIntent> initialIntents = new LinkedHashSet<>();

        for (ShareTarget target : targetProvider.getTargets()) {
            String packageName = target.getPackageName();

            // File choice for each target: a supplied file for every target, otherwise MP4 for
            // packages in mp4Packages, otherwise the target's own format, all keyed by
            // recordingId.
            File targetFile = gifFile != null ? gifFile : (mp4Packages.contains(packageName) ? MediaFormat.MP4.getFile(context, recordingId) : target.getFormat().getFile(context, recordingId));
            Intent intent = buildSendIntent(null, getFileUri(targetFile), sendText, htmlText, recipient, packageName);
            // An explicit component makes each initial intent open exactly the target's activity.
            intent.setComponent(new ComponentName(packageName, target.getClassName()));

            if ("com.discord".equalsIgnoreCase(packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            initialIntents.add(new LabeledIntent(intent, packageName, target.getLabel(), target.getIcon()));
        }

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new LabeledIntent[initialIntents.size()]));

        Logger.logDuration("getChooserIntent", startTime);

        return chooserIntent;
    }

    /**
     * @param pm A PackageManager instance to resolve intents with
     * @param resolveIntent The intent to resolve
     * @param preferredPackages A list of partial package names to filter by.
     * @return A list of intents which should be used for sending. Null if no resolved activity matches.
     */
    private List<Intent> filterResolvedIntents(PackageManager pm, Intent resolveIntent, List<String> preferredPackages) {
        // Flags 0 is passed, so the query only lists the activities that can handle the send
        // intent.
        List<ResolveInfo> list = pm.queryIntentActivities(resolveIntent, 0);

        final List<Map<String, String>> matches = new ArrayList<>();
        for (ResolveInfo ri : list) {
            boolean matching = false;

            if (ri.activityInfo == null) {
                continue;
            }

            for (String packageName : preferredPackages) {
                // One matching keyword is enough; "sms" matches any package whose name contains
                // "sms".
                if (ri.activityInfo.packageName.contains(packageName)) {
                    matching = true;
                    break;
                }
            }

            if (matching) {
                Map<String, String> info = new HashMap<>();
                info.put("packageName", ri.activityInfo.packageName);
                info.put("className", ri.activityInfo.name);
                matches.add(info);
            }
        }

        // Null, not an empty list, signals that nothing matched; buildChannelIntent relies on that
        // to fall back.
        if (matches.isEmpty()) {
            return null;
        } else {
            List<Intent> result = new ArrayList<>();
            for (Map<String, String> match : matches) {
                // The clone keeps the extras, type and flags of the resolved intent; setClassName
                // then pins it to the matched activity.
                Intent intent = (Intent) resolveIntent.clone();
                intent.setPackage(match.get("packageName"));
                intent.setClassName(match.get("packageName"), match.get("className"));
                result.add(intent);
            }
            return result;
        }
    }

    private void encodeFor(@NonNull ShareEncoding encoding, @NonNull EncodeConfig encodeConfig, @NonNull ShareConfig shareConfig, @NonNull Share share, @Nullable CyclicBarrier barrier) {
        // barrier is null when only one encoding runs.
        channelSender.startEncoding(encoding, encodeConfig, shareConfig, share, shareTracker, barrier);
    }

    @Nullable
    private Uri getFileUri(@NonNull File file) {
        final String authority = fileProviderAuthority();
        try {
            // A null return is the signal, used by buildSendIntent, that no provider matches the
            // authority.
            return GarladorFileProvider.getUriForFile(context, authority, file);
        } catch (NullPointerException e) {
            Logger.error("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", authority);
            Logger.exception(e);
            return null;
        }
    }

    private String prependScoreMessage(final String link) {
        return getScoreMessage() + "\n" + link;
    }

    private String toHtml(final String link) {
        String strippedLink = link.replaceFirst("[a-z]+://", "");
        return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", getScoreMessage(), link, strippedLink);
    }

    /**
     * Builds an intent to be used for sending.
     * @param existingIntent Existing intent to re-use.
     * @param uri Content to add.
     * @param text The message text content.
     * @param htmlText The message HTML content.
     * @param recipient Extras to add, if any.
     * @param receivingPackage The package name of the receiver.
     * @return A formatted intent.
     */
    private Intent buildSendIntent(@Nullable Intent existingIntent,
                                   @Nullable Uri uri,
                                   String text,
                                   String htmlText,
                                   @Nullable Bundle recipient,
                                   @Nullable String receivingPackage) {
        // Normalizing to "" keeps both the set lookup and grantUriPermission away from null.
        receivingPackage = receivingPackage == null ? "" : receivingPackage;

        Intent sendIntent;
        // The text-only path ignores existingIntent, uri and htmlText and always builds a fresh
        // ACTION_SEND intent.
        if (textOnlyPackages.contains(receivingPackage)) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            if (recipient != null) {
                sendIntent.putExtras(recipient);
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
        } else {
            if (existingIntent == null) {
                sendIntent = new Intent(Intent.ACTION_SEND);
            } else {
                sendIntent = existingIntent;
            }
            if (recipient != null) {
                sendIntent.putExtras(recipient);
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);

            if (uri != null) {
                // The MIME type comes from the content resolver for the provider URI.
                sendIntent.setType(context.getContentResolver().getType(uri));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Grant read access to the receiving package only
                context.grantUriPermission(receivingPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                sendIntent.setType("text/plain");
            }
        }

        return sendIntent;
    }

    /**
     * Must equal the authority of the provider declared in the app manifest, e.g. "<app
     * package>.garlador_file_provider".
     */
    private String fileProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

    public void saveShare(@Nullable Share share) {
        if (share != null) {
            // A null share is ignored.
            upsertShare(share);
        }
    }

    /**
     * Replaces the stored share with the same id, or appends it. Stored entries without a referral
     * code are never matched. Synchronized with removeShares: the tracker calls back on its own
     * threads.
     */
    private synchronized void upsertShare(final Share share) {
        boolean shareIsPersisted = false;
        // Each upsert reads and rewrites the whole stored set. With [A, B] stored, upserting B'
        // gives [A, B'] and upserting C gives [A, B, C].
        List<Share> localShares = loadShares();
        for (int i = 0; i < localShares.size(); i++) {
            if (localShares.get(i).getReferralCode() != null) {
                if (localShares.get(i).getShareId().equals(share.getShareId())) {
                    shareIsPersisted = true;
                    localShares.set(i, share);
                    break;
                }
            }
        }

        if (!shareIsPersisted) {
            localShares.add(share);
        }

        storeShares(localShares);
    }

    private List<Share> loadShares() {
        // The empty default covers a missing key; a string set has no order, so shares load in
        // arbitrary order.
        final Set<String> encodedShares = prefs.getStringSet("garlador-shares", Collections.emptySet());
        final List<Share> shares = new ArrayList<>();
        for (String encodedShare : encodedShares) {
            try {
                Share share = jsonMapper.fromJson(encodedShare, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (MalformedShareException e) {
                // A skipped entry is also dropped from storage on the next storeShares, which
                // rewrites only what loaded.
                Logger.error("Local share JSON was malformed, skipping it");
            }
        }
        return shares;
    }

    private void storeShares(@Nullable List<Share> shares) {
        if (shares != null) {
            // Shares without a referral code are dropped and identical JSON strings collapse into
            // one; apply() writes asynchronously.
            final Set<String> encodedShares = new HashSet<>();
            for (Share share : shares) {
                if (share.getReferralCode() != null) {
                    encodedShares.add(jsonMapper.toJson(share));
                }
            }
            prefs.edit().putStringSet("garlador-shares", encodedShares).apply();
        }
    }

    /**
     * Returns a list of shares based on the given filter. The returned list
     * is immediately available, and the list that is passed to the callback includes
     * an updated set.
     *
     * @param callback optional
     * @param shareFilter optional
     */
    public List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter shareFilter) {
        // This is a snapshot of storage; the callback later receives the refreshed copies.
        final List<Share> loadedShares = loadShares();

        final List<Share> shares = new ArrayList<>();
        if (shareFilter != null) {
            for (Share share : loadedShares) {
                try {
                    if (shareFilter.accept(share)) {
                        shares.add(share);
                    }
                } catch (RuntimeException e) {
                    // The first RuntimeException from the filter ends the scan and is rethrown
                    // wrapped in WrappedException.
                    throw new WrappedException(e);
                }
            }
        } else {
            shares.addAll(loadedShares);
        }

        // When nothing matches, no refresh runs and the callback is never invoked.
        if (shares.size() > 0) {
            fetchShares(shares, callback);
        }
        return shares;
    }

    private void fetchShares(List<Share> shares, final Garlador.ShareCallback callback) {
        shareTracker.refreshShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> shares) {
                // Refreshed shares are persisted before the caller's callback sees them.
                deliverShares(shares, callback);
            }
        });
    }

    private void deliverShares(List<Share> shares, final Garlador.ShareCallback callback) {
        // Each upsert rewrites the whole set, so n shares cost n full loads and stores.
        for (Share share : shares) {
            upsertShare(share);
        }
        if (callback != null) {
            try {
                callback.shares(shares);
            } catch (RuntimeException e) {
                // A callback failure is rethrown wrapped, after every share has been persisted.
                throw new WrappedException(e);
            }
        }
    }

    /**
     * Removes the stored shares accepted by the given filter.
     *
     * @param shareFilter the filter selecting the shares to remove
     */
    public synchronized void removeShares(final Garlador.ShareFilter shareFilter) {
        List<Share> loadedShares = loadShares();
        List<Share> shares = new ArrayList<>();
        for (Share share : loadedShares) {
            // Shares the filter rejects are kept; a null filter throws as soon as one share is
            // stored.
            if (!shareFilter.accept(share)) {
                shares.add(share);
            }
        }
        storeShares(shares);
    }


    @Override
    public void onSharesSaved(List<Share> shares) {
        // Saved and updated notifications are handled the same way: the shares are marked saved,
        // then persisted.
        markSharesComplete(shares);
    }

    @Override
    public void onShareFile(File file, Share share) {
        moveFileForShare(file, share);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        markSharesComplete(shares);
    }

    private void markSharesComplete(List<Share> shares) {
        for (Share share : shares) {
            // Marking a share saved before persisting it keeps resendUnsentShares from submitting
            // it again.
            share.setSaved(true);
        }
        deliverShares(shares, null);
    }

    void moveFileForShare(File file, final Share share) {
        File sharesDir = FileUtils.getSharesDir(context);
        final String extension = FileUtils.getExtension(file);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        };

        // Delete old files, if any
        List<File> oldFiles = new ArrayList<File>(Arrays.asList(sharesDir.listFiles(filter)));
        oldFiles = FileUtils.sortByLastModified(oldFiles, true);
        // Deletes files with the same extension until one is left, so four existing files lose
        // three; which one survives depends on sortByLastModified's order.
        while (oldFiles.size() >= 2) {
            File oldFile = oldFiles.remove(0);
            if (!oldFile.delete()) {
                Logger.warn("Failed to delete file: %s", oldFile.getAbsolutePath());
            }
        }

        // The name is the share id followed by the extension, which restoreFiles reverses to
        // recover the id.
        File savedFile = new File(sharesDir.getAbsolutePath() + '/' + share.getShareId() + extension);

        // A failed rename is only logged, and the file stays where it was.
        if (!file.renameTo(savedFile)) {
            Logger.warn("Unable to rename " + file.getPath() + " to " + savedFile.getPath());
        }
    }

    // Hands every media file in the share directory back to the tracker, together with its share.
    void restoreFiles() {
        for (File file : FileUtils.getSharesDir(context).listFiles()) {
            MediaFormat fileFormat = null;
            for (MediaFormat format : MediaFormat.values()) {
                // The first format whose extension ends the name is used; files matching no format
                // are skipped.
                if (file.getName().endsWith(format.extension)) {
                    fileFormat = format;
                    break;
                }
            }
            if (fileFormat != null) {
                // replace removes every occurrence of the extension text, not just the suffix;
                // "abc.gif" gives "abc".
                String shareId = file.getName().replace(fileFormat.extension, "");

                Share share = null;
                // The stored shares are reloaded for each file, and with no break the last share
                // with this id wins.
                for (Share s : loadShares()) {
                    if (s.getShareId().equals(shareId)) {
                        share = s;
                    }
                }
                if (share == null) {
                    // An unknown id gets a placeholder share whose referral code carries that id,
                    // so the file can still be tracked.
                    share = new Share(null, null);
                    share.setReferralCode(new ReferralCode(null, shareId, prefs));
                }
                shareTracker.trackFile(context, fileFormat, file, share);
            }
        }
    }

    void resendUnsentShares() {
        for (Share share : loadShares()) {
            if (!share.isSaved()) {
                // Only shares not yet marked saved by a tracker callback are submitted again.
                shareTracker.submitShare(share);
            }
        }
    }

    void cleanupIfDue() {
        // The interval is 5 * 60 * 1000 = 300,000 ms.
        if (HawkCredentials.now() - lastCleanupTime >= 5 * 60 * 1000) {
            targetProvider.refresh();
            lastCleanupTime = HawkCredentials.now();
        }
    }

    @Override
    public void onChannelSelected(String shareId, String channel) {
        // The share id becomes the pending share id; the channel goes into the event.
        setPendingShareId(shareId);
        // Besides the event, the choice is also handed to the target provider for the share id.
        AnalyticsEvent event = new AnalyticsEvent("share-channel-selected", Garlador.getIdentity().getUserId());
        event.properties.channel = channel;
        Garlador.sendEvent(event);

        targetProvider.recordSelection(shareId, channel);
    }

}
