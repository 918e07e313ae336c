// Stand-in for Cobblemon's SimpleObservable: listeners that each emitted value is handed to, in order.
package com.cobblemon.mod.common.api.reactive

class SimpleObservable<T> {
    private val handlers = mutableListOf<(T) -> Unit>()

    /** Returns a handle whose call removes the listener again. */
    fun subscribe(handler: (T) -> Unit): () -> Unit {
        handlers += handler
        return { handlers -= handler }
    }

    fun emit(value: T) {
        handlers.toList().forEach { it(value) }
    }
}
