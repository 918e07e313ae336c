/*
 * Holds short-lived tombstones for summoned Pokémon entities the server asks the client to
 * discard, and removes any matching client entity at once, on every tick and whenever one is added
 * to the level. A tombstone only matches when dimension, entity id, entity UUID and Pokémon UUID
 * all agree. All state lives in this singleton and is shared by the three entry points, each of
 * which first calls synchronizeConnection so tombstones from an earlier connection never leak into
 * a new one.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.network.DiscardSummonedEntityPayload
import com.solromex.cobblemonriderscall.network.RidersCallProtocol
import java.util.UUID
import net.minecraft.class_1297
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_634
import net.minecraft.class_638

internal object ClientSpawnCleanupSynchronizer {
    private const val TOMBSTONE_TICKS = 200
    /**
     * Re-sending the same key only resets its countdown; insertion order decides which key
     * firstOrNull finds first.
     */
    private val tombstones = LinkedHashMap<TombstoneKey, Int>()
    private var activeConnection: class_634? = null

    fun accept(client: class_310, payload: DiscardSummonedEntityPayload) {
        synchronizeConnection(client)
        // Mismatched protocol versions and negative entity ids are ignored, though the connection
        // check has already run.
        if (payload.protocolVersion != RidersCallProtocol.VERSION || payload.entityId < 0) return
        val key = TombstoneKey(payload.dimensionId, payload.entityId, payload.entityUuid, payload.pokemonUuid)
        tombstones[key] = TOMBSTONE_TICKS
        // The tombstone stays after a successful removal, so a later re-add of the same entity is
        // also caught.
        client.field_1687?.let { removeIfMatched(it, key) }
    }

    fun tick(client: class_310) {
        synchronizeConnection(client)
        if (tombstones.isEmpty()) return
        val level = client.field_1687
        val iterator = tombstones.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            level?.let { removeIfMatched(it, entry.key) }
            // A fresh entry at 200 counts down to 1 over 199 unpaused ticks and is dropped on the
            // next tick, after one last match attempt.
            if (entry.value <= 1) {
                iterator.remove()
            } else if (!client.method_1493()) {
                entry.setValue(entry.value - 1)
            }
        }
    }

    @JvmStatic
    fun onEntityAdded(level: class_638, entity: class_1297) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (entity !is PokemonEntity || tombstones.isEmpty()) return
        // Matching does not consume the tombstone; it stays until it expires.
        val key = tombstones.keys.firstOrNull { candidate ->
            candidate.dimensionId == level.method_27983().method_29177() &&
                candidate.entityId == entity.method_5628() &&
                candidate.entityUuid == entity.method_5667() &&
                candidate.pokemonUuid == entity.pokemon.uuid
        } ?: return
        removeIfMatched(level, key)
    }

    private fun removeIfMatched(level: class_638, key: TombstoneKey): Boolean {
        if (level.method_27983().method_29177() != key.dimensionId) return false
        val entity = level.method_8469(key.entityId) as? PokemonEntity ?: return false
        if (entity.method_5667() != key.entityUuid || entity.pokemon.uuid != key.pokemonUuid) return false
        level.method_2945(entity.method_5628(), class_1297.class_5529.field_26999)
        return true
    }

    private fun synchronizeConnection(client: class_310) {
        val current = client.method_1562()
        // Identity comparison, so a new connection object or a change to or from null clears every
        // tombstone.
        if (current !== activeConnection) {
            activeConnection = current
            tombstones.clear()
        }
    }

    private data class TombstoneKey(
        val dimensionId: class_2960,
        val entityId: Int,
        val entityUuid: UUID,
        val pokemonUuid: UUID,
    )
}
