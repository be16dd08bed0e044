/*
 * Reports whether the device is online through a lazily built ConnectivityManager. The first
 * isConnected call creates it and registers a default-network callback, so onChange fires only
 * after that first call, carrying the Network that became available or was lost.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import core.AppContext
import rs.lib.mp.event.Signal

/** Whether the device is online, from Android's connectivity service; changes are told on [onChange]. */
object ConnectionState {
    @JvmField
    val onChange = Signal<Any>()

    private val manager: ConnectivityManager by lazy {
        val manager = AppContext.get().context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange.dispatch(network)

            override fun onLost(network: Network) = onChange.dispatch(network)
        })
        manager
    }

    @JvmStatic
    fun isConnected(): Boolean = manager.activeNetworkInfo?.isConnected == true
}
