/*
 * Fabric entry point that forwards mod initialization to the shared CobblemonRidersCall.init.
 */
package com.solromex.cobblemonriderscall.fabric

import com.solromex.cobblemonriderscall.CobblemonRidersCall
import net.fabricmc.api.ModInitializer

class CobblemonRidersCallFabric : ModInitializer {
	override fun onInitialize() {
		CobblemonRidersCall.init()
	}

}
