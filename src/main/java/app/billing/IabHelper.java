/*
 * Talks to the Play in-app billing service (API version 3, item type "inapp") through its bound
 * interface. startSetup must run first: it binds the service and sets setupDone only once
 * isBillingSupported answers 0, and queries and consume check that flag and disposed before
 * touching billingService. queryInventory fills an Inventory in two steps: the owned purchases,
 * paged by continuation token and each kept only if its RSA signature verifies against
 * signatureBase64, then optionally the SKU details. Inside the helper, failures travel as int
 * response codes and are turned into BillingException at the public entry points; getResponseDesc
 * gives their text for the logs.
 */
package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import app.log.ActionLog;
import app.log.DateTimeHelper;

/**
 * The app's in-app billing helper (Play billing API version 3, item type "inapp"). It binds the
 * Play billing service, queries the owned purchases and the SKU details, and consumes purchases.
 * The shop screen (LevActivityFrag_Iab) launches the buy intent and reads its result itself.
 * One asynchronous operation runs at a time (flagStartAsync / flagEndAsync).
 */
public class IabHelper {
    public static final String TAG = "IabHelper";

    /**
     * Only logDebug reads this; logError writes whether or not it is set.
     */
    public boolean debugLog = false;
    /**
     * Set true by the connection callback only after isBillingSupported returns 0; checkSetupDone
     * throws until then, and startSetup throws once it is set.
     */
    public boolean setupDone = false;
    public boolean disposed = false;
    /**
     * Together with asyncOperation, lets at most one operation started through flagStartAsync run
     * at a time; asyncOperation holds its name for the log and the exception text.
     */
    public boolean asyncInProgress = false;
    public String asyncOperation = "";
    public Context context;
    public DateTimeHelper logger;
    public IInAppBillingService billingService;
    public ServiceConnection serviceConnection;
    public int requestCode;
    public String purchasingItemType;
    /**
     * Base64 of the X.509-encoded RSA public key; verifyPurchase parses it on every call and
     * rejects every purchase while it is empty.
     */
    public String signatureBase64;
    public OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface BatchListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    /**
     * @param app             the application; its logger is used.
     * @param base64PublicKey the app's licence key from the Play console, which signs the purchases.
     */
    public IabHelper(ActionLog app, String base64PublicKey) {
        // The application context is kept rather than app itself; logger may be null, which both
        // log methods allow for.
        context = app.getApplicationContext();
        logger = app.dateTimeHelper;
        signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the Play billing service and checks that it supports in-app items. The listener gets
     * the result once the service has connected, or at once when no billing service exists.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final String logTag = TAG + " startSetup: ";
        checkNotDisposed();
        // A second call is refused once setup has succeeded; after a failed check setupDone stays
        // false.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug(logTag, "Starting in-app billing setup.");
        // The listener is only reached from these callbacks, which Android runs on the main thread
        // after bindService.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug(logTag, "Billing service disconnected.");
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A helper disposed of before the connection arrived drops the result, so the
                // listener is not called at all.
                if (disposed) return;
                logDebug(logTag, "Billing service connected.");
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // 3 is the billing API version and "inapp" the item type used by every service
                    // call in this class; any non-zero answer goes to the listener as it is, and
                    // setupDone stays false.
                    int response = billingService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        if (listener != null) listener.onIabSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    logDebug(logTag, "In-app billing version 3 supported for " + packageName);
                    // Set before the listener runs, so the listener may call queryInventoryAsync
                    // or consume straight away.
                    setupDone = true;
                }
                catch (RemoteException e) {
                    // -1001 is the helper's own code, which getResponseDesc describes as a remote
                    // exception during initialization.
                    if (listener != null) listener.onIabSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
                    e.printStackTrace();
                    return;
                }
                if (listener != null) listener.onIabSetupFinished(new BillingResult(0, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding only when a service in the Play Store package answers the intent lets a device
        // without it report 3 (billing unavailable) at once instead of never calling back.
        if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // no billing service on this device
            if (listener != null) listener.onIabSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the owned purchases and, when querySkuDetails, the details of those and of moreSkus
     * on a worker thread; the listener is called on the thread that called this.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Created on the calling thread, so that thread's Looper is where the listener is posted;
        // the calling thread must therefore have a Looper.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Throws IllegalStateException if another async operation is still flagged, before any
        // thread is started.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays this success result unless queryInventory throws a BillingException; then
                // inventory stays null and the listener gets the exception's result.
                BillingResult result = new BillingResult(0, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                }
                catch (BillingException e) {
                    result = e.getResult();
                }
                // The flag is cleared before the listener is posted, so the listener may start
                // another async operation.
                flagEndAsync();

                final BillingResult result_f = result;
                final Inventory inventory_f = inventory;
                // A helper disposed of while the query ran drops the result without calling the
                // listener.
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            listener.onQueryInventoryFinished(result_f, inventory_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Makes blocking remote calls on the caller's thread, which is why queryInventoryAsync runs it
     * on a worker.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try {
            Inventory inventory = new Inventory();
            int response = queryPurchases(inventory);
            // Any non-zero code from queryPurchases, including -1003 when a single signature
            // failed, fails the whole refresh, and the verified purchases are not returned.
            if (response != 0) throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            if (querySkuDetails) {
                // Skipped when querySkuDetails is false, leaving skuDetailsMap empty.
                response = querySkuDetails(inventory, moreSkus);
                if (response != 0) throw new BillingException(response, "Error refreshing inventory (querying prices of items).");
            }
            return inventory;
        }
        catch (RemoteException e) {
            // A RemoteException from any service call maps to -1001, keeping the original as
            // cause.
            throw new BillingException(-1001, "Remote exception while refreshing inventory.", e);
        }
        catch (JSONException e) {
            // Malformed purchase or SKU JSON, thrown from the Purchase or SkuDetails constructor,
            // maps to -1002.
            throw new BillingException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** Adds the owned purchases whose signature verifies to the inventory. */
    public int queryPurchases(Inventory inventory) throws JSONException, RemoteException {
        final String logTag = TAG + " queryPurchases: ";
        boolean verificationFailed = false;
        // null asks for the first page; each later call passes the token the previous page
        // returned, and the loop ends when a page returns no token or an empty one.
        String continueToken = null;
        do {
            logDebug(logTag, "Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != 0) {
                logDebug(logTag, "getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            // All three lists must be present; a page lacking any of them aborts with -1002, while
            // purchases added from earlier pages stay in the inventory.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                logError(logTag, "Bundle returned from getPurchases() doesn't contain required fields.");
                return -1002;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read by the same index, so entry i of one belongs
            // with entry i of the other.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                if (verifyPurchase(purchaseData, signature)) {
                    Purchase purchase = new Purchase("inapp", purchaseData, signature);
                    logDebug(logTag, "Sku is owned: " + purchase.sku);
                    inventory.purchaseMap.put(purchase.sku, purchase);
                }
                else {
                    logError(logTag, "Purchase signature verification FAILED: " + purchaseData);
                    verificationFailed = true;
                }
            }
            // Failed signatures do not stop the paging; they only change the final result.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        // For example, two verified purchases and one failed one leave both verified purchases in
        // the map and return -1003.
        return verificationFailed ? -1003 : 0;
    }

    /** Adds the details of the owned SKUs and of moreSkus to the inventory. */
    public int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        final String logTag = TAG + " querySkuDetails: ";
        // Starts from the skus just found owned and adds each of moreSkus not already present:
        // owned {a} with moreSkus [a, b] queries [a, b].
        ArrayList<String> skuList = new ArrayList<>(inventory.purchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With nothing to ask for, this succeeds without a remote call.
        if (skuList.size() == 0) return 0;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
        // Without DETAILS_LIST the response code is returned; if that code is 0, or missing, which
        // getResponseCodeFromBundle also reads as 0, the call still fails with -1002.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = getResponseCodeFromBundle(skuDetails);
            logDebug(logTag, "getSkuDetails() failed: " + getResponseDesc(response));
            return (response != 0) ? response : -1002;
        }
        // Keyed by the sku each detail reports, whether or not that sku was in the request.
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails details = new SkuDetails(json);
            logDebug(logTag, "Got sku details: " + details.sku);
            inventory.skuDetailsMap.put(details.sku, details);
        }
        return 0;
    }

    /** Consumes a purchase, so that its item can be bought again. */
    public void consume(Purchase purchase) throws BillingException {
        final String logTag = TAG + " consume: ";
        checkNotDisposed();
        checkSetupDone("consume");
        // Only "inapp" items can be consumed; this check runs before the token check.
        if (!"inapp".equals(purchase.itemType)) {
            throw new BillingException(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
        }
        try {
            // Purchase stores "" rather than null when the JSON has no token, so both cases are
            // caught here.
            if (purchase.token == null || purchase.token.equals("")) {
                logError(logTag, "Can't consume " + purchase.sku + ". No token.");
                throw new BillingException(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku + " " + purchase);
            }
            logDebug(logTag, "Consuming sku: " + purchase.sku + ", token: " + purchase.token);
            // A BillingException thrown in this try is not a RemoteException, so it passes the
            // catch below unchanged.
            int response = billingService.consumePurchase(3, context.getPackageName(), purchase.token);
            if (response != 0) {
                logDebug(logTag, "Error consuming sku " + purchase.sku + ". " + getResponseDesc(response));
                throw new BillingException(response, "Error consuming sku " + purchase.sku);
            }
            logDebug(logTag, "Successfully consumed sku: " + purchase.sku);
        }
        catch (RemoteException e) {
            throw new BillingException(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /** Whether the purchase data was signed with the app's key (SHA1withRSA). */
    public boolean verifyPurchase(String purchaseData, String signature) {
        final String logTag = TAG + " verifyPurchase: ";
        // Any of the three being null or empty fails at once, without parsing the key or
        // verifying.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            logError(logTag, "Purchase data, signature or key missing.");
            return false;
        }
        try {
            // The key is decoded and parsed on every call; bad Base64, a bad key or a bad
            // signature encoding all throw and end in the catch below as false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            logError(logTag, e.toString());
            return false;
        }
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError(TAG + " checkSetupDone: ", "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        // Called before the work starts; each flagStartAsync needs a matching flagEndAsync, or
        // every later async call throws here.
        if (asyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
                + ") because another async operation(" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug(TAG + " flagStartAsync: ", "Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        logDebug(TAG + " flagEndAsync: ", "Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** The RESPONSE_CODE of a bundle from the billing service; a missing code counts as OK. */
    public int getResponseCodeFromBundle(Bundle bundle) {
        final String logTag = TAG + " getResponseCodeFromBundle: ";
        // Read untyped because the code may arrive as Integer or Long; a Long is narrowed with a
        // plain int cast.
        Object o = bundle.get("RESPONSE_CODE");
        if (o == null) {
            logDebug(logTag, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        }
        else if (o instanceof Integer) return (Integer) o;
        else if (o instanceof Long) return (int) ((Long) o).longValue();
        else {
            logError(logTag, "Unexpected type for bundle response code: " + o.getClass().getName());
            // Any other type throws instead of being read as a response code.
            throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
        }
    }

    /**
     * The description of a response code: the billing service's (0 to 8) or this helper's own
     * (-1001 to -1010).
     */
    public static String getResponseDesc(int code) {
        // The index in this table equals the code, from 0 to 8.
        String[] iabMessages = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMessages = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        // For helper codes index = -1000 - code: -1003 gives index 3, "-1003:Purchase signature
        // verification failed"; -1011 gives index 11, past the 11 entries, so "-1011:Unknown IAB
        // Helper Error".
        if (code <= -1000) {
            int index = -1000 - code;
            if (index < helperMessages.length) return helperMessages[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Covers negative codes above -1000 and codes of 9 or more, e.g. 9 gives "9:Unknown".
        if (code < 0 || code >= iabMessages.length) return code + ":Unknown";
        return iabMessages[code];
    }

    public void logDebug(String tag, String msg) {
        // Silent when debugLog is false or no logger is set.
        if (debugLog && logger != null) logger.log(tag + msg);
    }

    public void logError(String tag, String msg) {
        // Written regardless of debugLog.
        if (logger != null) logger.log(tag + "In-app billing error: " + msg);
    }
}
