/*
 * Talks to the share API over OkHttp. Every request goes through one client that adds fixed
 * headers and a Hawk Authorization header, and runs asynchronously through enqueue. Each public
 * method builds a request under the base URL and passes an ApiCallback to call. call turns the
 * response into onBody on success, or into onFailure on I/O errors and non-2xx codes. Results
 * reach the rest of the library only through the two listeners, which have to be set before the
 * matching responses arrive.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The API client: submits shares, fetches them and uploads their media. Calls are async.
 */
class ShareTracker {
    interface ShareSavedListener {
        void onSharesSaved(List<Share> shares);
    }

    interface ShareFileListener {
        void onShareFile(File file, Share share);
    }

    /**
     * Used for all JSON bodies. The charset parameter does not enter the Hawk payload hash, which
     * the tests compute over plain application/json.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final HttpUrl apiUrl;
    private final OkHttpClient client;
    private final ShareJsonMapper jsonMapper;
    private ShareSavedListener shareSavedListener;
    private ShareFileListener shareFileListener;

    ShareTracker(Context context, String apiUrl, String keyId, String key, ShareJsonMapper jsonMapper) {
        this.apiUrl = HttpUrl.get(apiUrl);
        this.jsonMapper = jsonMapper;
        HawkInterceptor.Builder hawk = new HawkInterceptor.Builder(keyId, key);
        // Bodies whose type is any media format's MIME type carry no hash field in the
        // Authorization header; JSON bodies do.
        for (MediaFormat format : MediaFormat.values()) {
            hawk.addUnhashedContentType(format.mimeType);
        }
        // Interceptors run in the order they are added, so the Hawk interceptor sees the request
        // with Accept and X-Garlador-App already set.
        this.client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor.Builder()
                        .addHeader("Accept", "application/json")
                        .addHeader("X-Garlador-App", context.getPackageName())
                        .build())
                .addInterceptor(hawk.build())
                .build();
    }

    void setShareSavedListener(ShareSavedListener listener) {
        this.shareSavedListener = listener;
    }

    void setShareFileListener(ShareFileListener listener) {
        this.shareFileListener = listener;
    }

    /**
     * POSTs the share; once the API answers with its id, the share is saved.
     */
    void submitShare(final Share share) {
        call(new Request.Builder().url(url("shares").build()).post(RequestBody.create(JSON, jsonMapper.toJson(share))), new ApiCallback() {
            @Override
            void onBody(String body) throws MalformedShareException {
                // Only a response whose data carries an id reports the share as saved. The
                // listener runs on OkHttp's callback thread.
                if (jsonMapper.fromJson(body, ShareResponse.class).getId() != null) {
                    shareSavedListener.onSharesSaved(Collections.singletonList(share));
                }
            }
        });
    }

    /**
     * Hands the API's copies of the shares to the callback.
     */
    void refreshShares(List<Share> shares, final Garlador.ShareCallback callback) {
        HttpUrl.Builder url = url("shares");
        for (Share share : shares) {
            // Adds one repeated id parameter per share, for example shares?id=a&id=b for two
            // shares.
            url.addQueryParameter("id", share.getShareId());
        }
        call(new Request.Builder().url(url.build()), new ApiCallback() {
            @Override
            void onBody(String body) throws MalformedShareException {
                // Wrapped in an ArrayList because Arrays.asList has a fixed size, so the callback
                // can add or remove entries.
                callback.shares(new ArrayList<>(Arrays.asList(jsonMapper.fromJson(body, Share[].class))));
            }
        });
    }

    /**
     * Uploads the share's media. A failed upload hands the file to the file listener; a file
     * from the shares folder is deleted once uploaded.
     */
    void trackFile(final Context context, MediaFormat format, final File file, final Share share) {
        RequestBody body = RequestBody.create(MediaType.parse(format.mimeType), file);
        // Sends a PUT to shares/<share id>/media with the format's MIME type as the Content-Type.
        call(new Request.Builder().url(url("shares/" + share.getShareId() + "/media").build()).put(body), new ApiCallback() {
            @Override
            void onBody(String body) {
                // Files outside the shares folder stay in place after the upload, and a failed
                // delete is only logged.
                if (file.getParentFile().equals(FileUtils.getSharesDir(context)) && !file.delete()) {
                    Logger.warn("Failed to delete file: %s", file.getAbsolutePath());
                }
            }

            @Override
            void onFailure() {
                shareFileListener.onShareFile(file, share);
            }
        });
    }

    void sendEvent(AnalyticsEvent event) {
        // A plain ApiCallback ignores both the body and any failure, so events are
        // fire-and-forget.
        call(new Request.Builder().url(url("events").build()).post(RequestBody.create(JSON, jsonMapper.toJson(event))), new ApiCallback());
    }

    private HttpUrl.Builder url(String path) {
        // addPathSegments splits on slashes, so shares/<id>/media becomes three segments appended
        // to the base path.
        return apiUrl.newBuilder().addPathSegments(path);
    }

    private void call(Request.Builder request, final ApiCallback callback) {
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.warn("API call failed: %s %s", call.request().url(), e);
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        Logger.warn("API call failed: %s %d", call.request().url(), response.code());
                        callback.onFailure();
                    } else {
                        callback.onBody(response.body().string());
                    }
                } catch (MalformedShareException e) {
                    // A malformed body is logged, but neither onFailure nor any listener is
                    // called.
                    Logger.error("Malformed API response", e);
                } finally {
                    // Closing in finally releases the connection even when onBody throws.
                    response.close();
                }
            }
        });
    }

    /**
     * No-op defaults, so each request overrides only the outcome it cares about.
     */
    private static class ApiCallback {
        void onBody(String body) throws MalformedShareException {
        }

        void onFailure() {
        }
    }
}
