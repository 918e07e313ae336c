/*
 * Drives the camera-distance screen through its buttons and slider while the player rides a called
 * Pokemon. Results are read from the config file, from the texts the screen drew and from the
 * detached camera distance. Both tests share one class-wide temporary directory, and each uses its
 * own species so saved overrides do not cross.
 */
package com.solromex.cobblemonriderscall.client

import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.class_5498
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CameraSettingsScreenTest {
    companion object {
        @TempDir
        @JvmStatic
        lateinit var dir: Path
    }

    /** G opens the screen, laid out in a 960x540 GUI (the full layout). */
    private fun CameraSettingsGame.openScreen() {
        game.client.windowWidth = 960
        game.client.windowHeight = 540
        key("open_camera_settings")
        // Fails the test if the key opened no screen or a different one.
        assertTrue(game.client.field_1755 is CameraDistanceSettingsScreen)
    }

    private fun CameraSettingsGame.press(label: String) {
        // pressButton returns false when no active button has that label; the tick lets the press
        // take effect before the next check.
        assertTrue(game.client.field_1755!!.pressButton(label), "no active button $label")
        game.tick()
    }

    @Test
    fun `plus twice and Apply saves the form override 1_02, Restore removes it`() {
        val run = CameraSettingsGame(dir, "Mudsdale").apply { openScreen() }
        // From the automatic 1.00, two steps of 0.01 give 1.02, which Apply saves as the form
        // override.
        run.press("+ 0.01")
        run.press("+ 0.01")
        run.press("Apply")
        assertEquals("1.02", run.override("Mudsdale", "form"))
        assertTrue("In effect: 1.02x (form setting)" in run.screenTexts(), run.screenTexts().toString())
        assertTrue(run.screenTexts().any { it.startsWith("Saved") && "1.02x" in it }, run.screenTexts().toString())

        // Restore deletes the form override, so the screen falls back to the automatic 1.00.
        run.press("Restore Automatic")
        assertNull(run.override("Mudsdale", "form"))
        assertTrue("In effect: 1.00x (automatic)" in run.screenTexts(), run.screenTexts().toString())
        assertTrue(run.screenTexts().any { it.startsWith("Restored") }, run.screenTexts().toString())
    }

    @Test
    fun `closing without Apply puts the previewed distance back and saves nothing`() {
        val run = CameraSettingsGame(dir, "Ponyta")
        // F5 up to third person back, where the riding camera's distance is the one shown.
        val options = run.game.client.field_1690
        repeat(3) {
            // Presses field_1824 only while the view is not yet field_26665, so at most three
            // presses and none once it is reached.
            if (options.method_31044() != class_5498.field_26665) {
                options.field_1824.press()
                run.game.tick()
                options.field_1824.release()
            }
        }
        assertEquals(class_5498.field_26665, options.method_31044())
        // The riding camera's distance through the camera hook (vanilla's 4), once a 12-tick ease has run.
        fun distance(): Float {
            // Fourteen ticks give the 12-tick ease two spare ticks before the distance is read.
            repeat(14) { run.game.tick() }
            return CinematicCameraController.resolveDetachedDistance(4f)
        }
        val saved = distance()
        val file = Files.readString(run.configFile)
        run.openScreen()
        // Slider 0 set halfway; the preview text expected next is 2.25x, midway between 0.50 and
        // 4.00.
        run.game.client.field_1755!!.setSliderValue(0, 0.5)
        run.game.tick()
        assertTrue(run.screenTexts().contains("Previewing 2.25x (not saved)."), run.screenTexts().toString())
        val previewed = distance()
        // A multiplier above the saved one must give a larger distance while previewing.
        assertTrue(previewed > saved, "preview $previewed, saved $saved")
        // Closing without Apply must bring back the saved distance exactly and leave the file
        // untouched.
        run.game.client.field_1755!!.method_25419()
        assertEquals(saved, distance())
        assertEquals(file, Files.readString(run.configFile))
    }
}
