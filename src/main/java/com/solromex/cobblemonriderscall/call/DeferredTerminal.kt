/*
 * Pairs a final result with a flag saying whether to notify.
 */
package com.solromex.cobblemonriderscall.call

import com.solromex.cobblemonriderscall.network.RidersCallResult

internal data class DeferredTerminal(
    val result: RidersCallResult,
    val notify: Boolean,
)
