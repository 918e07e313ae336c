// Stand-in for Brigadier's LiteralArgumentBuilder (com.mojang.brigadier.builder.LiteralArgumentBuilder): a node matched by its exact name.
package com.mojang.brigadier.builder

import com.mojang.brigadier.StringReader

/**
 * Matching lives in parseAt here, not in a built LiteralCommandNode as in Brigadier.
 */
class LiteralArgumentBuilder<S>(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis(): LiteralArgumentBuilder<S> = this

    override fun parseAt(reader: StringReader, parsed: MutableMap<String, Any?>): Boolean {
        if (!reader.remaining.startsWith(literal)) return false
        val end = reader.cursor + literal.length
        if (end < reader.string.length && reader.string[end] != ' ') return false
        reader.cursor = end
        return true
    }

    companion object {
        @JvmStatic
        fun <S> literal(name: String): LiteralArgumentBuilder<S> = LiteralArgumentBuilder(name)
    }
}
