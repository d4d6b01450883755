// Stand-in for the Flutter engine's MethodChannel, which is not served: it registers its handler
// under its name on the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to the Dart side. */
    interface Result {
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
