/*
 * Gives a stable per-install user id, creating a random UUID on first use and storing it under
 * "user-id". It is synchronized so that two first calls cannot create different ids.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The user of this install: the user id is made once and kept in the preferences.
 */
class Identity {
    private final SharedPreferences prefs;

    Identity(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    synchronized String getUserId() {
        String userId = prefs.getString("user-id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user-id", userId).apply();
        }
        return userId;
    }
}
