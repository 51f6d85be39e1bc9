/*
 * Stand-in for the Google Play in-app billing service (not part of the app). It answers as a store
 * where nothing has been paid for: billing is supported, no purchase is owned, every SKU it is asked
 * about has details with a price, a buy answers USER_CANCELED (so no buy intent and no purchase),
 * and a consume answers ITEM_NOT_OWNED.
 *
 * A test hands it to the helper's bindService (Robolectric), e.g.:
 *   Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
 *   ResolveInfo info = new ResolveInfo(); info.serviceInfo = new ServiceInfo();
 *   info.serviceInfo.packageName = "com.android.vending"; info.serviceInfo.name = "InAppBillingService";
 *   shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
 *   shadowOf(app).setComponentNameAndServiceForBindService(
 *           new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
 */
package standin.billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price of every SKU: 0.99 GBP. */
    public static final long PRICE_MICROS = 990000L;
    public static final String PRICE = "£0.99";
    public static final String CURRENCY_CODE = "GBP";

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", PRICE)
                            .put("price_amount_micros", PRICE_MICROS)
                            .put("price_currency_code", CURRENCY_CODE)
                            .put("title", sku + " (stand-in)")
                            .put("description", sku)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
