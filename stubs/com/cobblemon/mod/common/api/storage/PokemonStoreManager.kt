// Stand-in for Cobblemon's PokemonStoreManager: each player's party, by player UUID.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_3222

class PokemonStoreManager {
    private val parties = ConcurrentHashMap<UUID, PlayerPartyStore>()

    /** The party stays the same object for the UUID; the registry access is not needed here. */
    fun getParty(playerUuid: UUID, registryAccess: Any? = null): PlayerPartyStore =
        parties.computeIfAbsent(playerUuid, ::PlayerPartyStore)

    fun getParty(player: class_3222): PlayerPartyStore = getParty(player.method_5667()).also { it.player = player }
}
