/*
 * Mount attempt state: still waiting for context, succeeded, or failed carrying a
 * RidersCallResult.
 */
package com.solromex.cobblemonriderscall.call

import com.solromex.cobblemonriderscall.network.RidersCallResult

internal sealed interface MountProgress {
    data object WaitingForContext : MountProgress
    data object Succeeded : MountProgress
    data class Failed(val result: RidersCallResult) : MountProgress
}
