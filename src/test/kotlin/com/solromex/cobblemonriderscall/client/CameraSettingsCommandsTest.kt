/*
 * Types camera client commands into a game where the player rides a called Pokemon, then checks
 * both the chat answer and the config file. All tests share one class-wide temporary directory and
 * therefore one config file. Each test rides a different species, so overrides left by another
 * test do not match its lookups. Refusals are checked by comparing the file text before and after.
 */
package com.solromex.cobblemonriderscall.client

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CameraSettingsCommandsTest {
    companion object {
        @TempDir
        @JvmStatic
        lateinit var dir: Path

        const val INVALID = "The multiplier must be a number from 0.50 to 4.00 with at most two decimals."
        const val NOT_MOUNTED = "You must be controlling a ridden Pokémon."
    }

    @Test
    fun `set 1_5 saves a form override and get reads it back`() {
        val run = CameraSettingsGame(dir, "Mudsdale")
        val answer = run.command("riderscall camera set 1.5").single()
        assertTrue(answer.startsWith("Saved form camera distance: 1.50x."), answer)
        assertEquals("1.50", run.override("Mudsdale", "form"))
        assertEquals(listOf("Camera distance for Mudsdale: 1.50x (form)"), run.command("riderscall camera get"))
    }

    @Test
    fun `set refuses bad multipliers and says when an exact override masks the form one`() {
        val run = CameraSettingsGame(dir, "Tauros")
        val file = Files.readString(run.configFile)
        // The four bad values each break one rule: abc is not a number, 0.49 and 4.01 fall outside
        // the range, and 1.234 has three decimals.
        for (bad in listOf("abc", "0.49", "4.01", "1.234")) {
            assertEquals(listOf(INVALID), run.command("riderscall camera set $bad"), bad)
        }
        assertEquals(file, Files.readString(run.configFile))

        // set-exact stores an appearance-scope override of 2.00; the form override saved next is
        // kept, but the exact one wins, which get then reports.
        run.command("riderscall camera set-exact 2")
        val answer = run.command("riderscall camera set 1.25").single()
        assertTrue(answer.startsWith("Saved form camera distance: 1.25x. An exact appearance setting overrides it, so 2.00x is in effect."), answer)
        assertEquals("1.25", run.override("Tauros", "form"))
        assertEquals("2.00", run.override("Tauros", "appearance"))
        assertEquals(listOf("Camera distance for Tauros: 2.00x (exact appearance)"), run.command("riderscall camera get"))
    }

    @Test
    fun `reset with nothing stored, and farther or closer at the limits, save nothing`() {
        val run = CameraSettingsGame(dir, "Rapidash")
        val file = Files.readString(run.configFile)
        // Reset with no override only answers in chat and leaves the file text unchanged.
        assertEquals(listOf("Rapidash has no saved camera distance to reset."), run.command("riderscall camera reset"))
        assertEquals(file, Files.readString(run.configFile))

        // At 4.00, farther only reports the limit, and at 0.50 closer does the same; the form
        // override still reading 0.50 shows closer saved nothing.
        run.command("riderscall camera set 4")
        assertEquals(listOf("Camera distance is already at the maximum (4.00x)."), run.command("riderscall camera farther"))
        run.command("riderscall camera set 0.5")
        assertEquals(listOf("Camera distance is already at the minimum (0.50x)."), run.command("riderscall camera closer"))
        assertEquals("0.50", run.override("Rapidash", "form"))
    }

    @Test
    fun `list shows twenty entries and counts the rest`() {
        val run = CameraSettingsGame(dir, "Lapras")
        // The ridden Pokemon takes 23 appearances, each given its own exact override.
        for (i in 1..23) {
            // Each new aspect set makes a new appearance, so each set-exact adds an override
            // instead of replacing the last one.
            run.pokemon!!.aspects = setOf("look$i")
            run.command("riderscall camera set-exact 1.1")
        }
        val total = run.overrides().size
        // At least 23, not exactly 23, because overrides saved by other tests share the file.
        assertTrue(total >= 23)
        val lines = run.command("riderscall camera list")
        assertEquals("Camera distance overrides: $total (showing up to 20)", lines.first())
        // The list is a header, then lines numbered 1. to 20., then one summary line; with 23
        // overrides it would read "...and 3 more".
        assertEquals((1..20).map { "$it." }, lines.drop(1).take(20).map { it.substringBefore(' ') })
        assertEquals(listOf("...and ${total - 20} more"), lines.drop(21))
    }

    @Test
    fun `not mounted, the commands and the screen give the not-mounted error`() {
        val run = CameraSettingsGame(dir, null)
        val file = Files.readString(run.configFile)
        assertEquals(listOf(NOT_MOUNTED), run.command("riderscall camera get"))
        assertEquals(listOf(NOT_MOUNTED), run.command("riderscall camera set 1.5"))
        assertEquals(file, Files.readString(run.configFile))
        // The settings key opens no screen (field_1755 stays null) and shows the error on the
        // action bar instead.
        run.key("open_camera_settings")
        assertNull(run.game.client.field_1755)
        assertEquals(NOT_MOUNTED, run.game.clientPlayer.actionBarMessages.last().string)
    }
}
