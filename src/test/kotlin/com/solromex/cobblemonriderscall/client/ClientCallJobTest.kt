package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.RideIntentPayload
import com.solromex.cobblemonriderscall.network.RidersCallResult
import dev.architectury.networking.NetworkManager
import java.nio.file.Path
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_1297
import net.minecraft.class_4048
import net.minecraft.class_5498
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The call as the player's client lives it, on the Fabric client the start initialises. Nothing weaves the mixins
 * here, so [frame] does what the woven game would around each tick: the mount camera handler's return hooks, the
 * passenger-added hook, the third-person camera's distance and anchor hooks, and the posed seat locator.
 */
class ClientCallJobTest {
    /** A started game whose selected slot holds a 3-block Pokemon: its framed distance (about 7.2) differs from vanilla's 4. */
    private fun start(dir: Path) = StandInGame(dir).apply {
        // The Pokemon goes into party slot 0, which is selected, so the call key calls it.
        startFabric()
        startServer()
        player.party()[0] = Pokemon(Species("Mudsdale"), bigLandForm())
        CobblemonClient.storage.selectedSlot = 0
    }

    @Test
    fun `V calls the selected Pokemon, the success hands the mount over and the camera frames the ride and comes back`(
        @TempDir dir: Path,
    ) {
        val game = start(dir)
        val frame = Frame(game)
        frame.tick()
        // Counted before the press, so only payloads the press sent are examined.
        val sentBefore = NetworkManager.sent.size

        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith("call_selected_ride") }.click()
        frame.tick()
        val call = NetworkManager.sent.drop(sentBefore).map { it.payload }.filterIsInstance<CallRidePayload>().single()
        assertEquals(0, call.selectedSlot.toInt())
        // Intents for the same request are already on their way with the call.
        assertTrue(NetworkManager.sent.any { (it.payload as? RideIntentPayload)?.requestId == call.requestId })
        // While waiting for the ride the camera is in first person.
        assertEquals(class_5498.field_26664, game.client.field_1690.method_31044())

        // Up to 40 ticks, stopping once the client player rides.
        repeat(40) { if (game.clientPlayer.method_5854() == null) frame.tick() }
        val vehicle = game.clientPlayer.method_5854() as PokemonEntity
        assertEquals(listOf("message.cobblemon_riders_call.success"), game.clientPlayer.actionBarMessages.map { it.key })
        // The mount hand-over gave the client copy the riding behaviour of the style the server mounted.
        assertEquals(RidingStyle.LAND, vehicle.ridingController?.context?.style)

        // While riding, third person behind, the distance easing out from first person to the framed distance.
        val distances = (1..30).map {
            frame.tick()
            assertEquals(class_5498.field_26665, game.client.field_1690.method_31044())
            frame.distance
        }
        val target = distances.last()
        // Above 6: the framed distance, about 7.2 for the 3-block box, and not vanilla's 4.
        assertTrue(target > 6f, "framed distance $target")
        assertTrue(distances.zipWithNext().all { (a, b) -> b >= a } && distances.any { it > 0f && it < target / 2 }, "$distances")

