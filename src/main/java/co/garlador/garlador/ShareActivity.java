/*
 * Sits between the share request and the chooser. It launches the chooser intent passed in
 * EXTRA_SHARE_INTENT. When the result comes back, it checks EXTRA_SHARE_ID against
 * SharingManager's pending id before handing on the matching stored shares. The activity always
 * finishes after one result.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Opens the chooser of a share and, when it returns, hands the share that the chooser reported
 * to onSharesUpdated.
 */
public class ShareActivity extends Activity {
    /**
     * Written elsewhere before this activity starts; onCreate reads it for Logger.logDuration.
     */
    static volatile long shareStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a recreated activity does not open a second chooser.
        if (savedInstanceState == null) {
            Logger.logDuration("ShareActivity", shareStartTime);
            startActivityForResult(getIntent().getParcelableExtra("EXTRA_SHARE_INTENT"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final SharingManager sharingManager = Garlador.sharingManager;
        final String shareId = getIntent().getStringExtra("EXTRA_SHARE_ID");
        if (sharingManager != null && shareId != null && shareId.equals(sharingManager.getPendingShareId())) {
            // Cleared before the callback, so a later result carrying the same id does not report
            // the share twice.
            sharingManager.setPendingShareId(null);
            sharingManager.onSharesUpdated(sharingManager.getShares(null, new Garlador.ShareFilter() {
                @Override
                public boolean accept(@NonNull Share share) {
                    return shareId.equals(share.getShareId());
                }
            }));
        }
        finish();
    }
}
