// Stand-in for the Flutter engine: it holds the Dart executor and nothing else.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's FlutterEngine, whose constructors require one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
