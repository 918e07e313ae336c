// Stand-in for Brigadier's StringArgumentType (com.mojang.brigadier.arguments.StringArgumentType): word, quotable string, greedy string.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class StringArgumentType private constructor(private val kind: Kind) : ArgumentType<String> {
    private enum class Kind { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    override fun parse(reader: StringReader): String = when (kind) {
        Kind.SINGLE_WORD -> reader.readUnquotedString()
        Kind.QUOTABLE_PHRASE -> reader.readString()
        Kind.GREEDY_PHRASE -> reader.remaining.also { reader.cursor = reader.string.length }
    }

    companion object {
        @JvmStatic
        fun word(): StringArgumentType = StringArgumentType(Kind.SINGLE_WORD)

        @JvmStatic
        fun string(): StringArgumentType = StringArgumentType(Kind.QUOTABLE_PHRASE)

        @JvmStatic
        fun greedyString(): StringArgumentType = StringArgumentType(Kind.GREEDY_PHRASE)

        @JvmStatic
        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
