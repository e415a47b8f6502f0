/*
 * Signs each outgoing OkHttp request with a Hawk Authorization header. HawkCredentials computes
 * the header from the URL, the method, the content type, the optional extra string and the
 * serialized body. The body is left out when its content type is in the excluded set. After the
 * response arrives, a 401 whose www-authenticate header starts with "Hawk" and carries ts="digits"
 * syncs the clock and re-sends the request once, signed again. Credentials are set only in
 * Builder.build(), so an interceptor is usable only after build() has run.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

class HawkInterceptor implements Interceptor {

    /**
     * Group 1 is the digit run inside ts="..."; for ts="1700" it yields "1700", which
     * retryIfUnauthorized turns into 1,700,000 ms.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("ts=\"([0-9]+)\"");

    /**
     * The builder fills in one interceptor instance created by its constructor; build() returns
     * that same instance each time, with fresh credentials.
     */
    public static class Builder {
        private final String id;
        private final String key;
        private HawkInterceptor interceptor;
        private HawkCredentials.HashAlgorithm algorithm;

        public Builder(String id, String key) {
            // No builder method changes this, so signing always uses HMAC_SHA256.
            this.algorithm = HawkCredentials.HashAlgorithm.HMAC_SHA256;
            this.interceptor = new HawkInterceptor();
            this.id = id;
            this.key = key;
        }

        public Builder extra(Object extra) {
            // Only extra.toString() is signed, and it is evaluated again on every request.
            interceptor.extra = extra;
            return this;
        }

        public Builder addUnhashedContentType(String contentType) {
            // The match is on "type/subtype" only, so adding "multipart/form-data" also excludes
            // "multipart/form-data; boundary=x".
            interceptor.unhashedContentTypes.add(contentType);
            return this;
        }

        public HawkInterceptor build() {
            interceptor.credentials = new HawkCredentials(this.id, this.key, this.algorithm);
            return interceptor;
        }
    }

    private Object extra;
    private HawkCredentials credentials;
    // Content types ("type/subtype") whose body is not passed on for signing
    private final Set<String> unhashedContentTypes;

    private HawkInterceptor() {
        this.unhashedContentTypes = new HashSet<>();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request signedRequest = addAuthHeader(chain.request());
        // The signed request, not the caller's, is kept for the retry; addAuthHeader drops its old
        // Authorization header before signing again.
        Response response = chain.proceed(signedRequest);
        return retryIfUnauthorized(signedRequest, response, chain);
    }

    private Request addAuthHeader(Request request) throws IOException {
        long startTime  = System.nanoTime();

        Buffer buffer = null;
        String contentType = null;
        RequestBody body = request.body();
        if (body != null) {
            MediaType mediaType = body.contentType();
            // A body with no media type gives a null contentType; HashSet.contains(null) is false,
            // so such a body is still hashed.
            contentType = mediaType == null ? null : mediaType.type() + "/" + mediaType.subtype();

            if (!unhashedContentTypes.contains(contentType)) {
                buffer = new Buffer();
                BufferedSink sink = Okio.buffer(Okio.sink(buffer.outputStream()));
                body.writeTo(sink);
                // Closing the sink flushes the bytes it has buffered into buffer before the buffer
                // is handed to createHeader.
                sink.close();
            }
        }

        // buffer is null when there is no body or the type is excluded, and contentType is null
        // when there is no body.
        String header = this.credentials.createHeader(
                request.url().url(),
                request.method(),
                contentType,
                extra == null ? null : extra.toString(),
                buffer);

        Request signedRequest = request.newBuilder()
                .removeHeader("Authorization")
                .header("Authorization", header)
                .build();
        Logger.logDuration("HawkInterceptor.addAuthHeader", startTime);
        return signedRequest;
    }

    private Response retryIfUnauthorized(Request originalRequest, Response response, Interceptor.Chain chain) throws IOException {
        // Only one retry is made; whatever the second proceed returns, another 401 included, goes
        // back to the caller.
        if (response.code() != 401) {
            return response;
        }

        String wwwAuthenticate = response.header("www-authenticate");
        // The prefix check is case-sensitive, so a challenge starting with "hawk" is returned
        // untouched.
        if (wwwAuthenticate == null || !wwwAuthenticate.startsWith("Hawk")) {
            return response;
        }

        Matcher timestampMatcher = TIMESTAMP_PATTERN.matcher(wwwAuthenticate);
        if (!timestampMatcher.find()) {
            return response;
        }

        // The Hawk ts value is in seconds and is scaled to milliseconds; a digit run too long for
        // a long makes parseLong throw NumberFormatException.
        HawkCredentials.syncClock(Long.parseLong(timestampMatcher.group(1)) * 1000L);
        // The first response is closed before proceeding again, so its connection resources are
        // released before the second call.
        response.close();
        return chain.proceed(addAuthHeader(originalRequest));
    }

}
