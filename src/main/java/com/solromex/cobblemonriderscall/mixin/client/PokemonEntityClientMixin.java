package com.solromex.cobblemonriderscall.mixin.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.solromex.cobblemonriderscall.client.CinematicCameraController;
import com.solromex.cobblemonriderscall.client.ClientMountSynchronizer;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells the client's camera and mount sync when a passenger is added to a Pokemon and before
 * each ridden tick; the hooks themselves ignore anything but the local player.
 */
@Mixin(PokemonEntity.class)
public abstract class PokemonEntityClientMixin {
    /**
     * At RETURN the passenger is in the passenger list and has its seat, which the camera checks
     * before it trusts the mount.
     */
    @Inject(
            method = "addPassenger(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"),
            require = 1
    )
    private void cobblemonRidersCall$afterPassengerAdded(class_1297 passenger, CallbackInfo callback) {
        // Called for every passenger of every Pokemon; the hook itself ignores all but the local
        // player.
        CinematicCameraController.onPokemonPassengerAdded(passenger, (PokemonEntity) (Object) this);
    }

    /**
     * getRiddenInput runs before tickRidden in each ridden tick, so a waiting mount sync is
     * applied before the ride reads the input.
     */
    @Inject(
            method = "getRiddenInput(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            at = @At("HEAD"),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$beforeRiddenInput(
            class_1657 driver,
            class_243 movementInput,
            CallbackInfoReturnable<class_243> callback
    ) {
        // Runs at the head of getRiddenInput, before the ride computes any input from the driver.
        ClientMountSynchronizer.beforePokemonGetRiddenInput((PokemonEntity) (Object) this, driver);
    }

    /**
     * A second point in the same ridden tick, at the head of tickRidden, after getRiddenInput has
     * run.
     */
    @Inject(
            method = "tickRidden(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$beforeTickRidden(
            class_1657 driver,
            class_243 movementInput,
            CallbackInfo callback
    ) {
        ClientMountSynchronizer.beforePokemonTickRidden((PokemonEntity) (Object) this, driver);
    }
}
