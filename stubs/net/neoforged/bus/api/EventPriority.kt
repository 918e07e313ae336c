// Stand-in for NeoForge's EventPriority (net.neoforged.bus.api.EventPriority): listeners run from HIGHEST to LOWEST.
package net.neoforged.bus.api

enum class EventPriority {
    /**
     * Only two of NeoForge's five priorities are here. HIGHEST, HIGH and LOW are absent.
     */
    NORMAL,
    LOWEST,
}
