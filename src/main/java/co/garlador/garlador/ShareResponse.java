/*
 * Holds a response whose "data" object carries an "id"; getId returns that id, or null when either
 * data or id is missing.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

class ShareResponse {
    private static class Data {
        @JsonKey(name = "id")
        @Nullable
        String id;
    }

    @JsonKey(name = "data")
    @Nullable
    private Data data;

    @Nullable
    public String getId() {
        return data == null ? null : data.id;
    }
}
