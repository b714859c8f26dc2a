// Stand-in for Flutter's MethodChannel.MethodCallHandler under the short name the app's build gave
// it; Flutter's embedding is not served here. Only the member that NativeCallHandler uses.
package y3

import t0.c_2
import x3.i_2

interface n_2 {
    /** Handles one call from the Dart side and answers it through [result]. */
    fun i(call: c_2, result: i_2)
}
