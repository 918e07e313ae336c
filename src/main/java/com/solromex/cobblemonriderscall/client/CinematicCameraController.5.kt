package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.CameraDistanceProfiles
import net.minecraft.class_243
import net.minecraft.class_310
import kotlin.math.abs

object CinematicCameraController {
    private var state: State = State.Idle
    private val pendingRequests = LinkedHashMap<Long, PendingRequest>()
    private var lastResolvedDistance: Float? = null
    private var lastResolvedAnchor: class_243? = null
    private var lastResolvedAnchorFrame: AnchorFrame? = null
    private var anchorTransition: AnchorTransition? = null
    private var mountedDistanceProfile: MountedDistanceProfile? = null
    private var lastResolvedMountedDistance: Float? = null
    private var lastResolvedMountedAnchorFrame: AnchorFrame? = null

    private fun synchronizeMountedDistanceProfile(client: class_310) {
        if (!cameraEnabled(client)) {
            clearMountedDistanceProfile()
            return
        }

        val vehicle = controlledMountedPokemon(client)
        val level = client.field_1687
        if (vehicle == null || level == null) {
            clearMountedDistanceProfile()
            return
        }

        val identity = CameraDistanceProfiles.identity(vehicle.pokemon)
        if (identity == null) {
            clearMountedDistanceProfile()
            return
        }

        val frozenCinematicAutomatic = frozenAutomaticDistanceFor(state, vehicle)
        val current = mountedDistanceProfile
        if (current != null && current.matches(level, vehicle, identity)) {
            var updated = current
            // While a cinematic on this vehicle holds a frozen automatic distance, the profile is
            // snapped to it at once and sampling stops, so both cameras agree.
            if (frozenCinematicAutomatic != null && (!current.samplingComplete || current.targetDistance.automaticDistance != frozenCinematicAutomatic)) {
                updated = retargetMountedProfile(
                    current,
                    frozenCinematicAutomatic,
                    current.multiplierHundredths,
                    immediate = true
                ).copy(samplingComplete = true)
            }
            // Advance the 12-tick settle only while the game runs in first person
            if (!client.method_1493() && !client.field_1690.method_31044().method_31034() && updated.elapsedTicks < 12) {
                updated = updated.copy(elapsedTicks = updated.elapsedTicks + 1)
            }
            mountedDistanceProfile = updated
            return
        }

        val identityChanged = current != null && current.matchesVehicle(level, vehicle) && current.identity != identity
        val transitionStart = if (identityChanged) {
            // When the same vehicle changes identity, the new profile starts from the last finite
            // resolved distance, preferring the cinematic one, so the camera eases over instead of
            // jumping.
            lastResolvedDistance?.takeIf { it -> abs(it) <= Float.MAX_VALUE }
                ?: lastResolvedMountedDistance?.takeIf { it -> abs(it) <= Float.MAX_VALUE }
        } else {
            null
        }
        // An active cinematic on this vehicle was framed for the old identity, so it is dropped
        // along with its resolved distance and anchor state.
        if (identityChanged && matchesControlledVehicle(state, vehicle)) {
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
        }
        // The most recent pending request that can hold a handoff wins, because LinkedHashMap
        // keeps insertion order and lastOrNull scans from the end.
        val pendingHandoffDistance = pendingRequests.values.lastOrNull { token ->
            token.canHoldCameraHandoff() && (token.holdsProfileFrom(vehicle) || token.expectedPokemonUuid == vehicle.pokemon.uuid && token.sourceVehicleUuid != vehicle.method_5667())
        }?.requestStartDistance
        // A cinematic distance is only reused when no profile existed before
        val reusableCinematicAutomatic = frozenCinematicAutomatic.takeIf { current == null }
        val automaticDistance = reusableCinematicAutomatic
            ?: PokemonModelFraming.estimateTargetDistance(vehicle, emptyList())
        val multiplierHundredths = multiplierFor(vehicle)
        val targetDistance = targetDistance(automaticDistance, multiplierHundredths)
        val alreadyFrozen = reusableCinematicAutomatic != null
        // Start priority: identity transition distance, then a pending handoff distance, then the
        // frozen target when reusing a cinematic, else the vanilla distance.
        val origin: DistanceOrigin = transitionStart?.let { DistanceOrigin.Fixed(it) }
            ?: pendingHandoffDistance
            ?: if (alreadyFrozen) targetDistance else DistanceOrigin.Vanilla
        mountedDistanceProfile = MountedDistanceProfile(
            level,
            vehicle.pokemon.uuid,
            vehicle.method_5667(),
            identity,
            multiplierHundredths,
            origin,
            targetDistance,
            elapsedTicks = if (alreadyFrozen) 12 else 0,
            samplingComplete = alreadyFrozen
        )
        lastResolvedMountedDistance = transitionStart
        lastResolvedMountedAnchorFrame = null
        return
    }

