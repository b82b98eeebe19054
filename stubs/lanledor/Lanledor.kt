// Stand-in for the native VPN core library (package lanledor): its entry points, on the JVM.
package lanledor

object Lanledor {
    @Volatile
    internal var envPath: String = ""

    @Volatile
    internal var protector: SocketProtector? = null

    /** Where the core finds its geo files, and who resolves host names for it while the VPN is up. */
    fun initCoreEnv(envPath: String, protector: SocketProtector?) {
        this.envPath = envPath
        this.protector = protector
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /**
     * A fixed string, not the core's version.
     */
    fun checkVersionX(): String = "lanledor stand-in"
}
