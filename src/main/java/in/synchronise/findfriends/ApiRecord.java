/*
 * A request body for the API, built field by field under the names of its setters: the device's
 * user and serial, and whatever the subclass adds. toJson leaves out the fields not set.
 */
package in.synchronise.findfriends;

import org.json.JSONException;
import org.json.JSONObject;

class ApiRecord {
    private final JSONObject json = new JSONObject();

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public void setSerialNo(String serialNo) {
        put("serialNo", serialNo);
    }

    void put(String key, Object value) {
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
