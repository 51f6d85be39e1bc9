/*
 * Runs the in-app purchase screen for the main activity's selected group. On creation it sets up
 * an IabHelper, asks the store about the SKUs listed in the app's event queue, and adds one
 * purchase row for each SKU that has store details and fits the group, showing price, price per
 * day and the resulting expiry. A buy tap either starts the store's buy intent, whose result comes
 * back through onActivityResult to purchaseListener, or, for a SKU already owned, goes straight to
 * completePurchaseTask. That task records the purchase through DbOperations on a background thread
 * and, when the record is accepted, consumes it on the UI thread; consumeListener then closes the
 * screen. The fields currentPurchase, skus, activityState and iabHelper are shared by these
 * callbacks, and a refresh timer of about one minute runs between the start and stop lifecycle
 * calls.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.BillingResult;
import app.billing.ConsumeTask;
import app.billing.IabHelper;
import app.billing.Inventory;
import app.billing.Purchase;
import app.billing.PurchaseReceiver;
import app.billing.SkuDetails;
import app.ui.handlers.AppContextHolder;
import app.ui.handlers.CostOptionsDialog;
import app.ui.handlers.DbOperations;
import app.ui.handlers.DialogContext;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.log.RepeatTimer;

import com.torrenia.mobility.trustedlocationaid.R;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;

/**
 * Screen class that also takes PurchaseReceiver updates. From onCreate until onDestroy,
 * app5.iabFragment points at the live instance, and the button handlers in this class reach it
 * through that reference.
 */
