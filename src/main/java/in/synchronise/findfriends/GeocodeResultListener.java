/*
 * Receives the asynchronous Geocoder result and passes the address list, or none when geocoding
 * fails, together with the activity and the Flutter reply that still has to be answered, to
 * MainActivity.onAddressesResolved.
 */
package in.synchronise.findfriends;

import android.location.Address;
import android.location.Geocoder;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class GeocodeResultListener implements Geocoder.GeocodeListener {

    public final MainActivity activity;

    public final MethodChannel.Result result;

    public GeocodeResultListener(MainActivity activity, MethodChannel.Result result){
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onGeocode(List<Address> addresses) {
        MainActivity.onAddressesResolved(activity, result, addresses);
    }

    @Override
    public final void onError(String errorMessage) {
        MainActivity.onAddressesResolved(activity, result, null);
    }
}
