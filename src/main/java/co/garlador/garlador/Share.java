/*
 * Holds one share's state as it is kept on the device and sent to the API: the recording id, the
 * creation time, the referral code and two flags. The share id is read through the referral code,
 * so a share without a code has no id. Gson fills the non-final fields through their JsonKey
 * names.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * One share of a recording or of supplied media. Its share id is its referral code's.
 */
class Share {
    @JsonKey(name = "recording_id")
    @Nullable
    private String recordingId;
    @JsonKey(name = "created_at")
    @Nullable
    private Date createdAt;
    @JsonKey(name = "referral_code")
    @Nullable
    private ReferralCode referralCode;
    @JsonKey(name = "media_supplied")
    private boolean mediaSupplied;
    @JsonKey(name = "saved")
    private boolean saved;

    Share(@Nullable String recordingId, @Nullable Date createdAt) {
        this.recordingId = recordingId;
        this.createdAt = createdAt;
    }

    @Nullable
    ReferralCode getReferralCode() {
        return referralCode;
    }

    void setReferralCode(ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    @Nullable
    String getShareId() {
        // Null until setReferralCode has been called.
        return referralCode == null ? null : referralCode.getShareId();
    }

    void markMediaSupplied() {
        mediaSupplied = true;
    }

    boolean isSaved() {
        return saved;
    }

    void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * The share link: https://<host>/<code>?score=<score>
     */
    Uri buildUrl(ReferralCode code, String host, String score) {
        // Uses only its arguments and none of the share's fields. appendPath and
        // appendQueryParameter percent-encode the code and the score.
        return new Uri.Builder().scheme("https").authority(host).appendPath(code.getCode())
                .appendQueryParameter("score", score).build();
    }
}
