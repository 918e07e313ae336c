// Stand-in for Architectury's Event (dev.architectury.event.Event): keeps its listeners; the invoker calls each in order.
package dev.architectury.event

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * [type] is the listener interface. The host fires the event with `invoker().<method>(...)`,
 * which calls every registered listener in registration order.
 */
class Event<T : Any>(private val type: Class<T>) {
    private val listeners = mutableListOf<T>()

    private val invoker: T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                return@newProxyInstance when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "Event<${type.simpleName}>"
                }
            }
            for (listener in listeners.toList()) {
                try {
                    method.invoke(listener, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        }
    )

    fun register(listener: T) {
        listeners += listener
    }

    fun invoker(): T = invoker
}
