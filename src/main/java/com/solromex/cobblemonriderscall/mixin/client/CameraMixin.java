package com.solromex.cobblemonriderscall.mixin.client;

import com.solromex.cobblemonriderscall.client.CinematicCameraController;

import dev.architectury.platform.Platform;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the point the camera orbits and its third-person distance to the cinematic camera
 * controller each frame; method_19326 and method_19322 are the camera's getPosition and
 * setPosition(Vec3).
 */
@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow
    public abstract class_243 method_19326();

    @Shadow
    protected abstract void method_19322(class_243 position);

    /**
     * Runs right after setup puts the camera at the entity's eyes and before a detached camera
     * backs away, so the distance is taken from the resolved anchor. A first-person camera is only
     * handed over while a first-person call still waits to give the camera to the controller.
     */
    @Inject(
            method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Camera;setPosition(DDD)V",
                    shift = At.Shift.AFTER
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$resolveDetachedAnchor(
            class_1922 level,
            class_1297 entity,
            boolean detached,
            boolean thirdPersonReverse,
            float partialTick,
            CallbackInfo callback
    ) {
        // A plain first-person camera stays at the eyes and is left alone.
        if (detached || CinematicCameraController.shouldResolveFirstPersonHandoff()) {
            // Moves the camera to the resolved anchor. A detached camera then backs away from this
            // point, not from the eyes.
            method_19322(CinematicCameraController.resolveDetachedAnchor(method_19326()));
        }
    }

    /**
     * The argument of getMaxZoom is vanilla's unclipped physical distance, so the wall clip still
     * applies to the resolved one.
     */
    @ModifyArg(
            method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private float cobblemonRidersCall$resolveDetachedDistance(float vanillaPhysicalDistance) {
        // NeoForge's client hands this same distance over from its detached-camera-distance event;
        // resolving it here too would apply the controller twice.
        if (Platform.isNeoForge()) {
            // Unchanged, so vanilla's zoom and wall clip see the same distance the event already
            // resolved.
            return vanillaPhysicalDistance;
        }
        // The resolved distance still goes through getMaxZoom, so a wall can shorten it.
        return CinematicCameraController.resolveDetachedDistance(vanillaPhysicalDistance);
    }
}
