/*
 * Consumes a batch of purchases one after another and reports the outcomes. Each purchase gets one
 * BillingResult: code 0 on success, or the result carried by the BillingException. After the loop
 * the helper's async flag is cleared. Then, unless the helper has been disposed, each listener
 * that is set is called through the handler.
 */
package app.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ConsumeTask implements Runnable {
    public final IabHelper helper;
    public final IabHelper.OnConsumeFinishedListener listener;
    public final Handler handler;
    public final List<Purchase> purchases;
    public final IabHelper.BatchListener batchListener;

    public ConsumeTask(IabHelper helper, List<Purchase> purchases, IabHelper.OnConsumeFinishedListener listener, Handler handler,
                       IabHelper.BatchListener batchListener) {

        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
        this.batchListener = batchListener;

    }

    @Override
    public void run() {

        final List<BillingResult> resultList = new ArrayList<>();

        // A failed consume does not stop the loop, so resultList ends up index-aligned with
        // purchases.
        for (Purchase purchase : purchases) {
            try {
                helper.consume(purchase);
                resultList.add(new BillingResult(0,
                        "Successful consume of sku " + purchase.getSku()));
            }
            catch (BillingException e) {
                resultList.add(e.getResult());
            }
        }

        // Called only after every consume has been attempted and before any callback is posted.
        helper.flagEndAsync();

        if (!helper.disposed && null != listener) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // The single-purchase listener is told only about the first purchase and its
                    // result.
                    listener.onConsumeFinished(purchases.get(0), resultList.get(0));
                }
            });

        }

        if (!helper.disposed && null != batchListener) {
            handler.post(new Runnable() {
                @Override public void run() {
                    batchListener.onConsumeMultiFinished(purchases, resultList);
                }
            });

        }
    }
}
