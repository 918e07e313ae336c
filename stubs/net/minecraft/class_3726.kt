// Stand-in for Minecraft's ShapeContext (intermediary class_3726): who a collision shape is asked for.
package net.minecraft

interface class_3726 {
    companion object {
        private val ABSENT = object : class_3726 {}

        /** The context of no entity. */
        @JvmStatic
        fun method_16194(): class_3726 = ABSENT
    }
}
