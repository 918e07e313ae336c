// Stand-in for Brigadier's ArgumentBuilder (com.mojang.brigadier.builder.ArgumentBuilder): a command tree node with children and a command.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader

/** The builders are the tree itself here: the dispatcher walks them when executing. */
abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    val arguments: MutableList<ArgumentBuilder<S, *>> = mutableListOf()

    var command: Command<S>? = null
        private set

    protected abstract fun getThis(): T

    fun then(argument: ArgumentBuilder<S, *>): T {
        arguments += argument
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    /**
     * Reads this node at the reader's cursor, storing an argument's value under its name; false
     * (cursor wherever) when the text there doesn't fit this node.
     */
    internal abstract fun parseAt(reader: StringReader, parsed: MutableMap<String, Any?>): Boolean
}
