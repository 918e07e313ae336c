/*
 * Holds the configuration snapshot that the rest of the mod reads through current. init registers
 * lifecycle hooks once. Before each server start the JSON file in the platform config folder is
 * loaded, and it is created with defaults when absent; after the server stops the snapshot reverts
 * to SAFE_DISABLED. Any failure to create, read or decode the file leaves the feature disabled and
 * is logged, and an existing file is never rewritten.
 */
package com.solromex.cobblemonriderscall.config

import com.solromex.cobblemonriderscall.CobblemonRidersCall
import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.platform.Platform
import java.nio.charset.StandardCharsets
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

object RidersCallConfigManager {
    /**
     * Volatile so callers of current on other threads see the snapshot swapped in by lifecycle
     * callbacks without locking. It stays disabled until a server start loads a file.
     */
    @Volatile
    private var activeSnapshot: RidersCallConfig = RidersCallConfig.SAFE_DISABLED
    /**
     * Read and set only inside the synchronized init, so repeated calls register the listeners
     * once.
     */
    private var initialized = false

    @Synchronized
    fun init() {
        if (initialized) return
        initialized = true
        LifecycleEvent.SERVER_BEFORE_START.register { loadForServerStart() }
        LifecycleEvent.SERVER_STOPPED.register { activeSnapshot = RidersCallConfig.SAFE_DISABLED }
    }

    fun current(): RidersCallConfig = activeSnapshot

    internal fun loadForServerStart() {
        val path = Platform.getConfigFolder().resolve("cobblemon_riders_call.json")
        activeSnapshot = load(path)
    }

    private fun load(path: Path): RidersCallConfig {
        // CREATE_NEW makes the write fail if the file appeared between this check and the write,
        // and that case falls through to reading the existing file.
        if (Files.notExists(path)) {
            try {
                path.parent?.let(Files::createDirectories)
                Files.writeString(
                    path,
                    RidersCallConfigCodec.encode(RidersCallConfig.DEFAULT),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                )
                CobblemonRidersCall.LOGGER.info(
                    "Created default Rider's Call configuration at {} (version {}, enabled {})",
                    path,
                    RidersCallConfig.CONFIG_VERSION,
                    RidersCallConfig.DEFAULT.enabled,
                )
                // The freshly written defaults are returned directly rather than read back from
                // disk.
                return RidersCallConfig.DEFAULT
            } catch (_: FileAlreadyExistsException) {
                // The file already exists; fall through and read it.
            } catch (exception: Exception) {
                CobblemonRidersCall.LOGGER.warn(
                    "Could not create Rider's Call configuration at {}; the feature remains disabled: {}",
                    path,
                    exception.safeMessage(),
                )
                return RidersCallConfig.SAFE_DISABLED
            }
        }

        val text = try {
            Files.readString(path, StandardCharsets.UTF_8)
        } catch (exception: Exception) {
            CobblemonRidersCall.LOGGER.warn(
                "Could not read Rider's Call configuration at {}; the feature remains disabled: {}",
                path,
                exception.safeMessage(),
            )
            return RidersCallConfig.SAFE_DISABLED
        }

        val decoded = RidersCallConfigCodec.decode(text)
        // An accepted result that has issues is still used but logged as normalized. A rejected
        // result is always logged, with placeholder text if it carries no issues.
        if (decoded.issues.isNotEmpty() || !decoded.accepted) {
            val action = if (decoded.accepted) "normalized" else "rejected; the feature remains disabled"
            val summary = decoded.issues.joinToString("; ").ifEmpty { "unknown validation failure" }
            CobblemonRidersCall.LOGGER.warn(
                "Rider's Call configuration at {} was {} after {} issue(s); the file was not overwritten: {}",
                path,
                action,
                decoded.issues.size,
                summary,
            )
        }
        if (decoded.accepted) {
            CobblemonRidersCall.LOGGER.info(
                "Loaded Rider's Call configuration from {} (version {}, enabled {})",
                path,
                decoded.config.configVersion,
                decoded.config.enabled,
            )
        }
        // Every rejection path in the codec returns SAFE_DISABLED, so a rejected file leaves the
        // feature disabled.
        return decoded.config
    }

    private fun Exception.safeMessage(): String = message?.lineSequence()?.firstOrNull()?.take(240) ?: javaClass.simpleName
}
