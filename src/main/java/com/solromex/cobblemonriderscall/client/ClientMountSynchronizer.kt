/*
 * Finishes a server-confirmed mount on the client: it keeps the pending mount details for a
 * limited number of ticks and applies them once the local player is seen riding the matching
 * Pokémon entity. onRideSucceeded arms the state and tries to apply it at once. If that fails, the
 * two ride hooks retry on each call until one succeeds, while tick only counts the timeout down. A
 * successful apply repairs the riding behaviour and stamina, then restores orientation and
 * velocity and notifies CinematicCameraController. Any change of connection drops the pending
 * state.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.duck.RidePassenger
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.call.MountHandoffSupport
import com.solromex.cobblemonriderscall.network.SuccessfulMountSync

import java.util.UUID

import kotlin.jvm.JvmStatic

import net.minecraft.class_1657
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_634
import net.minecraft.class_746

/**
 * The state is one shared singleton, so the hooks, tick and onRideSucceeded all read and replace
 * the same pending mount.
 */
internal object ClientMountSynchronizer {
    /**
     * Starting value of remainingTicks. From 40, tick lowers it on 39 unpaused calls, and the next
     * call clears it, paused or not.
     */
    private const val MOUNT_SYNC_TIMEOUT_TICKS = 40

    private sealed interface State {
        data object Idle : State

        data class Armed(
            val expectedPokemonUuid: UUID,
            val successfulMount: SuccessfulMountSync,
            val remainingTicks: Int
        ) : State
    }

    /**
     * Armed is never changed in place; tick swaps in a copy with one fewer tick remaining.
     */
    private var state: State = State.Idle
    /**
     * Connection seen on the last call, compared by identity to spot a reconnect or disconnect.
     */
    private var activeConnection: class_634? = null

    fun onRideSucceeded(
        client: class_310,
        expectedPokemonUuid: UUID,
        successfulMount: SuccessfulMountSync,
    ) {
        // Runs before arming, so a pending mount from an earlier connection cannot outlive it.
        synchronizeConnection(client)
        // Without a connection, a player or field_1687 there is nothing to sync, so nothing is
        // armed.
        if (client.method_1562() == null || client.field_1724 == null || client.field_1687 == null) {
            return
        }

        state = State.Armed(
            expectedPokemonUuid = expectedPokemonUuid,
            successfulMount = successfulMount,
            remainingTicks = MOUNT_SYNC_TIMEOUT_TICKS
        )
        // The player may already be riding when the confirmation arrives. If the first try fails,
        // the state stays armed for the ride hooks to retry.
        if (trySynchronize(client, state as State.Armed)) {
            state = State.Idle
        }
    }

    fun tick(client: class_310) {
        synchronizeConnection(client)
        val armed = state as? State.Armed ?: return
        val player = client.field_1724
        // If the session pieces disappear while armed, the pending mount is dropped instead of
        // waiting out the timeout.
        if (client.method_1562() == null || client.field_1687 == null || player == null) {
            state = State.Idle
            return
        }

        // The timeout only counts down while the game is not paused
        if (armed.remainingTicks <= 1) {
            state = State.Idle
        } else if (!client.method_1493()) {
            state = armed.copy(remainingTicks = armed.remainingTicks - 1)
        }
    }

    /**
     * Marked static so that callers outside Kotlin can reach it without the object instance. It
     * applies the same pending mount as beforePokemonTickRidden.
     */
    @JvmStatic
    fun beforePokemonGetRiddenInput(vehicle: PokemonEntity, driver: class_1657) {
        primeCommittedMount(vehicle, driver)
    }

    @JvmStatic
    fun beforePokemonTickRidden(vehicle: PokemonEntity, driver: class_1657) {
        primeCommittedMount(vehicle, driver)
    }

    private fun primeCommittedMount(vehicle: PokemonEntity, driver: class_1657) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        val armed = state as? State.Armed ?: return
        val localPlayer = driver as? class_746 ?: return
        // Applies only when the driver is the client's own player and is riding this exact
        // vehicle, and both the entity UUID and the Pokémon UUID match. Otherwise the state stays
        // armed for a later call.
        if (
            client.field_1724 !== localPlayer ||
            localPlayer.method_5854() !== vehicle ||
            vehicle.method_5667() != armed.successfulMount.targetEntityUuid ||
            vehicle.pokemon.uuid != armed.expectedPokemonUuid
        ) {
            return
        }

