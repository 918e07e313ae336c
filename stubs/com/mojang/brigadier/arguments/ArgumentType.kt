// Stand-in for Brigadier's ArgumentType (com.mojang.brigadier.arguments.ArgumentType): parses one argument from the reader.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader

interface ArgumentType<T> {
    /** Reads the argument at the reader's cursor; throws IllegalArgumentException when it can't. */
    fun parse(reader: StringReader): T
}
