// Stand-in for Cobblemon's OrientationControllable: an entity that carries a free 3D orientation controller.
package com.cobblemon.mod.common

/** Entity (class_1297) implements it, e.g. `override val orientationController = OrientationController(this)`. */
interface OrientationControllable {
    val orientationController: OrientationController
}
