/*
 * Tests PurchaseController and PurchaseService against the real Play Billing client under
 * Robolectric, where no store answers, so each job ends in its failure callback. Two Recorder
 * instances collect callbacks as strings. One is the game-wide callback and the other is passed to
 * each call, and tests compare whole lists after idle() runs the main looper. An RSA key pair made
 * once signs purchase JSON, so the signature and validity checks of Security and BillingUtility
 * can be tested for passing and failing input. A table test fixes how billingCodeToErrorCode maps
 * each client response code.
 */
package com.dorrinex.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The real Play Billing client runs here without a store to bind to, so it answers that billing is
 * unavailable / disconnected; each job must end in its callback with that answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
    /**
     * Static, so the key pair is generated in the first setUp only and reused by every later test;
     * publicKey is its X.509 encoding in Base64 without line breaks, the form connect and
     * Security.verifyPurchase take.
     */
    private static KeyPair keys;
    private static String publicKey;

    /** Every callback of the package, writing what it hears into calls. */
    static class Recorder implements IGlobalPurchaseCallback, IConnectionCallback, IQuerySkuDetailCallback,
            IQueryPurchaseCallback, IMakeUpCallback, IAcknowledgeCallback, IQuerySubscriptionStateCallback,
            IBillingConfigQueryCallback {
        /**
         * Entries keep the order the callbacks fired in, which the tests compare whole; failures
         * record only the error code, never the message.
         */
        final List<String> calls = new ArrayList<>();
        public void OnSuccess(ITransaction t) { calls.add("OnSuccess " + t.getProductIds()); }
        public void OnPurchasedFailed(int error, String message) { calls.add("OnPurchasedFailed " + error); }
        public void onSucceed() { calls.add("onSucceed"); }
        public void onFailed(int error, String message) { calls.add("onFailed " + error); }
        public void onDisconnected() { calls.add("onDisconnected"); }
        public void onLoadData(IStoreProduct p) { calls.add("onLoadData " + p.getId()); }
        public void onDataLoad(ITransaction t) { calls.add("onDataLoad " + t.getProductIds()); }
        public boolean isConsumable(String productId) { return true; }
        public void onMakeUp(ITransaction t) { calls.add("onMakeUp " + t.getProductIds()); }
        public void OnCompleted(boolean valid) { calls.add("OnCompleted " + valid); }
        public void onSuccess(IBillingConfig c) { calls.add("onSuccess " + c.getCountryCode()); }
    }

    private Activity activity;
    /**
     * game receives purchase results as the controller's global callback, while cb is handed to
     * each single call, so a test can assert that a call's failure never reached the game.
     */
    private final Recorder game = new Recorder();
    private final Recorder cb = new Recorder();
    private PurchaseController controller;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        }
        // The activity is set up so the purchase test can check afterwards that nothing was
        // started from it.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        controller = new PurchaseController(game);
    }

    /**
     * With Robolectric's paused main looper nothing posted to the main thread runs until this is
     * called; it runs only what is due now and does not advance the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA under the private key and returns unwrapped Base64,
     * the signature form verifyPurchase accepts in the validity test.
     */
    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * Example: json("gem", 4) yields productId "gem", purchaseState 4 and purchaseToken "tok-gem";
     * the tests use state 0 as purchased and 4 as pending.
     */
    private static String json(String productId, int state) {
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"com.dorrinex.game\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok-" + productId
                + "\",\"acknowledged\":true}";
    }

    /**
     * The signature covers exactly this text, so any change to it, even one trailing space, makes
     * verification fail.
     */
    private static Purchase signed(String json) throws Exception {
        return new Purchase(json, sign(json));
    }

    @Test
    public void connectFailsWithBillingUnavailableAndReconnects() {
        controller.connect(publicKey, cb);
        idle();
        assertEquals(Collections.singletonList("onFailed " + ErrorCode.BILLING_UNAVAILABLE), cb.calls);
        assertFalse(controller.isConnected());

        // The reconnect comes 1000 ms after the failure: at 999 ms of virtual time still one
        // entry, one more millisecond brings the second attempt, which fails the same way, and the
        // game recorder stays empty throughout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, cb.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // the reconnect, after 1 s
        assertEquals("onFailed " + ErrorCode.BILLING_UNAVAILABLE, cb.calls.get(1));
        assertTrue(game.calls.isEmpty());
    }

    @Test
    public void queryProductDetailsFailsWithTheClientsCode() {
        // Any non-empty id list sends the query to the client, which answers SERVICE_DISCONNECTED.
        controller.queryProductDetails(new String[]{"gem"}, new String[]{"vip"}, cb);
        idle();
        assertEquals(Collections.singletonList("onFailed " + ErrorCode.SERVICE_DISCONNECTED), cb.calls);

        // No ids: answered without asking the client.
        Recorder none = new Recorder();
        // A null in-app list and an empty subscription list count as no ids and succeed at once.
        controller.queryProductDetails(null, new String[0], none);
        idle();
        assertEquals(Collections.singletonList("onSucceed"), none.calls);
    }

    @Test
    public void purchaseOfProductWithoutDetailsFailsWith1008WithoutAFlow() {
        // No details were ever loaded for "gem", so the purchase fails through the game callback
        // before any billing flow starts.
        controller.purchaseProduct("gem", false);
        idle();
        assertEquals(Collections.singletonList("OnPurchasedFailed " + ErrorCode.FetchProductDetailFailed), game.calls);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void queryPurchasesFailsWithTheClientsCode() {
        controller.queryPurchases(cb);
        idle();
        assertEquals(Collections.singletonList("onFailed " + ErrorCode.SERVICE_DISCONNECTED), cb.calls);
    }

    @Test
    public void makeUpOrderFailsWithMinusOne() {
        // This path reports a raw -1 rather than a code taken from ErrorCode.
        controller.makeUpOrder(cb);
        idle();
        assertEquals(Collections.singletonList("onFailed -1"), cb.calls);
    }

    @Test
    public void consumeAndAcknowledgeFailWithTheClientsCode() {
        // Both jobs are queued before a single idle(), and the results arrive in call order:
        // consume first, then acknowledge.
        controller.consumePurchase("tok-gem", cb);
        controller.acknowledgePurchase("tok-gem", cb);
        idle();
        assertEquals(Arrays.asList("onFailed " + ErrorCode.SERVICE_DISCONNECTED,
                "onFailed " + ErrorCode.SERVICE_DISCONNECTED), cb.calls);
    }

    @Test
    public void subscriptionIsNotValidWhenTheStoreCannotBeAsked() {
        // With no answer from the store the state completes as not valid, and isSubscriptionValid
        // afterwards reports false for the same id.
        controller.getSubscriptionState("vip", cb);
        idle();
        assertEquals(Collections.singletonList("OnCompleted false"), cb.calls);
        assertFalse(controller.isSubscriptionValid("vip"));
    }

    @Test
    public void queryBillingConfigFailsWithTheClientsCode() {
        controller.queryBillingConfig(cb);
        idle();
        assertEquals(Collections.singletonList("onFailed " + ErrorCode.SERVICE_DISCONNECTED), cb.calls);
    }

    /** The purchase listener's own checks, in the order the code makes them; nothing is paid. */
    @Test
    public void purchaseUpdatesAreCheckedBeforeTheGameHearsOfThem() throws Exception {
        // connect is called first so the service holds the public key; the null-key case below
        // shows that without a key every purchase counts as invalid.
        PurchaseService service = new PurchaseService(activity, game);
        service.connect(publicKey, cb);
        idle();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        String gem = json("gem", 0);

        // Each update should stop at a different check. A cancel code gives USER_CANCELLED. A
        // signature over the JSON plus one space fails verification. A correctly signed pending
        // purchase (state 4) gives -1. The valid one then needs details from the store.
        service.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        service.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(gem, sign(gem + " "))));
        service.onPurchasesUpdated(ok, Collections.singletonList(signed(json("gem", 4))));
        // Signed, but its details must come from the store, which cannot answer.
        service.onPurchasesUpdated(ok, Collections.singletonList(signed(gem)));
        idle();
        // Each update yields exactly one failure, in the order the updates were fed.
        assertEquals(Arrays.asList("OnPurchasedFailed " + ErrorCode.USER_CANCELLED,
                "OnPurchasedFailed " + ErrorCode.NOT_VERIFIED,
                "OnPurchasedFailed -1",
                "OnPurchasedFailed " + ErrorCode.ProductNotFound), game.calls);
    }

    @Test
    public void signatureAndPurchaseValidityRules() throws Exception {
        String gem = json("gem", 0);
        String signature = sign(gem);
        // Each case changes one input: altered data, a key missing its first 8 characters, text
        // that is no key, a signature that is not one, and a null key; all but the first must be
        // rejected without throwing.
        assertTrue(Security.verifyPurchase(publicKey, gem, signature));
        assertFalse(Security.verifyPurchase(publicKey, gem.replace("gem", "gold"), signature));
        assertFalse(Security.verifyPurchase(publicKey.substring(8), gem, signature));
        assertFalse(Security.verifyPurchase("not a key!", gem, signature));
        assertFalse(Security.verifyPurchase(publicKey, gem, "not a signature!"));
        assertFalse(Security.verifyPurchase(null, gem, signature));

        // Only complete purchased JSON, correctly signed and checked against the right key,
        // passes. A null key, a pending state, JSON holding only purchaseState 0 and a null
        // purchase all count as invalid.
        assertFalse(BillingUtility.isPurchaseInvalidTransaction(signed(gem), publicKey));
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(signed(gem), null)); // before connect
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(signed(json("gem", 4)), publicKey)); // pending
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(signed("{\"purchaseState\":0}"), publicKey));
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(null, publicKey));
        // Replacing every 'A' of the Base64 key gives another or an undecodable key, which must
        // make the signature count as invalid.
        assertTrue(BillingUtility.isSignatureInvalid(new Purchase(gem, signature), publicKey.replace('A', 'B')));
    }

    @Test
    public void billingCodesMapToErrorCodes() {
        // Each row pairs a client response code with the expected result; OK maps to 0, and a code
        // absent from the table such as 42 falls back to UNKNOWN, as ERROR does.
        int[][] map = {
                {BillingResponseCode.SERVICE_TIMEOUT, ErrorCode.SERVICE_TIMEOUT},
                {BillingResponseCode.FEATURE_NOT_SUPPORTED, ErrorCode.FEATURE_NOT_SUPPORTED},
                {BillingResponseCode.SERVICE_DISCONNECTED, ErrorCode.SERVICE_DISCONNECTED},
                {BillingResponseCode.OK, 0},
                {BillingResponseCode.USER_CANCELED, ErrorCode.USER_CANCELLED},
                {BillingResponseCode.SERVICE_UNAVAILABLE, ErrorCode.SERVICE_UNAVAILABLE},
                {BillingResponseCode.BILLING_UNAVAILABLE, ErrorCode.BILLING_UNAVAILABLE},
                {BillingResponseCode.ITEM_UNAVAILABLE, ErrorCode.ITEM_UNAVAILABLE},
                {BillingResponseCode.DEVELOPER_ERROR, ErrorCode.DeveloperError},
                {BillingResponseCode.ERROR, ErrorCode.UNKNOWN},
                {BillingResponseCode.ITEM_ALREADY_OWNED, ErrorCode.ITEM_ALREADY_OWNED},
                {BillingResponseCode.ITEM_NOT_OWNED, ErrorCode.ITEM_NOT_OWNED},
                {BillingResponseCode.NETWORK_ERROR, ErrorCode.NetworkError},
                {42, ErrorCode.UNKNOWN}};
        for (int[] pair : map) {
            // The message names the input code so a failing row can be told apart.
            assertEquals("code " + pair[0], pair[1], BillingUtility.billingCodeToErrorCode(pair[0]));
        }
    }
}
