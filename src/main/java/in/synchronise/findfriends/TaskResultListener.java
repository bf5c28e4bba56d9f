/*
 * Adapts a Play services Task's success or failure to the handlers of a FusedLocationListener;
 * kind picks which handler receives the result.
 */
package in.synchronise.findfriends;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class TaskResultListener implements OnSuccessListener, OnFailureListener {

    /**
     * Only kind 0 sends successes to the network handler and only kind 1 sends failures to it; any
     * other value uses the last-location handlers.
     */
    public final int kind;
    public final FusedLocationListener listener;

    public TaskResultListener(FusedLocationListener listener, int kind){
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception exception) {
        switch(kind){
            case 1:
                listener.handleNetworkFailure(exception);
                break;
            default:
                listener.handleLastLocationFailure(exception);
                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch(kind){
            case 0:
                listener.handleNetworkLocation((Location) result);
                break;
            default:
                listener.handleLastLocationResult((Location) result);
                break;
        }
    }
}
