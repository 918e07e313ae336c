/*
 * Keeps a per-thread stack of frames that describe the mount attempt Rider's Call is making.
 * runGuarded builds a frame from a RideCallSession, pushes it, runs the action and pops the frame
 * again. While the action runs, blocks, matchesMountAttempt and allowsForcedMount read only the
 * innermost frame through matchingFrame. They return false for any target or passenger that is not
 * exactly the object held in that frame. Outside any runGuarded call, all three return false.
 */
package com.solromex.cobblemonriderscall.compat

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.entity.PlatformType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.isInBattle
import com.cobblemon.mod.common.util.isPartyBusy
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.call.RideCallSession
import net.minecraft.class_1297
import net.minecraft.class_3222
import java.util.ArrayDeque
import java.util.UUID

/**
 * Tracks the mount attempts Rider's Call is currently performing as a nestable, per-thread scope,
 * so mount checks can recognise the guarded player and target while that scope is active.
 */
object MountRecallGuard {
    /**
     * Each thread gets its own deque, created on its first guarded call and removed once it
     * empties, so no thread keeps frame references after the outermost call returns.
     */
    private val frames: ThreadLocal<ArrayDeque<Frame>> = ThreadLocal()

    internal fun <T> runGuarded(
        session: RideCallSession,
        player: class_3222,
        target: PokemonEntity,
        action: () -> T,
    ): T {
        // UUIDs are copied into the frame now, so later checks can tell if the same objects no
        // longer carry the same identities.
        val frame = Frame(
            requestId = session.requestId,
            token = session.chaseToken,
            player = player,
            playerUuid = player.method_5667(),
            target = target,
            targetEntityUuid = target.method_5667(),
            targetPokemonUuid = target.pokemon.uuid,
            previousMountEntityUuid = session.previousMountEntityUuid,
            previousMountPokemonUuid = session.previousMountPokemonUuid,
        )
        val stack = frames.get() ?: ArrayDeque<Frame>().also(frames::set)
        stack.addLast(frame)
        try {
            return action()
        } finally {
            // Popping in finally unwinds the stack even when action throws; check raises
            // IllegalStateException if a nested call left a different frame on top.
            val removed = stack.removeLast()
            check(removed === frame) { "Rider's Call mount recall guard stack was corrupted" }
            if (stack.isEmpty()) {
                frames.remove()
            }
        }
    }

    /**
     * True when, during a guarded attempt, the candidate is another of the player's sent-out
     * party Pokémon rather than the guarded target.
     */
    @JvmStatic
    fun blocks(target: PokemonEntity, passenger: class_1297, candidate: PokemonEntity): Boolean {
        // With no matching frame, nothing is blocked.
        val frame = matchingFrame(target, passenger) ?: return false
        // The candidate must be both a party Pokémon and that Pokémon's current entity, so another
        // entity holding the same Pokémon does not count; the target itself is never blocked.
        return candidate !== target && frame.player.party().any { pokemon ->
            pokemon === candidate.pokemon && pokemon.entity === candidate
        }
    }

    /**
     * True exactly when the innermost frame holds this target and this player, and their UUIDs
     * still match the ones captured.
     */
    @JvmStatic
    fun matchesMountAttempt(target: PokemonEntity, passenger: class_3222): Boolean =
        matchingFrame(target, passenger) != null

    /**
     * Re-checks, for the guarded mount attempt, what a normal mount would need: a live passenger and
     * target in the same level, matching owner and identities, no battle or busy state, an unchanged
     * previous vehicle, a finite scale at or above Cobblemon's riding minimum, a free seat, and the
     * target still being the player's sent-out party member.
     */
    @JvmStatic
    fun allowsForcedMount(target: PokemonEntity, passenger: class_3222): Boolean {
        val frame = matchingFrame(target, passenger) ?: return false
        val scale = target.pokemon.effectiveScale
        val minimumScale = Cobblemon.config.minimumRidingScale
        // The chain short-circuits, so the party scan at the end runs only when every earlier
        // check passes. For example, a scale of 0.8 against a minimum of 1.0 fails. A NaN scale
        // fails at isFinite, and would fail the comparison anyway.
        return passenger.method_5805() &&
            !passenger.method_31481() &&
            !passenger.method_5715() &&
            !passenger.isInBattle() &&
            !passenger.isPartyBusy() &&
            target.method_5805() &&
            !target.method_31481() &&
            target.method_37908() === passenger.method_37908() &&
            target.method_6139() == passenger.method_5667() &&
            !target.pokemon.isFainted() &&
            target.pokemon.tetheringId == null &&
            passenger.method_5854() !== target &&
            previousVehicleUnchanged(frame, passenger) &&
            target.beamMode == 0 &&
            !target.isEvolving &&
            !target.isBattling &&
            !target.isBusy &&
            target.phasingTargetId == -1 &&
            target.platform == PlatformType.NONE &&
            target.tethering == null &&
            target.method_5642() == null &&
            scale.isFinite() &&
            minimumScale.isFinite() &&
            scale >= minimumScale &&
            target.hasAvailableSeatFor(passenger) &&
            frame.player.party().any { pokemon ->
                pokemon === target.pokemon && pokemon.entity === target
            }
    }

    /**
     * The previous mount is stored as a pair of UUIDs. If both are set, the current vehicle must
     * be a PokemonEntity matching both. If both are null, the passenger must have no vehicle. A
     * pair with only one UUID set always fails.
     */
    private fun previousVehicleUnchanged(frame: Frame, passenger: class_3222): Boolean {
        val previousEntity = frame.previousMountEntityUuid
        val previousPokemon = frame.previousMountPokemonUuid
        val currentVehicle = passenger.method_5854()
        val currentMount = currentVehicle as? PokemonEntity
        return if (previousEntity != null && previousPokemon != null) {
            currentMount != null &&
                currentMount.method_5667() == previousEntity &&
                currentMount.pokemon.uuid == previousPokemon
        } else {
            previousEntity == null && previousPokemon == null && currentVehicle == null
        }
    }

    private fun matchingFrame(target: PokemonEntity, passenger: class_1297): Frame? {
        // Only the top frame is consulted, so during nested guarded calls the target of an outer
        // frame is not recognised.
        val frame = frames.get()?.lastOrNull() ?: return null
        // These are reference checks, and passing them means passenger is the frame's class_3222,
        // so the cast below cannot fail.
        if (target !== frame.target || passenger !== frame.player) return null
        val player = passenger as class_3222
        if (
            player.method_5667() != frame.playerUuid ||
            target.method_5667() != frame.targetEntityUuid ||
            target.pokemon.uuid != frame.targetPokemonUuid
        ) {
            return null
        }
        return frame
    }

    private data class Frame(
        val requestId: Long,
        val token: Any,
        val player: class_3222,
        val playerUuid: UUID,
        val target: PokemonEntity,
        val targetEntityUuid: UUID,
        val targetPokemonUuid: UUID,
        val previousMountEntityUuid: UUID?,
        val previousMountPokemonUuid: UUID?,
    )
}
