/*
 * Runs the client half of the ride-call feature: it registers the network handlers, the two key
 * mappings, a tick listener and a detached-camera distance listener. Each tick checks the
 * connection, advances the helper controllers and then drains key presses. A valid call press
 * records a fresh request id in pendingRequests and sends a CallRidePayload. When the result
 * arrives, handleResult removes that id, normalizes the result, routes it to the intent tracker,
 * controls suppressor, camera and mount synchronizer, and shows a message. pendingRequests,
 * protocolRejected and activeConnection are shared between the tick path and the result path, and
 * any connection change resets them.
 */
package com.solromex.cobblemonriderscall.neoforge

import com.cobblemon.mod.common.client.CobblemonClient
import com.solromex.cobblemonriderscall.client.CameraDistanceSettingsScreen
import com.solromex.cobblemonriderscall.client.CinematicCameraController
import com.solromex.cobblemonriderscall.client.ClientMountSynchronizer
import com.solromex.cobblemonriderscall.client.ClientRideIntentTracker
import com.solromex.cobblemonriderscall.client.ClientSpawnCleanupSynchronizer
import com.solromex.cobblemonriderscall.client.QuickMountControlsSuppressor
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigManager
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.CallRideResultPayload
import com.solromex.cobblemonriderscall.network.RidersCallNetworking
import com.solromex.cobblemonriderscall.network.RidersCallProtocol
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.mojang.blaze3d.platform.InputConstants
import dev.architectury.networking.NetworkManager
import java.util.LinkedHashMap
import java.util.UUID
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.chat.Component
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.common.NeoForge
import thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext

object CobblemonRidersCallNeoForgeClient {
    /**
     * Together with the size check in onClientTick, a second press while one request is still in
     * flight gets REQUEST_IN_PROGRESS.
     */
    private const val MAX_PENDING_REQUESTS = 1

    /**
     * Defaults to V and is registered in registerKeyMapping.
     */
    private val callKey = KeyMapping(
        "key.cobblemon_riders_call.call_selected_ride",
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_V,
        "key.categories.cobblemon_riders_call"
    )

    private val cameraSettingsKey = KeyMapping(
        "key.cobblemon_riders_call.open_camera_settings",
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_G,
        "key.categories.cobblemon_riders_call"
    )

    // Per physical client, keep at most one Ride request from key press until Server Result or disconnect.
    private var nextRequestId = 1L
    /**
     * Maps each request id to the UUID of the party Pokémon it was sent for. Entries leave when
     * their result arrives, or all at once on a connection change or a protocol mismatch.
     */
    private val pendingRequests = LinkedHashMap<Long, UUID>()
    /**
     * Compared with client.connection on every tick and every result, and any difference resets
     * the per-connection state.
     */
    private var activeConnection: ClientPacketListener? = null
    /**
     * Once set by a PROTOCOL_MISMATCH result, every later press reports the mismatch without
     * sending anything, until updateConnection sees a different connection.
     */
    private var protocolRejected = false

