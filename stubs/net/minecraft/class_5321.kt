// Stand-in for Minecraft's RegistryKey (intermediary class_5321): a registry id plus a value id.
package net.minecraft

data class class_5321<T>(val registry: class_2960, private val value: class_2960) {
    fun method_29177(): class_2960 = value

    override fun toString(): String = "ResourceKey[$registry / $value]"

    companion object {
        private val DIMENSION_REGISTRY = class_2960("minecraft", "dimension")

        /** Key of a level (world) id, e.g. `minecraft:overworld`. */
        @JvmStatic
        fun ofWorld(id: class_2960): class_5321<class_1937> = class_5321(DIMENSION_REGISTRY, id)
    }
}
