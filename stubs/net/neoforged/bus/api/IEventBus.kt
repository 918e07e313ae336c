// Stand-in for NeoForge's IEventBus (net.neoforged.bus.api.IEventBus) and the bus behind it: listeners keyed by event type.
package net.neoforged.bus.api

import java.util.function.Consumer

/**
 * Each listener is kept with the event type it takes (read from its parameter type, as NeoForge does) and its
 * priority. [post] runs the listeners whose type the event is an instance of, HIGHEST priority first, listeners of
 * one priority in the order they were added.
 */
class IEventBus {
    private class Listener<T : Event>(val priority: EventPriority, val eventType: Class<T>, val consumer: Consumer<T>) {
        fun accept(event: Event) = consumer.accept(eventType.cast(event))
    }

    private val listeners = ArrayList<Listener<*>>()

    inline fun <reified T : Event> addListener(consumer: Consumer<T>) =
        addListener(EventPriority.NORMAL, T::class.java, consumer)

    inline fun <reified T : Event> addListener(priority: EventPriority, consumer: Consumer<T>) =
        addListener(priority, T::class.java, consumer)

    fun <T : Event> addListener(priority: EventPriority, eventType: Class<T>, consumer: Consumer<T>) {
        listeners += Listener(priority, eventType, consumer)
    }

    /** Runs every listener for the event's type, in priority order, and hands the event back. */
    fun <T : Event> post(event: T): T {
        listeners.filter { it.eventType.isInstance(event) }
            .sortedBy { it.priority.ordinal }
            .forEach { it.accept(event) }
        return event
    }
}
