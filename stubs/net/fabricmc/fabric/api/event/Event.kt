// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event): keeps listeners; the invoker calls them all.
package net.fabricmc.fabric.api.event

/** [combine] builds the invoker from the current listener list, as an array-backed Fabric event does. */
class Event<T>(private val combine: (List<T>) -> T) {
    private val listeners = mutableListOf<T>()

    fun register(listener: T) {
        listeners += listener
    }

    fun invoker(): T = combine(listeners.toList())
}
