/*
 * Handles the YES and NO actions of the background-sharing alert that checkService raises. YES
 * turns the always-on notification on (flutter.wakeUp and PersistentNotificationService), NO
 * leaves it off; both clear flutter.showPersistentAlert, cancel the alert (extra ID) and stop.
 */
package in.synchronise.findfriends;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

public class SettingsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            boolean yes = "YES".equals(intent.getAction());
            App.getSharedPreferences().edit()
                    .putBoolean("flutter.showPersistentAlert", false)
                    .putBoolean("flutter.wakeUp", yes)
                    .apply();
            if (yes) {
                ContextCompat.startForegroundService(this, new Intent(this, PersistentNotificationService.class));
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("ID", 0));
            MainActivity.print("SettingsService: always-on notification " + (yes ? "on" : "left off"));
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
