package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigManager
import com.solromex.cobblemonriderscall.example.StandInGame
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_4587
import net.minecraft.class_5498
import net.minecraft.class_630
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The camera hooks as CameraMixin and PosableModelMixin call them: resolveDetachedDistance with vanilla's distance
 * before the wall clip, and PokemonModelFraming.capture as each model is about to be drawn.
 */
class HookCameraTest {
    /**
     * JUnit shares this static folder across every test in the class. The first test turns the
     * camera back on before it ends, so later tests find the shared config file with the camera
     * enabled.
     */
    companion object {
        /** One game folder for the class: the client config file is read from the folder the mod started with. */
        @TempDir
        @JvmStatic
        lateinit var dir: Path
    }

    private lateinit var game: StandInGame

    private fun start() {
        game = StandInGame(dir).apply { startFabric(); startServer(); tick() }
    }

    /**
     * Every distance assertion that expects 4 relies on this default vanilla distance.
     */
    private fun distance(vanilla: Float = 4f) = CinematicCameraController.resolveDetachedDistance(vanilla)

    /** A rideable Pokemon in the selected slot, called with the call key (V). */
    private fun call() {
        game.player.party()[0] = Pokemon(Species("Mudsdale"), FormData.rideable(RidingStyle.LAND))
        CobblemonClient.storage.selectedSlot = 0
        game.tick()
        // The binding is found by the suffix of its translation key, and first() throws if no such
        // binding was registered.
        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith("call_selected_ride") }.click()
        game.tick()
    }

    private fun setCameraEnabled(enabled: Boolean) {
        // This is the file the client config manager writes in the shared folder.
        val file = dir.resolve("config").resolve("cobblemon_riders_call-client.json")
        // The pattern accepts any whitespace after the colon, but it only rewrites an entry that
        // is already in the file.
        Files.writeString(file, Files.readString(file).replace(Regex("\"cinematicCameraEnabled\":\\s*(true|false)"), "\"cinematicCameraEnabled\": $enabled"))
        // The assertions after a toggle only mean something if the reload was accepted.
        assertTrue(RidersCallClientConfigManager.reload().success)
    }

    /** The player rides a Pokemon whose box is 1 x 1 x 1 (its diagonal under the small-model size); the client's copy. */
    private fun ride(): PokemonEntity {
        val mount = PokemonEntity(game.level, Pokemon(Species("Mudsdale"), FormData.rideable(RidingStyle.LAND)))
        game.level.addEntity(mount)
        game.player.method_5873(mount, true)
        game.tick()
        return game.clientPlayer.method_5854() as PokemonEntity
    }

    /** A frame drawing [entity]'s model, a column [height] blocks tall, sampled as PosableModelMixin does. */
    private fun frame(entity: PokemonEntity, height: Float, state: RenderContext.RenderState = RenderContext.RenderState.WORLD) {
        // Model cuboid units are sixteenths of a block, so 16 * height makes the column height
        // blocks tall.
        val model = PosableModel(class_630(listOf(class_630.class_628(0f, 0f, 0f, 0f, 16f * height, 0f))))
        val context = RenderContext().apply { put(RenderContext.RENDER_STATE, state); this.entity = entity }
        PokemonModelFraming.capture(model, context, class_4587())
    }

    @Test
    fun `vanilla's distance stays with no call, the camera off, another focused entity or no distance, else the call holds it`() {
        start()
        assertEquals(7.5f, distance(7.5f))
        assertFalse(CinematicCameraController.shouldResolveFirstPersonHandoff())
        call()
        assertTrue(CinematicCameraController.shouldResolveFirstPersonHandoff())
        // Even with a call pending, a NaN or negative vanilla distance comes back unchanged.
        assertTrue(distance(Float.NaN).isNaN())
        assertEquals(-1f, distance(-1f))
        val camera = game.client.field_1773.method_19418()
        // Focused on the server's player object instead of the client's, the pending call does not
        // hold the distance.
        camera.update(game.player, 1f)
        assertEquals(4f, distance())
        camera.update(game.clientPlayer, 1f)
        // Switched off in the client config, the call still pending: vanilla's, and no first-person hand-over.
        setCameraEnabled(false)
        assertEquals(4f, distance())
        assertFalse(CinematicCameraController.shouldResolveFirstPersonHandoff())
        setCameraEnabled(true)
        // A call made in first person holds the camera at the eyes (0) until it hands the view over.
        assertEquals(0f, distance(7.5f))
    }

    @Test
    fun `a model sampled bigger than its box frames the camera farther than the box alone`() {
        start()
        val vehicle = ride()
        // Mounting turned the camera to third person; unsampled, the box alone frames it at the nearest, 4.
        repeat(12) { game.tick() }
        assertEquals(4f, distance(), 1e-4f)
        // One frame a tick: columns 3.9375, 15.75 and 1000 blocks tall. The median, 15.75, is 9 times the
        // small-model size 1.75, so the distance is 4 + (4 * 3 - 4) * 1.1 = 12.8.
        for (height in listOf(3.9375f, 15.75f, 1000f)) {
            // Ticking before each frame puts every sample in its own tick. With three samples the
            // median is the middle one, so the 1000-block outlier does not move it.
            game.tick()
            frame(vehicle, height)
        }
        // Both readings are taken the same 12 ticks after the last sampling, so the 4 and the 12.8
        // are compared on equal terms.
        repeat(12) { game.tick() }
        assertEquals(12.8f, distance(), 1e-4f)
    }

    @Test
    fun `only world frames of the ridden Pokemon in third person are sampled, and framing stops at 14`() {
        start()
        val vehicle = ride()
        val bystander = PokemonEntity(game.level, Pokemon(Species("Wailord")))
        game.level.addEntity(bystander)
        game.tick()
        val bystanderCopy = game.clientLevel.method_8469(bystander.method_5628()) as PokemonEntity
        repeat(3) {
            game.tick()
            // Neither a GUI-state frame of the ridden Pokemon nor a world frame of another Pokemon
            // may count, even at 1000 blocks tall.
            frame(vehicle, 1000f, RenderContext.RenderState.GUI)
            frame(bystanderCopy, 1000f)
        }
        // The three world frames that follow come under this other perspective setting. The next
        // setting restores the one the later assertions sample under.
        game.client.field_1690.method_31043(class_5498.field_26664)
        repeat(3) {
            game.tick()
            frame(vehicle, 1000f)
        }
        game.client.field_1690.method_31043(class_5498.field_26665)
        repeat(12) { game.tick() }
        // Still 4 after nine 1000-block frames, which shows none of them was sampled.
        assertEquals(4f, distance(), 1e-4f)
        // Sampled far bigger than its box, the ridden Pokemon is framed at the farthest, 14.
        repeat(3) {
            game.tick()
            frame(vehicle, 1000f)
        }
        repeat(12) { game.tick() }
        // A 1000-block median would go far past 14 by the formula in the previous test, so 14 is
        // the cap.
        assertEquals(14f, distance(), 1e-4f)
    }
}
