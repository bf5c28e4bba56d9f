/*
 * The device's push registration as the API reads it: user, serial, FCM token and platform.
 * toJson leaves out the fields that were not set.
 */
package in.synchronise.findfriends;

public class Fcm extends ApiRecord {
    public void setToken(String token) {
        put("token", token);
    }

    public void setPlatform() {
        put("platform", "android");
    }
}
