// Stand-in for Minecraft's GameOptions (intermediary class_315): the camera perspective and the perspective key.
package net.minecraft

import org.lwjgl.glfw.GLFW

open class class_315 {
    private var perspective: class_5498 = class_5498.field_26664

    /** togglePerspectiveKey (F5). */
    @JvmField var field_1824: class_304 =
        class_304("key.togglePerspective", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F5, "key.categories.misc")

    /** getPerspective. */
    fun method_31044(): class_5498 = perspective

    /** setPerspective. */
    fun method_31043(perspective: class_5498) {
        this.perspective = perspective
    }
}
