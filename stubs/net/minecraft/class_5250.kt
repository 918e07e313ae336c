// Stand-in for Minecraft's MutableText (intermediary class_5250): a Text that more Texts can be appended to.
package net.minecraft

class class_5250 internal constructor(
    override val key: String? = null,
    val args: List<Any?> = emptyList(),
    val literal: String? = null,
) : class_2561 {
    private val appended = ArrayList<class_2561>()

    override val string: String
        get() = buildString {
            append(if (key != null) class_2561.format(key, args) else literal.orEmpty())
            for (sibling in appended) append(sibling.string)
        }

    /** Appends a text; returns this text. */
    fun method_10852(text: class_2561): class_5250 = apply { appended.add(text) }

    override fun equals(other: Any?): Boolean = other is class_5250 &&
        other.key == key && other.args == args && other.literal == literal && other.appended == appended
    override fun hashCode(): Int = listOf(key, args, literal, appended).hashCode()
    override fun toString(): String = string
}
