// Stand-in for Brigadier's RequiredArgumentBuilder (com.mojang.brigadier.builder.RequiredArgumentBuilder): a node that parses a typed argument.
package com.mojang.brigadier.builder

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType

class RequiredArgumentBuilder<S, T>(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun getThis(): RequiredArgumentBuilder<S, T> = this

    override fun parseAt(reader: StringReader, parsed: MutableMap<String, Any?>): Boolean {
        val start = reader.cursor
        // A parse failure is an IllegalArgumentException here; Brigadier's argument types throw
        // CommandSyntaxException.
        val value = try {
            type.parse(reader)
        } catch (_: IllegalArgumentException) {
            return false
        }
        if (reader.cursor == start) return false
        parsed[name] = value
        return true
    }

    companion object {
        @JvmStatic
        fun <S, T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<S, T> =
            RequiredArgumentBuilder(name, type)
    }
}
