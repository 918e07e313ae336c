package com.solromex.cobblemonriderscall.neoforge

import com.solromex.cobblemonriderscall.CobblemonRidersCall
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLEnvironment

@Mod("cobblemon_riders_call")
class CobblemonRidersCallNeoForge {
    /**
     * Common setup runs on both sides before any client-only setup.
     */
    init {
        CobblemonRidersCall.init()
        // Safe to reference the client class only because this block is unreachable on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            CobblemonRidersCall.initClient()
            CobblemonRidersCallNeoForgeClient.init()
        }
    }
}
