// Stand-in for Flutter's MethodCall; Flutter's embedding is not served here. Only the members that
// NativeCallHandler uses.
package io.flutter.plugin.common

/** A call from the Dart side: [method] is its name, [arguments] its arguments (a String, a Map or null). */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
