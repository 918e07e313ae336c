/*
 * Holds the outcome of environment classification: an allowed riding style, or a rejection with
 * its result code.
 */
package com.solromex.cobblemonriderscall.validation

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.solromex.cobblemonriderscall.network.RidersCallResult

sealed interface EnvironmentClassification {

    data class Allowed(val style: RidingStyle) : EnvironmentClassification

    data class Rejected(val result: RidersCallResult) : EnvironmentClassification
}
