/*
 * Tests the server-side ride call by driving a fresh StandInGame in each test, started through the
 * Fabric entry points and the server start. A test fills server party slots, queues a
 * CallRidePayload through NetworkManager and ticks the host, then reads what the client was sent
 * from NetworkManager.sent. send, results and call form one path: send returns a request id,
 * results filters the sent log by that id, and call expects exactly one answer. Since the mod
 * starts once per process, only the first test's startFabric runs the entry points; later tests
 * reuse that start.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.ApproachFramePayload
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.CallRideResultPayload
import com.solromex.cobblemonriderscall.network.DiscardSummonedEntityPayload
import com.solromex.cobblemonriderscall.network.RideInputIntent
import com.solromex.cobblemonriderscall.network.RideIntentPayload
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.solromex.cobblemonriderscall.network.RidersCallResult.*
import dev.architectury.event.events.common.PlayerEvent
import dev.architectury.networking.NetworkManager
import java.nio.file.Path
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_2338
import net.minecraft.class_2680
import net.minecraft.class_3611
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The ride call on the server: a `call_ride` from the client to its `call_ride_result`, through the start's host. */
class CallRideTest {
    /**
     * Each test gets its own temporary game folder, which StandInGame sets as Platform.gameFolder.
     */
    @TempDir
    lateinit var dir: Path
    private lateinit var game: StandInGame
    /**
     * Ids climb from 1000 with every request in a test, so results(id) never mixes the answers of
     * two requests.
     */
    private var nextRequestId = 1000L

    private fun start() {
        // The sent log lives on NetworkManager, not on the game, so it is cleared first to keep an
        // earlier test's payloads out of this test's lookups.
        NetworkManager.sent.clear()
        game = StandInGame(dir).apply { startFabric(); startServer() }
    }

    @AfterEach
    fun stop() = game.stopServer()

    /**
     * Uses plain FormData when no style is given (not rideable) and returns the Pokemon, so a test
     * can find its entity and state later; the next tick copies slots 0..5 into client storage.
     */
    private fun give(slot: Int, species: String, vararg styles: RidingStyle) =
        Pokemon(Species(species), if (styles.isEmpty()) FormData() else FormData.rideable(*styles))
            .also { game.player.party()[slot] = it }

    private fun ticks(n: Int) = repeat(n) { game.tick() }

    /** Sends a raw `call_ride` as the client does, runs [after] ticks and returns its request id. */
    private fun send(slot: Int, after: Int = 1): Long {
        // The payload is only queued here; the first tick's C2S queue run hands it to the server,
        // so after must be at least 1 for any answer.
        val id = nextRequestId++
        NetworkManager.sendToServer(CallRidePayload(4, slot.toByte(), id))
        ticks(after)
        return id
    }

    /** The results the client was sent for a request. */
    private fun results(id: Long) = NetworkManager.sent.mapNotNull { (it.payload as? CallRideResultPayload)?.takeIf { p -> p.requestId == id } }

    /** Sends a call, waits out the cooldown and returns the one result the client got. */
    private fun call(slot: Int, after: Int = 12): RidersCallResult = results(send(slot, after)).single().result

    /**
     * Matches by identity (===), so only entities made for this very Pokemon object count.
     */
    private fun entitiesOf(pokemon: Pokemon) = game.level.allEntities().filter { it is PokemonEntity && it.pokemon === pokemon }

    @Test
    fun `the call key brings the selected land Pokemon and the player rides it`() {
        start()
        val pokemon = give(0, "Mudsdale", RidingStyle.LAND)
        CobblemonClient.storage.selectedSlot = 0
        game.tick()
        // The click goes through the mod's registered key, as a player's press would, with no
        // payload built here.
        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith("call_selected_ride") }.click()
        fun answers() = NetworkManager.sent.map { it.payload }.filterIsInstance<CallRideResultPayload>()
        // Ticks until the first result arrives, at most 30 ticks, so the check below sees the
        // state right at the answer.
        for (tick in 1..30) if (answers().isEmpty()) game.tick()

