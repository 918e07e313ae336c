// Stand-in for Cobblemon's PoseType: the pose a Pokemon entity is shown in.
package com.cobblemon.mod.common.entity

enum class PoseType {
    STAND,
    WALK,
    SWIM,
    FLY,
}
