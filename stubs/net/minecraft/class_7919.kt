// Stand-in for Minecraft's Tooltip (intermediary class_7919): the text shown on hover.
package net.minecraft

class class_7919 private constructor() {
    companion object {
        /** of. */
        @JvmStatic
        fun method_47407(text: class_2561): class_7919 = class_7919()
    }
}
