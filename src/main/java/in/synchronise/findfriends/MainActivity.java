/*
 * The app's Flutter activity and the Java side's shared services. configureFlutterEngine registers
 * one method channel, whose method names each start one flow (backend call, address, own location,
 * asking friends for their locations, the services, the keystore, a purchase), and one event
 * channel, through which listenFromFlutter sends events to the Dart side, a tapped notification's
 * screen among them. The static members are what the services, the worker, the receiver and FCM
 * share: the identity from the preferences, the executor, the API call, the battery reading and
 * the foreground notifications. The static targets below are what the helper runnables and
 * listeners call back into.
 */
package in.synchronise.findfriends;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity receives both fused-location fixes for its own getLocation calls and the geocoded
 * address of each fix.
 */
public class MainActivity extends FlutterActivity implements ListenerInterface, FusedLocationListener.LocationListenerInterface {
    public static final String METHOD_CHANNEL = "in.synchronise.findfriends/methods";
    public static final String EVENT_CHANNEL = "in.synchronise.findfriends/events";
    private static final String TAG = "FindFriends";

    /**
     * One cached pool, shared through the static methods by the activity, services and other
     * callers. It creates threads as needed, so network and geocoder work stays off the main
     * thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Set while the Dart side listens on the event channel, cleared when it cancels.
     */
    public static volatile EventChannel.EventSink listener;
    /**
     * Points at the activity whose event channel is listening. onDestroy clears both fields only
     * when this activity holds them, so a newer activity's registration survives an older one's
     * teardown.
     */
    public static volatile ListenerInterface listenerInterface;

