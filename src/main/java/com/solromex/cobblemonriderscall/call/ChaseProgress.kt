/*
 * Outcome of advancing a chase: still running, ready to mount, or failed with the result to
 * report.
 */
package com.solromex.cobblemonriderscall.call

import com.solromex.cobblemonriderscall.network.RidersCallResult

internal sealed interface ChaseProgress {
    data object Active : ChaseProgress
    data object ReadyToMount : ChaseProgress
    data class Failed(val result: RidersCallResult) : ChaseProgress
}
