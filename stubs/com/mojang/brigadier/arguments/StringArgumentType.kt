// Stand-in for Brigadier's StringArgumentType (com.mojang.brigadier.arguments.StringArgumentType): a single word.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

/**
 * Only word() exists in this stub; Brigadier also offers string() and greedyString().
 */
class StringArgumentType private constructor(private val kind: Kind) : ArgumentType<String> {
    private enum class Kind { SINGLE_WORD }

    override fun parse(reader: StringReader): String = when (kind) {
        Kind.SINGLE_WORD -> reader.readUnquotedString()
    }

    companion object {
        @JvmStatic
        fun word(): StringArgumentType = StringArgumentType(Kind.SINGLE_WORD)

        @JvmStatic
        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
