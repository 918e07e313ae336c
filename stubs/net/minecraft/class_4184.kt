// Stand-in for Minecraft's Camera (intermediary class_4184): the entity it follows and the frame's tick delta.
package net.minecraft

open class class_4184 {
    private var focusedEntity: class_1297? = null
    private var lastTickDelta: Float = 0f

    /** getFocusedEntity. */
    fun method_19331(): class_1297? = focusedEntity

    /** getLastTickDelta. */
    fun method_55437(): Float = lastTickDelta

    /** Host: set each frame, as the game does before drawing the level. */
    fun update(focusedEntity: class_1297?, tickDelta: Float) {
        this.focusedEntity = focusedEntity
        this.lastTickDelta = tickDelta
    }
}
