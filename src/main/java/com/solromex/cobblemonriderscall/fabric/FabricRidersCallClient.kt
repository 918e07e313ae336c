/*
 * Drives the client side of calling the selected party Pokémon to ride. Two registered keys are
 * polled on each client tick: one opens the camera distance screen, and the other sends a
 * CallRidePayload for the selected slot. Each request gets an increasing id, held in
 * pendingRequests until the server's CallRideResultPayload reaches handleResult. handleResult
 * checks the protocol version and mount data, then notifies the intent tracker, controls
 * suppressor, camera controller and mount synchronizer. A connection change is detected by
 * identity on each tick and on each result, and it wipes pending state and the protocol-rejected
 * flag.
 */
package com.solromex.cobblemonriderscall.fabric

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
import dev.architectury.networking.NetworkManager
import java.util.UUID
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_2561
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675
import net.minecraft.class_634
import org.lwjgl.glfw.GLFW

internal object FabricRidersCallClient {

    /**
     * With a cap of 1, any call-key press while a response is still awaited is refused with
     * REQUEST_IN_PROGRESS instead of being sent.
     */
    private const val MAX_PENDING_REQUESTS = 1

    /**
     * Registered in init as a key binding with V as the default; each press tries to send a ride
     * request for the selected party slot.
     */
    private val callKey = class_304(
        "key.cobblemon_riders_call.call_selected_ride",
        class_3675.class_307.field_1668,
        GLFW.GLFW_KEY_V,
        "key.categories.cobblemon_riders_call"
    )

    /**
     * Defaults to G; a press opens CameraDistanceSettingsScreen only when field_1687 and
     * field_1724 are set and field_1755 is null.
     */
    private val cameraSettingsKey = class_304(
        "key.cobblemon_riders_call.open_camera_settings",
        class_3675.class_307.field_1668,
        GLFW.GLFW_KEY_G,
        "key.categories.cobblemon_riders_call"
    )

    /**
     * Starts at 1 and only grows, and it is not reset on a connection change, so ids are never
     * reused while this object lives.
     */
    private var nextRequestId = 1L

    /**
     * Tracks every outstanding request id together with the Pokémon it was sent for.
     */
    private val pendingRequests = LinkedHashMap<Long, UUID>()

    /**
     * Compared by identity with method_1562 to spot a new or dropped connection.
     */
    private var activeConnection: class_634? = null
    /**
     * Set when a result reports or implies a version mismatch, and it blocks further sends until
     * the connection changes.
     */
    private var protocolRejected = false

    fun init() {
        // Runs first so the config is initialized before any handler or tick callback registered
        // below can fire.
        RidersCallClientConfigManager.init()

        // Call results go to handleResult, while spawn-cleanup and approach-frame payloads are
        // forwarded to their trackers along with the current client instance.
        RidersCallNetworking.initClient(
            ::handleResult,
            { payload ->
                ClientSpawnCleanupSynchronizer.accept(class_310.method_1551(), payload)
            },
            { payload ->
                ClientRideIntentTracker.acceptApproachFrame(class_310.method_1551(), payload)
            }
        )

        KeyBindingHelper.registerKeyBinding(callKey)
        KeyBindingHelper.registerKeyBinding(cameraSettingsKey)

        ClientTickEvents.END_CLIENT_TICK.register { client ->
            onClientTick(client)
        }
    }

    private fun onClientTick(client: class_310) {
        // Connection changes are applied before the trackers tick, so they never tick with state
        // left from an earlier connection.
        updateConnection(client)
        ClientRideIntentTracker.tick(client)
        QuickMountControlsSuppressor.tick(client)
        ClientSpawnCleanupSynchronizer.tick(client)
        ClientMountSynchronizer.tick(client)
        CinematicCameraController.tick(client)

        // Both keys are drained in while loops, so every press queued since the last tick is
        // handled rather than only one.
        while (cameraSettingsKey.method_1436()) {
            if (client.field_1687 != null && client.field_1755 == null && client.field_1724 != null) {
                CameraDistanceSettingsScreen.open(client)
            }
        }

        while (callKey.method_1436()) {
            val player = client.field_1724 ?: continue
            // Presses are dropped silently, with no message, when these guard fields fail or
            // method_7325 returns true.
            if (client.field_1687 == null || client.field_1755 != null || player.method_7325()) continue

            // The checks run in a fixed order and the first failure decides the message: slot 7 or
            // an empty slot gives INVALID_SLOT even when the protocol was already rejected.
            val slot = CobblemonClient.storage.selectedSlot
            // The party has six slots.
            val pokemon = if (slot in 0 until 6) CobblemonClient.storage.party[slot] else null
            if (pokemon == null) {
                showResult(client, RidersCallResult.INVALID_SLOT)
                continue
            }
            if (protocolRejected) {
                showResult(client, RidersCallResult.PROTOCOL_MISMATCH)
                continue
            }
            // Refuses when the server has no receiver for CallRidePayload.
            if (!NetworkManager.canServerReceive(CallRidePayload.TYPE)) {
                showResult(client, RidersCallResult.FEATURE_NOT_READY)
                continue
            }
            if (pendingRequests.size >= MAX_PENDING_REQUESTS || !ClientRideIntentTracker.canBeginRequest(client)) {
                showResult(client, RidersCallResult.REQUEST_IN_PROGRESS)
                continue
            }
            // The id Long.MAX_VALUE is never issued; once nextRequestId reaches it, every later
            // press fails, so the increment below cannot overflow.
            if (nextRequestId == Long.MAX_VALUE) {
                showResult(client, RidersCallResult.GENERIC_FAILURE)
                continue
            }

            val requestId = nextRequestId++
            val expectedPokemonUuid = pokemon.uuid

            // The request is recorded and announced before the payload is sent, so handleResult
            // can match the echoed id.
            trackPendingRequest(requestId, expectedPokemonUuid)
            QuickMountControlsSuppressor.onRideRequested(client, requestId, expectedPokemonUuid)
            CinematicCameraController.onRideRequested(client, requestId, expectedPokemonUuid)
            // The slot is sent as a byte (0..5 at this point), along with the version and id that
            // handleResult checks in the reply.
            NetworkManager.sendToServer(
                CallRidePayload(RidersCallProtocol.VERSION, slot.toByte(), requestId)
            )
            ClientRideIntentTracker.onRideRequested(client, requestId, expectedPokemonUuid)
        }
    }

