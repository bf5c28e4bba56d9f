/*
 * Keeps background location updates going by reacting to system broadcasts (boot, app update,
 * power changes) and to its own daily alarm. onReceive hands each broadcast to process on
 * MainActivity's executor, while a timeout on the main thread guards the asynchronous broadcast.
 * process drops package-addressed app actions from other packages, and it also stops when no user
 * is logged in or when sharing is off; otherwise it picks a handler by action. The handlers
 * combine three schedulers: a one-off expedited LocationWorker job, a unique 24-hour periodic
 * LocationWorker job named getlocation, and a one-shot AlarmManager alarm that comes back here
 * with ALARM_TRIGGER. Each alarm run arms the next one, so the alarm forms a daily chain of its
 * own beside WorkManager.
 */
package in.synchronise.findfriends;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Receiver extends BroadcastReceiver {
    /**
     * Upper limit of 25 000 ms that goAsync keeps the broadcast open before the timeout runnable
     * finishes it, whether or not process has returned.
     */
    private static final long BROADCAST_TIMEOUT_MS = 25000;
    /**
     * Delay for the backup alarm: 86 400 000 ms = 24 × 60 × 60 × 1000, which is one day of elapsed
     * realtime.
     */
    private static final long ALARM_INTERVAL_MS = 86400000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and exactly one finish call
        // must follow; the shared flag below makes sure of that.
        final PendingResult pendingResult = goAsync();
        // Shared by the timeout runnable and the executor task; only the one that first flips it
        // from false to true may call finish.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());

        // Finish the broadcast ourselves if processing takes too long
        handler.postDelayed(new TaskRunnable(7, finished, pendingResult), BROADCAST_TIMEOUT_MS);

        // process runs off the main thread, so its WorkManager and AlarmManager calls never block
        // onReceive; the timeout is posted first, so it is armed even if the executor is busy.
        MainActivity.getExecutor().execute(() -> {
            try {
                process(context, intent);
            } catch (Exception e) {
                MainActivity.print("Receiver: Exception in process(): " + e.getMessage());
                e.printStackTrace();
            } finally {
                // If the timeout already fired, finish has been called and this branch is skipped;
                // otherwise the timeout still pending on the handler is removed so it cannot run
                // later.
                if (finished.compareAndSet(false, true)) {
                    // Passing null removes every callback whose target is this handler; the
                    // handler is created for this broadcast alone, so that means only the one
                    // posted timeout.
                    handler.removeCallbacksAndMessages(null);
                    pendingResult.finish();
                }
            }
        });
    }

    /**
     * Posted as TaskRunnable kind 7 and run on the main thread after BROADCAST_TIMEOUT_MS. It only
     * finishes the broadcast; the executor task keeps running, and the flag makes it skip its own
     * later finish.
     */
    public static void finishBroadcastOnTimeout(AtomicBoolean finished, PendingResult pendingResult) {
        if (finished.compareAndSet(false, true)) {
            MainActivity.print("Receiver: Timeout reached, finishing broadcast");
            try {
                pendingResult.finish();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each gate returns early with a log line. Exceptions from the handlers are caught here, so
     * they do not reach onReceive's catch.
     */
    public void process(Context context, Intent intent) {
        // A null intent gives the action "unknown", which falls to the default case and only
        // ensures the periodic job.
        final String action = intent != null ? intent.getAction() : "unknown";
        MainActivity.print("Receiver: action=" + action);

        try {
            // App-specific actions are only accepted when addressed to this package
            if (action != null && action.startsWith("in.synchronise.findfriends.")) {
                String packageName = intent.getPackage();
                // A null package is accepted, as with the explicit component intent built in
                // setupAlarmManagerBackup; only a package set to a name other than this app's is
                // refused.
                if (packageName != null && !packageName.equals(context.getPackageName())) {
                    MainActivity.print("Receiver: Ignoring internal action from unauthorized package: " + packageName);
                    return;
                }
            }

            if (!MainActivity.checkUser()) {
                MainActivity.print("Receiver: No user logged in, skipping");
                return;
            }

            SharedPreferences prefs = App.getSharedPreferences();
            // A missing key defaults to true, so sharing counts as on until it is set to false.
            if (!prefs.getBoolean("flutter.locationSharing", true)) {
                MainActivity.print("Receiver: Location sharing disabled, skipping");
                return;
            }

            if (action != null) {
                switch (action) {
                    // All three boot variants share the full restart path.
                    case Intent.ACTION_BOOT_COMPLETED:
                    case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                    case "android.intent.action.QUICKBOOT_POWERON":
                        MainActivity.print("Receiver: Device boot - full restart");
                        handleBootCompleted(context);
                        break;

                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                        MainActivity.print("Receiver: App updated - reschedule work");
                        handleAppUpdated(context);
                        break;

                    case Intent.ACTION_POWER_CONNECTED:
                        MainActivity.print("Receiver: Power connected - force update");
                        forceImmediateUpdate(context);
                        break;

                    case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                        MainActivity.print("Receiver: Power save mode changed");
                        ensureWorkScheduled(context);
                        break;

                    // Sent by the alarm from setupAlarmManagerBackup. Going through
                    // forceImmediateUpdate arms the alarm again for the next day.
                    case "in.synchronise.findfriends.ALARM_TRIGGER":
                        MainActivity.print("Receiver: AlarmManager trigger - backup update");
                        forceImmediateUpdate(context);
                        break;

                    default:
                        MainActivity.print("Receiver: Other action - ensure work scheduled");
                        ensureWorkScheduled(context);
                        break;
                }
            } else {
                // Reached only for a non-null intent that has no action.
                ensureWorkScheduled(context);
            }
        } catch (Exception e) {
            MainActivity.print("Receiver error: " + e.getMessage());
        }
    }

    /**
     * Cancels both unique jobs before enqueueing new requests. A failure to cancel is only
     * printed, and scheduling still goes ahead.
     */
    private void handleBootCompleted(Context context) {
        // Cancel any existing work first
        try {
            WorkManager.getInstance(context).cancelUniqueWork("rgetlocationonetime");
            WorkManager.getInstance(context).cancelUniqueWork("getlocation");
        } catch (Exception e) {
            e.printStackTrace();
        }

        scheduleImmediateWork(context);
        schedulePeriodicWork(context);
        setupAlarmManagerBackup(context);
    }

    /**
     * Unlike boot, this cancels only the periodic job; any pending one-time job is replaced anyway
     * by the REPLACE policy in scheduleImmediateWork.
     */
    private void handleAppUpdated(Context context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork("getlocation");
        } catch (Exception e) {
            e.printStackTrace();
        }

        scheduleImmediateWork(context);
        // Runs after the cancel above, so no pending getlocation job is left for the UPDATE policy
        // to modify.
        schedulePeriodicWork(context);
        setupAlarmManagerBackup(context);
    }

    /**
     * Used for power connection and for the alarm. It runs a job now, leaves any existing periodic
     * job as it is (KEEP), and moves the backup alarm to 24 h from now.
     */
    private void forceImmediateUpdate(Context context) {
        scheduleImmediateWork(context);
        ensureWorkScheduled(context);
        setupAlarmManagerBackup(context);
    }

    private void scheduleImmediateWork(Context context) {
        try {
            // A unique name with REPLACE means a new trigger cancels an older request that is
            // still pending, so at most one such job is queued.
            String workName = "rgetlocationonetime";

            // Expedited while quota allows, otherwise run as normal work rather than rejected.
            // Unlike the periodic job, it has no network constraint. Retries back off
            // exponentially from 30 s, e.g. 30 s, then 60 s, then 120 s.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocationWorker.class)
                    .setInputData(new Data.Builder()
                            .putString("fcmToken", "boot")
                            .build())
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            30,
                            TimeUnit.SECONDS
                    )
                    .addTag("boot_location")
                    .build();

            WorkManager.getInstance(context)
                    .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request);
            MainActivity.print("Receiver: Immediate work scheduled");
        } catch (Exception e) {
            MainActivity.print("Receiver: Failed to schedule immediate work: " + e.getMessage());
        }
    }

    /**
     * Enqueues the daily job with UPDATE, so an existing getlocation job takes this request's
     * settings in place of its own.
     */
    private void schedulePeriodicWork(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // A 24 h repeat with a 1 h flex window: each run may happen in the last hour of its
            // period, e.g. between hour 23 and hour 24, and only while a network is connected.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    LocationWorker.class,
                    24, TimeUnit.HOURS,
                    1, TimeUnit.HOURS
            )
                    .setInputData(new Data.Builder()
                            .putString("fcmToken", "")
                            .build())
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            30,
                            TimeUnit.SECONDS
                    )
                    .addTag("periodic_location")
                    .build();

            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("getlocation", ExistingPeriodicWorkPolicy.UPDATE, request);
            MainActivity.print("Receiver: Periodic work scheduled (24h interval)");
        } catch (Exception e) {
            MainActivity.print("Receiver: Failed to schedule periodic work: " + e.getMessage());
        }
    }

    /**
     * Builds the same request as schedulePeriodicWork but enqueues it with KEEP. An already
     * scheduled getlocation job is left untouched and only a missing one is created, so frequent
     * broadcasts do not restart the daily cycle.
     */
    static void ensureWorkScheduled(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    LocationWorker.class,
                    24, TimeUnit.HOURS,
                    1, TimeUnit.HOURS
            )
                    .setInputData(new Data.Builder()
                            .putString("fcmToken", "")
                            .build())
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            30,
                            TimeUnit.SECONDS
                    )
                    .addTag("periodic_location")
                    .build();

            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("getlocation", ExistingPeriodicWorkPolicy.KEEP, request);
            MainActivity.print("Receiver: Periodic work ensured (24h interval)");
        } catch (Exception e) {
            MainActivity.print("Receiver: Failed to ensure work: " + e.getMessage());
        }
    }

    /**
     * Sets a single alarm that returns to this receiver. It does not repeat by itself; each
     * ALARM_TRIGGER arms it again through forceImmediateUpdate. If no AlarmManager is returned,
     * nothing is set.
     */
    static void setupAlarmManagerBackup(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent alarmIntent = new Intent(context, Receiver.class);
                alarmIntent.setAction("in.synchronise.findfriends.ALARM_TRIGGER");

                // The same request code and the same intent always yield a matching PendingIntent,
                // so the cancel below removes the alarm armed earlier and only one stays pending.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context,
                        12345,
                        alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                alarmManager.cancel(pendingIntent);

                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device; the allow-while-idle variant may fire during Doze.
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS,
                        pendingIntent
                );

                MainActivity.print("Receiver: AlarmManager backup set");
            }
        } catch (Exception e) {
            MainActivity.print("Receiver: Failed to setup alarm: " + e.getMessage());
        }
    }
}
