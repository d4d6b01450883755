// Stand-in for Flutter's FlutterActivity (not served): an Activity whose onCreate hands a new
// engine to configureFlutterEngine. No Dart runs: the tests play it.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine().also { flutterEngine = it })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
