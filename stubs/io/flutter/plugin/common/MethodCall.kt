// Stand-in for Flutter's MethodCall (not served): a method name and its named arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
