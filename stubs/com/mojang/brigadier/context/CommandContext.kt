// Stand-in for Brigadier's CommandContext (com.mojang.brigadier.context.CommandContext): the source and the parsed arguments.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    fun <V> getArgument(name: String, clazz: Class<V>): V {
        require(name in arguments) { "No such argument '$name' exists on this command" }
        val value = arguments[name]
        // A primitive class such as Int's fails here; Brigadier maps it to its wrapper first.
        require(value == null || clazz.isInstance(value)) {
            "Argument '$name' is defined as ${value!!.javaClass.simpleName}, not $clazz"
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
