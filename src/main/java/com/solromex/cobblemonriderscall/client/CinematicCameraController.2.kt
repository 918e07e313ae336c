package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_5498

object CinematicCameraController {
    private var state: State = State.Idle
    private val pendingRequests = linkedMapOf<Long, PendingRequest>()
    private var perspectiveKeyWasDown = false
    private var lastResolvedDistance: Float? = null
    private var lastResolvedAnchor: class_243? = null
    private var lastResolvedAnchorFrame: AnchorFrame? = null
    private var anchorTransition: AnchorTransition? = null
    private var pausedFree3dTransition: PausedFree3dTransition? = null

    fun tick(client: class_310) {
        synchronizeConnection(client)
        synchronizeMountedDistanceProfile(client)
        val perspectiveKeyDown = client.field_1690.field_1824.method_1434()
        // Edge detection: only the tick where the key goes from up to down counts, so holding the
        // key cancels once rather than every tick.
        val perspectiveKeyPressed = perspectiveKeyDown && !perspectiveKeyWasDown
        perspectiveKeyWasDown = perspectiveKeyDown
        // A fresh perspective key press cancels any cinematic camera work in progress.
        if (perspectiveKeyPressed && (state !is State.Idle || pendingRequests.isNotEmpty())) {
            retargetMountedProfileFromCinematicDistance()
            pendingRequests.clear()
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
            pausedFree3dTransition = null
            return
        }
        // Unlike the key cancel, disabling drops the mounted distance profile too, leaving nothing
        // to hand back later.
        if (!cameraEnabled(client)) {
            pendingRequests.clear()
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
            pausedFree3dTransition = null
            clearMountedDistanceProfile()
            return
        }
        // With no local player nothing below can resolve a vehicle, so the state is left untouched
        // until one exists.
        val player = client.field_1724 ?: return
        refreshUnmountedPendingAnchors(client)
        // When the free 3D lifecycle rebased an entry this tick, the entry restarts on the next
        // tick from its new origin.
        val enteringRebased = reconcileFree3dLifecycle(client)
        // A paused free 3D transition only means something during Entering; any other state
        // discards it so it cannot resume a stale entry later.
        if (state !is State.Entering) {
            pausedFree3dTransition = null
        }
        if (enteringRebased) {
            return
        }
        // Wait while a pending request still holds the distance profile of the currently ridden mount.
        val sourceHandoffHeld = controlledMountedPokemon(client)?.let { vehicle ->
            pendingRequests.values.any { it.holdsProfileFrom(vehicle) }
        } ?: false
        if (sourceHandoffHeld) {
            return
        }
        when (val current = state) {
            State.Idle -> Unit
            is State.AwaitingVehicle -> {
                val vehicle = player.method_5854() as? PokemonEntity
                val awaiting = if (
                    !current.passengerAddedObserved &&
                    current.matches(vehicle) &&
                    vehicle != null &&
                    vehicle.method_5642() === player
                ) {
                    // The press is only counted once the player is both a listed passenger and has
                    // a seat, so readiness waits for the full passenger add.
                    if (vehicle.method_5685().any { it === player } && vehicle.getSeatForPassenger(player) != null) {
                        current.copy(passengerAddedObserved = true).also { state = it }
                    } else {
                        current
                    }
                } else {
                    current
                }
                // Readiness is checked before the countdown, so a vehicle that becomes ready on
                // the last tick still proceeds instead of timing out.
                if (awaiting.isReady(vehicle, player)) {
                    state = State.SettlingMount(
                        awaiting.expectedPokemonUuid,
                        awaiting.expectedEntityUuid,
                        awaiting.restoreCameraType,
                        captureDistance(awaiting),
                        captureAnchor(awaiting),
                        awaiting.remainingTicks,
                        awaiting.holdingCamera,
                        awaiting.fallbackTargetDistance,
                        awaiting.free3d
                    )
                    return
                }
                // Countdowns only advance while the game is not paused, so a paused game never
                // times out a request.
                if (!client.method_1493()) {
                    // A value of 1 or less means this is the final tick; a camera already taken
                    // over is eased back, otherwise the controller just drops to Idle.
                    if (awaiting.remainingTicks <= 1) {
                        if (awaiting.holdingCamera) {
                            beginExit(client, awaiting.restoreCameraType, awaiting.startDistance, awaiting.startAnchor)
                        } else {
                            state = State.Idle
                            lastResolvedDistance = null
                            lastResolvedAnchor = null
                        }
                    } else {
                        state = awaiting.copy(remainingTicks = awaiting.remainingTicks - 1)
                    }
                }
            }
            is State.SettlingMount -> {
                val vehicle = player.method_5854() as? PokemonEntity
                // Settling needs the same vehicle with the player as its controlling passenger;
                // losing either abandons the mount.
                if (vehicle != null && current.matches(vehicle) && vehicle.method_5642() === player) {
                    if (!client.method_1493()) {
                        // On the last settling tick the mount counts as unstable; any earlier tick
                        // moves straight on to priming.
                        if (current.remainingTicks <= 1) {
                            abandonUnstableMount(
                                client,
                                current.restoreCameraType,
                                current.startDistance,
                                current.startAnchor,
                                current.holdingCamera
                            )
                        } else {
                            beginPriming(client, current, vehicle)
                        }
                    }
                } else {
                    abandonUnstableMount(
                        client,
                        current.restoreCameraType,
                        current.startDistance,
                        current.startAnchor,
                        current.holdingCamera
                    )
                }
            }
            is State.PrimingCamera -> {
                val vehicle = player.method_5854() as? PokemonEntity
                if (vehicle != null && current.matches(vehicle) && vehicle.method_5642() === player) {
                    if (!client.method_1493()) {
                        // Model size counts as ready after three diagonal samples, or after three
                        // sampling ticks even with fewer, so a model that never reports a size
                        // cannot stall priming.
                        val modelSizeReady = current.modelDiagonals.size >= 3 || current.samplingTicks >= 3
                        // Orientation is only required for free 3D; other modes pass this check.
                        val orientationReady = !current.free3d || currentRenderOrientation(client) != null
                        val seatLocatorReady = hasResolvedSeatLocator(vehicle, player)
                        if (current.distanceSampled && current.anchorSampled && modelSizeReady &&
                            orientationReady && seatLocatorReady
                        ) {
                            // The target distance is framed once from the sampled diagonals here
                            // and then stays fixed for the entry and hold.
                            state = State.Entering(
                                current.pokemonUuid,
                                current.vehicleUuid,
                                current.restoreCameraType,
                                current.startDistance,
                                framedTargetDistance(vehicle, current.modelDiagonals),
                                current.startAnchor,
                                current.free3d,
                                0
                            )
                        } else if (current.remainingTicks <= 1) {
                            // Timing out while priming exits from the distance and anchor sampled
                            // so far, not from the original start values.
                            beginExit(client, current.restoreCameraType, captureDistance(current), captureAnchor(current))
                        } else {
                            state = current.copy(
                                remainingTicks = current.remainingTicks - 1,
                                samplingTicks = current.samplingTicks + 1
                            )
                        }
                    }
                } else {
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        captureDistance(current),
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                }
            }
            is State.Entering -> {
                val vehicle = player.method_5854() as? PokemonEntity
                // matches also fails on a null vehicle, so dismounting goes through the
                // lost-vehicle path.
                if (!current.matches(vehicle)) {
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        captureDistance(current),
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                } else if (current.free3d && currentRenderOrientation(client) == null) {
                    // Freeze the entry while the render orientation is missing; give up on free 3D after a second miss.
                    val existingPause = pausedFree3dTransition?.takeIf { it.matches(current) }
                    // The first missing tick pauses the entry; the second in a row gives up free
                    // 3D for this vehicle.
                    val missingTicks = (existingPause?.missingTicks ?: 0) + 1
                    if (missingTicks >= 2) {
                        // With no vehicle there is nothing to downgrade, so the state waits
                        // unchanged for the next tick.
                        if (vehicle == null) {
                            return
                        }
                        downgradeFree3dState(client, current, vehicle)
                        return
                    }
                    // The paused origin prefers the last resolved distance and anchor, falling
                    // back to the entry start when they are missing or not finite, so a resumed
                    // entry starts where the camera actually was.
                    pausedFree3dTransition = if (existingPause == null) {
                        PausedFree3dTransition(
                            current.pokemonUuid,
                            current.vehicleUuid,
                            lastResolvedDistance?.takeIf { it.isFinite() }?.let { DistanceOrigin.Fixed(it) }
                                ?: current.startDistance,
                            lastResolvedAnchor?.takeIf { it.isFiniteVector() }?.let { AnchorFrame(it) }
                                ?: current.startAnchor,
                            missingTicks
                        )
                    } else {
                        existingPause.copy(missingTicks = missingTicks)
                    }
                    // Dropping the anchor transition keeps an in-progress anchor blend from
                    // running on while paused.
                    anchorTransition = null
                } else if (!client.method_1493()) {
                    val paused = pausedFree3dTransition?.takeIf { it.matches(current) }
                    if (paused != null) {
                        // Restart the entry from where the paused transition left off.
                        pausedFree3dTransition = null
                        anchorTransition = null
                        // Resetting the elapsed ticks to 0 replays the whole 16-tick entry from
                        // the paused origin rather than jumping ahead.
                        state = current.copy(
                            startDistance = paused.startDistance,
                            startAnchor = paused.startAnchor,
                            elapsedTicks = 0
                        )
                        return
                    }
                    val nextTick = current.elapsedTicks + 1
                    // The entry lasts 16 unpaused ticks: elapsed ticks 0 to 15, and the step that
                    // would reach 16 switches to Holding.
                    state = if (nextTick >= 16) {
                        anchorTransition = null
                        pausedFree3dTransition = null
                        State.Holding(
                            current.pokemonUuid,
                            current.vehicleUuid,
                            current.restoreCameraType,
                            current.targetDistance,
                            current.free3d
                        )
                    } else {
                        current.copy(elapsedTicks = nextTick)
                    }
                }
            }
            is State.Holding -> {
                val vehicle = player.method_5854() as? PokemonEntity
                if (!current.matches(vehicle)) {
                    // While holding, the camera is already at the target, so the target distance
                    // serves as both the current and the target distance.
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        current.targetDistance,
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                }
            }
            is State.Retargeting -> {
                val vehicle = player.method_5854() as? PokemonEntity
                if (vehicle != null && current.matches(vehicle) && vehicle.method_5642() === player) {
                    if (!client.method_1493()) {
                        val nextTick = current.elapsedTicks + 1
                        // A retarget blends over 12 ticks, shorter than the 16-tick entry and
                        // exit.
                        state = if (nextTick >= 12) {
                            State.Holding(
                                current.pokemonUuid,
                                current.vehicleUuid,
                                current.restoreCameraType,
                                current.targetDistance,
                                current.free3d
                            )
                        } else {
                            current.copy(elapsedTicks = nextTick)
                        }
                    }
                } else {
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        captureDistance(current),
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                }
            }
            is State.AwaitingReplacement -> {
                // Third person back is forced every tick while waiting, so the view cannot drift
                // during the handoff.
                switchCameraType(client, class_5498.field_26665)
                if (pendingRequests.isEmpty()) {
                    exitReplacementWaitIfFinished(client)
                } else if (!client.method_1493()) {
                    // When the wait runs out, the remaining requests are dropped before leaving,
                    // so none of them can revive the replacement.
                    if (current.remainingTicks <= 1) {
                        pendingRequests.clear()
                        exitReplacementWaitIfFinished(client)
                    } else {
                        state = current.copy(remainingTicks = current.remainingTicks - 1)
                    }
                }
            }
            is State.Exiting -> {
                switchCameraType(client, class_5498.field_26665)
                if (!client.method_1493()) {
                    val nextTick = current.elapsedTicks + 1
                    // The exit also lasts 16 unpaused ticks before the saved camera type is
                    // restored.
                    if (nextTick >= 16) {
                        finishExit(client, current.restoreCameraType)
                    } else {
                        state = current.copy(elapsedTicks = nextTick)
                    }
                }
            }
            is State.RestoringFront -> {
                // Third person front is reapplied every tick until the 16-tick restore ends, after
                // which the resolved distance and anchor are cleared.
                switchCameraType(client, class_5498.field_26666)
                if (!client.method_1493()) {
                    val nextTick = current.elapsedTicks + 1
                    if (nextTick >= 16) {
                        state = State.Idle
                        lastResolvedDistance = null
                        lastResolvedAnchor = null
                        lastResolvedAnchorFrame = null
                        anchorTransition = null
                    } else {
                        state = current.copy(elapsedTicks = nextTick)
                    }
                }
            }
        }
    }
}
