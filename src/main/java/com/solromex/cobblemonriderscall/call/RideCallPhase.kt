/*
 * Stages of a ride call; reordering entries changes their ordinal values.
 */
package com.solromex.cobblemonriderscall.call

internal enum class RideCallPhase {
    VALIDATING,
    ACQUIRING_EXISTING,
    SPAWNING,
    ACQUIRED,
    CHASING,
    MOUNTING,
    COMMITTING,
    ABORTING,
    COMPLETE,
}
