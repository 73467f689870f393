/*
 * Sells ad-removal products through the Play Billing client and keeps the app's ad-free state in
 * shared preferences and AdEligibility. onCreate links six cards to launchPurchaseFlow, each with
 * a product id, and opens the billing connection. A successful setup fills productDetailsMap,
 * which purchases need, and runs queryPurchases, whose results go to processPurchases. There, each
 * time-limited product is checked against its purchase time: a plan past its window is consumed so
 * it can be bought again, and an active, unacknowledged plan is acknowledged with backoff retries
 * on a main-looper handler. billingReady gates purchases, retries and reconnects, and onDestroy
 * cancels all pending handler work.
 */
package com.melleza.utils.billing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.melleza.MainActivity;
import com.melleza.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.ads.AdEligibility;
import base.BaseActivity;

/**
 * Registered as the billing client's purchase listener, so the outcome of every flow started by
 * launchPurchaseFlow arrives in onPurchasesUpdated on this activity.
 */
public class Iab extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Built once in initBillingClient; the reconnect runnable and onDestroy check it for null
     * before use.
     */
    private BillingClient billingClient;
    /**
     * Set true only when setup reports OK and reset to false on disconnect; launchPurchaseFlow,
     * retryAcknowledge, onResume and the reconnect runnable all read it.
     */
    private boolean billingReady = false;
    /**
     * Keyed by product id and filled only by the product details callback, so a tap that comes
     * before that callback, or a tap on an id Play did not return, gets the "Product not
     * available" toast.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Holds the purchase time of each product under the product id as key, plus the ad-free,
     * pending-acknowledgment and failed-token keys written below.
     */
    private SharedPreferences prefs;

    // Handler for retry logic
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Retry counters
    private final Map<String, Integer> ackRetryCounts = new HashMap<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull throws a NullPointerException here if the activity has no support action
        // bar after setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Acme Store");

        // Opened before the billing client is created, because the connection callbacks start
        // queries whose results write to these preferences.
        prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        bindViews();
        initBillingClient();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iab, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Removing queued reconnect and retry runnables first keeps them from firing against a
        // client whose connection has just been ended.
        handler.removeCallbacksAndMessages(null); // Cancel pending retry tasks
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Returns true for every item, including ids not handled here, so the event is treated as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.iab_refresh) {
            showToast("Refreshing purchases...");
            // Re-runs the owned-purchases check, which rewrites the ad-free flags and may consume
            // expired plans or acknowledge pending ones.
            queryPurchases();
        }
        return true;
    }

    /**
     * Only the lifetime price label is null-checked; every other view is dereferenced directly, so
     * the layout must contain each of these ids or onCreate throws.
     */
    private void bindViews() {
        TextView lifetimeText = findViewById(R.id.price_lifetime);
        if (lifetimeText != null) {
            // The label shows the static value held by MainActivity, not a price from the fetched
            // ProductDetails.
            lifetimeText.setText(MainActivity.noAdLifeValue);
        }

        ImageView noAdOne = findViewById(R.id.noAdOne);
        noAdOne.setOnClickListener(this::onNoAdOneClick);

        MaterialCardView cardLifetime = findViewById(R.id.card_lifetime);
        cardLifetime.setOnClickListener(this::onLifetimeClick);

        MaterialCardView cardYear = findViewById(R.id.card_year);
        cardYear.setOnClickListener(this::onYearClick);

        MaterialCardView card6month = findViewById(R.id.card_6month);
        card6month.setOnClickListener(this::onSixMonthClick);

        MaterialCardView card1month = findViewById(R.id.card_1month);
        card1month.setOnClickListener(this::onOneMonthClick);

        MaterialCardView cardTrial = findViewById(R.id.card_trial);
        cardTrial.setOnClickListener(this::onTrialClick);

        MaterialButton togglePlansButton = findViewById(R.id.btn_toggle_plans);
        LinearLayout additionalPlansContainer = findViewById(R.id.additional_plans_container);

        togglePlansButton.setOnClickListener(v -> togglePlans(additionalPlansContainer, togglePlansButton, v));
    }

    /**
     * Each card handler passes a fixed product id; these ids must match the ones requested in
     * queryProductDetails, or launchPurchaseFlow finds no details for them.
     */
    private void onNoAdOneClick(View v) {
        launchPurchaseFlow("no_ad_1");
    }

    private void onLifetimeClick(View v) {
        launchPurchaseFlow("no_ad_for_life");
    }

    private void onYearClick(View v) {
        launchPurchaseFlow("no_ad_399");
    }

    private void onSixMonthClick(View v) {
        launchPurchaseFlow("no_ad_299");
    }

    private void onOneMonthClick(View v) {
        launchPurchaseFlow("no_ad_99");
    }

    private void onTrialClick(View v) {
        launchPurchaseFlow("no_ad_19");
    }

    /**
     * Only GONE counts as collapsed; any other visibility, INVISIBLE included, is taken as
     * expanded and hides the container.
     */
    private void togglePlans(LinearLayout container, MaterialButton button, View anchorView) {
        if (container.getVisibility() == View.GONE) {
            container.setVisibility(View.VISIBLE);
            button.setText("Show Fewer Plans");
            button.setIcon(getResources().getDrawable(android.R.drawable.arrow_up_float));
        } else {
            container.setVisibility(View.GONE);
            button.setText("Show More Plans");
            button.setIcon(getResources().getDrawable(android.R.drawable.arrow_down_float));
        }
    }

    /**
     * Shows a dialog with one button and no click callback, so pressing the button only dismisses
     * it.
     */
    private void showDialog(String title, String message, String buttonText) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(buttonText);
        builder.build();
        builder.show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pending purchases are enabled for one-time products, so purchases in a PENDING state can be
     * reported; processPurchases and onPurchasesUpdated act only on PURCHASED ones.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        startConnection();
    }

    /**
     * On an OK setup, product details and owned purchases are both queried. A failed setup shows
     * an error dialog and schedules no retry. A disconnect posts a reconnect attempt 3000 ms
     * later.
     */
    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    billingReady = true;
                    Log.d("IabBilling8", "Billing client ready");
                    queryProductDetails();
                    queryPurchases();
                } else {
                    Log.e("IabBilling8", "Billing setup failed: " + billingResult.getDebugMessage());
                    showResponseError(billingResult.getResponseCode(), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
                Log.w("IabBilling8", "Billing service disconnected - will retry connection");

                handler.postDelayed(() -> {
                    // Checked when the runnable fires, not when it is posted, so a connection that
                    // has become ready in the meantime is not restarted.
                    if (!billingReady && billingClient != null) {
                        Log.d("IabBilling8", "Attempting to reconnect to billing service...");
                        startConnection();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Requests all six product ids as one-time INAPP products in a single call; ids that Play does
     * not return are simply left out of the map.
     */
    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> items = new ArrayList<>();
        items.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("no_ad_1")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        items.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("no_ad_19")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        items.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("no_ad_99")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        items.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("no_ad_299")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        items.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("no_ad_399")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        items.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("no_ad_for_life")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(items)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                    // A later query, for example after a reconnect, overwrites each entry with
                    // fresh details under the same id.
                    productDetailsMap.put(details.getProductId(), details);
                    Log.d("IabBilling8", "Product available: " + details.getProductId());
                }
            } else {
                Log.e("IabBilling8", "Failed to query product details: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Only an OK result reaches processPurchases, so a failed query leaves the previously stored
     * flags as they were.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        processPurchases(purchases);
                    } else {
                        Log.e("IabBilling8", "Failed to query purchases: " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    /**
     * Rebuilds the ad-free state from the full list of owned purchases. Example: no_ad_19 bought
     * at time T and checked at T plus two days is still inside its window of T + 259200000 ms, so
     * isAdFree becomes true and the purchase is acknowledged if needed. At T plus four days it has
     * expired and is consumed. no_ad_for_life never expires. An unlisted id neither grants ad-free
     * nor expires.
     */
    private void processPurchases(List<Purchase> purchases) {
        if (purchases == null) return;

        // Shared by every product in the pass, so one active plan is enough to make the result
        // true.
        boolean isAdFree = false;
        long currentTime = System.currentTimeMillis();
        int unacknowledgedCount = 0; // Track unacknowledged purchases

        for (Purchase purchase : purchases) {
            // Pending and unspecified purchases are skipped completely: they are not stored,
            // counted or acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            for (String productId : purchase.getProducts()) {
                Log.d("IabBilling8", "Owned product: " + productId);
                long purchaseTimeMillis = purchase.getPurchaseTime();

                // Written on every pass, so the stored time always matches Play's purchase time
                // for a product that is currently owned.
                prefs.edit().putLong(productId, purchaseTimeMillis).apply();

                boolean isExpired = false;

                // The windows are in milliseconds because currentTime comes from
                // System.currentTimeMillis: no_ad_1 lasts 10800000 ms (3 hours), no_ad_19
                // 259200000 ms (3 days), no_ad_99 30 days, no_ad_299 180 days and no_ad_399 365
                // days.
                if (productId.equals("no_ad_1")) {
                    if (currentTime < purchaseTimeMillis + 10800000L) {
                        isAdFree = true;
                    } else {
                        isExpired = true;
                    }
                } else if (productId.equals("no_ad_19")) {
                    if (currentTime < purchaseTimeMillis + 259200000L) {
                        isAdFree = true;
                    } else {
                        isExpired = true;
                    }
                } else if (productId.equals("no_ad_99")) {
                    if (currentTime < purchaseTimeMillis + 2592000000L) {
                        isAdFree = true;
                    } else {
                        isExpired = true;
                    }
                } else if (productId.equals("no_ad_299")) {
                    if (currentTime < purchaseTimeMillis + 15552000000L) {
                        isAdFree = true;
                    } else {
                        isExpired = true;
                    }
                } else if (productId.equals("no_ad_399")) {
                    if (currentTime < purchaseTimeMillis + 31536000000L) {
                        isAdFree = true;
                    } else {
                        isExpired = true;
                    }
                } else if (productId.equals("no_ad_for_life")) {
                    isAdFree = true;
                }

                // An expired purchase is consumed rather than acknowledged. After a successful
                // consume, consumePurchase re-queries, so this method runs again without that
                // purchase.
                if (isExpired) {
                    consumePurchase(purchase, productId);
                } else if (!purchase.isAcknowledged()) {
                    unacknowledgedCount++;
                    Log.w("IabBilling8", "Found unacknowledged purchase: " + productId);
                    acknowledgePurchase(purchase);
                }
            }
        }

        // Both keys always get the same value. It is false when no owned plan is active, so the
        // flags clear once the last plan expires.
        prefs.edit().putBoolean("isPurchased", isAdFree).apply();
        prefs.edit().putBoolean("isAdFree", isAdFree).apply();

        // Save flag indicating pending acknowledgments
        if (unacknowledgedCount > 0) {
            // Saves the number found in this pass; each successful acknowledgment later decrements
            // it, and reaching zero clears the pending flag.
            prefs.edit().putBoolean("has_pending_acknowledgment", true).apply();
            prefs.edit().putInt("pending_ack_count", unacknowledgedCount).apply();
            prefs.edit().putLong("last_ack_check_timestamp", System.currentTimeMillis()).apply();
            Log.d("IabBilling8", "Saved pending acknowledgment flag: " + unacknowledgedCount + " purchases need acknowledgment");
        } else {
            // A pass with nothing to acknowledge resets both keys, which overrides any count left
            // from an earlier pass.
            prefs.edit().putBoolean("has_pending_acknowledgment", false).apply();
            prefs.edit().putInt("pending_ack_count", 0).apply();
            Log.d("IabBilling8", "All purchases acknowledged successfully");
        }

        // Only a positive result is passed to AdEligibility; a false result changes the
        // preferences alone.
        if (isAdFree) {
            AdEligibility.setAdFree(true);
        }
    }

    /**
     * Starts the retry chain at attempt 0.
     */
    private void acknowledgePurchase(Purchase purchase) {
        acknowledgeWithRetry(purchase, 0);
    }

    /**
     * Attempt numbers run from 0 to 4, five calls in all; the call with attempt 5 stops at the
     * guard below without contacting billing.
     */
    private void acknowledgeWithRetry(Purchase purchase, int attemptNumber) {
        final String token = purchase.getPurchaseToken();

        // Max 5 attempts (1 initial + 4 retries)
        if (attemptNumber >= 5) {
            // The token is kept under one key, so a later purchase that also runs out of attempts
            // overwrites it.
            Log.e("IabBilling8", "Max retry attempts reached for acknowledgment. Purchase token: " + token);
            // Store for later processing
            prefs.edit().putString("unacknowledged_purchase", token).apply();
            prefs.edit().putLong("unacknowledged_timestamp", System.currentTimeMillis()).apply();
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        billingClient.acknowledgePurchase(params, billingResult -> {
            int responseCode = billingResult.getResponseCode();

            // Success clears the retry entry and, when this token is the one stored as
            // unacknowledged, removes the stored token and its timestamp.
            if (responseCode == BillingResponseCode.OK) {
                Log.d("IabBilling8", "✓ Purchase acknowledged successfully" +
                        (attemptNumber > 0 ? " (after " + attemptNumber + " retries)" : ""));
                // Clear any stored retry info
                ackRetryCounts.remove(token);
                // Remove from pending acknowledgment storage if successful
                if (token.equals(prefs.getString("unacknowledged_purchase", ""))) {
                    prefs.edit().remove("unacknowledged_purchase").apply();
                    prefs.edit().remove("unacknowledged_timestamp").apply();
                }
                // Update pending acknowledgment count
                int currentPending = prefs.getInt("pending_ack_count", 0);
                // The decrement never goes below zero, and the pending flag is cleared only when
                // the count reaches exactly zero.
                if (currentPending > 0) {
                    currentPending--;
                    prefs.edit().putInt("pending_ack_count", currentPending).apply();
                    if (currentPending == 0) {
                        prefs.edit().putBoolean("has_pending_acknowledgment", false).apply();
                        Log.d("IabBilling8", "All pending acknowledgments completed!");
                    }
                }

            } else if (isRetryableError(responseCode)) {
                // Exponential backoff starting at 2s
                long delays = (long) (2000 * Math.pow(2, attemptNumber));

                // Delay is 2000 * 2^attempt. Failures at attempts 0 to 4 wait 2000, 4000, 8000,
                // 16000 and 32000 ms, so about 62 s pass before attempt 5 gives up and stores the
                // token.
                Log.w("IabBilling8", "⚠ Acknowledgment failed (attempt " + (attemptNumber + 1) + "/5): " +
                        billingResult.getDebugMessage() + ". Retrying in " + delays + "ms");

                // Records the number of the next attempt for this token; the success branch
                // removes the entry.
                ackRetryCounts.put(token, attemptNumber + 1);

                // The retry goes through retryAcknowledge, which checks the connection again at
                // the moment it fires.
                handler.postDelayed(() -> retryAcknowledge(purchase, attemptNumber + 1), delays);

            } else {
                // Non-retryable error
                Log.e("IabBilling8", "✗ Acknowledgment failed with permanent error: " +
                        billingResult.getDebugMessage() + " (Code: " + responseCode + ")");

                // A permanent error ends the chain without retry; only the most recent failed
                // token is kept.
                prefs.edit().putString("failed_acknowledgment", token).apply();
                prefs.edit().putLong("failed_acknowledgment_timestamp", System.currentTimeMillis()).apply();
            }
        });
    }

    /**
     * If billing is not ready when a retry fires, the chain ends. The purchase stays
     * unacknowledged, so a later queryPurchases pass finds it and starts a new chain.
     */
    private void retryAcknowledge(Purchase purchase, int attemptNumber) {
        if (billingReady) {
            acknowledgeWithRetry(purchase, attemptNumber);
        } else {
            Log.w("IabBilling8", "Billing not ready for retry. Will retry on next app startup.");
        }
    }

    /**
     * The generic ERROR code counts as transient here; codes such as DEVELOPER_ERROR or
     * ITEM_NOT_OWNED fail immediately.
     */
    private boolean isRetryableError(int responseCode) {
        // Retry on transient errors only
        return responseCode == BillingResponseCode.SERVICE_DISCONNECTED ||
                responseCode == BillingResponseCode.SERVICE_UNAVAILABLE ||
                responseCode == BillingResponseCode.NETWORK_ERROR ||
                responseCode == BillingResponseCode.ERROR;
    }

    /**
     * On success, removes the stored purchase time for the product and re-queries, so
     * processPurchases recomputes the flags without the consumed purchase.
     */
    private void consumePurchase(Purchase purchase, String productId) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                Log.d("IabBilling8", "Purchase consumed: " + productId);
                prefs.edit().remove(productId).apply();
                queryPurchases();
            } else {
                Log.e("IabBilling8", "Failed to consume purchase: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Requires both a ready connection and fetched details for the id. launchBillingFlow only
     * opens the purchase screen: its result here covers launch failures, and the purchase itself
     * arrives in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(String productId) {
        if (!billingReady) {
            showDialog("Not Initialized", "Billing not initialized. Please check connection and restart the store screen.", "Ok");
            return;
        }

        ProductDetails productDetails = productDetailsMap.get(productId);
        if (productDetails == null) {
            showToast("Product not available. Please try again later.");
            return;
        }

        showToast("Loading. Wait..");

        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
        productDetailsParams.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();

        // Passes this activity as the host of the billing screen, so it must be called while the
        // activity is in the foreground.
        BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);

        if (result.getResponseCode() != BillingResponseCode.OK) {
            showResponseError(result.getResponseCode(), null);
        }
    }

    /**
     * Response codes not listed here, OK included, show nothing.
     */
    private void showResponseError(int responseCode, Throwable throwable) {
        switch (responseCode) {
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                showDialog("Billing Unavailable", "This feature is unavailable on your device.", "OK");
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                showDialog("Play Store Disconnected", "Please restart play store and NCERT Books app OR reboot your device.", "OK");
                break;
            case BillingResponseCode.USER_CANCELED:
                showDialog("Txn Cancelled", "Looks like you've changed your mind.\n\nTry again for hassle free learning with affordable plan.", "Ok");
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                showDialog("Connection error", "Unable to connect with Google. \n\nPlease check your internet connection and try again.", "Ok");
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                showDialog("Play Store Billing Error", "Unable to start transaction. Please reach us for help at support@acme.example", "Ok");
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                showDialog("Unavailable", "Requested plan is currently unavailable. \n\nPlease choose another plan", "Ok");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                showDialog("Permission Denied", "Unauthorised request detected.", "Ok");
                break;
            case BillingResponseCode.ERROR:
                showDialog("Error", "Your Transaction was not successful. Please try again.", "Ok");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                // An already-owned plan turns on ad-free at once, then re-queries so
                // processPurchases can reconcile the flags or consume the plan if it has expired.
                AdEligibility.setAdFree(true);
                queryPurchases();
                showDialog("Hurray!",
                        "You already own this plan. Please restart the app if ads aren't removed or choose different plan to continue.",
                        "Ok");
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                showDialog("", "Unable to consume the plan", "Ok");
                break;
        }
    }

    /**
     * The first resume usually comes before setup finishes and skips the query; the setup callback
     * runs it itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (billingReady) {
            queryPurchases();
        }
    }

    /**
     * A just-completed purchase is inside any window, so the flags are set true without the
     * duration check that processPurchases applies. The success dialog appears once for each
     * purchased item, and any non-OK result, cancellation included, goes to showResponseError.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String productId : purchase.getProducts()) {
                        prefs.edit().putLong(productId, purchase.getPurchaseTime()).apply();
                    }
                    prefs.edit().putBoolean("isAdFree", true).apply();
                    prefs.edit().putBoolean("isPurchased", true).apply();
                    AdEligibility.setAdFree(true);

                    // Only purchases not yet acknowledged start a retry chain, and that chain
                    // shares the pending-count keys with processPurchases.
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }
                    showDialog("Success", "Enjoy hassle free learning.", "Continue");
                }
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            showResponseError(billingResult.getResponseCode(), null);
        } else {
            showResponseError(billingResult.getResponseCode(), null);
        }
    }
}
