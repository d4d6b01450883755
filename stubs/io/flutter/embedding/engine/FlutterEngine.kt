// Stand-in for Flutter's FlutterEngine (not served): it only holds the Dart executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
