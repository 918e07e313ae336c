// Stand-in for Cobblemon's main object: its storage (player parties) and its config.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager

object Cobblemon {
    @JvmField
    val storage = PokemonStoreManager()

    @JvmField
    var config = CobblemonConfig()
}

/** Stand-in for Cobblemon's config: only the value the mod reads. */
class CobblemonConfig(var minimumRidingScale: Float = 1.0F)
