// Stand-in for Minecraft's ModelPart (intermediary class_630): cuboids, named children, pivot/rotation, visibility.
package net.minecraft

import org.joml.Quaternionf
import org.joml.Vector3f
import org.joml.Vector4f

open class class_630(
    cuboids: List<class_628> = emptyList(),
    children: Map<String, class_630> = emptyMap(),
) {
    /** children. */
    @JvmField val field_3661: Map<String, class_630> = LinkedHashMap(children)
    /** cuboids. */
    @JvmField val field_3663: List<class_628> = ArrayList(cuboids)
    /** visible: false hides the part and its children. */
    @JvmField var field_3665: Boolean = true
    /** hidden: true skips this part's own cuboids but still draws its children. */
    @JvmField var field_38456: Boolean = false

    /** Pivot in model units (1/16 block) and rotation in radians, as set by the model. */
    var pivotX: Float = 0f
    var pivotY: Float = 0f
    var pivotZ: Float = 0f
    var pitch: Float = 0f
    var yaw: Float = 0f
    var roll: Float = 0f
    var xScale: Float = 1f
    var yScale: Float = 1f
    var zScale: Float = 1f

    /** rotate: moves [matrices] to this part's pivot, then turns (Z, Y, X) and scales it. */
    fun method_22703(matrices: class_4587) {
        matrices.translate(pivotX / 16f, pivotY / 16f, pivotZ / 16f)
        if (pitch != 0f || yaw != 0f || roll != 0f) {
            matrices.rotate(Quaternionf().rotationZYX(roll, yaw, pitch))
        }
        if (xScale != 1f || yScale != 1f || zScale != 1f) {
            matrices.scale(xScale, yScale, zScale)
        }
    }

    /** ModelPart.Cuboid: a box in model units (1/16 block). */
    class class_628(
        val minX: Float, val minY: Float, val minZ: Float,
        val maxX: Float, val maxY: Float, val maxZ: Float,
    ) {
        /** renderCuboid: the six faces, four corners each, placed by the entry's position matrix. */
        fun method_32089(entry: class_4587.class_4665, vertexConsumer: class_4588, light: Int, overlay: Int, color: Int) {
            val x0 = minX / 16f; val y0 = minY / 16f; val z0 = minZ / 16f
            val x1 = maxX / 16f; val y1 = maxY / 16f; val z1 = maxZ / 16f
            val faces = arrayOf(
                Face(Vector3f(0f, -1f, 0f), arrayOf(Vector3f(x0, y0, z0), Vector3f(x1, y0, z0), Vector3f(x1, y0, z1), Vector3f(x0, y0, z1))),
                Face(Vector3f(0f, 1f, 0f), arrayOf(Vector3f(x0, y1, z0), Vector3f(x0, y1, z1), Vector3f(x1, y1, z1), Vector3f(x1, y1, z0))),
                Face(Vector3f(0f, 0f, -1f), arrayOf(Vector3f(x0, y0, z0), Vector3f(x0, y1, z0), Vector3f(x1, y1, z0), Vector3f(x1, y0, z0))),
                Face(Vector3f(0f, 0f, 1f), arrayOf(Vector3f(x0, y0, z1), Vector3f(x1, y0, z1), Vector3f(x1, y1, z1), Vector3f(x0, y1, z1))),
                Face(Vector3f(-1f, 0f, 0f), arrayOf(Vector3f(x0, y0, z0), Vector3f(x0, y0, z1), Vector3f(x0, y1, z1), Vector3f(x0, y1, z0))),
                Face(Vector3f(1f, 0f, 0f), arrayOf(Vector3f(x1, y0, z0), Vector3f(x1, y1, z0), Vector3f(x1, y1, z1), Vector3f(x1, y0, z1))),
            )
            val a = color ushr 24 and 0xFF
            val r = color shr 16 and 0xFF
            val g = color shr 8 and 0xFF
            val b = color and 0xFF
            val position = Vector4f()
            for (face in faces) {
                for (corner in face.corners) {
                    position.set(corner.x, corner.y, corner.z, 1f)
                    entry.positionMatrix.transform(position)
                    // Texture coordinates are always 0,0 here, and face normals go out
                    // untransformed. The game's cuboids give each corner its own UV and turn
                    // normals by the entry's normal matrix.
                    vertexConsumer.method_22912(position.x, position.y, position.z)
                        .method_1336(r, g, b, a)
                        .method_22913(0f, 0f)
                        .method_60796(overlay and 0xFFFF, overlay shr 16 and 0xFFFF)
                        .method_22921(light and 0xFFFF, light shr 16 and 0xFFFF)
                        .method_22914(face.normal.x, face.normal.y, face.normal.z)
                }
            }
        }

        private class Face(val normal: Vector3f, val corners: Array<Vector3f>)
    }
}