    /**
     * Each result removes its id from pendingRequests, which leaves the map empty again and
     * re-enables the call key.
     */
    private fun handleResult(payload: CallRideResultPayload) {
        val client = class_310.method_1551()
        updateConnection(client)
        val expectedPokemonUuid = pendingRequests.remove(payload.requestId)
        // Ids with no pending entry, including ones cleared by a reconnect or a mismatch, get no
        // message and no camera or mount handling.
        if (expectedPokemonUuid == null) {
            // Response to a request that is not pending: report it without a target.
            QuickMountControlsSuppressor.onRideResult(client, payload.requestId, null)
            ClientRideIntentTracker.onResult(client, payload.requestId, null)
            return
        }

        // A version that differs from RidersCallProtocol.VERSION overrides whatever result the
        // server sent.
        val requestedResult = if (payload.protocolVersion == RidersCallProtocol.VERSION) {
            payload.result
        } else {
            RidersCallResult.PROTOCOL_MISMATCH
        }

        val successfulMount = payload.successfulMount
        // A SUCCESS without mount data is downgraded; for example, SUCCESS with a null
        // successfulMount gives GENERIC_FAILURE, a null target, onRideFailed and a failure
        // message.
        val result = if (
            requestedResult == RidersCallResult.SUCCESS &&
            successfulMount == null
        ) {
            RidersCallResult.GENERIC_FAILURE
        } else {
            requestedResult
        }
        val successfulTargetUuid = if (result == RidersCallResult.SUCCESS) {
            successfulMount?.targetEntityUuid
        } else {
            null
        }

        ClientRideIntentTracker.onResult(client, payload.requestId, successfulTargetUuid)
        QuickMountControlsSuppressor.onRideResult(client, payload.requestId, successfulTargetUuid)

        // A mismatch wipes all pending and tracked state and stops further sends until the
        // connection changes; the trackers were already told about this id above.
        if (result == RidersCallResult.PROTOCOL_MISMATCH) {
            protocolRejected = true
            pendingRequests.clear()
            ClientRideIntentTracker.clear(client)
            QuickMountControlsSuppressor.clear(client)
        }
        // A SUCCESS result already implies a non-null mount here; the explicit check lets Kotlin
        // smart-cast it.
        if (result == RidersCallResult.SUCCESS && successfulMount != null) {
            CinematicCameraController.onRideSucceeded(
                client,
                payload.requestId,
                expectedPokemonUuid,
                successfulMount.targetEntityUuid
            )
            ClientMountSynchronizer.onRideSucceeded(
                client,
                expectedPokemonUuid,
                successfulMount
            )
        } else {
            CinematicCameraController.onRideFailed(client, payload.requestId)
        }
        // Runs after onRideFailed for this id, so the camera also drops any requests it still
        // holds.
        if (result == RidersCallResult.PROTOCOL_MISMATCH) {
            CinematicCameraController.cancelPendingRequests(client)
        }

        // Every matched result, success included, is shown to the player.
        showResult(client, result)
    }

    private fun trackPendingRequest(requestId: Long, expectedPokemonUuid: UUID) {
        pendingRequests[requestId] = expectedPokemonUuid
    }

    /**
     * nextRequestId is kept across connections while pending entries and rejection are reset, so
     * ids on a new connection never collide with earlier ones.
     */
    private fun updateConnection(client: class_310) {
        if (client.method_1562() !== activeConnection) {
            activeConnection = client.method_1562()
            pendingRequests.clear()
            protocolRejected = false
            ClientRideIntentTracker.clear(client)
            QuickMountControlsSuppressor.clear(client)
        }
    }

    /**
     * Passes the result's translation key as translatable text to method_7353 with true, and does
     * nothing when field_1724 is null.
     */
    private fun showResult(client: class_310, result: RidersCallResult) {
        client.field_1724?.method_7353(class_2561.method_43471(result.translationKey), true)
    }
}
