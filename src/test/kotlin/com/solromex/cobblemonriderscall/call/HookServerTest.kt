/*
 * Runs a full call with the call key in a game started on a fresh temporary directory, then asks
 * the guard objects directly at two moments: while the called Pokemon is still approaching and
 * after it has been mounted. Every test must run start() first, because it assigns game, which
 * stop() shuts down after each test. start() also clears NetworkManager.sent, so a test sees only
 * its own payloads. give() and pressCall() set up the party and the call, and untilMounted() lets
 * the ride complete.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.compat.ChaseTeleportGuard
import com.solromex.cobblemonriderscall.compat.MountRecallGuard
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.CallRideResultPayload
import com.solromex.cobblemonriderscall.network.RideInputIntent
import com.solromex.cobblemonriderscall.network.RideIntentPayload
import com.solromex.cobblemonriderscall.network.RidersCallResult
import dev.architectury.networking.NetworkManager
import java.nio.file.Path
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_2851
import net.minecraft.class_3222
import net.minecraft.class_3244
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The server hooks the first commit's mixins call, asked as the woven game would ask them during a call made with
 * the call key: nothing weaves the mixins here.
 */
class HookServerTest {
    /**
     * Injected fresh for each test, so every started game gets its own directory.
     */
    @TempDir
    lateinit var dir: Path
    private lateinit var game: StandInGame

    @AfterEach
    fun stop() = game.stopServer()

    private fun start() {
        // Cleared before the game starts so that the single() on CallRideResultPayload in the
        // input-bridge test finds exactly the result of this call.
        NetworkManager.sent.clear()
        game = StandInGame(dir).apply { startFabric(); startServer() }
    }

    /**
     * Builds a land-rideable Pokemon of the given species, stores it in that party slot and
     * returns it; callers that need an entity send it out themselves.
     */
    private fun give(slot: Int, species: String) =
        Pokemon(Species(species), FormData.rideable(RidingStyle.LAND)).also { game.player.party()[slot] = it }

