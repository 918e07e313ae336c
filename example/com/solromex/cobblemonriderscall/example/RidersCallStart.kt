package com.solromex.cobblemonriderscall.example

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.mojang.brigadier.CommandDispatcher
import com.solromex.cobblemonriderscall.client.CinematicCameraController
import dev.architectury.event.events.client.ClientCommandRegistrationEvent
import dev.architectury.event.events.client.ClientCommandRegistrationEvent.ClientCommandSourceStack
import java.nio.file.Path
import net.minecraft.class_2338
import net.minecraft.class_2680
import net.minecraft.class_3611

/**
 * The start: builds the stand-in world, starts the mod through its Fabric entry points (or, with `--loader neoforge`,
 * its NeoForge entry on the client dist) and the server start, then reads one player action a line from standard input
 * and prints what the player would see after each.
 *
 * Actions: `party <slot> <species> [land] [liquid] [air] [fainted]`, `select <slot>`, `key call|camera|perspective`,
 * `command <text>`, `button <label>`, `slider <0..1>`, `close`, `window <width> <height>`, `block <dx> <dy> <dz> stone|air|water|lava`,
 * `tick [n]`, `quit`. Lines starting with `#` are skipped.
 */
fun main(args: Array<String>) {
    // `--loader fabric|neoforge` picks the loader (Fabric by default); the other argument is the game folder.
    val loaderAt = args.indexOf("--loader")
    // If `--loader` is the last argument there is no value, so the loader is null and the `when`
    // below stops with "Unknown loader null".
    val loader = if (loaderAt >= 0) args.getOrNull(loaderAt + 1) else "fabric"
    // Drops `--loader` and its value, then takes the first remaining argument as the game folder.
    // With no `--loader`, loaderAt is -1 and every argument is kept; with no folder, "run" is
    // used.
    val folder = args.filterIndexed { i, _ -> loaderAt < 0 || i !in loaderAt..loaderAt + 1 }.firstOrNull()
    val game = StandInGame(Path.of(folder ?: "run"))
    when (loader) {
        "fabric" -> game.startFabric()
        "neoforge" -> game.startNeoForge()
        else -> error("Unknown loader $loader: fabric or neoforge")
    }
    game.startServer()
    val commands = CommandDispatcher<ClientCommandSourceStack>()
    // Commands are collected once, before the first line is read, so every `command` action finds
    // the ones the mod registered at start.
    ClientCommandRegistrationEvent.EVENT.invoker().register(commands, null)
    val view = PlayerView(game)
    // readLine gives null at the end of input, which ends the loop as `quit` does, so the server
    // is stopped either way.
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(Regex("\\s+"))
        // A blank line splits into one empty word, hence the isEmpty check; "#x" and "# x" are
        // both skipped.
        if (words[0].isEmpty() || words[0].startsWith("#")) continue
        println("> ${line.trim()}")
        when (words[0]) {
            "party" -> {
                // Style words may come anywhere after the species. With none, the Pokemon gets a
                // plain FormData(), which the server answers NOT_RIDEABLE.
                val styles = RidingStyle.entries.filter { it.name.lowercase() in words }
                val form = if (styles.isEmpty()) FormData() else FormData.rideable(*styles.toTypedArray())
                game.player.party()[words[1].toInt()] = Pokemon(Species(words[2]), form)
                    .apply { if ("fainted" in words) currentHealth = 0 }
            }
            "select" -> CobblemonClient.storage.selectedSlot = words[1].toInt()
            "key" -> when (words[1]) {
                "call" -> game.modKeys.first { it.translationKey.endsWith("call_selected_ride") }.click()
                "camera" -> game.modKeys.first { it.translationKey.endsWith("open_camera_settings") }.click()
                // F5 stays down through the tick, as a real tap does (the mod reads it held), and comes up after.
                "perspective" -> game.client.field_1690.field_1824.press()
            }
            "command" -> runCatching { commands.execute(line.trim().removePrefix("command").trim(), ClientCommandSourceStack()) }
                .onFailure { println("  unknown command: ${it.message}") }
            "button" -> if (game.client.field_1755?.pressButton(line.trim().removePrefix("button").trim()) != true) {
                println("  no active button with that label")
            }
            "slider" -> game.client.field_1755?.setSliderValue(0, words[1].toDouble())
            "close" -> game.client.field_1755?.method_25419()
            "window" -> game.client.run {
                windowWidth = words[1].toInt()
                windowHeight = words[2].toInt()
                field_1755?.initScreen(this, windowWidth, windowHeight)
            }
            "block" -> {
                // dy counts from 64, the height the player's feet are at (the ground is stone at
                // 63). For example, `block 0 1 0 water` fills the block at the player's head.
                val pos = class_2338(words[1].toInt(), 64 + words[2].toInt(), words[3].toInt())
                when (words[4]) {
                    "water" -> game.level.setFluid(pos, class_3611.WATER)
                    "lava" -> game.level.setFluid(pos, class_3611.LAVA)
                    "stone" -> game.level.setBlock(pos, class_2680.STONE)
                    else -> game.level.setBlock(pos, class_2680.AIR)
                }
            }
            "tick" -> repeat(words.getOrNull(1)?.toInt() ?: 1) { game.tick() }
            "quit" -> break
            else -> println("  unknown action")
        }
        // Every action, `tick n` included, is followed by this tick, so `tick 3` advances four
        // ticks and a plain `select` advances one.
        game.tick()
        // Released only after the tick, so a `perspective` press is seen held for exactly one
        // tick.
        game.client.field_1690.field_1824.release()
        view.print()
    }
    game.stopServer()
}

