/*
 * Finds a safe position near a player at which to send out a rideable Pokémon, and re-checks such
 * positions later. find works out the hitbox from the Pokémon's scale and chooses a search origin,
 * which is either the previous mount or the player. It then walks candidates in three nested
 * loops: angles around a left-behind direction, then radial distances, then per-style heights.
 * Each candidate goes through isSafeBeforeSendOut, and the first one that passes is returned. The
 * same bounds, chunk, collision and fluid checks back isStillSafe for a stored position and
 * isSafeAfterSendOut for a live entity.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.solromex.cobblemonriderscall.config.RidersCallConfig
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_2338
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3486
import net.minecraft.class_3532
import net.minecraft.class_3726
import net.minecraft.class_4048
import net.minecraft.class_4076

/**
 * Stateless: every call works only from its arguments and the constants below.
 */
object SafeSpawnLocator {
    /**
     * Box edges are shrunk by this before flooring, so a box ending exactly on a block boundary
     * does not count the next block; a max x of 5.0 floors as 4.9999 to block 4.
     */
    private const val EPSILON = 1.0E-4
    private const val COLLISION_PADDING = 2.0
    /**
     * Margin in blocks around a box whose chunks must all be loaded.
     */
    private const val SEND_OUT_SEARCH_MARGIN = 5.0
    /**
     * A hitbox wider or taller than this makes dimensionsFor return null, so find returns null and
     * isStillSafe returns false.
     */
    private const val MAX_DIMENSION = 64.0f
    /**
     * A box covering more blocks than this gets no fluid profile and is treated as unsafe.
     */
    private const val MAX_FLUID_SCAN_BLOCKS = 4096L
    /**
     * Degrees tried in order: straight along the left-back direction first, then alternating sides
     * in widening steps.
     */
    private val angleOffsets = doubleArrayOf(0.0, -15.0, 15.0, -30.0, 30.0, -45.0, 45.0)

    /**
     * Returns the first candidate that passes isSafeBeforeSendOut, or null if the hitbox or origin
     * is invalid or nothing passes.
     */
    fun find(
        player: class_3222,
        pokemon: Pokemon,
        style: RidingStyle,
        config: RidersCallConfig,
        previousMount: PokemonEntity? = null
    ): class_243? {
        val dimensions = dimensionsFor(pokemon) ?: return null
        val origin = searchOrigin(player, style, previousMount) ?: return null
        val direction = leftBackDirection(player)
        // A non-finite configured distance falls back to the default, and a finite one is clamped
        // into the allowed range.
        val distance = config.spawnDistance
            .takeIf { it.isFinite() }
            ?.coerceIn(RidersCallConfig.MIN_SPAWN_DISTANCE, RidersCallConfig.MAX_SPAWN_DISTANCE)
            ?: RidersCallConfig.DEFAULT.spawnDistance
        // The radius sets both the vertical offsets and the steps added to the radial distance.
        val radius = config.spawnSearchRadius.coerceIn(RidersCallConfig.MIN_SPAWN_SEARCH_RADIUS, RidersCallConfig.MAX_SPAWN_SEARCH_RADIUS)
        val verticalOffsets = orderedOffsets(radius)
        // Keep the new mount clear of the origin's footprint plus its own half-width.
        val effectiveDistance = maxOf(
            distance,
            origin.clearanceRadius + dimensions.comp_2185() / 2.0 + COLLISION_PADDING
        )
        if (!effectiveDistance.isFinite()) return null
        // With radius 2 and effective distance 3.3 the order is 3.3, 2.3, 4.3, 1.3, 5.3, with each
        // raised to at least the minimum and duplicates dropped. Distances near the effective one
        // are therefore tried first.
        val radialDistances = verticalOffsets.map { maxOf(RidersCallConfig.MIN_SPAWN_DISTANCE, effectiveDistance + it) }.distinct()
        for (angle in angleOffsets) {
            val rotated = rotateY(direction, angle)
            for (targetDistance in radialDistances) {
                val x = origin.x + rotated.field_1352 * targetDistance
                val z = origin.z + rotated.field_1350 * targetDistance
                if (!x.isFinite() || !z.isFinite()) continue
                // LAND heights are surface tops found in the target column, and LIQUID heights are
                // origin-relative levels plus water surfaces. AIR offsets a y taken from the
                // player's box by half the mount's height, then applies each vertical offset to
                // that.
                val candidateYs = when (style) {
                    RidingStyle.LAND -> landSurfaceCandidates(player.method_51469(), x, z, origin.y, verticalOffsets)
                    RidingStyle.LIQUID -> liquidCandidates(player.method_51469(), x, z, origin.y, verticalOffsets)
                    RidingStyle.AIR -> {
                        val centeredY = player.method_5829().method_1005().field_1351 - dimensions.comp_2186() / 2.0
                        verticalOffsets.map { centeredY + it }
                    }
                }
                for (y in candidateYs) {
                    val candidate = class_243(x, y, z)
                    if (isSafeBeforeSendOut(player.method_51469(), dimensions, pokemon, style, candidate)) return candidate
                }
            }
        }
        return null
    }