    /** Presses the call key for slot 0 and ticks until the server sent out or reused its entity. */
    private fun pressCall(pokemon: Pokemon): PokemonEntity {
        // Always slot 0, so the Pokemon passed in must be the one give placed in slot 0; one tick
        // lets the selection reach the game before the key is clicked.
        CobblemonClient.storage.selectedSlot = 0
        game.tick()
        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith("call_selected_ride") }.click()
        // Three ticks let the server send out or reuse the entity, and the null check below proves
        // the player is not yet on it, so the assertions that follow run mid-approach.
        repeat(3) { game.tick() }
        assertNull(game.player.method_5854())
        // Fails with a NullPointerException if the call left no entity in the Pokemon's state.
        return pokemon.entity!!
    }

    private fun untilMounted() {
        // Ticks at most 30 times and stops ticking once method_5854 is non-null, so state is read
        // right at the mount; this never fails by itself, the assertSame that follows does.
        repeat(30) { if (game.player.method_5854() == null) game.tick() }
    }

    @Test
    fun `MoveToOwnerTask may not teleport the called Pokemon to its owner while the chase runs`() {
        start()
        val pokemon = give(0, "Mudsdale")
        val chased = pressCall(pokemon)
        // A second party Pokemon out in the world, to show the guard does not cover other entities
        // of the same owner.
        val otherPartyEntity = give(1, "Ponyta").sendOut(game.level, class_243(4.5, 64.0, 4.5), null)!!
        val otherPlayer = class_3222(game.level, playerName = "Other")

        // The guard holds only for the called entity moving toward its own owner; another player
        // as target, another party Pokemon as target, or another entity moving toward the owner
        // are all let through.
        assertTrue(ChaseTeleportGuard.blocks(chased, game.player))
        assertFalse(ChaseTeleportGuard.blocks(chased, otherPlayer))
        assertFalse(ChaseTeleportGuard.blocks(chased, otherPartyEntity))
        assertFalse(ChaseTeleportGuard.blocks(otherPartyEntity, game.player))
        untilMounted()
        assertSame(chased, game.player.method_5854())
        // Once the chase has ended in the mount, the guard no longer blocks.
        assertFalse(ChaseTeleportGuard.blocks(chased, game.player))
    }

    @Test
    fun `the homing Pokemon is not pushed, and the guarded mount is forced and keeps the other party Pokemon out`() {
        start()
        val pokemon = give(0, "Mudsdale")
        val otherPartyEntity = give(1, "Ponyta").sendOut(game.level, class_243(-4.5, 64.0, 0.5), null)!!
        val wild = PokemonEntity(game.level, Pokemon(Species("Wailord"))).also { game.level.addEntity(it) }
        val stranger = class_3222(game.level, playerName = "Stranger")
        // Each mount attempt appends one row of eight answers, so the row count tells how many
        // attempts reached canAddPassenger.
        val asked = mutableListOf<List<Boolean>>()
        // The Pokemon is already out, so the call reuses this entity. canAddPassenger runs inside tryRidingPokemon's
        // startRiding, where PokemonEntityMixin's two redirects ask the guard.
        val target = object : PokemonEntity(game.level, pokemon) {
            override fun canAddPassenger(passenger: class_1297): Boolean {
                val player = passenger as class_3222
                // The forced mount is asked once with method_5660(true) set and again after it is
                // reset; the expected row shows the first refused (third entry false) and the
                // later one allowed.
                player.method_5660(true)
                val sneakingAllowed = MountRecallGuard.allowsForcedMount(this, player)
                player.method_5660(false)
                asked += listOf(
                    MountRecallGuard.matchesMountAttempt(this, player),
                    MountRecallGuard.allowsForcedMount(this, player),
                    sneakingAllowed,
                    MountRecallGuard.matchesMountAttempt(this, stranger),
                    MountRecallGuard.matchesMountAttempt(otherPartyEntity, player),
                    MountRecallGuard.blocks(this, player, otherPartyEntity),
                    MountRecallGuard.blocks(this, player, this),
                    MountRecallGuard.blocks(this, player, wild),
                )
                // Normal passenger rules still decide; the override only records the guard's
                // answers.
                return super.canAddPassenger(passenger)
            }
        }
        target.method_5814(4.5, 64.0, 0.5)
        target.method_6174(game.player.method_5667())
        pokemon.state = SentOutState(target)
        game.level.addEntity(target)

        assertSame(target, pressCall(pokemon))
        // During the approach only the called entity is shielded from pushing.
        assertTrue(CinematicHomingController.blocksPush(target))
        assertFalse(CinematicHomingController.blocksPush(otherPartyEntity))
        // No row yet, because nothing tried to mount during the approach.
        assertEquals(emptyList<Any>(), asked)
        untilMounted()
        assertSame(target, game.player.method_5854())
        // One attempt, read in order: the attempt matches and is forced for the owner, is refused
        // with method_5660 set, and is unmatched for the stranger or the other party entity; it
        // blocks the other party Pokemon but neither the mount itself nor the wild entity.
        assertEquals(listOf(listOf(true, true, false, false, false, true, false, false)), asked)
        // Push shielding ends with the mount.
        assertFalse(CinematicHomingController.blocksPush(target))
        // Outside the guarded attempt nothing is matched, forced or blocked.
        assertFalse(MountRecallGuard.matchesMountAttempt(target, game.player))
        assertFalse(MountRecallGuard.allowsForcedMount(target, game.player))
        assertFalse(MountRecallGuard.blocks(target, game.player, otherPartyEntity))
    }

    @Test
    fun `native passenger input on the called mount ends the input bridge, on any other vehicle it does not`() {
        start()
        val pokemon = give(0, "Mudsdale")
        val mount = pressCall(pokemon)
        untilMounted()
        // single() holds because start cleared the sent list; the request id ties the intents
        // below to this call.
        val result = NetworkManager.sent.map { it.payload }.filterIsInstance<CallRideResultPayload>().single()
        assertEquals(RidersCallResult.SUCCESS, result.result)
        val listener = class_3244(game.player)
        // Each intent gets a new, rising sequence number.
        var sequence = 1_000_000
        // Sends one intent whose input, while the bridge is open, shows up as 1.0 in field_6250,
        // then ticks so the server applies it.
        fun intent() {
            NetworkManager.sendToServer(RideIntentPayload(4, result.requestId, sequence++, RideInputIntent(0, 0, 1, false)))
            game.tick()
        }
        // What ServerGamePacketListenerImplMixin does at the tail of handlePlayerInput.
        fun nativeInput() {
            listener.handlePlayerInput(class_2851(0f, 0f, false, false))
            RideCallSessionManager.onNativePassengerInput(game.player)
        }

        val other = PokemonEntity(game.level, Pokemon(Species("Rapidash"), FormData.rideable(RidingStyle.LAND)))
        game.level.addEntity(other)
        // Native input while on a different Pokemon must leave the bridge open, as the 1.0 read
        // after the next intent shows.
        game.player.method_5873(other, true)
        nativeInput()
        game.player.method_5873(mount, true)
        intent()
        assertEquals(1.0f, game.player.field_6250)

        // The same native input on the called mount closes the bridge, so the intent after it is
        // no longer applied and 0.0 is read.
        nativeInput()
        intent()
        assertEquals(0.0f, game.player.field_6250)
    }
}
