// Stand-in for Minecraft's GameRenderer (intermediary class_757): owns the camera; no rendering.
package net.minecraft

open class class_757 {
    private val camera = class_4184()

    /** Host: the entity last passed to [method_3167] (null means "no first-person entity effects"). */
    var cameraEntitySetTo: class_1297? = null
        private set

    /** Host: how many times [method_3167] was called. */
    var cameraEntitySetCount: Int = 0
        private set

    /** getCamera. */
    fun method_19418(): class_4184 = camera

    /** onCameraEntitySet: the game swaps entity-specific view effects here; this records the call. */
    fun method_3167(entity: class_1297?) {
        cameraEntitySetTo = entity
        cameraEntitySetCount++
    }
}
