/*
 * Callback contract between the location helpers and whoever started them: the geocoding step
 * reports an address through getAddress, and services, FCM and the worker hand events meant for
 * the Flutter screens to listenFromFlutter.
 */
package in.synchronise.findfriends;

import android.location.Location;

import org.json.JSONObject;

public interface ListenerInterface {
    void getAddress(Location location, String address);

    void listenFromFlutter(JSONObject json);
}
