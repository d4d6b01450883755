// Stand-in for Flutter's BinaryMessenger (not served): it keeps each channel's handler and hands
// the Dart side's calls to it as plain objects, with no codec and no threads.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result)
    }
}
