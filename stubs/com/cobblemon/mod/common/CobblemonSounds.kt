// Stand-in for Cobblemon's sound event constants.
package com.cobblemon.mod.common

import net.minecraft.class_2960
import net.minecraft.class_3414

object CobblemonSounds {
    @JvmField
    val POKE_BALL_SEND_OUT = class_3414(class_2960("cobblemon", "poke_ball.send_out"))
}
