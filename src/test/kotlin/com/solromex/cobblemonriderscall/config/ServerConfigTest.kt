package com.solromex.cobblemonriderscall.config

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.example.StandInGame
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The server config file `config/cobblemon_riders_call.json`, loaded at each server start as the mod registers it. */
class ServerConfigTest {
    @TempDir
    lateinit var dir: Path
    private val file get() = dir.resolve("config/cobblemon_riders_call.json")

    /** A server start on the game folder, with [json] written to the config file first when given. */
    private fun start(json: String? = null): StandInGame {
        if (json != null) {
            Files.createDirectories(file.parent)
            Files.writeString(file, json)
        }
        return StandInGame(dir).apply { startFabric(); startServer() }
    }

    /** Presses V for a land Pokemon in slot 0; returns the action-bar keys and how far from the player it was sent out. */
    private fun call(game: StandInGame): Pair<List<String?>, Double?> {
        game.player.party()[0] = Pokemon(Species("Mudsdale"), FormData.rideable(RidingStyle.LAND))
        CobblemonClient.storage.selectedSlot = 0
        var sentOutAt: Double? = null
        // sentOutAt stays null when no send-out event fires, which is how a refusal before sending
        // shows up.
        val unsubscribe = CobblemonEvents.POKEMON_SENT_POST.subscribe {
            sentOutAt = Math.sqrt(it.position.method_1025(game.player.method_19538()))
        }
        game.modKeys.first { it.translationKey.endsWith("call_selected_ride") }.click()
        // Sixty ticks give the call time to be answered before the messages are read.
        repeat(60) { game.tick() }
        // Unsubscribing keeps later starts in the same test from writing to this call's variable.
        unsubscribe()
        return game.clientPlayer.actionBarMessages.map { it.key } to sentOutAt
    }

    @Test
    fun `first start writes the defaults, and an edited file with enabled false makes a call answer DISABLED`() {
        val first = start()
        assertEquals(RidersCallConfig.DEFAULT, RidersCallConfigManager.current())
        // Decoding the written file gives the defaults with no warnings and an accepted result.
        assertEquals(RidersCallConfigCodec.decode(Files.readString(file)), RidersCallConfigDecodeResult(RidersCallConfig.DEFAULT, emptyList(), true))
        assertEquals(listOf("message.cobblemon_riders_call.success"), call(first).first)
        first.stopServer()
        // Once the server stops, the manager falls back to the safe disabled config.
        assertEquals(RidersCallConfig.SAFE_DISABLED, RidersCallConfigManager.current())

        // The user edits the file between two starts; the next start reads it and never rewrites it.
        val edited = Files.readString(file).replace("\"enabled\": true", "\"enabled\": false")
        val second = start(edited)
        // Refused before the Pokemon is sent out.
        assertEquals(listOf("message.cobblemon_riders_call.disabled") to null, call(second))
        assertEquals(edited, Files.readString(file))
        second.stopServer()
    }

    @Test
    fun `out-of-range numbers clip, bad types take defaults, and a broken or unknown file gives the safe disabled config`() {
        val game = start(
            """{"configVersion": 1, "spawnDistance": 40, "spawnSearchRadius": -3, "chaseSpeedMultiplier": 0.1,
               "chaseTimeoutTicks": 1e30, "requestCooldownTicks": 10.5, "chaseRetargetIntervalTicks": 7.0,
               "maxInheritedVerticalSpeed": "fast", "playSummonEffects": false}""",
        )
        // The edits are 40 to 16, -3 to 0, 0.1 to 0.25, 1e30 to 200 and 7.0 to 7. The 10.5
        // cooldown and the "fast" speed are left at their defaults.
        val expected = RidersCallConfig.DEFAULT.copy(
            spawnDistance = 16.0, spawnSearchRadius = 0, chaseSpeedMultiplier = 0.25, chaseTimeoutTicks = 200L,
            chaseRetargetIntervalTicks = 7L, playSummonEffects = false,
        )
        assertEquals(expected, RidersCallConfigManager.current())
        // The clipped distance is the one the call sends the Pokemon out at.
        assertEquals(16.0, call(game).second!!, 1e-6)
        game.stopServer()

        // A non-boolean gate turns the feature off and keeps the other values.
        start("""{"enabled": "yes", "spawnDistance": 3.5}""")
        // The non-boolean gate becomes false, while spawnDistance 3.5, being in range, is kept.
        assertEquals(RidersCallConfig.DEFAULT.copy(enabled = false, spawnDistance = 3.5), RidersCallConfigManager.current())

        for (broken in listOf("""{"enabled": true,""", """[{"enabled": true}]""", """{"configVersion": 2, "enabled": true}""")) {
            // A good start comes first, so the safe disabled result is shown to come from the
            // broken file and not from leftover state.
            start("""{"enabled": true}""")
            assertEquals(RidersCallConfig.DEFAULT, RidersCallConfigManager.current())
            start(broken)
            assertEquals(RidersCallConfig.SAFE_DISABLED, RidersCallConfigManager.current(), broken)
            assertEquals(broken, Files.readString(file))
        }
    }
}
