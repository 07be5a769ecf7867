/*
 * Robolectric tests of SylarixBilling's product query, consume and purchase, each judged by the
 * engine calls that EngineLog reads from the log. A test that needs the billing service installs
 * it through the shadow package manager and binds it to BillingService. Tests that skip this
 * exercise the path with no service. Purchases run through a real StoreActivity, whose
 * onActivityResult receives the result of BillingService's purchase screen. The paid switch is a
 * static field of BillingService, so it is reset after every test.
 */
package com.sylarix.gplay;

import static com.sylarix.EngineLog.awaitEngine;
import static com.sylarix.EngineLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixBilling;
import com.sylarix.skycharms_gplay.StoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Product ids that the billing service answers with details; the price, title and description
     * checks below come from its answers.
     */
    private static final String SMALL = "com.sylarix.skycharms.coins_small";
    private static final String LARGE = "com.sylarix.skycharms.coins_large";
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Activity activity;
    private Billing billing;
    private ActivityController<StoreActivity> store;

    @Before
    public void setUp() {
        // Loads the engine library without passing a view. While no GL view is set, runOnGLThread
        // sends its work to the single fallback executor, until a StoreActivity creates a view.
        Sylarix.loadNativeLibrary(null);
        // Clearing the log after loading makes EngineLog's counts start at zero in every test, so
        // awaitData(1) means the first response in this test.
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only getSkuDetails is called on this Billing; the engine's responses come through
        // SylarixBilling's static calls.
        billing = new Billing(activity, StoreActivity.GPLAY_64_KEY);
    }

    @After
    public void tearDown() throws Exception {
        // The paid flag is static, so without this it would carry into the next test.
        setPaid(false);
        // Destroying the game activity lets go of its GL view, which runOnGLThread would keep.
        if (store != null) store.pause().stop().destroy();
    }

    /** Puts the stand-in Play billing service on the device: a service that answers the bind intent. */
    private static void installPlayBilling() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName("com.android.vending", BillingService.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter(BIND));
        // The bind intent names its package because the platform requires explicit intents for
        // bindService. The shadow application then hands this test's binder to whoever binds with
        // this intent.
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn,
                Robolectric.setupService(BillingService.class).onBind(bind));
    }

    private static String awaitData(int count) throws InterruptedException {
        return awaitEngine("nativeOnDataResponse(", count);
    }

    @Test
    public void initAndRequestData_reportsKnownSkusWithPrices() throws Exception {
        installPlayBilling();
        // The unknown id is mixed in to check that it is dropped from the response rather than
        // reported empty.
        SylarixBilling.initAndRequestData(new String[] {SMALL, "com.sylarix.skycharms.unknown", LARGE});
        String data = awaitData(1);

        // The engine receives item objects whose text shows their fields as name=value pairs,
        // which these contains checks match.
        assertTrue(data, data.contains("mSku=" + SMALL) && data.contains("mSku=" + LARGE));
        assertFalse(data, data.contains("unknown"));
        assertTrue(data, data.contains("mPrice=$0.99") && data.contains("mPriceNumeric=0.99"));
        assertTrue(data, data.contains("mPriceNumeric=4.99") && data.contains("mTitle=Chest of coins"));
        assertTrue(data, data.contains("mDescr=600 coins") && data.contains("mCurrencyCode=USD"));
        assertFalse(data, data.contains("mOwned=true"));
        assertEquals("USD", SylarixBilling.getIsoCurrencyCode());
        // Nothing is owned, so nothing is handed on as a restored purchase.
        assertEquals(Collections.emptyList(), calls("nativeOnPurchaseResponse"));
    }

    @Test
    public void getSkuDetails_afterQuery() throws Exception {
        installPlayBilling();
        SylarixBilling.initAndRequestData(new String[] {SMALL, LARGE});
        awaitData(1);

        SylarixBilling.ItemDetails large = billing.getSkuDetails(LARGE);
        assertEquals("$4.99", large.getPrice());
        assertEquals(4.99f, large.getPriceNumeric(), 1e-6);
        assertEquals("Chest of coins", large.getTitle());
        assertFalse(large.getOwnInfo());
        // An id left out of the query gives null, not an empty item.
        assertNull(billing.getSkuDetails("com.sylarix.skycharms.unknown"));
    }

    @Test
    public void initAndRequestData_withoutBillingService_reportsNull() throws Exception {
        SylarixBilling.initAndRequestData(new String[] {SMALL});
        // With no service to bind, setup fails, yet the engine still gets one response, holding
        // null, rather than none.
        assertEquals("nativeOnDataResponse(null)", awaitData(1));
    }

    @Test
    public void requestData_beforeSetupStartsSetup_afterSetupQueriesAgain() throws Exception {
        SylarixBilling.initAndRequestData(new String[] {SMALL});
        assertEquals("nativeOnDataResponse(null)", awaitData(1));

        // The service appears later: requestData sets up, and the setup queries.
        installPlayBilling();
        // Counts run over the whole test: the first null response is call 1, this setup's query is
        // call 2, and the plain requestData after it is call 3.
        SylarixBilling.requestData();
        assertTrue(awaitData(2).contains("mSku=" + SMALL));

        SylarixBilling.requestData();
        assertTrue(awaitData(3).contains("mSku=" + SMALL));
    }

    @Test
    public void consumeProduct_notOwned_reportsFailedLastConsume() throws Exception {
        installPlayBilling();
        SylarixBilling.initAndRequestData(new String[] {SMALL});
        awaitData(1);

        SylarixBilling.consumeProduct(SMALL);
        String consume = awaitEngine("nativeOnConsumeResponse(", 1);
        // Only the last two arguments are checked here, false and then true; the item for the
        // requested id is checked separately.
        assertTrue(consume, consume.contains("mSku=" + SMALL) && consume.endsWith(", false, true)"));
    }

    @Test
    public void consumeProduct_beforeSetup_reportsFailedConsume() throws Exception {
        SylarixBilling.consumeProduct(SMALL);
        // No service is installed and no setup has run, yet the engine still gets a consume
        // response with the same trailing arguments.
        assertTrue(awaitEngine("nativeOnConsumeResponse(", 1).endsWith(", false, true)"));
    }

    /**
     * Runs a purchase through the game's StoreActivity: the buy intent is sent, the stand-in's
     * purchase screen runs, and its result goes back through StoreActivity.onActivityResult.
     * Returns the result code the purchase screen gave.
     */
    private int purchaseThroughStore(String sku) throws Exception {
        installPlayBilling();
        store = Robolectric.buildActivity(StoreActivity.class).setup();
        SylarixBilling.initAndRequestData(new String[] {sku});
        awaitData(1);

        SylarixBilling.requestPurchase(sku, "payload-1");
        // Runs queued main-thread work so that the buy intent has been sent before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowStore = shadowOf(store.get());
        ShadowActivity.IntentSenderRequest request = shadowStore.getLastIntentSenderRequest();
        // The buy intent must carry Billing.RC_REQUEST, the code that the store's onActivityResult
        // gets back below.
        assertEquals(Billing.RC_REQUEST, request.requestCode);
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(sku, screenIntent.getStringExtra("sku"));
        // Setting up the purchase screen already sets the result read on the next line, with no
        // user step in between.
        Activity screen = Robolectric.buildActivity(BillingService.PurchaseActivity.class, screenIntent).setup().get();
        int resultCode = shadowOf(screen).getResultCode();
        // Delivers that result to the store as if the screen had finished, which completes the
        // purchase flow.
        shadowStore.callOnActivityResult(request.requestCode, resultCode, shadowOf(screen).getResultIntent());
        return resultCode;
    }

    @Test
    public void requestPurchase_unpaid_reportsNullPurchase() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, purchaseThroughStore(SMALL));
        assertEquals("nativeOnPurchaseResponse(null)", awaitEngine("nativeOnPurchaseResponse(", 1));
    }

    @Test
    public void requestPurchase_paidButSignatureFails_reportsNullPurchase() throws Exception {
        setPaid(true);
        // The screen reports RESULT_OK, yet the engine still gets null, so a success code alone
        // does not make a purchase.
        assertEquals(Activity.RESULT_OK, purchaseThroughStore(SMALL));
        assertEquals("nativeOnPurchaseResponse(null)", awaitEngine("nativeOnPurchaseResponse(", 1));
    }

    /** The stand-in answers unpaid; only this test code switches it to paid. */
    private static void setPaid(boolean paid) throws Exception {
        // The field is private to BillingService, so it is opened by reflection. The target is
        // null because the field is static.
        java.lang.reflect.Field field = BillingService.class.getDeclaredField("sPaid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }
}
