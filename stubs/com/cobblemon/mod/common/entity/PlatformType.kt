// Stand-in for Cobblemon's PlatformType: what a Pokemon entity stands on as a platform, NONE when nothing.
package com.cobblemon.mod.common.entity

enum class PlatformType {
    NONE,
}
