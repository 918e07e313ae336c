package com.solromex.cobblemonriderscall.mixin.client;

import com.solromex.cobblemonriderscall.client.ClientSpawnCleanupSynchronizer;

import net.minecraft.class_1297;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a discard that reached the client before its entity remove that entity as it arrives.
 */
@Mixin(class_638.class)
public abstract class ClientLevelMixin {
    /**
     * At TAIL the entity is already in the level, where the synchronizer looks it up by id to
     * remove it.
     */
    @Inject(
            method = "addEntity(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$removeLateDiscardedEntity(class_1297 entity, CallbackInfo callback) {
        // The cast goes through Object because the mixin class is not a class_638 at compile time.
        ClientSpawnCleanupSynchronizer.onEntityAdded((class_638) (Object) this, entity);
    }
}
