// Stand-in for Kotlin for Forge's KotlinModLoadingContext (thedarkcolour.kotlinforforge.neoforge): the loading mod's event bus.
package thedarkcolour.kotlinforforge.neoforge

import net.neoforged.bus.api.IEventBus

/** One mod is loaded here, so there is one context and one mod bus, which the host posts loading events on. */
class KotlinModLoadingContext private constructor() {
    /** The mod event bus. */
    val kEventBus: IEventBus = IEventBus()

    companion object {
        private val context = KotlinModLoadingContext()

        @JvmStatic
        fun get(): KotlinModLoadingContext = context
    }
}
