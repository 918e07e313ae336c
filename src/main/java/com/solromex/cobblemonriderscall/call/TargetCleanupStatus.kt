/*
 * Tracks a target cleanup's state: not started, in progress, or ended in success or failure.
 */
package com.solromex.cobblemonriderscall.call

internal enum class TargetCleanupStatus {
    NOT_STARTED,
    IN_PROGRESS,
    SUCCEEDED,
    FAILED
}
