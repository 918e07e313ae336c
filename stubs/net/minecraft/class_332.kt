// Stand-in for Minecraft's DrawContext (intermediary class_332): no drawing; the texts it would draw are recorded.
package net.minecraft

open class class_332 {
    /** Host: the strings of the texts drawn so far, in order. */
    val texts = ArrayList<String>()

    /** fill: a plain rectangle, not recorded. */
    fun method_25294(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {}

    /** fillGradient: not recorded. */
    fun method_25296(startX: Int, startY: Int, endX: Int, endY: Int, colorStart: Int, colorEnd: Int) {}

    /** drawBorder: not recorded. */
    fun method_49601(x: Int, y: Int, width: Int, height: Int, color: Int) {}

    /** drawCenteredTextWithShadow: its string is recorded. */
    fun method_27534(textRenderer: class_327, text: class_2561, centerX: Int, y: Int, color: Int) {
        texts.add(text.string)
    }
}