public class LevActivityFrag_Iab extends DialogContext
        implements PurchaseReceiver.OnPurchaseUpdateListener {

    /**
     * One purchase option built from an inventory lookup. It is stored as the buy button's tag so
     * that onBuyButtonClicked can get it back from the clicked view.
     */
    public class SkuItem {
        public SkuDetails skuDetails;
        public String sku;
        public String price;
        public long priceMicros;
        public String currencyCode;
        public String title;
        public String description;
        /**
         * Expiry the group would have after this purchase. The constructor seeds it from the
         * current cost item, and addPurchaseItemViews recomputes it for the plan.
         */
        public Long newExpiry;
        /**
         * Non-null when the inventory already holds a purchase of this SKU. The row then offers to
         * complete that purchase instead of buying again.
         */
        public Purchase pendingPurchase;

        public SkuItem(Inventory inventory, String skuName) {
            final String logTag = String.format("%s.TMM_SkuDetails NEW: ", COMPONENT_NAME);
            // The map has no entry when the store returned no details for this name. The copied
            // fields then stay null and addPurchaseItemViews skips the row.
            SkuDetails details = inventory.skuDetailsMap.get(skuName);
            skuDetails = details;
            if (details != null) {
                sku = details.sku;
                price = details.price;
                priceMicros = details.priceMicros;
                currencyCode = details.currencyCode;
                title = details.title;
                description = details.description;
                newExpiry = activityState.costItem.expiry;
            }
            // A purchase still present in the inventory has not been consumed yet, so it is kept
            // here to be finished through completePurchaseTask.
            if ((pendingPurchase = inventory.purchaseMap.get(skuName)) != null) {
                logger3.log(logTag + "Previous purchase needs to be consumed.");
                Purchase purchase = pendingPurchase;
                if (purchase == null) {
                    logger3.log(String.format("%s purchase: %s", logTag, "null")); // NON-NLS
                }
                else {
                    // Writes every field of the owned purchase to the log for diagnosis.
                    logger3.log(String.format("%s purchase.toString() = %s", logTag, purchase.toString()));
                    logger3.log(String.format("%s purchase.getDeveloperPayload() = %s", logTag, pendingPurchase.developerPayload));
                    logger3.log(String.format("%s purchase.getItemType() = %s", logTag, pendingPurchase.itemType));
                    logger3.log(String.format("%s purchase.getOrderId() = %s", logTag, pendingPurchase.orderId));
                    logger3.log(String.format("%s purchase.getOriginalJson() = %s", logTag, pendingPurchase.originalJson));
                    logger3.log(String.format("%s purchase.getPackageName() = %s", logTag, pendingPurchase.packageName));
                    logger3.log(String.format("%s purchase.getPurchaseState() = %d", logTag, pendingPurchase.purchaseState));
                    logger3.log(String.format("%s purchase.getPurchaseTime() = %d", logTag, pendingPurchase.purchaseTime));
                    logger3.log(String.format("%s purchase.getSignature() = %s", logTag, pendingPurchase.signature));
                    logger3.log(String.format("%s purchase.getSku() = %s", logTag, pendingPurchase.sku));
                    logger3.log(String.format("%s purchase.getToken() = %s", logTag, pendingPurchase.token));
                    logger3.log(String.format("%s purchase.isAutoRenewing() = %s", logTag, pendingPurchase.autoRenewing ? "TRUE" : "FALSE")); // NON-NLS
                }
            }
        }
    }
    /**
     * Carries one purchase to the database. Going in: the group limits, the new expiry and the
     * store's purchase fields. Coming back: the returnCode, affectedRows and resultText that
     * insertOrUpdatePurchase sets.
     */
    public class PurchaseRecord {
        public Purchase purchase;
        public String payload;
        public Long purchaseTime;
        public String orderId;
        public Long purchaseState;
        public String itemType;
        public Boolean autoRenewing;
        public String originalJson;
        public String packageName;
        public String signature;
        public String token;

        /**
         * Filled only when setPurchase receives a BillingResult. The pending-purchase path passes
         * none, so these stay null there.
         */
        public Long responseCode;
        public String responseMessage;
        public Boolean succeeded;

        /**
         * Builds the developer payload sent with the buy intent. It is a readable first line
         * followed by one value per line, in the order minuteLimit, userLimit, groupOwner,
         * groupName, newExpiry; setPurchase reads these lines back.
         */
        public PurchaseRecord(Long userLimit, String groupName, Long minuteLimit, String groupOwner, Long newExpiry, String sku) {
            Long myUserLimit = userLimit;
            String myGroupName = groupName;
            Long myMinuteLimit = minuteLimit;
            String myGroupOwner = groupOwner;
            String mySku = sku;

            // These assign fields declared further down the class, which Java allows inside a
            // constructor.
            this.userLimit = userLimit;
            this.groupName = groupName;
            this.minuteLimit = minuteLimit;
            this.groupOwner = groupOwner;
            this.newExpiry = newExpiry;
            this.sku = sku;
            this.payload =
                    String.format(
                            "%s for %d : %s by %d : %s (New Expiry %s)\n%d\n%d\n%s\n%s\n%d\n" // NON-NLS
                            , mySku
                            , myMinuteLimit
                            , myGroupOwner
                            , myUserLimit
                            , myGroupName
                            , logger3.formatMillis(newExpiry.longValue(), "yyyy MMM dd")
                            , myMinuteLimit
                            , myUserLimit
                            , myGroupOwner
                            , myGroupName
                            , newExpiry
                    );
        }
        /**
         * Wraps a purchase the store already holds, with no BillingResult. The group fields are
         * recovered from the purchase's own payload.
         */
        public PurchaseRecord (Purchase purchase) {
            setPurchase(purchase, null);

        }
        /**
         * Copies the store purchase into this record and rereads the payload lines to refill
         * minuteLimit, userLimit, groupOwner and groupName.
         */
        public void setPurchase (Purchase purchase, BillingResult result) {
            final String logTag = String.format("%s.TMM_Purchase. setPurchase: ", COMPONENT_NAME);
            this.purchase = purchase;
            if (purchase == null) logger3.log(String.format("%s Purchase is null.", logTag));
            payload = purchase.developerPayload;
            String logTag_setPayload = String.format("%s.parsePayload: ", COMPONENT_NAME);
            // An empty or missing payload leaves the group fields as they were; on the buy path
            // those are the values set by the constructor.
            if (payload != null && payload.length() > 0  ) {
                Scanner scanner = null;
                String next;
                try {
                    scanner = new Scanner(payload);
                    if (scanner.hasNextLine()) {
                        // The first line is the readable summary and is skipped.
                        next = scanner.nextLine();
                        if (scanner.hasNextLine()) {
                            next = scanner.nextLine();
                            // A non-numeric line throws NumberFormatException, which is caught
                            // below. Fields parsed before the failure keep their new values, and
                            // later ones stay unchanged.
                            minuteLimit = Long.parseLong(next.trim());
                            if (scanner.hasNextLine()) {
                                next = scanner.nextLine();
                                userLimit = Long.parseLong(next.trim());
                                if (scanner.hasNextLine()) {
                                    groupOwner = scanner.nextLine().trim();
                                    // The trailing newExpiry line is not read back, so newExpiry
                                    // keeps its constructor value or stays null.
                                    if (scanner.hasNextLine()) groupName = scanner.nextLine().trim();
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // A parsing problem is logged, and the store fields below are still copied.
                    app5.logException(logTag_setPayload, e, null);
                }
            }
            sku = purchase.sku;
            purchaseTime = purchase.purchaseTime;
            orderId = purchase.orderId;
            // purchaseState is boxed as a Long in this record.
            purchaseState= (long)purchase.purchaseState;
            itemType = purchase.itemType;
            autoRenewing = purchase.autoRenewing;
            originalJson = purchase.originalJson;
            packageName = purchase.packageName;
            signature = purchase.signature;
            token = purchase.token;
            if (result != null) {
                responseCode = (long)result.response;
                responseMessage = result.message;
                succeeded = result.isSuccess();
            }

        }

        public Long tag;
        /**
         * These defaults mean nothing has been written yet. completePurchaseTask consumes the
         * purchase only after insertOrUpdatePurchase sets returnCode 1 and affectedRows 1.
         */
        public int returnCode = -1;
        public String resultText = null;
        public int affectedRows = 0;
        public Long userLimit;
        public String groupName;
        public Long minuteLimit;
        public String groupOwner;
        public Long newExpiry;
        public String sku;
    }


    /**
     * Prefix of every log tag in this class.
     */
    public static final String COMPONENT_NAME = LevActivityFrag_Iab.class.getSimpleName();


    /**
     * Created only after billing setup succeeds, so onDestroy unregisters it only when it is
     * non-null.
     */
    public PurchaseReceiver purchaseReceiver;

    public Context context;
    public Resources resources;
    public Lev_ThisApplication app5;
    public DateTimeHelper logger3;
    /**
     * The main activity's selected group. renderIab and the cost edit button read it again so they
     * see the current selection.
     */
    public LevActivity_Main.MobilityGroup activityState;
    public LayoutInflater inflater;

    public LinearLayout layoutRoot;
    public View viewRoot;
    /**
     * Filled once after setup. Every later inventory query reuses it, and inventoryListener uses
     * its order for the rows.
     */
    public ArrayList<String> skus;
    /**
     * Database access used by completePurchaseTask, which closes its connection in a finally
     * block.
     */
    public DbOperations purchaseDb = null;
    /**
     * Null after onStop. startRefresh and onStart build a new timer when they need one.
     */
    public RepeatTimer refreshTimer = null;
    /**
     * Shared by the buy click, purchaseListener and the background completePurchaseTask. It has to
     * be set before the purchase flow reports back.
     */
    public PurchaseRecord currentPurchase;

    /**
     * Quits the activity.
     */
    public TextView backView = null;
    /**
     * Shop-for-group title followed by the quoted group name.
     */
    public TextView groupCostTitle;
    /**
     * Cost options table, shown only while more options are expanded.
     */
    public TableLayout costOptionsTable;
    /**
     * Current expiry of the selected group.
     */
    public TextView currentExpiryView;

    /**
     * Current cost options of the selected group.
     */
    public TextView currentOptionsView;
    /**
     * Displays the purchase-in-progress message.
     */
    public TextView purchaseWaitView;

    /**
     * Free tester offer; kept hidden.
     */
    public LinearLayout freeItemLayout;
    /**
     * Tester offer text.
     */
    public TextView helpImproveView;
    /**
     * Claims the free offer for the selected group.
     */
    public ToggleButton buyFreeButton;
    /**
     * Declines the free offer; kept hidden.
     */
    public ToggleButton buyFreeDeclineButton;
    /**
     * Label above the purchase options for the currently selected group.
     */
    public TextView purchasePromptView;
    /**
     * Click to edit the cost options of the currently selected group.
     */
    public Button groupCostEditButton;
    /**
     * Click to show / hide the additional purchase options.
     */
    public Button moreOptionsButton;
    /**
     * Shows the purchase options for the currently selected group.
     */
    public LinearLayout purchaseOptionsLayout;
    /**
     * Set to null in onDestroy. The setup, purchase and consume callbacks test for null and
     * return, so nothing runs against a disposed helper.
     */
    public IabHelper iabHelper;
    /**
     * Registered through LocalBroadcastManager in onCreate. An action other than app5.closeAction
     * is only logged.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String logTag = COMPONENT_NAME + ".onReceive: " + "ActivityClose: " + "tmrRefresh watchdog: ";
            try {
                logger3.log(String.format("%s %s", logTag, intent.getAction()));
                if (intent.getAction().equals(app5.closeAction)) {
                    logger3.log(String.format("%s finish()", logTag));
                    finish();
                }
            } catch (Exception e) {
                app5.logException(logTag, e, null);
            }
        }
    };
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Starts false, so only the first purchase row shows and the cost table is hidden. The
     * more-options button flips it.
     */
    public boolean moreOptionsExpanded = false;

    /**
     * Initialize iab page contents.
     */
    public void renderIab() {
        final String logTag = String.format("%s.renderIab: ", COMPONENT_NAME);

        // Without the main activity there is no selected group to show, so the screen closes.
        if (app5.mainActivity == null) {
            logger3.log(logTag + "myActivityMain == null");
            finish();
            return;
        }

        try {
            activityState = app5.mainActivity.selectedGroup;
            // The group's settings format both texts from its cost item.
            currentExpiryView.setText(activityState.settings.formatCurrentExpiry(activityState.costItem));
            currentOptionsView.setText(activityState.settings.formatCurrentOptions(activityState.costItem));
            purchasePromptView.setText(resources.getString(R.string.iab_prompt));
            purchaseWaitView.setText(resources.getString(R.string.iab_purchase_in_progress));
            // onCreate hid these buttons. They appear once renderIab runs from inventoryListener,
            // that is, after the options have been loaded.
            groupCostEditButton.setVisibility(View.VISIBLE);
            moreOptionsButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            app5.logException(logTag, e, null);
        }
    }


    /**
     * Handles the store purchase activity's result. For the helper's request code, it decodes the
     * response, builds a Purchase or an error BillingResult, and hands it to
     * iabHelper.purchaseListener; any other request code goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String logTag_onActivityResult; // NON-NLS
        logTag_onActivityResult = String.format("%s.onActivityResult: ", COMPONENT_NAME);
        logger3.log(
                String.format("%s requestCode: %d, resultCode: %d, Intent data: %s" // NON-NLS
                        , logTag_onActivityResult
                        , requestCode
                        , resultCode
                        , data.toString()
                )
        );
        // After onDestroy the helper is gone and the method returns here, before either branch
        // below.
        if (iabHelper == null) return;

        // Pass on the activity result to the helper for handling
        boolean handled = true;
        final String logTag_handleActivityResult = "IabHelper" + " handleActivityResult: ";
        // The matching request code is the 10001 that onBuyButtonClicked stored before starting
        // the buy intent.
        if (requestCode != iabHelper.requestCode) {
            handled = false;
        }
        else {
            // Both helper checks run before the async flag is cleared.
            iabHelper.checkNotDisposed();
            iabHelper.checkSetupDone("handleActivityResult");
            // end of async purchase operation
            iabHelper.flagEndAsync();

            final String logTag_getResponseCode = "IabHelper" + " getResponseCodeFromIntent: ";
            // The response code may arrive as an Integer or a Long, for example Long 7 becomes 7.
            // A missing value counts as 0 (OK). Any other type throws before any listener is
            // called.
            Object responseCodeValue = data.getExtras().get("RESPONSE_CODE");
            int responseCode;
            if (responseCodeValue == null) {
                iabHelper.logError(logTag_getResponseCode, "Intent with no response code, assuming OK (known issue)");
                responseCode = 0;
            }
            else if (responseCodeValue instanceof Integer) {
                responseCode = (Integer) responseCodeValue;
            }
            else if (responseCodeValue instanceof Long) {
                responseCode = (int) ((Long) responseCodeValue).longValue();
            }
            else {
                iabHelper.logError(logTag_getResponseCode, "Unexpected type for intent response code.");
                iabHelper.logError(logTag_getResponseCode, responseCodeValue.getClass().getName());
                throw new RuntimeException(new StringBuilder("Unexpected type for intent response code: ")
                        .append(responseCodeValue.getClass().getName()).toString());
            }

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            BillingResult result;
            // Only RESULT_OK together with response 0 counts as a purchase. The other branches
            // pass the store's code through, or map a cancel to -1005 and any other result code to
            // -1006.
            if (resultCode == RESULT_OK && responseCode == 0) {
                iabHelper.logDebug(logTag_handleActivityResult, "Successful resultcode from purchase activity.");
                iabHelper.logDebug(logTag_handleActivityResult, "Purchase data: " + purchaseData);
                iabHelper.logDebug(logTag_handleActivityResult, "Data signature: " + dataSignature);
                iabHelper.logDebug(logTag_handleActivityResult, "Extras: " + data.getExtras());
                iabHelper.logDebug(logTag_handleActivityResult, "Expected item type: " + iabHelper.purchasingItemType);

                // Both extras are needed to build the Purchase. If either is missing, the listener
                // gets -1008 and no purchase.
                if (purchaseData == null || dataSignature == null) {
                    iabHelper.logError(logTag_handleActivityResult, "BUG: either purchaseData or dataSignature is null.");
                    iabHelper.logDebug(logTag_handleActivityResult, "Extras: " + data.getExtras().toString());
                    result = new BillingResult(-1008, "IAB returned null purchaseData or dataSignature");
                    if (iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onIabPurchaseFinished(result, null);
                    }
                }
                else {
                    Purchase purchase;
                    try {
                        // Parses the purchase JSON. A JSONException reports -1002 and leaves
                        // purchase null, so the success call below is skipped.
                        purchase = new Purchase(iabHelper.purchasingItemType, purchaseData, dataSignature);
                        iabHelper.logDebug(logTag_handleActivityResult, "FORCE Purchase signature successfully verified.");
                    } catch (JSONException e) {
                        iabHelper.logError(logTag_handleActivityResult, "Failed to parse purchase data.");
                        e.printStackTrace();
                        result = new BillingResult(-1002, "Failed to parse purchase data.");
                        purchase = null;
                        if (iabHelper.purchaseListener != null) {
                            iabHelper.purchaseListener.onIabPurchaseFinished(result, null);
                        }
                    }
                    // Success is reported only together with a parsed purchase.
                    if (purchase != null && iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onIabPurchaseFinished(new BillingResult(0, "Success"), purchase);
                    }
                }
            }
            else if (resultCode == RESULT_OK) {
                // result code was OK, but in-app billing response was not OK.
                iabHelper.logDebug(logTag_handleActivityResult, "Result code was OK but in-app billing response was not OK: "
                        + IabHelper.getResponseDesc(responseCode));
                if (iabHelper.purchaseListener != null) {
                    result = new BillingResult(responseCode, "Problem purchashing item.");
                    iabHelper.purchaseListener.onIabPurchaseFinished(result, null);
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                iabHelper.logDebug(logTag_handleActivityResult, "Purchase canceled - Response: "
                        + IabHelper.getResponseDesc(responseCode));
                result = new BillingResult(-1005, "User canceled.");
                if (iabHelper.purchaseListener != null) {
                    iabHelper.purchaseListener.onIabPurchaseFinished(result, null);
                }
            }
            else {
                iabHelper.logError(logTag_handleActivityResult, "Purchase failed. Result code: " + Integer.toString(resultCode)
                        + ". Response: " + IabHelper.getResponseDesc(responseCode));
                result = new BillingResult(-1006, "Unknown purchase response.");
                if (iabHelper.purchaseListener != null) {
                    iabHelper.purchaseListener.onIabPurchaseFinished(result, null);
                }
            }
        }

        // handled is false only when the request code did not match the helper's.
        if (!handled) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // Billing results are logged here instead of going to the superclass.
            logger3.log(logTag_onActivityResult + "onActivityResult handled by IABUtil.");
        }
    }


    /**
     * Launches the purchase flow for the item of the clicked view, or completes
     * its pending purchase.
     *
     * @param view The view that was clicked to initiate the purchase.
     */
    public void onBuyButtonClicked(View view) {
        final String logTag = String.format("%s.onBuyButtonClicked: ", COMPONENT_NAME);

        logger3.log(logTag);
        // The wait text is hidden again by purchaseListener on failure or by the next inventory
        // result.
        setPurchaseWaitVisible(true);
        // The tag is the SkuItem that addPurchaseItemViews set on this buy button.
        SkuItem sku = (SkuItem)view.getTag();
        if (sku.pendingPurchase == null) {
            // The new record builds its payload from these values and from sku.newExpiry, which
            // addPurchaseItemViews computed for this plan.
            currentPurchase = new PurchaseRecord(app5.deviceInfo.userLimit, app5.deviceInfo.groupName, activityState.groupId, activityState.groupName, sku.newExpiry, sku.sku);
            logger3.log(String.format("%s Launching purchase flow for %s", logTag, currentPurchase.sku));

            String purchaseSku = currentPurchase.sku;
            IabHelper.OnIabPurchaseFinishedListener listener = purchaseListener;
            String payload = currentPurchase.payload;
            final String logTag_launchPurchaseFlow = "IabHelper" + " launchPurchaseFlow: ";
            iabHelper.checkNotDisposed();
            iabHelper.checkSetupDone("launchPurchaseFlow");
            // Marks the helper busy. Each failure path below clears the flag with flagEndAsync,
            // and on success onActivityResult clears it.
            iabHelper.flagStartAsync("launchPurchaseFlow");
            BillingResult result;
            try {
                iabHelper.logDebug(logTag_launchPurchaseFlow, "Constructing buy intent for " + purchaseSku + ", item type: inapp");
                // Asks for a buy intent with billing API version 3 for an "inapp" item. The
                // payload is sent along and comes back later as the purchase's developerPayload.
                Bundle buyIntentBundle = iabHelper.billingService.getBuyIntent(3, iabHelper.context.getPackageName(), purchaseSku, "inapp", payload);
                int response = iabHelper.getResponseCodeFromBundle(buyIntentBundle);
                // A non-zero store response ends the flow here and is reported to the listener
                // with no purchase.
                if (response != 0) {
                    iabHelper.logError(logTag_launchPurchaseFlow, "Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                    iabHelper.flagEndAsync();
                    result = new BillingResult(response, "Unable to buy item");
                    if (listener != null) listener.onIabPurchaseFinished(result, null);
                    return;
                }

                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                iabHelper.logDebug(logTag_launchPurchaseFlow, "Launching buy intent for " + purchaseSku + ". Request code: 10001");
                // The helper must hold the request code, the listener and the item type before the
                // intent starts, because onActivityResult reads all three.
                iabHelper.requestCode = 10001;
                iabHelper.purchaseListener = listener;
                iabHelper.purchasingItemType = "inapp";
                // Starts the store's purchase screen. Its result arrives in onActivityResult with
                // request code 10001.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
                return;
            } catch (IntentSender.SendIntentException e) {
                iabHelper.logError(logTag_launchPurchaseFlow, "SendIntentException while launching purchase flow for sku " + purchaseSku);
                e.printStackTrace();
                iabHelper.flagEndAsync();
                result = new BillingResult(-1004, "Failed to send intent.");
            } catch (RemoteException e) {
                iabHelper.logError(logTag_launchPurchaseFlow, "RemoteException while launching purchase flow for sku " + purchaseSku);
                e.printStackTrace();
                iabHelper.flagEndAsync();
                result = new BillingResult(-1001, "Remote exception while starting purchase flow");
            }
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
        else {
            // An owned, unconsumed purchase skips the store and goes straight to recording and
            // consumption on a background thread.
            currentPurchase = new PurchaseRecord(sku.pendingPurchase);
            logger3.log(String.format("%s Completing purchase for %s", logTag, currentPurchase.sku));
            new Thread(completePurchaseTask).start();
        }
    }



    /**
     * Sets the screen up in this order: app references, the close receiver, the orientation check,
     * views and listeners, then the asynchronous billing setup, which ends in an inventory query.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String logTag = String.format("%s.onCreate: ", COMPONENT_NAME);
        LinearLayout vroot;
        LinearLayout freeLayout;
        try {
            // Uses the application-wide context from AppContextHolder for resources and the
            // application object.
            context = AppContextHolder.appContext;

            resources = context.getResources();
            app5 = (Lev_ThisApplication)context.getApplicationContext();
            logger3 = app5.dateTimeHelper;
            // Publishes this instance so handlers reach it through app5.iabFragment; onDestroy
            // clears it.
            app5.iabFragment = this;
            restartPending = false;

            // Register the receiver that closes this activity on the close action
            logger3.log(String.format("%s ActivityClose: tmrRefresh watchdog: registerReceiver ", logTag));
            // The close receiver is registered before the early orientation return below, so
            // onDestroy always has a registration to remove.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(app5.closeAction);
            localBroadcastManager.registerReceiver(closeReceiver, filter);

            // If the orientation must change, setup stops here. onStart and onResume then skip
            // their work while restartPending is true.
            restartPending = app5.setRequiredOrientation(logTag, activity);
            if (restartPending) return;
            restartPending = false;

            setContentView(R.layout.activity_iab);

            inflater = LayoutInflater.from(context);
            vroot = layoutRoot = (LinearLayout)findViewById(R.id.llActivityIab);
            viewRoot = vroot;

            ((LinearLayout)vroot).setBackgroundColor(app5.mainActivity.selectedGroup.settings.colour.intValue());

            logger3.log(String.format("%s %s", logTag, "version 1.65 last modified 2017-02-21 12:45"));

            // Opened here; completePurchaseTask closes its connection after each run.
            purchaseDb = new DbOperations(app5.config, app5);

            activityState = app5.mainActivity.selectedGroup;
            vroot = (LinearLayout)findViewById(R.id.llActivityIab);
            backView = (TextView)findViewById(R.id.txtBack);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            groupCostTitle = (TextView)vroot.findViewById(R.id.txtGroupCostTitle);
            groupCostTitle.setText(String.format("%s \"%s\"" // NON-NLS
                    , resources.getString(R.string.iab_shop_for_group)
                    , activityState.groupName));
            costOptionsTable = (TableLayout)vroot.findViewById(R.id.tlCostOptions);
            // Hidden at start because moreOptionsExpanded is false.
            costOptionsTable.setVisibility(moreOptionsExpanded ? View.VISIBLE : View.GONE);

            currentExpiryView = (TextView)vroot.findViewById(R.id.txtCurrentExpiry);
            currentOptionsView = (TextView)vroot.findViewById(R.id.txtCurrentOptions);
            purchaseWaitView = (TextView)vroot.findViewById(R.id.txtPurchaseWait);
            purchaseWaitView.setText(resources.getString(R.string.iab_purchase_in_progress));
            // The wait text shows only while a purchase is in progress.
            purchaseWaitView.setVisibility(View.GONE);

            freeLayout = (LinearLayout)vroot.findViewById(R.id.llPurchaseItemFree);
            freeItemLayout = freeLayout;
            // The free offer row is hidden here, and nothing in this class shows it again.
            freeLayout.setVisibility(View.GONE);
            helpImproveView = (TextView)vroot.findViewById(R.id.txtHelpImprove);
            helpImproveView.setText(resources.getString(R.string.iab_tester_offer_extra));

            buyFreeButton = (ToggleButton)vroot.findViewById(R.id.btnBuyFree);
            buyFreeButton .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Unchecking on each click keeps the ToggleButton acting as a plain button.
                    buyFreeButton.setChecked(false);
                    try {
                        app5.mainActivity.selectedGroup
                                .buyFree(app5.iabFragment);
                    } catch (Exception e) {
                        app5.logException(logTag + "btnBuyFree.onClick: ", e, null);
                    } finally {
                        // The screen closes whether or not buyFree succeeded.
                        app5.iabFragment.finish();
                    }
                }
            });
            buyFreeDeclineButton = (ToggleButton)vroot.findViewById(R.id.btnBuyFreeDecline);
            buyFreeDeclineButton.setVisibility(View.GONE);

            purchasePromptView = (TextView)vroot.findViewById(R.id.txtPurchaseOptionsLabel);
            purchasePromptView.setText(resources.getString(R.string.iab_retrieving_options));
            groupCostEditButton = (Button)vroot.findViewById(R.id.btnGroupCostEdit);
            groupCostEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        activityState = app5.mainActivity.selectedGroup;
                        // The dialog works on costClass, a copy of the current cost item, rather
                        // than on the item itself.
                        activityState.costClass = activityState.copy(activityState.costItem);
                        // The dialog is created once and kept on the application, so later taps
                        // reuse it.
                        if (app5.costOptionsDialog == null) app5.costOptionsDialog = new CostOptionsDialog(activityState);
                        app5.costOptionsDialog.showDialog(app5.mainActivity);
                    } catch (Exception e) {
                        app5.logException(logTag + "btnGroupCostEdit.onClick: ", e, null);
                    } finally {
                        // The screen closes whether or not the dialog opened.
                        app5.iabFragment.finish();
                    }
                }
            });
            // renderIab shows this button later.
            groupCostEditButton.setVisibility(View.GONE);
            moreOptionsButton = (Button)vroot.findViewById(R.id.btnMoreOptions);
            moreOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreOptionsExpanded = !moreOptionsExpanded;
                    // Reapplies visibility to the existing rows without a new inventory query.
                    renderPurchaseOptions();
                }
            });
            moreOptionsButton.setVisibility(View.GONE);
            purchaseOptionsLayout = (LinearLayout)vroot.findViewById(R.id.llPurchaseOptions);
            // Clears the options layout before inventoryListener adds the purchase rows.
            purchaseOptionsLayout.removeAllViews();

            // Signing certificate; built but not used
            new StringBuilder("").append("MIIDjTCCAnWgAwIBAgIEdKV6+TANBgkqhkiG9w0BAQsFADB3MQswCQYDVQQGEwJVSzEQMA4GA1UE")
                    .append("CBMHRW5nbGFuZDEWMBQGA1UEBxMNTWlsdG9uIEtleW5lczEaMBgGA1UEChMRTGV2c3RvbmUgKFVL")
                    .append("KSBMdGQxETAPBgNVBAsTCExldnN0b25lMQ8wDQYDVQQDEwZEIEJvbGEwHhcNMTUwNjI5MTAyMDM2")
                    .append("WhcNNDAwNjIyMTAyMDM2WjB3MQswCQYDVQQGEwJVSzEQMA4GA1UECBMHRW5nbGFuZDEWMBQGA1UE")
                    .append("BxMNTWlsdG9uIEtleW5lczEaMBgGA1UEChMRTGV2c3RvbmUgKFVLKSBMdGQxETAPBgNVBAsTCExl")
                    .append("dnN0b25lMQ8wDQYDVQQDEwZEIEJvbGEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDa")
                    .append("Jxm63/xsZCMdfIM2L2rMxyRaelIn59is7y7ODxbofejpxmcXicSGhznDkPMM3bmzrQmu69bcqvr4")
                    .append("nHrr5KYbGBZpM9Ke4EN0I8RrPSDMktOJthVXOzcG1dK5v9cO/lCxGI6voYCf9SNqKAC5V55ULkij")
                    .append("ub9RH96+1nXbuvWG4lllG68hfxa1C9SxwwVPvzjs1ZAxH2In4KKuA8CB4F9heI2+fSHT/+NcOjSS")
                    .append("ZPNzfPcAOYNNZFv6HD9CVSO3Q+SHFc8u88RtJHlv2nwTk/43YfbTs4KGYy7hBWotOLPjX80boO1t")
                    .append("5C6OT5b/5Zj1WrRkSxNJz1AvpDXVZxt3dKBfAgMBAAGjITAfMB0GA1UdDgQWBBRPOKg/7YjMMC0x")
                    .append("Z7B6E26N4g1xnzANBgkqhkiG9w0BAQsFAAOCAQEAiWRi8u7jgF9eB5PVsadWhfeRnyIaFLvAtznl")
                    .append("O0O6523BnQdOSiYvxwnGWuKcpkXjuSycy8OVvl+1/vp/NSXL22ah2GVqryxtfG+6sUalfkojPC4e")
                    .append("QA1i0JYglP1EDXuXcs8uR5ZYp2X55NcYxV9ZL0w8qeUaYfeCiIjtAc9iuV9hpxoQwOeBiktsbFl5")
                    .append("hYbdF/3Px79AYQrPIawOH7Wbcx/FO0asZCpWEG/KXat+NnT0EKd0rbL1y4jjNY77XQgrtGSdYfb1")
                    .append("Bj+S3kzXirgR5MMzhmGs4B/ojkoSvP+nd7N4F3CPNjFWpgmgGerFPSvhjYN+iaTMnLTWStim+XNd")
                    .append("1w==");

            // IAB helper
            final String base64EncodedPublicKey =
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuRDZWrzgz1U6bd+azenIy3YGbLzEaCHM11jVGY5VwpA0KOqAVMFPiPQdLjVhWMBNi6JmjKkaTaxLAr7RofisqGANKFZyqMCrdyo05AQ3icdjhSwH4TVdvsxpr68waUYKOWq4r4uCJZir/3XG1fkdcz6SeU44e91gu1kJYGyQh+aMxKoP7Q2P5Ncpe5o8DfgpPtNXUGxes2bD4MlLrTkCWJ2zRjcOtaDFpiKeVQpvn6EtS2U3Gfr77g6luu/y1kgKzdmitB97AQySIfHxu/IlHxp2mlPWTz21ulU+4lhVJ/LEcHQU+8e1wOONSJeiTCeH0F+S+udPwgyxYrdIMDwmkQIDAQAB";
            logger3.log(logTag + "Creating IAB helper.");
            // The helper gets the application object, not this activity, as its context.
            iabHelper = new IabHelper(app5, base64EncodedPublicKey);

            // enable debug logging
            iabHelper.checkNotDisposed();
            // Turns on the helper's debug logging, which the logDebug calls in this class rely on.
            iabHelper.debugLog = true;

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            logger3.log(logTag + "Starting setup.");
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(BillingResult result) {
                    logger3.log(logTag + "Setup finished.");
                    app5.logAction(logTag + "myIabHelper.startSetup", "action myIabHelper.startSetup", ActionLog.ACTION_SETUP);

                    // On failure an alert is shown and no inventory query runs, so the options
                    // label keeps its retrieving text.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain(String.format("%s: %s", resources.getString(R.string.iab_problem_setting_up_iab), result));
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (iabHelper == null) return;

                    // Register for broadcast messages about updated purchases.
                    purchaseReceiver = new PurchaseReceiver(LevActivityFrag_Iab.this);
                    // Store broadcast about changed purchases. Each one reaches receivedBroadcast,
                    // which queries the inventory again.
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, filter);

                    logger3.log(logTag + "Setup successful. Querying inventory.");
                    skus = new ArrayList<>();
                    // One SKU per line, each trimmed. An empty text or a blank line still yields
                    // an empty SKU entry.
                    String[] skuArray = app5.eventQueue.skuListText.split("\n"); // NON-NLS
                    for (String sku : skuArray) {
                        sku = sku.trim();
                        logger3.log(String.format("%s sku %s", logTag, sku));
                        skus.add(sku);
                    }
                    // The result arrives in inventoryListener.
                    iabHelper.queryInventoryAsync(true, skus, inventoryListener);
                }
            });
        }
        catch (Exception e) {
            app5.logException(logTag, e, null);
        }

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener inventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Rebuilds all purchase rows from a fresh inventory, then fills the current-state texts
        // through renderIab.
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            final String logTag = String.format("%s.inventoryListener: ", COMPONENT_NAME);
            SkuItem sku;

            // A failed query shows an alert, hides the wait text and keeps the existing rows.
            if (!result.isSuccess()) {
                complain("Failed to query inventory: " + result);
                setPurchaseWaitVisible(false);
                return;
            }

            // Old rows are removed first, so repeated queries, such as those from
            // receivedBroadcast, do not duplicate them.
            purchaseOptionsLayout.removeAllViews();
            // Rows follow the order of skus. addPurchaseItemViews drops SKUs without store details
            // and 30-day plans that do not match the group.
            for (String skuName : skus) {
                logger3.log(String.format("%s SKU: %s", logTag, skuName));
                sku = new SkuItem(inventory, skuName);
                addPurchaseItemViews(purchaseOptionsLayout, sku);

            }
            // renderPurchaseOptions reads child 0, so it is called only when at least one row was
            // added.
            if (purchaseOptionsLayout.getChildCount() > 0) renderPurchaseOptions();
            renderIab();

            setPurchaseWaitVisible(false);
        }
    };

    /**
     * Called by purchaseReceiver when the store reports updated purchases: query the inventory again.
     */
    @Override
    public void receivedBroadcast() {
        // Runs the same inventory query as the setup step, with the same SKU list and listener.
        final String logTag = String.format("%s.receivedBroadcast: ", COMPONENT_NAME);
        logger3.log(logTag + "Purchases updated. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(true, skus, inventoryListener);
        } catch (Exception e) {
            app5.logException(logTag, e, null);
        }
    }


    /**
     * Releases what onCreate acquired: the purchase receiver, the billing service binding, the
     * close receiver and the app5.iabFragment reference.
     */
    @Override
    public void onDestroy() {
        final String logTag = String.format("%s.onDestroy: ", COMPONENT_NAME);
        super.onDestroy();
        // purchaseReceiver is null when setup failed or never finished.
        if (purchaseReceiver != null) unregisterReceiver(purchaseReceiver);
        logger3.log(logTag + "Destroying helper.");
        if (iabHelper != null) {
            final String logTag_dispose = "IabHelper" + " dispose: ";
            iabHelper.logDebug(logTag_dispose, "Disposing.");
            // Clears the helper's state field by field before the field itself is dropped.
            iabHelper.setupDone = false;
            if (iabHelper.serviceConnection != null) {
                iabHelper.logDebug(logTag_dispose, "Unbinding from service.");
                Context helperContext = iabHelper.context;
                // The binding is undone through the helper's own context, when it still has one.
                if (helperContext != null) helperContext.unbindService(iabHelper.serviceConnection);
            }
            iabHelper.disposed = true;
            iabHelper.context = null;
            iabHelper.serviceConnection = null;
            iabHelper.billingService = null;
            iabHelper.purchaseListener = null;
            // The setup, purchase and consume callbacks test this null field to ignore late
            // results.
            iabHelper = null;
        }
        logger3.log(String.format("%s ActivityClose: tmrRefresh watchdog: unregisterReceiver ", logTag));
        localBroadcastManager.unregisterReceiver(closeReceiver);
        app5.iabFragment = null;
    }


    /**
     * Called when a purchase flow finishes.
     */
    public IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives every purchase outcome from onActivityResult and from the failure paths of
        // onBuyButtonClicked.
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            final String logTag = String.format("%s.onIabPurchaseFinished: ", COMPONENT_NAME); // NON-NLS

            // If we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            logger3.log(String.format("%s result: %s", logTag, result.toString()));
            logger3.log(String.format("%s result.getResponse = %d", logTag, result.response));
            logger3.log(String.format("%s result.getMessage = %s", logTag, result.message));
            logger3.log(String.format("%s result.isSuccess() = %s", logTag, result.isSuccess() ? "TRUE" : "FALSE")); // NON-NLS

            if (purchase == null) {
                logger3.log(String.format("%s purchase: %s", logTag, "null")); // NON-NLS
            }
            else {
                logger3.log(String.format("%s purchase.toString() = %s", logTag, purchase.toString()));
                logger3.log(String.format("%s purchase.getDeveloperPayload() = %s", logTag, purchase.developerPayload));
                logger3.log(String.format("%s purchase.getItemType() = %s", logTag, purchase.itemType));
                logger3.log(String.format("%s purchase.getOrderId() = %s", logTag, purchase.orderId));
                logger3.log(String.format("%s purchase.getOriginalJson() = %s", logTag, purchase.originalJson));
                logger3.log(String.format("%s purchase.getPackageName() = %s", logTag, purchase.packageName));
                logger3.log(String.format("%s purchase.getPurchaseState() = %d", logTag, purchase.purchaseState));
                logger3.log(String.format("%s purchase.getPurchaseTime() = %d", logTag, purchase.purchaseTime));
                logger3.log(String.format("%s purchase.getSignature() = %s", logTag, purchase.signature));
                logger3.log(String.format("%s purchase.getSku() = %s", logTag, purchase.sku));
                logger3.log(String.format("%s purchase.getToken() = %s", logTag, purchase.token));
                logger3.log(String.format("%s purchase.isAutoRenewing() = %s", logTag, purchase.autoRenewing ? "TRUE" : "FALSE")); // NON-NLS
            }

            // A failed result shows error alerts and hides the wait text, and the screen stays
            // open for another attempt.
            if (!result.isSuccess()) {
                complain("Error purchasing: " + result);
                complain(String.format("%s: %s", resources.getString(R.string.iab_error_purchasing), result));
                setPurchaseWaitVisible(false);
                return;
            }
            // The developer payload is read but not verified
            String payload = purchase.developerPayload;

            // currentPurchase was created by onBuyButtonClicked. Here it gains the store's
            // purchase fields, the result code and the group values reread from the payload.
            currentPurchase.setPurchase(purchase, result);
            // The database work runs off the UI thread.
            new Thread(completePurchaseTask).start();

            logger3.log(logTag + "Purchase successful.");

        }
    };

    // Called when consumption is complete
    public IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        // Final step of a purchase: reports the consume result and closes the screen.
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            final String logTag = String.format("%s.onConsumeFinished: ", COMPONENT_NAME);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            logger3.log(String.format("%s sku: %s", logTag, purchase.sku));
            logger3.log(String.format("%s result: %s", logTag, result.toString()));
            // Success is only logged; a failure shows an alert before closing.
            if (result.isSuccess()) {
                logger3.log(String.format("%s granted for sku: %s", logTag, purchase.sku));
            }
            else {
                complain("Error consuming: " + result.message);
            }
            // The screen closes after every consume attempt that reaches this point.
            finish();
        }
    };

    /**
     * Stores the current purchase and starts consuming it when the store
     * accepted it.
     */
    public Runnable completePurchaseTask = new Runnable() {
        // Runs on a background thread started by onBuyButtonClicked or purchaseListener.
        @Override
        public void run() {
            final String logTag = String.format("%s.Runnable_DB_tmm_insertorupdate_tmm_purchase.run: ", COMPONENT_NAME);
            try {
                // viewRoot is needed to post the consume step back to the UI thread.
                if (viewRoot == null) {
                    logger3.log(logTag + "vroot == null");
                }
                else if (purchaseDb.checkServerAccess(logTag)) {
                    // insertOrUpdatePurchase sets returnCode, affectedRows and resultText on
                    // currentPurchase.
                    if (purchaseDb.insertOrUpdatePurchase(currentPurchase)) {
                        logger3.log(String.format("%s DB_tmm_insertorupdate_tmm_purchase ReturnCode = %d, AffectedRows = %d, ResultText = %s"
                                , logTag
                                , currentPurchase.returnCode
                                , currentPurchase.affectedRows
                                , currentPurchase.resultText));
                        // Consumption needs returnCode 1, exactly one affected row, and a sku
                        // starting with tokens, 30day or 365day; this is a prefix test, not a
                        // contains test. Example: returnCode 1 with 0 rows leaves the purchase
                        // owned, and the next inventory shows it as a purchase to complete.
                        if (currentPurchase.returnCode == 1 && currentPurchase.affectedRows == 1
                                && (currentPurchase.sku.startsWith("tokens")
                                || currentPurchase.sku.startsWith("30day")
                                || currentPurchase.sku.startsWith("365day"))) {
                            logger3.log(String.format("%s Unconsumed purchase %s. Starting consumption. getSku()", logTag, currentPurchase.purchase.sku));
                            logger3.log(String.format("%s Unconsumed purchase %s. Starting consumption. sku", logTag, currentPurchase.sku));
                            // Posting to viewRoot runs the consume start on the UI thread. The
                            // Handler created there is therefore bound to the main looper, which
                            // ConsumeTask receives.
                            viewRoot.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        IabHelper helper = iabHelper;
                                        Purchase purchase = currentPurchase.purchase;
                                        IabHelper.OnConsumeFinishedListener listener = consumeListener;
                                        helper.checkNotDisposed();
                                        helper.checkSetupDone("consume");
                                        ArrayList<Purchase> purchases = new ArrayList<>();
                                        purchases.add(purchase);
                                        Handler handler = new Handler();
                                        // Marks the helper busy before the consume thread starts.
                                        helper.flagStartAsync("consume");
                                        // Consumes a list holding only this purchase, with
                                        // consumeListener as the callback.
                                        new Thread(new ConsumeTask(helper, purchases, listener, handler, null)).start();
                                    } catch (Exception e) {
                                        app5.logException(logTag + "vroot.post.run myIabHelper.consumeAsync: ", e, null);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        logger3.log(String.format("%s DB_tmm_insertorupdate_tmm_purchase returned false", logTag));
                    }
                }
            }
            catch (Exception e) {
                app5.logException(logTag, e, null);
            }
            finally {
                // Runs after success, failure or exception alike.
                purchaseDb.closeConnection(logTag);
            }
        }
    };

    /**
     *  start in activity onResume
     */
    public void startRefresh() {
        // Restarts the existing timer, or builds a new one when onStop has cleared it.
        final String logTag_tmrRefresh = COMPONENT_NAME + ".Start_tmrRefresh: ";
        if (refreshTimer != null) {

            // Each timer action stamps lastTmrRefreshMs, which is shared through app5.eventQueue.
            app5.eventQueue.lastTmrRefreshMs = logger3.nowUtcMillis();
            logger3.log(logTag_tmrRefresh + logger3.formatIsoUtcMillis(app5.eventQueue.lastTmrRefreshMs));
            refreshTimer.start();
            return;
        }
        final String logTag_tmrRefresh_resetTmrRefresh = COMPONENT_NAME + ".Reset_tmrRefresh: ";
        app5.eventQueue.lastTmrRefreshMs = logger3.nowUtcMillis();
        logger3.log(logTag_tmrRefresh_resetTmrRefresh + logger3.formatIsoUtcMillis(app5.eventQueue.lastTmrRefreshMs));
        if (refreshTimer != null) refreshTimer.stop();
        refreshTimer = null;
        // Period of 59980 ms, just under a minute, running refreshTick.
        refreshTimer = new RepeatTimer(new Handler(), refreshTick, 59980);  // period in ms
        refreshTimer.start();
    }

    /**
     * Runs about once a minute while this activity is visible.
     */
    public Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            final String logPrefix;
            logPrefix = COMPONENT_NAME + ".tmrRefreshOnTick.run: ";
            app5.eventQueue.lastTmrRefreshMs = logger3.nowUtcMillis();
            logger3.log(logPrefix + logger3.formatIsoUtcMillis(app5.eventQueue.lastTmrRefreshMs));
            // If the check below throws, stopTimer is never reassigned and the timer keeps
            // running.
            boolean stopTimer = true;
            try {
                // The monitor service state is only logged here.
                boolean serviceRunning = app5.isServiceRunning(LevService_Monitor.class.getName());
                logger3.log(String.format("%s LevService_Monitor is%s active", logPrefix, serviceRunning?"":" NOT"));
                // && binds tighter than ||. The timer stops when there is no main activity, when
                // the event queue is not started, not enabled or not ready, or when the app is
                // initialized and not reset.
                stopTimer = app5.mainActivity == null
                        || !app5.eventQueue.serviceStarted
                        || !app5.eventQueue.enabled
                        || !app5.eventQueue.ready
                        || !app5.isReset && app5.isInitialized;
                if (stopTimer)
                    stopRefresh();
            }
            catch (Exception e) {
                app5.logException(logPrefix, e, null);
            }
        }
    };


    /**
     * Works out the price per day and resulting expiry for one SKU. If the SKU applies to the
     * group, it inflates a purchase row into parent whose buy button carries the SkuItem as its
     * tag.
     */
    public void addPurchaseItemViews(LinearLayout parent, SkuItem sku) {
        final String logTag = String.format("%s.addPurchaseItemViews: ", COMPONENT_NAME); // NON-NLS
        TextView skuText;
        TextView titleText;
        TextView descriptionText;
        TextView priceText;
        TextView priceCurrencyCodeText;
        TextView expiryValueText;
        TextView expiryLabelText;
        TextView purchaseDurationText;
        String currentExpiryText;
        String newExpiryText;
        double priceFloat;
        double durationDays;
        double pricePerDayFloat;
        boolean includeItem;
        long durationMs;
        long startMs;
        try {
            // Without store details there is no price or title, so no row is added.
            if (sku.skuDetails == null) {
                logger3.log(logTag + "skud == null");
                return;
            }

            // Store prices are in micros, so 4990000 gives 4.99.
            priceFloat = ((float) sku.priceMicros / 1000000);
            includeItem = true;
            currentExpiryText = "";
            newExpiryText = "";
            pricePerDayFloat = 0;
            if (sku.sku.contains("365day")) {
                pricePerDayFloat = priceFloat / 365.0;
                // Paid time is added to the current expiry while it is still in the future,
                // otherwise to now, so the remaining time is kept.
                if (activityState.costItem.expiry < logger3.nowUtcMillis()) {
                    startMs = logger3.nowUtcMillis();
                } else {
                    startMs = activityState.costItem.expiry;
                }
                // 3.1536E10 ms is 365 × 86,400,000.
                sku.newExpiry = startMs + (long) 3.1536E10;  // 365 days in ms
                currentExpiryText = String.format("+ %d" +
                        " %s", 365, resources.getString(R.string.iab_days));
                newExpiryText = String.format("%s: %s", resources.getString(R.string.iab_new_expiry), logger3.formatMillis(sku.newExpiry.longValue(), logger3.formatWeekOrDate(sku.newExpiry)));
            }
            else if (sku.sku.contains("30day")) {
                // the listed plans are offered only when they match the group's current options
                if (sku.sku.equals("30day.10user.1min"))
                {
                    // Example: with userLimit 12, minuteLimit 5 and count 15, only
                    // 30day.5user.15min passes among the listed plans. A 30day SKU not listed
                    // keeps includeItem true.
                    includeItem = activityState.costItem.userLimit <= 20
                            && activityState.costItem.minuteLimit == 10
                            && activityState.costItem.count == 1;
                }
                else if (sku.sku.equals("30day.5user.1min"))
                {
                    includeItem = activityState.costItem.userLimit <= 20
                            && activityState.costItem.minuteLimit == 5
                            && activityState.costItem.count == 1;
                }
                else if (sku.sku.equals("30day.5user.5min"))
                {
                    includeItem = activityState.costItem.userLimit <= 20
                            && activityState.costItem.minuteLimit == 5
                            && activityState.costItem.count == 5;
                }
                else if (sku.sku.equals("30day.5user.15min"))
                {
                    includeItem = activityState.costItem.userLimit <= 20
                            && activityState.costItem.minuteLimit == 5
                            && activityState.costItem.count == 15;
                }
                else if (sku.sku.equals("30day.5user.60min"))
                {
                    includeItem = activityState.costItem.userLimit <= 20
                            && activityState.costItem.minuteLimit == 5
                            && activityState.costItem.count == 60;
                }
                if (includeItem) {
                    pricePerDayFloat = priceFloat / 30.0;
                    if (activityState.costItem.expiry < logger3.nowUtcMillis()) {
                        startMs = logger3.nowUtcMillis();
                    } else {
                        startMs = activityState.costItem.expiry;
                    }
                    // 2,592,000,000 ms is 30 × 86,400,000.
                    sku.newExpiry = startMs + 2592000000L;  // 30 days in ms
                    currentExpiryText = String.format("+ 30 %s", resources.getString(R.string.iab_days));
                    newExpiryText = String.format("%s: %s", resources.getString(R.string.iab_new_expiry), logger3.formatMillis(sku.newExpiry.longValue(), logger3.formatWeekOrDate(sku.newExpiry)));
                }
            }
            else if (sku.sku.contains("tokens")) {
                int tokens;
                if (sku.sku.equals("tokens.3k")) {
                    tokens = 3000;
                } else if (sku.sku.equals("tokens.6k")) {
                    tokens = 6000;
                } else if (sku.sku.equals("tokens.15k")) {
                    tokens = 15000;
                } else if (sku.sku.equals("tokens.30k")) {
                    tokens = 30000;
                } else {
                    // An unknown token SKU gives 0 tokens and adds no time.
                    tokens = 0;
                }
                if (activityState.costItem.tokensPerDay > 0) {
                    // Duration is tokens divided by tokensPerDay, in ms. Example: tokens.3k at 100
                    // per day gives 3000 × 86,400,000 / 100 = 2,592,000,000 ms, or 30 days; at
                    // 4.99 that is about 0.17 per day.
                    durationMs = tokens * 86400000L / activityState.costItem.tokensPerDay;
                }
                else {
                    durationMs = 0;
                }
                durationDays = (double) durationMs / 86400000L;
                pricePerDayFloat = priceFloat / durationDays;
                sku.newExpiry = (activityState.costItem.expiry.longValue() < logger3.nowUtcMillis()
                        ? logger3.nowUtcMillis()
                        : activityState.costItem.expiry.longValue()) + durationMs;
                // Short durations keep decimals. Examples: 0.5 days shows "+ 0.50", 7.5 shows "+
                // 7.5", and 30.9 is truncated to "+ 30".
                if (durationDays < 1) {
                    currentExpiryText = String.format("+ %.2f" +
                            " %s", durationDays, resources.getString(R.string.iab_days));
                }
                else if (durationDays < 10) {
                    currentExpiryText = String.format("+ %.1f" +
                            " %s", durationDays, resources.getString(R.string.iab_days));
                }
                else {
                    currentExpiryText = String.format("+ %d" +
                            " %s", (int)durationDays, resources.getString(R.string.iab_days));
                }
                newExpiryText = String.format("%s: %s", resources.getString(R.string.iab_new_expiry), logger3.formatMillis(sku.newExpiry.longValue(), logger3.formatWeekOrDate(sku.newExpiry)));
            }
            else {
                // Any other SKU adds no time. The row shows the current expiry and a price of 0
                // per day.
                pricePerDayFloat = 0.0;
                sku.newExpiry = activityState.costItem.expiry;
                newExpiryText = String.format("");
                currentExpiryText = String.format("%s: %s", resources.getString(R.string.iab_expiry), logger3.formatMillis(activityState.costItem.expiry.longValue(), logger3.formatWeekOrDate(activityState.costItem.expiry)));
            }

            // Rows rejected by the 30-day filter are computed but never added.
            if (includeItem) {
                LinearLayout item =
                        (LinearLayout)inflater.inflate(R.layout.item_purchase, null);
                LinearLayout purchaseItem = (LinearLayout)item.findViewById(R.id.llPurchaseItem);
                TableLayout extraTable = (TableLayout)item.findViewById(R.id.tlDescriptionExtra);
                extraTable.setVisibility(View.GONE);
                skuText = (TextView)item.findViewById(R.id.txtSku);
                priceText = (TextView)item.findViewById(R.id.txtPrice);
                titleText = (TextView)item.findViewById(R.id.txtTitle);
                descriptionText = (TextView)item.findViewById(R.id.txtDescription);
                descriptionText.setVisibility(View.GONE);
                purchaseDurationText = (TextView)item.findViewById(R.id.txtPricePerDay);
                priceCurrencyCodeText = (TextView)item.findViewById(R.id.txtPriceCurrencyCode);
                expiryValueText = (TextView)item.findViewById(R.id.txtNewExpiry);
                expiryLabelText = (TextView) item.findViewById(R.id.txtNewExpiryLabel);
                final ToggleButton buyButton = (ToggleButton)item.findViewById(R.id.btnBuy);
                buyButton.setChecked(false);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unchecking on each click keeps the toggle acting as a plain button.
                        buyButton.setChecked(false);
                        app5.logActionWithId(logTag, "pressed btnBuy", ActionLog.ACTION_BUY_PRESSED, R.id.btnBuy);
                        onBuyButtonClicked(view);
                    }
                });
                // onBuyButtonClicked reads this tag to know which option was tapped.
                buyButton.setTag(sku);

                skuText.setText(sku.sku);
                // Only the first word of the store title is shown.
                titleText.setText(sku.title.split(" ", 2)[0]);
                descriptionText.setText(sku.description);
                priceCurrencyCodeText.setText(sku.currencyCode);
                priceText.setText((sku.price));
                // Example: 0.166 in EUR gives "( 0.17 EUR/day )", with the day word taken from
                // resources.
                purchaseDurationText.setText(String.format("( %.2f %s/%s )", pricePerDayFloat, sku.currencyCode, resources.getString(R.string.iab_day)));
                expiryValueText.setText(currentExpiryText);
                expiryLabelText.setText(newExpiryText);
                // A pending purchase hides the expiry lines and relabels the button, since tapping
                // it finishes the owned purchase rather than starting a new one.
                if (sku.pendingPurchase == null) {
                    expiryValueText.setVisibility(View.VISIBLE);
                    expiryLabelText.setVisibility(View.VISIBLE);
                    buyButton.setTextOn(resources.getString(R.string.iab_buy));
                    buyButton.setTextOff(resources.getString(R.string.iab_buy));
                    buyButton.setText(resources.getString(R.string.iab_buy));
                }
                else {
                    expiryValueText.setVisibility(View.GONE);
                    expiryLabelText.setVisibility(View.GONE);
                    buyButton.setTextOn(resources.getString(R.string.iab_complete_purchase));
                    buyButton.setTextOff(resources.getString(R.string.iab_complete_purchase));
                    buyButton.setText(resources.getString(R.string.iab_complete_purchase));
                }


                parent.addView(item);
            }
        }
        catch (Exception e) {
            app5.logException(logTag, e, null);
        }
    }

    /**
     * Shows a message with an OK button and logs it. The dialog is built on this activity, so it
     * must be shown from the UI thread.
     */
    public void alert(String message) {
        final String logTag = String.format("%s.alert: ", COMPONENT_NAME); // NON-NLS
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(resources.getString(R.string.btn_ok), null);
        logger3.log(logTag + message);
        bld.create().show();

    }


    public void complain(String message) {
        final String logTag = String.format("%s.complain: ", COMPONENT_NAME); // NON-NLS
        logger3.log(logTag + message);

        // Prefixes the message with the localized error word before showing it.
        alert(String.format("%s: %s", resources.getString(R.string.iab_error), message));
    }

    public void setPurchaseWaitVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the layout closes the gap.
        purchaseWaitView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final String logTag = String.format("%s.onConfigurationChanged: ", COMPONENT_NAME); // NON-NLS
        logger3.log(logTag);
        // Orientation is checked again on each configuration change, and a required restart sets
        // restartPending.
        restartPending = app5.setRequiredOrientation(logTag, activity);
    }

    /**
     *  stop in activity onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        final String logTag = String.format("%s.onPause: ", COMPONENT_NAME); // NON-NLS
        logger3.log(logTag);
        // Stops the timer but keeps it, so onResume can restart it.
        stopRefresh();

        // The app-wide entries are cleared only while they still point at this screen, so an
        // activity resumed since then keeps its entry.
        if (app5.currentActivity == this) {
            app5.currentActivity = null;
            app5.rootView = null;
        }
    }

    /**
     *  start in activity onStart, before onResume
     */
    @Override
    public void onStart() {
        super.onStart();
        final String logTag = String.format("%s.onStart: ", COMPONENT_NAME); // NON-NLS
        logger3.log(logTag);

        logger3.log(String.format("%s ActivityAbortStart = %s", logTag, restartPending ? "TRUE" : "FALSE")); // NON-NLS
        // While an orientation restart is pending, no timer starts.
        if (restartPending) return;

        final String logTag_tmrRefresh = COMPONENT_NAME + ".Restart_tmrRefresh: ";
        app5.eventQueue.lastTmrRefreshMs = logger3.nowUtcMillis();
        logger3.log(logTag_tmrRefresh + logger3.formatIsoUtcMillis(app5.eventQueue.lastTmrRefreshMs));
        if (refreshTimer != null) refreshTimer.stop();
        refreshTimer = null;
        // A fresh timer replaces any earlier one each time the screen starts.
        refreshTimer = new RepeatTimer(new Handler(), refreshTick, 59980);  // period in ms
        refreshTimer.start();

    }

    /**
     *  stop in activity onStop
     */
    @Override
    public void onStop() {
        super.onStop();
        final String logTag = String.format("%s.onStop: ", COMPONENT_NAME); // NON-NLS
        logger3.log(logTag);
        stopRefresh();
        // Dropping the timer makes the next onStart or onResume build a new one.
        refreshTimer = null;

        if (app5.currentActivity == this) {
            app5.currentActivity = null;
            app5.rootView = null;
        }
    }

    /**
     *  start in activity onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        final String logTag = String.format("%s.onResume: ", COMPONENT_NAME); // NON-NLS
        logger3.log(logTag);
        // Makes this the app's current activity and root view until onPause or onStop.
        app5.currentActivity = this;
        app5.rootView = viewRoot;

        if (app5.mainActivity == null) {
            logger3.log(logTag + "myActivityMain == null");
            finish();
            return;
        }
        logger3.log(String.format("%s ActivityAbortStart = %s", logTag, restartPending ? "TRUE" : "FALSE"));
        if (restartPending) return;
        try {
            // The background follows the selected group's colour each time the screen resumes.
            layoutRoot.setBackgroundColor(app5.mainActivity.selectedGroup.settings.colour.intValue());
            // onStart has just built a timer, so this normally restarts that one.
            startRefresh();
        }
        catch (Exception e) {
            app5.logException(logTag, e, null);
        }
    }


    /**
     *  stop in activity onPause
     */
    public void stopRefresh() {
        final String logTag_tmrRefresh = COMPONENT_NAME + ".Stop_tmrRefresh: ";
        app5.eventQueue.lastTmrRefreshMs = logger3.nowUtcMillis();
        logger3.log(logTag_tmrRefresh + logger3.formatIsoUtcMillis(app5.eventQueue.lastTmrRefreshMs));
        // Stops without clearing the timer, so startRefresh can restart it.
        if (refreshTimer != null) refreshTimer.stop();
    }


    /**
     * Applies moreOptionsExpanded to the cost table and every row after the first, and sets the
     * toggle button's label. Requires at least one row, because child 0 is always made visible.
     */
    public void renderPurchaseOptions() {

        final String logTag_RenderPurchaseOptions = String.format("%s.RenderPurchaseOptions: ", COMPONENT_NAME);
        int viz = moreOptionsExpanded ? View.VISIBLE : View.GONE;
        costOptionsTable.setVisibility(viz);
        purchaseOptionsLayout.getChildAt(0).setVisibility(View.VISIBLE);
        // Rows from index 1 on are the extra options hidden while collapsed.
        for(int i=1; i<purchaseOptionsLayout.getChildCount(); i++) {
            purchaseOptionsLayout.getChildAt(i).setVisibility(viz);
        }
        // The label names the action the next tap will take.
        moreOptionsButton.setText(moreOptionsExpanded ? resources.getString(R.string.iab_less_options) : resources.getString(R.string.iab_more_options));
    }
}
