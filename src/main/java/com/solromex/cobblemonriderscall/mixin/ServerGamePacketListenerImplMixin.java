/*
 * After the server handles a player input packet, this passes the connection's player to
 * RideCallSessionManager so that the ride-call session logic can react to native passenger input;
 * the packet itself is not passed on.
 */
package com.solromex.cobblemonriderscall.mixin;

import com.solromex.cobblemonriderscall.call.RideCallSessionManager;

import net.minecraft.class_2851;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * Shadow of the listener's own player field, which holds the player whose packets this
     * connection handles.
     */
    @Shadow
    public class_3222 field_14140;

    /**
     * TAIL places the call at the method's final return, after vanilla handling has run.
     */
    @Inject(
            method = "handlePlayerInput(Lnet/minecraft/network/protocol/game/ServerboundPlayerInputPacket;)V",
            at = @At("TAIL"),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void cobblemonRidersCall$observeNativePassengerInput(
            class_2851 packet,
            CallbackInfo callback
    ) {
        RideCallSessionManager.onNativePassengerInput(field_14140);
    }
}
