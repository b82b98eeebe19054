/*
 * Robolectric fixtures for the phone's networks. PhoneNetworks puts a Wi-Fi network with id 1 and
 * a cellular one with id 2 into ConnectivityManager's shadow. ShadowPhoneNetwork makes name
 * lookups fail on any network whose id is in unreachable. wifi() resets all networks and that set,
 * so it runs first in a test, and cellular() then adds mobile data on top. Both networks get the
 * same base capabilities and differ only in transport.
 */
package com.belvetec.ang.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.net.InetAddress
import java.net.UnknownHostException
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Name lookups on the phone's networks: the machine's resolver, or none on a network that reaches nowhere. */
@Implements(Network::class)
class ShadowPhoneNetwork : ShadowNetwork() {
    /**
     * Throwing UnknownHostException makes a network that reaches nowhere look that way to callers.
     * Other lookups need the host machine's resolver.
     */
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> =
        if (netId in PhoneNetworks.unreachable) throw UnknownHostException(host) else InetAddress.getAllByName(host)
}

/** Sets up the phone's Wi-Fi and cellular networks in ConnectivityManager's shadow. */
object PhoneNetworks {
    val manager: ConnectivityManager
        get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val wifi: Network = ShadowNetwork.newInstance(1)
    val cellular: Network = ShadowNetwork.newInstance(2)
    /**
     * Shared across tests, and cleared only by wifi().
     */
    val unreachable = mutableSetOf<Int>()

    /** Wi-Fi is the default network; [wifiReaches] says whether it can reach the node. */
    fun wifi(wifiReaches: Boolean) {
        val shadow = shadowOf(manager)
        shadow.clearAllNetworks()
        unreachable.clear()
        // Only Wi-Fi lookups fail, and Wi-Fi still stays the active default network.
        if (!wifiReaches) unreachable += wifi.netId
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadow.addNetwork(wifi, info)
        shadow.setActiveNetworkInfo(info)
        shadow.setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
    }

    /** Mobile data comes up (or, with [internet] false, loses its internet) as a requested network. */
    fun cellular(internet: Boolean = true) {
        val shadow = shadowOf(manager)
        // The active network info is left alone, so Wi-Fi stays the default.
        shadow.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = capabilities(NetworkCapabilities.TRANSPORT_CELLULAR)
        // A second call with internet false replaces the earlier capabilities with a set lacking
        // INTERNET.
        if (!internet) shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadow.setNetworkCapabilities(cellular, capabilities)
        // Runs the work this change posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun capabilities(transport: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also {
            val shadow = shadowOf(it)
            shadow.addTransportType(transport)
            // These five are the capabilities a default NetworkRequest requires, so a request that
            // names only a transport matches either network.
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach(shadow::addCapability)
        }
}