    /**
     * Without a previous mount, or for AIR, the origin is the player's position and its clearance
     * is the player's half-width. Null means some value is not finite.
     */
    private fun searchOrigin(player: class_3222, style: RidingStyle, previousMount: PokemonEntity?): SearchOrigin? {
        if (style != RidingStyle.AIR && previousMount != null) {
            val box = previousMount.method_5829()
            if (!isFinite(box)) return null
            // With a previous mount, the origin is the horizontal centre of the old mount's box at
            // that box's bottom y.
            val x = (box.field_1323 + box.field_1320) * 0.5
            val z = (box.field_1321 + box.field_1324) * 0.5
            val seatOffsetX = player.method_23317() - x
            val seatOffsetZ = player.method_23321() - z
            val seatRadiusSquared = seatOffsetX * seatOffsetX + seatOffsetZ * seatOffsetZ
            if (!seatRadiusSquared.isFinite() || seatRadiusSquared < 0.0) return null
            // Clearance must cover both the old mount and the seated player. Example: mount width
            // 3 gives 1.5, and a player 0.5 off-centre with width 0.6 gives 0.8, so the clearance
            // is 1.5.
            val clearanceRadius = maxOf(
                previousMount.method_17681() / 2.0,
                sqrt(seatRadiusSquared) + player.method_17681() / 2.0
            )
            return SearchOrigin(x, box.field_1322, z, clearanceRadius).takeIf { it.isFinite() }
        }
        val clearanceRadius = player.method_17681() / 2.0
        return SearchOrigin(player.method_23317(), player.method_23318(), player.method_23321(), clearanceRadius)
            .takeIf { it.isFinite() }
    }

    /**
     * Checks an entity that has already been spawned. Its world must be a class_3218, and its box
     * must be finite and inside the loaded area. Two world queries on the entity then have to
     * pass, the first returning true and the second returning an empty result. Fluids are matched
     * using the entity's own swim flags.
     */
    fun isSafeAfterSendOut(entity: PokemonEntity, style: RidingStyle): Boolean {
        val world = entity.method_37908() as? class_3218 ?: return false
        val box = entity.method_5829()
        if (!isFinite(box) || !isWithinServerLoadedChunks(world, box)) return false
        if (!world.method_52569(entity, box)) return false
        if (world.method_20743(entity, box).isNotEmpty()) return false
        return matchesMedium(world, box, style, entity, entity.canSwimInWater(), entity.canWalkOnWater())
    }

    /**
     * The dimensions are recomputed from the current scale, so a position that passed earlier can
     * fail once the Pokémon's scale changes.
     */
    fun isStillSafe(level: class_3218, pokemon: Pokemon, style: RidingStyle, position: class_243): Boolean {
        val dimensions = dimensionsFor(pokemon) ?: return false
        return isSafeBeforeSendOut(level, dimensions, pokemon, style, position)
    }

