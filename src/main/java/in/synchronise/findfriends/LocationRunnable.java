/*
 * Posts a failed or empty reverse-geocode outcome for one Location back to a ListenerInterface:
 * kind 0 reports an error through LocationService$1, and any other kind reports an unknown address
 * through LocationService.
 */
package in.synchronise.findfriends;

import android.location.Location;

public final class LocationRunnable implements Runnable {

    public final int kind;

    public final ListenerInterface listener;

    public final Location location;

    public LocationRunnable(ListenerInterface listener, Location location, int kind){
        this.kind = kind;
        this.listener = listener;
        this.location = location;
    }

    public final void run(){
        switch(kind){
            case 0:
                LocationService$1.notifyGeocodeError(listener, location);
                break;
            default:
                LocationService.notifyUnknownAddress(listener, location);
                break;
        }
    }
}
