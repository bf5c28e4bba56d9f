/*
 * Runs a started Android service that, on each start, collects the device's location, battery,
 * provider and permission state, posts it to the backend and then stops itself. onStartCommand
 * refreshes the foreground notification and the user identity, cancels pending alarm broadcasts
 * and calls getLocation. getLocation either reuses the last stored fix or asks
 * FusedLocationListener for a new one. A new fix is geocoded, comes back through
 * getAddress(Location, String) and is sent by updateLocationDetails; with no fix,
 * updateExtraDetails sends everything except coordinates. checkResult applies the server reply to
 * the shared preferences, which also carry the cached fix and timestamps between runs.
 */
package in.synchronise.findfriends;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.EventChannel;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so that the fused provider and the geocoding step report
 * back into the same instance, whose fields hold the state of the current run.
 */
public class LocationService extends Service implements FusedLocationListener.LocationListenerInterface, ListenerInterface {

    /**
     * Created once in onCreate with this service as both context and callback target, and released
     * in onDestroy.
     */
    FusedLocationListener locationListener;
    /**
     * Points at this instance and is passed to the static geocoding helper, which calls back
     * getAddress(Location, String) once the address is known.
     */
    ListenerInterface listenerInterface;
    SharedPreferences prefs;
    /**
     * One editor obtained in onCreate and shared by every method, including those running on
     * executor threads.
     */
    SharedPreferences.Editor editor;
    /**
     * Refreshed in getLocation from checkGps and reported in every request built later in the same
     * run.
     */
    boolean gps;
    /**
     * True when the start intent carried an fcmToken extra; it selects the shorter reuse window
     * and the map-notification path in getLocation.
     */
    boolean quickService;
    String userId;
    String serialNo;
    /**
     * The latest start id, and the one that was latest when the last upload began; an upload's
     * end stops the service with the latter, so a start that arrived meanwhile keeps it running.
     */
    private volatile int lastStartId, uploadStartId;
    static final String prefsPrefix = "flutter.";

    private static final int MAX_RETRIES = 3;
    /**
     * The pause after failed attempt n of callApiWithRetry is element n; no pause follows the last
     * attempt, so only the first MAX_RETRIES - 1 entries are read.
     */
    private static final long[] RETRY_DELAYS_MS = {1000, 5000, 15000};

    /**
     * Returning null makes this a started-only service, so clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows the notification first so the service reaches the foreground early, then loads
     * preferences and identity before creating the location listener, which receives this instance
     * for its callbacks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
        prefs = App.getSharedPreferences();
        editor = prefs.edit();
        userId = MainActivity.getCurrentUserId();
        serialNo = MainActivity.getSerialNo();
        this.locationListener = new FusedLocationListener(this, this);
        listenerInterface = this;
        quickService = false;
        MainActivity.print("Location Service Created " + this.userId + " " + this.serialNo);
    }

    /**
     * Releases the fused listener's resources before the framework tears the service down; the
     * null check guards against onCreate not having reached the listener.
     */
    @Override
    public void onDestroy() {
        if (locationListener != null) {
            locationListener.cleanup();
        }
        super.onDestroy();
    }

