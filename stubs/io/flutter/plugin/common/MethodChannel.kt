// Stand-in for Flutter's MethodChannel; Flutter's embedding is not served here. Only the two nested
// types that NativeCallHandler uses.
package io.flutter.plugin.common

/**
 * Unlike Flutter's class, this one cannot be constructed and has no methods.
 */
class MethodChannel private constructor() {

    interface MethodCallHandler {
        /** Handles one call from the Dart side and answers it through [result]. */
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: [success], an [error] or [notImplemented]. */
    interface Result {
        fun success(value: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }
}