    /**
     * Flutter channel replies and events have to be made on the main thread, so work done on the
     * executor posts its outcome through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Package-private so it can be reached from the same package, as the start example does to set
     * its answers.
     */
    Geocoder geocoder;
    private FusedLocationListener locationListener;
    /**
     * The getLocation call waiting for a fix and its address.
     */
    private MethodChannel.Result locationResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, which sets up the engine and its channels, so a getAddress
        // call never finds it null.
        geocoder = new Geocoder(this, Locale.getDefault());
        super.onCreate(savedInstanceState);
        MyFirebaseMessagingService.retryPendingFcmToken();
        // Covers a notification tap that launches the activity. onNewIntent covers a tap while it
        // is already running.
        openedFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the tapped notification's intent rather than the one the
        // activity started with.
        setIntent(intent);
        openedFromNotification(intent);
    }

    /**
     * A tapped notification names its screen in its extras: they go to the Dart side as one
     * notificationTap event, and the notification named by ID (the alert's SETTINGS) is cancelled.
     */
    private void openedFromNotification(Intent intent) {
        if (intent.hasExtra("ID")) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("ID", 0));
        }
        try {
            JSONObject event = new JSONObject().put("event", "notificationTap");
            // Only these five keys are copied, each as a boolean, with false when the extra is not
            // a boolean.
            for (String screen : new String[]{"Invite", "Request", "Followings", "Contacts", "Settings"}) {
                if (intent.hasExtra(screen)) event.put(screen, intent.getBooleanExtra(screen, false));
            }
            // A length above 1 means at least one screen key beside "event", for example
            // {"event":"notificationTap","Invite":true}. With no listener, listenFromFlutter
            // caches the event instead.
            if (event.length() > 1) listenFromFlutter(event);
        } catch (Exception e) {
            print("Notification tap not passed on: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        if (locationListener != null) {
            locationListener.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (locationListener != null) {
            locationListener.cleanup();
        }
        if (listenerInterface == this) {
            listener = null;
            listenerInterface = null;
        }
        super.onDestroy();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor(), METHOD_CHANNEL).setMethodCallHandler(this::onMethodCall);
        new EventChannel(flutterEngine.getDartExecutor(), EVENT_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The sink and this activity are stored before the pending updates are handed
                // over. listenFromFlutter checks listener, so events from then on are sent rather
                // than cached.
                listener = events;
                listenerInterface = MainActivity.this;
                MyFirebaseMessagingService.deliverPendingMapUpdates();
            }

            @Override
            public void onCancel(Object arguments) {
                listener = null;
                listenerInterface = null;
            }
        });
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "callApi":
                // The backend call runs on the executor, and its reply reaches result later from
                // the main thread.
                executor.execute(new ActionRunnable(this, call, result, 4));
                break;
            case "getAddress":
                // Dart may send an int or a double, for example 51 or 51.45, so both arguments are
                // read through Number.
                executor.execute(new GeocodeRunnable(this, geocoder, ((Number) call.argument("latitude")).doubleValue(),
                        ((Number) call.argument("longitude")).doubleValue(), result));
                break;
            case "getLocation":
                // Only the latest call is kept, so a second getLocation before a fix replaces the
                // first result. The listener is created once and reused.
                locationResult = result;
                if (locationListener == null) {
                    locationListener = new FusedLocationListener(this, this, "MainActivity");
                }
                locationListener.getLocation();
                break;
            case "requestLocations":
                try {
                    ArrayList<?> tokens = call.argument("tokens");
                    // The listener receives the tokens list together with this device's own FCM
                    // token. An exception from FirebaseMessaging is answered as an "fcm" error
                    // instead.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new LocationTaskListener(this, tokens, result));
                } catch (Exception e) {
                    result.error("fcm", e.getMessage(), null);
                }
                break;
            case "startLocationService":
                startService(result, LocationService.class, call, "email", "fcmToken");
                break;
            case "startPersistentNotification":
                startService(result, PersistentNotificationService.class, call, "stop_service", "check_wake_up");
                break;
            case "uploadImage":
                startService(result, ImageUploadService.class, call, "path", "page");
                break;
            case "storeToKeyStore":
                // Answers with null right after the store returns.
                Utility.storeToKeyStore(call.argument("data"), call.argument("udid"));
                result.success(null);
                break;
            case "readFromKeyStore":
                result.success(Utility.readFromKeyStore(call.argument("udid")));
                break;
            case "purchase":
                purchase(call.argument("productId"), call.argument("type"), result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Starts the service with those of the given extras that the call carries, a null value
     * included.
     */
    private void startService(MethodChannel.Result result, Class<? extends Service> service, MethodCall call, String... extras) {
        Intent intent = new Intent(this, service);
        for (String key : extras) {
            if (!call.hasArgument(key)) continue;
            Object value = call.argument(key);
            // A Boolean stays a boolean extra, and any other value is stored as its string, so an
            // int 5 becomes "5".
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, value == null ? null : value.toString());
        }
        // Answers true as soon as the start is requested, before the service has run.
        ContextCompat.startForegroundService(this, intent);
        result.success(true);
    }

    // ---- Play Billing: buy, then acknowledge (subscription) or consume (one-time product) ----

    private BillingClient billingClient;
    /**
     * Remembered for onPurchasesUpdated, which receives no product type. A later purchase call
     * overwrites it.
     */
    private String purchaseType;

    private void purchase(String productId, String type, MethodChannel.Result result) {
        purchaseType = type;
        // The client is built once and reused, but each purchase opens its connection again.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    result.error("billing", "Billing unavailable: " + billingResult.getResponseCode(), null);
                    return;
                }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId).setProductType(type).build()))
                        .build();
                // The details callback posts to the main thread before launching the flow and
                // answering the Flutter result.
                billingClient.queryProductDetailsAsync(params, (queryResult, details) -> mainHandler.post(() -> {
                    if (details.getProductDetailsList().isEmpty()) {
                        result.error("billing", "Product not found: " + productId, null);
                        return;
                    }
                    ProductDetails product = details.getProductDetailsList().get(0);
                    BillingFlowParams.ProductDetailsParams.Builder productParams =
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
                    // A subscription is launched with its first offer's token. A one-time product
                    // has no subscription offers, so no offer token is set.
                    if (product.getSubscriptionOfferDetails() != null && !product.getSubscriptionOfferDetails().isEmpty()) {
                        productParams.setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }
                    BillingResult launch = billingClient.launchBillingFlow(MainActivity.this, BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(productParams.build())).build());
                    // True only means the billing flow opened. The purchase itself comes later
                    // through onPurchasesUpdated, after Dart has already been answered.
                    result.success(launch.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }));
            }

            @Override
            public void onBillingServiceDisconnected() {
                print("Billing service disconnected");
            }
        });
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase is only logged.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            print("Purchase not completed: " + billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped, so only completed ones are acknowledged or consumed.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            PurchaseResponseListener responseListener = new PurchaseResponseListener(this, purchase);
            // Subscriptions are acknowledged, and everything else is consumed, which lets a
            // one-time product be bought again.
            if (BillingClient.ProductType.SUBS.equals(purchaseType)) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), responseListener);
            } else {
                billingClient.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), responseListener);
            }
        }
    }

    public static void onPurchaseAcknowledged(MainActivity activity, Purchase purchase, BillingResult billingResult) {
        // Only an acknowledged purchase goes on to the API, posted from the executor.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            executor.execute(new ActionRunnable(activity, BillingClient.ProductType.SUBS, purchase, 2));
        }
    }

    public static void onConsumeResponse(MainActivity activity, Purchase purchase, BillingResult billingResult, String purchaseToken) {
        // Only a successful consume posts the purchase, recorded under the one-time product type.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            executor.execute(new ActionRunnable(activity, BillingClient.ProductType.INAPP, purchase, 2));
        }
    }

    /**
     * Posts the purchase to the API and tells the Dart side the outcome as a subscription event.
     */
    public static void postSubscription(MainActivity activity, String type, Purchase purchase) {
        String response = null;
        try {
            JSONObject json = new JSONObject();
            json.put("userId", getCurrentUserId());
            json.put("serialNo", getSerialNo());
            json.put("type", type);
            // A purchase can cover several products, so they are sent as a JSON array.
            json.put("productId", new JSONArray(purchase.getProducts()));
            json.put("orderId", purchase.getOrderId());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("purchaseTime", purchase.getPurchaseTime());
            response = callApiRequest("subscription", json.toString());
            // An error status from the API leaves response null, which reaches Dart as the text
            // "null". A thrown exception sends no event at all.
            activity.listenFromFlutter(new JSONObject().put("event", "subscription").put("result", String.valueOf(response)));
        } catch (Exception e) {
            print("postSubscription failed: " + e.getMessage());
        }
    }

    // ---- Targets of the helper runnables and listeners ----

    public static void handleCallApi(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String response = null;
        try {
            // Runs on an executor thread. The response stays null when the call throws or the
            // server answers with an error status.
            response = callApiRequest(call.argument("api"), call.argument("data"));
        } catch (Exception e) {
            print("callApi " + call.argument("api") + " failed: " + e.getMessage());
        }
        activity.mainHandler.post(new ActionRunnable((ListenerInterface) activity, result, response, 3));
    }

    public static void replyWithString(MainActivity activity, String value, MethodChannel.Result result) {
        // A null value means the API call failed and is answered as an error, not as an empty
        // success.
        if (value != null) result.success(value);
        else result.error("callApi", "API call failed", null);
    }

    public static void resolveAddress(MainActivity activity, Geocoder geocoder, double latitude, double longitude, MethodChannel.Result result) {
        try {
            // From API 33 the geocoder answers through a listener. Older versions use the blocking
            // call, which is acceptable because this already runs on the executor.
            if (Build.VERSION.SDK_INT >= 33) {
                geocoder.getFromLocation(latitude, longitude, 1, new GeocodeResultListener(activity, result));
            } else {
                onAddressesResolved(activity, result, geocoder.getFromLocation(latitude, longitude, 1));
            }
        } catch (Exception e) {
            print("getAddress failed: " + e.getMessage());
            // A failed lookup still answers the call, resolving from a null list.
            onAddressesResolved(activity, result, null);
        }
    }

    public static void onAddressesResolved(MainActivity activity, MethodChannel.Result result, List<Address> addresses) {
        // Posted back to the main thread, so the Flutter result is answered there.
        activity.mainHandler.post(new TaskRunnable(5, result, LocationWorker.addressFromList(addresses)));
    }

    public static void deliverSuccess(MethodChannel.Result result, Object value) {
        result.success(value);
    }

    @Override
    public void onReceiveLocation(Location location) {
        // Each fix is geocoded on the executor. This activity, passed as the listener, then
        // receives getAddress with the fix and its address.
        executor.execute(new GeocodeRunnable(geocoder, location.getLatitude(), location.getLongitude(), this, location));
    }

    @Override
    public void onFailedGetLocation() {
        // Runs on the main thread, answering the waiting call at most once and clearing it.
        mainHandler.post(() -> {
            if (locationResult != null) {
                locationResult.error("location", "No location available", null);
                locationResult = null;
            }
        });
    }

    @Override
    public void getAddress(Location location, String address) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        // Widened to double so every number in the map reaches Dart as a double.
        map.put("accuracy", (double) location.getAccuracy());
        map.put("address", address);
        mainHandler.post(new TaskRunnable(6, this, map));
    }

    public static void deliverLocation(MainActivity activity, HashMap location) {
        // With no call waiting, because it was already answered or never made, the fix is dropped.
        if (activity.locationResult != null) {
            activity.locationResult.success(location);
            activity.locationResult = null;
        }
    }

    public static void onFcmTokenResult(MainActivity activity, ArrayList tokens, MethodChannel.Result result, Task task) {
        if (task.isSuccessful()) {
            // The token request goes out to the given tokens on its own thread, and the call is
            // answered with this device's token.
            String token = (String) task.getResult();
            new FCMRequest(new JSONArray(tokens), token, getCurrentUserId(), getSerialNo(), "App Open Service", null, "i").start();
            result.success(token);
        } else {
            result.error("fcm", task.getException() != null ? task.getException().getMessage() : "No token", null);
        }
    }

    /**
     * Events go to the Dart side as JSON text; with nobody listening they are cached for later.
     */
    @Override
    public void listenFromFlutter(JSONObject json) {
        // Reads the volatile field once, so the same sink is both checked and used even if
        // onCancel clears the field in between.
        EventChannel.EventSink sink = listener;
        if (sink == null) {
            MyFirebaseMessagingService.cachePendingMapUpdateFromMainActivity(json);
        } else {
            mainHandler.post(new ActionRunnable(this, json, sink, 5));
        }
    }

    public static void emitToSink(MainActivity activity, JSONObject json, EventChannel.EventSink sink) {
        sink.success(json.toString());
    }

    // ---- Shared services ----

    public static void print(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * The signed-in user's id as the Dart side stored it. Not named getUserId: Context has a
     * hidden int getUserId(), which a static method in an Activity may not hide.
     */
    public static String getCurrentUserId() {
        // The Dart shared_preferences plugin stores its keys with the flutter. prefix, which is
        // why the key carries it.
        return App.getSharedPreferences().getString("flutter.userId", null);
    }

    public static String getSerialNo() {
        return App.getSharedPreferences().getString("flutter.appSetId", null);
    }

    public static boolean checkUser() {
        String userId = getCurrentUserId();
        String serialNo = getSerialNo();
        // Both values must be present and non-empty, so a half-finished sign-in counts as no user.
        return userId != null && !userId.isEmpty() && serialNo != null && !serialNo.isEmpty();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * POSTs the JSON to the backend at the API's name and returns the body, or null for an error
     * status; a failed connection throws.
     */
    public static String callApiRequest(String api, String json) throws Exception {
        // The URL is the api_url resource followed by the API name, for example the base URL plus
        // "putGcmToken".
        HttpURLConnection connection = (HttpURLConnection) new URL(App.getContext().getString(R.string.api_url) + api).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the answer. Any status of 400 or above returns null after
            // logging the code.
            if (connection.getResponseCode() >= 400) {
                print("API " + api + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString("UTF-8");
            }
        } finally {
            // Disconnects in finally, so the connection is released on every path, including a
            // thrown one.
            connection.disconnect();
        }
    }

    /**
     * The battery level in percent from the sticky ACTION_BATTERY_CHANGED intent, "" without one.
     */
    public static String getBatteryStatus(Intent batteryStatus) {
        if (batteryStatus == null) return "";
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent: level 87 with scale 100 gives "87", and level 1 with scale 3 gives
        // "33". A missing extra (-1) or a scale of 0 gives "".
        return level < 0 || scale <= 0 ? "" : String.valueOf(level * 100 / scale);
    }

    /**
     * Keeps the first and last four characters of a token for the log.
     */
    public static String maskSensitive(String value) {
        // "abcdefghij" becomes "abcd...ghij", and a value of 8 characters or fewer becomes "****",
        // so no part of it is shown.
        if (value == null) return "null";
        if (value.length() <= 8) return "****";
        return value.substring(0, 4) + "..." + value.substring(value.length() - 4);
    }

    public static void getLocationNotification(Service service) {
        // Foreground notification ids are 1 for location, 2 for image upload and 3 for the
        // persistent one.
        service.startForeground(1, LocationWorker.getNotification(service, "Location", "Find Friends Pro", "Updating location"));
    }

    public static void getPersistentNotification(Service service) {
        service.startForeground(3, LocationWorker.getNotification(service, "Persistent", "Find Friends Pro", "Location sharing is on"));
    }

    public static void getImageNotification(Service service) {
        service.startForeground(2, LocationWorker.getNotification(service, "Upload", "Upload Image", "Uploading image..."));
    }

    public static void getNoInternetNotification(Service service) {
        // Uses the same id 2 as the upload notification, so the waiting text replaces the
        // uploading one in place.
        service.startForeground(2, LocationWorker.getNotification(service, "Upload", "Upload Image", "Waiting for internet..."));
    }
}