    /**
     * Runs for each start request. Every path ends either in getLocation, whose later steps stop
     * the service, or in an immediate stopSelf, and any exception also stops it. START_STICKY asks
     * the system to recreate the service after it is killed, in which case intent may be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        lastStartId = startId;
        try {
            MainActivity.print("onStartCommand");

            // Called again on every start so that the foreground notification is posted for this
            // start request as well.
            showNotification();

            // Re-read on each start so that a start after sign-in or sign-out sees the current
            // values instead of those captured in onCreate.
            userId = MainActivity.getCurrentUserId();
            serialNo = MainActivity.getSerialNo();

            if (checkStopService()) {
                boolean locationSharing = prefs.getBoolean("flutter.locationSharing", true);

                if (locationSharing) {
                    try {
                        // Cancelling only works on PendingIntents that match the scheduled ones:
                        // same receiver, action and request code (0 and 1 here). Extras are
                        // ignored when matching, and FLAG_UPDATE_CURRENT only updates an existing
                        // entry.
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Intent alarmIntent = new Intent(this, Receiver.class);
                        alarmIntent.setAction("ALARM_RECEIVER_INTENT_TRIGGER");

                        PendingIntent pi = PendingIntent.getBroadcast(
                                getApplicationContext(), 0, alarmIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        PendingIntent pi2 = PendingIntent.getBroadcast(
                                getApplicationContext(), 1, alarmIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        am.cancel(pi);
                        am.cancel(pi2);
                    } catch (Exception e) {
                        MainActivity.print("LocationService: cancelAlarm failed: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                checkService();

                // Timestamp of this run in epoch milliseconds.
                editor.putLong("flutter.serviceRunTime", System.currentTimeMillis()).apply();

                quickService = false;

                // A restart by the system delivers a null intent, so extras are read only when an
                // intent is present.
                if (intent != null) {
                    if (intent.hasExtra("email")) {
                        String email = intent.getStringExtra("email");
                        // An empty email, a null email or the literal text null all count as
                        // signed out: the stored email is cleared and the server-side sign-out is
                        // queued.
                        if (email == null || email.isEmpty() || "null".equals(email)) {
                            editor.putString("flutter.email", null).apply();
                            signOut(userId, serialNo);
                        }
                    } else if (intent.hasExtra("fcmToken")) {
                        // A token extra switches getLocation to the quick path, which may answer
                        // from cached coordinates within seconds instead of minutes.
                        quickService = true;
                        String newFcmToken = intent.getStringExtra("fcmToken");

                        // The stored list is comma separated. Splitting an empty string gives one
                        // empty element, so the logged length is 1 even when no tokens are stored.
                        String storedTokensStr = prefs.getString("flutter.updateMapFcmTokens", "");
                        String[] tokensArr = storedTokensStr.split(",");
                        MainActivity.print("fcmTokens length: " + tokensArr.length);

                        java.util.Set<String> tokenSet = new java.util.HashSet<>(
                                java.util.Arrays.asList(tokensArr));

                        if (!tokenSet.contains(newFcmToken)) {
                            MainActivity.print("LocationService: New FCM token detected, will be synced by Flutter: " + newFcmToken);
                        }
                        MainActivity.print("tokens count: " + tokensArr.length);
                    }
                }

                // From here the work may continue asynchronously, and the service stays alive
                // until one of the completion paths calls stopSelf.
                getLocation();
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            MainActivity.print("LocationService: onStartCommand failed: " + e.getMessage());
            e.printStackTrace();
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Returns true when work may go on: a user and a non-empty serial are known and the network is
     * connected. Steps that are about to talk to the server check it again.
     */
    public boolean checkStopService() {
        return (checkUser() && isNetworkConnected());
    }

    public boolean checkUser() {
        return (this.userId != null && this.serialNo != null && !this.serialNo.isEmpty());
    }

    @Override
    public void listenFromFlutter(JSONObject json) {
    }

