/*
 * One device report as the API reads it: identity, the fix and its address, and the state of
 * GPS, permissions and battery. Each setter fills the key named after it, and toJson leaves out
 * the fields that the request did not set.
 */
package in.synchronise.findfriends;

import org.json.JSONException;
import org.json.JSONObject;

public class Devices extends ApiRecord {
    public void setDeviceAvailable() {
        put("deviceAvailable", true);
    }

    /**
     * The version name from the app's package info; left out when it can't be read.
     */
    public void setAppVersion() {
        try {
            put("appVersion", App.getContext().getPackageManager()
                    .getPackageInfo(App.getContext().getPackageName(), 0).versionName);
        } catch (Exception e) {
            MainActivity.print("Devices: appVersion unavailable: " + e.getMessage());
        }
    }

    public void setLat(double lat) {
        put("lat", lat);
    }

    public void setLng(double lng) {
        put("lng", lng);
    }

    public void setAccuracy(float accuracy) {
        put("accuracy", accuracy);
    }

    public void setLocationTime(long locationTime) {
        put("locationTime", locationTime);
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public void setGps(boolean gps) {
        put("gps", gps);
    }

    public void setLocationPermission(boolean locationPermission) {
        put("locationPermission", locationPermission);
    }

    public void setBattery(String battery) {
        put("battery", battery);
    }

    public void setIsBatteryPermissionOn(boolean isBatteryPermissionOn) {
        put("isBatteryPermissionOn", isBatteryPermissionOn);
    }

    public void setIsPowerSaveModeOff(boolean isPowerSaveModeOff) {
        put("isPowerSaveModeOff", isPowerSaveModeOff);
    }

    /**
     * newToken asks the server to answer with the map tokens it holds for this device.
     */
    public JSONObject toJson(boolean newToken) {
        return toJson(newToken, null);
    }

    /**
     * The requester's token is sent only when there is one, so the server can answer that device.
     */
    public JSONObject toJson(boolean newToken, String requesterFcmToken) {
        JSONObject out = toJson();
        try {
            out.put("newToken", newToken);
            if (requesterFcmToken != null) {
                out.put("requesterFcmToken", requesterFcmToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}
