/*
 * Shows a navigation drawer whose header reports a trial or full version, and sells the one-time
 * in-app product "update_full_version" through Play Billing. onCreate reads a stored flag from the
 * "setting" preferences and labels the header. A result for request code 99 with result code 1
 * calls initBilling, which connects, queries the product and opens the purchase screen.
 * purchaseListener then acknowledges the purchase, stores the flag and refreshes the label. The
 * fullVersion field is the state the listener and updateVersionLabel share, and the Back button
 * hides the padFrame overlay before leaving the screen.
 */
package com.pelvonor.ivdrugs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class NewMainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, which runs before any billing callback can write the full-version flag
     * through it.
     */
    SharedPreferences settings;
    private BillingClient billingClient;
    /**
     * Mirrors the stored "update_full_version" key: it is read in onCreate and set only to true,
     * by purchaseListener, so nothing here ever turns it back to false.
     */
    boolean fullVersion;

    /**
     * Every call builds a new client that replaces the old one and starts a new purchase attempt.
     * Pending purchases are enabled for one-time products, so a purchase awaiting payment reaches
     * the listener in the PENDING state rather than failing.
     */
    private void initBilling() {
        billingClient = BillingClient.newBuilder(this).setListener(purchaseListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        queryProductDetails();
    }

    // Connects to billing and launches the purchase flow for the full version once its details are known
    private void queryProductDetails() {
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Log.d("TAG", "billResult" + billingResult.getDebugMessage());
                        // Any other setup result ends the attempt silently: no query is made and
                        // no message is shown.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
                            skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("update_full_version")
                                    .setProductType(BillingClient.ProductType.INAPP).build());
                            QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
                            paramsBuilder.setProductList(skuList);
                            // Results arrive asynchronously; the request names one product, so
                            // normally at most one matching entry opens the purchase screen.
                            NewMainActivity.this.billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener(){

                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult skuDetailsList) {
                                    Log.d("TAG", "onSkuDetailsResponse: " + billingResult.getResponseCode());
                                    // The response code is only logged, so an error or empty
                                    // result simply launches nothing.
                                    if (skuDetailsList != null) {
                                        for (ProductDetails skuDetails : skuDetailsList.getProductDetailsList()) {
                                            if (skuDetails.getProductId().equals("update_full_version")) {
                                                BillingFlowParams billingFlowParams =
                                                        BillingFlowParams
                                                                .newBuilder()
                                                                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams
                                                                        .newBuilder().setProductDetails(skuDetails).build()))
                                                                .build();
                                                NewMainActivity.this.billingClient
                                                        .launchBillingFlow(NewMainActivity.this, billingFlowParams);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                    }

                });
    }
    /**
     * Receives the outcome of the flow launched above and of any later purchase updates for this
     * client.
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A cancellation, any error code, or an OK result with a null list all fall through to
            // the failure toast.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d("TAG", purchase.getProducts() + " isRenew " + purchase.isAutoRenewing() + " state " + purchase.getPurchaseState());
                    if (purchase.getProducts().contains("update_full_version")) {
                        Log.d("TAG", "onPurchasesUpdated: " + purchase.getProducts());
                        // A PENDING purchase is logged but does not unlock anything until it
                        // arrives again as PURCHASED.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Acknowledging happens only once per purchase. The unlock below does
                            // not wait for the reply, and the reply is only logged, so the app
                            // unlocks even if acknowledging fails.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgeParams =
                                        AcknowledgePurchaseParams
                                                .newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient
                                        .acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener(){

                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                Log.d("TAG", "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                                            }
                                        });

                            }
                            // apply() writes in the background. The next onCreate reads true and
                            // starts in the full version without contacting billing.
                            settings.edit().putBoolean("update_full_version", true).apply();
                            fullVersion = true;
                            updateVersionLabel();

                        }
                    }
                }
            } else {
                Toast.makeText(NewMainActivity.this, R.string.failConnectInAPP, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Sets the drawer header title to the app name and the version text on a second line, for
     * example "<app name>\n<full version string>". The nav_update item is hidden when the full
     * version is active, and nothing here shows it again.
     */
    public void updateVersionLabel() {
        NavigationView nv = findViewById(R.id.nav_view);
        Menu menu = nv.getMenu();
        TextView t = nv.getHeaderView(0).findViewById(R.id.title);
        String version;

        if (fullVersion) {
            version = getString(R.string.full_version);
            menu.findItem(R.id.nav_update).setVisible(false);
        }
        else
            version = getString(R.string.trial_version);
        t.setText(String.format("%s\n%s",getString(R.string.app_name),version));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 7 with RESULT_OK, only the current Firebase user's id and anonymous
        // flag are logged. A null user is skipped.
        if (requestCode == 7) {
            if (resultCode == android.app.Activity.RESULT_OK) {

            FirebaseAuth fbAuth = FirebaseAuth.getInstance();
            FirebaseUser user = fbAuth.getCurrentUser();
                if (user!=null) {
                    Log.d("TAG","onActivityResult: "+user.getUid()+","+user.isAnonymous());
                    Menu menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();

                }
            }
        }
        else if (requestCode==99) {
            // Result code 1 is the only result for request code 99 that starts billing, and each
            // one starts a new purchase attempt.
            if (resultCode==1)
                initBilling();
        }
    }

    @Override
    public void onBackPressed() {

        // The first Back press closes a visible padFrame overlay. Only when the overlay is hidden
        // does the default back behavior run.
        if (findViewById(R.id.padFrame).getVisibility() == View.VISIBLE)
            findViewById(R.id.padFrame).setVisibility(View.INVISIBLE);
        else
        super.onBackPressed();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        settings = getSharedPreferences("setting",MODE_PRIVATE);
        // Defaults to false on first run, when nothing has been stored yet.
        fullVersion = settings.getBoolean("update_full_version", false);
        updateVersionLabel();
        // The overlay starts hidden, so Back works normally until something else shows it.
        findViewById(R.id.padFrame).setVisibility(View.INVISIBLE);



    }

    @Override
    protected void onResume() {
        super.onResume();



    }



}