    private fun controlledMountedPokemon(client: class_310): PokemonEntity? {
        val level = client.field_1687 ?: return null
        val player = client.field_1724 ?: return null
        val vehicle = player.method_5854() as? PokemonEntity ?: return null
        // A removed vehicle, one in another level, or one not controlled by this player yields no
        // profile.
        return if (vehicle.method_31481() || vehicle.method_37908() !== level || vehicle.method_5642() !== player) {
            null
        } else {
            vehicle
        }
    }

    private fun currentMountedProfile(client: class_310): MountedDistanceProfile? {
        return controlledMountedPokemon(client)?.let { vehicle -> currentMountedProfile(client, vehicle) }
    }

    private fun currentMountedProfile(client: class_310, vehicle: PokemonEntity): MountedDistanceProfile? {
        val level = client.field_1687 ?: return null
        val identity = CameraDistanceProfiles.identity(vehicle.pokemon) ?: return null
        val profile = mountedDistanceProfile ?: return null
        return if (profile.matches(level, vehicle, identity)) profile else null
    }

    private fun mountedProfileVisible(client: class_310): Boolean {
        return !client.field_1690.method_31044().method_31034() && currentMountedProfile(client) != null
    }

    private fun captureMountedProfileDistance(client: class_310): DistanceOrigin? {
        val profile = currentMountedProfile(client) ?: return null
        // The start of a new ease is the last finite resolved mounted distance if known, otherwise
        // wherever the current ease is: its target once 12 ticks have passed, else its start.
        return lastResolvedMountedDistance?.takeIf { it -> abs(it) <= Float.MAX_VALUE }?.let { DistanceOrigin.Fixed(it) }
            ?: if (profile.elapsedTicks >= 12) profile.targetDistance else profile.startDistance
    }

    private fun resolveMountedProfileDistance(
        profile: MountedDistanceProfile?,
        vanillaPhysicalDistance: Float,
        partialTick: Float
    ): Float? {
        if (profile == null) return null
        // After 12 ticks the target is used directly; before that, start and target are blended by
        // retargetProgress over the 12-tick window.
        val resolved = if (profile.elapsedTicks >= 12) {
            profile.targetDistance.resolve(vanillaPhysicalDistance)
        } else {
            interpolate(
                profile.startDistance.resolve(vanillaPhysicalDistance),
                profile.targetDistance.resolve(vanillaPhysicalDistance),
                retargetProgress(profile.elapsedTicks, partialTick)
            )
        }
        // NaN, infinite or negative results are rejected with null.
        return resolved.takeIf { it -> abs(it) <= Float.MAX_VALUE && it >= 0f }
    }

    private fun retargetMountedProfile(
        profile: MountedDistanceProfile,
        automaticDistance: Float,
        multiplierHundredths: Int,
        immediate: Boolean = false
    ): MountedDistanceProfile {
        val nextTarget = targetDistance(automaticDistance, multiplierHundredths)
        // An unchanged target and multiplier return the same profile, so a running ease is not
        // restarted.
        if (nextTarget == profile.targetDistance && multiplierHundredths == profile.multiplierHundredths) {
            return profile
        }
        val capturedStart: DistanceOrigin = lastResolvedMountedDistance?.takeIf { it -> abs(it) <= Float.MAX_VALUE }?.let { DistanceOrigin.Fixed(it) }
            ?: if (profile.elapsedTicks >= 12) profile.targetDistance else profile.startDistance
        return profile.copy(
            multiplierHundredths = multiplierHundredths,
            startDistance = if (immediate) nextTarget else capturedStart,
            targetDistance = nextTarget,
            elapsedTicks = if (immediate) 12 else 0,
        )
    }

