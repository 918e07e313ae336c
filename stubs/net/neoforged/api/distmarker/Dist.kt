// Stand-in for NeoForge's Dist (net.neoforged.api.distmarker.Dist): which distribution the game runs as.
package net.neoforged.api.distmarker

enum class Dist {
    /**
     * Only CLIENT here. NeoForge's Dist also has DEDICATED_SERVER.
     */
    CLIENT,
}
