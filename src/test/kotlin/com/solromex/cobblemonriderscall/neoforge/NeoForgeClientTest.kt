/*
 * Starts the mod through its NeoForge client path, with a rideable land Pokemon in slot 0 via
 * startGame, and checks two things: the key list and a V call answered by a mount; and the
 * detached-distance event listener, which swaps in the cinematic distance only while a call holds
 * the camera, converts it to the event's scaled units, and starts from whatever distance an
 * earlier listener set.
 */
package com.solromex.cobblemonriderscall.neoforge

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.client.CinematicCameraController
import com.solromex.cobblemonriderscall.example.StandInGame
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.RidersCallResult
import dev.architectury.networking.NetworkManager
import java.nio.file.Path
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_5498
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lwjgl.glfw.GLFW

/** The mod started as NeoForge starts it on the client dist; this JVM never starts Fabric. */
class NeoForgeClientTest {
    @TempDir lateinit var dir: Path

    private fun startGame(): StandInGame = StandInGame(dir).apply {
        startNeoForge()
        startServer()
        player.party()[0] = Pokemon(Species("Mudsdale"), FormData.rideable(RidingStyle.LAND))
        CobblemonClient.storage.selectedSlot = 0
        tick()
    }

    private fun StandInGame.pressCall() = modKeys.first { it.translationKey.endsWith("call_selected_ride") }.click()

    /** What the NeoForge camera does each frame: posts the event and uses the distance the listeners leave. */
    private fun cameraDistance(scale: Float, distance: Float): Float =
        NeoForge.EVENT_BUS.post(CalculateDetachedCameraDistanceEvent(scale, distance)).distance

    @Test
    fun `NeoForge start registers both keys and V sends a call that gets answered`() {
        val game = startGame()
        assertEquals(
            listOf("key.cobblemon_riders_call.call_selected_ride" to GLFW.GLFW_KEY_V,
                "key.cobblemon_riders_call.open_camera_settings" to GLFW.GLFW_KEY_G),
            game.modKeys.map { it.translationKey to it.defaultKeyCode })
        // The NeoForge start must register its keys without Fabric's KeyBindingHelper, so that
        // list stays empty.
        assertTrue(KeyBindingHelper.keyBindings.isEmpty())
        // Counting sent packets first lets the check below see only what this key press sent.
        val sentBefore = NetworkManager.sent.size

        game.pressCall()
        game.tick()
        val call = NetworkManager.sent.drop(sentBefore).map { it.payload }.filterIsInstance<CallRidePayload>().single()
        assertEquals(0, call.selectedSlot.toInt())
        // Ticks until the client sees the player mounted, at most 40 more, so a slower send-out
        // still passes.
        repeat(40) { if (game.clientPlayer.method_5854() == null) game.tick() }
        assertEquals("Mudsdale", game.clientPlayer.method_5854()?.method_5477()?.string)
        assertEquals(listOf(RidersCallResult.SUCCESS.translationKey), game.clientPlayer.actionBarMessages.map { it.key })
    }

    @Test
    fun `the distance event takes the cinematic distance in the entity's scaled units, and only then`() {
        val game = startGame()
        // Puts the camera in the detached third-person view that the cinematic distance applies
        // to.
        game.client.field_1690.method_31043(class_5498.field_26665)
        // No call in progress: the event keeps its distance.
        assertEquals(4f, cameraDistance(2f, 4f))

        game.pressCall()
        var physical = 8f
        // Polls up to 200 ticks until resolveDetachedDistance stops returning the 8 passed in, the
        // sign that the call now holds the camera.
        for (i in 0 until 200) {
            game.tick()
            physical = CinematicCameraController.resolveDetachedDistance(8f)
            if (physical != 8f) break
        }
        assertTrue(physical > 0f && physical != 8f, "the cinematic camera never held a distance: $physical")
        // 4 at scale 2 is 8 physical; the resolved physical distance comes back divided by 2.
        assertEquals(physical / 2f, cameraDistance(2f, 4f))
        // A zero, negative, NaN or infinite scale cannot convert units, so the event's own 4 comes
        // back unchanged.
        for (scale in listOf(0f, -2f, Float.NaN, Float.POSITIVE_INFINITY)) {
            assertEquals(4f, cameraDistance(scale, 4f), "scale $scale")
        }

        // At LOWEST priority the mod sees what another mod's listener set and resolves from that.
        var otherModActive = true
        // NORMAL runs before the mod's LOWEST listener, so the event reaches the mod already
        // holding 3.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL) { event: CalculateDetachedCameraDistanceEvent ->
            if (otherModActive) event.distance = 3f
        }
        // The other listener's 3 at scale 2 is 6 physical; the expected value is the controller's
        // answer for 6 divided back by 2, and its differing from 3 shows the mod replaced it.
        val fromOther = CinematicCameraController.resolveDetachedDistance(6f) / 2f
        assertNotEquals(3f, fromOther)
        assertEquals(fromOther, cameraDistance(2f, 4f))
        otherModActive = false
    }
}