    /**
     * Static so it can run without a service instance. Returns true when either the GPS or the
     * network provider is enabled, and false if the location manager throws.
     */
    public static boolean checkGps() {
        boolean isGps = false;
        try {
            LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isGps = true;
            }
        } catch (Exception ignore) {
        }
        return isGps;
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without subscribing to further updates.
     */
    private Intent getBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return App.getContext().registerReceiver(null, ifilter);
    }

    /**
     * From API 29 background access must be granted on top of fine or coarse location; below that,
     * either foreground permission is enough.
     */
    private boolean getLocationPermission() {
        boolean isLocationAvailable;
        if (Build.VERSION.SDK_INT >= 29) {
            isLocationAvailable = (ContextCompat.checkSelfPermission(App.getContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) && hasLocationAccess();
        } else {
            isLocationAvailable = hasLocationAccess();
        }
        return isLocationAvailable;
    }

    private void checkService() {
        long lastUpdateTime = prefs.getLong("flutter.serviceRunTime", System.currentTimeMillis());
        boolean isOld = (System.currentTimeMillis() - 48 * 60 * 60 * 1000L) >= lastUpdateTime;

        if (isOld && !prefs.getBoolean("flutter.wakeUp", true) && prefs.getBoolean("flutter.locationSharing", true)) {
            editor.putBoolean("flutter.showPersistentAlert", true).apply();

            String serviceAlertMessage = prefs.getString("flutter.serviceAlertMessage",
                    "Hi, we noticed that your location is not being shared properly in the background. " +
                            "We recommend you to turn on always-on notification, you can disable it later in the settings.");
            serviceAlertMessage = serviceAlertMessage.replace("$", "");

            MyFirebaseMessagingService.showNotification("Find Friends Pro", serviceAlertMessage, true);
        }

        EventChannel.EventSink events = MainActivity.listener;

        ListenerInterface li = MainActivity.listenerInterface;
        if (events != null && li != null && prefs.getBoolean("flutter.showPersistentAlert", false)) {
            try {
                JSONObject map = new JSONObject();
                map.put("event", "ShowPersistentAlert");

                li.listenFromFlutter(map);
            } catch (Exception e) {
                MainActivity.print("LocationService: showPersistentAlert to Flutter failed: " + e.getMessage());
            }
        }
    }

    /**
     * Parses the comma-separated token list and skips empty entries: "a,,b," gives ["a","b"], and
     * an empty preference gives an empty array.
     */
    public static JSONArray getMapFcmTokens() {
        SharedPreferences spref = App.getSharedPreferences();
        String fcmTokens = spref.getString("flutter.updateMapFcmTokens", "");
        JSONArray fcmTokensArr = new JSONArray();
        if (!fcmTokens.isEmpty()) {
            String[] tokens = fcmTokens.split(",");

            for (String token : tokens) {
                if (!token.isEmpty())
                    fcmTokensArr.put(token);
            }
        }
        return fcmTokensArr;
    }

    private boolean isNetworkConnected() {
        return MainActivity.isNetworkConnected(this);
    }

    private boolean hasLocationAccess() {
        return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers the app's own location notification. If building it throws, posts a minimal
     * low-importance notification on a separate channel through startForeground, and stops the
     * service if that also fails.
     */
    private void showNotification() {
        try {
            MainActivity.getLocationNotification(this);
        } catch (Exception e) {
            MainActivity.print("LocationService: showNotification failed: " + e.getMessage());
            try {
                android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                        getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Notification channels must exist before use from Android O on; creating one that
                // already exists leaves it in place.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(
                            new android.app.NotificationChannel("find_friends_fallback", "Find Friends", android.app.NotificationManager.IMPORTANCE_MIN));
                }
                android.app.Notification n = new androidx.core.app.NotificationCompat.Builder(this, "find_friends_fallback")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("Find Friends")
                        .setContentText("Updating location...")
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                        .build();
                startForeground(1, n);
            } catch (Exception f) {
                MainActivity.print("LocationService: fallback notification also failed: " + f.getMessage());
                f.printStackTrace();
                stopSelf();
            }
        }
    }

    /**
     * Chooses between reusing the last stored fix and requesting a new one. updateInterval is in
     * seconds and drives the quick path, locationUpdateTime is in minutes and drives the normal
     * path, and flutter.time is when the last fix was stored.
     */
    private void getLocation() {
        long locationUpdateTime = prefs.getLong("flutter.locationUpdateTime", 15L);
        long updateInterval = prefs.getLong("flutter.updateInterval", 25L);
        long time = prefs.getLong("flutter.time", 5 * 60 * 1000L);
        // Clamps updateInterval to 15..30: a stored 40 becomes 30, so a quick request then reuses
        // any fix younger than (30 - 5) * 1000 = 25 000 ms.
        if (updateInterval < 15) updateInterval = 15;
        if (updateInterval > 30) updateInterval = 30;

        // When flutter.newToken is set, the reuse branch below is skipped entirely, so a new fix
        // or an extra-details request carries the token flag.
        boolean sendTokensToServer = prefs.getBoolean("flutter.newToken", false);

        // Stored in the field so that later callbacks in this run report the same provider state.
        gps = checkGps();

        // Normal-path example: with the default locationUpdateTime of 15, a fix stored less than
        // (15 - 1) * 60 000 = 840 000 ms ago is reused. If flutter.time is missing, its default of
        // 300 000 ms after the epoch makes any fix look old, so a new one is requested.
        if (checkStopService()) {

            // A recent location is reused unless new tokens still have to be sent
            if (!sendTokensToServer && (
                    (quickService && ((System.currentTimeMillis() - time) < (updateInterval - 5) * 1000L)) ||
                            (!quickService && ((System.currentTimeMillis() - time) < (locationUpdateTime - 1) * 60000L))
            )) {
                // Answers from the q_ values stored by the last sent or cached fix, plus the
                // server times saved with it, and forwards them to the map tokens; this path makes
                // no server update call.
                if (quickService) {
                    MainActivity.print("QuickService updated " + ((System.currentTimeMillis() - time) / 1000) + " sec before " + updateInterval);

                    Devices devices = new Devices();
                    devices.setUserId(userId);
                    devices.setSerialNo(serialNo);
                    devices.setDeviceAvailable();
                    devices.setAppVersion();
                    // Missing coordinates default to "0", which parses to 0.0 rather than
                    // throwing.
                    devices.setLat(Double.parseDouble(prefs.getString("flutter.q_lat", "0")));
                    devices.setLng(Double.parseDouble(prefs.getString("flutter.q_long", "0")));
                    devices.setAccuracy(Float.parseFloat(prefs.getString("flutter.q_accuracy", "0")));
                    devices.setLocation(prefs.getString("flutter.q_address", "Unknown"));
                    devices.setGps(gps);
                    devices.setLocationPermission(getLocationPermission());
                    devices.setBattery(MainActivity.getBatteryStatus(getBatteryStatus()));

                    try {
                        JSONObject json = devices.toJson();
                        json.put("time", prefs.getLong("flutter.q_time", 0));
                        json.put("serviceTime", prefs.getLong("flutter.q_serviceTime", 0));
                        sendUpdateMapNotification(json);
                    } catch (Exception e) {
                        MainActivity.print("LocationService: location update failed: " + e.getMessage());
                        e.printStackTrace();
                        stopSelf();
                    }
                } else {
                    MainActivity.print("LocationService: Sending cached location to server (timeSinceLastUpdate=" +
                            ((System.currentTimeMillis() - time) / 1000) + "s)");
                    // Runs off the calling thread because updateLocationDetails blocks on network
                    // retries.
                    MainActivity.getExecutor().execute(this::updateFromCacheOrDetails);
                }
            } else {

                // A fresh fix needs both an enabled provider and permission; otherwise only the
                // non-location details are sent.
                if (gps && getLocationPermission()) {
                    locationListener.getLocation();
                } else {
                    updateExtraDetails();
                }
            }
        } else {
            stopSelf();
        }
    }

    private void updateFromCacheInBackground() {
        try {
            boolean cacheSuccess = updateLocationFromCache();
            if (!cacheSuccess) {
                updateExtraDetails();
            }
        } catch (Exception e) {
            MainActivity.print("LocationService: background updateLocationFromCache failed: " + e.getMessage());
        }
    }

    /**
     * Checks state again before reading identity, because this is also reached from the fused
     * listener's failure callback.
     */
    private void updateExtraDetails() {
        if (checkStopService()) {
            updateExtraDetails(userId, serialNo, gps, getLocationPermission(),
                    MainActivity.getBatteryStatus(getBatteryStatus()));
        } else {
            stopSelf();
        }
    }

    /**
     * Without a fix, the run still reports battery, provider and permission state.
     */
    @Override
    public void onFailedGetLocation() {
        updateExtraDetails();
    }

    /**
     * Geocoding returns its result through listenerInterface, so the upload continues in
     * getAddress(Location, String).
     */
    @Override
    public void onReceiveLocation(Location loc) {
        MainActivity.print("LocationService onReceiveLocation: " + loc.toString());
        getAddress(loc.getLatitude(), loc.getLongitude(), loc, listenerInterface);
    }

    /**
     * Reached on an executor thread from the geocoding helper, with "Unknown" when no address was
     * found. The check is repeated because geocoding takes time and the blocking upload runs here.
     */
    @Override
    public void getAddress(Location loc, String address) {
        MainActivity.print("LocationService getAddress: loc=" + loc.toString() + ", address=" + address);

        if (checkStopService()) {
            MainActivity.print("LocationService: Calling updateLocationDetails");
            updateLocationDetails(this.userId, this.serialNo, loc, address, gps, getLocationPermission(),
                    MainActivity.getBatteryStatus(getBatteryStatus()));
        } else {
            MainActivity.print("LocationService: checkStopService() failed, stopping service");
            stopSelf();
        }
    }

    /**
     * Stores the unsent fix in the same q_ keys that updateLocationFromCache and the quick path
     * read, but leaves flutter.time unchanged, so the next run does not treat the fix as fresh and
     * still requests a new one.
     */
    private void cacheFailedLocation(Location loc, String address) {
        editor.putString("flutter.q_lat", String.valueOf(loc.getLatitude())).apply();
        editor.putString("flutter.q_long", String.valueOf(loc.getLongitude())).apply();
        editor.putString("flutter.q_accuracy", String.valueOf(loc.getAccuracy())).apply();
        editor.putString("flutter.q_address", address).apply();
        editor.putLong("flutter.pending_location_time", System.currentTimeMillis()).apply();
        editor.putBoolean("flutter.has_pending_location", true).apply();
    }

    /**
     * Resends the last stored fix. Returns false when permission is missing, a coordinate string
     * is absent or unparseable, or latitude or longitude is exactly 0.0, the quick path's default.
     * True means the upload was attempted, even if it then failed and cached the fix again.
     */
    private boolean updateLocationFromCache() {
        if (!getLocationPermission()) {
            return false;
        }

        try {
            String latStr = prefs.getString("flutter.q_lat", null);
            String lngStr = prefs.getString("flutter.q_long", null);
            String accStr = prefs.getString("flutter.q_accuracy", null);

            if (latStr == null || lngStr == null || accStr == null) {
                return false;
            }

            double lat = Double.parseDouble(latStr);
            double lng = Double.parseDouble(lngStr);
            float acc = Float.parseFloat(accStr);

            if (lat == 0.0 || lng == 0.0) {
                return false;
            }

            Location cachedLoc = new Location("cached");
            cachedLoc.setLatitude(lat);
            cachedLoc.setLongitude(lng);
            cachedLoc.setAccuracy(acc);

            long time = prefs.getLong("flutter.time", 0L);
            if (time > 0) {
                cachedLoc.setTime(time);
            }

            String cachedAddress = prefs.getString("flutter.q_address", "Unknown");

            updateLocationDetails(userId, serialNo, cachedLoc, cachedAddress, gps,
                    getLocationPermission(), MainActivity.getBatteryStatus(getBatteryStatus()));
            return true;
        } catch (Exception e) {
            MainActivity.print("LocationService: updateLocationFromCache failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calls the endpoint up to MAX_RETRIES times and returns the first response that
     * isSuccessResponse accepts, or null. Between attempts it sleeps 1 s and then 5 s, so a
     * failing call blocks its thread for about 6 s plus request time. An interrupt ends the
     * retries early and restores the interrupt flag for the caller.
     */
    private String callApiWithRetry(String apiUrl, String request) {
        uploadStartId = lastStartId;
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            try {
                String response = MainActivity.callApiRequest(apiUrl, request);
                if (isSuccessResponse(response)) {
                    return response;
                }
                MainActivity.print("LocationService API attempt " + (attempt + 1) + " failed for " + apiUrl);
            } catch (Exception e) {
                MainActivity.print("LocationService API exception on attempt " + (attempt + 1) + ": " + e.getMessage());
            }

            if (attempt < MAX_RETRIES - 1) {
                try {
                    Thread.sleep(RETRY_DELAYS_MS[attempt]);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        MainActivity.print("LocationService: All " + MAX_RETRIES + " API retry attempts failed for " + apiUrl);
        return null;
    }

    /**
     * An explicit success field decides on its own, so {"success":false,"time":1} is a failure.
     * Without it, a time or deviceAvailable key or a quoted "true" anywhere counts as success.
     * Text that is not JSON passes only if it contains true and does not contain false.
     */
    private boolean isSuccessResponse(String response) {
        if (response == null || response.isEmpty()) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(response);
            if (json.has("success")) {
                return json.getBoolean("success");
            }
            return json.has("time") || json.has("deviceAvailable") || response.contains("\"true\"");
        } catch (Exception e) {
            return response.contains("true") && !response.contains("false");
        }
    }

    /**
     * Applies a reply to local state and always ends with stopSelf. The request object receives
     * the server's time and sTime as time and serviceTime, the server's flags are stored and new
     * map tokens are merged. A null deviceAvailable triggers an availability update, while false
     * triggers sign-out.
     */
    public void checkResult(String result, JSONObject request) {
        if (!isSuccessResponse(result)) {
            MainActivity.print("LocationService checkResult: Invalid or failed response");
            stopSelf(uploadStartId);
            return;
        }

        try {
            JSONObject json = new JSONObject(result);

            if (json.has("time"))
                request.put("time", json.get("time"));
            if (json.has("sTime"))
                request.put("serviceTime", json.get("sTime"));

            if (json.has("sendFcmFromServer") && !json.isNull("sendFcmFromServer")) {
                editor.putBoolean("flutter.sendFcmFromServer", json.getBoolean("sendFcmFromServer")).apply();
            }

            if (json.has("sendTokensToServer") && !json.isNull("sendTokensToServer")) {
                editor.putBoolean("flutter.sendTokensToServer", json.getBoolean("sendTokensToServer")).apply();
            }

            if (json.has("newToken") && !json.isNull("newToken") && json.getBoolean("newToken")) {
                if (json.has("fcmTokens") && !json.isNull("fcmTokens")) {
                    JSONArray fcmTokens = json.getJSONArray("fcmTokens");
                    // Holds App.tokenLock so that other code synchronising on it cannot interleave
                    // its read and write of the same preference with this merge.
                    synchronized (App.tokenLock) {
                        String existingTokensStr = prefs.getString("flutter.updateMapFcmTokens", "");

                        // Appends only unseen, non-empty tokens, each followed by a comma: stored
                        // "a,b," plus ["b","c"] becomes "a,b,c,".
                        StringBuilder newTokensStr = new StringBuilder(existingTokensStr);

                        String[] existingTokensArr = existingTokensStr.split(",");
                        java.util.Set<String> existingTokens = new java.util.HashSet<>(
                                java.util.Arrays.asList(existingTokensArr));

                        for (int i = 0; i < fcmTokens.length(); i++) {
                            String token = fcmTokens.getString(i);
                            if (!token.isEmpty() && !existingTokens.contains(token)) {
                                newTokensStr.append(token).append(",");
                                existingTokens.add(token);
                            }
                        }

                        editor.putString("flutter.updateMapFcmTokens", newTokensStr.toString()).apply();
                    }

                    // Cleared only when a token list came back, so a reply with newToken true but
                    // no fcmTokens leaves the upload pending.
                    editor.putBoolean("flutter.newToken", false).apply();
                }
            }

            if (json.has("deviceAvailable")) {
                if (json.isNull("deviceAvailable")) {
                    updateDeviceAvailable(userId, serialNo);
                } else if (!json.getBoolean("deviceAvailable")) {
                    signOut(userId, serialNo);
                }
            }

            // Once a reply has been processed, no cached fix is left waiting to be resent.
            editor.putBoolean("flutter.has_pending_location", false).apply();
            MainActivity.print("LocationService checkResult: Success");
            stopSelf(uploadStartId);
        } catch (Exception e) {
            MainActivity.print("LocationService checkResult exception: " + e.getMessage());
            e.printStackTrace();
            stopSelf(uploadStartId);
        }
    }

    /**
     * Saves the sent fix and its send time for reuse by getLocation. When the reply contains true,
     * it also saves the server's time and sTime for the quick path.
     */
    private void setInPrefs(Location loc, String address, String result) {
        editor.putString("flutter.q_lat", String.valueOf(loc.getLatitude()))
                .putString("flutter.q_long", String.valueOf(loc.getLongitude()))
                .putString("flutter.q_accuracy", String.valueOf(loc.getAccuracy()))
                .putString("flutter.q_address", address)
                .putLong("flutter.time", System.currentTimeMillis())
                .apply();

        if (result != null && result.contains("true")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("time"))
                    editor.putLong("flutter.q_time", (Long) json.get("time"));
                if (json.has("sTime"))
                    editor.putLong("flutter.q_serviceTime", (Long) json.get("sTime"));
                editor.apply();
            } catch (Exception e) {
                MainActivity.print("LocationService: saveUpdateTime parse error: " + e.getMessage());
            }
        }
    }

    /**
     * Sends an update-map message with the device JSON to every stored map token; the service
     * stops whether or not any token was present.
     */
    private void sendUpdateMapNotification(JSONObject request) {
        if (checkStopService()) {
            JSONArray tokenArr = getMapFcmTokens();
            MainActivity.print("sendUpdateMapNotification : " + tokenArr.length());
            if (tokenArr.length() > 0) {
                new FCMRequest(tokenArr, null, userId, serialNo, "update map", request, "a").start();
            }
        }
        stopSelf();
    }

    /**
     * The network call runs on the shared executor, and a response containing true then wipes
     * local state through stopAll.
     */
    private void signOut(String userId, String serialNo) {
        Fcm fcm = new Fcm();
        fcm.setUserId(userId);
        fcm.setSerialNo(serialNo);

        MainActivity.getExecutor().execute(() -> signOutRequest(fcm));
    }

    private void updateDeviceAvailable(String userId, String serialNo) {
        Devices devices = new Devices();
        devices.setUserId(userId);
        devices.setSerialNo(serialNo);

        MainActivity.getExecutor().execute(() -> deviceAvailableRequest(devices));
    }

    void signOutRequest(Fcm fcm) {
        try {
            String response = MainActivity.callApiRequest("deleteGcmToken", fcm.toJson().toString());
            if (response != null && response.contains("true")) {
                stopAll();
            }
        } catch (Exception e) {
            MainActivity.print("LocationService: signOut failed: " + e.getMessage());
        }
    }

    void deviceAvailableRequest(Devices devices) {
        try {
            String response = MainActivity.callApiRequest("updateDeviceAvailable", devices.toJson().toString());
            if (response != null && response.contains("true")) {
                stopAll();
            }
        } catch (Exception e) {
            MainActivity.print("LocationService: updateDeviceAvailable failed: " + e.getMessage());
        }
    }

    /**
     * Clears all shared preferences except the serial, which is kept under flutter.appSetId,
     * empties the in-memory user id and stops the persistent notification service.
     */
    private void stopAll() {
        this.userId = "";
        editor.clear().putString("flutter.appSetId", serialNo).apply();
        try {
            Intent serviceIntent = new Intent(getApplicationContext(), PersistentNotificationService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            MainActivity.print("LocationService: stopAll - failed to stop PersistentNotificationService: " + e.getMessage());
        }
    }

    /**
     * Builds a device record without coordinates and posts it on the executor, passing
     * flutter.newToken to toJson.
     */
    private void updateExtraDetails(String userId, String serialNo, boolean gps, boolean locationPermission, String battery) {
        Devices devices = new Devices();
        devices.setUserId(userId);
        devices.setSerialNo(serialNo);
        devices.setDeviceAvailable();
        devices.setAppVersion();
        devices.setGps(gps);
        devices.setLocationPermission(locationPermission);
        devices.setBattery(battery);

        boolean sendTokensToServer = prefs.getBoolean("flutter.newToken", false);
        JSONObject request = devices.toJson(sendTokensToServer);
        String reqStr = request.toString();

        MainActivity.print("LocationService updateExtraDetails request: " + reqStr);
        MainActivity.getExecutor().execute(() -> extraDetailsRequest(reqStr, devices));
    }

    /**
     * Runs on the caller's thread and blocks through the retries. On success the fix is saved
     * before checkResult, so the freshness time moves forward even if checkResult stops early. If
     * every retry fails, the fix is cached for a later run and the service stops.
     */
    private void updateLocationDetails(String userId, String serialNo, Location loc, String address, boolean gps, boolean locationPermission, String battery) {
        Devices devices = new Devices();
        devices.setUserId(userId);
        devices.setSerialNo(serialNo);
        devices.setDeviceAvailable();
        devices.setAppVersion();
        devices.setLat(loc.getLatitude());
        devices.setLng(loc.getLongitude());
        devices.setAccuracy(loc.getAccuracy());
        devices.setLocation(address);
        devices.setGps(gps);
        devices.setLocationPermission(locationPermission);
        devices.setBattery(battery);

        boolean sendTokensToServer = prefs.getBoolean("flutter.newToken", false);
        JSONObject request = devices.toJson(sendTokensToServer);
        String reqStr = request.toString();

        MainActivity.print("LocationService updateLocationDetails request: " + reqStr);

        String result = callApiWithRetry("updateLocationDetails", reqStr);
        MainActivity.print("LocationService updateLocationDetails response: " + result);

        if (result != null) {
            setInPrefs(loc, address, result);
            checkResult(result, devices.toJson());
        } else {
            MainActivity.print("LocationService: Failed to update location after retries");
            cacheFailedLocation(loc, address);
            stopSelf(uploadStartId);
        }
    }

    /**
     * Executor task for the normal reuse path: resends the cached fix, falls back to extra details
     * when there is none, and stops the service either way.
     */
    private void updateFromCacheOrDetails() {
        try {
            boolean cacheSuccess = updateLocationFromCache();
            if (!cacheSuccess) {
                MainActivity.print("LocationService: updateLocationFromCache failed, updating extra details");
                updateExtraDetails();
            }
        } catch (Exception e) {
            MainActivity.print("LocationService: Exception in updateLocationFromCache: " + e.getMessage());
        }
        stopSelf(uploadStartId);
    }

    /**
     * Supplies the "Unknown" address when geocoding throws before a listener could be registered.
     */
    static void notifyAddress(ListenerInterface li, Location loc) {
        if (li != null) {
            li.getAddress(loc, "Unknown");
        }
    }

    /**
     * Executor task in which the retries block. A null result after all attempts stops the service
     * without updating any state.
     */
    void extraDetailsRequest(String reqStr, Devices devices) {
        try {
            String result = callApiWithRetry("updateExtraDetails", reqStr);
            MainActivity.print("LocationService updateExtraDetails response: " + result);

            if (result != null) {
                checkResult(result, devices.toJson());
            } else {
                MainActivity.print("LocationService: Failed to update extra details after retries");
                stopSelf(uploadStartId);
            }
        } catch (Exception e) {
            MainActivity.print("LocationService: Executor task failed: " + e.getMessage());
        }
    }

    /**
     * Uses only the first result and its most specific non-null field, in the order sub-locality,
     * locality, sub-admin area, admin area, country; no result, or all fields null, gives
     * "Unknown".
     */
    private static String extractAddress(java.util.List<Address> addresses) {
        String address = "";
        if (addresses != null && addresses.size() > 0) {
            if (addresses.get(0).getSubLocality() != null) {
                address += addresses.get(0).getSubLocality();
            } else if (addresses.get(0).getLocality() != null) {
                address += addresses.get(0).getLocality();
            } else if (addresses.get(0).getSubAdminArea() != null) {
                address += addresses.get(0).getSubAdminArea();
            } else if (addresses.get(0).getAdminArea() != null) {
                address += addresses.get(0).getAdminArea();
            } else if (addresses.get(0).getCountryName() != null) {
                address += addresses.get(0).getCountryName();
            }
        }
        if (address.isEmpty()) address = "Unknown";
        return address;
    }

    /**
     * Reverse-geocodes a single result and calls li.getAddress on an executor thread, passing
     * "Unknown" on any failure. From API 33 the platform's listener-based call is used; on earlier
     * versions the blocking call runs on the executor.
     */
    private static void getAddress(final double latitude, final double longitude, final Location loc, final ListenerInterface li) {
        Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());

        if (Build.VERSION.SDK_INT >= 33) {

            try {
                Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {

                    @Override
                    public void onGeocode(java.util.List<Address> addresses) {
                        String address = extractAddress(addresses);
                        // Hands off to the executor so that the blocking upload in
                        // getAddress(Location, String) does not run on the geocoder's callback
                        // thread.
                        MainActivity.getExecutor().execute(() -> {
                            if (li != null) {
                                li.getAddress(loc, address);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        MainActivity.print("Geocoder error (API 33+): " + errorMessage);
                        MainActivity.getExecutor().execute(() -> {
                            if (li != null) {
                                li.getAddress(loc, "Unknown");
                            }
                        });
                    }
                };

                geocoder.getFromLocation(latitude, longitude, 1, listener);
            } catch (Exception e) {
                MainActivity.print("Geocoder exception (API 33+): " + e.getMessage());
                MainActivity.getExecutor().execute(() -> notifyAddress(li, loc));
            }
        } else {
            MainActivity.getExecutor().execute(() -> reverseGeocode(geocoder, latitude, longitude, li, loc));
        }
    }

    /**
     * The blocking reverse geocode; li hears the address, or "Unknown" on any failure.
     */
    static void reverseGeocode(Geocoder geocoder, double latitude, double longitude, ListenerInterface li, Location loc) {
        String address = "";
        try {
            address = extractAddress(geocoder.getFromLocation(latitude, longitude, 1));
        } catch (Exception e) {
            MainActivity.print("Geocoder exception: " + e.getMessage());
            address = "Unknown";
        } finally {
            if (li != null) {
                li.getAddress(loc, address);
            }
        }
    }

}
