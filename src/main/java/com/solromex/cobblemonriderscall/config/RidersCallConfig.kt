package com.solromex.cobblemonriderscall.config

/**
 * Gameplay tuning values for the rider's call feature.
 */
data class RidersCallConfig(
    val configVersion: Int = CONFIG_VERSION,

    /** Server-wide feature gate. */
    val enabled: Boolean = true,

    /** Preferred spawn distance from the requester, in blocks. */
    val spawnDistance: Double = 6.0,

    /** Search radius used when the preferred spawn position is occupied or blocked. */
    val spawnSearchRadius: Int = 3,

    /** How far below a player the server looks for an air-support block. */
    val airSupportScanDistance: Double = 2.0,

    /** Speed multiplier applied while the mount chases the requester. */
    val chaseSpeedMultiplier: Double = 3.0,

    /** Ticks after which a chase that has not reached the requester is abandoned. */
    val chaseTimeoutTicks: Long = 120L,

    /** How often to refresh the pathing target toward the requester. */
    val chaseRetargetIntervalTicks: Long = 3L,

    /** Extra distance tolerated when mounting the requester. */
    val mountDistancePadding: Double = 0.4,

    /** Per-requester cooldown between requests. */
    val requestCooldownTicks: Long = 10L,

    /** Whether momentum is carried over when mounting. */
    val inheritMomentum: Boolean = true,

    /** Ceiling for inherited horizontal speed, expressed as blocks per server tick. */
    val maxInheritedHorizontalSpeed: Double = 2.5,

    /** Ceiling for inherited vertical speed, expressed as blocks per server tick. */
    val maxInheritedVerticalSpeed: Double = 1.5,

    /** Whether summon particles and sounds are played. */
    val playSummonEffects: Boolean = true,

    /** Whether the spawned mount is recalled when the session fails. */
    val recallSessionSpawnOnFailure: Boolean = true
) {
    /**
     * Bounds and defaults live together here; every default in the constructor must lie within its
     * MIN/MAX pair, e.g. chaseSpeedMultiplier 3.0 sits exactly on its ceiling.
     */
    companion object {
        /**
         * Written into each saved config as configVersion; raising it marks older saved layouts as
         * a different version.
         */
        const val CONFIG_VERSION = 1

        const val MIN_SPAWN_DISTANCE = 2.0
        const val MAX_SPAWN_DISTANCE = 16.0

        /**
         * Zero allows a search radius that checks only the preferred position itself.
         */
        const val MIN_SPAWN_SEARCH_RADIUS = 0
        const val MAX_SPAWN_SEARCH_RADIUS = 8

        const val MIN_AIR_SUPPORT_SCAN_DISTANCE = 1.0
        const val MAX_AIR_SUPPORT_SCAN_DISTANCE = 6.0

        const val MIN_CHASE_SPEED_MULTIPLIER = 0.25
        const val MAX_CHASE_SPEED_MULTIPLIER = 3.0

        const val MIN_CHASE_TIMEOUT_TICKS = 20L
        const val MAX_CHASE_TIMEOUT_TICKS = 200L

        /**
         * Retargeting can never run every tick; the floor is two ticks.
         */
        const val MIN_CHASE_RETARGET_INTERVAL_TICKS = 2L
        const val MAX_CHASE_RETARGET_INTERVAL_TICKS = 20L

        const val MIN_MOUNT_DISTANCE_PADDING = 0.0
        const val MAX_MOUNT_DISTANCE_PADDING = 3.0

        const val MIN_REQUEST_COOLDOWN_TICKS = 2L
        const val MAX_REQUEST_COOLDOWN_TICKS = 100L

        /**
         * HARD_MAX bounds cap the configurable ceilings, so a horizontal limit above 8.0 blocks
         * per tick cannot be set.
         */
        const val MIN_INHERITED_HORIZONTAL_SPEED = 0.0
        const val HARD_MAX_INHERITED_HORIZONTAL_SPEED = 8.0

        const val MIN_INHERITED_VERTICAL_SPEED = 0.0
        const val HARD_MAX_INHERITED_VERTICAL_SPEED = 4.0

        /**
         * Shared instance; being a data class with vals, callers derive variants through copy
         * rather than changing it.
         */
        @JvmField
        val DEFAULT = RidersCallConfig()

        /**
         * Keeps every tuning default and only turns the feature gate off.
         */
        @JvmField
        val SAFE_DISABLED = DEFAULT.copy(enabled = false)
    }
}
