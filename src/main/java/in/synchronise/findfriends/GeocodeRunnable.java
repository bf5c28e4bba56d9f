/*
 * Holds the inputs for a reverse geocode of one coordinate and runs it through LocationService
 * (kind 0) or MainActivity (kind 1). Each constructor sets kind and what result holds so that run
 * can cast it back: a Location on the service path, a MethodChannel.Result on the activity path.
 */
package in.synchronise.findfriends;

import android.location.Geocoder;
import android.location.Location;

import io.flutter.plugin.common.MethodChannel;

public final class GeocodeRunnable implements Runnable {

    public final int kind;

    public final Geocoder geocoder;

    public final double latitude;

    public final double longitude;

    public final ListenerInterface listener;

    public final Object result;

    public GeocodeRunnable(Geocoder geocoder, double latitude, double longitude, ListenerInterface listener, Location result) {
        this.kind = 0;
        this.geocoder = geocoder;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
        this.result = result;
    }

    /**
     * Storing the activity in a ListenerInterface field compiles only because MainActivity is a
     * ListenerInterface; run casts it back for resolveAddress.
     */
    public GeocodeRunnable(MainActivity listener, Geocoder geocoder, double latitude, double longitude, MethodChannel.Result result) {
        this.kind = 1;
        this.listener = listener;
        this.geocoder = geocoder;
        this.latitude = latitude;
        this.longitude = longitude;
        this.result = result;
    }

    public final void run() {
        switch(kind){
            case 0:
                LocationService.reverseGeocode(geocoder, latitude, longitude, listener, (Location) result);
                break;
            // Every kind other than 0 takes the activity path.
            default:
                MainActivity.resolveAddress((MainActivity) listener, geocoder, latitude, longitude, (MethodChannel.Result) result);
                break;
        }
    }
}
