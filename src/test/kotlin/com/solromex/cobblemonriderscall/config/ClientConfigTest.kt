package com.solromex.cobblemonriderscall.config

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonParser
import com.solromex.cobblemonriderscall.example.StandInGame
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The client config file `config/cobblemon_riders_call-client.json`, loaded at client start and saved on each update. */
class ClientConfigTest {
    @TempDir
    lateinit var dir: Path
    private val file get() = dir.resolve("config/cobblemon_riders_call-client.json")

    /**
     * A client start on the game folder as the Fabric client entry does it (`RidersCallClientConfigManager.init()`),
     * with [json] written to the file first when given. The entry runs once per process, so the manager's run-once
     * guard is cleared first, as a new game process would have it.
     */
    private fun clientStart(json: String? = null) {
        if (json != null) {
            Files.createDirectories(file.parent)
            Files.writeString(file, json)
        }
        // The mod is started on the same folder each time, so init reads the file the previous
        // start wrote.
        StandInGame(dir).startFabric()
        // This reflection needs a static Boolean field named exactly "initialized"; a rename makes
        // getDeclaredField throw. It must be reset before init() or init does nothing.
        RidersCallClientConfigManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        RidersCallClientConfigManager.init()
    }

    /**
     * parse returns null for a rejected text, and !! makes a bad literal fail the test at this
     * line.
     */
    private fun multiplier(text: String) = CameraDistanceMultiplier.parse(text)!!
    private fun mudsdale(vararg aspects: String) = Pokemon(Species("Mudsdale"), FormData()).apply { this.aspects = aspects.toSet() }
    /**
     * display is formatted to two decimals, so an override of 1.5 reads "1.50".
     */
    private fun resolved(pokemon: Pokemon) = CameraDistanceProfiles.resolve(pokemon).let { it.multiplier.display to it.source }
    private fun overrideRow(species: String, multiplier: String) =
        """{"scope": "form", "species": "$species", "form": "Normal", "formAspects": [], "multiplier": $multiplier}"""

    @Test
    fun `a form override and an exact appearance override saved through the manager resolve again after a restart`() {
        clientStart()
        assertEquals(RidersCallClientConfig.DEFAULT, RidersCallClientConfigManager.current())
        assertTrue(Files.exists(file))
        val shiny = mudsdale("shiny")
        val plain = mudsdale()
        val shinyIdentity = CameraDistanceProfiles.identity(shiny)!!
        assertTrue(RidersCallClientConfigManager.setFormOverride(shinyIdentity.formKey, multiplier("1.5")).changed)
        assertTrue(RidersCallClientConfigManager.setExactAspectOverride(shinyIdentity.appearanceKey, multiplier("2.25")).changed)

        clientStart()
        // The appearance key wins over the form key when both match. The plain form has no
        // appearance override and falls to the form one, and Rapidash has neither.
        assertEquals("2.25" to CameraDistanceProfiles.Source.APPEARANCE, resolved(shiny))
        assertEquals("1.50" to CameraDistanceProfiles.Source.FORM, resolved(plain))
        assertEquals("1.00" to CameraDistanceProfiles.Source.DEFAULT, resolved(Pokemon(Species("Rapidash"), FormData())))
    }

    @Test
    fun `version 1 is migrated on update, bad overrides are skipped, and a rejected file refuses updates`() {
        // The key is computed before any start, from the Pokemon alone.
        val plainKey = CameraDistanceProfiles.identity(mudsdale())!!.formKey

        // Version 1: accepted (its overrides ignored), saved back as version 2 with the new override on the next update.
        clientStart("""{"configVersion": 1, "cinematicCameraEnabled": false, "cameraDistanceOverrides": [${overrideRow("cobblemon:mudsdale", "3.00")}]}""")
        // The version 1 override row is dropped: current equals a config with only the camera
        // switched off.
        assertEquals(RidersCallClientConfig(cinematicCameraEnabled = false), RidersCallClientConfigManager.current())
        assertTrue(RidersCallClientConfigManager.setFormOverride(plainKey, multiplier("0.75")).success)
        val saved = JsonParser.parseString(Files.readString(file)).asJsonObject
        assertEquals(2, saved["configVersion"].asInt)
        assertFalse(saved["cinematicCameraEnabled"].asBoolean)
        // Only the newly set 0.75 survives, because the 3.00 row from version 1 was never loaded.
        assertEquals(listOf("0.75"), saved["cameraDistanceOverrides"].asJsonArray.map { it.asJsonObject["multiplier"].asString })

        // Bad species id and three decimals are skipped, the others kept; of two rows for one form the last wins.
        clientStart(
            """{"configVersion": 2, "cameraDistanceOverrides": [${overrideRow("Cobblemon Mudsdale", "2.00")},
               ${overrideRow("cobblemon:rapidash", "1.255")}, ${overrideRow("cobblemon:mudsdale", "2.50")},
               ${overrideRow("cobblemon:mudsdale", "3.00")}, ${overrideRow("cobblemon:ponyta", "0.50")}]}""",
        )
        // The five rows give two entries: the bad id and the three-decimal multiplier are skipped,
        // Mudsdale 2.50 is replaced by 3.00, and Ponyta stays.
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        assertEquals(
            mapOf(plainKey to multiplier("3.00"), CameraFormKey.of("cobblemon:ponyta", "Normal", emptyList()) to multiplier("0.50")),
            overrides.formOverrides,
        )
        // A version 2 file that omits the camera flag leaves it at its default, on.
        assertTrue(RidersCallClientConfigManager.current().cinematicCameraEnabled)

        // A rejected file: the camera is off and every update is refused, leaving the file as the user wrote it.
        for (rejected in listOf("""{"configVersion": 3}""", """{"configVersion": 2,""")) {
            clientStart(rejected)
            assertEquals(RidersCallClientConfig.SAFE_DISABLED, RidersCallClientConfigManager.current(), rejected)
            assertFalse(RidersCallClientConfigManager.setFormOverride(plainKey, multiplier("2.00")).success, rejected)
            // A refused update must not rewrite the user's file.
            assertEquals(rejected, Files.readString(file))
        }
    }
}
