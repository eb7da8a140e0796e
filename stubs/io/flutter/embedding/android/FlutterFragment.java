/* Stand-in for the Flutter embedding (the Flutter engine is a host program that is not rebuilt
 * here; no Dart code runs):
 * an empty fragment standing where the Dart UI would show. */
package io.flutter.embedding.android;

import androidx.fragment.app.Fragment;

public class FlutterFragment extends Fragment {
}
