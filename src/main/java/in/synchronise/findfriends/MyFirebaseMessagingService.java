/*
 * Receives push messages and token changes and turns them into server registration, notifications,
 * Flutter events and background location work. Data messages whose notification field is Hide are
 * routed by their message field. Events go to Flutter through MainActivity's listener when it is
 * set. Update map events that can't be delivered are cached in SharedPreferences as a bounded,
 * deduplicated JSON array, and location requests enqueue a single unique LocationWorker. Token
 * registration retries with delays and, on giving up, stores the token as pending so
 * retryPendingFcmToken can resend it later.
 */
package in.synchronise.findfriends;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.EventChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Number of putGcmToken calls per registration run; FCM_RETRY_DELAYS_MS is indexed by attempt
     * number, so it must hold at least FCM_MAX_RETRIES - 1 entries.
     */
    private static final int FCM_MAX_RETRIES = 3;
    private static final long[] FCM_RETRY_DELAYS_MS = {2000, 5000, 15000}; // 2s, 5s, 15s

    /**
     * Runs the whole blocking retry sequence on the caller's thread; doPutGcmToken sleeps between
     * attempts and can block for several seconds, so keep it off the main thread.
     */
    public static void runPutGcmToken(Fcm fcm, String token)
    {
        doPutGcmToken(fcm, token);
    }

    /**
     * Sends the serialized Fcm to the putGcmToken API until a response counts as success or the
     * attempts run out. On success it records the registered flag and time; on final failure it
     * stores the token under the pending keys. The JSON is built once and reused by every attempt.
     */
    private static void doPutGcmToken(Fcm fcm, String token)
    {
        String json = fcm.toJson().toString();
        boolean success = false;
        int attempt = 0;

        // Retry with increasing delays
        while (attempt < FCM_MAX_RETRIES && !success) {
            try
            {
                // Any exception from the call is caught below and counted as a failed attempt, so
                // the loop continues with the next one.
                String response = MainActivity.callApiRequest("putGcmToken", json);

                // Check if response indicates success; a body with "success":false is a failure
                if (response != null && (response.contains("true") || response.contains("\"success\""))
                        && !response.matches("(?s).*\"success\"\\s*:\\s*false.*")) {
                    success = true;
                    MainActivity.print("FCM token registered successfully on attempt " + (attempt + 1));

                    // Mark token as registered successfully
                    App.getSharedPreferences().edit()
                            .putBoolean("flutter.fcm_token_registered", true)
                            .putLong("flutter.fcm_token_registered_time", System.currentTimeMillis())
                            .apply();
                } else {
                    MainActivity.print("FCM token registration attempt " + (attempt + 1) + " failed: " + response);
                }
            }
            catch (Exception e)
            {
                MainActivity.print("FCM token registration exception on attempt " + (attempt + 1) + ": " + e.getMessage());
            }

            // No sleep follows the last attempt. Trace with three attempts: attempt 0 fails and
            // waits 2000 ms, attempt 1 fails and waits 5000 ms, attempt 2 fails and the loop ends,
            // about 7 s of waiting in total.
            if (!success && attempt < FCM_MAX_RETRIES - 1) {
                // Wait before retry
                try {
                    Thread.sleep(FCM_RETRY_DELAYS_MS[attempt]);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and abandons the remaining
                    // attempts; success is still false, so the token is then stored as pending.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            attempt++;
        }

        // Reached after all attempts fail or after an interrupt; the flag and token written here
        // are what retryPendingFcmToken reads back.
        if (!success) {
            MainActivity.print("Failed to register FCM token after " + FCM_MAX_RETRIES + " attempts");
            // Mark the token as pending so it can be retried later
            App.getSharedPreferences().edit()
                    .putBoolean("flutter.fcm_token_pending", true)
                    .putString("flutter.pending_fcm_token", token)
                    .apply();
        }
    }
    /**
     * Posts a notification whose tap opens url with ACTION_VIEW in whatever app handles it. Any
     * exception while building or posting is caught and printed, so a failure posts nothing and
     * never reaches the caller.
     */
    public static void linkNotification(String title, String message, String url)
    {
        try
        {
            // Check Android 13+ notification permission before posting
            if (!canPostNotifications()) {
                MainActivity.print("Cannot post notification - POST_NOTIFICATIONS permission not granted");
                return;
            }

            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from API 26. Re-creating a channel with an existing id doesn't
            // reset its importance, so the settings from the first creation, or the user's
            // changes, persist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
            {
                NotificationChannel channel = new NotificationChannel("find_friends_general","GeneralChannel", NotificationManager.IMPORTANCE_HIGH);
                // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), "find_friends_general");
            builder.setSmallIcon(R.drawable.app_logo);
            builder.setColor(App.getContext().getResources().getColor(R.color.colorPrimaryDark, App.getContext().getTheme()));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NO_HISTORY keeps the opened activity out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            int id = (int) System.currentTimeMillis(); // Unique ID to prevent notification overwrites

            // The notification's id as request code gives each notification its own
            // PendingIntents, so a later one does not replace this one's extras. FLAG_IMMUTABLE is
            // required for PendingIntents on API 31 and above.
            builder.setContentIntent(PendingIntent.getActivity(App.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // BigTextStyle lets long messages expand beyond the single collapsed line set by
            // setContentText.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            builder.setContentTitle(title);
            style.setBigContentTitle(title);
            builder.setContentText(message);
            style.bigText(message);
            builder.setStyle(style);
            // PRIORITY_HIGH takes effect below API 26, where channel importance is not used.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setAutoCancel(true);

            // The id is the current time cast to int, keeping its low 32 bits, so successive
            // notifications get different ids and don't replace each other; the value may be
            // negative.
            notificationManager.notify(id, builder.build());                 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the registration payload from the user id, appSetId and token and hands it, with the
     * token, to a TaskRunnable on MainActivity's shared executor, so the caller returns at once.
     * appSetId is not checked here and may be null when called from onNewToken.
     */
    public static void putGcmToken(String userId, String appSetId, String gcmToken)
    {
        Fcm fcm = new Fcm();

        fcm.setUserId(userId);
        fcm.setSerialNo(appSetId);
        fcm.setToken(gcmToken);
        fcm.setPlatform();

        TaskRunnable taskRunnable = new TaskRunnable(fcm, gcmToken);

        MainActivity.getExecutor().execute(taskRunnable);
    }

    /**
     * Re-sends a token that an earlier registration left pending. It acts only when the pending
     * flag is set and userId, appSetId and the stored token are all non-empty; otherwise the flag
     * stays set for a later call.
     */
    public static void retryPendingFcmToken()
    {
        // Check if there's a pending FCM token to register
        SharedPreferences sharedPreferences = App.getSharedPreferences();
        if (sharedPreferences.getBoolean("flutter.fcm_token_pending", false)) {
            String userId = sharedPreferences.getString("flutter.userId", null);
            String appSetId = sharedPreferences.getString("flutter.appSetId", null);
            String pendingToken = sharedPreferences.getString("flutter.pending_fcm_token", null);

            if (userId != null && !userId.isEmpty() && appSetId != null && !appSetId.isEmpty()
                    && pendingToken != null && !pendingToken.isEmpty()) {
                MainActivity.print("Retrying pending FCM token registration");
                // The flag is cleared before dispatch, so a second call arriving before the
                // asynchronous registration finishes finds no pending work and doesn't queue the
                // same token again. The token string itself stays stored.
                sharedPreferences.edit().putBoolean("flutter.fcm_token_pending", false).apply();
                putGcmToken(userId, appSetId, pendingToken);
            }
        }
    }

    // In-memory lock for pending updates to prevent race conditions
    private static final Object pendingUpdatesLock = new Object();

    // Maximum pending updates to store (prevent storage overflow)
    private static final int MAX_PENDING_MAP_UPDATES = 100;

    // SharedPreferences key for pending "update map" events when Flutter is not running
    // Uses Flutter's naming convention: prefix "flutter." + camelCase key
    private static final String PENDING_MAP_UPDATES_KEY = "flutter.pendingMapUpdates";

    /**
     * Safely call listenFromFlutter, wrapped in try-catch to handle IllegalStateException
     * when the activity is being destroyed or is in an invalid state.
     */
    private static boolean safeListenFromFlutter(JSONObject data) {
        // Both static fields are copied to locals once, so a concurrent reset of MainActivity's
        // fields between the null check and the call can't cause a NullPointerException here.
        // Returns true only when the event was handed over without throwing; callers use false to
        // decide whether to cache the event or wake the worker.
        EventChannel.EventSink currentListener = MainActivity.listener;
        ListenerInterface currentListenerInterface = MainActivity.listenerInterface;
        if (currentListener != null && currentListenerInterface != null) {
            try {
                currentListenerInterface.listenFromFlutter(data);
                return true;
            } catch (IllegalStateException e) {
                // Activity is being destroyed or is in invalid state
                MainActivity.print("FCM: safeListenFromFlutter failed (activity destroyed): " + e.getMessage());
                return false;
            } catch (Exception e) {
                MainActivity.print("FCM: safeListenFromFlutter exception: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Cache a pending map update passed in from MainActivity.
     * Only events that carry an "event" field are cached.
     */
    public static void cachePendingMapUpdateFromMainActivity(JSONObject data) {
        // Null data and events without an event field are dropped silently, the same filter
        // deliverPendingMapUpdates applies when replaying.
        if (data != null && data.has("event")) {
            cachePendingMapUpdate(data);
        }
    }

    /**
     * Cache a pending event to SharedPreferences for later delivery.
     * This is called when FCM receives an event but Flutter is not running.
     *
     * Deduplicates "update map" events for the same contact - only stores the latest location per user/serialNo.
     * Thread-safe via synchronized lock.
     * Storage bounded to MAX_PENDING_MAP_UPDATES entries to prevent overflow.
     */
    private static void cachePendingMapUpdate(JSONObject data)
    {
        // The whole read-modify-write of the stored JSON array runs under the lock, so two
        // concurrent callers can't both read the same array and lose one another's entry.
        synchronized (pendingUpdatesLock) {
            try {
                SharedPreferences prefs = App.getSharedPreferences();
                // A missing key reads as an empty array. A stored value that isn't valid JSON
                // throws here and is caught below, and the new event is then not cached.
                String existing = prefs.getString(PENDING_MAP_UPDATES_KEY, "[]");
                JSONArray updates = new JSONArray(existing);

                // Missing fields read as empty strings, which turns deduplication off for that
                // event.
                String newUserId = data.optString("userId", "");
                String newSerialNo = data.optString("serialNo", "");
                String eventType = data.optString("event", "");

                // Deduplicate: Remove any older pending updates for the same contact + device
                // Only apply for "update map" events (not Invite, Device MODIFY, etc.)
                if (eventType.equals("update map") && !newUserId.isEmpty() && !newSerialNo.isEmpty()) {
                    // Walks from the end so removing index i doesn't shift entries not yet
                    // visited. Example: with matches at 2 and 5, removing 5 leaves index 2 in
                    // place for its turn. Every earlier match is removed, not just the first.
                    for (int i = updates.length() - 1; i >= 0; i--)
                    {
                        try
                        {
                            // An entry that isn't a JSON object throws, is skipped and stays in
                            // the array.
                            JSONObject existingUpdate = updates.getJSONObject(i);
                            String existingUserId = existingUpdate.optString("userId", "");
                            String existingSerialNo = existingUpdate.optString("serialNo", "");
                            String existingEvent = existingUpdate.optString("event", "");

                            if (existingUserId.equals(newUserId) && existingSerialNo.equals(newSerialNo)
                                    && existingEvent.equals("update map")) {
                                // Found older update for same contact - remove it (we have newer now)
                                updates.remove(i);
                                MainActivity.print("Removed duplicate pending update for " + newUserId);
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }

                // Bound storage: Remove oldest entries if we exceed the limit
                while (updates.length() >= MAX_PENDING_MAP_UPDATES) {
                    // Trims before appending, so the array never exceeds MAX_PENDING_MAP_UPDATES
                    // after put: with 100 stored, one is removed to leave 99, and the new event
                    // makes 100 again. Entries are appended in arrival order, so index 0 is always
                    // the oldest.
                    updates.remove(0); // Remove oldest (first) entry
                    MainActivity.print("Pending updates overflow - removed oldest");
                }

                // Appended last, so replay order matches arrival order.
                updates.put(data);
                prefs.edit().putString(PENDING_MAP_UPDATES_KEY, updates.toString()).apply();
                MainActivity.print("Cached pending map update: " + data.optString("event", "unknown"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deliver pending events that were cached while Flutter was not running.
     * Only delivers if listener is ready to avoid losing events.
     * Handles JSON parsing errors gracefully.
     */
    public static void deliverPendingMapUpdates()
    {
        // Reads and removes the whole cached array first, then replays each entry to the Flutter
        // listener in stored order. If the listener isn't set, the same string is written back
        // unchanged. The lock is held throughout, so an update cached meanwhile is neither removed
        // unseen nor overwritten by the write-back.
        try {
            synchronized (pendingUpdatesLock) {
                SharedPreferences prefs = App.getSharedPreferences();
                String json = prefs.getString(PENDING_MAP_UPDATES_KEY, "[]");
                // Removal happens before parsing, so a string that fails to parse is discarded
                // instead of failing again on every later call.
                prefs.edit().remove(PENDING_MAP_UPDATES_KEY).apply();

                // An empty cache returns here, after the remove, with nothing left stored.
                if (json == null || json.equals("[]")) {
                    return;
                }

                JSONArray arr;
                try {
                    arr = new JSONArray(json);
                } catch (JSONException jsonEx) {
                    MainActivity.print("Failed to parse pending updates JSON, clearing corrupted data");
                    return;
                }

                // Same local snapshot as safeListenFromFlutter; the EventSink is only checked for
                // null, and the listener interface is what gets called.
                EventChannel.EventSink currentListener = MainActivity.listener;
                ListenerInterface currentListenerInterface = MainActivity.listenerInterface;
                if (arr.length() > 0 && currentListener != null && currentListenerInterface != null) {
                    MainActivity.print("Delivering " + arr.length() + " pending map updates");
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            JSONObject data = arr.getJSONObject(i);
                            // Validate required fields before delivering
                            if (data.has("event")) {
                                currentListenerInterface.listenFromFlutter(data);
                            }
                        } catch (JSONException e) {
                            MainActivity.print("Skipping malformed pending update at index " + i);
                        } catch (Exception e) {
                            MainActivity.print("Failed to deliver update at index " + i + ": " + e.getMessage());
                        }
                    }
                } else if (arr.length() > 0) {
                    // Listener not ready - re-cache the updates
                    MainActivity.print("Listener not ready, re-caching " + arr.length() + " updates");
                    // Writes back the exact string read earlier, keeping order and contents for the
                    // next delivery attempt.
                    prefs.edit().putString(PENDING_MAP_UPDATES_KEY, json).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Check if app has permission to post notifications (Android 13+)
    private static boolean canPostNotifications() {
        // The runtime check applies only on API 33 and above; checkSelfPermission reports the
        // current grant, which the user can revoke at any time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true; // Older versions don't need explicit permission
    }

    /**
     * Posts a notification that opens MainActivity with extras chosen from the message text, and
     * adds YES, NO and SETTINGS actions when inviteAccept is set. A null message throws at the
     * first contains check, and the outer catch turns that into a logged stack trace with no
     * notification.
     */
    public static void showNotification(String title, String message, boolean inviteAccept)
    {
        try
        {
            // Check Android 13+ notification permission before posting
            if (!canPostNotifications()) {
                MainActivity.print("Cannot post notification - POST_NOTIFICATIONS permission not granted");
                return;
            }

            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
            {
                NotificationChannel channel = new NotificationChannel("find_friends_general","GeneralChannel", NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), "find_friends_general");

            builder.setSmallIcon(R.drawable.app_logo);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            builder.setColor(App.getContext().getResources().getColor(R.color.colorPrimaryDark, App.getContext().getTheme()));

            // SINGLE_TOP delivers the intent to a MainActivity already on top instead of starting
            // a second copy.
            Intent intent = new Intent(App.getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Branches are tested in order and the first phrase match wins; inviteAccept only adds
            // Settings when none of the three phrases appears. Example: a message containing wants
            // to follow you with inviteAccept true gets Invite and Request, not Settings.
            if (message.contains("wants to follow you"))
            {
                intent.putExtra("Invite", true);
                intent.putExtra("Request", true);
            }
            else if (message.contains("accepted your friend request"))
            {
                intent.putExtra("Invite", true);
                intent.putExtra("Followings", true);
            }
            else if (message.contains("has joined in Find Friends"))
            {
                intent.putExtra("Invite", true);
                intent.putExtra("Contacts", true);
            }
            else if (inviteAccept)
            {
                intent.putExtra("Settings", true);
            }

            int id = (int) System.currentTimeMillis(); // Unique ID to prevent notification overwrites

            // The notification's id as request code gives each notification its own
            // PendingIntents, so a later one does not replace this one's extras.
            builder.setContentIntent(PendingIntent.getActivity(App.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            builder.setContentTitle(title);
            style.setBigContentTitle(title);
            builder.setContentText(message);
            style.bigText(message);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setAutoCancel(true);

            // Each action carries this notification's id as its ID extra. The action strings YES,
            // NO and SETTINGS make the three intents distinct from each other and from the content
            // intent despite the shared request code id.
            if (inviteAccept)
            {
                Intent yesIntent = new Intent(App.getContext(), SettingsService.class);
                yesIntent.setAction("YES");
                yesIntent.putExtra("ID", id);
                PendingIntent yesPendingIntent = PendingIntent.getService(App.getContext(), id, yesIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.app_logo, "YES", yesPendingIntent);

                Intent noIntent = new Intent(App.getContext(), SettingsService.class);
                noIntent.setAction("NO");
                noIntent.putExtra("ID", id);
                PendingIntent noPendingIntent = PendingIntent.getService(App.getContext(), id, noIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.app_logo, "NO", noPendingIntent);

                // SETTINGS opens MainActivity, not SettingsService, and carries the Settings and
                // ID extras.
                Intent settingsIntent = new Intent(App.getContext(), MainActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                settingsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                settingsIntent.setAction("SETTINGS");
                settingsIntent.putExtra("Settings", true);
                settingsIntent.putExtra("ID", id);
                PendingIntent settingsPendingIntent = PendingIntent.getActivity(App.getContext(), id, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.app_logo, "SETTINGS", settingsPendingIntent);
            }

            notificationManager.notify(id, builder.build());                 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }      
    }

    /**
     * Dispatches on the data payload. Hide means silent handling, Link posts a link notification,
     * any other value posts a plain notification, and a message without the notification key is
     * ignored. Every exception is caught, so a bad payload only logs.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) 
    {
        try 
        {                                   
            MainActivity.print("FCM Message " + message.getData().get("notification") + " " + message.getData().get("message"));

            // Check if user data exists
            SharedPreferences sharedPreferences = App.getSharedPreferences();
            String currentUserId = sharedPreferences.getString("flutter.userId", null);
            // A missing or empty userId means no logged-in user; location sharing counts as
            // enabled when the preference was never written.
            boolean userDataExists = (currentUserId != null && !currentUserId.isEmpty());

            // Check if location sharing is enabled
            boolean locationSharingEnabled = sharedPreferences.getBoolean("flutter.locationSharing", true);

            MainActivity.print("FCM: hasUser=" + userDataExists + ", locationSharing=" + locationSharingEnabled);

            String notification = message.getData().get("notification");

            if (notification == null)
            {
                return;
            }

            // Hide payloads post nothing visible; the message value selects the action, and an
            // unrecognised or null message is ignored.
            if (notification.contentEquals("Hide"))
            {
                String mess = message.getData().get("message");

                if (mess != null)
                {
                    if (mess.contentEquals("App Open Service") || mess.contentEquals("request location"))
                    {
                        // Check if the message includes the sender's fcmToken
                        String senderFcmToken = message.getData().get("fcmToken");
                        // fcm_wakeup is the marker used for requests with no real sender token, so
                        // it is never stored as a token.
                        if (senderFcmToken != null && !senderFcmToken.isEmpty() && !senderFcmToken.equals("fcm_wakeup")) {
                            // Add sender's token to the list
                            // This enables bidirectional data sharing
                            synchronized (App.tokenLock) {
                                // Tokens are kept as one comma-separated string, read and extended
                                // under App.tokenLock so concurrent messages don't overwrite each
                                // other's additions. Example: stored a,b plus c gives a,b,c; an
                                // empty list plus c gives just c.
                                String existingTokens = sharedPreferences.getString("flutter.updateMapFcmTokens", "");

                                // The test is on the raw string, so a token already present is not
                                // appended again.
                                if (!existingTokens.contains(senderFcmToken)) {
                                    String newTokens = existingTokens.isEmpty() ? senderFcmToken : existingTokens + "," + senderFcmToken;
                                    sharedPreferences.edit().putString("flutter.updateMapFcmTokens", newTokens).apply();
                                    MainActivity.print("FCM: Added sender token to list (enables bidirectional updates)");
                                }
                            }
                        }

                        // Only schedule work if user data exists and location sharing is enabled
                        if (userDataExists && locationSharingEnabled) {
                            // Schedule LocationWorker to handle location retrieval and FCM reply
                            MainActivity.print("FCM: Received location request - scheduling LocationWorker");
                            try {
                                // Falls back to the fcm_wakeup marker when the sender sent no
                                // token, so LocationWorker always receives an fcmToken value.
                                String fcmToken = (senderFcmToken != null && !senderFcmToken.isEmpty()) ? senderFcmToken : "fcm_wakeup";
                                // Expedited when quota allows; RUN_AS_NON_EXPEDITED_WORK_REQUEST
                                // runs it as ordinary work instead of failing once the expedited
                                // quota is used up.
                                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocationWorker.class)
                                        .setInputData(new Data.Builder()
                                                .putString("fcmToken", fcmToken)
                                                .build())
                                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                        .build();

                                // Unique name with KEEP: if fcm_location_wakeup is already
                                // enqueued or running, this request and its fcmToken input are
                                // dropped, so a burst of requests yields one worker run.
                                WorkManager.getInstance(getApplicationContext())
                                        .enqueueUniqueWork("fcm_location_wakeup", ExistingWorkPolicy.KEEP, workRequest);
                                MainActivity.print("FCM: LocationWorker scheduled successfully");

                                // Also ensure periodic location work is running
                                App.schedulePeriodicLocationWork();
                                App.setupAlarmManagerBackup();
                            } catch (Exception e) {
                                MainActivity.print("FCM: Failed to schedule LocationWorker: " + e.getMessage());
                                e.printStackTrace();
                            }
                        } else {
                            MainActivity.print("FCM: Skipping location request - hasUser=" + userDataExists + ", locationSharing=" + locationSharingEnabled);
                        }
                    }
                    else if (mess.contentEquals("addedContacts") || mess.contentEquals("deletedContacts"))
                    {
                        // Only the event name is forwarded; if no listener is set, the event is
                        // dropped, not cached.
                        JSONObject data = new JSONObject();
                        data.put("event", message.getData().get("message"));
                        safeListenFromFlutter(data);
                    }
                    else if (mess.contentEquals("update map"))
                    {
                        // Store sender's FCM token for bidirectional updates
                        String senderFcmToken = message.getData().get("fcmToken");
                        // Same token merge as the location-request branch, under the same lock.
                        if (senderFcmToken != null && !senderFcmToken.isEmpty() && !senderFcmToken.equals("fcm_wakeup")) {
                            synchronized (App.tokenLock) {
                                String existingTokens = sharedPreferences.getString("flutter.updateMapFcmTokens", "");

                                if (!existingTokens.contains(senderFcmToken)) {
                                    String newTokens = existingTokens.isEmpty() ? senderFcmToken : existingTokens + "," + senderFcmToken;
                                    sharedPreferences.edit().putString("flutter.updateMapFcmTokens", newTokens).apply();
                                    MainActivity.print("FCM: Added sender token from update map (enables bidirectional updates)");
                                }
                            }
                        }

                        // Try to pass data to Flutter - safeListenFromFlutter handles null listener
                        JSONObject data = new JSONObject();
                        // JSONObject.put with a null value removes the key, so a field absent from
                        // the payload is simply missing from the event, and a missing userId or
                        // serialNo turns off deduplication in the cache.
                        data.put("userId", message.getData().get("userId"));
                        data.put("serialNo", message.getData().get("serialNo"));
                        data.put("Item", message.getData().get("Item"));
                        data.put("event", "update map");

                        // Delivered live when possible; the cache and worker below run only when
                        // delivery failed, so a delivered update is never cached as well.
                        boolean listenerAvailable = safeListenFromFlutter(data);

                        // If listener is not available, cache the update for later delivery
                        if (!listenerAvailable) {
                            // Cache for delivery later (deliverPendingMapUpdates)
                            cachePendingMapUpdate(data);

                            // If user is logged in and location sharing is enabled, trigger location update
                            if (userDataExists && locationSharingEnabled) {
                                MainActivity.print("FCM: update map received while Flutter not running - triggering location update");
                                try {
                                    // Unlike the location-request branch, a sender token equal to
                                    // fcm_wakeup is passed through as is.
                                    String fcmToken = senderFcmToken;
                                    // only set placeholder if token is truly unavailable
                                    if (fcmToken == null || fcmToken.isEmpty()) {
                                        fcmToken = "fcm_wakeup";
                                    }
                                    // Same unique-work name and KEEP policy as the location
                                    // request, so it merges with any wakeup already queued.
                                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocationWorker.class)
                                            .setInputData(new Data.Builder()
                                                    .putString("fcmToken", fcmToken)
                                                    .build())
                                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                            .build();
                                    WorkManager.getInstance(getApplicationContext())
                                            .enqueueUniqueWork("fcm_location_wakeup", ExistingWorkPolicy.KEEP, workRequest);
                                    MainActivity.print("FCM: LocationWorker scheduled for update map wakeup");
                                } catch (Exception e) {
                                    MainActivity.print("FCM: Failed to schedule LocationWorker: " + e.getMessage());
                                }
                            }
                        }
                    }
                    else if (mess.contentEquals("friendDevice deleted"))
                    {
                        // Pass to Flutter - safeListenFromFlutter handles null listener gracefully
                        JSONObject data = new JSONObject();
                        // Not cached when no listener is set, so the event is lost if Flutter
                        // isn't running.
                        data.put("event", "friendDevice deleted");
                        safeListenFromFlutter(data);
                    }
                    else if (mess.contentEquals("Delete Device"))
                    {
                        JSONObject data = new JSONObject();
                        // Sent as event Device with a delete field, instead of the userId and
                        // serialNo that the Device MODIFY, REMOVE and INSERT branch sends.
                        data.put("delete", "Delete Device");
                        data.put("event", "Device");

                        boolean listenerAvailable = safeListenFromFlutter(data);

                        // If listener is not available, trigger LocationWorker to handle FCM wakeup
                        if (!listenerAvailable) {
                            try {
                                MainActivity.print("worker 1 - device delete");

                                // Use OneTimeWorkRequest with "fcm_wakeup" marker
                                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocationWorker.class)
                                        .setInputData(new Data.Builder()
                                                .putString("fcmToken", "fcm_wakeup")
                                                .build())
                                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                        .build();

                                WorkManager.getInstance(getApplicationContext())
                                        .enqueueUniqueWork("fcm_location_wakeup", ExistingWorkPolicy.KEEP, workRequest);

                                MainActivity.print("worker 2 - device delete");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (mess.contentEquals("Invite MODIFY") || mess.contentEquals("Invite REMOVE") || mess.contentEquals("Invite INSERT"))
                    {
                        JSONObject data = new JSONObject();
                        // The payload's short keys f, t and d are renamed to from, to and data;
                        // the event keeps the full message value, such as Invite INSERT.
                        data.put("from", message.getData().get("f"));
                        data.put("to", message.getData().get("t"));
                        data.put("data", message.getData().get("d"));
                        data.put("event", message.getData().get("message"));
                        safeListenFromFlutter(data);
                    }
                    else if (mess.contentEquals("Device MODIFY") || mess.contentEquals("Device REMOVE") || mess.contentEquals("Device INSERT"))
                    {
                        JSONObject data = new JSONObject();
                        data.put("userId", message.getData().get("userId"));
                        data.put("serialNo", message.getData().get("serialNo"));
                        // All three Device operations collapse into one Device event; the
                        // operation name is not forwarded.
                        data.put("event", "Device");
                        safeListenFromFlutter(data);
                    }
                    else if (mess.contentEquals("User MODIFY") || mess.contentEquals("User REMOVE") || mess.contentEquals("User INSERT"))
                    {
                        JSONObject data = new JSONObject();
                        data.put("email", message.getData().get("email"));
                        data.put("name", message.getData().get("name"));
                        data.put("profileChanged", message.getData().get("profileChanged"));
                        // All three User operations collapse into event User; profileChanged is
                        // forwarded as the raw string from the payload.
                        data.put("event", "User");

                        boolean listenerAvailable = safeListenFromFlutter(data);

                        // If listener is not available, trigger LocationWorker to handle FCM wakeup
                        if (!listenerAvailable) {
                            try {
                                MainActivity.print("worker 1 - user update");

                                // Use OneTimeWorkRequest with "fcm_wakeup" marker
                                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocationWorker.class)
                                        .setInputData(new Data.Builder()
                                                .putString("fcmToken", "fcm_wakeup")
                                                .build())
                                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                        .build();

                                // Shares the fcm_location_wakeup name, so it is skipped while any
                                // other wakeup is still pending.
                                WorkManager.getInstance(getApplicationContext())
                                        .enqueueUniqueWork("fcm_location_wakeup", ExistingWorkPolicy.KEEP, workRequest);

                                MainActivity.print("worker 2 - user update");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else if (notification.contentEquals("Link"))
            {
                // The title is fixed; message and link come straight from the payload without
                // checks.
                linkNotification("Find Friends Pro", message.getData().get("message"), message.getData().get("link"));
            }
            else
            {
                // Covers every notification value other than Hide and Link; inviteAccept is false,
                // so no action buttons are added.
                showNotification("Find Friends Pro", message.getData().get("message"), false);
            }                              
        }      
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called with a refreshed token. It registers the token at once when a user is logged in and
     * otherwise does nothing, so a token issued before login is not stored here.
     */
    @Override
    public void onNewToken(@NonNull String gcmToken) 
    {
        try 
        {
            // Only a masked form of the token is logged.
            MainActivity.print(" onNewToken " + MainActivity.maskSensitive(gcmToken));

            // Register FCM token if user has logged in (has userId)
            SharedPreferences sharedPreferences = App.getSharedPreferences();
            String userId = sharedPreferences.getString("flutter.userId", null);
            String appSetId = sharedPreferences.getString("flutter.appSetId", null);

            // Only register if user has logged in (has userId)
            if (userId != null && !userId.isEmpty())
            {
                putGcmToken(userId, appSetId, gcmToken);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
