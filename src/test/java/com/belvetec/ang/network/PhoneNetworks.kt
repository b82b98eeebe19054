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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** A network of the phone whose name lookups reach the machine's resolver, or fail when it has no route. */
class PhoneNetwork(netId: Int, private val reachable: Boolean) : Network(netId) {
    override fun getAllByName(host: String): Array<InetAddress> =
        if (reachable) InetAddress.getAllByName(host) else throw UnknownHostException(host)
}

/** Sets up the phone's Wi-Fi and cellular networks in ConnectivityManager's shadow. */
object PhoneNetworks {
    val manager: ConnectivityManager
        get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    lateinit var wifi: Network
    val cellular: Network = PhoneNetwork(2, true)

    /** Wi-Fi is the default network; [wifiReaches] says whether it can reach the node. */
    fun wifi(wifiReaches: Boolean) {
        val shadow = shadowOf(manager)
        shadow.clearAllNetworks()
        wifi = PhoneNetwork(1, wifiReaches)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadow.addNetwork(wifi, info)
        shadow.setActiveNetworkInfo(info)
        shadow.setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
    }

    /** Mobile data comes up (or, with [internet] false, loses its internet) as a requested network. */
    fun cellular(internet: Boolean = true) {
        val shadow = shadowOf(manager)
        shadow.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = capabilities(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (!internet) shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadow.setNetworkCapabilities(cellular, capabilities)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun capabilities(transport: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also {
            val shadow = shadowOf(it)
            shadow.addTransportType(transport)
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach(shadow::addCapability)
        }
}