    fun init() {
        RidersCallClientConfigManager.init()

        RidersCallNetworking.initClient(
            resultHandler = ::handleResult,
            discardHandler = { payload ->
                ClientSpawnCleanupSynchronizer.accept(Minecraft.getInstance(), payload)
            },
            approachFrameHandler = { payload ->
                ClientRideIntentTracker.acceptApproachFrame(Minecraft.getInstance(), payload)
            }
        )
        // Key mappings go on the mod event bus, while the tick and camera events below go on the
        // game bus.
        KotlinModLoadingContext.get().kEventBus.addListener(::registerKeyMapping)
        NeoForge.EVENT_BUS.addListener(::onClientTick)
        // LOWEST priority means this sees the distance left by other listeners. The event distance
        // is divided by the entity scale, so it is converted to physical units, resolved, and
        // converted back. Example: distance 4 at scale 1.5 gives physical 6; if the controller
        // returns 9, the event distance becomes 9 / 1.5 = 6.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST) { event: CalculateDetachedCameraDistanceEvent ->
            val entityScale = event.entityScalingFactor
            // A non-finite or non-positive scale would make the later division meaningless, so the
            // distance is left untouched.
            if (!entityScale.isFinite() || entityScale <= 0.0F) return@addListener

            val physicalDistance = event.distance * entityScale
            val resolvedPhysicalDistance = CinematicCameraController.resolveDetachedDistance(physicalDistance)
            // Returning early when nothing changed avoids writing back a value altered by rounding
            // in the divide.
            if (resolvedPhysicalDistance == physicalDistance) return@addListener

            val adjustedDistance = resolvedPhysicalDistance / entityScale
            // Keeps a NaN, infinite or negative result from ever reaching the event.
            if (adjustedDistance.isFinite() && adjustedDistance >= 0.0F) {
                event.distance = adjustedDistance
            }
        }
    }

    private fun registerKeyMapping(event: RegisterKeyMappingsEvent) {
        event.register(callKey)
        event.register(cameraSettingsKey)
    }

    private fun onClientTick(event: ClientTickEvent.Post) {
        val client = Minecraft.getInstance()
        // Runs first so that state from a previous server is dropped before the trackers tick or a
        // new request goes out.
        updateConnection(client)
        ClientRideIntentTracker.tick(client)

        QuickMountControlsSuppressor.tick(client)
        ClientSpawnCleanupSynchronizer.tick(client)
        ClientMountSynchronizer.tick(client)
        CinematicCameraController.tick(client)

        // The loop drains every press queued this tick. Presses made outside a world or with a
        // screen open are discarded rather than kept for later.
        while (cameraSettingsKey.consumeClick()) {
            if (client.level == null || client.screen != null || client.player == null) {
                continue
            }

            CameraDistanceSettingsScreen.open(client)
        }

        while (callKey.consumeClick()) {
            val player = client.player ?: continue
            if (client.level == null || client.screen != null || player.isSpectator) {
                continue
            }

            // A slot outside 0..5 or an empty party slot both end in INVALID_SLOT.
            val selectedSlot = CobblemonClient.storage.selectedSlot
            val selectedPokemon = if (selectedSlot in 0..5) {
                CobblemonClient.storage.party[selectedSlot]
            } else {
                null
            }

            if (selectedPokemon == null) {
                showResult(client, RidersCallResult.INVALID_SLOT)
                continue
            }

            if (protocolRejected) {
                showResult(client, RidersCallResult.PROTOCOL_MISMATCH)
                continue
            }

            // A server that cannot receive the payload gets nothing, and the player sees
            // FEATURE_NOT_READY.
            if (!NetworkManager.canServerReceive(CallRidePayload.TYPE)) {
                showResult(client, RidersCallResult.FEATURE_NOT_READY)
                continue
            }

            if (pendingRequests.size >= MAX_PENDING_REQUESTS || !ClientRideIntentTracker.canBeginRequest(client)) {
                showResult(client, RidersCallResult.REQUEST_IN_PROGRESS)
                continue
            }

            // Ids stop at Long.MAX_VALUE instead of wrapping, so from then on every press fails
            // with GENERIC_FAILURE.
            if (nextRequestId == Long.MAX_VALUE) {
                showResult(client, RidersCallResult.GENERIC_FAILURE)
                continue
            }

            // The id is recorded before the payload is sent, so it is already known when its
            // result comes back.
            val requestId = nextRequestId++
            trackPendingRequest(requestId, selectedPokemon.uuid)
            QuickMountControlsSuppressor.onRideRequested(client, requestId, selectedPokemon.uuid)
            CinematicCameraController.onRideRequested(client, requestId, selectedPokemon.uuid)
            NetworkManager.sendToServer(
                CallRidePayload(
                    protocolVersion = RidersCallProtocol.VERSION,
                    selectedSlot = selectedSlot.toByte(),
                    requestId = requestId
                )
            )
            ClientRideIntentTracker.onRideRequested(client, requestId, selectedPokemon.uuid)
        }
    }

    private fun handleResult(payload: CallRideResultPayload) {
        val client = Minecraft.getInstance()
        updateConnection(client)
        // Removing the entry means a second result for the same id finds nothing and takes the
        // early branch.
        val expectedPokemonUuid = pendingRequests.remove(payload.requestId)
        // For an unknown or already handled id, only the suppressor and the intent tracker are
        // told, with a null target. No message is shown and the camera is not touched.
        if (expectedPokemonUuid == null) {
            QuickMountControlsSuppressor.onRideResult(client, payload.requestId, null)
            ClientRideIntentTracker.onResult(client, payload.requestId, null)
            return
        }

        // A result from a different protocol version is not trusted and becomes PROTOCOL_MISMATCH.
        val decodedResult = if (payload.protocolVersion == RidersCallProtocol.VERSION) {
            payload.result
        } else {
            RidersCallResult.PROTOCOL_MISMATCH
        }
        val successfulMount = payload.successfulMount

        // SUCCESS without mount data is downgraded, so the success branch below always has a mount
        // to work with.
        val result = if (decodedResult == RidersCallResult.SUCCESS && successfulMount == null) {
            RidersCallResult.GENERIC_FAILURE
        } else {
            decodedResult
        }

        // The target UUID is passed on only for a real success, and is null in every other case.
        val successfulTargetUuid = successfulMount
            ?.targetEntityUuid
            ?.takeIf { result == RidersCallResult.SUCCESS }
        ClientRideIntentTracker.onResult(client, payload.requestId, successfulTargetUuid)
        QuickMountControlsSuppressor.onRideResult(client, payload.requestId, successfulTargetUuid)
        // A mismatch also drops all pending state. The camera's pending requests are cancelled
        // further down, after onRideFailed.
        if (result == RidersCallResult.PROTOCOL_MISMATCH) {
            protocolRejected = true
            pendingRequests.clear()
            ClientRideIntentTracker.clear(client)
            QuickMountControlsSuppressor.clear(client)
        }

        if (result == RidersCallResult.SUCCESS && successfulMount != null) {
            CinematicCameraController.onRideSucceeded(
                client,
                payload.requestId,
                expectedPokemonUuid,
                successfulMount.targetEntityUuid
            )
            ClientMountSynchronizer.onRideSucceeded(client, expectedPokemonUuid, successfulMount)
        } else {
            CinematicCameraController.onRideFailed(client, payload.requestId)
        }

        if (result == RidersCallResult.PROTOCOL_MISMATCH) {
            CinematicCameraController.cancelPendingRequests(client)
        }
        showResult(client, result)
    }

    private fun trackPendingRequest(requestId: Long, expectedPokemonUuid: UUID) {
        pendingRequests[requestId] = expectedPokemonUuid
    }

    /**
     * Joining, leaving (connection becomes null) or reconnecting all reset the pending requests,
     * the rejection flag and two of the helper controllers.
     */
    private fun updateConnection(client: Minecraft) {
        if (client.connection != activeConnection) {
            activeConnection = client.connection
            pendingRequests.clear()
            protocolRejected = false
            ClientRideIntentTracker.clear(client)
            QuickMountControlsSuppressor.clear(client)
        }
    }

    private fun showResult(client: Minecraft, result: RidersCallResult) {
        // Passing true shows the message in the action bar. With no player, nothing is shown.
        client.player?.displayClientMessage(Component.translatable(result.translationKey), true)
    }
}
