package co.garlador.garlador;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds a Hawk Authorization header to each request. Retries once after a 401 whose Hawk challenge
 * carries a server timestamp.
 */
class HawkInterceptor implements cx {

    /**
     * Server time in seconds from the WWW-Authenticate challenge, e.g. ts="1500000000".
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("ts=\"([0-9]+)\"");

    /**
     * The algorithm is always HMAC-SHA256. build() sets credentials on the same interceptor every
     * time it is called.
     */
    public static class Builder {
        private final String id;
        private final String key;
        private HawkInterceptor interceptor;
        private HawkCredentials.HashAlgorithm algorithm;

        public Builder(String id, String key) {
            this.algorithm = HawkCredentials.HashAlgorithm.HMAC_SHA256;
            this.interceptor = new HawkInterceptor();
            this.id = id;
            this.key = key;
        }

        public Builder extra(Object extra) {
            interceptor.extra = extra;
            return this;
        }

        public Builder addHeaderName(String headerName) {
            interceptor.headerNames.add(headerName);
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
    private final Set<String> headerNames;

    private HawkInterceptor() {
        this.headerNames = new HashSet<>();
    }

    @Override
    public de fab(cx.fab chain) throws IOException {
        dc signedRequest = addAuthHeader(chain.fab());
        de response = chain.fab(signedRequest);
        return retryIfUnauthorized(signedRequest, response, chain);
    }

    private dc addAuthHeader(dc request) throws IOException {
        long startTime  = System.nanoTime();

        fq buffer = null;
        String contentType = null;
        dd body = request.joy();
        if (body != null) {
            cy mediaType = body.fab();
            contentType = mediaType.fab() + "/" + mediaType.lit();

            // Bodies of listed content types are not buffered, so buffer stays null for them.
            if (!headerNames.contains(contentType)) {
                buffer = new fq();
                fr geoSink = fz.fab(fz.fab(buffer.joy()));
                body.fab(geoSink);
                geoSink.close();
            }
        }

        String header = this.credentials.createHeader(
                request.fab().fab(),
                request.lit(),
                contentType,
                extra == null ? null : extra.toString(),
                buffer);

        dc signedRequest = request.epic()
                .lit("Authorization")
                .lit("Authorization", header)
                .lit();
        Logger.logDuration("HawkInterceptor.addAuthHeader", startTime);
        return signedRequest;
    }

    private de retryIfUnauthorized(dc originalRequest, de response, cx.fab chain) throws IOException {
        // Any status other than 401 is returned unchanged.
        if (response.lit() != 401) {
            return response;
        }

        String wwwAuthenticate = response.fab("www-authenticate");
        if (wwwAuthenticate == null || !wwwAuthenticate.startsWith("Hawk")) {
            return response;
        }

        Matcher timestampMatcher = TIMESTAMP_PATTERN.matcher(wwwAuthenticate);
        if (!timestampMatcher.find()) {
            return response;
        }

        // The Hawk ts is in seconds, so it is scaled to milliseconds: 1500000000 becomes
        // 1500000000000. The retried response is returned as it is, so there is at most one retry.
        HawkCredentials.syncClock(Long.valueOf(timestampMatcher.group(1)) * 1000L);
        // The 401 response is closed before the request is re-signed and sent again.
        response.close();
        return chain.fab(addAuthHeader(originalRequest));
    }

}
