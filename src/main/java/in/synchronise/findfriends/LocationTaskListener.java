/*
 * A single callback object for two kinds of Task: success and failure forward a current-location
 * result to FusedLocationListener, while onComplete forwards an FCM token task to MainActivity.
 * The untyped fields are cast differently for each callback, so the constructor arguments must
 * match the callback that will fire.
 */
package in.synchronise.findfriends;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationTaskListener implements OnSuccessListener, OnFailureListener, OnCompleteListener {

    /**
     * A FusedLocationListener for the location callbacks, a MainActivity for onComplete.
     */
    public final Object owner;

    /**
     * A FusedLocationProviderClient on the location path, a MethodChannel.Result on the token
     * path.
     */
    public final Object client;

    /**
     * An AtomicBoolean on the location path, an ArrayList on the token path; a wrong type fails
     * with ClassCastException only when the callback runs.
     */
    public final Serializable payload;

    public LocationTaskListener(Object owner, Serializable payload, Object client){
        this.owner = owner;
        this.payload = payload;
        this.client = client;
    }

    @Override
    public void onFailure(Exception exception) {
        ((FusedLocationListener) owner).handleCurrentLocationFailure((AtomicBoolean) payload,
                (FusedLocationProviderClient) client, exception);
    }

    @Override
    public void onSuccess(Object location) {
        ((FusedLocationListener) owner).handleCurrentLocation((AtomicBoolean) payload,
                (FusedLocationProviderClient) client, (Location) location);
    }

    @Override
    public void onComplete(Task task) {
        MainActivity.onFcmTokenResult((MainActivity) owner, (ArrayList) payload,
                (MethodChannel.Result) client, task);
    }
}
