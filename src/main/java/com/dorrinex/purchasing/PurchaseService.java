/*
 * Wraps the Play Billing client behind the IStoreBridge interface. It connects with backoff
 * retries, loads product details, launches purchases and turns purchases into ITransaction objects
 * for callbacks. Each asynchronous billing query is wrapped in an RxJava Single, and the paired
 * in-app and subscription queries are combined with Single.zip. Two shared maps act as caches:
 * product details by product id, which purchaseProduct and transaction conversion need, and
 * purchases by token, which the subscription checks read. Purchase results arrive later in
 * onPurchasesUpdated and go to the global callback given to the constructor.
 */
package com.dorrinex.purchasing;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the connection-state listener, passed to startConnection, and as the
 * purchase listener, set on the client builder, so connection and purchase events all land on this
 * instance.
 */
public class PurchaseService implements IStoreBridge, BillingClientStateListener, PurchasesUpdatedListener {
    public static final String TAG = "PurchaseController";
    /**
     * The backoff delay starts at one second, doubles after each scheduled retry and is capped at
     * fifteen minutes; a successful setup resets it to this start value.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1_000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutes

    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread whichever
     * thread scheduled them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingClient billingClient;
    /**
     * Used both to build the client and as the host activity passed to launchBillingFlow.
     */
    private final Activity mContext;
    private final IGlobalPurchaseCallback mCallback;
    /**
     * Null until connect is called, which is why every use checks it first.
     */
    private IConnectionCallback connectionCallback;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Product details keyed by product id. It is filled by queryProductDetails, makeUpOrder and
     * onPurchasesUpdated, and read by purchaseProduct and toTransaction. Entries are only added or
     * replaced in this class.
     */
    private final Map<String, ProductDetails> productsDetailsMap = new HashMap<>();
    /**
     * Purchases keyed by purchase token. It is filled by onConnectSuccess for subscriptions and by
     * queryPurchases for both types, and read by getSubscriptionState and isSubscriptionValid.
     */
    private final Map<String, Purchase> purchaseMap = new HashMap<>();
    /**
     * Null until connect; passed to every signature and transaction-validity check below.
     */
    private String publicKey;

    // 获取订阅类商品状态
    private boolean querySubscriptionSucceed = false;

    static {
        // Replace the global error consumer; throws if the plugin hooks are already locked.
        try {
            // With an empty consumer, errors that RxJava cannot deliver, such as an onError after
            // a Single has been disposed, are dropped instead of reaching the thread's
            // uncaught-exception handler.
            Consumer<Throwable> errorHandler = Functions.emptyConsumer();
            if (RxJavaPlugins.isLockdown()) {
                throw new IllegalStateException("Plugins can't be changed anymore");
            }
            RxJavaPlugins.setErrorHandler(errorHandler);
        } catch (Error ignored) {
        }
    }

    public PurchaseService(Activity context, IGlobalPurchaseCallback callback) {
        // Pending one-time purchases are enabled, so onPurchasesUpdated can receive purchases that
        // are not yet PURCHASED; it reports those as failures.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        this.billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this).build();
        this.mCallback = callback;
        this.mContext = context;
    }

    /**
     * Builds the transaction from the purchase plus the price and currency read through a
     * StoreProduct wrapper of the details. The product id comes from the details, not from the
     * purchase.
     */
    private static ITransaction asTransaction(Purchase purchase, ProductDetails inAppProductDetail) {
        StoreProduct storeProduct = new StoreProduct(inAppProductDetail);
        long priceAmountMicros = storeProduct.getPriceAmountMicros();
        String isoCurrencyCode = storeProduct.getIsoCurrencyCode();
        return new Transaction(inAppProductDetail.getProductId(), purchase, isoCurrencyCode, priceAmountMicros);
    }

