/*
 * The Application: holds the process-wide context, the Flutter side's shared preferences (every
 * key prefixed flutter.), the lock around the map-token list, and the scheduling shortcuts that the
 * worker and FCM use. WorkManager initialises on demand from the Configuration given here.
 */
package in.synchronise.findfriends;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;

public class App extends Application implements Configuration.Provider {
    public static final Object tokenLock = new Object();

    private static volatile Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The file that Flutter's shared_preferences plugin writes, so Dart and Java read the same
     * values.
     */
    public static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    public static void schedulePeriodicLocationWork() {
        Receiver.ensureWorkScheduled(context);
    }

    public static void setupAlarmManagerBackup() {
        Receiver.setupAlarmManagerBackup(context);
    }

    /**
     * Analytics is a reporting service that can't be had here; the event goes to the app's log.
     */
    public static void analyticsLog(String event, String page, String action, String status, String reason, String code) {
        MainActivity.print("analytics " + event + " page=" + page + " action=" + action + " status=" + status
                + " reason=" + reason + " code=" + code);
    }

    /**
     * Cognito sign-in is not rebuilt: the S3 client signs with a key and secret from the settings.
     */
    public static AWSCredentialsProvider getCredentialsProvider() {
        return new StaticCredentialsProvider(new BasicAWSCredentials(
                context.getString(R.string.aws_access_key), context.getString(R.string.aws_secret_key)));
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