/** Prints what the player sees: new action-bar and chat lines, what they ride, the open screen and the camera. */
class PlayerView(private val game: StandInGame) {
    /**
     * How many messages were already printed, so each print shows only the new ones.
     */
    private var actionBarShown = 0
    private var chatShown = 0

    init {
        // Where a call sends a Pokemon out, as the player sees it appear: how far from the player it stands.
        CobblemonEvents.POKEMON_SENT_POST.subscribe {
            // Measured when the Pokemon is sent, from where the server player stands at that
            // moment.
            val away = Math.sqrt(it.position.method_1025(game.player.method_19538()))
            println("  sent out: ${it.pokemonEntity.method_5477().string}, ${"%.1f".format(away)} blocks away")
        }
    }

    fun print() {
        val player = game.clientPlayer
        player.actionBarMessages.drop(actionBarShown).forEach { println("  action bar: ${it.string}") }
        player.chatMessages.drop(chatShown).forEach { println("  chat: ${it.string}") }
        actionBarShown = player.actionBarMessages.size
        chatShown = player.chatMessages.size
        val vehicle = player.method_5854()
        println("  riding: ${vehicle?.method_5477()?.string ?: "nothing"}")
        game.client.field_1755?.let { screen ->
            println("  screen: ${screen.field_22785.string}")
            // The texts the last render drew, which is the render at the end of the tick.
            game.client.lastFrame?.texts?.forEach { println("    | $it") }
            screen.buttons.forEach { println("    [${it.label}]${if (it.field_22763) "" else " (inactive)"}") }
            screen.sliders.forEach { println("    slider ${it.label} at ${"%.3f".format(it.field_22753)}") }
        }
        // The third-person distance: vanilla's 4.0 (the stand-in entities have no scale) through the camera hook.
        // On NeoForge the camera posts its distance event instead, and the distance the listeners leave is used.
        val distance = if (StandInGame.loader == "neoforge") game.neoForgeCameraDistance()
            else CinematicCameraController.resolveDetachedDistance(4.0f)
        println("  camera: ${game.client.field_1690.method_31044().displayName}, distance ${"%.2f".format(distance)}")
    }
}
