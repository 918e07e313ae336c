// Stand-in for Minecraft's Screen (intermediary class_437): title, size, the widgets it adds, tick/close/remove hooks.
package net.minecraft

open class class_437(
    /** title. */
    @JvmField val field_22785: class_2561,
) {
    /** client: set when the screen is opened with class_310.method_1507. */
    @JvmField var field_22787: class_310? = null
    /** width. */
    @JvmField var field_22789: Int = 0
    /** height. */
    @JvmField var field_22790: Int = 0
    /** textRenderer. */
    @JvmField var field_22793: class_327 = class_327()

    private val children = ArrayList<Any>()

    /** init: lays the screen out; subclasses add their widgets here. */
    open fun method_25426() {}

    /** tick. */
    open fun method_25393() {}

    /** close: the client's screen becomes null (which calls [method_25432]). */
    open fun method_25419() {
        field_22787?.method_1507(null)
    }

    /** removed: called when the client switches away from this screen. */
    open fun method_25432() {}

    /** shouldPause: while true, the single-player game is paused. */
    open fun method_25421(): Boolean = true

    /** renderBackground: nothing by default. */
    open fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {}

    /** addDrawableChild: the widget is kept, in order, for drawing and for the host to read. */
    fun <T : Any> method_37063(child: T): T {
        children.add(child)
        return child
    }

    // ---- Host helpers. ----

    /** What setScreen does to a new screen: client, size and text renderer set, widgets cleared, then init. */
    fun initScreen(client: class_310, width: Int, height: Int) {
        field_22787 = client
        field_22789 = width
        field_22790 = height
        children.clear()
        method_25426()
    }

    /** The widgets added with [method_37063], in order. */
    val widgets: List<class_339> get() = children.filterIsInstance<class_339>()

    /** The buttons among [widgets]. */
    val buttons: List<class_4185> get() = children.filterIsInstance<class_4185>()

    /** The sliders among [widgets]. */
    val sliders: List<class_357> get() = children.filterIsInstance<class_357>()

    /** The first widget whose label reads exactly [label], or null. */
    fun findWidget(label: String): class_339? = widgets.firstOrNull { it.label == label }

    /** Presses the button labelled [label]; false when there is none or it is not active. */
    fun pressButton(label: String): Boolean = (findWidget(label) as? class_4185)?.press() ?: false

    /** Sets the slider at [index] among [sliders] to [value] (0..1); false when there is none or it is not active. */
    fun setSliderValue(index: Int, value: Double): Boolean = sliders.getOrNull(index)?.setValue(value) ?: false

    /** Draws the background, then every widget, into [context]. */
    fun renderScreen(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // The background draws nothing in this stub, unlike the game's Screen, whose
        // renderBackground paints a backdrop behind the widgets.
        method_25420(context, mouseX, mouseY, delta)
        for (widget in widgets) widget.render(context, field_22793)
    }
}
