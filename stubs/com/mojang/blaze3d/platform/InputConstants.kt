// Stand-in for Minecraft's InputConstants (Mojang name of InputUtil, class_3675, used by the NeoForge files): key types and codes.
package com.mojang.blaze3d.platform

import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW

object InputConstants {
    const val KEY_V: Int = GLFW.GLFW_KEY_V
    const val KEY_G: Int = GLFW.GLFW_KEY_G

    /** InputConstants.Type is class_3675.class_307. */
    object Type {
        @JvmField val KEYSYM: class_3675.class_307 = class_3675.class_307.field_1668
    }
}