        // Off the Pokemon the camera eases back in, still behind, and then gives first person back.
        game.player.method_5848()
        frame.tick()
        assertEquals(null, game.clientPlayer.method_5854())
        val back = (1..14).map {
            assertEquals(class_5498.field_26665, game.client.field_1690.method_31044())
            // Read before ticking, so the first sample is the first frame after the dismount.
            frame.distance.also { frame.tick() }
        }
        assertTrue(back.first() < target && back.zipWithNext().all { (a, b) -> b <= a }, "$back")
        // After the 14 easing frames, three more ticks bring first person back.
        repeat(3) { frame.tick() }
        assertEquals(class_5498.field_26664, game.client.field_1690.method_31044())
        game.stopServer()
    }

    /** MountedCameraTypeHandlerMixin's redirects, asked as the mount, dismount or riding-style change reaches the client. */
    @Test
    fun `Cobblemon's mount, dismount and riding-style camera changes are held back only for the called ride`(
        @TempDir dir: Path,
    ) {
        val game = start(dir)
        val frame = Frame(game)
        val player = game.clientPlayer
        // A ride that was not called: Cobblemon's camera changes go through.
        val other = PokemonEntity(game.level, Pokemon(Species("Rapidash"), FormData.rideable(RidingStyle.LAND)))
        game.level.addEntity(other)
        game.player.method_5873(other, true)
        frame.tick()
        val otherCopy = player.method_5854() as PokemonEntity
        assertFalse(CinematicCameraController.shouldSuppressCobblemonMountCamera(player, otherCopy))
        assertFalse(CinematicCameraController.shouldSuppressCobblemonTransitionCamera(player))
        assertFalse(CinematicCameraController.shouldSuppressCobblemonDismountCamera(player, otherCopy))
        game.player.method_5848()
        game.player.method_5814(0.5, 64.0, 0.5)
        frame.tick()

        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith("call_selected_ride") }.click()
        repeat(40) { if (player.method_5854() == null) frame.tick() }
        val vehicle = player.method_5854() as PokemonEntity
        assertTrue(CinematicCameraController.shouldSuppressCobblemonMountCamera(player, vehicle))
        // Suppression is tied to the player who called: another entity in the player position is
        // not held back.
        assertFalse(CinematicCameraController.shouldSuppressCobblemonMountCamera(otherCopy, vehicle))
        // Ten ticks into the ride, so the riding-style transition check runs mid-ride.
        repeat(10) { frame.tick() }
        assertTrue(CinematicCameraController.shouldSuppressCobblemonTransitionCamera(player))
        assertFalse(CinematicCameraController.shouldSuppressCobblemonTransitionCamera(otherCopy))
        // A riding-style change that switched the camera anyway is put back by the return hook.
        game.client.field_1690.method_31043(class_5498.field_26664)
        CinematicCameraController.onCobblemonCameraTransition(player)
        assertEquals(class_5498.field_26665, game.client.field_1690.method_31044())
        assertTrue(CinematicCameraController.shouldSuppressCobblemonDismountCamera(player, vehicle))

        game.player.method_5848()
        // After dismounting and 20 ticks, first person is back and no change is held back any
        // longer.
        repeat(20) { frame.tick() }
        assertEquals(class_5498.field_26664, game.client.field_1690.method_31044())
        assertFalse(CinematicCameraController.shouldSuppressCobblemonTransitionCamera(player))
        assertFalse(CinematicCameraController.shouldSuppressCobblemonDismountCamera(player, vehicle))
        game.stopServer()
    }
}

/** A land-rideable form with a 3-block box. */
internal fun bigLandForm(): FormData {
    val land = FormData.rideable(RidingStyle.LAND)
    // Only the hitbox is replaced, with a 3 by 3 box; the land behaviour and riding stay.
    return FormData(hitbox = class_4048.method_18385(3f, 3f), behaviour = land.behaviour, riding = land.riding)
}

/** One game tick, then what the woven game does for the client around it, as in [ClientCallJobTest]. */
internal class Frame(private val game: StandInGame) {
    /**
     * Last vehicle seen; a change of identity triggers the mount and dismount hooks.
     */
    private var vehicle: class_1297? = null
    /**
     * Starts at vanilla's 4 until the first tick resolves it.
     */
    var distance = 4f
        private set

    fun tick() {
        game.tick()
        val player = game.clientPlayer
        val now = player.method_5854()
        if (now !== vehicle) {
            (vehicle as? PokemonEntity)?.let { CinematicCameraController.onCobblemonCameraDismount(player, it) }
            (now as? PokemonEntity)?.let {
                CinematicCameraController.onCobblemonCameraMount(player, it)
                CinematicCameraController.onPokemonPassengerAdded(player, it)
            }
            vehicle = now
        }
        (now as? PokemonEntity)?.let { ride ->
            ride.getSeatForPassenger(player)?.let { (ride.delegate as PokemonClientDelegate).locatorStates[it.locator] = ride.method_19538() }
        }
        // Anchor first, then distance, on every tick.
        CinematicCameraController.resolveDetachedAnchor(player.method_5836(1f))
        distance = CinematicCameraController.resolveDetachedDistance(4f)
    }
}
