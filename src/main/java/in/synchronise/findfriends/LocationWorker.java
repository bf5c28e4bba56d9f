/*
 * Runs one background location sync per WorkManager run: it reads the requesting token from the
 * input data, loads the user and device ids, and asks a FusedLocationListener for a fix. The fix
 * comes back through onReceiveLocation, is reverse-geocoded on the shared executor, and then
 * reaches getAddress, which posts it to the server with retries. If there is no fix, no permission
 * or no GPS, only device status is posted. Every path that ends the run goes through completeWork,
 * which settles mFuture once and re-arms the backup alarm and periodic work. A 60 second
 * main-thread timeout finishes any run that no callback has finished.
 */
package in.synchronise.findfriends;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.flutter.plugin.common.EventChannel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the worker and the callback target: FusedLocationListener reports into
 * onReceiveLocation and onFailedGetLocation, and the static geocoding step reports into getAddress
 * through ListenerInterface.
 */
public class LocationWorker extends ListenableWorker implements FusedLocationListener.LocationListenerInterface, ListenerInterface {
    private static final String TAG = "FFP_LocationWorker";
    static final String prefsPrefix = "flutter.";
    
    /**
     * Set in startWork before any other method reads them, and shared with executor threads. Every
     * write uses apply, so results are saved asynchronously.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private Context mContext;

    /**
     * Filled by initCachedValues at the start of getLocation, so one run reports one consistent
     * snapshot. A null field makes its getter compute a live value instead.
     */
    private String cachedBatteryStatus;
    private Boolean cachedLocationPermission;
    private Boolean cachedIsBatteryPermissionOn;
    private Boolean cachedIsPowerSaveModeOff;
    
    // Guard against double completion
    private final AtomicBoolean workCompleted = new AtomicBoolean(false);
    /**
     * Stays null for an empty token or one of the trigger words "force", "boot", "alarm" and
     * "fcm_wakeup". Otherwise it holds the input token and is passed to Devices.toJson with every
     * request.
     */
    private String requesterFcmToken = null;

    /**
     * Created fresh in startWork and returned to WorkManager; the worker has finished only once
     * this future is set.
     */
    private volatile SettableFuture<ListenableWorker.Result> mFuture;
    /**
     * Written on the worker thread and read later on executor and main-looper threads, hence
     * volatile. quickService is true when startWork got any non-blank token, and enables the 60
     * second throttle in getLocation.
     */
    volatile boolean quickService;
    volatile boolean gps;
    volatile String userId;
    volatile String serialNo;

    // Retry backoff delays: 1s, 5s, 15s
    private static final long[] RETRY_DELAYS_MS = {1000, 5000, 15000};
    /**
     * With the loop in callApiWithRetry, three attempts are made with sleeps of RETRY_DELAYS_MS[0]
     * and [1] between them, so at most 6 seconds of waiting; no sleep follows the last attempt.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Delay used by scheduleWorkTimeout, after which an unfinished run is completed with failure.
     */
    private static final long WORK_TIMEOUT_MS = 60000; // 60 seconds

