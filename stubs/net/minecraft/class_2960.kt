// Stand-in for Minecraft's Identifier (intermediary class_2960): a namespace and a path.
package net.minecraft

data class class_2960(val namespace: String, val path: String) {
    override fun toString(): String = "$namespace:$path"

    /**
     * parse checks no characters. Minecraft's Identifier throws on an invalid id.
     */
    companion object {
        @JvmStatic
        fun method_60655(namespace: String, path: String): class_2960 = class_2960(namespace, path)

        /** Parses `namespace:path`, as the packet buffer reads it back. */
        @JvmStatic
        fun parse(text: String): class_2960 =
            text.split(':', limit = 2).let { if (it.size == 2) class_2960(it[0], it[1]) else class_2960("minecraft", text) }
    }
}
