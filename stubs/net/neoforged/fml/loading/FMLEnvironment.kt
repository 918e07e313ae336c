// Stand-in for NeoForge FML's FMLEnvironment (net.neoforged.fml.loading.FMLEnvironment): the running distribution.
package net.neoforged.fml.loading

import net.neoforged.api.distmarker.Dist

object FMLEnvironment {
    /** The distribution; the host (as the launcher) sets it before any mod class is constructed. */
    @JvmStatic
    lateinit var dist: Dist
}