    /**
     * Created in startWork with this worker as its callback; onStopped asks it to clean up.
     */
    volatile FusedLocationListener locationListener;
    volatile ListenerInterface listenerInterface;

    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }

    private Intent getBatteryStatus() {
        return App.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Uses the cached battery text from initCachedValues when present; otherwise it reads the
     * sticky ACTION_BATTERY_CHANGED intent again.
     */
    private String getCachedBatteryStatus() {
        return cachedBatteryStatus != null ? cachedBatteryStatus : MainActivity.getBatteryStatus(getBatteryStatus());
    }

    private boolean getLocationPermission() {
        return cachedLocationPermission != null ? cachedLocationPermission : computeLocationPermission();
    }

    /**
     * From API 29 on, background location must be granted as well as fine or coarse access.
     * Earlier versions need only fine or coarse access.
     */
    private boolean computeLocationPermission() {
        if (Build.VERSION.SDK_INT >= 29) {
            return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    hasLocationAccess();
        } else {
            return hasLocationAccess();
        }
    }

    /**
     * Either precise or approximate access is enough here.
     */
    private boolean hasLocationAccess() {
        return ContextCompat.checkSelfPermission(
                App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean getIsBatteryPermissionOn() {
        return cachedIsBatteryPermissionOn != null ? cachedIsBatteryPermissionOn : computeIsBatteryPermissionOn();
    }

    /**
     * True when the app is on the system's battery-optimization whitelist.
     */
    private boolean computeIsBatteryPermissionOn() {
        String packageName = App.getContext().getPackageName();
        PowerManager pm = (PowerManager)App.getContext().getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    private boolean getIsPowerSaveModeOff() {
        return cachedIsPowerSaveModeOff != null ? cachedIsPowerSaveModeOff : computeIsPowerSaveModeOff();
    }

    /**
     * Inverted so that true means power saver is off.
     */
    private boolean computeIsPowerSaveModeOff() {
        return !((PowerManager)App.getContext().getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    /**
     * Takes all four readings at once so the values sent by updateLocationDetails or
     * updateExtraDetails match one moment.
     */
    private void initCachedValues() {
        cachedBatteryStatus = MainActivity.getBatteryStatus(App.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        cachedLocationPermission = computeLocationPermission();
        cachedIsBatteryPermissionOn = computeIsBatteryPermissionOn();
        cachedIsPowerSaveModeOff = computeIsPowerSaveModeOff();
    }
    
    private void clearCachedValues() {
        cachedBatteryStatus = null;
        cachedLocationPermission = null;
        cachedIsBatteryPermissionOn = null;
        cachedIsPowerSaveModeOff = null;
    }

    /**
     * A missing userId, or a missing or empty serialNo, stops the run from contacting the server.
     */
    public boolean checkUser() {
        return userId != null && serialNo != null && !serialNo.equals("");
    }

    /**
     * Gate checked before every server call: it needs a signed-in device and a network connection.
     */
    public boolean checkStopService() {
        return checkUser() && isNetworkConnected();
    }

    private boolean isNetworkConnected() {
        return MainActivity.isNetworkConnected(mContext);
    }

    public static String addressFromList(List<Address> addresses) {
        return extractAddress(addresses);
    }

    /**
     * Uses only the first geocoder result and takes its most specific non-null field, from
     * sub-locality through locality, sub-admin area and admin area to country. For example, a null
     * sub-locality with locality "X" gives "X".
     */
    private static String extractAddress(List<Address> addresses) {
        String address = "";
        if (addresses != null && addresses.size() > 0) {
            if (addresses.get(0).getSubLocality() != null)
                address += addresses.get(0).getSubLocality();
            else if (addresses.get(0).getLocality() != null)
                address += addresses.get(0).getLocality();
            else if (addresses.get(0).getSubAdminArea() != null)
                address += addresses.get(0).getSubAdminArea();
            else if (addresses.get(0).getAdminArea() != null)
                address += addresses.get(0).getAdminArea();
            else if (addresses.get(0).getCountryName() != null)
                address += addresses.get(0).getCountryName();
        }
        // A null or empty list, a result with all five fields null, or a chosen field that is an
        // empty string all give "Unknown".
        return address.contentEquals("") ? "Unknown" : address;
    }

    /**
     * Reads the comma-separated token list that checkResult keeps in preferences.
     */
    public static JSONArray getMapFcmTokens() {
        String fcmTokensString = App.getSharedPreferences().getString(prefsPrefix + "updateMapFcmTokens", "");
        // Empty pieces are dropped below, so "a,b," gives ["a","b"] and an empty stored string
        // gives an empty array.
        String[] fcmTokensArray = fcmTokensString.split(",");
        JSONArray tokensArray = new JSONArray();
        for(String token: fcmTokensArray) {
            if(!token.equals("")) tokensArray.put(token);
        }
        return tokensArray;
    }

    private void showNotification() {
    }

    /**
     * Decides whether this run fetches a fix, sends status only, or ends at once. Every branch
     * either completes the work here or hands off to a callback or the executor that completes it
     * later.
     */
    private void getLocation() {
        initCachedValues();
        long locationUpdateTime = prefs.getLong(prefsPrefix + "locationUpdateTime", 15);
        long updateInterval = prefs.getLong(prefsPrefix + "updateInterval", 25);
        // Stored by setInPrefs as the wall-clock time of the last successful location upload; the
        // throttle below measures from it.
        long lastUploadTime = prefs.getLong(prefsPrefix + "time", 5 * 60 * 1000);
        boolean newToken = prefs.getBoolean(prefsPrefix + "newToken", false);
        gps = checkGps();
        long timeSinceLastUpdate = System.currentTimeMillis() - lastUploadTime;
        // Throttle: Skip API call if update sent less than 60 seconds ago
        long MIN_UPDATE_INTERVAL_MS = 60000; // 60 seconds
        
        MainActivity.print("LocationWorker getLocation: quickService=" + quickService + 
            ", newToken=" + newToken + ", gps=" + gps + 
            ", timeSinceLastUpdate=" + timeSinceLastUpdate/1000 + "s" +
            ", requiredInterval=" + (locationUpdateTime - 1) * 60 * 1000/1000 + "s" +
            ", locationPermission=" + getLocationPermission());
        
        // A fetch happens for a new token or a non-quick run, or once 60 seconds have passed since
        // the last upload. For example, a quick run 45 seconds after an upload with newToken false
        // is throttled and completes with success without any request.
        if (checkStopService()) {
            // Always send if new token received, otherwise throttle
            boolean shouldFetchLocation = newToken || 
                (!quickService) || 
                (timeSinceLastUpdate >= MIN_UPDATE_INTERVAL_MS);
            
            MainActivity.print("LocationWorker: shouldFetchLocation=" + shouldFetchLocation);
            
            if (shouldFetchLocation) {
                // Needs a location provider enabled and the permission from
                // computeLocationPermission. The listener's answer arrives later through
                // onReceiveLocation or onFailedGetLocation.
                if (gps && getLocationPermission()) {
                    MainActivity.print("LocationWorker: Calling locationListener.getLocation()");
                    locationListener.getLocation();
                } else {
                    // GPS or permission not available, just send extra details async
                    MainActivity.print("LocationWorker: GPS or permission not available, updating extra details only");
                    // Posts battery, GPS and permission state without coordinates; the executor
                    // task completes the work.
                    updateExtraDetailsAsync();
                }
            } else {
                MainActivity.print("LocationWorker: Throttled, skipping API call (timeSinceLastUpdate=" + timeSinceLastUpdate/1000 + "s)");
                // Counts as success so WorkManager does not treat a throttled run as failed.
                completeWork(true);
            }
        } else {
            // No user or no network: ends at once with success.
            completeWork(true);
        }
    }

    private void checkService() {
        // persistent alert
        long serviceRunTime = prefs.getLong(prefsPrefix + "serviceRunTime", System.currentTimeMillis());
        if (((System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000) >= serviceRunTime)
                && !prefs.getBoolean(prefsPrefix + "wakeUp", true)
                && prefs.getBoolean(prefsPrefix + "locationSharing", true)) {
            editor.putBoolean(prefsPrefix + "showPersistentAlert", true).apply();
            String persAlert = prefs.getString(prefsPrefix + "serviceAlertMessage",
                    "Hi, we noticed that your location is not being shared properly in the background. We recommend you to turn on always-on notification, you can disable it later in the settings."
            );
            persAlert = persAlert.replace("$", "");
            MyFirebaseMessagingService.showNotification("Find Friends Pro", persAlert, true);
        }
        EventChannel.EventSink events = MainActivity.listener;
        ListenerInterface listenerInterface = MainActivity.listenerInterface;
        if (events != null && listenerInterface != null) {
            // persistent alert
            if (prefs.getBoolean(prefsPrefix + "showPersistentAlert", false)) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("event", "ShowPersistentAlert");
                    listenerInterface.listenFromFlutter(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks the sync as running and sets quickService from the token before getLocation. If
     * checkStopService fails here, getLocation is never reached and the run ends at once with
     * success, as getLocation's own check does. Any exception is printed and swallowed; the
     * return value is constant.
     */
    @SuppressLint("ApplySharedPref")
    public int onStartCommand(final String fcmToken) {
        try {
            MainActivity.print("onStartCommand Worker");
            showNotification();
            userId = MainActivity.getCurrentUserId();
            serialNo = MainActivity.getSerialNo();
            if (checkStopService()) {
                boolean locationServices = prefs.getBoolean(prefsPrefix + "locationSharing", true);

                checkService();

                // Records when the sync last started.
                editor.putLong(prefsPrefix + "serviceRunTime", System.currentTimeMillis()).apply();
                
                quickService = false;
                // Any non-blank token makes the run quick, which turns on the throttle in
                // getLocation.
                if (fcmToken != null && !fcmToken.trim().isEmpty()) {
                    quickService = true;
                    // These trigger words come from wakeups, not from a requesting device, so they
                    // are not compared with the stored token list.
                    if (fcmToken.equals("force") || fcmToken.equals("boot") || fcmToken.equals("alarm") || fcmToken.equals("fcm_wakeup")) {
                        MainActivity.print("LocationWorker: Force update triggered by: " + fcmToken);
                    } else {
                        // The stored list is only compared and logged here; new tokens are added
                        // to it in checkResult from the server's reply.
                        String alltokens = prefs.getString(prefsPrefix + "updateMapFcmTokens", "");
                        String[] fcmTokens = alltokens.split(",");
                        MainActivity.print("fcmTokens length: " + fcmTokens.length);
                        Set<String> set = new HashSet<>(Arrays.asList(fcmTokens));
                        if (!set.contains(fcmToken)) {
                            MainActivity.print("LocationWorker: New FCM token detected, will be synced by Flutter: " + fcmToken);
                        }
                        MainActivity.print("tokens count: " + fcmTokens.length);
                    }
                }
                // Runs only after quickService is set, because the throttle decision reads it.
                getLocation();
            } else completeWork(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * True if either the GPS or the network provider is on; a missing service or any exception
     * gives false.
     */
    public static boolean checkGps() {
        try {
            LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) { }
        return false;
    }

    /**
     * Second half of the location path, reached from the static getAddress on an executor thread,
     * so the blocking upload below does not run on the main thread. The network and user check is
     * repeated because the connection may have dropped while the fix and geocoding were pending.
     */
    @Override
    public void getAddress(Location location, String address) {
        MainActivity.print("LocationWorker getAddress: loc=" + location.toString() + ", address=" + address);
        if (checkStopService()) {
            MainActivity.print("LocationWorker: Calling updateLocationDetails");
            updateLocationDetails(
                    userId, serialNo, location, address, gps, getLocationPermission(), getCachedBatteryStatus()
            );
        } else {
            MainActivity.print("LocationWorker: checkStopService() failed, skipping updateLocationDetails");
        }
        // Completes even when the upload was skipped or failed after retries; a failed upload has
        // already been cached by cacheFailedLocation.
        completeWork(true);
    }

    /**
     * The listener found no fix, so only status is sent, and that path completes the work.
     */
    @Override
    public void onFailedGetLocation() {
        // If failed location -> update extra async
        updateExtraDetailsAsync();
    }

    /**
     * Hands the fix to geocoding with this worker's listenerInterface, so the result comes back to
     * getAddress.
     */
    @Override
    public void onReceiveLocation(Location loc) {
        MainActivity.print("LocationWorker onReceiveLocation: " + loc.toString());
        getAddress(loc.getLatitude(), loc.getLongitude(), loc, listenerInterface);
    }

    @Override
    public void listenFromFlutter(JSONObject json) {
    }

    /**
     * Builds a low-importance notification, creating its channel first on API 26 and later. An
     * empty title or description is left out of both the normal and the expanded view.
     */
    static Notification getNotification(Context context, String id, String title, String description) {
        String channelId = "find_friends_" + id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not make a duplicate, so calling this on
            // every run is allowed.
            NotificationChannel channel = new NotificationChannel(channelId, id, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        if(!title.equals("")) {
            builder.setContentTitle(title);
            bigTextStyle.setBigContentTitle(title);
        }
        if(!description.equals("")) {
            builder.setContentText(description);
            bigTextStyle.bigText(description);
        }
        builder.setStyle(bigTextStyle);
        builder.setColor(App.getContext().getResources().getColor(R.color.colorAccent, context.getTheme()));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        return builder.build();
    }

    /**
     * Called by WorkManager when the work runs as a foreground service; the location service type
     * is required for location access from the foreground on newer Android versions.
     */
    @NonNull
    public ForegroundInfo getForegroundInfo() {
        MainActivity.print("worker receiver ForegroundInfo ran: ");
        return new ForegroundInfo(42, getNotification(mContext, "Default", "Find Friends Pro", "Syncing location"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /**
     * Keeps a one-shot AlarmManager backup that fires Receiver 24 hours after the last completed
     * run. Failures are only logged.
     */
    private void rescheduleAlarmBackup() {
        try {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent intent = new Intent(mContext, Receiver.class);
                intent.setAction("in.synchronise.findfriends.ALARM_TRIGGER");
                
                // The same request code and intent action give a matching PendingIntent, so the
                // cancel below hits the alarm set by the previous run, and FLAG_UPDATE_CURRENT
                // reuses it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    mContext, 
                    12345, 
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                
                // Cancelling first means each completion pushes the backup 24 hours ahead rather
                // than adding another alarm.
                alarmManager.cancel(pendingIntent);
                long intervalMs = 24 * 60 * 60 * 1000; // 24 hours
                // Uses elapsed real time so clock changes do not shift it; the WAKEUP type and
                // setAndAllowWhileIdle let it fire in Doze.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + intervalMs,
                    pendingIntent
                );
                
                MainActivity.print("LocationWorker: AlarmManager backup rescheduled");
            }
        } catch (Exception e) {
            MainActivity.print("LocationWorker: Failed to reschedule alarm: " + e.getMessage());
        }
    }
    
    /**
     * Asks App to schedule the periodic location work on every completion; errors are only logged
     * so completion still finishes.
     */
    private void ensurePeriodicWorkScheduled() {
        try {
            // Always ensure periodic work is scheduled
            App.schedulePeriodicLocationWork();
        } catch (Exception e) {
            MainActivity.print("LocationWorker: Failed to ensure periodic work: " + e.getMessage());
        }
    }

    /**
     * Single exit for the callback, throttle and timeout paths. The compare-and-set lets only the
     * first caller re-arm the alarm and periodic work and set the result. Later callers, such as a
     * late callback after the timeout, only log.
     */
    private void completeWork(boolean success) {
        // Guard against double completion
        if (!workCompleted.compareAndSet(false, true)) {
            MainActivity.print("LocationWorker: completeWork already called, skipping");
            return;
        }

        rescheduleAlarmBackup();
        ensurePeriodicWorkScheduled();

        // The isDone check covers the case where startWork already set the future directly.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.set(success ? Result.success() : Result.failure());
        }
    }

    /**
     * Called by WorkManager on cancellation or when the run exceeds its limits; releases the
     * listener's location request. mFuture is left as is.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        if (locationListener != null) {
            locationListener.cleanup();
        }
        MainActivity.print("LocationWorker stopped - cleanup completed");
    }

    /**
     * Returns at once with mFuture; the real result comes later from completeWork or the timeout.
     * Each failure exit here sets the future directly without completeWork, so those exits do not
     * re-arm the alarm or periodic work.
     */
    @Override
    @NonNull
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Log.e(TAG, "startWork() BEGIN - this MUST appear in logs");
        MainActivity.print("LocationWorker: startWork() BEGIN");
        // Must exist before anything else, because every exit path, including the catch, sets it.
        mFuture = SettableFuture.create();
        
        try {
            Data inputData = getInputData();
            String fcmToken = inputData.getString("fcmToken");
            Log.e(TAG, "fcmToken=" + fcmToken);
            MainActivity.print("LocationWorker: fcmToken=" + fcmToken);
            
            // A missing input key fails the run. An empty string passes and runs as a non-quick
            // sync.
            if (fcmToken == null) {
                Log.e(TAG, "fcmToken is null, returning failure");
                MainActivity.print("LocationWorker: fcmToken is null, returning failure");
                mFuture.set(Result.failure());
                return mFuture;
            }

            // Only a real device token is kept as the requester; the trigger words are wakeup
            // reasons.
            if (!fcmToken.isEmpty() && !fcmToken.equals("force") && 
                !fcmToken.equals("boot") && !fcmToken.equals("alarm") && !fcmToken.equals("fcm_wakeup")) {
                requesterFcmToken = fcmToken;
                Log.e(TAG, "CASCADE FIX: Set requesterFcmToken=" + requesterFcmToken);
                MainActivity.print("LocationWorker: Set requesterFcmToken for targeted response");
            }

            Log.e(TAG, "calling showNotification");
            MainActivity.print("LocationWorker: calling showNotification");
            showNotification();
            
            Log.e(TAG, "getting prefs");
            MainActivity.print("LocationWorker: getting prefs");
            // prefs and editor must be set before onStartCommand and the callbacks, which all read
            // or write through them.
            prefs = App.getSharedPreferences();
            editor = prefs.edit();
            
            Log.e(TAG, "getting userId/serialNo");
            MainActivity.print("LocationWorker: getting userId/serialNo");
            userId = MainActivity.getCurrentUserId();
            serialNo = MainActivity.getSerialNo();
            Log.e(TAG, "userId=" + userId + ", serialNo=" + serialNo);
            MainActivity.print("LocationWorker: userId=" + userId + ", serialNo=" + serialNo);
            
            // Without a user id there is nothing to report. Unlike checkUser, this also rejects an
            // empty string.
            if (userId == null || userId.isEmpty()) {
                Log.e(TAG, "userId is null/empty - cannot proceed, completing with failure");
                MainActivity.print("LocationWorker: userId is null/empty - cannot proceed");
                mFuture.set(Result.failure());
                return mFuture;
            }
            
            Log.e(TAG, "creating FusedLocationListener");
            MainActivity.print("LocationWorker: creating FusedLocationListener");
            // Created only after the ids are loaded, because its callbacks lead to uploads that
            // use them.
            locationListener = new FusedLocationListener(mContext, this, "LocationWorker");
            listenerInterface = this;
            quickService = false;
            
            Log.e(TAG, "Location Worker Created " + userId + " " + serialNo);
            MainActivity.print("Location Worker Created " + userId + " " + serialNo);
            
            Log.e(TAG, "scheduling timeout");
            // Started before onStartCommand so that a run whose callbacks never arrive still ends
            // after WORK_TIMEOUT_MS.
            scheduleWorkTimeout();
            
            Log.e(TAG, "calling onStartCommand");
            MainActivity.print("LocationWorker: calling onStartCommand");
            onStartCommand(fcmToken);
        } catch (Exception e) {
            Log.e(TAG, "startWork failed: " + e.getMessage(), e);
            MainActivity.print("LocationWorker: startWork failed: " + e.getMessage());
            // If the timeout was already scheduled, it later sees the future done and does
            // nothing.
            mFuture.set(Result.failure());
        }
        
        return mFuture;
    }
    
    /**
     * Posts to the main looper, so it fires even when the worker's own thread is idle.
     */
    private void scheduleWorkTimeout() {
        Log.e(TAG, "scheduleWorkTimeout() called - timeout in " + WORK_TIMEOUT_MS + "ms");
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::runScheduleWorkTimeout, WORK_TIMEOUT_MS);
    }

    void runScheduleWorkTimeout() {
        Log.e(TAG, "TIMEOUT HANDLER FIRED - workCompleted=" + workCompleted.get() + ", mFuture=" + mFuture + ", isDone=" + (mFuture != null ? mFuture.isDone() : "null"));
        // Skips runs already completed through completeWork or set directly by startWork.
        // completeWork's own guard also covers a callback that arrives at the same time.
        if (!workCompleted.get() && mFuture != null && !mFuture.isDone()) {
            Log.e(TAG, "Work timeout reached (" + WORK_TIMEOUT_MS + "ms), completing with failure");
            MainActivity.print("LocationWorker: Work timeout reached (" + WORK_TIMEOUT_MS + "ms), completing with failure");
            completeWork(false);
        }
    }

    private void sendUpdateMapNotification(JSONObject location) {
        if(checkStopService()) {
            JSONArray mapFcmTokens = getMapFcmTokens();
            MainActivity.print("sendUpdateMapNotification : " + mapFcmTokens.length());
            if(mapFcmTokens.length() > 0) {
                FCMRequest fcmRequest = new FCMRequest(
                        mapFcmTokens, null, userId, serialNo,
                        "update map", location, "a"
                );
                fcmRequest.start();
            }
        }
    }

    /**
     * Applies server instructions from a successful reply: stored flags, the merged token list, a
     * sign-out or availability check, and clearing the pending-location flag. Any parsing error is
     * logged, and the remaining steps are skipped.
     */
    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    public void checkResult(@NonNull String result, JSONObject extraDetails) {
        // updateLocationDetails and updateExtraDetails already filtered on this, so it only
        // matters for other callers.
        if (!isSuccessResponse(result)) {
            MainActivity.print("LocationWorker checkResult: Invalid or failed response");
            return;
        }
        
        try {
            JSONObject jsonObject = new JSONObject(result);
            
            if (jsonObject.has("time"))
                extraDetails.put("time", jsonObject.get("time"));
            if (jsonObject.has("sTime"))
                extraDetails.put("serviceTime", jsonObject.get("sTime"));
            if (jsonObject.has("sendFcmFromServer") && !jsonObject.isNull("sendFcmFromServer"))
                editor.putBoolean(prefsPrefix + "sendFcmFromServer", jsonObject.getBoolean("sendFcmFromServer")).apply();
            if (jsonObject.has("sendTokensToServer") && !jsonObject.isNull("sendTokensToServer"))
                editor.putBoolean(prefsPrefix + "sendTokensToServer", jsonObject.getBoolean("sendTokensToServer")).apply();
                
            // Tokens are merged only when the server says newToken is true and sends an fcmTokens
            // array.
            if (jsonObject.has("newToken") && !jsonObject.isNull("newToken") && jsonObject.getBoolean("newToken")) {
                if (jsonObject.has("fcmTokens") && !jsonObject.isNull("fcmTokens")) {
                    JSONArray newFcmTokens = jsonObject.getJSONArray("fcmTokens");
                    
                    // The lock keeps this read-modify-write from losing tokens written by other
                    // code that holds App.tokenLock.
                    synchronized (App.tokenLock) {
                        String alltokens = prefs.getString(prefsPrefix + "updateMapFcmTokens", "");
                        StringBuilder stringBuilder = new StringBuilder(alltokens);
                        // The stored form is each token followed by a comma. For example, "a,"
                        // merged with ["a","b"] gives "a,b,". The set skips duplicates, both
                        // stored ones and repeats within the new array.
                        String[] fcmTokens = alltokens.split(",");
                        Set<String> set = new HashSet<>(Arrays.asList(fcmTokens));
                        
                        for (int i = 0; i < newFcmTokens.length(); i++) {
                            String token = newFcmTokens.getString(i);
                            if (!token.isEmpty() && !set.contains(token)) {
                                stringBuilder.append(token).append(",");
                                set.add(token);
                            }
                        }
                        // Written under the lock so the next reader sees the merged list.
                        editor.putString(prefsPrefix + "updateMapFcmTokens", stringBuilder.toString()).apply();
                    }
                    // Cleared only after a merge, so the flag is still sent with the next request
                    // if no tokens came back.
                    editor.putBoolean(prefsPrefix + "newToken", false).apply();
                }
            }
            
            // A null value asks for an availability check, and false signs the device out; a true
            // value changes nothing.
            if (jsonObject.has("deviceAvailable")) {
                if (jsonObject.isNull("deviceAvailable")) {
                    updateDeviceAvailable(userId, serialNo);
                } else if (!jsonObject.getBoolean("deviceAvailable")) {
                    signOut(userId, serialNo);
                }
            }
            
            // A successful reply means nothing is left waiting from cacheFailedLocation.
            editor.putBoolean(prefsPrefix + "has_pending_location", false).apply();
            MainActivity.print("LocationWorker checkResult: Success");
            
        } catch (Exception e) {
            MainActivity.print("LocationWorker checkResult exception: " + e.getMessage());
        }
    }

    /**
     * Runs the sign-out request on the shared executor so checkResult does not block on it.
     */
    private void signOut(String userId, String serialNo) {
        Fcm fcm = new Fcm();
        fcm.setUserId(userId);
        fcm.setSerialNo(serialNo);
        MainActivity.getExecutor().execute(() ->
                handleSignOut(fcm)
        );
    }

    /**
     * Clears local state only when the reply contains "true"; otherwise nothing changes locally.
     */
    void handleSignOut(Fcm fcm) {
        try {
            String result = MainActivity.callApiRequest(
                    "deleteGcmToken",
                    fcm.toJson().toString()
            );
            if (result != null && result.contains("true")) {
                stopAll();
            }
        } catch (Exception e) {
            MainActivity.print("LocationWorker: signOut failed: " + e.getMessage());
        }
    }

    /**
     * Queues the availability request on the shared executor.
     */
    private void updateDeviceAvailable(String userId, String serialNo) {
        final Devices devices = new Devices();
        devices.setUserId(userId);
        devices.setSerialNo(serialNo);
        MainActivity.getExecutor().execute(() ->
                handleUpdateDeviceAvailable(devices)
        );
    }

    /**
     * A reply containing "true" here also leads to stopAll and clears local state.
     */
    void handleUpdateDeviceAvailable(Devices devices) {
        try {
            String result = MainActivity.callApiRequest(
                    "updateDeviceAvailable",
                    devices.toJson().toString()
            );
            if (result != null && result.contains("true")) {
                stopAll();
            }
        } catch (Exception e) {
            MainActivity.print("LocationWorker: updateDeviceAvailable failed: " + e.getMessage());
        }
    }

    /**
     * Signs the device out locally: it clears every stored preference and keeps only the device
     * serial.
     */
    @SuppressLint("ApplySharedPref")
    private void stopAll() {
        // Copied first because the clear below removes the stored copy, and it is written back
        // afterwards.
        String serialNo = this.serialNo;
        userId = "";
        editor.putString(prefsPrefix + "userId", "").apply();
        // clear removes every key in this preferences file, including tokens and cached locations.
        editor.clear().apply();
        // Applied after the clear, so the serial survives under appSetId.
        editor.putString(prefsPrefix + "appSetId", serialNo).apply();
    }

    /**
     * Moves the blocking request off the calling thread; with no user or network it completes at
     * once instead.
     */
    private void updateExtraDetailsAsync() {
        if(checkStopService()) {
            MainActivity.getExecutor().execute(() ->
                    handleUpdateExtraDetails()
            );
        } else completeWork(true);
    }

    /**
     * Runs on the executor. The finally completes the work whether the request succeeds, fails
     * after retries or throws.
     */
    void handleUpdateExtraDetails() {
        try {
            updateExtraDetails(userId, serialNo, gps, getLocationPermission(), getCachedBatteryStatus());
        } catch (Exception e) {
            MainActivity.print("LocationWorker: updateExtraDetailsAsync failed: " + e.getMessage());
        } finally {
            completeWork(true);
        }
    }

    // Cache location on failed API call
    private static final String ACCURACY_PREF = "q_accuracy";
    
    /**
     * Saves a fix whose upload failed, under the same q_ keys as setInPrefs, and records when it
     * was kept. has_pending_location is cleared again by the next successful checkResult.
     */
    private void cacheFailedLocation(Location loc, String address) {
        editor.putString(prefsPrefix + "q_lat", String.valueOf(loc.getLatitude())).apply();
        editor.putString(prefsPrefix + "q_long", String.valueOf(loc.getLongitude())).apply();
        editor.putString(prefsPrefix + ACCURACY_PREF, String.valueOf(loc.getAccuracy())).apply();
        editor.putString(prefsPrefix + "q_address", address).apply();
        editor.putLong(prefsPrefix + "pending_location_time", System.currentTimeMillis()).apply();
        editor.putBoolean(prefsPrefix + "has_pending_location", true).apply();
    }
    
    private boolean updateLocationFromCache() {
        if (!getLocationPermission()) {
            return false;
        }
        try {
            String latStr = prefs.getString(prefsPrefix + "q_lat", null);
            String lngStr = prefs.getString(prefsPrefix + "q_long", null);
            String accStr = prefs.getString(prefsPrefix + ACCURACY_PREF, null);
            
            if (latStr != null && lngStr != null && accStr != null) {
                double lat = Double.parseDouble(latStr);
                double lng = Double.parseDouble(lngStr);
                float accuracy = Float.parseFloat(accStr);
                
                if (lat != 0 && lng != 0) {
                    Location cachedLoc = new Location("cached");
                    cachedLoc.setLatitude(lat);
                    cachedLoc.setLongitude(lng);
                    cachedLoc.setAccuracy(accuracy);
                    long cachedTime = prefs.getLong(prefsPrefix + "time", 0);
                    if (cachedTime > 0) {
                        cachedLoc.setTime(cachedTime);
                    }
                    String cachedAddress = prefs.getString(prefsPrefix + "q_address", "Unknown");
                    updateLocationDetails(userId, serialNo, cachedLoc, cachedAddress, gps, getLocationPermission(), getCachedBatteryStatus());
                    return true;
                }
            }
        } catch (Exception e) {
            MainActivity.print("LocationWorker: updateLocationFromCache failed: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Returns the first reply that isSuccessResponse accepts, or null after three failed attempts.
     * Runs on an executor thread because it blocks on the network and on Thread.sleep.
     */
    private String callApiWithRetry(String apiName, String json) {
        String result = null;
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                result = MainActivity.callApiRequest(apiName, json);
                // A reply that is rejected is treated like an exception, and the next attempt
                // follows.
                if (isSuccessResponse(result)) {
                    return result;
                } else {
                    // Long replies are shortened to 200 characters in the log.
                    String truncatedResult = result != null && result.length() > 200 ? 
                        result.substring(0, 200) + "..." : result;
                    MainActivity.print("API call attempt " + (i + 1) + " failed for " + apiName + ", response: " + truncatedResult);
                }
            } catch (Exception e) {
                MainActivity.print("API call exception on attempt " + (i + 1) + ": " + e.getMessage());
            }
            
            // No sleep after the last attempt; an interrupt restores the flag and stops retrying
            // at once.
            if (i < MAX_RETRIES - 1) {
                try {
                    Thread.sleep(RETRY_DELAYS_MS[i]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Callers treat the null return as a failed upload.
        MainActivity.print("All " + MAX_RETRIES + " API retry attempts failed for " + apiName + ", last response: " + result);
        return null;
    }
    
    /**
     * Decides success from the server reply. Null or empty fails. For JSON, an explicit "success"
     * field decides on its own; otherwise a "time" or "deviceAvailable" key, or the text "true" in
     * quotes, is enough. For example, {"success":false,"time":1} fails and {"time":1} passes.
     */
    private boolean isSuccessResponse(String result) {
        if (result == null || result.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("success")) {
                return json.getBoolean("success");
            }
            return json.has("time") || json.has("deviceAvailable") || result.contains("\"true\"");
        } catch (Exception e) {
            // Text that is not JSON passes only when it contains "true" and not "false", so "true"
            // passes and "true,false" fails.
            return result.contains("true") && !result.contains("false");
        }
    }

    /**
     * Records the last uploaded fix and the upload time; "time" is the key getLocation's throttle
     * reads.
     */
    private void setInPrefs(Location loc, String address, String result) {
        editor
                .putString(prefsPrefix + "q_lat", String.valueOf(loc.getLatitude()))
                .putString(prefsPrefix + "q_long", String.valueOf(loc.getLongitude()))
                .putString(prefsPrefix + ACCURACY_PREF, String.valueOf(loc.getAccuracy()))
                .putString(prefsPrefix + "q_address", address)
                .putLong(prefsPrefix + "time", System.currentTimeMillis())
                .apply();
        // Server times are copied only from a reply containing "true". A value not boxed as a Long
        // makes the cast throw, and the catch then skips the rest.
        if (result != null && result.contains("true")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("time"))
                    editor.putLong(prefsPrefix + "q_time", (long) jsonObject.get("time"));
                if (jsonObject.has("sTime"))
                    editor.putLong(prefsPrefix + "q_serviceTime", (long) jsonObject.get("sTime"));
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the full device report with coordinates and the snapshot values, posts it with
     * retries, and on success stores it and applies the reply. If every attempt fails, the fix is
     * cached for later instead.
     */
    @SuppressLint("ApplySharedPref")
    private void updateLocationDetails(String userId, String serialNo, Location loc, String address,
                                       boolean gps, boolean gpsPermission, String batteryStatus) {
        final Devices devices = new Devices();
        devices.setUserId(userId);
        devices.setSerialNo(serialNo);
        devices.setDeviceAvailable();
        devices.setAppVersion();
        devices.setLat(loc.getLatitude());
        devices.setLng(loc.getLongitude());
        devices.setAccuracy(loc.getAccuracy());
        devices.setLocationTime(System.currentTimeMillis());
        devices.setLocation(address);
        devices.setGps(gps);
        devices.setLocationPermission(gpsPermission);
        devices.setBattery(batteryStatus);
        devices.setIsBatteryPermissionOn(getIsBatteryPermissionOn());
        devices.setIsPowerSaveModeOff(getIsPowerSaveModeOff());
        // Both the pending newToken flag and the requester token go into the request.
        String json = devices.toJson(prefs.getBoolean(prefsPrefix + "newToken", false), requesterFcmToken).toString();
        MainActivity.print("LocationWorker updateLocationDetails request: " + json);
        
        String result = callApiWithRetry("updateLocationDetails", json);
        MainActivity.print("LocationWorker updateLocationDetails response: " + result);
        
        // null means all retries failed; any non-null result has already passed isSuccessResponse.
        if (result != null) {
            setInPrefs(loc, address, result);
            checkResult(result, devices.toJson());
        } else {
            MainActivity.print("LocationWorker: Failed to update location after retries, caching for later");
            // Keeps the fix under the q_ keys with has_pending_location set.
            cacheFailedLocation(loc, address);
        }
    }

    /**
     * Same report as updateLocationDetails but without coordinates or address. A failure after
     * retries is only logged; nothing is cached.
     */
    private void updateExtraDetails(String userId, String serialNo, boolean gps, boolean locationPermission, String batteryStatus) {
        final Devices devices = new Devices();
        devices.setUserId(userId);
        devices.setSerialNo(serialNo);
        devices.setDeviceAvailable();
        devices.setAppVersion();
        devices.setGps(gps);
        devices.setLocationPermission(locationPermission);
        devices.setBattery(batteryStatus);
        devices.setIsBatteryPermissionOn(getIsBatteryPermissionOn());
        devices.setIsPowerSaveModeOff(getIsPowerSaveModeOff());
        String json = devices.toJson(prefs.getBoolean(prefsPrefix + "newToken", false), requesterFcmToken).toString();
        MainActivity.print("LocationWorker updateExtraDetails request: " + json);

        String result = callApiWithRetry("updateExtraDetails", json);
        MainActivity.print("LocationWorker updateExtraDetails response: " + result);
        
        if (result != null) {
            checkResult(result, devices.toJson());
        } else {
            MainActivity.print("LocationWorker: Failed to update extra details after retries");
        }
    }

    /**
     * Reverse-geocodes on the shared executor and always calls listenerInterface.getAddress from
     * the finally block. Any error or timeout gives the address "Unknown".
     */
    private static void getAddress(double lat, double lng, Location loc, ListenerInterface listenerInterface) {
        MainActivity.getExecutor().execute(() -> {
            String address = "";
            try {
                Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());
                
                // API 33 and later use the listener-based Geocoder call, and this thread waits for
                // it. Older versions use the blocking call directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Use async version for Android 13+
                    final String[] resultAddress = {"Unknown"};
                    // The flag is checked under the lock, so a callback that finishes before the
                    // wait starts is not missed.
                    final boolean[] completed = {false};
                    final Object lock = new Object();
                    
                    geocoder.getFromLocation(lat, lng, 1, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            synchronized (lock) {
                                resultAddress[0] = addressFromList(addresses);
                                completed[0] = true;
                                lock.notifyAll();
                            }
                        }
                        @Override
                        public void onError(String errorMessage) {
                            MainActivity.print("Geocoder error (LocationWorker): " + errorMessage);
                            synchronized (lock) {
                                resultAddress[0] = "Unknown";
                                completed[0] = true;
                                lock.notifyAll();
                            }
                        }
                    });
                    
                    // Wait for geocoder callback with timeout
                    synchronized (lock) {
                        // Waits at most 10 seconds. If no callback arrives, resultAddress still
                        // holds its starting "Unknown".
                        if (!completed[0]) {
                            lock.wait(10000); // 10 second timeout
                        }
                    }
                    address = resultAddress[0];
                } else {
                    // Use sync version for Android < 13
                    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                    address = extractAddress(addresses);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                MainActivity.print("Geocoder interrupted: " + e.getMessage());
                address = "Unknown";
            } catch (Exception e) {
                MainActivity.print("Geocoder exception: " + e.getMessage());
                address = "Unknown";
            } finally {
                // A null listener drops the result, and in that case nothing here completes the
                // work.
                if (listenerInterface != null) {
                    listenerInterface.getAddress(loc, address);
                }
            }
        });
    }
}
