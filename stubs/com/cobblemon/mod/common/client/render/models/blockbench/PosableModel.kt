// Stand-in for Cobblemon's PosableModel: a Pokemon model with its root part.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_630

/** [rootPart] is a Minecraft model part (class_630) for models built from parts; typed loosely as Cobblemon's is. */
open class PosableModel(val rootPart: Any) {
    /**
     * render: draws the model at the pose on top of [stack] into [buffer]: each visible part is moved by its pivot and
     * rotation, its cuboids drawn unless it is hidden, then its children.
     */
    open fun render(context: RenderContext, stack: class_4587, buffer: class_4588, packedLight: Int, packedOverlay: Int, color: Int) {
        (rootPart as? class_630)?.let { draw(it, stack, buffer, packedLight, packedOverlay, color) }
    }

    private fun draw(part: class_630, stack: class_4587, buffer: class_4588, light: Int, overlay: Int, color: Int) {
        if (!part.field_3665) return
        stack.method_22903()
        part.method_22703(stack)
        if (!part.field_38456) part.field_3663.forEach { it.method_32089(stack.method_23760(), buffer, light, overlay, color) }
        part.field_3661.values.forEach { draw(it, stack, buffer, light, overlay, color) }
        stack.method_22909()
    }
}
