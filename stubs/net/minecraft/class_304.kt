// Stand-in for Minecraft's KeyBinding (intermediary class_304): a key code, a held flag and a queue of presses.
package net.minecraft

open class class_304(
    val translationKey: String,
    val type: class_3675.class_307,
    val defaultKeyCode: Int,
    val category: String,
) {
    private var held = false
    private var queuedPresses = 0

    /** wasPressed: consumes one queued press. */
    fun method_1436(): Boolean {
        if (queuedPresses == 0) return false
        queuedPresses--
        return true
    }

    /** isPressed: whether the key is held down now. */
    fun method_1434(): Boolean = held

    /** Mojang name used by the NeoForge client: consumeClick is wasPressed. */
    fun consumeClick(): Boolean = method_1436()

    /** Host: the key goes down; one press is queued and the key stays held until [release]. */
    fun press() {
        held = true
        queuedPresses++
    }

    /** Host: the key comes back up. */
    fun release() {
        held = false
    }

    /** Host: a press and release within one tick (queues a press, not held afterwards). */
    fun click() {
        press()
        release()
    }
}
