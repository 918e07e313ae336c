// Stand-in for Cobblemon's OrientationController: an optional rotation matrix for an entity that rolls freely.
package com.cobblemon.mod.common

import net.minecraft.class_1297
import org.joml.Matrix3f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.asin
import kotlin.math.atan2

/**
 * The matrix columns are the entity's left, up and forward axes in the world; forward follows the
 * game's yaw/pitch rule (yaw 0 faces +Z, 90 faces -X; positive pitch looks down).
 */
class OrientationController(private val entity: class_1297) {
    var active: Boolean = false

    @set:JvmName("setIsActive")
    var isActive: Boolean
        get() = active
        set(value) { active = value }

    var orientation: Matrix3f? = null
        private set

    val yaw: Float?
        get() = forward()?.let { Math.toDegrees(atan2(-it.x, it.z).toDouble()).toFloat() }

    val pitch: Float?
        get() = forward()?.let { Math.toDegrees(asin((-it.y).coerceIn(-1f, 1f)).toDouble()).toFloat() }

    fun reset() {
        active = false
        orientation = null
    }

    /** While active, replaces the orientation (starting from the entity's yaw and pitch) and turns the entity to match. */
    fun updateOrientation(update: (Matrix3f) -> Matrix3f) {
        if (!active) return
        val start = orientation?.let(::Matrix3f) ?: Matrix3f()
            .rotateY(Math.toRadians(-entity.method_36454().toDouble()).toFloat())
            .rotateX(Math.toRadians(entity.method_36455().toDouble()).toFloat())
        orientation = update(start)
        yaw?.let(entity::method_36456)
        pitch?.let(entity::method_36457)
    }

    fun getRenderOrientation(partialTick: Float): Quaternionf =
        orientation?.let { Quaternionf().setFromNormalized(it) } ?: Quaternionf()

    private fun forward(): Vector3f? = orientation?.let { Vector3f(0f, 0f, 1f).mul(it) }
}
