/*
 * Creates one call handler per channel name when the activity is created, telling the two apart
 * only by the number passed with the activity. The Wi-Fi callback field lives on the activity, so
 * it outlasts any single call.
 */
package com.vibrynote.app

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import app.nativebridge.NativeCallHandler
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start. On a phone Flutter's channel registration holds the handlers; here the Dart
 * side's calls are delivered through [channels], keyed by channel name.
 */
class MainActivity : Activity() {

    /** The callback of the last Wi-Fi request; the Wi-Fi calls set, unregister and clear it. */
    var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Filled only in onCreate, so it stays empty until the activity has been created.
     */
    val channels = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The second argument is all that sets the two handlers apart; the tests show each answers
        // notImplemented for the other's calls.
        channels["nativebridge/system"] = NativeCallHandler(this, 0)
        channels["nativebridge/media"] = NativeCallHandler(this, 1)
    }
}
