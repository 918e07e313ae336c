/*
 * Labels whether the acquired target already existed or was spawned from an inactive or shouldered
 * Pokémon.
 */
package com.solromex.cobblemonriderscall.call

enum class TargetProvenance {
    EXISTING,
    SESSION_SPAWNED_INACTIVE,
    SESSION_SPAWNED_SHOULDER,
}
