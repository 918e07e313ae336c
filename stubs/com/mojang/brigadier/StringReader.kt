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

    /** A phrase in double or single quotes (backslash escapes the quote and itself), else an unquoted string. */
    fun readString(): String {
        if (!canRead()) return ""
        val quote = peek()
        if (quote != '"' && quote != '\'') return readUnquotedString()
        skip()
        val result = StringBuilder()
        var escaped = false
        while (canRead()) {
            val c = peek()
            skip()
            when {
                escaped -> {
                    require(c == quote || c == '\\') { "Invalid escape sequence '\\$c' in quoted string" }
                    result.append(c)
                    escaped = false
                }
                c == '\\' -> escaped = true
                c == quote -> return result.toString()
                else -> result.append(c)
            }
        }
        throw IllegalArgumentException("Unclosed quoted string")
    }

    companion object {
        @JvmStatic
        fun isAllowedInUnquotedString(c: Char): Boolean =
            c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' || c == '_' || c == '-' || c == '.' || c == '+'
    }
}
