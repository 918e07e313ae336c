package com.solromex.cobblemonriderscall.client

import java.util.UUID
import kotlin.math.abs
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_5498
import net.minecraft.class_638
import org.joml.Quaternionf

object CinematicCameraController {
    private data class AnchorFrame(
        val worldAnchor: class_243,
        val referenceDelta: class_243? = null,
        val localDelta: class_243? = null,
        val referenceKey: AnchorReferenceKey? = null,
    )

    private data class AnchorReferenceKey(
        val level: class_638,
        val playerUuid: UUID,
        val vehicleUuid: UUID?,
        val pokemonUuid: UUID?,
    ) {
        fun matches(other: AnchorReferenceKey): Boolean {
            // The level is compared by identity, so a world reload produces a key that no longer
            // matches even with the same UUIDs.
            return level === other.level &&
                playerUuid == other.playerUuid &&
                vehicleUuid == other.vehicleUuid &&
                pokemonUuid == other.pokemonUuid
        }
    }

    private data class AnchorReferenceSnapshot(
        val key: AnchorReferenceKey,
        val position: class_243?,
    )

    private var lastResolvedAnchor: class_243? = null

    private fun restoreTypeOf(current: State): class_5498? {
        return when (current) {
            is State.Idle -> null
            is State.AwaitingVehicle -> current.restoreCameraType
            is State.SettlingMount -> current.restoreCameraType
            is State.PrimingCamera -> current.restoreCameraType
            is State.Entering -> current.restoreCameraType
            is State.Holding -> current.restoreCameraType
            is State.Retargeting -> current.restoreCameraType
            is State.AwaitingReplacement -> current.restoreCameraType
            is State.Exiting -> current.restoreCameraType
            is State.RestoringFront -> null
        }
    }

    /**
     * Every state except Idle owns the camera distance, including RestoringFront, which has no
     * restore type.
     */
    private fun controlsDistance(current: State): Boolean = current !is State.Idle

    private fun requiredCameraType(current: State): class_5498? {
        return when (current) {
            is State.PrimingCamera -> class_5498.field_26665
            is State.Entering -> class_5498.field_26665
            is State.Holding -> class_5498.field_26665
            is State.Retargeting -> class_5498.field_26665
            is State.AwaitingReplacement -> class_5498.field_26665
            is State.Exiting -> class_5498.field_26665
            is State.AwaitingVehicle -> current.takeIf { it.holdingCamera }?.let { class_5498.field_26665 }
            is State.SettlingMount -> current.takeIf { it.holdingCamera }?.let { class_5498.field_26665 }
            is State.RestoringFront -> class_5498.field_26666
            State.Idle -> null
        }
    }

    private fun switchCameraType(client: class_310, next: class_5498) {
        val previous = client.field_1690.method_31044()
        if (previous == next) return

        client.field_1690.method_31043(next)
        // The camera entity only changes when switching between first and third person.
        if (previous.method_31034() != next.method_31034()) {
            client.field_1773.method_3167(if (next.method_31034()) client.field_1719 else null)
        }
        // Renderers are refreshed after every real change; an unchanged type returns early and
        // skips it.
        client.field_1769.method_3292()
    }

    private fun transitionProgress(elapsedTicks: Int, partialTick: Float): Float {
        // Entering and exiting last 16 ticks; partialTick keeps the motion smooth between ticks,
        // e.g. 8 ticks plus 0.5 gives 0.53.
        return ((elapsedTicks + partialTick) / 16).coerceIn(0f, 1f)
    }

    private fun retargetProgress(elapsedTicks: Int, partialTick: Float): Float {
        // Retargeting uses a shorter 12-tick window.
        return ((elapsedTicks + partialTick) / 12).coerceIn(0f, 1f)
    }

    private fun interpolate(start: Float, end: Float, progress: Float): Float {
        return start + (end - start) * cinematicEase(progress)
    }

    // Ease-out curve: starts fast and levels off flat at 1.
    private fun cinematicEase(progress: Float): Float {
        val clamped = progress.coerceIn(0f, 1f)
        // Example: progress 0.5 gives 0.75 - 0.0625 = 0.6875; at 1 the slope 1.5 - 1.5p² reaches
        // zero, so the curve ends flat at exactly 1.
        return 1.5F * clamped - 0.5F * clamped * clamped * clamped
    }

    /**
     * NaN fails every comparison and abs of an infinity exceeds MAX_VALUE, so each check rejects
     * both NaN and infinite components.
     */
    private fun isFiniteVector(vector: class_243): Boolean {
        return abs(vector.field_1352).let { it <= Double.MAX_VALUE } &&
            abs(vector.field_1351).let { it <= Double.MAX_VALUE } &&
            abs(vector.field_1350).let { it <= Double.MAX_VALUE }
    }

    // Resolves the anchor relative to the current reference when it still matches;
    // otherwise falls back to the last resolved anchor or the stored world anchor.
    private fun resolve(frame: AnchorFrame, client: class_310, free3d: Boolean): class_243? {
        val currentReference = currentAnchorReferenceSnapshot(client)
        val referenceKey = frame.referenceKey
        if (
            referenceKey != null &&
            currentReference != null &&
            referenceKey.matches(currentReference.key)
        ) {
            // With a matching reference but no position yet, reuse the last anchor this controller
            // resolved before the stored world anchor, so the view does not jump back to where the
            // anchor was first captured.
            val referencePosition = currentReference.position
                ?: return lastResolvedAnchor?.takeIf { isFiniteVector(it) }
                    ?: frame.worldAnchor.takeIf { isFiniteVector(it) }
            if (free3d) {
                val orientation = currentRenderOrientation(client)
                    ?: return lastResolvedAnchor?.takeIf { isFiniteVector(it) }
                        ?: frame.worldAnchor.takeIf { isFiniteVector(it) }
                // A stored local offset wins; otherwise the world-space offset is rotated into the
                // current orientation's local frame once, and the result is rotated back out
                // below.
                val localDelta = frame.localDelta
                    ?: frame.referenceDelta?.let { inverseTransform(orientation, it) }
                    ?: return lastResolvedAnchor?.takeIf { isFiniteVector(it) }
                        ?: frame.worldAnchor.takeIf { isFiniteVector(it) }
                return transform(orientation, localDelta)
                    ?.let(referencePosition::method_1019)
                    ?: (lastResolvedAnchor?.takeIf { isFiniteVector(it) }
                        ?: frame.worldAnchor.takeIf { isFiniteVector(it) })
            }
            val delta = frame.referenceDelta
            return if (delta != null) {
                // No fallback to the last anchor here: a non-finite sum yields null, unlike the
                // free3d branch.
                referencePosition.method_1019(delta).takeIf { isFiniteVector(it) }
            } else {
                frame.worldAnchor.takeIf { isFiniteVector(it) }
            }
        }

        return frame.worldAnchor.takeIf { isFiniteVector(it) }
    }

    /**
     * Same test as isFiniteVector: a NaN or infinite component makes the comparison false and the
     * quaternion is rejected.
     */
    private fun isFiniteQuaternion(quaternion: org.joml.Quaternionf): Boolean {
        return abs(quaternion.x) <= Float.MAX_VALUE &&
            abs(quaternion.y) <= Float.MAX_VALUE &&
            abs(quaternion.z) <= Float.MAX_VALUE &&
            abs(quaternion.w) <= Float.MAX_VALUE
    }

}