    private fun dimensionsFor(pokemon: Pokemon): class_4048? {
        // The scale is the form's base scale times the effective scale; if it is zero, negative or
        // not finite, there is no hitbox.
        val scale = pokemon.form.baseScale * pokemon.effectiveScale
        if (!scale.isFinite() || scale <= 0.0f) return null
        val raw = pokemon.form.hitbox.method_18383(scale)
        if (!raw.comp_2185().isFinite() || !raw.comp_2186().isFinite() || raw.comp_2185() <= 0.0f || raw.comp_2186() <= 0.0f ||
            raw.comp_2185() > MAX_DIMENSION || raw.comp_2186() > MAX_DIMENSION
        ) return null
        return raw
    }

    /**
     * No entity exists yet, so the box is built from the dimensions at the position, and the swim
     * flags come from the form's behaviour.
     */
    private fun isSafeBeforeSendOut(
        world: class_3218,
        dimensions: class_4048,
        pokemon: Pokemon,
        style: RidingStyle,
        position: class_243
    ): Boolean {
        if (!isFinite(position)) return false
        val box = dimensions.method_30757(position)
        if (!isFinite(box)) return false
        if (!isWithinServerLoadedChunks(world, box)) return false
        if (!world.method_18026(box)) return false
        return matchesMedium(
            world,
            box,
            style,
            entity = null,
            canSwimInWater = pokemon.form.behaviour.moving.swim.canSwimInWater,
            canWalkOnWater = pokemon.form.behaviour.moving.swim.canWalkOnWater
        )
    }

    // Requires the box inside build height and world border, and every chunk within the margin around it loaded.
    private fun isWithinServerLoadedChunks(world: class_3218, box: class_238): Boolean {
        if (box.field_1322 >= world.method_31607() && box.field_1325 <= world.method_31600()) {
            if (!world.method_8621().method_11966(box)) return false
            val minChunkX = class_4076.method_18675(class_3532.method_15357(box.field_1323 - SEND_OUT_SEARCH_MARGIN))
            // The max edge loses EPSILON so that a padded edge falling exactly on a chunk boundary
            // does not require the next chunk.
            val maxChunkX = class_4076.method_18675(class_3532.method_15357(box.field_1320 + SEND_OUT_SEARCH_MARGIN - EPSILON))
            val minChunkZ = class_4076.method_18675(class_3532.method_15357(box.field_1321 - SEND_OUT_SEARCH_MARGIN))
            val maxChunkZ = class_4076.method_18675(class_3532.method_15357(box.field_1324 + SEND_OUT_SEARCH_MARGIN - EPSILON))
            for (x in minChunkX..maxChunkX) for (z in minChunkZ..maxChunkZ) if (!world.method_8393(x, z)) return false
            return true
        }
        return false
    }

    /**
     * Returns false when either fluid profile is missing. LAND needs a dry box with support under
     * it, and AIR needs a dry box with nothing under it. LIQUID rejects any fluid other than water
     * in or under the box, then accepts a swimmer with water in the box, or a water walker with a
     * dry box and water just below it.
     */
    private fun matchesMedium(
        world: class_3218,
        box: class_238,
        style: RidingStyle,
        entity: PokemonEntity?,
        canSwimInWater: Boolean,
        canWalkOnWater: Boolean
    ): Boolean {
        val boxFluids = fluidProfile(world, box) ?: return false
        val lowerFluids = fluidProfile(world, lowerProbe(box)) ?: return false
        return when (style) {
            RidingStyle.LAND -> !boxFluids.hasAny && hasSupport(world, box, entity)
            RidingStyle.LIQUID -> {
                if (boxFluids.hasNonWater || lowerFluids.hasNonWater) return false
                (canSwimInWater && boxFluids.hasWater) ||
                    (canWalkOnWater && !boxFluids.hasWater && lowerFluids.hasWater)
            }
            RidingStyle.AIR -> {
                !boxFluids.hasAny && !hasSupport(world, box, entity)
            }
        }
    }

    private fun hasSupport(world: class_3218, box: class_238, entity: PokemonEntity?): Boolean {
        // Example: a box 0.2 wide gets an inset of 0.04, while widths of 0.25 or more get 0.05.
        // Trimming the sides keeps contact with neighbouring walls from counting as ground.
        val inset = min(0.05, max(0.0, (box.field_1320 - box.field_1323) * 0.2))
        // The slab reaches 0.08 below the box bottom and 0.01 into it; support exists if the world
        // query yields at least one element for it.
        val support = class_238(
            box.field_1323 + inset,
            box.field_1322 - 0.08,
            box.field_1321 + inset,
            box.field_1320 - inset,
            box.field_1322 + 0.01,
            box.field_1324 - inset
        )
        return world.method_20812(entity, support).iterator().hasNext()
    }

