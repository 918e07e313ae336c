// Stand-in for Minecraft's InputUtil (intermediary class_3675) and its key Type (class_307).
package net.minecraft

class class_3675 private constructor() {
    /** InputUtil.Type. */
    enum class class_307 {
        /** KEYSYM: a keyboard key code. */
        field_1668,
    }
}
