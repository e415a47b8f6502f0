/*
 * Chainable holder of an optional recording id; id returns this so that calls can chain.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

class RecordingConfig {
    private String id;

    RecordingConfig id(@Nullable String id) {
        this.id = id;
        return this;
    }

    @Nullable
    String getId() {
        return id;
    }
}
