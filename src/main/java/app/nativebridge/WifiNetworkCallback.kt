/*
 * Binds the whole process to the network this callback was registered for as soon as that network
 * is available, and logs whether the bind succeeded.
 */
package app.nativebridge

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * The result of wifiRequestConnect: once the requested network is up, the process is bound to it,
 * so that later sockets use that network until wifiUnsuggest unbinds it.
 */
internal class WifiNetworkCallback(
    private val cm: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // A false result is only logged; nothing retries the bind.
        val bound = cm.bindProcessToNetwork(network)
        Log.i("VibryNote_Native", "[WiFi] specifier available net=$network bound=$bound")
    }
}