    private fun retargetMountedProfileFromCinematicDistance() {
        val profile = mountedDistanceProfile ?: return
        // With no finite resolved distance from either camera the profile is left unchanged.
        val resolved = lastResolvedDistance?.takeIf { it -> abs(it) <= Float.MAX_VALUE }
            ?: (lastResolvedMountedDistance?.takeIf { it -> abs(it) <= Float.MAX_VALUE } ?: return)
        // If the cinematic ended exactly on the profile target, the profile is treated as settled;
        // otherwise it eases from the cinematic distance over 12 ticks.
        mountedDistanceProfile = if (resolved == profile.targetDistance.distance) {
            profile.copy(startDistance = profile.targetDistance, elapsedTicks = 12)
        } else {
            profile.copy(startDistance = DistanceOrigin.Fixed(resolved), elapsedTicks = 0)
        }
        lastResolvedMountedDistance = resolved
    }

    private fun frozenAutomaticDistanceFor(current: State, vehicle: PokemonEntity): Float? {
        return when (current) {
            is State.Entering -> current.targetDistance.automaticDistance.takeIf { current.matches(vehicle) }
            is State.Holding -> current.targetDistance.automaticDistance.takeIf { current.matches(vehicle) }
            is State.Retargeting -> current.targetDistance.automaticDistance.takeIf { current.matches(vehicle) }
            is State.AwaitingVehicle, is State.SettlingMount, is State.PrimingCamera, is State.AwaitingReplacement, is State.Exiting, is State.RestoringFront, State.Idle -> null
        }
    }

    private fun markMountedProfileSamplingAttempt(
        client: class_310,
        entity: PokemonEntity
    ): Boolean {
        val profile = currentMountedProfile(client, entity) ?: return false
        if (profile.samplingComplete) return false

        val level = client.field_1687 ?: return false
        val sampleTick = level.method_8510()
        // Only one sampling attempt per level tick is counted; a repeat in the same tick returns
        // false.
        if (profile.lastSamplingAttemptTick == sampleTick) return false

        // Give up sampling after six attempts and finalize with what was collected
        if (profile.samplingAttempts >= 6) {
            finalizeMountedProfile(entity, profile)
            return false
        }

        mountedDistanceProfile = profile.copy(
            lastSamplingAttemptTick = sampleTick,
            samplingAttempts = profile.samplingAttempts + 1
        )
        return true
    }

    private fun acceptMountedProfileSample(
        client: class_310,
        entity: PokemonEntity,
        visualDiagonal: Float,
        sampleTick: Long
    ) {
        val profile = currentMountedProfile(client, entity) ?: return
        if (profile.samplingComplete) return

        // At most one sample per tick, three samples in total
        if (profile.lastModelSampleTick == sampleTick || profile.modelDiagonals.size >= 3) {
            return
        }

        val samples = profile.modelDiagonals + visualDiagonal
        val sampled = profile.copy(
            modelDiagonals = samples,
            lastModelSampleTick = sampleTick
        )
        // The third sample finalizes the profile, estimating the automatic distance from all three
        // diagonals.
        if (samples.size >= 3) {
            finalizeMountedProfile(entity, sampled)
        } else {
            mountedDistanceProfile = sampled
        }
    }

    private fun finalizeMountedProfile(entity: PokemonEntity, profile: MountedDistanceProfile) {
        // Finalizing only applies while the stored profile still belongs to the same vehicle and
        // Pokémon; a profile replaced meanwhile is left alone.
        if (mountedDistanceProfile?.vehicleUuid == profile.vehicleUuid && mountedDistanceProfile?.pokemonUuid == profile.pokemonUuid) {
            val automaticDistance = PokemonModelFraming.estimateTargetDistance(entity, profile.modelDiagonals)
            // Finalizing eases from the current distance to the sampled target rather than
            // snapping.
            mountedDistanceProfile = retargetMountedProfile(
                profile,
                automaticDistance,
                profile.multiplierHundredths
            ).copy(samplingComplete = true)
            return
        }
    }

    /**
     * The resolved mounted distance and anchor frame are cleared with the profile so a later
     * profile never eases from stale values.
     */
    private fun clearMountedDistanceProfile() {
        mountedDistanceProfile = null
        lastResolvedMountedDistance = null
        lastResolvedMountedAnchorFrame = null
    }

    private fun pendingCameraHandoff(): PendingRequest? {
        return pendingRequests.values.lastOrNull(PendingRequest::canHoldCameraHandoff)
    }
}
