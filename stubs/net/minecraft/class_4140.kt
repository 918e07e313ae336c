// Stand-in for Minecraft's MemoryModuleType (intermediary class_4140): the keys of a brain's memories.
package net.minecraft

class class_4140<U>(val name: String) {
    override fun toString(): String = "MemoryModuleType[$name]"

    companion object {
        @JvmField val field_18445: class_4140<Any> = class_4140("walk_target")
        @JvmField val field_18446: class_4140<Any> = class_4140("look_target")
        @JvmField val field_18449: class_4140<Any> = class_4140("path")
        @JvmField val field_19293: class_4140<Long> = class_4140("cant_reach_walk_target_since")
    }
}
