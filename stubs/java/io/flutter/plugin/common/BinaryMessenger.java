/*
 * Stand-in for Flutter's messenger between the app and the Dart side: channels register their
 * handler under their name.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
