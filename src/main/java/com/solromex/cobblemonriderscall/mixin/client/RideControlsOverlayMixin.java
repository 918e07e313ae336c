/*
 * Can cut Cobblemon's riding-controls overlay short: just before renderControls first reads the
 * fade counter, it asks QuickMountControlsSuppressor about the vehicle and, on true, zeroes the
 * duration and fade counters, so the rest of the method works with both at zero.
 */
package com.solromex.cobblemonriderscall.mixin.client;

import com.cobblemon.mod.common.client.gui.RideControlsOverlay;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.solromex.cobblemonriderscall.client.QuickMountControlsSuppressor;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Zeroes the riding-controls overlay's duration and fade state when
 * QuickMountControlsSuppressor consumes the initial overlay for the vehicle.
 */
@Mixin(RideControlsOverlay.class)
public abstract class RideControlsOverlayMixin {
    /**
     * The shadow fields write directly into the overlay instance's own counters; remapping is off
     * because the fields are Cobblemon's, not Minecraft's.
     */
    @Shadow(remap = false)
    private float controlsDurationFrames;

    @Shadow(remap = false)
    private float controlsFadeFrames;

    /**
     * Ordinal 0 anchors the injection at the first GETFIELD of controlsFadeFrames, so the reset
     * happens before that read; exactly one match is required.
     */
    @Inject(
            method = "renderControls(Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V",
            at = @At(
                    value = "FIELD",
                    target = "Lcom/cobblemon/mod/common/client/gui/RideControlsOverlay;controlsFadeFrames:F",
                    opcode = Opcodes.GETFIELD,
                    ordinal = 0,
                    remap = false
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$suppressInitialQuickMountControls(
            class_310 minecraft,
            class_332 graphics,
            class_9779 deltaTracker,
            PokemonEntity vehicle,
            CallbackInfo callback
    ) {
        if (QuickMountControlsSuppressor.consumeInitialOverlay(vehicle)) {
            controlsDurationFrames = 0.0F;
            controlsFadeFrames = 0.0F;
        }
    }
}
