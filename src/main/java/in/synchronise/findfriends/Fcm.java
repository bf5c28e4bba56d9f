/*
 * The device's push registration as the API reads it: user, serial, FCM token and platform.
 * toJson leaves out the fields that were not set.
 */
package in.synchronise.findfriends;

import org.json.JSONException;
import org.json.JSONObject;

public class Fcm {
    private final JSONObject json = new JSONObject();

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public void setSerialNo(String serialNo) {
        put("serialNo", serialNo);
    }

    public void setToken(String token) {
        put("token", token);
    }

    public void setPlatform() {
        put("platform", "android");
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
