// Stand-in for Cobblemon's RidingStyle: the environment a ride behaviour moves in.
package com.cobblemon.mod.common.api.riding

enum class RidingStyle {
    LAND,
    LIQUID,
    AIR,
}
