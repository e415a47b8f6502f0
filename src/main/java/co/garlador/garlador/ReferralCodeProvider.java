/*
 * Makes random eight-character referral codes, each paired with a fresh UUID as its share id.
 * Every new code is recorded as the latest one through ReferralCode.save, and the latest pair can
 * be rebuilt from the preferences on request.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

class ReferralCodeProvider {
    private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    ReferralCodeProvider(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    ReferralCode createReferralCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        ReferralCode referralCode = new ReferralCode(code.toString(), UUID.randomUUID().toString(), prefs);
        referralCode.save();
        return referralCode;
    }

    ReferralCode getLastReferralCode() {
        // When nothing has been saved yet, both fields are null, but the returned object itself is
        // never null.
        return new ReferralCode(prefs.getString("last-referral-code", null), prefs.getString("last-share-id", null), prefs);
    }
}
