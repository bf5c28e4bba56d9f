/*
 * Dispatches a deferred call, chosen by kind, to LocationService, a ListenerInterface or
 * MainActivity, with value and extra cast to the types each target method takes. Callers choose
 * kind at construction, and any kind outside 0 to 4 reaches emitToSink.
 */
package in.synchronise.findfriends;

import android.content.ContextWrapper;
import android.location.Location;

import com.android.billingclient.api.Purchase;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {

    public final int kind;

    public final Object value;

    public final Object extra;

    public final ListenerInterface target;

    /**
     * The wrapper is cast to ListenerInterface here, so a ContextWrapper that does not implement
     * it fails when the runnable is built, not in run.
     */
    public ActionRunnable(ContextWrapper wrapper, Object value, Object extra, int kind){
        this.kind = kind;
        this.target = (ListenerInterface) wrapper;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Arguments come in a different order from the other constructor: extra comes before value,
     * and value must be a String.
     */
    public ActionRunnable(ListenerInterface listener, Object extra, String value, int kind){
        this.kind = kind;
        this.target = listener;
        this.extra = extra;
        this.value = value;
    }

    public final void run(){
        switch(kind){
            case 0:
                ((LocationService) target).extraDetailsRequest((String) value, (Devices) extra);
                break;
            case 1:
                target.getAddress((Location) extra, (String) value);
                break;
            case 2:
                MainActivity.postSubscription((MainActivity) target,
                        (String) value, (Purchase) extra);
                break;
            case 3:
                MainActivity.replyWithString((MainActivity) target,
                        (String) value, (MethodChannel.Result) extra);
                break;
            case 4:
                MainActivity.handleCallApi((MainActivity) target, (MethodCall) value,
                        (MethodChannel.Result) extra);
                break;
            // Any kind outside 0 to 4 ends up here and needs a JSONObject value and an EventSink
            // extra.
            default:
                MainActivity.emitToSink((MainActivity) target, (JSONObject) value,
                        (EventChannel.EventSink) extra);
                break;
        }
    }
}
