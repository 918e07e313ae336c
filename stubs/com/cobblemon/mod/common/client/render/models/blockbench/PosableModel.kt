// Stand-in for Cobblemon's PosableModel: a Pokemon model with its root part.
package com.cobblemon.mod.common.client.render.models.blockbench

/** [rootPart] is a Minecraft model part (class_630) for models built from parts; typed loosely as Cobblemon's is. */
open class PosableModel(val rootPart: Any)
