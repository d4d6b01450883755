// Stand-in for the Flutter engine's messenger, which is not served: it keeps the handler of each
// channel name and hands the Dart side's calls to it as plain objects, with no codec and no threads.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    /** Sends a call from the Dart side to the handler of [channel], if one is set. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result)
    }
}
