// Stand-in for Minecraft's Camera (intermediary class_4184): the entity it follows, the frame's tick delta, and where it sits.
package net.minecraft

import kotlin.math.cos
import kotlin.math.sin

open class class_4184 {
    private var focusedEntity: class_1297? = null
    private var lastTickDelta: Float = 0f
    private var area: class_1922? = null
    private var position: class_243 = class_243.field_1353
    private var yaw: Float = 0f
    private var pitch: Float = 0f

    /** getFocusedEntity. */
    fun method_19331(): class_1297? = focusedEntity

    /** getLastTickDelta. */
    fun method_55437(): Float = lastTickDelta

    /** Host: set each frame, as the game does before drawing the level. */
    fun update(focusedEntity: class_1297?, tickDelta: Float) {
        this.focusedEntity = focusedEntity
        this.lastTickDelta = tickDelta
    }

    /**
     * setup: the camera follows [entity] from its eyes, looking where it looks; a detached (third-person) camera is
     * turned round when [thirdPersonReverse], then backs away along its view by the distance [method_19318] allows
     * (vanilla's 4; the stand-in entities have no scale).
     */
    fun method_19321(area: class_1922, entity: class_1297, detached: Boolean, thirdPersonReverse: Boolean, tickDelta: Float) {
        this.area = area
        focusedEntity = entity
        lastTickDelta = tickDelta
        val reversed = detached && thirdPersonReverse
        yaw = entity.method_36454() + if (reversed) 180f else 0f
        pitch = if (reversed) -entity.method_36455() else entity.method_36455()
        val eye = entity.method_5836(tickDelta)
        method_19327(eye.field_1352, eye.field_1351, eye.field_1350)
        if (detached) {
            method_19322(position.method_1019(viewVector().method_1021(-method_19318(4.0f).toDouble())))
        }
    }

    /** getPosition. */
    fun method_19326(): class_243 = position

    /** setPosition(Vec3d). */
    protected fun method_19322(position: class_243) {
        this.position = position
    }

    /** setPosition(double, double, double). */
    protected fun method_19327(x: Double, y: Double, z: Double) = method_19322(class_243(x, y, z))

    /** getMaxZoom (clipToSpace): how far back along the view, up to [distance], before the first solid block (checked every 0.05 blocks). */
    private fun method_19318(distance: Float): Float {
        val back = viewVector().method_1021(-1.0)
        var reached = 0.0
        while (reached < distance) {
            val next = minOf(reached + 0.05, distance.toDouble())
            val point = position.method_1019(back.method_1021(next))
            if (area?.method_8320(class_2338.method_49637(point.field_1352, point.field_1351, point.field_1350))?.solid == true) break
            reached = next
        }
        return reached.toFloat()
    }

    /** The unit vector the camera looks along (yaw 0 faces +z, pitch 90 faces down). */
    private fun viewVector(): class_243 {
        val yawRad = Math.toRadians(yaw.toDouble())
        val pitchRad = Math.toRadians(pitch.toDouble())
        return class_243(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))
    }
}
