/*
 * Tracks at most one client-side ride request and streams the player's movement input to the
 * server as sequenced RideIntentPayload messages. onRideRequested starts a request and sends
 * sequence 0. tick resends the input whenever it changes and counts down a timeout. onResult
 * either ends the request or moves it to waiting for a mount, which tick ends once the player
 * rides the target. acceptApproachFrame moves the matching PokemonEntity to positions sent by the
 * server. Every public entry first calls synchronizeConnection, which drops the request whenever
 * the object from method_1562() changes.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.network.ApproachFramePayload
import com.solromex.cobblemonriderscall.network.RideInputIntent
import com.solromex.cobblemonriderscall.network.RideIntentPayload
import com.solromex.cobblemonriderscall.network.RidersCallProtocol

import dev.architectury.networking.NetworkManager

import java.util.UUID

import net.minecraft.class_310
import net.minecraft.class_634
import net.minecraft.class_746

object ClientRideIntentTracker {
    /**
     * Number of ticks to wait, after a result names a target, for the player to be seen riding
     * that target.
     */
    private const val SUCCESS_BRIDGE_TICKS = 40
    /**
     * Number of ticks a request may wait for a result before it is dropped.
     */
    private const val REQUEST_TIMEOUT_TICKS = 240

    private var activeConnection: class_634? = null
    private var active: ActiveRequest? = null

    fun canBeginRequest(client: class_310): Boolean {
        synchronizeConnection(client)
        return active == null
    }

    fun onRideRequested(
        client: class_310,
        requestId: Long,
        expectedPokemonUuid: UUID,
    ) {
        synchronizeConnection(client)
        // Only one request runs at a time; a second call while one is active is ignored, not
        // queued.
        if (active != null || client.method_1562() == null || client.field_1724 == null) return
        if (!NetworkManager.canServerReceive(RideIntentPayload.TYPE)) return
        val intent = capture(client.field_1724!!)
        active = ActiveRequest(
            requestId = requestId,
            expectedPokemonUuid = expectedPokemonUuid,
            nextSequence = 1,
            lastSent = intent,
            remainingTicks = REQUEST_TIMEOUT_TICKS,
        )
        // The first intent always goes out as sequence 0, and nextSequence starts at 1, so later
        // changes are numbered 1, 2 and so on.
        send(requestId, 0, intent)
    }

    fun onResult(client: class_310, requestId: Long, mountedTargetUuid: UUID?) {
        synchronizeConnection(client)
        val request = active ?: return
        if (request.requestId != requestId) return
        // A null target ends the request. A non-null target keeps it alive for up to
        // SUCCESS_BRIDGE_TICKS while tick checks for the mount.
        active = if (mountedTargetUuid == null) {
            null
        } else {
            request.copy(
                awaitingMount = AwaitingMount(
                    targetEntityUuid = mountedTargetUuid,
                    remainingTicks = SUCCESS_BRIDGE_TICKS,
                ),
            )
        }
    }

    fun tick(client: class_310) {
        synchronizeConnection(client)
        val current = active ?: return
        val player = client.field_1724
        if (
            client.method_1562() == null ||
            client.field_1687 == null ||
            player == null ||
            !NetworkManager.canServerReceive(RideIntentPayload.TYPE)
        ) {
            active = null
            return
        }

        var updated = current
        val intent = capture(player)
        var sentThisTick = false
        if (intent != updated.lastSent) {
            // The request is dropped rather than letting the sequence wrap past Int.MAX_VALUE.
            if (updated.nextSequence == Int.MAX_VALUE) {
                active = null
                return
            }
            send(updated.requestId, updated.nextSequence, intent)
            updated = updated.copy(
                nextSequence = updated.nextSequence + 1,
                lastSent = intent,
            )
            sentThisTick = true
        }

        val awaitingMount = updated.awaitingMount
        if (awaitingMount == null) {
            // The count starts at 240 and the request ends on the tick that finds it at 1, which
            // makes 240 ticks. Ticks where method_1493() returns true do not count down.
            active = when {
                updated.remainingTicks <= 1 -> null
                client.method_1493() -> updated
                else -> updated.copy(remainingTicks = updated.remainingTicks - 1)
            }
            return
        }

        // The mount counts as confirmed only when the vehicle is the target PokemonEntity and its
        // method_5642() is this player.
        val vehicle = player.method_5854()
        if (
            vehicle is PokemonEntity &&
            vehicle.method_5667() == awaitingMount.targetEntityUuid &&
            vehicle.method_5642() === player
        ) {
            // On confirmation, the current intent is sent once more unless one already went out
            // this tick, so no tick sends two.
            if (!sentThisTick) {
                if (updated.nextSequence == Int.MAX_VALUE) {
                    active = null
                    return
                }
                send(updated.requestId, updated.nextSequence, intent)
            }
            active = null
            return
        }

        active = when {
            awaitingMount.remainingTicks <= 1 -> null
            client.method_1493() -> updated
            else -> updated.copy(
                awaitingMount = awaitingMount.copy(
                    remainingTicks = awaitingMount.remainingTicks - 1,
                ),
            )
        }
    }

    fun clear(client: class_310) {
        synchronizeConnection(client)
        active = null
    }

    fun acceptApproachFrame(client: class_310, payload: ApproachFramePayload) {
        synchronizeConnection(client)
        val request = active ?: return
        // Frames for another request, from a different protocol version, or with NaN or infinite
        // coordinates are dropped silently.
        if (request.requestId != payload.requestId) return
        if (
            payload.protocolVersion != RidersCallProtocol.VERSION ||
            !payload.x.isFinite() ||
            !payload.y.isFinite() ||
            !payload.z.isFinite() ||
            !payload.yRot.isFinite() ||
            !payload.xRot.isFinite()
        ) {
            return
        }

        val entity =
            (client.field_1687?.method_8469(payload.entityId) as? PokemonEntity)
                ?: return
        if (entity.method_5667() != payload.entityUuid ||
            entity.pokemon.uuid != request.expectedPokemonUuid
        ) return
        // Once a mount target is known, frames for any other entity are ignored.
        request.awaitingMount?.let {
            if (entity.method_5667() != it.targetEntityUuid) return
        }

        // Apply the server's approach frame with a single interpolation step.
        entity.method_5759(
            payload.x,
            payload.y,
            payload.z,
            payload.yRot,
            payload.xRot,
            1,
        )
    }

    private fun send(
        requestId: Long,
        sequence: Int,
        intent: RideInputIntent,
    ) {
        NetworkManager.sendToServer(
            RideIntentPayload(
                protocolVersion = RidersCallProtocol.VERSION,
                requestId = requestId,
                sequence = sequence,
                intent = intent,
            ),
        )
    }

    private fun capture(player: class_746): RideInputIntent = RideInputIntent(
        sign(player.field_6212),
        if (player.field_3913.field_3904) {
            1
        } else if (player.method_5715()) {
            -1
        } else {
            0
        },
        sign(player.field_6250),
        player.method_5624(),
    )

    private fun sign(value: Float): Byte {
        // NaN and infinite values map to 0. For example, 0.98f gives 1 and -0.3f gives -1.
        if (!value.isFinite() || value == 0f) return 0
        return if (value > 0f) 1 else -1
    }

    private fun synchronizeConnection(client: class_310) {
        // Compared by identity. Any change, including to or from null, clears the pending request.
        if (client.method_1562() === activeConnection) return
        activeConnection = client.method_1562()
        active = null
    }

    /**
     * Immutable snapshot. Every update builds a copy and reassigns active.
     */
    private data class ActiveRequest(
        val requestId: Long,
        val expectedPokemonUuid: UUID,
        val nextSequence: Int,
        val lastSent: RideInputIntent,
        val remainingTicks: Int,
        val awaitingMount: AwaitingMount? = null,
    )

    private data class AwaitingMount(
        val targetEntityUuid: UUID,
        val remainingTicks: Int,
    )
}
