/*
 * Uploads one local image file to S3 under a per-user key, then reports it to the backend with an
 * API call, keeping an ongoing notification shown the whole time. onStartCommand reads the path
 * and page from the intent and calls startUploading; when offline, a ten-second timer polls
 * connectivity until checkNeedToUpload can run. A completed transfer leads to startUpdateProfile,
 * which waits for network the same way before updateProfile sends the user id on an executor.
 * Every route ends in uploadSuccess or uploadFailed, which write the preference flag, show a
 * result notification and stop the service. userId, path and page are instance state shared by
 * these steps and by the timer and listener callbacks.
 */
package in.synchronise.findfriends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ImageUploadService extends Service {

    private Timer uploadTimer;
    private Timer updateProfileTimer;
    /**
     * Static and volatile so other classes and threads can see whether an instance is alive; set
     * true in onCreate and false in onDestroy.
     */
    public static volatile boolean isRunning = false;
    /**
     * Created once in onCreate and reused by uploadSuccess and uploadFailed to record the outcome.
     */
    SharedPreferences.Editor editor;
    String userId;
    String path;
    /**
     * Used only as an analytics label; it starts empty and takes whatever the start intent
     * carried.
     */
    String page;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Called first so the upload notification is up before any other work happens.
        inProcess();
        editor = App.getSharedPreferences().edit();
        userId = MainActivity.getCurrentUserId();
        // A fresh instance has no path, so if no intent supplies one, checkNeedToUpload logs
        // invalid_path and fails.
        path = null;
        page = "";
        MainActivity.print("ImageUploadService Service Created " + userId);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Cancelling both timers ends their polling threads, and clearing the fields lets a later
        // wait create new ones.
        cancelTimer(updateProfileTimer);
        cancelTimer(uploadTimer);
        updateProfileTimer = null;
        uploadTimer = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        inProcess();
        userId = MainActivity.getCurrentUserId();
        // A null intent, as after a sticky restart, or one without "path" leaves path and page
        // unchanged; on a restarted instance path is still null, so that attempt fails.
        if (intent != null && intent.hasExtra("path")) {
            path = intent.getStringExtra("path");
            page = intent.getStringExtra("page");
        }
        // Every start command begins a new attempt, even if one is already running.
        startUploading();
        return START_STICKY;
    }

    private boolean isNetworkConnected() {
        return MainActivity.isNetworkConnected(this);
    }

    /**
     * Any exception from cancel is swallowed so cleanup never interrupts the caller.
     */
    private void cancelTimer(Timer timer) {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Online, the upload starts at once; offline, a timer checks every 10,000 ms from delay 0 and,
     * on the first connected tick, cancels itself and calls checkNeedToUpload on the timer thread.
     */
    public void startUploading() {
        if (isNetworkConnected()) {
            checkNeedToUpload();
            return;
        }
        waitingForInternet();
        cancelTimer(uploadTimer);
        uploadTimer = new Timer();
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MainActivity.print("check startUploading");
                if (isNetworkConnected()) {
                    cancelTimer(uploadTimer);
                    uploadTimer = null;
                    checkNeedToUpload();
                }
            }
        }, 0, 10000);
    }

    public void checkNeedToUpload() {
        // Both a user id and a path are required; when both are missing, the logged reason is
        // invalid_path because path is tested first.
        if (checkUser() && path != null) uploadImage(path);
        else {
            App.analyticsLog("app_action", page, "image_upload", "failure",
                    path == null ? "invalid_path" : "invalid_user", "0");
            uploadFailed();
        }

    }

    public boolean checkUser() {
        return userId != null;
    }

    public void uploadImage(String path) {
        try {
            MainActivity.print("s3 " + userId + " " + path);
            // The key is fixed per user, so each upload overwrites that user's previous
            // profile.png.
            String objectPath = "Find Friends/" + userId + "/profile.png";
            // Initialises the SDK's network-loss handler, which TransferUtility relies on to pause
            // a transfer and report WAITING_FOR_NETWORK when connectivity drops.
            TransferNetworkLossHandler.getInstance(App.getContext());

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            // Both timeouts are 300000 ms, that is five minutes.
            clientConfiguration.setConnectionTimeout(300000);
            clientConfiguration.setSocketTimeout(300000);
            AmazonS3Client amazonS3Client = new AmazonS3Client(
                    App.getCredentialsProvider(), Region.getRegion("us-west-2"), clientConfiguration);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .s3Client(amazonS3Client)
                            .context(getApplicationContext())
                            .build();

            TransferObserver uploadObserver =
                    transferUtility.upload(
                            "findfriends",
                            objectPath,
                            new File(path), CannedAccessControlList.Private);

            // Attach a listener to the observer to get state update and progress notifications
            uploadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    MainActivity.print(state.toString());
                    // COMPLETED moves on to the profile update. WAITING_FOR_NETWORK re-enters
                    // startUploading, which starts a new transfer of the same path once it sees a
                    // connection. IN_PROGRESS and WAITING only refresh the notification. Any other
                    // state, such as FAILED or CANCELED, logs an s3 failure and stops the service.
                    if (state.equals(TransferState.COMPLETED)) {
                        startUpdateProfile();
                        MainActivity.print("s3 success");
                    } else if (state.equals(TransferState.WAITING_FOR_NETWORK)) {
                        startUploading();
                        MainActivity.print("s3 WAITING_FOR_NETWORK");
                    } else if (state.equals(TransferState.IN_PROGRESS) ||
                            state.equals(TransferState.WAITING)) {
                        inProcess();
                    } else {
                        App.analyticsLog("app_action", page, "image_upload", "failure", "s3", "1");
                        uploadFailed();
                        MainActivity.print("s3 failed");
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // The bytesTotal check avoids dividing by zero; for example, 512 of 2048 bytes
                    // gives 51200 / 2048 = 25.
                    long percentDone = bytesTotal > 0 ? (bytesCurrent * 100) / bytesTotal : 0;
                    // Log percentage transferred
                    MainActivity.print("s3 onProgressChanged " + percentDone + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // Only logs; stopping the service or reporting failure happens only through
                    // onStateChanged.
                    ex.printStackTrace();
                    MainActivity.print("s3 onError");
                }

            });
        } catch (Exception e) {
            // Covers errors from building the client or starting the transfer, logged with reason
            // aws_configuration.
            e.printStackTrace();
            App.analyticsLog("app_action", page, "image_upload", "failure", "aws_configuration", "2");
            uploadFailed();
        }
    }

    /**
     * Uses the same polling pattern as startUploading but with its own timer, so the two waits
     * never cancel each other.
     */
    public void startUpdateProfile() {
        if (isNetworkConnected()) updateProfile();
        else {
            waitingForInternet();
            cancelTimer(updateProfileTimer);
            updateProfileTimer = new Timer();
            updateProfileTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.print("check startUpdateProfile");
                    if (isNetworkConnected()) {
                        cancelTimer(updateProfileTimer);
                        updateProfileTimer = null;
                        updateProfile();
                    }
                }
            }, 0, 10000);
        }
    }

    public void updateProfile() {
        // The API call runs on MainActivity's executor, not on the thread that reached this point.
        MainActivity.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkUser()) {
                        inProcess();
                        JSONObject data = new JSONObject();
                        data.put("userId", userId);
                        String result = MainActivity.callApiRequest("uploadImage", data.toString());
                        MainActivity.print("uploadImage " + result);
                        if (result != null) {
                            JSONObject resultObj = new JSONObject(result);
                            // Success requires the "result" field to be the string "true". A null
                            // response, a missing field, any other value or any exception falls
                            // through to the failure logging below.
                            if (resultObj.has("result") && "true".equals(resultObj.getString("result"))) {
                                MainActivity.print("uploadImage " + resultObj.getString("result"));
                                uploadSuccess();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                App.analyticsLog("app_action", page, "image_upload", "failure", "update_profile_func", "3");
                uploadFailed();
            }
        });
    }

    public void uploadSuccess() {
        App.analyticsLog("app_action", page, "image_upload", "success", "", "");
        // Reset to false on success, while uploadFailed sets it to true, so the flag always
        // reflects the latest outcome.
        editor.putBoolean("flutter.profileUpdateFailed", false).apply();
        MyFirebaseMessagingService.showNotification("Upload Image", "Image uploaded Successfully.", false);
        stopSelf();
    }

    public void uploadFailed() {
        editor.putBoolean("flutter.profileUpdateFailed", true).apply();
        MyFirebaseMessagingService.showNotification("Upload Image", "Image upload failed. Please try again!", false);
        // The event is pushed only when both listener fields are set; otherwise the preference
        // flag and the notification are the only record of the failure.
        if (MainActivity.listener != null && MainActivity.listenerInterface != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("event", "profileUpdateFailed");
                MainActivity.listenerInterface.listenFromFlutter(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // stopSelf without a startId stops the service even if later start commands are still
        // pending.
        stopSelf();
    }

    /**
     * If MainActivity's notification builder throws, a minimal fallback notification is shown
     * instead.
     */
    public void inProcess() {
        try {
            MainActivity.getImageNotification(this);
        } catch (Exception e) {
            MainActivity.print("ImageUploadService: inProcess notification failed: " + e.getMessage());
            e.printStackTrace();
            // Fallback: show a minimal notification so startForeground still gets called
            showFallbackNotification("Uploading image...");
        }
    }

    /**
     * Same fallback pattern as inProcess, with waiting-for-network text.
     */
    public void waitingForInternet() {
        try {
            MainActivity.getNoInternetNotification(this);
        } catch (Exception e) {
            MainActivity.print("ImageUploadService: waitingForInternet notification failed: " + e.getMessage());
            e.printStackTrace();
            // Fallback: show a minimal notification so startForeground still gets called
            showFallbackNotification("Waiting for internet...");
        }
    }

    /**
     * Fallback notification in case the regular notifications fail.
     * It keeps the service in the foreground with a minimal notification.
     */
    private void showFallbackNotification(String text) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A separate channel at minimum importance, created only on API 26 and above where
            // channels are required; creating it again with the same id does not add a duplicate.
            final String CHANNEL_ID = "find_friends_fallback";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Find Friends",
                        NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("Image Upload")
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            Notification notification = mNotifyBuilder.build();
            // Notification id 2 is used each time, so repeated fallbacks replace one another.
            startForeground(2, notification);
        } catch (Exception e) {
            MainActivity.print("ImageUploadService: fallback notification also failed: " + e.getMessage());
            e.printStackTrace();
            // Last resort: stop the service
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }

}
