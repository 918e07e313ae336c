/*
 * Holds the mod's id, display name and shared logger, and exposes two startup hooks: init sets up
 * the config manager, then the ride-call service's event hooks, then common networking, and logs
 * only after all three; initClient only registers client commands.
 */
package com.solromex.cobblemonriderscall

import com.solromex.cobblemonriderscall.call.CallRideService
import com.solromex.cobblemonriderscall.client.RidersCallClientCommands
import com.solromex.cobblemonriderscall.config.RidersCallConfigManager
import com.solromex.cobblemonriderscall.network.RidersCallNetworking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CobblemonRidersCall {
    const val MOD_ID = "cobblemon_riders_call"
    const val MOD_NAME = "Cobblemon: Rider's Call"

    @JvmField
    val LOGGER: Logger = LoggerFactory.getLogger(MOD_NAME)

    fun init() {
        RidersCallConfigManager.init()
        CallRideService.init()
        RidersCallNetworking.initCommon()
        LOGGER.info("Initializing {}", MOD_NAME)
    }

    fun initClient() {
        RidersCallClientCommands.init()
        LOGGER.debug("Initializing {} client", MOD_NAME)
    }
}
