// Stand-in for Flutter's MethodChannel.Result under the short name the app's build gave it;
// Flutter's embedding is not served here. Only the members that NativeCallHandler uses.
package x3

/** The reply to one call: [b] success, [a] an error, [c] not implemented. */
interface i_2 {
    fun b(value: Any?)
    fun a(code: String, message: String?, details: Any?)
    fun c()
}
