/*
 * Adds a fixed set of headers, collected through the Builder, to every request that passes through
 * this OkHttp interceptor.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class HeaderInterceptor implements Interceptor {

    public static class Builder {
        /**
         * build() returns this same instance, so addHeader calls made after build() still change
         * the interceptor that was returned.
         */
        private final HeaderInterceptor interceptor;

        public Builder() {
            interceptor = new HeaderInterceptor();
        }

        public Builder addHeader(String name, String value) {
            interceptor.headers.put(name, value);
            return this;
        }

        public HeaderInterceptor build() {
            return interceptor;
        }

    }

    /**
     * Keyed by name, so a second addHeader with the same name replaces the stored value; iteration
     * order is unspecified.
     */
    private final Map<String, String> headers;

    private HeaderInterceptor() {
        this.headers = new HashMap<>();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // addHeader appends, so a header already on the request keeps its value and gains a
            // second value with the same name.
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return chain.proceed(builder.build());
    }

}
