/*
 * Bridges a Unity game to an app market's billing and licensing services: Unity calls public
 * methods on the running activity, reached through getInstance, and every answer goes back as
 * messages to the one game object and method stored by setUp. setUp must come first; initBilling
 * builds the IabHelper that the inventory, SKU, purchase and consume calls need, and initLicense
 * builds the LicenseChecker that checkLicense needs. Each request passes a shared 15-second gate
 * in mBlockStartAt, which callbackUnity reopens whenever it sends a reply. Replies are a
 * "label:count" header followed by the JSON array body in 1024-character packets. Purchases seen
 * by inventory queries and purchase flows are cached by SKU so that consume can find them.
 */
package jp.co.valvilio.appmarket.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;
import jp.co.valvilio.appmarket.license.Policy;
import jp.co.valvilio.appmarket.license.ServerManagedPolicy;
import jp.co.valvilio.appmarket.license.StrictPolicy;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity is also the plugin endpoint, so the Unity player and the billing callbacks
 * share one object and one set of fields.
 */
public class AppMarketActivity extends UnityPlayerNativeActivity {
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // Published before binding so getInstance returns this activity as soon as it is
            // created; onDestroy clears it again.
            sInstance = this;
            
            // The action and package name the licensing service explicitly; once connected,
            // mServiceConn stores its interface in mService. Any failure here is logged and
            // rethrown, which aborts activity creation.
            Intent serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE");
            serviceIntent.setPackage("jp.co.valvilio.appmarket");
            getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            
        } catch (Exception e) {
            debugLogError(e);
            throw new RuntimeException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        debugLogInfo("onDestroy");
        // After this, getInstance returns null, so Unity code can tell that the activity is gone.
        sInstance = null;
        
        debugLogInfo("Destroying helper.");
        // Nulling the helper makes the listeners below drop any result that arrives after
        // destruction instead of sending it to Unity.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        
        // bound through the application context, so unbind through it too
        getApplicationContext().unbindService(mServiceConn);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static AppMarketActivity getInstance() {
        return sInstance;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugLogInfo("onActivityResult " + requestCode + ", " + resultCode + ", " + data);
        // Purchase flows are started with RC_REQ_PURCHASE on the helper built by initBilling; when
        // the helper recognises the result it finishes the flow through mPurchaseFinishedListener,
        // otherwise the result goes to the Unity activity as usual.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            debugLogInfo("onActivityResult handled by IABUtil.");
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    public void setUp(final String base64EncodedPublicKey
			, final String gameObjectName
			, final String methodName) {
        // LogUtil.extract is applied to each argument before logging, and logging itself only
        // happens once setRunningAsDebug has been called.
        debugLogInfo("setUp "
        		+ LogUtil.extract(base64EncodedPublicKey)
        		+ ", " + LogUtil.extract(gameObjectName)
        		+ ", " + LogUtil.extract(methodName));
        try {
            // A null target leaves nothing to send a reply to, so this returns silently; a null
            // methodName is stored anyway, and later calls check it before doing any work.
            if (gameObjectName == null) {
                debugLogWarn("null gameObjectName");
                return;
            }
            
            if (methodName == null) {
                // but continue
                debugLogWarn("null methodName");
            }
            
            // Passing the gate stores the key and target. The reply is an empty array, so Unity
            // gets the header "setUp:1" and then the single packet "[]".
            if (checkBlocking(CallbackSpec.SET_UP)) {
                this.mLicenseKey = base64EncodedPublicKey;
                this.mGameObjectName = gameObjectName;
                this.mMethodName = methodName;
                
                // Pauses the calling thread for 20 ms before sending the reply.
                Thread.sleep(20);

                JSONArray arr = new JSONArray();
                callbackUnity(CallbackSpec.SET_UP, arr);
            }
        } catch (Exception e) {
            debugLogError(e);
            throw new RuntimeException(e);
        }
    }
    
    public void initBilling() {
        debugLogInfo("initBilling");
        try {
            // Both fields are written only by setUp, so this guard makes initBilling a no-op until
            // setUp has run with a non-null target.
            if (this.mGameObjectName == null || this.mMethodName == null) {
                debugLogWarn("setUp has not done.");
                return;
            }
            if (checkBlocking(CallbackSpec.INIT_BILLING)) {
                // The helper is created on the calling thread with the key from setUp, and it
                // picks up the debug flag as it stands now, so setRunningAsDebug must come earlier
                // for helper logging to follow.
                this.mHelper = new IabHelper(this, this.mLicenseKey);
                this.mHelper.enableDebugLogging(this.mIsDebugBuild);
                
                // Setup starts on the UI thread; its result arrives in mSetUpFinishedListener,
                // which sends the INIT_BILLING reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppMarketActivity.this.mHelper.startSetup(
                                AppMarketActivity.this.mSetUpFinishedListener);
                    }
                });
            }
        } catch (Exception e) {
            debugLogError(e);
            
            try {
                // Failures become an ERROR reply whose first element names the request, for
                // example ["initBilling", "unexpected error ..."], so Unity is not left waiting.
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.INIT_BILLING.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        }
    }
    
    public void initLicense(final String policyName) {
        debugLogInfo("initLicense " + policyName);
        try {
            if (this.mGameObjectName == null || this.mMethodName == null) {
                debugLogWarn("setUp has not done.");
                return;
            }
            if (checkBlocking(CallbackSpec.INIT_LICENSE)) {
                // Only the exact simple class names "StrictPolicy" and "ServerManagedPolicy"
                // resolve. Any other name, including null, throws here and is reported by the
                // catch below as ["initLicense", "unexpected error invalid policyName X"].
                Policy policy = policyByName(policyName);
                if (policy == null) {
                    throw new RuntimeException("invalid policyName " + policyName);
                }
                // Construct the LicenseChecker with a Policy.
                this.mChecker = new LicenseChecker(this, policy,
                        this.mLicenseKey);
                // The empty INIT_LICENSE reply is sent from a new thread after 20 ms, so this
                // method returns before Unity receives it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(20);
                            
                            JSONArray arr = new JSONArray();
                            callbackUnity(CallbackSpec.INIT_LICENSE, arr);
                        } catch (Exception e) {
                            debugLogError(e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            debugLogError(e);
            
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.INIT_LICENSE.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        }
    }
    
    /**
     * Reports its outcome as a two-element CHECK_LICENSE reply: [true, true] on allow, [true,
     * false] on dontAllow and [false, false] on applicationError. The reason and error codes are
     * only logged.
     */
    public void checkLicense()
            throws JSONException
            , RemoteException
            , Base64DecoderException
            {
        debugLogInfo("checkLicense");
        // Without a checker, an ERROR reply is sent and the gate is never touched, so a following
        // initLicense is not blocked by this call.
        if (this.mChecker == null) {
            try{
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.CHECK_LICENSE.LABEL);
                paramsJson.put("initLicense has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
            return;
        }
        
        if (!checkBlocking(CallbackSpec.CHECK_LICENSE)) {
            debugLogInfo("checkLicense blocked");
            return;
        }
        
        debugLogInfo("start checkAccess");
        // Which thread the checker's callbacks run on is not controlled here; callbackUnity is
        // called directly from whichever thread that is.
        mChecker.checkAccess(
                new LicenseCheckerCallback() {
                    @Override
                    public void allow(int reason) {
                        debugLogInfo("allow " + reason);
                        JSONArray params = new JSONArray();
                        
                        // success
                        params.put(true);
                        
                        // allow or not
                        params.put(true);
                        
                        try {
                            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                        } catch (JSONException e) {
                            debugLogError(e);
                        }
                    }
                    
                    @Override
                    public void dontAllow(int reason) {
                        debugLogInfo("dontAllow " + reason);
                        JSONArray params = new JSONArray();
                        
                        // success
                        params.put(true);
                        
                        // allow or not
                        params.put(false);
                        
                        try {
                            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                        } catch (JSONException e) {
                            debugLogError(e);
                        }
                    }
                    
                    @Override
                    public void applicationError(int errorCode) {
                        debugLogInfo("applicationError " + errorCode);
                        JSONArray params = new JSONArray();
                        
                        // fail
                        params.put(false);
                        
                        // allow or not
                        params.put(false);
                        
                        try {
                            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                        } catch (JSONException e) {
                            debugLogError(e);
                        }
                    }
                });
    }
    
    public void queryInventory() throws JSONException {
        debugLogInfo("queryInventory");
        // The helper is null until initBilling runs and again after onDestroy.
        if (this.mHelper == null) {
            try{
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.QUERY_INVENTORY.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        } else {
            if (checkBlocking(CallbackSpec.QUERY_INVENTORY)) {
                // do work, calls back to mGotInventoryListener
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // One listener serves both inventory and SKU queries, so the mode is set
                        // right before the query starts; the listener reads it to decide between a
                        // QUERY_INVENTORY and a QUERY_SKU_DETAILS reply.
                        AppMarketActivity.this.mQueryInventorySpec = QueryInventorySpec.INVENTORY;
                        AppMarketActivity.this.mHelper
                                .queryInventoryAsync(true,
                                        AppMarketActivity.this.mGotInventoryListener);
                    }
                });
            }
        }
    }
    
    /**
     * The payload is kept in mPayload so that mPurchaseFinishedListener can compare it with the
     * payload the store returns.
     */
    public void launchPurchaseFlow(final String itemId, final String payload)
            throws JSONException {
        debugLogInfo("launchPurchaseFlow " + itemId + ", " + payload);
        if (this.mHelper == null) {
            try{
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        } else {
            if (checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) {
                // do work, calls back to mPurchaseFinishedListener
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Spec and payload are shared with subscription flows and are set on the
                        // UI thread just before the flow starts, so the listener sees the values
                        // for the flow it is finishing.
                        AppMarketActivity.this.mPurchaseSpec = PurchaseSpec.IN_APP;
                        AppMarketActivity.this.mPayload = payload;
                        AppMarketActivity.this.mHelper.launchPurchaseFlow(
                                AppMarketActivity.this,
                                itemId, RC_REQ_PURCHASE,
                                AppMarketActivity.this.mPurchaseFinishedListener, 
                                payload);
                    }
                });
            }
        }
    }
    
    /**
     * Same as launchPurchaseFlow, except that it marks the flow as SUBSCRIPTION so the reply or
     * error uses the subscription label.
     */
    public void launchSubscriptionPurchaseFlow(final String itemId, final String payload)
            throws JSONException {
        
        debugLogInfo("launchSubscriptionPurchaseFlow " + itemId + ", " + payload);
        if (this.mHelper == null) {
            try{
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        } else {
            if (checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) {
                // do work, calls back to mPurchaseFinishedListener
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppMarketActivity.this.mPurchaseSpec = PurchaseSpec.SUBSCRIPTION;
                        AppMarketActivity.this.mPayload = payload;
                        AppMarketActivity.this.mHelper.launchSubscriptionPurchaseFlow(
                                AppMarketActivity.this,
                                itemId, RC_REQ_PURCHASE,
                                AppMarketActivity.this.mPurchaseFinishedListener, 
                                payload);
                    }
                });
            }
        }
    }
    
    /**
     * The reply carries the query result followed by an object that maps each returned SKU to its
     * details JSON.
     */
    public void querySkuDetails(final String[] itemIds) throws JSONException {
        debugLogInfo("querySkuDetails " + LogUtil.extract(itemIds));
        if (this.mHelper == null) {
            try{
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        } else {
            if (checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) {
                // do work, calls back to mGotInventoryListener
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The array is copied into a list on the UI thread, because the helper's
                        // query takes a List of SKUs.
                        List<String> moreSkus = new ArrayList<String>();
                        for (String sku : itemIds) {
                            moreSkus.add(sku);
                        }
                        AppMarketActivity.this.mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
                        AppMarketActivity.this.mHelper.queryInventoryAsync(
                                true,
                                moreSkus,
                                AppMarketActivity.this.mGotInventoryListener);
                    }
                });
            }
        }
    }
    
    public void consume(final String itemId) throws JSONException {
        debugLogInfo("consume " + itemId);
        if (this.mHelper == null) {
            try{
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.CONSUME.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception ex) {
                debugLogError(ex);
            }
        } else {
            // Only SKUs cached in mPurchases by an earlier inventory query or purchase flow can be
            // consumed.
            if (checkBlocking(CallbackSpec.CONSUME)) {
                // do work, calls back to mConsumeFinishedListener
                
                final Purchase purchase = this.mPurchases.get(itemId);
                // An unknown item still gets a CONSUME reply carrying a failure result with code
                // ITEM_NOT_OWNED, so Unity is not left waiting.
                if (purchase == null) {
                    try{
                        // The result object uses the helper's ITEM_NOT_OWNED code, so Unity can
                        // handle this case the same way as a store-side failure.
                        IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                                "null purchase for " + itemId);
                        
                        JSONArray paramsJson = new JSONArray();
                        paramsJson.put(result.toJSON());
                        callbackUnity(CallbackSpec.CONSUME, paramsJson);
                    } catch (Exception ex) {
                        debugLogError(ex);
                    }
                } else {
                    // The consume result arrives in mConsumeFinishedListener, which sends the
                    // CONSUME reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppMarketActivity.this.mHelper.consumeAsync(
                                    purchase,
                                    AppMarketActivity.this.mConsumeFinishedListener);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Turns on every debugLog* helper. The IabHelper reads the flag only once, in initBilling, so
     * this should be called before initBilling.
     */
    public void setRunningAsDebug() {
        this.mIsDebugBuild = true;
    }
    
    // private
    private void callbackUnity(CallbackSpec callbackSpec, JSONArray paramsJsonArr) throws JSONException {
        debugLogInfo("callbackUnity " + callbackSpec + ", " + paramsJsonArr);
        
        // The whole array is serialized once; Unity has to join the packets back together in order
        // to rebuild it.
        final String body = paramsJsonArr.toString(0);
        String firstMessage;
        
        // split the body into packets of at most 1024 chars
        final List<String> packets = new ArrayList<String>();
        {
            // The body is cut into 1024-character slices; for example, a 2500-character body gives
            // packets of 1024, 1024 and 452 characters, and a header such as "consume:3".
            int pos = 0;
            while (pos < body.length()) {
                int len = body.length() - pos;
                if (1024 < len) {
                    len = 1024;
                }
                packets.add(body.substring(pos, pos + len));
                
                pos += 1024;
            }
        }
        
        firstMessage = callbackSpec.LABEL + ":" + packets.size();
        
        debugLogInfo("firstMessage " + firstMessage);
        debugLogInfo("body: " + body);
        
        // The header is sent on the calling thread before the packet thread starts, so it is
        // queued ahead of the packets it counts.
        UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mMethodName, firstMessage);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Packets go out 50 ms apart from a separate thread, so callbackUnity returns
                // before delivery ends; the target fields are read when each packet is sent.
                for(String packet : packets) {
                    try {
                        debugLogInfo("packet: " + packet);
                        UnityPlayer.UnitySendMessage(
                                AppMarketActivity.this.mGameObjectName,
                                AppMarketActivity.this.mMethodName,
                                packet);
                        
                        Thread.sleep(50);
                    }catch(InterruptedException e) {
                        debugLogError(e);
                    }
                }
            }
        }).start();
        
        // Reopens the gate as soon as a reply is queued, so the next request is accepted at once
        // and does not wait for the rest of the 15 s window.
        this.mBlockStartAt = 0;
    }
    
    private boolean checkBlocking(CallbackSpec callbackSpec) throws JSONException {
        // A gate value of 0 gives a huge difference, so the first request is always let through.
        // If the gate opened 3000 earlier, 3000 is under BLOCK_MSEC (15000), so the request is
        // refused with ["queryInventory", "blocked. duplicated request."].
        long diff = TimeUtil.now() - this.mBlockStartAt;
        boolean allows;
        if (diff < BLOCK_MSEC) {
            debugLogInfo("blocked. elapsed " + diff + " / " + BLOCK_MSEC + " msec");
            JSONArray arr = new JSONArray();
            arr.put(callbackSpec.LABEL);
            arr.put("blocked. duplicated request.");
            callbackUnity(CallbackSpec.ERROR, arr);
            allows = false;
        }
        else {
            // Recording the start time closes the gate until a reply resets it to 0 or BLOCK_MSEC
            // has passed.
            this.mBlockStartAt = TimeUtil.now();
            allows = true;
        }
        return allows;
    }
    
    /**
     * All four log helpers stay silent unless setRunningAsDebug has been called.
     */
    private void debugLogInfo(String msg) {
        if(mIsDebugBuild) {
            LogUtil.i(this, msg);
        }
    }
    
    private void debugLogWarn(Exception e) {
        if(mIsDebugBuild) {
            LogUtil.w(this, e);
        }
    }
    
    private void debugLogWarn(String msg) {
        if(mIsDebugBuild) {
            LogUtil.w(this, msg);
        }
    }
    
    private void debugLogError(Exception e) {
        if(mIsDebugBuild) {
            LogUtil.e(e);
        }
    }
    
    private Policy policyByName(String policyName) {
        return StrictPolicy.class.getSimpleName().equals(policyName)
                ? new StrictPolicy()
                : ServerManagedPolicy.class.getSimpleName().equals(policyName)
                    ? new ServerManagedPolicy(this, new AESObfuscator(SALT,
                            getApplication().getPackageName(), "android_id"))
                    : null;
    }
    
    /**
     * Tells the shared inventory listener which kind of reply to build.
     */
    private enum QueryInventorySpec {
        INVENTORY
        , SKU_DETAILS
    }
    /**
     * Tells the shared purchase listener whether to reply with the in-app or the subscription
     * label.
     */
    private enum PurchaseSpec {
        IN_APP
        , SUBSCRIPTION
    }
    /**
     * Each LABEL is the text before the colon in a reply header. ERROR replies carry the label of
     * the failed request as their first element and a message as their second.
     */
    private enum CallbackSpec {
        SET_UP("setUp")
        , INIT_LICENSE("initLicense")
        , INIT_BILLING("initBilling")
        , CHECK_LICENSE("checkLicense")
        , QUERY_INVENTORY("queryInventory")
        , QUERY_SKU_DETAILS("querySkuDetails")
        , LAUNCH_PURCHASE_FLOW("launchPurchaseFlow")
        , LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow")
        , CONSUME("consume")
        , ERROR("error")
        ;
        
        public final String LABEL;
        
        private CallbackSpec(String label) {
            this.LABEL = label;
        }
    }
    
    /**
     * The same request code is used for in-app and subscription flows; mPurchaseSpec is what tells
     * them apart in the listener.
     */
    private static final int RC_REQ_PURCHASE = 10001;
    
    // placeholder salt, 20 bytes
    private static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4, 5,
            6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19 };
    /**
     * Length of the duplicate-request window, compared with the time elapsed since mBlockStartAt.
     */
    private static final long BLOCK_MSEC = 15 * 1000;
    
    private static AppMarketActivity sInstance = null;
    
    /**
     * Holds the licensing service interface while the binding is connected, and is null after a
     * disconnect.
     */
    private IRakutenLicensingService mService;
    private LicenseChecker mChecker = null;
    
    private String mGameObjectName = null;
    private String mMethodName = null;
    
    /**
     * 0 means the gate is open; otherwise it holds the time at which the current request passed
     * checkBlocking.
     */
    private long mBlockStartAt = 0;
    
    private String mLicenseKey = null;
    
    private IabHelper mHelper;
    /**
     * Keyed by SKU, so a later purchase or inventory entry for the same SKU replaces the earlier
     * one.
     */
    private Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
    private QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;
    private PurchaseSpec mPurchaseSpec = PurchaseSpec.IN_APP;
    
    private boolean mIsDebugBuild = false;
    
    /**
     * Payload of the most recently launched purchase or subscription flow.
     */
    private String mPayload = null;
    
    /**
     * Connection callbacks only store or clear mService; bindService in onCreate and unbindService
     * in onDestroy both use this same object.
     */
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            debugLogInfo("onServiceDisconnected " + name);
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            debugLogInfo("onServiceConnected " + name);
            mService = IRakutenLicensingService.Stub.asInterface(service);
        }
    };
    
    /**
     * Sends the INIT_BILLING reply as [result], or nothing at all if the helper was disposed
     * before setup finished.
     */
    private IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            debugLogInfo("onIabSetupFinished " + result);
            try {
                if(mHelper == null) {
                    debugLogWarn("mHelper is null");
                }
                else {
                    JSONArray paramsJson = new JSONArray();
                    paramsJson.put(result.toJSON());
                    callbackUnity(CallbackSpec.INIT_BILLING, paramsJson);
                }
            } catch (Exception ex) {
                debugLogError(ex);
            }
        }
    };
    
    /**
     * Builds [result, inventory] for an INVENTORY query and [result, {sku: details}] for a
     * SKU_DETAILS query. When the inventory is null only [result] is sent, so Unity has to allow
     * for a one-element reply.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = 
            new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            debugLogInfo("onQueryInventoryFinished.");
            // Have we been disposed of in the meantime? If so, quit.
            try {
                if(mHelper == null) {
                    debugLogWarn("mHelper is null");
                }
                else {
                    JSONArray paramsJson = new JSONArray();
                    paramsJson.put(result.toJSON());
                    if (QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
                        if (inventory != null) {
                            // Caching every owned purchase here is what lets consume find items
                            // bought in an earlier session.
                            for (Purchase purchase : inventory.getAllPurchases()) {
                                mPurchases.put(purchase.getSku(), purchase);
                            }
                            
                            paramsJson.put(inventory.toJSON());
                        }
                        callbackUnity(CallbackSpec.QUERY_INVENTORY, paramsJson);
                    } else if (QueryInventorySpec.SKU_DETAILS.equals(mQueryInventorySpec)) {
                        if (inventory != null) {
                            Map<String, SkuDetails> skus = inventory.getSkuMap();
                            JSONObject o = new JSONObject();
                            for (String k : skus.keySet()) {
                                o.put(k, skus.get(k).toJSON());
                            }
                            paramsJson.put(o);
                        }
                        callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, paramsJson);
                    }
                }
            } catch (Exception ex) {
                debugLogError(ex);
            }
        }
    };
    
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            debugLogInfo("onIabPurchaseFinished: " + result + ", purchase: " + purchase);
            try	{
                // if we were disposed of in the meantime, quit.
                if(mHelper != null) {
                    // A successful purchase whose payload differs from the one passed to the
                    // launch call becomes an ERROR reply and is not cached. Because equals is
                    // called on the purchase's payload, a null mPayload combined with a non-null
                    // returned payload counts as a mismatch.
                    if (result.isSuccess() && purchase != null && !purchase.getDeveloperPayload().equals(mPayload)){
                        debugLogWarn("payload not match "  + mPayload + ", " + purchase.getDeveloperPayload());
                        JSONArray arr = new JSONArray();
                        if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
                            arr.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                        }
                        else {
                            arr.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                        }
                        arr.put("invalid payload");
                        callbackUnity(CallbackSpec.ERROR, arr);
                    }
                    else {
                        // Failed flows also reach this branch, so Unity receives the result JSON,
                        // plus the purchase JSON when the helper supplies a purchase.
                        JSONArray paramsJson = new JSONArray();
                        paramsJson.put(result.toJSON());
                        if (purchase != null) {
                            mPurchases.put(purchase.getSku(), purchase);
                            
                            paramsJson.put(purchase.toJSON());
                        }
                        if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
                            callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
                        }
                        else {
                            callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, paramsJson);
                        }
                    }
                }
            } catch (Exception ex) {
                debugLogError(ex);
            }
        }
    };
    
    /**
     * Replies with [result] or [result, purchase] under CONSUME, unless the helper has been
     * disposed in the meantime.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        /*
         * (non-Javadoc)
         * @see
         * jp.co.valvilio.appmarket.common.android.IabHelper.OnConsumeFinishedListener#onConsumeFinished
         * (jp.co.valvilio.appmarket.common.android.Purchase,
         * jp.co.valvilio.appmarket.common.android.IabResult)
         */
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // This log call uses LogUtil.d directly rather than debugLogInfo, so it is not gated
            // by mIsDebugBuild.
            LogUtil.d(this, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);
            
            try {
                if (mHelper != null) {
                    JSONArray paramsJson = new JSONArray();
                    paramsJson.put(result.toJSON());
                    if (purchase != null) {
                        paramsJson.put(purchase.toJSON());
                    }
                    callbackUnity(CallbackSpec.CONSUME, paramsJson);
                }
            } catch (Exception ex) {
                debugLogError(ex);
            }
        }
    };
}
