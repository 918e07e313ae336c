// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of position matrices (joml).
package net.minecraft

import org.joml.Matrix4f
import org.joml.Quaternionf

open class class_4587 {
    /** MatrixStack.Entry: one pose. */
    class class_4665(@JvmField val positionMatrix: Matrix4f) {
        /** getPositionMatrix. */
        fun method_23761(): Matrix4f = positionMatrix
    }

    private val stack = ArrayDeque<class_4665>().apply { addLast(class_4665(Matrix4f())) }

    /** push: a copy of the top pose goes on top. */
    fun method_22903() {
        stack.addLast(class_4665(Matrix4f(stack.last().positionMatrix)))
    }

    /** pop. */
    fun method_22909() {
        check(stack.size > 1) { "MatrixStack pop without push" }
        stack.removeLast()
    }

    /** peek: the top pose. */
    fun method_23760(): class_4665 = stack.last()

    /** multiplyPositionMatrix: the top pose is multiplied by [matrix] on the right. */
    fun method_34425(matrix: Matrix4f) {
        stack.last().positionMatrix.mul(matrix)
    }

    // ---- Used by the model-part stand-in (the game has these too). ----

    fun translate(x: Float, y: Float, z: Float) {
        stack.last().positionMatrix.translate(x, y, z)
    }

    /**
     * Only the position matrix turns here. The game's stack also rotates each entry's normal
     * matrix, which this stub's entries lack.
     */
    fun rotate(rotation: Quaternionf) {
        stack.last().positionMatrix.rotate(rotation)
    }

    fun scale(x: Float, y: Float, z: Float) {
        stack.last().positionMatrix.scale(x, y, z)
    }
}
