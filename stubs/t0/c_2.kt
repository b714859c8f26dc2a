// Stand-in for Flutter's MethodCall under the short name the app's build gave it; Flutter's
// embedding is not served here. Only the members that NativeCallHandler uses.
package t0

/** A call from the Dart side: [q] is the method's name, [r] its arguments (a String, a Map or null). */
class c_2(@JvmField val q: String, @JvmField val r: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> e(key: String): T? = (r as? Map<*, *>)?.get(key) as T?
}
