// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api.ClientModInitializer): the client entry point.
package net.fabricmc.api

/** The host calls `onInitializeClient()` on the class fabric.mod.json names under "client". */
fun interface ClientModInitializer {
    fun onInitializeClient()
}
