package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.ApproachFramePayload
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.CallRideResultPayload
import com.solromex.cobblemonriderscall.network.DiscardSummonedEntityPayload
import com.solromex.cobblemonriderscall.network.RidersCallResult
import dev.architectury.networking.NetworkManager
import java.nio.file.Path
import java.util.UUID
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_243
import net.minecraft.class_5498
import net.minecraft.class_634
import net.minecraft.class_9129
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The client's rules around a call. Where a result or frame must come from the test, the server is kept from
 * answering by running only the client's half of a tick ([clientTick]); payloads are sent as the server sends them.
 */
class ClientCallRulesTest {
    private fun start(dir: Path, pokemon: Pokemon): StandInGame {
        val game = StandInGame(dir)
        game.startFabric()
        game.startServer()
        game.player.party()[0] = pokemon
        CobblemonClient.storage.selectedSlot = 0
        // One tick so the client sees the party and the selected slot before the first press.
        game.tick()
        return game
    }

    /** The server takes the calls it was kept from (so none is left for the next game), then stops. */
    private fun finish(game: StandInGame) {
        game.tick()
        game.stopServer()
    }

    /** The client's half of a tick: what the server sent arrives, the client ticks and draws a frame. */
    private fun clientTick(game: StandInGame) {
        // Payloads sent by the test arrive before the client ticks, so the tick acts on them.
        NetworkManager.runQueuedTasks(NetworkManager.Side.S2C)
        game.client.tick()
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(game.client)
        game.client.render(1f)
    }

