package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.CameraDistanceProfiles
import kotlin.jvm.JvmStatic
import net.minecraft.class_1297
import net.minecraft.class_310
import net.minecraft.class_5498
import net.minecraft.class_746

object CinematicCameraController {
    private var state: State = State.Idle
    private val pendingRequests: LinkedHashMap<Long, PendingRequest> = linkedMapOf()
    private var anchorTransition: AnchorTransition? = null
    private var pausedFree3dTransition: PausedFree3dTransition? = null

    @JvmStatic
    fun onPokemonPassengerAdded(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        // Only the local player mounting this exact vehicle counts; other passengers or a stale
        // vehicle reference are ignored.
        if (!cameraEnabled(client) || passenger !== client.field_1724 || passenger.method_5854() !== vehicle) return
        val rider = passenger as class_746
        // The rider must also appear in the vehicle's passenger list, not just point at it as its
        // vehicle, before the seat is trusted.
        if (vehicle.method_5685().none { it === rider }) return
        if (vehicle.getSeatForPassenger(passenger) == null) return

        synchronizeMountedDistanceProfile(client)

        // Records the vehicle's distance profile on any pending request for this Pokémon, so a
        // later dismount of it is still suppressed.
        updatePendingObservation(vehicle.pokemon.uuid) {
            it.holdProfileFor(vehicle)
        }

        val current = state
        // A mount that was still awaited now holds the camera, which makes a later dismount switch
        // back to the third-person type.
        if (current is State.AwaitingVehicle && current.matches(vehicle)) {
            state = current.copy(holdingCamera = true)
        }
    }

    private fun hasResolvedSeatLocator(vehicle: PokemonEntity?, passenger: class_1297): Boolean {
        val seat = vehicle?.getSeatForPassenger(passenger) ?: return false
        val delegate = vehicle.delegate as? PokemonClientDelegate ?: return false
        // The seat counts as resolved only once the client delegate has a state for its locator;
        // until then there is no anchor to frame.
        return delegate.locatorStates.containsKey(seat.locator)
    }

