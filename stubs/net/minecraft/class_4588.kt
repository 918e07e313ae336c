// Stand-in for Minecraft's VertexConsumer (intermediary class_4588): the chainable vertex calls.
package net.minecraft

interface class_4588 {
    /** vertex. */
    fun method_22912(x: Float, y: Float, z: Float): class_4588

    /** color. */
    fun method_1336(red: Int, green: Int, blue: Int, alpha: Int): class_4588

    /** texture. */
    fun method_22913(u: Float, v: Float): class_4588

    /** overlay. */
    fun method_60796(u: Int, v: Int): class_4588

    /** light. */
    fun method_22921(u: Int, v: Int): class_4588

    /** normal. */
    fun method_22914(x: Float, y: Float, z: Float): class_4588
}
