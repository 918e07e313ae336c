// Stand-in for Minecraft's Fluid (intermediary class_3611): empty, water or lava, with the tag it belongs to.
package net.minecraft

class class_3611 private constructor(val id: class_2960, private val tag: class_6862<class_3611>?) {
    fun isIn(tag: class_6862<class_3611>): Boolean = this.tag == tag

    override fun toString(): String = id.toString()

    companion object {
        @JvmField val EMPTY = class_3611(class_2960("minecraft", "empty"), null)
        @JvmField val WATER = class_3611(class_2960("minecraft", "water"), class_3486.field_15517)
        @JvmField val LAVA = class_3611(class_2960("minecraft", "lava"), class_3486.field_15518)
    }
}