    /**
     * Queries one INAPP product and emits the detail whose id matches exactly. Any non-OK response
     * fails with the mapped error code.
     */
    private Single<ProductDetails> getInAppDetail(String productId) {
        return Single.create(emitter -> {
            List<QueryProductDetailsParams.Product> inAppProducts = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(inAppProducts).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    boolean found = false;
                    for (ProductDetails productDetails : productDetailsList) {
                        if (productId.equals(productDetails.getProductId())) {
                            emitter.onSuccess(productDetails);
                            found = true;
                            break;
                        }
                    }
                    // An OK response that lacks the id fails with ProductNotFound; in
                    // onPurchasesUpdated this error is what triggers the subscription lookup.
                    if (!found) {
                        emitter.onError(new StatusException(
                                ErrorCode.ProductNotFound,
                                "未在InApps类型中找到商品[" + productId + "]的详情."));
                    }
                } else {
                    String errMsg = "查询iap商品详情失败,errorCode:" + responseCode + "errorMsg:"
                            + billingResult.getDebugMessage();
                    Log.e(TAG, errMsg);
                    emitter.onError(new StatusException(BillingUtility.billingCodeToErrorCode(responseCode), errMsg));
                }

            });
        });
    }

    /**
     * A batch INAPP lookup that emits the returned list unfiltered, so the list may hold fewer
     * entries than ids asked for: three ids with one unknown give two details and no error. A null
     * or empty array returns an empty list without a billing call, which still lets the zip in
     * queryProductDetails complete.
     */
    private Single<List<ProductDetails>> getInAppDetails(String[] productIds) {
        if (productIds == null || productIds.length == 0) {
            return Single.just(Collections.emptyList());
        }
        return Single.create(emitter -> {
            List<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
            for (String productId : productIds) {
                inAppProducts.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(inAppProducts).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    emitter.onSuccess(productDetailsList);
                } else {
                    String errMsg = "查询iap商品详情失败,errorCode:" + responseCode + "errorMsg:"
                            + billingResult.getDebugMessage();
                    Log.e(TAG, errMsg);
                    // Returns without emitting when the subscriber has already disposed, for
                    // example when the other Single in a zip has failed first.
                    if (emitter.isDisposed()) return;
                    emitter.onError(new StatusException(BillingUtility.billingCodeToErrorCode(responseCode), errMsg));
                }

            });
        });
    }


    /**
     * Emits the purchases the client reports for one product type, or a StatusException carrying
     * the mapped code. It is shared by onConnectSuccess, makeUpOrder and queryPurchases.
     */
    private Single<List<Purchase>> getPurchases(@BillingClient.ProductType String productType) {
        return Single.create(emitter -> {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    emitter.onSuccess(purchases);
                } else {
                    if (emitter.isDisposed()) return;
                    emitter.onError(new StatusException(BillingUtility.billingCodeToErrorCode(code), billingResult.getDebugMessage()));
                }
            });
        });
    }

    /**
     * The SUBS counterpart of getInAppDetail, with the same exact-id matching and error mapping.
     * In this class it runs only as the fallback in onPurchasesUpdated.
     */
    private Single<ProductDetails> getSubscriptionDetail(String productId) {
        return Single.create(emitter -> {
            List<QueryProductDetailsParams.Product> subProducts = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(subProducts).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    boolean found = false;
                    for (ProductDetails productDetails : productDetailsList) {
                        if (productId.equals(productDetails.getProductId())) {
                            emitter.onSuccess(productDetails);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        emitter.onError(new StatusException(ErrorCode.ProductNotFound, "未在Subs类型中找到商品[" + productId + "]的详情."));
                    }
                } else {
                    String errMsg = "查询iap商品详情失败,errorCode:" + responseCode + "errorMsg:"
                            + billingResult.getDebugMessage();
                    Log.e(TAG, errMsg);
                    emitter.onError(new StatusException(BillingUtility.billingCodeToErrorCode(responseCode), errMsg));
                }

            });
        });
    }

    /**
     * The SUBS counterpart of getInAppDetails, paired with it in queryProductDetails. Empty or
     * null input again yields an empty list without a query.
     */
    private Single<List<ProductDetails>> getSubscriptionDetails(String[] productIds) {
        if (productIds == null || productIds.length == 0) {
            return Single.just(Collections.emptyList());
        }
        return Single.create(emitter -> {
            List<QueryProductDetailsParams.Product> subProducts = new ArrayList<>();
            for (String productId : productIds) {
                subProducts.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS).build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(subProducts).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    emitter.onSuccess(productDetailsList);
                } else {
                    String errMsg = "查询subs商品详情失败,errorCode:" + responseCode + "errorMsg:"
                            + billingResult.getDebugMessage();
                    Log.e(TAG, errMsg);
                    if (emitter.isDisposed()) return;
                    emitter.onError(new StatusException(BillingUtility.billingCodeToErrorCode(responseCode), errMsg));
                }

            });
        });
    }

    /**
     * Loads the current subscription purchases into purchaseMap before telling the connection
     * callback. onSucceed runs on both branches, so a failed query still counts as connected. The
     * only difference is that querySubscriptionSucceed stays false, which makes
     * getSubscriptionState query the client itself.
     */
    private void onConnectSuccess() {
        getPurchases(BillingClient.ProductType.SUBS).subscribe(purchases -> {
                    for (Purchase purchase : purchases) {
                        purchaseMap.put(purchase.getPurchaseToken(), purchase);
                    }
                    querySubscriptionSucceed = true;
                    if (connectionCallback != null) {
                        connectionCallback.onSucceed();
                    }
                }, e -> {
                    if (connectionCallback != null) {
                        connectionCallback.onSucceed();
                    }
                }
        );
    }

    /**
     * Schedules startConnection after the current delay, then doubles the delay for the next
     * failure, up to the cap. Starting from one second, the delays run 1 s, 2 s, 4 s … 512 s; the
     * next value, 1,024 s, is clamped to 900 s and stays there.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
                () -> billingClient.startConnection(PurchaseService.this),
                reconnectMilliseconds);

        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Converts using the first product id of the purchase that has cached details, logging and
     * skipping ids that lack them. It returns null when none is cached. makeUpOrder and
     * queryPurchases then skip the purchase, while onPurchasesUpdated fetches the details instead.
     */
    private ITransaction toTransaction(Purchase purchase) {
        for (String productId : purchase.getProducts()) {
            ProductDetails productDetails = productsDetailsMap.get(productId);
            if (productDetails != null) {
                return asTransaction(purchase, productDetails);
            } else {
                Log.e(TAG, "恢复商品时忽略了Id[" + productId + "],因为未找到该商品详情.");
            }
        }
        return null;
    }

    /**
     * Acknowledges a purchase by its token. The callback gets onSucceed on OK; otherwise it gets
     * the mapped error code and a message that includes the raw billing code.
     */
    @Override
    public void acknowledgePurchase(String purchaseToken, IAcknowledgeCallback callback) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, billingResult -> {
            int acknowledgeCode = billingResult.getResponseCode();
            if (acknowledgeCode == BillingClient.BillingResponseCode.OK) {
                callback.onSucceed();
            } else {
                int errCode = BillingUtility.billingCodeToErrorCode(acknowledgeCode);
                String errMsg = "确认订单失败,code=" + acknowledgeCode + ":" + billingResult.getDebugMessage();
                callback.onFailed(errCode, errMsg);
                Log.e(TAG, errMsg);
            }
        });
    }

    /**
     * Stores the key and callback before starting the connection, because the setup result reports
     * through connectionCallback and later validity checks read publicKey. A second call replaces
     * both.
     */
    @Override
    public void connect(String publicKey, IConnectionCallback callback) {
        this.publicKey = publicKey;
        this.connectionCallback = callback;
        this.billingClient.startConnection(this);
    }

    /**
     * Consumes a one-time purchase by its token. On failure, the message carries the mapped error
     * code rather than the raw billing code that acknowledgePurchase uses.
     */
    @Override
    public void consumePurchase(String purchaseToken, IAcknowledgeCallback callback) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(params, (billingResult, consumedToken) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                callback.onSucceed();
            } else {
                int errorCode = BillingUtility.billingCodeToErrorCode(responseCode);
                String message = "errorCode:" + errorCode + ",消耗订单失败：" + billingResult.getDebugMessage();
                callback.onFailed(errorCode, message);
                Log.e(TAG, message);
            }
        });
    }

    /**
     * Answers in up to three steps. A matching acknowledged purchase in purchaseMap that passes
     * the transaction check returns true at once. Otherwise, if the connect-time query succeeded,
     * the answer is false. Only when that query did not succeed is a fresh SUBS query made, and a
     * failed fresh query also answers false.
     */
    @Override
    public void getSubscriptionState(String id, IQuerySubscriptionStateCallback callback) {
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.isAcknowledged() && !BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey)) {
                List<String> products = purchase.getProducts();
                for (String product : products) {
                    if (product.equals(id)) {
                        callback.OnCompleted(true);
                        return;
                    }
                }
            }
        }
        if (querySubscriptionSucceed) {
            // purchase map 已经同步过服务器的状态，并未发现这个订单，判定为已过期。
            callback.OnCompleted(false);
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        // These results are checked by the same rules but are not stored in purchaseMap, so a
        // later call repeats the query.
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    if (purchase.isAcknowledged() && !BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey)) {
                        List<String> products = purchase.getProducts();
                        for (String product : products) {
                            if (product.equals(id)) {
                                callback.OnCompleted(true);
                                return;
                            }
                        }
                    }
                }
                Log.e(TAG, "subscription state:product not found");
                callback.OnCompleted(false);
            } else {
                Log.e(TAG, "subscription state:Query purchase failed!");
                callback.OnCompleted(false);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return billingClient.isReady();
    }

    /**
     * A synchronous check against purchaseMap only. Any acknowledged purchase listing the id
     * counts, with no transaction check and no query to the client. Because queryPurchases also
     * stores in-app purchases, an acknowledged one-time purchase with this id counts too.
     */
    @Override
    public boolean isSubscriptionValid(String id) {
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.isAcknowledged()) {
                List<String> products = purchase.getProducts();
                for (String product : products) {
                    if (product.equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds owned one-time purchases that pass the transaction check, caches their details and
     * reports each convertible one through onMakeUp. Each purchase is keyed only by its first
     * product, so with two purchases whose first product is the same, only the later one remains.
     * With no such purchase the callback hears nothing, and a details failure is only logged.
     */
    @Override
    public void makeUpOrder(IMakeUpCallback callback) {
        Log.d(TAG, "开始进行补单逻辑");
        Map<String, Purchase> noConsumeOrder = new HashMap<>();

        getPurchases(BillingClient.ProductType.INAPP).subscribe(purchaseList -> {
            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    if (BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey)) {
                        continue;
                    }

                    List<String> products = purchase.getProducts();
                    for (String product : products) {
                        noConsumeOrder.put(product, purchase);
                        break;
                    }
                }

                if (!noConsumeOrder.isEmpty()) {//有未消耗的订单
                    // The keys become the ids for a single batch details query.
                    String[] allID = new String[noConsumeOrder.keySet().size()];
                    noConsumeOrder.keySet().toArray(allID);
                    // 查询未消耗的订单的详情
                    getInAppDetails(allID).subscribe(productDetails -> {
                                for (ProductDetails detail : productDetails) {
                                    productsDetailsMap.put(detail.getProductId(), detail);
                                }

                                // Converts from the cache that was just filled; a purchase whose
                                // id came back without details yields null and is skipped.
                                for (Purchase purchase : noConsumeOrder.values()) {
                                    ITransaction transaction = toTransaction(purchase);
                                    if (transaction != null) {
                                        callback.onMakeUp(transaction);
                                    }
                                }
                            },
                            e -> Log.w(TAG, "查询补单商品详情失败:" + e.getMessage()));
                }
            }
        }, e -> {
            // A failed purchase query reaches onFailed as UNKNOWN, whatever code its
            // StatusException carries.
            callback.onFailed(ErrorCode.UNKNOWN, e.getMessage());
            Log.w(TAG, "查询补单交易详情失败:" + e.getMessage());
        });
    }


    /**
     * 断开连接回调
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "连接已断开。");
        // Each disconnect schedules one reconnect and doubles the delay; only a later successful
        // setup resets it.
        retryBillingServiceConnectionWithExponentialBackoff();
        if (connectionCallback != null) {
            connectionCallback.onDisconnected();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On OK, resets the backoff and loads subscriptions; connectionCallback hears only after
        // that query ends. On any other code, schedules another attempt and reports the mapped
        // code, so failed setups keep retrying with growing delays.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            onConnectSuccess();
            Log.d(TAG, "初始化完成...");
        } else {
            int errorCode = BillingUtility.billingCodeToErrorCode(responseCode);
            String errorMessage = billingResult.getDebugMessage();
            retryBillingServiceConnectionWithExponentialBackoff();
            if (connectionCallback != null) {
                connectionCallback.onFailed(errorCode, errorMessage);
            }
        }
    }

    /**
     * 购买监听
     *
     * @param billingResult 购买返回结果
     * @param purchases     购买过的商品列表
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Purchases are processed one by one only for an OK result with a non-empty list. Any
        // other code, including a user cancellation, and an OK with a null or empty list, each
        // produce a single failure with the mapped code.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                int purchaseState = purchase.getPurchaseState();
                List<String> products = purchase.getProducts();
                // Each purchase is handled on its own, so one failure does not stop the rest; a
                // purchase listing no products is reported and skipped.
                if (products.isEmpty()) {
                    mCallback.OnPurchasedFailed(ErrorCode.UNKNOWN, "购买失败：订单商品列表为空");
                    continue;
                }

                // Any other state, such as a pending one-time purchase, is reported as a failure
                // with the state number in the message.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // 检查签名
                    if (BillingUtility.isSignatureInvalid(purchase, publicKey)) {
                        // A signature failure is reported with the literal code 3002, not an
                        // ErrorCode constant, and the purchase is not converted.
                        mCallback.OnPurchasedFailed(3002, "购买失败：非法签名。");
                        continue;
                    }

                    // A cache hit is reported at once; a miss falls through to the lookup below.
                    ITransaction transaction = toTransaction(purchase);
                    if (transaction != null) {
                        mCallback.OnSuccess(transaction);
                        continue;
                    }
                    // The first product id is both the id looked up and the key the fetched
                    // details are cached under.
                    String productId = products.get(0);
                    // Fall back to the subscription details when the in-app lookup fails
                    // The fallback is tried only after the in-app lookup for the same product id
                    // reports an error, so a purchase of a subscription that is not yet in the
                    // details cache still resolves once the in-app query finds nothing.
                    getInAppDetail(productId).onErrorResumeNext(error -> getSubscriptionDetail(productId))
                            .subscribe(
                                    productDetails -> {
                                        // Caching here lets later toTransaction calls for this
                                        // product, such as those in queryPurchases, succeed
                                        // without another query.
                                        productsDetailsMap.put(productId, productDetails);
                                        mCallback.OnSuccess(asTransaction(purchase, productDetails));
                                    },
                                    e -> mCallback.OnPurchasedFailed(ErrorCode.ProductNotFound, e.getMessage()));
                } else {
                    mCallback.OnPurchasedFailed(ErrorCode.UNKNOWN, "商品的PurchaseState=" + purchaseState);
                }
            }
        } else {
            int errCode = BillingUtility.billingCodeToErrorCode(responseCode);
            mCallback.OnPurchasedFailed(errCode, billingResult.getDebugMessage());
        }
    }

    /**
     * Launches the billing flow only for a product already in the details cache; an unknown id
     * fails at once with FetchProductDetailFailed. An OK launch only means the flow started: the
     * outcome arrives later in onPurchasesUpdated. A non-OK launch is reported here through the
     * same global callback.
     */
    @Override
    public void purchaseProduct(String productId, boolean isOfferPersonalized) {
        ProductDetails productDetails = productsDetailsMap.get(productId);
        if (productDetails == null) {
            String errorMsg = "发起内购[productId:" + productId + "] 失败，找不到商品详情";
            Log.e(TAG, errorMsg);
            mCallback.OnPurchasedFailed(ErrorCode.FetchProductDetailFailed, errorMsg);
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        // for subscription
        if (TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS)) {
            // Subscriptions use the token of the first listed offer, so with offers [A, B] the
            // token of A is set. With a null offer list, no token is set.
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                    builder.setOfferToken(offer.getOfferToken());
                    break;
                }
            }
        }

        // start purchase
        BillingFlowParams.ProductDetailsParams productDetailsParams = builder.build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setIsOfferPersonalized(isOfferPersonalized)
                .build();
        BillingResult result = billingClient.launchBillingFlow(
                mContext,
                billingFlowParams);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            String message = "发起内购失败" + result.getDebugMessage();
            int errCode = BillingUtility.billingCodeToErrorCode(responseCode);
            mCallback.OnPurchasedFailed(errCode, message);
            Log.e(TAG, "发起内购[productId:" + productId + "] 失败," + result.getDebugMessage());
        }
    }

    /**
     * Success needs both an OK code and a non-null config; otherwise the mapped code and the debug
     * message go to onFailed.
     */
    @Override
    public void queryBillingConfig(IBillingConfigQueryCallback callback) {
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                callback.onSuccess(new BillingConfigInfo(billingConfig));
            } else {
                String message = billingResult.getDebugMessage();
                int errCode = BillingUtility.billingCodeToErrorCode(billingResult.getResponseCode());
                callback.onFailed(errCode, message);
            }
        });
    }

    /**
     * Runs the in-app and subscription batch queries together and joins the lists, in-app first.
     * If either query fails, the whole zip fails and nothing is cached or reported. A
     * StatusException keeps its own code; any other error becomes UNKNOWN. onSucceed follows the
     * last onLoadData, even when both lists are empty.
     */
    @Override
    public void queryProductDetails(String[] inAppProductIds, String[] subscriptionProductIds,
                                    IQuerySkuDetailCallback callback) {

        // 同时查询商品
        Single.zip(getInAppDetails(inAppProductIds), getSubscriptionDetails(subscriptionProductIds), new BiFunction<List<ProductDetails>, List<ProductDetails>, List<ProductDetails>>() {
                    @Override
                    public List<ProductDetails> apply(List<ProductDetails> inAppProducts,
                                                      List<ProductDetails> subscriptionProducts) {
                        List<ProductDetails> productDetails = new ArrayList<>();
                        if (inAppProducts != null) {
                            productDetails.addAll(inAppProducts);
                        }
                        if (subscriptionProducts != null) {
                            productDetails.addAll(subscriptionProducts);
                        }
                        return productDetails;
                    }
                }).subscribe(list -> {
                    for (ProductDetails productDetails : list) {
                        // An id returned by both queries ends up cached as its subscription
                        // details, since those come later in the list, yet onLoadData sees both.
                        productsDetailsMap.put(productDetails.getProductId(), productDetails);
                        callback.onLoadData(new StoreProduct(productDetails));
                    }
                    callback.onSucceed();
                },
                e -> {
                    if (e instanceof StatusException) {
                        StatusException statusException = (StatusException) e;
                        callback.onFailed(statusException.errorCode, statusException.getMessage());
                    } else {
                        callback.onFailed(ErrorCode.UNKNOWN, e.getMessage());
                    }
                });
    }

    /**
     * Fetches in-app and subscription purchases together, drops those the transaction check
     * rejects, and stores the rest in purchaseMap by token, replacing any entry with the same
     * token. Only purchases whose products have cached details reach onDataLoad, so calling
     * queryProductDetails first decides how many are reported. onSucceed is called after the loop
     * either way.
     */
    @Override
    public void queryPurchases(IQueryPurchaseCallback callback) {

        Single.zip(getPurchases(BillingClient.ProductType.INAPP),
                        getPurchases(BillingClient.ProductType.SUBS),
                        (inAppPurchases, subscriptionPurchases) -> {
                            // 同时查询两种类型的商品
                            List<Purchase> noExpiredPurchases = new ArrayList<>();
                            if (inAppPurchases != null) {
                                for (Purchase purchase : inAppPurchases) {
                                    if (BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey)) {
                                        continue;
                                    }
                                    noExpiredPurchases.add(purchase);
                                }
                            }

                            if (subscriptionPurchases != null) {
                                for (Purchase purchase : subscriptionPurchases) {
                                    if (BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey)) {
                                        continue;
                                    }
                                    noExpiredPurchases.add(purchase);
                                }
                            }
                            return noExpiredPurchases;
                        }).subscribe(noExpiredPurchases -> {
                    for (Purchase purchase : noExpiredPurchases) {
                        purchaseMap.put(purchase.getPurchaseToken(), purchase);
                        ITransaction transaction = toTransaction(purchase);
                        if (transaction != null) {
                            callback.onDataLoad(transaction);
                        }
                    }
                    callback.onSucceed();
                },
                e -> {
                    if (e instanceof StatusException) {
                        StatusException statusException = (StatusException) e;
                        callback.onFailed(statusException.errorCode, statusException.getMessage());
                    } else {
                        callback.onFailed(ErrorCode.UNKNOWN, e.getMessage());
                    }
                });
    }

}
