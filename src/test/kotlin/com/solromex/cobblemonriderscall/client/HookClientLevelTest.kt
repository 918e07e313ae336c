package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.DiscardSummonedEntityPayload
import dev.architectury.networking.NetworkManager
import java.nio.file.Path
import java.util.UUID
import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_5321
import net.minecraft.class_634
import net.minecraft.class_638
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** ClientSpawnCleanupSynchronizer.onEntityAdded, called as ClientLevelMixin does at the end of the client level's addEntity. */
class HookClientLevelTest {
    private lateinit var game: StandInGame
    /**
     * The discard payload carries this Pokemon's uuid, so an arrival only matches when it carries
     * this same Pokemon object.
     */
    private val pokemon = Pokemon(Species("Mudsdale"))

    private fun start(dir: Path) {
        game = StandInGame(dir).apply { startFabric(); startServer(); tick() }
    }

    /** The server's discard of a Pokemon entity it spawned, delivered to the client at the next tick. */
    private fun discard(entityId: Int, entityUuid: UUID, version: Byte = 4) {
        val dimension = game.level.method_27983().method_29177()
        // Version defaults to 4, the one the client accepts; version 3 leaves no tombstone.
        NetworkManager.sendToPlayer(game.player, DiscardSummonedEntityPayload(version, 1L, dimension, entityId, entityUuid, pokemon.uuid))
        game.tick()
    }

    /** A Pokemon entity arriving in a client level; the host's entity copy removes it again at the next tick. */
    private fun arrive(id: Int, uuid: UUID, carried: Pokemon = pokemon, level: class_638 = game.clientLevel): PokemonEntity {
        val entity = PokemonEntity(level, carried).apply { method_5838(id); method_5826(uuid) }
        level.addEntity(entity)
        // The hook runs after addEntity, matching the end-of-method call, so the entity is already
        // in the level when it is removed.
        ClientSpawnCleanupSynchronizer.onEntityAdded(level, entity)
        return entity
    }

    @Test
    fun `a Pokemon whose discard arrived first is removed as it is added`(@TempDir dir: Path) {
        start(dir)
        val uuid = UUID.randomUUID()
        // The discard is delivered before the entity arrives, which is the order the tombstone
        // exists for.
        discard(4001, uuid)
        val late = arrive(4001, uuid)
        assertTrue(late.method_31481())
        assertNull(game.clientLevel.method_8469(4001))
        // Another entity that then takes the id under another UUID is not the discarded one.
        val other = arrive(4001, UUID.randomUUID())
        assertFalse(other.method_31481())
        assertSame(other, game.clientLevel.method_8469(4001))
    }

    @Test
    fun `only an exact match of a live tombstone on this connection is removed`(@TempDir dir: Path) {
        start(dir)
        val uuid = UUID.randomUUID()
        discard(4002, uuid)
        // Same entity id and UUID but another Pokemon, or the same in another dimension: both stay.
        assertFalse(arrive(4002, uuid, carried = Pokemon(Species("Mudsdale"))).method_31481())
        // This fresh client level only differs from the game's in its dimension key.
        val nether = class_638(class_5321.ofWorld(class_2960("minecraft", "the_nether")))
        assertFalse(arrive(4002, uuid, level = nether).method_31481())
        // A payload of another protocol version leaves no tombstone.
        val otherVersion = UUID.randomUUID()
        discard(4003, otherVersion, version = 3)
        assertFalse(arrive(4003, otherVersion).method_31481())
        // A tombstone lives 200 ticks: still there after 198 more, gone after 200.
        val lasting = UUID.randomUUID()
        val expiring = UUID.randomUUID()
        discard(4004, lasting)
        discard(4005, expiring)
        // The second discard's tick also ages tombstone 4004, so it is always one tick older than
        // 4005. 4004 is checked before the last two ticks and 4005 after them.
        repeat(197) { game.tick() }
        assertTrue(arrive(4004, lasting).method_31481())
        repeat(2) { game.tick() }
        assertFalse(arrive(4005, expiring).method_31481())
        // A new connection clears the tombstones of the old one.
        val reconnected = UUID.randomUUID()
        discard(4006, reconnected)
        // A new connection object is enough to clear tombstones, even with the same level and
        // player.
        game.client.joinWorld(game.clientLevel, game.clientPlayer, class_634())
        assertFalse(arrive(4006, reconnected).method_31481())
    }
}
