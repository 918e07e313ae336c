// Stand-in for Cobblemon's RidePassenger duck interface: the rider's own view rotation while riding.
package com.cobblemon.mod.common.duck

import net.minecraft.class_1297
import net.minecraft.class_243

/** Player (class_1657) implements it; the four rotation members can be backed by two plain Float vars. */
interface RidePassenger {
    fun `cobblemon$getRideXRot`(): Float
    fun `cobblemon$setRideXRot`(rideXRot: Float)
    fun `cobblemon$getRideYRot`(): Float
    fun `cobblemon$setRideYRot`(rideYRot: Float)

    /** The rider's eye position while it rides something, null otherwise. */
    fun `cobblemon$getRideEyePos`(): class_243? {
        val self = this as? class_1297 ?: return null
        return if (self.method_5854() != null) self.method_5836(1.0F) else null
    }
}
