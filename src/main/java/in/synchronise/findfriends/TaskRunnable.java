/*
 * A single Runnable that carries out one of several deferred actions, chosen by kind, through
 * methods on LocationService, LocationWorker, MyFirebaseMessagingService, MainActivity or
 * Receiver. owner and argument are untyped and cast in run, so what they hold depends entirely on
 * kind.
 */
package in.synchronise.findfriends;

import android.content.BroadcastReceiver;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunnable implements Runnable {

    public final int kind;

    public final Object owner;

    public final Object argument;

    public TaskRunnable(int kind, Object owner, Object argument){
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * Sets kind to 4 and stores the token in owner and the Fcm in argument, the reverse of the
     * field names; case 4 reads them the same way round.
     */
    public TaskRunnable(Fcm fcm, String token){
        this.kind = 4;
        this.argument = fcm;
        this.owner = token;
    }

    public final void run(){
        switch(kind){
            case 0:
                ((LocationService) owner).signOutRequest((Fcm) argument);
                break;
            case 1:
                ((LocationService) owner).deviceAvailableRequest((Devices) argument);
                break;
            case 2:
                ((LocationWorker) owner).handleSignOut((Fcm) argument);
                break;
            case 3:
                ((LocationWorker) owner).handleUpdateDeviceAvailable((Devices) argument);
                break;
            case 4:
                MyFirebaseMessagingService.runPutGcmToken((Fcm) argument, (String) owner);
                break;
            case 5:
                MainActivity.deliverSuccess((MethodChannel.Result) owner, argument);
                break;
            case 6:
                MainActivity.deliverLocation((MainActivity) owner, (HashMap) argument);
                break;
            // Any kind not listed above lands here, including the 7 that Receiver posts as its
            // broadcast timeout; owner must be the AtomicBoolean and argument the PendingResult.
            default:
                Receiver.finishBroadcastOnTimeout((AtomicBoolean) owner, (BroadcastReceiver.PendingResult) argument);
                break;
        }
    }
}