    @JvmStatic
    fun shouldSuppressCobblemonMountCamera(passenger: class_1297, vehicle: PokemonEntity): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!maySuppressCobblemonCamera(client, passenger)) return false
        // A pending request for this Pokémon suppresses the mount camera before any state exists
        // for it.
        if (pendingRequests.values.any { it.expectedPokemonUuid == vehicle.pokemon.uuid }) return true
        val current = state
        return if (current is State.AwaitingVehicle) current.matches(vehicle) else matchesControlledVehicle(current, vehicle)
    }

    @JvmStatic
    fun shouldSuppressCobblemonDismountCamera(passenger: class_1297, vehicle: PokemonEntity): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!maySuppressCobblemonCamera(client, passenger)) return false
        // A request still holding a profile from this vehicle suppresses its dismount camera,
        // whatever the current state.
        if (pendingRequests.values.any { it.holdsProfileFrom(vehicle) }) return true
        return when (val current = state) {
            is State.AwaitingVehicle -> current.holdingCamera || current.matches(vehicle)
            is State.SettlingMount -> current.holdingCamera || current.matches(vehicle)
            is State.AwaitingReplacement -> current.matchesLostVehicle(vehicle)
            else -> matchesControlledVehicle(current, vehicle)
        }
    }

    @JvmStatic
    fun shouldSuppressCobblemonTransitionCamera(passenger: class_1297): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!maySuppressCobblemonCamera(client, passenger)) return false
        val currentVehicle = client.field_1724?.method_5854() as? PokemonEntity
        if (currentVehicle != null && pendingRequests.values.any {
                it.expectedPokemonUuid == currentVehicle.pokemon.uuid || it.holdsProfileFrom(currentVehicle)
            }) return true
        // Once idle or restoring the front view, control is handed back and the transition camera
        // is no longer suppressed.
        return state != State.Idle && state !is State.RestoringFront
    }

    @JvmStatic
    fun onCobblemonCameraDismount(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!cameraEnabled(client) || passenger !== client.field_1724) return
        // While the perspective-toggle key is held, the player's own camera change wins and no
        // forced switch is applied.
        if (client.field_1690.field_1824.method_1434()) return
        when (val current = state) {
            is State.Entering -> if (current.vehicleUuid == vehicle.method_5667()) {
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    captureDistance(current),
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.PrimingCamera -> if (current.vehicleUuid == vehicle.method_5667()) {
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    captureDistance(current),
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.Holding -> if (current.vehicleUuid == vehicle.method_5667()) {
                // Holding has already reached its target, so the target serves as both the
                // captured distance and the goal.
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    current.targetDistance,
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.Retargeting -> if (current.vehicleUuid == vehicle.method_5667()) {
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    captureDistance(current),
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.AwaitingVehicle -> when {
                current.matches(vehicle) -> abandonUnstableMount(
                    client,
                    current.restoreCameraType,
                    current.startDistance,
                    current.startAnchor,
                    holdingCamera = current.holdingCamera
                )
                // A dismount of another vehicle while holding still forces the third-person type,
                // so the held view is not lost.
                current.holdingCamera -> switchCameraType(client, class_5498.field_26665)
            }
            is State.SettlingMount -> when {
                current.matches(vehicle) -> abandonUnstableMount(
                    client,
                    current.restoreCameraType,
                    current.startDistance,
                    current.startAnchor,
                    holdingCamera = current.holdingCamera
                )
                current.holdingCamera -> switchCameraType(client, class_5498.field_26665)
            }
            is State.AwaitingReplacement, is State.Exiting -> switchCameraType(client, class_5498.field_26665)
            is State.RestoringFront -> switchCameraType(client, class_5498.field_26666)
            State.Idle -> Unit
        }
    }

    @JvmStatic
    fun onCobblemonCameraTransition(passenger: class_1297) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!cameraEnabled(client) || passenger !== client.field_1724) return
        if (client.field_1690.field_1824.method_1434()) return
        // A state that needs no particular camera type returns null and leaves the camera alone.
        requiredCameraType(state)?.let { switchCameraType(client, it) }
    }

    private fun beginPriming(
        client: class_310,
        settling: State.SettlingMount,
        vehicle: PokemonEntity,
    ) {
        // Distance and anchor are captured from settling before state is replaced, so priming
        // starts from where the camera already is.
        val startDistance = captureDistance(settling)
        val startAnchor = captureAnchor(settling)
        // Stale anchor and paused free-3d transitions would fight the new priming, so both are
        // dropped.
        anchorTransition = null
        pausedFree3dTransition = null
        state = State.PrimingCamera(
            pokemonUuid = settling.pokemonUuid,
            vehicleUuid = vehicle.method_5667(),
            restoreCameraType = settling.restoreCameraType,
            startDistance = startDistance,
            targetDistance = framedTargetDistance(vehicle, emptyList()),
            startAnchor = startAnchor,
            remainingTicks = settling.remainingTicks - 1,
            locked = false,
            lockedTemporarily = false,
            samples = emptyList(),
            previousAnchorX = null,
            previousAnchorZ = null,
            stableTicks = 0,
            free3d = settling.free3d,
        )
        switchCameraType(client, class_5498.field_26665)
    }

    private fun framedTargetDistance(vehicle: PokemonEntity, sampledDiagonals: List<Float>): DistanceOrigin.Target =
        targetDistance(PokemonModelFraming.estimateTargetDistance(vehicle, sampledDiagonals), multiplierFor(vehicle))

    private fun targetDistance(automaticDistance: Float, multiplierHundredths: Int): DistanceOrigin.Target =
        DistanceOrigin.Target(
            automatic = automaticDistance,
            actual = PokemonModelFraming.applyMultiplier(automaticDistance, multiplierHundredths)
        )

    private fun multiplierFor(vehicle: PokemonEntity): Int =
        CameraDistanceProfiles.multiplierHundredths(vehicle.pokemon)

    /**
     * Used when no vehicle is framed; both fields are 4.0 because no multiplier applies.
     */
    private fun defaultTargetDistance(): DistanceOrigin.Target = DistanceOrigin.Target(
        automatic = 4.0f,
        actual = 4.0f
    )

}
