// Stand-in for Minecraft's ClickableWidget (intermediary class_339): position, size, label, active flag.
package net.minecraft

abstract class class_339(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    message: class_2561,
) {
    /** active: an inactive widget ignores presses and keys. */
    @JvmField var field_22763: Boolean = true

    /** Host: the label. */
    var message: class_2561 = message
        private set

    /** setMessage. */
    open fun method_25355(message: class_2561) {
        this.message = message
    }

    /** keyPressed: widgets handle no keys unless they say otherwise. */
    open fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = false

    /** Host: the label as it reads. */
    val label: String get() = message.string

    /** Host: draws the label centred on the widget. */
    open fun render(context: class_332, textRenderer: class_327) {
        context.method_27534(textRenderer, message, x + width / 2, y + (height - 8) / 2, if (field_22763) 0xFFFFFF else 0xA0A0A0)
    }
}
