// Stand-in for Cobblemon's RideControlsOverlay: the riding-controls overlay the mod's mixin names; nothing draws it here.
package com.cobblemon.mod.common.client.gui

open class RideControlsOverlay
