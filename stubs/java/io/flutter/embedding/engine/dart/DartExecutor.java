/*
 * Stand-in for the engine's Dart executor. As a BinaryMessenger it keeps the handlers that the
 * app's channels register; its other half is the host's Dart side: a test or the start example
 * invokes a method on a named channel and listens to a named event channel. Arguments are copied
 * the way Flutter's standard codec delivers them (Map as HashMap, List as ArrayList, whole numbers
 * as Integer or Long, other numbers as Double).
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Dart side: calls a method on a method channel; an unknown channel is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, codec(arguments)), result);
        } else {
            result.notImplemented();
        }
    }

    /** Dart side: starts listening to an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(codec(arguments), events);
    }

    /** Dart side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(codec(arguments));
    }

    private static Object codec(Object value) {
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(codec(k), codec(v)));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object v : (List<?>) value) list.add(codec(v));
            return list;
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        if (value instanceof Short || value instanceof Byte) return ((Number) value).intValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }
}
