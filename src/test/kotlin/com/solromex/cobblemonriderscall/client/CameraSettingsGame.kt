package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.brigadier.CommandDispatcher
import com.solromex.cobblemonriderscall.example.StandInGame
import dev.architectury.event.events.client.ClientCommandRegistrationEvent
import dev.architectury.event.events.client.ClientCommandRegistrationEvent.ClientCommandSourceStack
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper

/**
 * The start's host for the camera-settings tests: a game whose player, when [species] is given, calls that land
 * Pokemon with the call key and rides it; client commands are registered through the event and typed as the start
 * does. The client config lives in `<dir>/config` (the mod reads its path once per JVM, so a test class keeps one dir).
 */
internal class CameraSettingsGame(dir: Path, species: String?) {
    /**
     * Each instance starts a fresh game over the same directory and config file.
     */
    val game = StandInGame(dir).apply { startFabric(); startServer() }
    val configFile: Path = dir.resolve("config/cobblemon_riders_call-client.json")
    /**
     * The dispatcher is filled by firing the mod's registration event into it, as the start does.
     */
    private val commands = CommandDispatcher<ClientCommandSourceStack>()
        .also { ClientCommandRegistrationEvent.EVENT.invoker().register(it, null) }
    val pokemon: Pokemon? = species?.let { Pokemon(Species(it), FormData.rideable(RidingStyle.LAND)) }

    init {
        if (pokemon != null) {
            // The called Pokemon sits in party slot 0, and slot 0 is selected, so the call key
            // calls it.
            game.player.party()[0] = pokemon
            CobblemonClient.storage.selectedSlot = 0
            key("call_selected_ride")
            // 100 ticks is only an upper bound; the check below fails construction if no ride
            // began, so every test can assume it is riding.
            repeat(100) { game.tick() }
            check(game.clientPlayer.method_5854() is PokemonEntity) { "the called Pokemon was not mounted" }
        }
    }

    fun key(name: String) {
        KeyBindingHelper.keyBindings.first { it.translationKey.endsWith(name) }.click()
        game.tick()
    }

    /** Types a client command and returns the chat lines it answered with. */
    fun command(text: String): List<String> {
        val chat = game.clientPlayer.chatMessages
        // Only the chat lines added after this point are returned, so earlier answers never leak
        // into the result.
        val before = chat.size
        commands.execute(text, ClientCommandSourceStack())
        // One tick lets the command's answer reach the chat.
        game.tick()
        return chat.drop(before).map { it.string }
    }

    /** The camera-distance overrides the client config file holds. */
    fun overrides(): List<JsonObject> = JsonParser.parseString(Files.readString(configFile)).asJsonObject
        .getAsJsonArray("cameraDistanceOverrides").map { it.asJsonObject }

    /**
     * Species are stored lower-case with the cobblemon namespace: "Mudsdale" is matched as
     * "cobblemon:mudsdale". Null when no override has that scope.
     */
    fun override(species: String, scope: String): String? = overrides()
        .firstOrNull { it["species"].asString == "cobblemon:${species.lowercase()}" && it["scope"].asString == scope }
        ?.get("multiplier")?.asString

    /** What the open screen drew in the last frame. */
    fun screenTexts(): List<String> = game.client.lastFrame!!.texts
}
