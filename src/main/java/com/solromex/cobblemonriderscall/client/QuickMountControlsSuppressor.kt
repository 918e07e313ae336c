/*
 * Arms a single pending ride request on the client and decides when one mount-time overlay may be
 * consumed for it. onRideRequested stores the request with a 240-tick window, onRideResult binds
 * it to the target entity and narrows the window to 40 ticks, tick counts it down, and
 * consumeInitialOverlay grants at most one consumption. All state lives in this object's fields,
 * and each entry point first runs synchronizeConnection, so a change of connection object drops
 * any pending request.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.UUID
import net.minecraft.class_310
import net.minecraft.class_634

internal object QuickMountControlsSuppressor {
    /**
     * Replaces any earlier request; the vehicle ridden at this moment is remembered so it cannot
     * satisfy the request before a result arrives.
     */
    fun onRideRequested(client: class_310, requestId: Long, expectedPokemonUuid: UUID) {
        synchronizeConnection(client)
        if (!hasClientContext(client)) {
            state = null
            return
        }
        state = ArmedRequest(
            requestId = requestId,
            expectedPokemonUuid = expectedPokemonUuid,
            initialVehicleUuid = client.field_1724?.method_5854()?.method_5667(),
            expectedEntityUuid = null,
            consumedEntityUuid = null,
            resultReceived = false,
            remainingTicks = REQUEST_TIMEOUT_TICKS,
        )
    }

    /**
     * Results for another requestId are ignored, and a null target cancels the request.
     */
    fun onRideResult(client: class_310, requestId: Long, targetEntityUuid: UUID?) {
        synchronizeConnection(client)
        val current = state ?: return
        if (current.requestId != requestId) return
        if (targetEntityUuid == null || !hasClientContext(client)) {
            state = null
            return
        }
        val updated = current.copy(
            expectedEntityUuid = targetEntityUuid,
            consumedEntityUuid = null,
            resultReceived = true,
            remainingTicks = RESULT_MOUNT_TIMEOUT_TICKS,
        )
        // The overlay was already consumed for this entity before the result arrived.
        state = if (current.consumedEntityUuid == targetEntityUuid) null else updated
    }

    fun tick(client: class_310) {
        synchronizeConnection(client)
        val current = state ?: return
        if (!hasClientContext(client)) {
            state = null
            return
        }
        if (client.method_1493()) return
        // With remainingTicks 1 the request is dropped on this tick, and with 40 it becomes 39, so
        // a request lasts that many ticks in which method_1493 is false.
        state = if (current.remainingTicks <= 1) {
            null
        } else {
            current.copy(remainingTicks = current.remainingTicks - 1)
        }
    }

    fun clear(client: class_310) {
        synchronizeConnection(client)
        state = null
    }

    /**
     * Before a result, a grant records the entity so that a later matching result clears the
     * request; after a result, a grant clears it directly.
     */
    @JvmStatic
    fun consumeInitialOverlay(vehicle: PokemonEntity): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        val current = state ?: return false
        val player = client.field_1724 ?: return false
        val world = client.field_1687 ?: return false
        // Any failed check refuses the grant without changing state; the vehicle must be the exact
        // instance the world holds under its id and carry the expected Pokémon uuid.
        if (client.method_1562() == null || !player.method_5805() || player.method_31481() || !vehicle.method_5805() ||
            vehicle.method_31481() || vehicle.method_37908() !== world ||
            world.method_8469(vehicle.method_5628()) !== vehicle || player.method_5854() !== vehicle ||
            player.method_49694() !== vehicle || vehicle.method_5642() !== player ||
            vehicle.pokemon.uuid != current.expectedPokemonUuid
        ) {
            return false
        }
        current.expectedEntityUuid?.let { expectedEntityUuid ->
            if (vehicle.method_5667() != expectedEntityUuid) return false
        }
        if (!current.resultReceived && vehicle.method_5667() == current.initialVehicleUuid) return false
        // At most one grant per request.
        if (current.consumedEntityUuid != null) return false

        state = if (current.resultReceived) null else current.copy(consumedEntityUuid = vehicle.method_5667())
        return true
    }

    private fun hasClientContext(client: class_310): Boolean =
        client.method_1562() != null && client.field_1724 != null && client.field_1687 != null

    private fun synchronizeConnection(client: class_310) {
        // Compared by identity, so switching to a new or null connection discards the pending
        // request.
        if (client.method_1562() !== activeConnection) {
            activeConnection = client.method_1562()
            state = null
        }
    }

    private const val REQUEST_TIMEOUT_TICKS = 240
    private const val RESULT_MOUNT_TIMEOUT_TICKS = 40

    private var activeConnection: class_634? = null
    private var state: ArmedRequest? = null

    private data class ArmedRequest(
        val requestId: Long,
        val expectedPokemonUuid: UUID,
        val initialVehicleUuid: UUID?,
        val expectedEntityUuid: UUID?,
        val consumedEntityUuid: UUID?,
        val resultReceived: Boolean,
        val remainingTicks: Int,
    )
}
