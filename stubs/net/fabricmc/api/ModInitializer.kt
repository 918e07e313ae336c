// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api.ModInitializer): the common entry point.
package net.fabricmc.api

/** The host calls `onInitialize()` on the class fabric.mod.json names under "main". */
fun interface ModInitializer {
    fun onInitialize()
}
