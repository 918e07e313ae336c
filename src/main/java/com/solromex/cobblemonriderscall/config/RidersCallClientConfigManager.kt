/*
 * Keeps the client camera configuration in memory and mirrors it to a JSON file in the platform
 * config folder. init resolves the path once and either creates a default file or decodes the
 * existing one. reload re-reads that file. The set and remove methods check limits and presence
 * first, then pass a transform to update, which saves the file atomically and only then swaps in
 * the new snapshot. current and resolve read the volatile snapshot without locking, while every
 * entry point that changes state is synchronized, and the writable flag blocks saving until a file
 * has been accepted.
 */
package com.solromex.cobblemonriderscall.config

import com.solromex.cobblemonriderscall.CobblemonRidersCall
import dev.architectury.platform.Platform
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

object RidersCallClientConfigManager {
    /**
     * Volatile so that lock-free readers always see a whole replaced snapshot. It starts as
     * SAFE_DISABLED, so anything read before init, or after a failed load, keeps the cinematic
     * camera disabled.
     */
    @Volatile
    private var active: RidersCallClientConfig = RidersCallClientConfig.SAFE_DISABLED

    /**
     * Set before the path is resolved, so a failed resolution is never retried by a later init.
     * path then stays null, and reload and every update report that the path is unavailable.
     */
    private var initialized = false
    private var path: Path? = null
    /**
     * True only after a file was created or decoded as accepted. While false, update refuses to
     * save, so a rejected or unreadable file on disk is left for the user to repair.
     */
    private var writable = false

    @Synchronized
    fun init() {
        if (initialized) return
        initialized = true
        val resolved = try {
            Platform.getConfigFolder().resolve("cobblemon_riders_call-client.json")
        } catch (error: Exception) {
            CobblemonRidersCall.LOGGER.warn(
                "Could not resolve the Rider's Call client configuration path; the cinematic camera remains disabled: {}",
                error.safeMessage()
            )
            return
        }
        path = resolved

        // load returns DEFAULT, the decoded config or SAFE_DISABLED, and its accepted flag decides
        // whether later updates may overwrite the file.
        val loaded = load(resolved)
        active = loaded.config
        writable = loaded.accepted
    }

    fun current(): RidersCallClientConfig = active

    /**
     * Reads active once, so a concurrent update cannot mix two snapshots within one lookup.
     */
    fun resolve(formKey: CameraFormKey, aspectKey: CameraAspectKey?): CameraDistanceMultiplier =
        active.cameraDistanceOverrides.resolve(formKey, aspectKey)

    @Synchronized
    fun reload(): RidersCallClientConfigUpdateResult {
        val configPath = path
            ?: return RidersCallClientConfigUpdateResult(false, false, "client configuration path is unavailable", active)
        val text = try {
            Files.readString(configPath, StandardCharsets.UTF_8)
        } catch (error: Exception) {
            return RidersCallClientConfigUpdateResult(
                false,
                false,
                "could not read client configuration: ${error.safeMessage()}",
                active
            )
        }

        // A rejected decode returns before any assignment, so the active snapshot and writable
        // keep their previous values.
        val decoded = RidersCallClientConfigCodec.decode(text)
        if (!decoded.accepted) {
            return RidersCallClientConfigUpdateResult(
                false,
                false,
                "client configuration was rejected: ${decoded.issues.joinToString("; ").ifEmpty { "unknown validation failure" }}",
                active
            )
        }

        val previous = active
        active = decoded.config
        // An accepted reload re-enables saving, even when the file failed to load at startup.
        writable = true
        // changed uses data-class equality with the previous snapshot. A legacy file is applied as
        // it is and rewritten only when update stamps the current version on it.
        return RidersCallClientConfigUpdateResult(
            true,
            decoded.config != previous,
            if (decoded.migrationRequired) {
                "loaded legacy client configuration; it will be migrated on the next successful update"
            } else {
                "client configuration reloaded"
            },
            decoded.config
        )
    }

    @Synchronized
    fun setFormOverride(key: CameraFormKey, multiplier: CameraDistanceMultiplier): RidersCallClientConfigUpdateResult {
        // The limit counts form and exact-aspect overrides together, and replacing an existing key
        // does not grow that total. With 600 form and 424 aspect overrides (1024), a new form key
        // is refused, but a new multiplier for an existing form key still passes.
        if (
            key !in active.cameraDistanceOverrides.formOverrides &&
            active.cameraDistanceOverrides.formOverrides.size + active.cameraDistanceOverrides.exactAspectOverrides.size >=
            RidersCallClientConfig.MAX_OVERRIDES
        ) {
            return RidersCallClientConfigUpdateResult(
                false,
                false,
                "camera distance override limit (1024) reached",
                active
            )
        }
        return update("form camera distance override saved") { config ->
            config.copy(cameraDistanceOverrides = config.cameraDistanceOverrides.withFormOverride(key, multiplier))
        }
    }

