/*
 * Turns the chooser's chosen-component broadcast into a callback. The package of the picked app
 * and the share id carried in the intent go to the static listener.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Receives the chooser's report of the app that the user picked for a share.
 */
class ChannelSelection extends BroadcastReceiver {
    /**
     * Action of the broadcast that this receiver is registered for at run time.
     */
    static final String ACTION_SHARE_SELECTED = "co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED";

    interface ShareLifecycleListener {
        void onSharesUpdated(List<Share> shares);

        void onChannelSelected(String shareId, String channel);
    }

    // Set by Garlador.init; the receiver is registered once per application.
    static volatile ShareLifecycleListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (listener != null) {
            // A null component is passed on as a null channel. With no listener set, the selection
            // is dropped.
            listener.onChannelSelected(intent.getStringExtra("EXTRA_SHARE_ID"), chosen == null ? null : chosen.getPackageName());
        }
    }
}
