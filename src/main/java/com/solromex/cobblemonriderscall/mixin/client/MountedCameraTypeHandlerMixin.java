/*
 * Lets CinematicCameraController veto the camera-type switches Cobblemon makes when a passenger
 * mounts, dismounts or changes riding state, and tells the controller when each handler finishes.
 * Each of the three handler methods gets a pair of hooks. A redirect skips Options.setCameraType
 * when the controller's matching shouldSuppress check says so. A RETURN injection then calls the
 * matching on callback. Because the callbacks run after the handler completes, they fire whether
 * or not the camera change was suppressed.
 */
package com.solromex.cobblemonriderscall.mixin.client;

import com.cobblemon.mod.common.client.MountedCameraTypeHandler;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.solromex.cobblemonriderscall.client.CinematicCameraController;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_315;
import net.minecraft.class_5498;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts Cobblemon's camera-type changes on mount, dismount and transition behind
 * the call controller, and notifies the controller after each of them.
 */
@Mixin(MountedCameraTypeHandler.class)
public abstract class MountedCameraTypeHandlerMixin {
    /**
     * Redirect parameters are the call's receiver and argument followed by handleMount's own
     * parameters, which is how passenger and vehicle reach the check; with no ordinal, every
     * setCameraType call in handleMount is redirected, and require = 1 fails application if none
     * is found.
     */
    @Redirect(
            method = "handleMount(Lnet/minecraft/world/entity/Entity;Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Options;setCameraType(Lnet/minecraft/client/CameraType;)V"
            ),
            require = 1
    )
    private void cobblemonRidersCall$guardMountCameraType(
            class_315 options,
            class_5498 cameraType,
            class_1297 passenger,
            PokemonEntity vehicle
    ) {
        // Suppression simply drops the call and leaves the camera type that was already active.
        if (!CinematicCameraController.shouldSuppressCobblemonMountCamera(passenger, vehicle)) {
            options.method_31043(cameraType);
        }
    }

    @Redirect(
            method = "handleDismount(Lnet/minecraft/world/entity/Entity;Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Options;setCameraType(Lnet/minecraft/client/CameraType;)V"
            ),
            require = 1
    )
    private void cobblemonRidersCall$guardDismountCameraType(
            class_315 options,
            class_5498 cameraType,
            class_1297 passenger,
            PokemonEntity vehicle
    ) {
        // For dismount the same rule applies: when the call is suppressed, the camera type
        // Cobblemon chose is never applied.
        if (!CinematicCameraController.shouldSuppressCobblemonDismountCamera(passenger, vehicle)) {
            options.method_31043(cameraType);
        }
    }

    @Redirect(
            method = "handleTransition(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/resources/ResourceLocation;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Options;setCameraType(Lnet/minecraft/client/CameraType;)V"
            ),
            require = 1
    )
    private void cobblemonRidersCall$guardTransitionCameraType(
            class_315 options,
            class_5498 cameraType,
            class_1297 passenger,
            class_2960 fromKey,
            class_2960 toKey
    ) {
        // Only the passenger is checked here; fromKey and toKey are captured to match the
        // handler's signature but are not consulted.
        if (!CinematicCameraController.shouldSuppressCobblemonTransitionCamera(passenger)) {
            options.method_31043(cameraType);
        }
    }

    /**
     * RETURN injects before every return in handleMount, so the notification also fires on early
     * exits, whether or not a camera change happened.
     */
    @Inject(
            method = "handleMount(Lnet/minecraft/world/entity/Entity;Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V",
            at = @At("RETURN"),
            require = 1
    )
    private void cobblemonRidersCall$afterMountCameraType(
            class_1297 passenger,
            PokemonEntity vehicle,
            CallbackInfo ci
    ) {
        CinematicCameraController.onCobblemonCameraMount(passenger, vehicle);
    }

    @Inject(
            method = "handleDismount(Lnet/minecraft/world/entity/Entity;Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V",
            at = @At("RETURN"),
            require = 1
    )
    private void cobblemonRidersCall$afterDismountCameraType(
            class_1297 passenger,
            PokemonEntity vehicle,
            CallbackInfo ci
    ) {
        CinematicCameraController.onCobblemonCameraDismount(passenger, vehicle);
    }

    @Inject(
            method = "handleTransition(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/resources/ResourceLocation;)V",
            at = @At("RETURN"),
            require = 1
    )
    private void cobblemonRidersCall$afterRidingCameraTransition(
            class_1297 passenger,
            class_2960 fromKey,
            class_2960 toKey,
            CallbackInfo ci
    ) {
        // The transition notification likewise passes only the passenger and ignores both keys.
        CinematicCameraController.onCobblemonCameraTransition(passenger);
    }
}
