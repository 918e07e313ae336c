// Stand-in for Minecraft's VoxelShape (intermediary class_265): a collision shape made of boxes.
package net.minecraft

class class_265(private val boxes: List<class_238>) {
    fun method_1090(): List<class_238> = boxes

    fun method_1110(): Boolean = boxes.isEmpty()

    /** The box around all parts; an empty shape has none. */
    fun method_1107(): class_238 {
        if (boxes.isEmpty()) throw UnsupportedOperationException("No bounds for empty shape.")
        return boxes.reduce { a, b -> a.method_991(b) }
    }

    override fun toString(): String = "VoxelShape$boxes"

    companion object {
        @JvmField val EMPTY = class_265(emptyList())
        @JvmField val FULL_CUBE = class_265(listOf(class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)))
    }
}
