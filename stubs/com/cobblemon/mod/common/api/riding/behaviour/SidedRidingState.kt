// Stand-in for Cobblemon's SidedRidingState: one riding-state value; `forced` asks the real game to sync it at once.
package com.cobblemon.mod.common.api.riding.behaviour

class SidedRidingState<T>(private var value: T) {
    fun get(): T = value

    /**
     * The forced flag is ignored in this stub, which only stores the value.
     */
    fun set(value: T, forced: Boolean = false) {
        this.value = value
    }
}
