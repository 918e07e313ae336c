/*
 * Hooks PokemonEntity so that CinematicHomingController can switch off collision pushing and
 * MountRecallGuard can force a player's ride attempt or skip the recall of the mounted candidate.
 * Whenever its guard declines, each hook runs Cobblemon's original behaviour unchanged.
 */
package com.solromex.cobblemonriderscall.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.solromex.cobblemonriderscall.call.CinematicHomingController;
import com.solromex.cobblemonriderscall.compat.MountRecallGuard;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Cobblemon's entity pushing, riding and party recall so that guarded
 * calls can change them.
 */
@Mixin(PokemonEntity.class)
public abstract class PokemonEntityMixin {

    /**
     * Blocks collision pushing while the homing controller says so.
     */
    @Inject(method = "isPushable()Z", at = @At("HEAD"), cancellable = true, require = 1, expect = 1, allow = 1)
    private void cobblemonRidersCall$disableHomingPushability(CallbackInfoReturnable<Boolean> callback) {
        // The double cast through Object is how a mixin reaches its target instance, because the
        // mixin class is unrelated to PokemonEntity at compile time.
        PokemonEntity target = (PokemonEntity) (Object) this;
        if (CinematicHomingController.blocksPush(target)) {
            callback.setReturnValue(false);
        }
    }

    /**
     * isPushable stops others from pushing this entity, and cancelling pushEntities at its head
     * stops this entity from pushing its neighbours, so both directions are off while homing
     * blocks pushing.
     */
    @Inject(method = "pushEntities()V", at = @At("HEAD"), cancellable = true, require = 1, expect = 1, allow = 1)
    private void cobblemonRidersCall$disableHomingPushes(CallbackInfo callback) {
        PokemonEntity target = (PokemonEntity) (Object) this;
        if (CinematicHomingController.blocksPush(target)) {
            callback.cancel();
        }
    }

    /**
     * Forces the mount for guarded attempts on this entity; any other mount
     * goes through the normal startRiding call.
     */
    @Redirect(
            method = "tryRidingPokemon(Lnet/minecraft/server/level/ServerPlayer;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;startRiding(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private boolean cobblemonRidersCall$forceGuardedMount(
            class_3222 passenger,
            class_1297 candidate
    ) {
        PokemonEntity target = (PokemonEntity) (Object) this;
        // Only a mount onto this very entity that MountRecallGuard recognises as its attempt gets
        // special handling; any other candidate or passenger goes through the same
        // startRiding(Entity) call that the redirect replaced.
        if (candidate != target || !MountRecallGuard.matchesMountAttempt(target, passenger)) {
            return passenger.method_5804(candidate);
        }
        // A recognised attempt that the guard refuses fails with false and never tries the normal
        // startRiding.
        if (!MountRecallGuard.allowsForcedMount(target, passenger)) {
            return false;
        }
        // An allowed guarded attempt uses the two-argument startRiding with true, which forces the
        // mount.
        return passenger.method_5873(candidate, true);
    }

    /**
     * Skips Cobblemon's recall of the candidate when MountRecallGuard blocks it,
     * handing back its Pokemon as if the recall had completed.
     */
    @Redirect(
            method = "addPassenger(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    desc = @Desc(owner = PokemonEntity.class, value = "recallWithAnimation", ret = CompletableFuture.class),
                    remap = false
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private CompletableFuture<Pokemon> cobblemonRidersCall$guardPartyRecall(
            PokemonEntity candidate,
            class_1297 passenger
    ) {
        PokemonEntity target = (PokemonEntity) (Object) this;
        if (MountRecallGuard.blocks(target, passenger, candidate)) {
            // An already completed future carrying the candidate's Pokemon lets Cobblemon's
            // chained code continue at once, as if the recall had finished, while the candidate
            // entity is not recalled.
            return CompletableFuture.completedFuture(candidate.getPokemon());
        }
        return candidate.recallWithAnimation();
    }
}
