// Stand-in for Cobblemon's Seat: one seat of a Pokemon entity, at an offset from it; a passenger occupies it.
package com.cobblemon.mod.common.api.riding

import com.cobblemon.mod.common.pokemon.riding.SeatProperties

class Seat(val properties: SeatProperties) {
    val locator: String get() = properties.locator
}
