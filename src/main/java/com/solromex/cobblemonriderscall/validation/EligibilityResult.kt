/*
 * Holds the outcome of a ride eligibility check: allowed with a check depth, or rejected with a
 * reason.
 */
package com.solromex.cobblemonriderscall.validation

import com.solromex.cobblemonriderscall.network.RidersCallResult

sealed interface EligibilityResult {

    data class Allowed(val depth: EntityCheckDepth) : EligibilityResult

    data class Rejected(val result: RidersCallResult) : EligibilityResult
}
