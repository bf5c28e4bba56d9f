/*
 * Posts a failed or empty reverse-geocode outcome for one Location back to a ListenerInterface:
 * kind 0 reports a geocoder error and any other kind a geocoder exception, both as the unknown
 * address through LocationService.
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
                LocationService.notifyAddress(listener, location);
                break;
            default:
                LocationService.notifyAddress(listener, location);
                break;
        }
    }
}
