/*
 * Fabric client entry point that runs the shared client init first, then the Fabric-specific
 * client wiring.
 */
package com.solromex.cobblemonriderscall.fabric

import com.solromex.cobblemonriderscall.CobblemonRidersCall
import net.fabricmc.api.ClientModInitializer

class CobblemonRidersCallFabricClient : ClientModInitializer {
	override fun onInitializeClient() {
		CobblemonRidersCall.initClient()
		FabricRidersCallClient.init()
	}

}
