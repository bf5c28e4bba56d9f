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
  private final JSONArray tokens;
  private final String fcmToken, userId, serialNo, message, to;
  private final JSONObject data;
  private String notification = "Show";

  public FCMRequest(JSONArray tokens, String fcmToken, String userId, String serialNo, String message, JSONObject data, String to) {
    this.tokens = tokens;
    this.fcmToken = fcmToken;
    this.userId = userId;
    this.serialNo = serialNo;
    this.message = message;
    this.data = data;
    this.to = to;
  }

  private JSONObject getData() {
    JSONObject payload = new JSONObject();
    try {
      payload.put("notification", notification);
      payload.put("message", message);
      payload.put("fcmToken", fcmToken);
      payload.put("userId", userId);
      payload.put("serialNo", serialNo);
      payload.put("Item", (data != null) ? data.toString() : null);
      payload.put("type", "android");
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
    return payload;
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
          data.put("tokens", tokens);
          data.put("fcmToken", fcmToken);
          MainActivity.callApiRequest("locationRequest", data.toString());
        }
      } else if (App.getSharedPreferences().getBoolean("flutter.sendFcmFromServer", true)) {
        JSONObject data = new JSONObject();
        data.put("tokens", tokens);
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
