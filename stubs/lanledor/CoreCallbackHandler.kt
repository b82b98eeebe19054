// Stand-in for the native VPN core library (package lanledor): the callback the core reports to.
package lanledor

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(l: Long, s: String?): Long
}
