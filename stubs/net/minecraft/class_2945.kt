// Stand-in for Minecraft's DataTracker (intermediary class_2945): an entity's synced values, by TrackedData key.
package net.minecraft

class class_2945 {
    /**
     * Unset keys read as the default here. Minecraft's DataTracker knows only keys registered for
     * the entity.
     */
    private val values = HashMap<class_2940<*>, Any?>()

    /** The value set for the key, or the key's default. */
    @Suppress("UNCHECKED_CAST")
    fun <T> method_12789(data: class_2940<T>): T =
        if (values.containsKey(data)) values[data] as T else data.defaultValue

    fun <T> method_12778(data: class_2940<T>, value: T) {
        values[data] = value
    }
}
