// Stand-in for Minecraft's TextRenderer (intermediary class_327): widths by character count, no glyphs.
package net.minecraft

open class class_327 {
    /** getWidth: every character is [CHAR_WIDTH] pixels wide. */
    fun method_1727(text: String): Int = text.codePointCount(0, text.length) * CHAR_WIDTH

    /** getWidth of a text, by the string it reads as. */
    fun method_27525(text: class_2561): Int = method_1727(text.string)

    /** trimToWidth: the longest start of [text] no wider than [maxWidth]. */
    fun method_27523(text: String, maxWidth: Int): String {
        val fitting = (maxWidth / CHAR_WIDTH).coerceAtLeast(0)
        val codePoints = text.codePointCount(0, text.length)
        if (codePoints <= fitting) return text
        return text.substring(0, text.offsetByCodePoints(0, fitting))
    }

    companion object {
        /**
         * Fixed here. Minecraft measures each glyph.
         */
        const val CHAR_WIDTH: Int = 6
    }
}
