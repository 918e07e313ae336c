// Stand-in for Brigadier's StringReader (com.mojang.brigadier.StringReader): a cursor over the typed command.
package com.mojang.brigadier

class StringReader(val string: String) {
    var cursor: Int = 0

    val remaining: String get() = string.substring(cursor)

    fun canRead(length: Int = 1): Boolean = cursor + length <= string.length

    fun peek(): Char = string[cursor]

    fun skip() {
        cursor++
    }

    /** Reads `0-9 A-Z a-z _ - . +` up to the first other character. */
    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && isAllowedInUnquotedString(peek())) skip()
        return string.substring(start, cursor)
    }

    companion object {
        @JvmStatic
        fun isAllowedInUnquotedString(c: Char): Boolean =
            c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' || c == '_' || c == '-' || c == '.' || c == '+'
    }
}
