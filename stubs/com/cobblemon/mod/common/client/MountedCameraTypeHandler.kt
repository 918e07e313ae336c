// Stand-in for Cobblemon's MountedCameraTypeHandler: switches the camera to third person on mount and back on dismount.
package com.cobblemon.mod.common.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_1297
import net.minecraft.class_310
import net.minecraft.class_5498

/**
 * The host calls [handleMount] and [handleDismount] when the local player mounts or dismounts. (The mod's mixin would
 * wrap the perspective changes made here; nothing weaves it, so tests call the mod's hooks themselves.)
 */
object MountedCameraTypeHandler {
    private var unmounted: class_5498 = class_5498.field_26664

    /** The perspective to go back to when the player dismounts. */
    @JvmStatic
    val unmountedCameraType: class_5498 get() = unmounted

    @JvmStatic
    fun setUnmountedCameraType(type: class_5498) {
        unmounted = type
    }

    /** The local player mounted [vehicle]: the current perspective is remembered and third person (behind) is used. */
    @JvmStatic
    fun handleMount(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        if (passenger !== client.field_1724) return
        val options = client.field_1690
        unmounted = options.method_31044()
        options.method_31043(class_5498.field_26665)
    }

    /** The local player got off [vehicle]: the remembered perspective comes back. */
    @JvmStatic
    fun handleDismount(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        if (passenger !== client.field_1724) return
        client.field_1690.method_31043(unmounted)
    }
}
