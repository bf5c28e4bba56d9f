/*
 * Keeps a started service in the foreground with a persistent notification and asks the system to
 * restart it if killed. The notification comes from MainActivity.getPersistentNotification; if
 * that throws, a minimal notification is posted with startForeground, and if that also fails the
 * service stops itself. Start intents can ask for an immediate stop or a stop that depends on the
 * flutter.wakeUp preference.
 */
package in.synchronise.findfriends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class PersistentNotificationService extends Service
{
    private void showNotification() 
    {
        try
        {
            MainActivity.getPersistentNotification(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // Fallback: ensure service stays alive with minimal notification
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // IMPORTANCE_MIN keeps the fallback notification as unobtrusive as the
                    // platform allows.
                    NotificationChannel channel = new NotificationChannel("find_friends_fallback", "FindFriendsFallback", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }

                Notification notification = new NotificationCompat.Builder(this, "find_friends_fallback")
                        .setSmallIcon(R.drawable.app_logo)
                        .setContentTitle("Find Friends")
                        .setContentText("Running in background")
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build();

                // Fixed id 3, so repeated fallbacks replace the same notification.
                startForeground(3, notification);
            }
            catch (Exception e2) {
                e2.printStackTrace();
                stopSelf();
            }
        }
    }

    private void stopService()
    {
        // Stops only when flutter.wakeUp is false or was never written.
        boolean wakeUp = App.getSharedPreferences().getBoolean("flutter.wakeUp", false);

        if (!wakeUp) 
        {
            stopSelf();
        }
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        showNotification();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
     }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
     {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) 
        {
            boolean stopService = intent.getBooleanExtra("stop_service", false);

            if (stopService) 
            {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Runs on every start command, not only in onCreate, so each start re-posts the
        // notification.
        showNotification();

        if (intent != null) 
        {
            boolean checkWake = intent.getBooleanExtra("check_wake_up", false);

            if (checkWake) 
            {
                // Checked after the notification is posted, so the service is in the foreground
                // before it may stop.
                stopService();
            }
        }

        // Use START_STICKY so Android restarts this service if killed
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Started-only service; binding returns no interface.
        return null;
    }
}
