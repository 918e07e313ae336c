// Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's copy of a level.
package net.minecraft

/** [registryKey]: the dimension this client level shows (the host gives the one of the server level it mirrors). */
open class class_638(registryKey: class_5321<class_1937> = field_25179) : class_1937(registryKey) {
    /** removeEntity: the entity with this id, if present, is removed from this level for the given reason. */
    fun method_2945(entityId: Int, reason: class_1297.class_5529) {
        val entity = method_8469(entityId) ?: return
        entity.method_5650(reason)
    }
}