    @Synchronized
    fun setExactAspectOverride(
        key: CameraAspectKey,
        multiplier: CameraDistanceMultiplier
    ): RidersCallClientConfigUpdateResult {
        // Applies the same shared limit as form overrides, but the existing-key exemption here
        // checks only the aspect map.
        if (
            key !in active.cameraDistanceOverrides.exactAspectOverrides &&
            active.cameraDistanceOverrides.formOverrides.size + active.cameraDistanceOverrides.exactAspectOverrides.size >=
            RidersCallClientConfig.MAX_OVERRIDES
        ) {
            return RidersCallClientConfigUpdateResult(
                false,
                false,
                "camera distance override limit (1024) reached",
                active
            )
        }
        return update("appearance camera distance override saved") { config ->
            config.copy(
                cameraDistanceOverrides = config.cameraDistanceOverrides.withExactAspectOverride(key, multiplier)
            )
        }
    }

    @Synchronized
    fun removeFormOverride(key: CameraFormKey): RidersCallClientConfigUpdateResult {
        // Removing an absent key counts as success with changed false, and no file is touched.
        if (key !in active.cameraDistanceOverrides.formOverrides) {
            return RidersCallClientConfigUpdateResult(true, false, "no form camera distance override was set", active)
        }
        return update("form camera distance override removed") { config ->
            config.copy(cameraDistanceOverrides = config.cameraDistanceOverrides.withoutFormOverride(key))
        }
    }

    @Synchronized
    fun removeExactAspectOverride(
        key: CameraAspectKey
    ): RidersCallClientConfigUpdateResult {
        if (key !in active.cameraDistanceOverrides.exactAspectOverrides) {
            return RidersCallClientConfigUpdateResult(true, false, "no appearance camera distance override was set", active)
        }
        return update("appearance camera distance override removed") { config ->
            config.copy(
                cameraDistanceOverrides = config.cameraDistanceOverrides.withoutExactAspectOverride(key)
            )
        }
    }

    @Synchronized
    fun removeOverrides(
        formKey: CameraFormKey,
        aspectKey: CameraAspectKey?
    ): RidersCallClientConfigUpdateResult {
        val current = active.cameraDistanceOverrides
        val hasFormOverride = formKey in current.formOverrides
        // A null aspectKey limits the check and the removal to the form override.
        val hasAspectOverride = aspectKey != null && aspectKey in current.exactAspectOverrides
        if (!hasFormOverride && !hasAspectOverride) {
            return RidersCallClientConfigUpdateResult(
                true,
                false,
                "no camera distance override was set for the current Pokémon",
                active
            )
        }

        // Both removals run in one transform, so the pair costs a single save and cannot be half
        // applied.
        return update("camera distance overrides removed") { config ->
            var updated = config.cameraDistanceOverrides.withoutFormOverride(formKey)
            if (aspectKey != null) updated = updated.withoutExactAspectOverride(aspectKey)
            config.copy(cameraDistanceOverrides = updated)
        }
    }

    private fun update(
        successMessage: String,
        transform: (RidersCallClientConfig) -> RidersCallClientConfig
    ): RidersCallClientConfigUpdateResult {
        val configPath = path
        if (configPath == null) {
            return RidersCallClientConfigUpdateResult(false, false, "client configuration path is unavailable", active)
        }
        // This also covers a failed init, which leaves writable false.
        if (!writable) {
            return RidersCallClientConfigUpdateResult(
                false,
                false,
                "client configuration was not loaded safely; repair it and restart or reload before updating",
                active
            )
        }

        val previous = active
        // Saved configurations are always written as version 2.
        val updated = transform(previous).copy(configVersion = RidersCallClientConfig.CONFIG_VERSION)
        // A legacy snapshot differs from its stamped copy by version alone, so any update, even
        // one that sets an identical multiplier, writes the migrated file.
        if (updated == previous) {
            return RidersCallClientConfigUpdateResult(true, false, successMessage, active)
        }

        try {
            saveAtomically(configPath, updated)
        } catch (error: Exception) {
            CobblemonRidersCall.LOGGER.warn(
                "Could not update Rider's Call client configuration at {}; the previous settings remain active: {}",
                configPath,
                error.safeMessage()
            )
            return RidersCallClientConfigUpdateResult(
                false,
                false,
                "could not save client configuration: ${error.safeMessage()}",
                active
            )
        }

        // The snapshot is swapped only after the save succeeds, so a failed write leaves memory
        // matching the file that is still on disk.
        active = updated
        return RidersCallClientConfigUpdateResult(true, true, successMessage, updated)
    }