    /**
     * The slab spans 0.12 below the box bottom to 0.02 above it. It finds water under a water
     * walker and fluids other than water beneath any LIQUID candidate.
     */
    private fun lowerProbe(box: class_238): class_238 =
        class_238(
            box.field_1323 + EPSILON,
            box.field_1322 - 0.12,
            box.field_1321 + EPSILON,
            box.field_1320 - EPSILON,
            box.field_1322 + 0.02,
            box.field_1324 - EPSILON
        )

    private data class FluidProfile(val hasWater: Boolean, val hasNonWater: Boolean) {
        val hasAny: Boolean get() = hasWater || hasNonWater
        companion object {
            val NONE = FluidProfile(false, false)
        }
    }

    /**
     * y is the bottom of the reference box, and clearanceRadius is the horizontal radius the new
     * mount must stay outside.
     */
    private data class SearchOrigin(val x: Double, val y: Double, val z: Double, val clearanceRadius: Double) {
        fun isFinite(): Boolean =
            x.isFinite() && y.isFinite() && z.isFinite() && clearanceRadius.isFinite() && clearanceRadius >= 0.0
    }

    private fun fluidProfile(world: class_3218, box: class_238): FluidProfile? {
        if (!isFinite(box)) return null
        // Example: a box from 0 to 2 in x and z and 0 to 3 in y covers blocks 0..1, 0..2 and 0..1,
        // which is 12 blocks to scan.
        val minX = class_3532.method_15357(box.field_1323 + EPSILON)
        val minY = class_3532.method_15357(box.field_1322 + EPSILON)
        val minZ = class_3532.method_15357(box.field_1321 + EPSILON)
        val maxX = class_3532.method_15357(box.field_1320 - EPSILON)
        val maxY = class_3532.method_15357(box.field_1325 - EPSILON)
        val maxZ = class_3532.method_15357(box.field_1324 - EPSILON)
        // A box thinner than twice EPSILON floors to an empty range and counts as having no fluid.
        if (maxX < minX || maxY < minY || maxZ < minZ) return FluidProfile.NONE
        val count = (maxX - minX + 1L) * (maxY - minY + 1L) * (maxZ - minZ + 1L)
        if (count > MAX_FLUID_SCAN_BLOCKS) return null
        var hasWater = false
        var hasNonWater = false
        for (pos in class_2338.method_10094(minX, minY, minZ, maxX, maxY, maxZ)) {
            val state = world.method_8316(pos)
            if (!state.method_15769()) {
                // Any fluid not matched as water sets hasNonWater.
                if (state.method_15767(class_3486.field_15517)) hasWater = true else hasNonWater = true
            }
        }
        return FluidProfile(hasWater, hasNonWater)
    }

    /**
     * For each vertical offset, the block's collision shape is read at the target column. The top
     * of each shape part covering the point within EPSILON becomes a height. Heights are sorted so
     * the ones nearest the origin come first.
     */
    private fun landSurfaceCandidates(
        world: class_3218,
        x: Double,
        z: Double,
        originY: Double,
        offsets: IntArray
    ): List<Double> {
        val blockX = class_3532.method_15357(x)
        val blockZ = class_3532.method_15357(z)
        val offsetX = x - floor(x)
        val offsetZ = z - floor(z)
        // An origin standing exactly on a surface at y 64.0 gives base block 63, so offset 0 finds
        // the surface at 64.0.
        val baseY = class_3532.method_15357(originY - EPSILON)
        val values = mutableListOf<Double>()
        for (offset in offsets) {
            val pos = class_2338(blockX, baseY + offset, blockZ)
            // Columns in unloaded chunks are skipped rather than read.
            if (!hasServerLoadedChunk(world, pos)) continue
            val shape = world.method_8320(pos).method_26194(world, pos, class_3726.method_16194())
            if (shape.method_1110()) continue
            for (part in shape.method_1090()) {
                if (offsetX + EPSILON < part.field_1323 || offsetX - EPSILON > part.field_1320) continue
                if (offsetZ + EPSILON < part.field_1321 || offsetZ - EPSILON > part.field_1324) continue
                values.add(pos.method_10264() + part.field_1325)
            }
        }
        return distinctY(values).sortedBy { abs(it - originY) }
    }