    /**
     * The default ticks only the client, so the server cannot answer; passing frame::tick runs the
     * whole game instead.
     */
    private fun pressCall(game: StandInGame, tick: () -> Unit = { clientTick(game) }): List<CallRidePayload> {
        val before = NetworkManager.sent.size
        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith("call_selected_ride") }.click()
        tick()
        return NetworkManager.sent.drop(before).map { it.payload }.filterIsInstance<CallRidePayload>()
    }

    /**
     * The last segment of the message key: "message.cobblemon_riders_call.success" shows as
     * "success".
     */
    private fun shown(game: StandInGame) = game.clientPlayer.actionBarMessages.map { it.key!!.substringAfterLast('.') }

    private fun result(game: StandInGame, version: Int, requestId: Long, result: RidersCallResult) =
        NetworkManager.sendToPlayer(game.player, CallRideResultPayload(version.toByte(), requestId, result))

    @Test
    fun `the call key checks slot, pending request and protocol, and results resolve their own pending request once`(
        @TempDir dir: Path,
    ) {
        val game = start(dir, Pokemon(Species("Mudsdale"), bigLandForm()))
        // Slot 1 is empty: nothing is sent and invalid_slot is shown.
        CobblemonClient.storage.selectedSlot = 1
        assertEquals(emptyList<CallRidePayload>(), pressCall(game))
        assertEquals(listOf("invalid_slot"), shown(game))

        CobblemonClient.storage.selectedSlot = 0
        val first = pressCall(game).single()
        // A second press while the first request is pending sends nothing.
        assertEquals(emptyList<CallRidePayload>(), pressCall(game))
        assertEquals(listOf("invalid_slot", "request_in_progress"), shown(game))

        // A SUCCESS whose mount facts this client cannot read (a riding style it does not know) is not acted on.
        val bytes = class_9129().method_52997(4).method_52974(first.requestId).method_52997(0)
            .method_10797(UUID.randomUUID()).method_52997(9).method_52941(0f)
        repeat(6) { bytes.method_52940(0.0) }
        // Handed in as raw bytes, so the client's own decoding of the payload is what meets them.
        NetworkManager.receiveOnClient(CallRideResultPayload.TYPE, bytes.method_52997(0))
        clientTick(game)
        // The unreadable SUCCESS still resolves the pending request, as a generic failure.
        assertEquals("generic_failure", shown(game).last())
        // The same id again, or one never sent, shows nothing.
        result(game, 4, first.requestId, RidersCallResult.TIMEOUT)
        result(game, 4, first.requestId + 100, RidersCallResult.TIMEOUT)
        clientTick(game)
        // Three messages: invalid_slot, request_in_progress and generic_failure; the repeated and
        // unknown ids added none.
        assertEquals(3, shown(game).size)

        // A server on another protocol: this and every later press on the connection fail without sending.
        val second = pressCall(game).single()
        // Version 3 where the client speaks 4: a protocol mismatch.
        result(game, 3, second.requestId, RidersCallResult.TIMEOUT)
        clientTick(game)
        assertEquals(emptyList<CallRidePayload>(), pressCall(game))
        // One mismatch from the result and one from the press refused afterwards.
        assertEquals(listOf("protocol_mismatch", "protocol_mismatch"), shown(game).drop(3))
        // A new connection may call again.
        game.client.joinWorld(game.clientLevel, game.clientPlayer, class_634())
        assertEquals(1, pressCall(game).size)
        // Still five: the accepted press added no message.
        assertEquals(5, shown(game).size)
        // A call is still pending, so finish lets the server take it.
        finish(game)
    }

    @Test
    fun `approach frames move only the called entity of the open request, a discard removes only its entity`(
        @TempDir dir: Path,
    ) {
        val pokemon = Pokemon(Species("Mudsdale"), bigLandForm())
        val game = start(dir, pokemon)
        val requestId = pressCall(game).single().requestId
        // Client copies as the server's entity tracking makes them: the called Pokemon and another.
        val called = PokemonEntity(game.clientLevel, pokemon).also { it.method_5814(6.5, 64.0, 0.5) }
        val other = PokemonEntity(game.clientLevel, Pokemon(Species("Eevee"))).also { it.method_5814(-6.5, 64.0, 0.5) }
        for (entity in listOf(called, other)) {
            entity.delegate = PokemonClientDelegate()
            game.clientLevel.addEntity(entity)
        }
        fun frame(id: Long, entity: PokemonEntity, x: Double) = NetworkManager.sendToPlayer(
            game.player, ApproachFramePayload(4, id, entity.method_5628(), entity.method_5667(), x, 64.0, 0.5, 90f, 0f),
        )
        // Neither frame moves anything: the first has the wrong request id, the second names an
        // entity that was not called.
        frame(requestId + 1, called, 4.5)
        frame(requestId, other, -4.5)
        clientTick(game)
        assertEquals(listOf(6.5, -6.5), listOf(called.method_23317(), other.method_23317()))
        // The right request and entity: x becomes 3.5 and the yaw 90.
        frame(requestId, called, 3.5)
        clientTick(game)
        assertEquals(class_243(3.5, 64.0, 0.5), called.method_19538())
        assertEquals(90f, called.method_36454())

        val dimension = game.clientLevel.method_27983().method_29177()
        fun discard(entity: PokemonEntity, uuid: UUID) = NetworkManager.sendToPlayer(
            game.player, DiscardSummonedEntityPayload(4, requestId, dimension, entity.method_5628(), uuid, entity.pokemon.uuid),
        )
        // The entity id and uuid belong to different entities, so nothing is removed.
        discard(other, called.method_5667())
        clientTick(game)
        assertEquals(listOf(called, other), listOf(called, other).map { game.clientLevel.method_8469(it.method_5628()) })
        // Matching id and uuid remove only the called entity.
        discard(called, called.method_5667())
        clientTick(game)
        assertNull(game.clientLevel.method_8469(called.method_5628()))
        assertEquals(other, game.clientLevel.method_8469(other.method_5628()))
        finish(game)
    }

    @Test
    fun `the perspective key cancels the cinematic camera`(@TempDir dir: Path) {
        val game = start(dir, Pokemon(Species("Mudsdale"), bigLandForm()))
        val frame = Frame(game)
        // The full tick runs here, so the server answers the call.
        pressCall(game, frame::tick)
        // Waiting in first person the call holds the camera at the eye.
        assertEquals(0f, frame.distance)
        val perspectiveKey = game.client.field_1690.field_1824
        // Pressed for one frame only, then released.
        perspectiveKey.press()
        frame.tick()
        perspectiveKey.release()
        assertEquals(class_5498.field_26665, game.client.field_1690.method_31044())
        // Vanilla's 4 in third person: the cinematic camera is cancelled.
        assertEquals(4f, frame.distance)

        // The ride that follows is not framed: getting off leaves the camera where it is, with no easing back.
        repeat(40) { if (game.clientPlayer.method_5854() == null) frame.tick() }
        assertEquals("success", shown(game).single())
        repeat(20) { frame.tick() }
        game.player.method_5848()
        frame.tick()
        assertNull(game.clientPlayer.method_5854())
        assertEquals(class_5498.field_26665, game.client.field_1690.method_31044())
        // Still 4 after dismounting: a cancelled ride gets no easing back.
        assertEquals(4f, frame.distance)
        game.stopServer()
    }

    @Test
    fun `the controls overlay is hidden once for the called mount`(@TempDir dir: Path) {
        val game = start(dir, Pokemon(Species("Mudsdale"), bigLandForm()))
        val frame = Frame(game)
        pressCall(game, frame::tick)
        repeat(40) { if (game.clientPlayer.method_5854() == null) frame.tick() }
        val vehicle = game.clientPlayer.method_5854() as PokemonEntity
        // Only the first query for the called mount hides the overlay; every later one shows it.
        assertTrue(QuickMountControlsSuppressor.consumeInitialOverlay(vehicle))
        assertFalse(QuickMountControlsSuppressor.consumeInitialOverlay(vehicle))
        game.stopServer()
    }
}