    private fun load(path: Path): LoadedClientConfig {
        // A missing file is created with defaults. CREATE_NEW makes the write fail rather than
        // overwrite a file that appears after this check.
        if (Files.notExists(path)) {
            try {
                path.parent?.let(Files::createDirectories)
                Files.writeString(
                    path,
                    RidersCallClientConfigCodec.encode(RidersCallClientConfig.DEFAULT),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
                )
                CobblemonRidersCall.LOGGER.info(
                    "Created default Rider's Call client configuration at {} (version {}, cinematic camera enabled {})",
                    path,
                    RidersCallClientConfig.CONFIG_VERSION,
                    RidersCallClientConfig.DEFAULT.cinematicCameraEnabled
                )
                return LoadedClientConfig(RidersCallClientConfig.DEFAULT, true)
            } catch (e: FileAlreadyExistsException) {
                // Another process created the file between our existence check and write; read it below.
            } catch (error: Exception) {
                CobblemonRidersCall.LOGGER.warn(
                    "Could not create Rider's Call client configuration at {}; the cinematic camera remains disabled: {}",
                    path,
                    error.safeMessage()
                )
                // Any other creation failure disables writes, so later updates cannot create the
                // file behind a configuration that never loaded.
                return LoadedClientConfig(RidersCallClientConfig.SAFE_DISABLED, false)
            }
        }

        val text = try {
            Files.readString(path, StandardCharsets.UTF_8)
        } catch (error: Exception) {
            CobblemonRidersCall.LOGGER.warn(
                "Could not read Rider's Call client configuration at {}; the cinematic camera remains disabled: {}",
                path,
                error.safeMessage()
            )
            return LoadedClientConfig(RidersCallClientConfig.SAFE_DISABLED, false)
        }
        val decoded = RidersCallClientConfigCodec.decode(text)
        // Accepted with issues means the decoder normalized the values. That config becomes
        // active, but the file keeps its original text until a later update saves it.
        if (decoded.issues.isNotEmpty() || !decoded.accepted) {
            val action = if (decoded.accepted) {
                "normalized"
            } else {
                "rejected; the cinematic camera remains disabled"
            }
            CobblemonRidersCall.LOGGER.warn(
                "Rider's Call client configuration at {} was {} after {} issue(s); the file was not overwritten: {}",
                path,
                action,
                decoded.issues.size,
                decoded.issues.joinToString("; ").ifEmpty { "unknown validation failure" }
            )
        }
        if (decoded.accepted) {
            CobblemonRidersCall.LOGGER.info(
                "Loaded Rider's Call client configuration from {} (source version {}, active version {}, cinematic camera enabled {}, camera distance overrides {})",
                path,
                decoded.sourceVersion,
                decoded.config.configVersion,
                decoded.config.cinematicCameraEnabled,
                decoded.config.cameraDistanceOverrides.formOverrides.size +
                    decoded.config.cameraDistanceOverrides.exactAspectOverrides.size
            )
        }
        // Rejected input still returns decoded.config together with accepted false.
        return LoadedClientConfig(decoded.config, decoded.accepted)
    }

    private fun saveAtomically(path: Path, config: RidersCallClientConfig) {
        val parent = requireNotNull(path.parent) { "client configuration has no parent directory" }
        Files.createDirectories(parent)
        // The temporary file is created in the target's own directory, so the move below stays on
        // one file system. Its name is the target name with a leading dot and a .tmp suffix.
        val temporary = Files.createTempFile(parent, ".${path.fileName}.", ".tmp")
        try {
            val bytes = RidersCallClientConfigCodec.encode(config).toByteArray(StandardCharsets.UTF_8)
            FileChannel.open(
                temporary,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // FileChannel.write may write only part of the buffer, so the loop runs until
                // every byte has been written.
                while (buffer.hasRemaining()) channel.write(buffer)
                // Forces content and metadata to disk before the rename, so the renamed file is
                // never left empty or partly written.
                channel.force(true)
            }
            try {
                Files.move(
                    temporary,
                    path,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            try {
                // After a successful move the temporary file no longer exists, so this only cleans
                // up after a failure. Errors are swallowed so that the original exception
                // propagates.
                Files.deleteIfExists(temporary)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Keeps only the first line of the message, cut to 240 characters, so logs and result messages
     * stay on one line. A null message falls back to the exception's simple class name.
     */
    private fun Exception.safeMessage(): String =
        message?.lineSequence()?.firstOrNull()?.take(240) ?: javaClass.simpleName

    /**
     * Pairs the config to activate with whether the file may later be overwritten.
     */
    private data class LoadedClientConfig(val config: RidersCallClientConfig, val accepted: Boolean)
}
