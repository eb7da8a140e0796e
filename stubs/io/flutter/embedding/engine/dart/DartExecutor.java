/* Stand-in for the Flutter embedding (the Flutter engine is a host program that is not rebuilt
 * here; no Dart code runs):
 * runs no entrypoint; it keeps the method-call handlers the app registers per channel, so the
 * host side (a test, or a run) can call them as the Dart side would, through getHandler. */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        Log.d("DartExecutor", "stand-in: no Dart entrypoint is run");
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The handler the app registered on this channel, or null. */
    public MethodChannel.MethodCallHandler getHandler(String channel) {
        return handlers.get(channel);
    }

    public static class DartEntrypoint {
        private DartEntrypoint() {
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
