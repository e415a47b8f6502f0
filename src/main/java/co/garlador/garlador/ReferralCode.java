/*
 * Holds a referral code and its share id, and stores both in SharedPreferences as the most recent
 * pair so ReferralCodeProvider can read them back.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

class ReferralCode {
    @JsonKey(name = "code")
    private final String code;
    @JsonKey(name = "share_id")
    private final String shareId;
    /**
     * Transient, so Gson neither writes nor reads it; only the code and the share id go into a
     * share's JSON.
     */
    private final transient SharedPreferences prefs;

    ReferralCode(String code, String shareId, SharedPreferences prefs) {
        this.code = code;
        this.shareId = shareId;
        this.prefs = prefs;
    }

    String getCode() {
        return code;
    }

    String getShareId() {
        return shareId;
    }

    /**
     * Keeps this code as the last one made.
     */
    void save() {
        prefs.edit().putString("last-referral-code", code).putString("last-share-id", shareId).apply();
    }
}
