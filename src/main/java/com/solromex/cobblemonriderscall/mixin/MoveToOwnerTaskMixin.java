/*
 * Lets ChaseTeleportGuard veto Cobblemon's teleport-to-owner step: at the start of
 * MoveToOwnerTask.tryTeleport it passes the entity and owner to the guard, and if the guard
 * blocks, the method returns false without running its body.
 */
package com.solromex.cobblemonriderscall.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.entity.pokemon.ai.tasks.MoveToOwnerTask;
import com.solromex.cobblemonriderscall.compat.ChaseTeleportGuard;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks Cobblemon's owner-targeting task from teleporting the Pokemon while
 * ChaseTeleportGuard says so.
 */
@Mixin(value = MoveToOwnerTask.class, remap = false)
public abstract class MoveToOwnerTaskMixin {
    /**
     * The target is found by name, return type and argument types, with remapping off because the
     * class is Cobblemon's; require, expect and allow set to 1 make application fail unless
     * exactly one match exists.
     */
    @Inject(
            target = @Desc(value = "tryTeleport", ret = boolean.class, args = {PokemonEntity.class, class_1297.class}),
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            expect = 1,
            allow = 1,
            remap = false
    )
    private void cobblemonRidersCall$blockActiveTargetTeleport(PokemonEntity entity, class_1297 owner, CallbackInfoReturnable<Boolean> callback) {
        if (ChaseTeleportGuard.blocks(entity, owner)) {
            // On a cancellable HEAD injection, setting a return value skips the original body, so
            // callers see a failed teleport; otherwise the callback is left alone and tryTeleport
            // runs normally.
            callback.setReturnValue(false);
        }
    }
}
