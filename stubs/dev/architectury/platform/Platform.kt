// Stand-in for Architectury's Platform (dev.architectury.platform.Platform): game folders and the running side.
package dev.architectury.platform

import dev.architectury.utils.Env
import java.nio.file.Path

object Platform {
    /** Host setting: the game directory (default `run`); the config folder is `config` inside it. */
    @JvmStatic
    var gameFolder: Path = Path.of("run")

    /** Host setting: CLIENT by default, since one JVM holds both sides as single-player does. */
    @JvmStatic
    var env: Env = Env.CLIENT

    @JvmStatic
    fun getConfigFolder(): Path = gameFolder.resolve("config")

    @JvmStatic
    fun getEnvironment(): Env = env

    /** Host setting: true when the host starts the mod through NeoForge. */
    @JvmStatic
    var neoForge: Boolean = false

    @JvmStatic
    fun isNeoForge(): Boolean = neoForge
}
