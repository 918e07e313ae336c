// Stand-in for Minecraft's Brain (intermediary class_4095): a living entity's memories.
package net.minecraft

class class_4095<E> {
    private val memories = LinkedHashMap<class_4140<*>, Any?>()

    /** Forgets a memory. */
    fun method_18875(type: class_4140<*>) {
        memories.remove(type)
    }
}
