// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): a named living entity that receives messages.
package net.minecraft

import com.cobblemon.mod.common.duck.RidePassenger

open class class_1657 @JvmOverloads constructor(world: class_1937, val playerName: String = "Player") : class_1297(world), RidePassenger {
    /** Messages shown above the hotbar (sendMessage with overlay), in order. */
    val actionBarMessages: MutableList<class_2561> = ArrayList()

    /** Chat messages (sendMessage without overlay), in order. */
    val chatMessages: MutableList<class_2561> = ArrayList()

    /** Spectator mode. */
    var spectator: Boolean = false

    private var rideXRot = 0.0f
    private var rideYRot = 0.0f

    init {
        dimensions = class_4048(0.6f, 1.8f, 1.62f)
    }

    override fun method_5477(): class_2561 = class_2561.method_43470(playerName)

    fun method_7353(message: class_2561, overlay: Boolean) {
        if (overlay) actionBarMessages.add(message) else chatMessages.add(message)
    }

    open fun method_7325(): Boolean = spectator

    // Cobblemon's RidePassenger: the rider's own view rotation while riding.
    override fun `cobblemon$getRideXRot`(): Float = rideXRot
    override fun `cobblemon$setRideXRot`(rideXRot: Float) { this.rideXRot = rideXRot }
    override fun `cobblemon$getRideYRot`(): Float = rideYRot
    override fun `cobblemon$setRideYRot`(rideYRot: Float) { this.rideYRot = rideYRot }
}
