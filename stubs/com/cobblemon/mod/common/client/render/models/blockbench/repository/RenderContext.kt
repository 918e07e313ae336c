// Stand-in for Cobblemon's RenderContext: typed values about the current render (what is drawn, where).
package com.cobblemon.mod.common.client.render.models.blockbench.repository

import net.minecraft.class_1297

class RenderContext {
    /** A typed key for a value in the context. */
    class Key<T>

    /** Where the model is drawn. */
    enum class RenderState { WORLD, GUI }

    private val values = HashMap<Key<*>, Any?>()

    /** The entity being drawn, null when none. */
    var entity: class_1297? = null

    fun <T> put(key: Key<T>, value: T) {
        values[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> request(key: Key<T>): T? = values[key] as T?

    companion object {
        @JvmField
        val RENDER_STATE: Key<RenderState> = Key()
    }
}
