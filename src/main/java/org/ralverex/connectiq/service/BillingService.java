/*
 * Wraps a Play Billing client for one-time in-app items. It tracks which SKUs are purchased or
 * pending and keeps the purchased list as a comma-separated string in default shared preferences.
 * The constructor loads the cached list and then builds the client; both the client's purchase
 * listener and reloadHistory feed results through handlePurchases and then storePurchases. The
 * initialized flag follows the connection callbacks. reloadHistory and purchaseItem query billing
 * only while it is set; otherwise purchaseItem restarts the connection. done() ends the
 * connection.
 */
package org.ralverex.connectiq.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingService {

    public interface OnPurchasingListener{
        void onError();
        void onPurchase();
    }

    private final Context mCtx;

    private final String TAG="Billing v4";

    private final BillingClient billingClient;
    private final String ITEMS_KEY = "purchased_items";
    /**
     * Seeded from preferences and only ever added to in the shown code, so a SKU once recorded
     * stays purchased.
     */
    private final ArrayList<String> purchasedItems = new ArrayList<>();
    /**
     * Held only in memory; it is never written to preferences and starts empty on each
     * construction.
     */
    private final ArrayList<String> pendingItems = new ArrayList<>();
    private final ArrayList<String> orderIds = new ArrayList<>(); // order ids of handled purchases
    private boolean initialized = false;
    /**
     * Kept so that purchaseItem can reconnect with the same callbacks that set initialized and
     * reload history.
     */
    private BillingClientStateListener connectionListener;

    public BillingService(Context ctx) {
        mCtx = ctx;

        try {
            String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ITEMS_KEY, "");
            // storePurchases writes a trailing comma, and split drops trailing empties, so "a,b,"
            // loads as [a,b]. An empty stored value loads as one empty-string entry.
            Collections.addAll(purchasedItems, s.split(","));
            Log.i(TAG,"prefs: "+purchasedItems);
        } catch (Exception e){
            e.printStackTrace();
        }

        // The response code is passed on but handlePurchase only logs it. Every callback ends with
        // the purchased list being saved.
        billingClient = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener((billingResult, list) -> {
            handlePurchases(list,billingResult.getResponseCode());
            storePurchases();
        }).build();


        billingClient.startConnection(connectionListener = new BillingClientStateListener() {
                                          @Override
                                          public void onBillingSetupFinished(BillingResult billingResult) {
                                              int response = billingResult.getResponseCode();
                                              // Only an OK setup marks the client usable, and it
                                              // immediately re-syncs owned items from the Play
                                              // purchase history.
                                              if (response == BillingClient.BillingResponseCode.OK) {
                                                  initialized = true;
                                                  reloadHistory();
                                              } else {
                                                  Log.w(TAG, "API: failed "+response);
                                                  initialized = false;
                                              }
                                          }

                                          @Override
                                          public void onBillingServiceDisconnected() {
                                              // Nothing here reconnects automatically; the next
                                              // purchaseItem call while disconnected restarts the
                                              // connection.
                                              initialized = false;
                                          }
                                      }
        );

    }

    public void done(){
        if (billingClient!=null){
            billingClient.endConnection();
            initialized = false;
        }
    }


    /**
     * PURCHASED purchases are acknowledged if they have not been already, and their SKUs are added
     * to purchasedItems. PENDING purchases add their SKUs to pendingItems. Any other state records
     * only the order id. The acknowledgement runs asynchronously and its result is only logged, so
     * a SKU counts as purchased whether or not the acknowledgement succeeds. The contains checks
     * keep both lists free of duplicates.
     */
    private void handlePurchase(Purchase purchase, int responseCode) {
        Log.i(TAG, "Purchase: "+purchase.getOrderId()+", "+purchase.getSkus()+"; "+purchase.getPurchaseState()+", "+purchase.isAcknowledged()+" ,rc="+responseCode);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge purchase
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                Log.i(TAG, "item acknowledging ");
                billingClient.acknowledgePurchase(ackParams,
                        acknowledgePurchaseResponseBillingResult -> Log.i(TAG, "item acknowledged "+acknowledgePurchaseResponseBillingResult));
            }
            List<String> list = purchase.getSkus();
            Log.i(TAG, "purchased: "+list);
            for (int i=0;i<list.size();i++) {
                String sku = list.get(i);
                if (!purchasedItems.contains(sku)) {
                    Log.i(TAG, "item added: " + sku);
                    purchasedItems.add(sku);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            List<String> list = purchase.getSkus();
            Log.i(TAG, "pending: "+list);
            for (int i=0;i<list.size();i++) {
                String sku = list.get(i);
                if (!pendingItems.contains(sku)) {
                    Log.i(TAG, "item added: " + sku);
                    pendingItems.add(sku);
                }
            }
        }
        if (!orderIds.contains(purchase.getOrderId()))
            orderIds.add(purchase.getOrderId());
    }

    private void handlePurchases(List<Purchase> purchases,  int responseCode) {
        // A null list, as the callbacks may deliver on an error result, is treated as empty.
        Log.i(TAG, "list of purchases: " + (purchases!=null?purchases.size():"0"));
        if (purchases!=null) {
            for (Purchase purchase : purchases) {

                if (purchase != null)
                {
                    handlePurchase(purchase,responseCode);
                }

            }
        }
    }

    /**
     * Writes each SKU followed by a comma, so [a,b] is stored as "a,b,". Pending SKUs are not
     * stored.
     */
    private void storePurchases() {
        StringBuilder s = new StringBuilder();
        for (int i=0;i<purchasedItems.size();i++)
            s.append(purchasedItems.get(i)).append(",");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString(ITEMS_KEY, s.toString());
        editPrefs.apply();
    }

    /**
     * Does nothing until setup has reported OK. It passes 0 as the response code, which is only
     * logged.
     */
    public void reloadHistory(){
        Log.i(TAG,"reloadHistory...");
        if (initialized) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
                handlePurchases(list,0);
                storePurchases();
            });
        }
    }


    /**
     * Always reports ready; the connection state is checked inside reloadHistory and purchaseItem
     * instead.
     */
    public boolean isReady(){
        return true;
    }

    /**
     * A pending purchase also counts as owned here, so the item is not offered again while payment
     * is still outstanding.
     */
    public boolean isNotPurchased(String sku){
        return !purchasedItems.contains(sku) && !pendingItems.contains(sku);
    }


    /**
     * Looks up details for the single SKU appID and launches a billing flow for each detail
     * returned. onPurchase means only that a flow was started; the outcome arrives later through
     * the client listener set in the constructor.
     */
    public void purchaseItem(Activity activity, String appID, OnPurchasingListener listener) {
        if (initialized) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(appID)).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                boolean started = false;
                // A null or empty details list, for example for an unknown SKU, ends in onError.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {

                    for (int i=0;i<skuDetailsList.size();i++) {
                        Log.w(TAG, "purchasing item: "+skuDetailsList.get(i));
                        billingClient.launchBillingFlow(activity,
                                BillingFlowParams
                                        .newBuilder()
                                        .setSkuDetails(skuDetailsList.get(i))
                                        .build());
                    }
                    started = true;
                }
                if (listener != null) {
                    if (started)
                        listener.onPurchase();
                    else
                      listener.onError();
                }
            });
        } else {
            // When not connected, this only starts a reconnect and reports an error at once; the
            // caller has to try again after setup finishes.
            billingClient.startConnection(connectionListener);
            if (listener != null)
                listener.onError();
        }
    }
}
