// Stand-in for Minecraft's FluidTags (intermediary class_3486).
package net.minecraft

object class_3486 {
    /** WATER. */
    @JvmField val field_15517: class_6862<class_3611> = class_6862(class_2960("minecraft", "water"))
    /** LAVA. */
    @JvmField val field_15518: class_6862<class_3611> = class_6862(class_2960("minecraft", "lava"))
}
