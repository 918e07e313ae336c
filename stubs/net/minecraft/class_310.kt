// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client's level, player, screen, options and renderers.
package net.minecraft

/**
 * One client per JVM, reached through [method_1551]. The host creates it with [create], puts a
 * level and a player in it with [joinWorld], runs [tick] once per client tick (before firing the end-of-tick
 * events) and [render] once per frame.
 */
open class class_310 {
    /** world: the client's level, null outside a world. */
    @JvmField var field_1687: class_638? = null
    /** player: the local player, null outside a world. */
    @JvmField var field_1724: class_746? = null
    /** currentScreen: the open screen, null when none is open. */
    @JvmField var field_1755: class_437? = null
    /** options. */
    @JvmField var field_1690: class_315 = class_315()
    /** gameRenderer. */
    @JvmField var field_1773: class_757 = class_757()
    /** cameraEntity: the entity the camera is attached to (the player unless spectating something else). */
    @JvmField var field_1719: class_1297? = null
    /** worldRenderer. */
    @JvmField var field_1769: class_761 = class_761()

    private var networkHandler: class_634? = null

    /** Host: size of the scaled GUI window that screens are laid out in. */
    var windowWidth: Int = 427
    var windowHeight: Int = 240

    /** Host: what the last [render] drew (the open screen's texts), null before any frame. */
    var lastFrame: class_332? = null
        private set

    /** getNetworkHandler: the connection to the server, null when not connected. */
    fun method_1562(): class_634? = networkHandler

    /** isPaused: single-player pauses while the open screen asks to pause the game. */
    fun method_1493(): Boolean = field_1755?.method_25421() == true

    /** setScreen: the old screen is told it is removed, then the new one is laid out for the window. */
    fun method_1507(screen: class_437?) {
        // A null screen stays null here. Minecraft opens the title or death screen in those
        // states.
        val old = field_1755
        old?.method_25432()
        field_1755 = screen
        screen?.initScreen(this, windowWidth, windowHeight)
    }

    // ---- Mojang names used by the NeoForge client (net.minecraft.client.Minecraft is this class). ----
    val level: class_638? get() = field_1687
    val player: class_746? get() = field_1724
    val screen: class_437? get() = field_1755
    val connection: class_634? get() = networkHandler

    // ---- Host helpers. ----

    /** Puts the client in a world: its level, its local player (also the camera entity) and a fresh connection. */
    fun joinWorld(world: class_638, player: class_746, connection: class_634 = class_634()) {
        field_1687 = world
        field_1724 = player
        field_1719 = player
        networkHandler = connection
    }

    /**
     * One client tick of the host's own work: the open screen ticks, and when no screen is open the perspective
     * key's queued presses each cycle the perspective, as the game's input handling does.
     */
    fun tick() {
        field_1755?.method_25393()
        if (field_1755 != null) return
        while (field_1690.field_1824.method_1436()) {
            val previous = field_1690.method_31044()
            val next = previous.next()
            field_1690.method_31043(next)
            if (previous.method_31034() != next.method_31034()) {
                field_1773.method_3167(if (next.method_31034()) field_1719 else null)
            }
            field_1769.method_3292()
        }
    }

    /** One frame: the camera follows the camera entity (or the player), and the open screen draws into [lastFrame]. */
    fun render(tickDelta: Float): class_332 {
        field_1773.method_19418().update(field_1719 ?: field_1724, tickDelta)
        val frame = class_332()
        field_1755?.renderScreen(frame, 0, 0, tickDelta)
        lastFrame = frame
        return frame
    }

    companion object {
        /**
         * method_1551 throws before create. Minecraft's returns the client set in its constructor.
         */
        private var instance: class_310? = null

        /** getInstance. */
        @JvmStatic
        fun method_1551(): class_310 = instance ?: error("No client: the host must call class_310.create first")

        /** Mojang name used by the NeoForge client. */
        @JvmStatic
        fun getInstance(): class_310 = method_1551()

        /** Host: creates a client, makes it the instance and, when both are given, joins it to [world] as [player]. */
        @JvmStatic
        fun create(world: class_638? = null, player: class_746? = null): class_310 {
            val client = class_310()
            if (world != null && player != null) client.joinWorld(world, player)
            instance = client
            return client
        }
    }
}
