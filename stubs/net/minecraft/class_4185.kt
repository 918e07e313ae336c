// Stand-in for Minecraft's ButtonWidget (intermediary class_4185) with its builder and press action.
package net.minecraft

open class class_4185(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    message: class_2561,
    private val onPress: class_4241,
) : class_339(x, y, width, height, message) {

    /** ButtonWidget.PressAction. */
    fun interface class_4241 {
        fun onPress(button: class_4185)
    }

    /** ButtonWidget.Builder. */
    class class_7840(private val message: class_2561, private val onPress: class_4241) {
        private var x = 0
        private var y = 0
        private var width = 150
        private var height = 20

        /** dimensions. */
        fun method_46434(x: Int, y: Int, width: Int, height: Int): class_7840 {
            this.x = x
            this.y = y
            this.width = width
            this.height = height
            return this
        }

        /** tooltip. */
        fun method_46436(tooltip: class_7919?): class_7840 = this

        /** build. */
        fun method_46431(): class_4185 = class_4185(x, y, width, height, message, onPress)
    }

    /** Host: a click; the action runs only when the button is active. */
    fun press(): Boolean {
        if (!field_22763) return false
        onPress.onPress(this)
        return true
    }

    companion object {
        /** builder. */
        @JvmStatic
        fun method_46430(message: class_2561, onPress: class_4241): class_7840 = class_7840(message, onPress)
    }
}
