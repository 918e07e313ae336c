// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher): the registered command tree and its execution.
package com.mojang.brigadier

import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext

class CommandDispatcher<S> {
    private val roots = mutableListOf<LiteralArgumentBuilder<S>>()

    /** A root registered again under the same name replaces the earlier one. */
    fun register(command: LiteralArgumentBuilder<S>) {
        // A same-named root is replaced here; Brigadier merges the new children into it.
        roots.removeAll { it.literal == command.literal }
        roots += command
    }

    /**
     * Parses [input] (no leading slash) against the tree: words are separated by single spaces;
     * at each node a literal child whose name matches is taken, otherwise the argument children
     * are tried in order. Runs the command of the last node reached and returns its result;
     * throws IllegalArgumentException when the input matches no node that has a command.
     */
    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val parsed = linkedMapOf<String, Any?>()
        // Throws IllegalArgumentException here; Brigadier throws CommandSyntaxException.
        val command = parse(roots, reader, parsed)
            ?: throw IllegalArgumentException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, parsed))
    }

    private fun parse(
        children: List<ArgumentBuilder<S, *>>,
        reader: StringReader,
        parsed: MutableMap<String, Any?>,
    ): Command<S>? {
        val start = reader.cursor
        val literal = children.filterIsInstance<LiteralArgumentBuilder<S>>().firstOrNull {
            reader.cursor = start
            it.parseAt(reader, mutableMapOf())
        }
        reader.cursor = start
        val candidates = if (literal != null) listOf(literal) else children.filterIsInstance<RequiredArgumentBuilder<S, *>>()
        for (child in candidates) {
            reader.cursor = start
            val childParsed = LinkedHashMap(parsed)
            if (!child.parseAt(reader, childParsed)) continue
            val command = when {
                !reader.canRead() -> child.command
                reader.peek() != ' ' -> null
                else -> {
                    reader.skip()
                    parse(child.arguments, reader, childParsed)
                }
            }
            if (command != null) {
                parsed.putAll(childParsed)
                return command
            }
        }
        reader.cursor = start
        return null
    }
}
