// Stand-in for Minecraft's SliderWidget (intermediary class_357): a 0..1 value, applyValue and updateMessage hooks.
package net.minecraft

abstract class class_357(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    message: class_2561,
    value: Double,
) : class_339(x, y, width, height, message) {
    /** value: 0..1. */
    @JvmField var field_22753: Double = value

    /** applyValue: called after the value changed. */
    protected abstract fun method_25344()

    /** updateMessage: called after the value changed, to relabel the slider. */
    protected abstract fun method_25346()

    /** keyPressed: left (263) and right (262) move the value by one step of the track width. */
    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!field_22763) return false
        val step = 1.0 / (width - 8).coerceAtLeast(1)
        return when (keyCode) {
            263 -> { setValue(field_22753 - step); true }
            262 -> { setValue(field_22753 + step); true }
            else -> false
        }
    }

    /** Host: what dragging the slider does: the value is clamped to 0..1 and, if it changed, applied and relabelled. */
    fun setValue(value: Double): Boolean {
        if (!field_22763) return false
        val previous = field_22753
        field_22753 = value.coerceIn(0.0, 1.0)
        if (previous != field_22753) method_25344()
        method_25346()
        return true
    }
}