        if (synchronizeNativeContext(
                player = localPlayer,
                vehicle = vehicle,
                successfulMount = armed.successfulMount
            )
        ) {
            state = State.Idle
        }
    }

    private fun trySynchronize(client: class_310, armed: State.Armed): Boolean {
        val player = client.field_1724 ?: return false
        // Returns false when the player is not yet riding a PokemonEntity, which leaves the retry
        // to the hooks.
        val vehicle = player.method_5854() as? PokemonEntity ?: return false
        if (
            vehicle.method_5667() != armed.successfulMount.targetEntityUuid ||
            vehicle.pokemon.uuid != armed.expectedPokemonUuid
        ) {
            return false
        }

        return synchronizeNativeContext(
            player = player,
            vehicle = vehicle,
            successfulMount = armed.successfulMount
        )
    }

    /**
     * Returns true only after every step succeeds. An early false leaves the caller armed, so the
     * next call retries; the repair is then skipped because the context already matches.
     */
    private fun synchronizeNativeContext(
        player: class_746,
        vehicle: PokemonEntity,
        successfulMount: SuccessfulMountSync
    ): Boolean {
        // Only proceeds when method_5642 of the vehicle is this player.
        if (vehicle.method_5642() !== player) {
            return false
        }

        val controller = vehicle.ridingController ?: return false
        val desiredSettings = vehicle.pokemon.riding.behaviours?.get(successfulMount.style) ?: return false
        val current = controller.context
        // Repairs when there is no context or when its style or settings key differs from the
        // behaviour stored for the confirmed style.
        val requiresRepair =
            current == null ||
                current.style != successfulMount.style ||
                current.settings.key != desiredSettings.key
        if (requiresRepair) {
            controller.changeBehaviour(desiredSettings.key)
        }
        // Reads the context again because changeBehaviour may replace it, and checks that the
        // change took effect.
        val context = controller.context ?: return false
        if (
            context.style != successfulMount.style ||
            context.settings.key != desiredSettings.key
        ) {
            return false
        }

        // A freshly created context takes the stamina tracked on the entity, falling back to full
        if (requiresRepair) {
            val stamina = vehicle.method_5841().method_12789(PokemonEntity.RIDE_STAMINA)
                .takeIf { it.isFinite() } ?: 1.0F
            context.state.stamina.set(stamina)
        }

        val behaviour = controller.behaviour ?: return false
        if (!behaviour.isActive(context.settings, context.state, vehicle)) {
            return false
        }

        // Rejects any non-finite yaw or velocity component (NaN, infinity) before anything is
        // written to the entity.
        if (!successfulMount.yaw.isFinite() || !successfulMount.worldVelocity.isFiniteVector() || !successfulMount.localRideVelocity.isFiniteVector()) {
            return false
        }

        // A free 3D pose is applied to both the vehicle and the passenger; without one, the
        // orientation is rebuilt from the yaw.
        successfulMount.free3dPose?.let { free3dPose ->
            if (
                !MountHandoffSupport.applyFree3dPose(
                    entity = vehicle,
                    style = successfulMount.style,
                    pose = free3dPose,
                    synchronizePrevious = true
                ) ||
                !MountHandoffSupport.applyPassengerFree3dPose(player, free3dPose)
            ) {
                return false
            }
        } ?: run {
            if (behaviour.shouldRoll(context.settings, context.state, vehicle)) {
                val passenger = player as RidePassenger
                passenger.`cobblemon$setRideXRot`(
                    class_3532.method_15393(player.method_36455())
                )
                // The yaw is stored relative to the confirmed yaw: a method_36454 value of 30 with
                // a yaw of 10 passes 20 to method_15393.
                passenger.`cobblemon$setRideYRot`(
                    class_3532.method_15393(player.method_36454() - successfulMount.yaw)
                )
            }
            if (
                !MountHandoffSupport.initializeOrientation(
                    entity = vehicle,
                    style = successfulMount.style,
                    rawYaw = successfulMount.yaw,
                    synchronizePrevious = true
                )
            ) {
                return false
            }
        }

        // The world velocity is set directly, and seedRideVelocity also receives the local ride
        // velocity.
        vehicle.method_18799(successfulMount.worldVelocity)
        MountHandoffSupport.seedRideVelocity(
            entity = vehicle,
            localVelocity = successfulMount.localRideVelocity,
            worldVelocity = successfulMount.worldVelocity
        )
        CinematicCameraController.onNativeMountSynchronized(
            client = class_310.method_1551(),
            expectedPokemonUuid = vehicle.pokemon.uuid,
            expectedEntityUuid = vehicle.method_5667(),
            free3d = successfulMount.free3dPose != null
        )
        return true
    }

    /**
     * A vector passes only when all three of its components are finite.
     */
    private fun class_243.isFiniteVector(): Boolean =
        field_1352.isFinite() && field_1351.isFinite() && field_1350.isFinite()

    private fun synchronizeConnection(client: class_310) {
        val connection = client.method_1562()
        // A null connection after disconnecting also counts as a change. Two nulls in a row do
        // not.
        if (connection !== activeConnection) {
            activeConnection = connection
            state = State.Idle
        }
    }
}