        val mount = pokemon.entity!!
        assertSame(mount, game.player.method_5854())
        val result = answers().single()
        assertEquals(SUCCESS, result.result)
        assertEquals(mount.method_5667(), result.successfulMount!!.targetEntityUuid)
        assertEquals(RidingStyle.LAND, result.successfulMount!!.style)
        // Counts only approach frames tied to this mount's UUID; a land call sends exactly 16
        // before the result.
        assertEquals(16, NetworkManager.sent.count { (it.payload as? ApproachFramePayload)?.entityUuid == mount.method_5667() })
        assertEquals("Your Pokémon answered the call.", game.clientPlayer.actionBarMessages.last().string)
        assertEquals("Mudsdale", game.clientPlayer.method_5854()!!.method_5477().string)

        // For a short bridge after the mount, ride intents still feed the player's input.
        NetworkManager.sendToServer(RideIntentPayload(4, result.requestId, 1_000_000, RideInputIntent(1, 0, 1, true)))
        game.tick()
        assertEquals(1.0f, game.player.field_6250)
        assertEquals(1.0f, game.player.field_6212)
        assertTrue(game.player.method_5624())
    }

    @Test
    fun `malformed, repeated and early requests are refused before any work`() {
        start()
        give(0, "Mudsdale", RidingStyle.LAND)
        // Another protocol version is answered PROTOCOL_MISMATCH, in the client's own version.
        val mismatched = nextRequestId++
        NetworkManager.sendToServer(CallRidePayload(3, 0, mismatched))
        // The refusal carries the client's own version 3 back, not the server's 4.
        ticks(10)
        assertEquals(listOf(PROTOCOL_MISMATCH to 3.toByte()), results(mismatched).map { it.result to it.protocolVersion })
        // A slot outside 0..5 is answered once per ten-tick window, however often it is sent.
        val outside = List(3) { nextRequestId++ }
        // All three are queued in one tick; only the first gets INVALID_SLOT and the other two are
        // dropped.
        outside.forEach { NetworkManager.sendToServer(CallRidePayload(4, 9, it)) }
        game.tick()
        assertEquals(listOf(INVALID_SLOT), outside.flatMap { results(it) }.map { it.result })
        // Trace: the first answer came on tick 1; this -1 is handled on tick 2 and gets nothing,
        // then 9 ticks run through tick 10. Slot 6 is handled on tick 11, past the ten-tick
        // window, and is answered.
        assertEquals(emptyList<CallRideResultPayload>(), results(send(-1, after = 9)))
        assertEquals(INVALID_SLOT, call(6, after = 1))

        // Lets the invalid-slot window lapse before testing an empty slot.
        ticks(10)
        assertEquals(INVALID_SLOT, call(3, after = 1)) // an empty slot
        assertEquals(COOLDOWN, call(0, after = 1)) // the refused call still started the cooldown
        // Waits out the cooldown that the empty-slot refusal started.
        ticks(10)
        // Two ticks in, the call is still underway, so a second call for the same slot meets it.
        val running = send(0, after = 2)
        assertEquals(REQUEST_IN_PROGRESS, call(0, after = 1))
        ticks(30)
        // The running request still ends with one SUCCESS once its chase has had 30 more ticks.
        assertEquals(SUCCESS, results(running).single().result)
    }

    @Test
    fun `a Pokemon that cannot carry the player is not sent out`() {
        start()
        val unrideable = give(0, "Magikarp")
        val fainted = give(1, "Ponyta", RidingStyle.LAND).apply { currentHealth = 0 }
        // Each call's default 12 ticks are enough for the next call to clear the cooldown.
        assertEquals(NOT_RIDEABLE, call(0))
        assertEquals(FAINTED_OR_BUSY, call(1))
        // Neither refused Pokemon got an entity in the server level.
        assertEquals(emptyList<Any>(), entitiesOf(unrideable) + entitiesOf(fainted))
    }

    @Test
    fun `the player's surroundings decide whether and where the Pokemon may come`() {
        start()
        val pokemon = give(0, "Mudsdale", RidingStyle.LAND)
        // The player stands at y 64 on the stone layer at y 63, so these are the two blocks they
        // occupy.
        val feet = class_2338(0, 64, 0)
        val head = class_2338(0, 65, 0)
        game.level.setFluid(feet, class_3611.LAVA)
        assertEquals(LAVA_UNSUPPORTED, call(0))
        game.level.setFluid(feet, class_3611.WATER)
        game.level.setFluid(head, class_3611.WATER)
        // With water at both feet and head, a LAND-only Mudsdale is refused for the liquid.
        assertEquals(WRONG_ENVIRONMENT_LIQUID, call(0))
        // Walled in: stone all around, leaving the player only the two blocks they stand in.
        game.level.setBlocks(-12, 64, -12, 12, 72, 12, class_2680.STONE)
        game.level.setBlock(feet, class_2680.AIR)
        game.level.setBlock(head, class_2680.AIR)
        assertEquals(NO_SPAWN_POSITION, call(0))
        // The refusal leaves no entity and the Pokemon stays in its inactive state.
        assertEquals(emptyList<Any>(), entitiesOf(pokemon))
        assertInstanceOf(InactivePokemonState::class.java, pokemon.state)
    }

    @Test
    fun `quitting mid-chase removes the Pokemon the call sent out and tells the client`() {
        start()
        val pokemon = give(0, "Mudsdale", RidingStyle.LAND)
        // After 5 ticks the Pokemon is out but the player is not yet mounted: the chase is still
        // running.
        val id = send(0, after = 5)
        val chased = pokemon.entity!!
        assertNull(game.player.method_5854())

        // Quitting mid-chase discards the entity, returns the Pokemon to the inactive state and
        // sends one DiscardSummonedEntityPayload with the request id, UUID and entity id; no
        // result is sent for the request.
        PlayerEvent.PLAYER_QUIT.invoker().quit(game.player)
        assertTrue(chased.method_31481())
        assertInstanceOf(InactivePokemonState::class.java, pokemon.state)
        assertEquals(emptyList<PokemonEntity>(), entitiesOf(pokemon))
        val discard = NetworkManager.sent.map { it.payload }.filterIsInstance<DiscardSummonedEntityPayload>().single()
        assertEquals(id, discard.requestId)
        assertEquals(chased.method_5667(), discard.entityUuid)
        assertEquals(chased.method_5628(), discard.entityId)
        assertEquals(emptyList<CallRideResultPayload>(), results(id))
    }

    @Test
    fun `a chase still unfinished at its deadline ends with TIMEOUT and takes the Pokemon back`() {
        start()
        val pokemon = give(0, "Mudsdale", RidingStyle.LAND)
        val id = send(0)
        val chased = pokemon.entity!!
        // The world runs on for the whole chase timeout (120 ticks) while the chase gets no frame: the server ticks
        // without the post-tick in which sessions advance.
        repeat(120) { game.server.tick() }
        // One full tick runs the post-tick, where the overdue chase ends with TIMEOUT and its
        // entity is discarded.
        game.tick()
        assertEquals(TIMEOUT, results(id).single().result)
        assertNull(game.player.method_5854())
        assertTrue(chased.method_31481())
        assertInstanceOf(InactivePokemonState::class.java, pokemon.state)
        assertEquals(chased.method_5667(), NetworkManager.sent.map { it.payload }.filterIsInstance<DiscardSummonedEntityPayload>().single().entityUuid)
    }

    @Test
    fun `a call while riding another party Pokemon mounts the new one and recalls the old`() {
        start()
        val first = give(0, "Mudsdale", RidingStyle.LAND)
        val second = give(1, "Rapidash", RidingStyle.LAND)
        // Thirty ticks let the first call finish its chase and mount the player.
        assertEquals(SUCCESS, call(0, after = 30))
        val old = first.entity!!
        assertSame(old, game.player.method_5854())

        // The second call mounts Rapidash directly from the saddle; the old mount is discarded and
        // Mudsdale goes back to the inactive state.
        val id = send(1, after = 40)
        assertEquals(SUCCESS, results(id).single().result)
        assertSame(second.entity, game.player.method_5854())
        assertTrue(old.method_31481())
        assertInstanceOf(InactivePokemonState::class.java, first.state)
        assertEquals("Rapidash", game.clientPlayer.method_5854()!!.method_5477().string)
    }
}
