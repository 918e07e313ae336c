// Stand-in for Architectury's PlayerEvent (dev.architectury.event.events.common.PlayerEvent): player quit, dimension change, respawn.
package dev.architectury.event.events.common

import dev.architectury.event.Event
import net.minecraft.class_1297
import net.minecraft.class_1937
import net.minecraft.class_3222
import net.minecraft.class_5321

/**
 * Host fires e.g. `PlayerEvent.PLAYER_QUIT.invoker().quit(player)`,
 * `CHANGE_DIMENSION.invoker().change(player, oldLevelKey, newLevelKey)`,
 * `PLAYER_RESPAWN.invoker().respawn(newPlayer, conqueredEnd, removalReason)`.
 */
object PlayerEvent {
    /**
     * Only three of Architectury's player events exist here; it also has PLAYER_JOIN and
     * PLAYER_CLONE, among others.
     */
    @JvmField
    val PLAYER_QUIT: Event<PlayerQuit> = Event(PlayerQuit::class.java)

    @JvmField
    val CHANGE_DIMENSION: Event<ChangeDimension> = Event(ChangeDimension::class.java)

    @JvmField
    val PLAYER_RESPAWN: Event<PlayerRespawn> = Event(PlayerRespawn::class.java)

    fun interface PlayerQuit {
        fun quit(player: class_3222)
    }

    fun interface ChangeDimension {
        fun change(player: class_3222, oldLevel: class_5321<class_1937>, newLevel: class_5321<class_1937>)
    }

    fun interface PlayerRespawn {
        fun respawn(newPlayer: class_3222, conqueredEnd: Boolean, removalReason: class_1297.class_5529)
    }
}
