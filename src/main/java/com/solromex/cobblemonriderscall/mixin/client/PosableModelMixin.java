package com.solromex.cobblemonriderscall.mixin.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.solromex.cobblemonriderscall.client.PokemonModelFraming;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Samples the size of each posed model as it is drawn, for the camera distance; the framing only
 * keeps Pokemon drawn in the world that the local player rides.
 */
@Mixin(PosableModel.class)
public abstract class PosableModelMixin {
    /**
     * At HEAD the stack holds the pose the model is about to be drawn with, and the framing samples
     * on a copy of it.
     */
    @Inject(
            method = "render(Lcom/cobblemon/mod/common/client/render/models/blockbench/repository/RenderContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At("HEAD"),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$captureModelSize(
            RenderContext context,
            class_4587 stack,
            class_4588 buffer,
            int packedLight,
            int packedOverlay,
            int color,
            CallbackInfo callback
    ) {
        // Runs for every posed model drawn, including ones no player rides. Which samples to keep
        // is decided inside capture; the light, overlay and color arguments are there only to
        // match the target signature.
        PokemonModelFraming.capture((PosableModel) (Object) this, context, stack);
    }
}
