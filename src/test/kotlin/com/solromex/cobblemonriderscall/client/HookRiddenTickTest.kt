package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.SuccessfulMountSync
import java.nio.file.Path
import net.minecraft.class_243
import net.minecraft.class_634
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** ClientMountSynchronizer's ridden hooks, called as PokemonEntityClientMixin does before the Pokemon's ridden input and tick. */
class HookRiddenTickTest {
    private lateinit var game: StandInGame
    /**
     * onRideSucceeded is keyed by this Pokemon's uuid, so every success here refers to this one
     * Pokemon.
     */
    private val pokemon = Pokemon(Species("Mudsdale"), FormData.rideable(RidingStyle.LAND))
    private lateinit var mount: PokemonEntity

    /** The Pokemon stands out next to the player; returns the client's copy of it. */
    private fun start(dir: Path): PokemonEntity {
        game = StandInGame(dir).apply { startFabric(); startServer() }
        mount = PokemonEntity(game.level, pokemon).apply { method_5814(1.5, 64.0, 0.5) }
        game.level.addEntity(mount)
        game.tick()
        // This is the client copy looked up by the server entity's id. The sync must land on this
        // object, not on the server's.
        return game.clientLevel.method_8469(mount.method_5628()) as PokemonEntity
    }

    /** A SUCCESS result's mount sync, handed on as FabricRidersCallClient.handleResult does: face yaw 90 and move. */
    private fun succeed(vehicle: PokemonEntity) = ClientMountSynchronizer.onRideSucceeded(
        game.client,
        pokemon.uuid,
        SuccessfulMountSync(vehicle.method_5667(), RidingStyle.LAND, 90f, class_243(0.2, 0.0, 0.0), class_243(0.0, 0.0, 0.2)),
    )

    /** The server seats the player; the client sees it at the next tick. */
    private fun mountPlayer() {
        game.player.method_5873(mount, true)
        game.tick()
    }

    @Test
    fun `a success whose mount sync waits is applied on the first ridden tick`(@TempDir dir: Path) {
        val vehicle = start(dir)
        // The success reaches the client before the client sees the player on the Pokemon, so the sync waits.
        succeed(vehicle)
        mountPlayer()
        assertSame(vehicle, game.clientPlayer.method_5854())
        // The player is seated but the sync has not run yet, so the riding context is still empty.
        assertNull(vehicle.ridingController!!.context)
        ClientMountSynchronizer.beforePokemonTickRidden(vehicle, game.clientPlayer)
        assertEquals(RidingStyle.LAND, vehicle.ridingController!!.context?.style)
        assertEquals(90f, vehicle.method_36454())
        assertEquals(class_243(0.2, 0.0, 0.0), vehicle.method_18798())
    }

    @Test
    fun `only the local player's ride of the expected Pokemon applies the waiting sync, once and in time`(@TempDir dir: Path) {
        val vehicle = start(dir)
        succeed(vehicle)
        mountPlayer()
        // Another driver (the server's player object) or a Pokemon the player doesn't ride leave it waiting.
        ClientMountSynchronizer.beforePokemonGetRiddenInput(vehicle, game.player)
        // This is a new Pokemon entity that nobody rides.
        ClientMountSynchronizer.beforePokemonTickRidden(PokemonEntity(game.clientLevel, pokemon), game.clientPlayer)
        assertNull(vehicle.ridingController!!.context)
        // The ridden input comes first in a ridden tick and applies it; the tick after finds it spent.
        ClientMountSynchronizer.beforePokemonGetRiddenInput(vehicle, game.clientPlayer)
        assertEquals(90f, vehicle.method_36454())
        // The yaw is set away from 90 by hand: if the next tick reapplied the sync, it would put
        // 90 back.
        vehicle.method_36456(10f)
        ClientMountSynchronizer.beforePokemonTickRidden(vehicle, game.clientPlayer)
        assertEquals(10f, vehicle.method_36454())

        /** Off and a new success, [wait] ticks, on again, [beforeRide], one ridden tick: the yaw it leaves. */
        fun resync(wait: Int, beforeRide: () -> Unit = {}): Float {
            // Dismounting and ticking first clear the earlier ride, so the new success waits
            // again.
            game.player.method_5848()
            game.tick()
            succeed(vehicle)
            // mountPlayer adds one more tick. So resync(39) waits 40 ticks (expired) and
            // resync(38) waits 39 (still applied).
            repeat(wait) { game.tick() }
            mountPlayer()
            beforeRide()
            ClientMountSynchronizer.beforePokemonTickRidden(vehicle, game.clientPlayer)
            return vehicle.method_36454()
        }
        // Waiting lasts 40 client ticks: after 40 the first ridden tick no longer applies it (the host keeps the
        // client copy's yaw at the server's, 0).
        assertEquals(0f, resync(39))
        // One tick short of that it still applies.
        assertEquals(90f, resync(38))
        // A new connection drops a waiting sync.
        assertEquals(0f, resync(0) { game.client.joinWorld(game.clientLevel, game.clientPlayer, class_634()) })
    }
}
