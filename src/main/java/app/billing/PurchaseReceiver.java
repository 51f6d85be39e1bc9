package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the billing service's broadcast that purchases were updated
 * (com.android.vending.billing.PURCHASES_UPDATED) and passes it on to its listener.
 */
public class PurchaseReceiver extends BroadcastReceiver {
    public interface OnPurchaseUpdateListener {
        void receivedBroadcast();
    }

    public final OnPurchaseUpdateListener listener;

    public PurchaseReceiver(OnPurchaseUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.receivedBroadcast();
    }
}
