/*
 * Sends a push-notification request to the app's server API on its own thread through
 * MainActivity.callApiRequest. Nothing is sent unless the shared preference
 * "flutter.sendFcmFromServer" is true (the default when unset). For target "i" with message "App
 * Open Service" only the tokens and fcmToken go to "locationRequest". Every other case sends all
 * constructor values to "sendFcmNotification".
 */
package in.synchronise.findfriends;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMRequest extends Thread {
  private final JSONArray reg_token;
  private final String fcmToken, userId, serialNo, message, to;
  private final JSONObject data;
  private String notification = "Show";

  public FCMRequest(JSONArray reg_token, String fcmToken, String userId, String serialNo, String message, JSONObject data, String to) {
    this.reg_token = reg_token;
    this.fcmToken = fcmToken;
    this.userId = userId;
    this.serialNo = serialNo;
    this.message = message;
    this.data = data;
    this.to = to;
  }

  private JSONObject getData() {
    JSONObject ddata = new JSONObject();
    try {
      ddata.put("notification", notification);
      ddata.put("message", message);
      ddata.put("fcmToken", fcmToken);
      ddata.put("userId", userId);
      ddata.put("serialNo", serialNo);
      ddata.put("Item", (data != null) ? data.toString() : null);
      ddata.put("type", "android");
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
    return ddata;
  }

  @Override
  public void run() {
    try {
      if (message.equals("App Open Service") || message.equals("Delete Device") || message.equals("friendDevice deleted") || message.equals("update map"))
        notification = "Hide";

      // If the preference is off here, nothing is sent at all; the else branch is not tried as a
      // second chance.
      if (to.equals("i") && message.equals("App Open Service")) {
        if (App.getSharedPreferences().getBoolean("flutter.sendFcmFromServer", true)) {
          JSONObject data = new JSONObject();
          data.put("tokens", reg_token);
          data.put("fcmToken", fcmToken);
          MainActivity.callApiRequest("locationRequest", data.toString());
        }
      } else if (App.getSharedPreferences().getBoolean("flutter.sendFcmFromServer", true)) {
        JSONObject data = new JSONObject();
        data.put("tokens", reg_token);
        data.put("fcmToken", fcmToken);
        data.put("userId", userId);
        data.put("serialNo", serialNo);
        data.put("msg", message);
        // this.data is the constructor payload; the local named data shadows the field inside this
        // block.
        data.put("data", this.data);
        data.put("to", to);
        MainActivity.callApiRequest("sendFcmNotification", data.toString());
      }
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
  }
}
