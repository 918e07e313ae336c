/*
 * Estimates how far a camera should sit from a Pokémon, using the visual size of its rendered
 * model. capture runs during world rendering, walks the model's part tree through a vertex
 * consumer that records only position bounds, and passes the resulting diagonal to
 * CinematicCameraController. estimateTargetDistance combines those sampled diagonals with the
 * hitbox diagonal into a distance between 4 and 14. applyMultiplier then scales that distance by a
 * user setting in hundredths, clamped to between 4 and 56. A walk that goes past 4096 cubes yields
 * no sample.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.CameraDistanceMultiplier
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_630
import org.joml.Matrix4f

object PokemonModelFraming {
    const val REQUIRED_SAMPLES: Int = 3
    const val MIN_TARGET_DISTANCE: Float = 4f
    const val MAX_TARGET_DISTANCE: Float = 14f
    /**
     * With this floor equal to the automatic minimum, no multiplier can bring the camera closer
     * than 4.
     */
    const val MIN_ADJUSTED_DISTANCE: Float = MIN_TARGET_DISTANCE
    const val MAX_ADJUSTED_DISTANCE: Float = 56f

    /**
     * Baseline size: diagonals at or below this map to the minimum distance.
     */
    private const val SMALL_MODEL_DIAGONAL = 1.75f
    private const val DISTANCE_GROWTH = 1.1f
    /**
     * Caps each diagonal so that one huge or broken sample cannot dominate the estimate.
     */
    private const val MAX_CAPTURED_DIAGONAL = 64f
    private const val MAX_CUBES = 4096

    @JvmStatic
    fun capture(model: PosableModel, context: RenderContext, stack: class_4587) {
        // Calls made in any other render state leave the controller untouched.
        if (context.request(RenderContext.RENDER_STATE) != RenderContext.RenderState.WORLD) return
        val entity = context.entity as? PokemonEntity ?: return
        if (!CinematicCameraController.shouldCaptureModelSize(entity)) return
        val root = model.rootPart as? class_630 ?: return

        val sampler = BoundsVertexConsumer()
        // A fresh stack whose pose is multiplied by a copy of the caller's matrix, so push and pop
        // during sampling never disturb the caller's stack.
        val sampleStack = class_4587().apply {
            // Copy only the transformed pose.
            method_34425(Matrix4f(stack.method_23760().method_23761()))
        }
        val traversalBudget = TraversalBudget()
        samplePart(root, sampleStack, sampler, traversalBudget)
        // Bounds that are only partly sampled are thrown away rather than reported.
        if (traversalBudget.overflowed) return
        val diagonal = sampler.visualDiagonal() ?: return
        CinematicCameraController.acceptModelVisualDiagonal(entity, diagonal.coerceAtMost(MAX_CAPTURED_DIAGONAL))
    }

    internal fun estimateTargetDistance(entity: PokemonEntity, sampledDiagonals: List<Float>): Float {
        val boundingDiagonal = boundingBoxDiagonal(entity)
        // Non-finite and non-positive samples are dropped and the rest capped, then sorted for the
        // median.
        val samples = sampledDiagonals
            .asSequence()
            .filter { it.isFinite() && it > 0f }
            .map { it.coerceAtMost(MAX_CAPTURED_DIAGONAL) }
            .sorted()
            .toList()
        // Median example: [2, 3, 10] gives 3; [2, 3, 5, 10] gives 4.
        val sampledMedian = when {
            samples.isEmpty() -> boundingDiagonal
            samples.size % 2 == 1 -> samples[samples.size / 2]
            else -> (samples[samples.size / 2 - 1] + samples[samples.size / 2]) * 0.5f
        }
        // Taking the max means the model can push the camera beyond the hitbox size but never pull
        // it closer.
        val diagonal = max(boundingDiagonal, sampledMedian).takeIf { it.isFinite() && it > 0f }
            ?: SMALL_MODEL_DIAGONAL
        val scale = (diagonal / SMALL_MODEL_DIAGONAL).coerceAtLeast(1f)
        // Example: diagonal 7 gives scale 4, sqrt 2, and 4 + (8 - 4) * 1.1 = 8.4; diagonal 1.75
        // gives 4; diagonals above about 18.7 reach the cap of 14.
        val rough = MIN_TARGET_DISTANCE + (MIN_TARGET_DISTANCE * sqrt(scale) - MIN_TARGET_DISTANCE) * DISTANCE_GROWTH
        return rough.coerceIn(MIN_TARGET_DISTANCE, MAX_TARGET_DISTANCE)
    }

    /**
     * Example: automatic 8.4 with multiplier 150 gives 12.6; a non-finite automatic distance falls
     * back to 4 before scaling.
     */
    internal fun applyMultiplier(automaticDistance: Float, multiplierHundredths: Int): Float {
        val safeAutomatic = if (automaticDistance.isFinite()) {
            automaticDistance.coerceIn(MIN_TARGET_DISTANCE, MAX_TARGET_DISTANCE)
        } else {
            MIN_TARGET_DISTANCE
        }
        val safeMultiplier = multiplierHundredths.coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS)
        return (safeAutomatic.toDouble() * safeMultiplier / 100.0)
            .coerceIn(MIN_ADJUSTED_DISTANCE.toDouble(), MAX_ADJUSTED_DISTANCE.toDouble())
            .toFloat()
    }

    private fun boundingBoxDiagonal(entity: PokemonEntity): Float {
        val bounds = entity.method_5829()
        val dx = bounds.method_17939()
        val dy = bounds.method_17940()
        val dz = bounds.method_17941()
        val diagonal = sqrt(dx * dx + dy * dy + dz * dz)
        // A degenerate or non-finite hitbox falls back to the baseline diagonal.
        return if (diagonal.isFinite() && diagonal > 0.0) diagonal.toFloat().coerceAtMost(MAX_CAPTURED_DIAGONAL) else SMALL_MODEL_DIAGONAL
    }

    private fun samplePart(
        part: class_630,
        stack: class_4587,
        sampler: BoundsVertexConsumer,
        traversalBudget: TraversalBudget,
    ) {
        // A part whose field_3665 is false is skipped together with all of its children.
        if (!part.field_3665 || traversalBudget.overflowed) return
        // Pop sits in finally, so the overflow returns below still leave the stack balanced.
        stack.method_22903()
        try {
            part.method_22703(stack)
            // When field_38456 is true, this part's own cubes are skipped but its children are
            // still visited.
            if (!part.field_38456) {
                for (cube in part.field_3663) {
                    // Counted before sampling, so cube number 4097 sets the overflow flag and is
                    // not emitted.
                    traversalBudget.cubeCount++
                    if (traversalBudget.cubeCount > MAX_CUBES) {
                        traversalBudget.overflowed = true
                        return
                    }
                    // Light, overlay and color arguments do not matter, since the sampler keeps
                    // only positions.
                    cube.method_32089(stack.method_23760(), sampler, 0, 0, -1)
                }
            }
            for (child in part.field_3661.values) {
                samplePart(child, stack, sampler, traversalBudget)
                // Once the budget overflows, the remaining siblings are not visited.
                if (traversalBudget.overflowed) return
            }
        } finally {
            stack.method_22909()
        }
    }

    /**
     * One instance is shared through the whole recursion, so the limit covers the entire tree.
     */
    private class TraversalBudget {
        var cubeCount: Int = 0
        var overflowed: Boolean = false
    }

    private class BoundsVertexConsumer : class_4588 {
        private var minX = Float.POSITIVE_INFINITY
        private var minY = Float.POSITIVE_INFINITY
        private var minZ = Float.POSITIVE_INFINITY
        private var maxX = Float.NEGATIVE_INFINITY
        private var maxY = Float.NEGATIVE_INFINITY
        private var maxZ = Float.NEGATIVE_INFINITY
        private var sampledVertex = false

        override fun method_22912(x: Float, y: Float, z: Float): class_4588 {
            // Non-finite vertices are skipped so that they cannot poison the min and max values.
            if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return this
            sampledVertex = true
            minX = min(minX, x)
            minY = min(minY, y)
            minZ = min(minZ, z)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
            maxZ = max(maxZ, z)
            return this
        }

        /**
         * Every attribute other than position is ignored and returns this, keeping the builder
         * chain intact.
         */
        override fun method_1336(red: Int, green: Int, blue: Int, alpha: Int): class_4588 = this
        override fun method_22913(u: Float, v: Float): class_4588 = this
        override fun method_60796(u: Int, v: Int): class_4588 = this
        override fun method_22921(u: Int, v: Int): class_4588 = this
        override fun method_22914(normalX: Float, normalY: Float, normalZ: Float): class_4588 = this

        /**
         * Returns null when no vertex was seen or the bounds collapse to a point.
         */
        fun visualDiagonal(): Float? {
            if (!sampledVertex) return null
            val dx = maxX - minX
            val dy = maxY - minY
            val dz = maxZ - minZ
            return sqrt(dx * dx + dy * dy + dz * dz).takeIf { it.isFinite() && it > 0f }
        }
    }
}
