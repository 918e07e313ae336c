/*
 * Three-state readiness answer: proceed now, keep waiting, or reject.
 */
package com.solromex.cobblemonriderscall.call

internal sealed interface MountContextReadiness {
    data object Ready : MountContextReadiness
    data object Waiting : MountContextReadiness
    data object Rejected : MountContextReadiness
}