    private fun liquidCandidates(
        world: class_3218,
        x: Double,
        z: Double,
        originY: Double,
        offsets: IntArray
    ): List<Double> {
        // The origin-relative levels come first, and results are not re-sorted, so they are tried
        // before water surfaces.
        val values = offsets.mapTo(mutableListOf()) { offset -> originY + offset }
        val blockX = class_3532.method_15357(x)
        val blockZ = class_3532.method_15357(z)
        val baseY = class_3532.method_15357(originY)
        for (offset in offsets) {
            val pos = class_2338(blockX, baseY + offset, blockZ)
            if (!hasServerLoadedChunk(world, pos)) continue
            val state = world.method_8316(pos)
            // Water cells add their block y plus the fluid's height at that cell.
            if (state.method_15767(class_3486.field_15517)) values.add(pos.method_10264() + state.method_15763(world, pos).toDouble())
        }
        return distinctY(values)
    }

    // Drops non-finite values and values equal to within a thousandth, keeping the first occurrence.
    private fun distinctY(values: Iterable<Double>): List<Double> =
        values.filter { it.isFinite() }.distinctBy { (it * 1000.0).roundToInt() }

    // 0 first, then -1, 1, -2, 2, ... up to the radius.
    private fun orderedOffsets(radius: Int): IntArray {
        // Index 0 keeps the array default of 0; radius 2 yields [0, -1, 1, -2, 2], and radius 0
        // yields [0].
        val result = IntArray(radius * 2 + 1)
        for (distance in 1..radius) {
            result[(distance - 1) * 2 + 1] = -distance
            result[(distance - 1) * 2 + 2] = distance
        }
        return result
    }

    /**
     * Single-position form of the chunk test in isWithinServerLoadedChunks.
     */
    private fun hasServerLoadedChunk(world: class_3218, pos: class_2338): Boolean =
        world.method_8393(
            class_4076.method_18675(pos.method_10263()),
            class_4076.method_18675(pos.method_10260())
        )

    private fun leftBackDirection(player: class_3222): class_243 {
        // Uses the first finite value of two yaw readings, or 0 if both are non-finite.
        val yaw = if (player.field_6283.isFinite()) player.field_6283.toDouble() else if (player.method_36454().isFinite()) player.method_36454().toDouble() else 0.0
        val radians = Math.toRadians(yaw)
        val forward = class_243(-sin(radians), 0.0, cos(radians))
        val back = forward.method_1021(-1.0)
        val left = class_243(forward.field_1350, 0.0, -forward.field_1352).method_1021(0.65)
        // At yaw 0, back is (0, 0, -1) and left is (0.65, 0, 0); normalised, this gives about
        // (0.545, 0, -0.838), roughly 33 degrees off straight back.
        return back.method_1019(left).method_1029()
    }

    /**
     * Rotates about the vertical axis and sets y to 0; (0, 0, 1) turned by 90 degrees gives (1, 0,
     * 0).
     */
    private fun rotateY(vector: class_243, degrees: Double): class_243 {
        val radians = Math.toRadians(degrees)
        val cosine = cos(radians)
        val sine = sin(radians)
        return class_243(
            vector.field_1352 * cosine + vector.field_1350 * sine,
            0.0,
            vector.field_1350 * cosine - vector.field_1352 * sine
        )
    }

    /**
     * Rejects NaN or infinite coordinates before any world query uses them.
     */
    private fun isFinite(position: class_243): Boolean =
        position.field_1352.isFinite() && position.field_1351.isFinite() && position.field_1350.isFinite()

    private fun isFinite(box: class_238): Boolean = box.field_1323.isFinite() &&
        box.field_1322.isFinite() && box.field_1321.isFinite() &&
        box.field_1320.isFinite() && box.field_1325.isFinite() && box.field_1324.isFinite()
}
