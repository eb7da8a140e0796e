/* Stand-in for the Flutter embedding (the Flutter engine is a host program that is not rebuilt
 * here; no Dart code runs): the navigation channel; with no Dart side, the route goes nowhere. */
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {
    public void setInitialRoute(String initialRoute) {
    }
}
