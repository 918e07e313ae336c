// Stand-in for Minecraft's World (intermediary class_1937): block and fluid states, entities, players, time.
package net.minecraft

import kotlin.math.floor

abstract class class_1937(private val registryKey: class_5321<class_1937> = field_25179) : class_1922 {
    private val blocks = HashMap<class_2338, class_2680>()
    private val entityList = ArrayList<class_1297>()
    private val border = class_2784()
    private var time = 0L

    /** Build height: lowest block Y and the Y just above the highest block. */
    var bottomY: Int = -64
    var topY: Int = 320

    /** Which chunks count as loaded (all by default). */
    var chunkLoaded: (Int, Int) -> Boolean = { _, _ -> true }

    fun method_27983(): class_5321<class_1937> = registryKey
    fun method_8510(): Long = time
    fun method_31607(): Int = bottomY
    fun method_31600(): Int = topY
    fun method_8621(): class_2784 = border
    fun method_8393(chunkX: Int, chunkZ: Int): Boolean = chunkLoaded(chunkX, chunkZ)

    // Blocks and fluids.
    override fun method_8320(pos: class_2338): class_2680 = blocks[pos] ?: class_2680.AIR
    fun method_8316(pos: class_2338): class_3610 = method_8320(pos).method_26227()

    /** Host: sets a block state (air clears it). */
    fun setBlock(pos: class_2338, state: class_2680) {
        if (state === class_2680.AIR) blocks.remove(pos) else blocks[pos] = state
    }

    /** Host: sets every block in the inclusive cuboid. */
    fun setBlocks(minX: Int, minY: Int, minZ: Int, maxX: Int, maxY: Int, maxZ: Int, state: class_2680) {
        for (pos in class_2338.method_10094(minX, minY, minZ, maxX, maxY, maxZ)) setBlock(pos, state)
    }

    /** Host: fills the block with a fluid at the given height (a passable block). */
    @JvmOverloads
    fun setFluid(pos: class_2338, fluid: class_3611, height: Float = class_3610.SOURCE_HEIGHT) =
        setBlock(pos, class_2680.ofFluid(fluid, height))

    /** World-space boxes of the solid blocks overlapping the box. */
    internal fun blockBoxes(box: class_238): List<class_238> {
        val result = ArrayList<class_238>()
        for (pos in class_2338.method_10094(
            floor(box.field_1323).toInt() - 1, floor(box.field_1322).toInt() - 1, floor(box.field_1321).toInt() - 1,
            floor(box.field_1320).toInt() + 1, floor(box.field_1325).toInt() + 1, floor(box.field_1324).toInt() + 1,
        )) {
            val state = blocks[pos] ?: continue
            val shape = state.method_26194(this, pos, class_3726.method_16194())
            for (part in shape.method_1090()) {
                val placed = part.method_989(pos.method_10263().toDouble(), pos.method_10264().toDouble(), pos.method_10260().toDouble())
                if (placed.method_994(box)) result.add(placed)
            }
        }
        return result
    }

    /** Collision shapes (world coordinates) of the blocks overlapping the box. */
    fun method_20812(entity: class_1297?, box: class_238): Iterable<class_265> = blockBoxes(box).map { class_265(listOf(it)) }

    /** Shapes of the collidable entities overlapping the box, other than the entity and those riding with it. */
    fun method_20743(entity: class_1297?, box: class_238): List<class_265> = entityList
        .filter { other ->
            other !== entity && other.collidable && !other.method_31481() && other.method_5829().method_994(box) &&
                (entity == null || other.method_5668() !== entity.method_5668())
        }
        .map { class_265(listOf(it.method_5829())) }

    /** No block collision in the box. */
    fun method_52569(entity: class_1297?, box: class_238): Boolean = blockBoxes(box).isEmpty()

    /** No block or entity collision in the box, and inside the world border. */
    fun method_18026(box: class_238): Boolean =
        method_52569(null, box) && method_20743(null, box).isEmpty() && border.method_11966(box)

    // Entities.
    /** Host: puts the entity in this level (it is assigned to it). */
    open fun addEntity(entity: class_1297) {
        if (entity.method_37908() !== this) {
            entity.method_37908().removeEntity(entity)
            entity.assignLevel(this)
        }
        if (entityList.none { it === entity }) entityList.add(entity)
    }

    /** Host: takes the entity out of this level's lists (removal does this). */
    open fun removeEntity(entity: class_1297) {
        entityList.removeIf { it === entity }
    }

    /** Every entity in the level, in the order added. */
    fun allEntities(): List<class_1297> = entityList.toList()

    fun method_8469(id: Int): class_1297? = entityList.firstOrNull { it.method_5628() == id }

    open fun method_18456(): List<class_1657> = entityList.filterIsInstance<class_1657>()

    /**
     * Does nothing here, while in Minecraft the level plays or sends the sound to nearby players.
     */
    fun method_43128(
        except: class_1657?, x: Double, y: Double, z: Double,
        sound: class_3414, category: class_3419, volume: Float, pitch: Float,
    ) {}

    // Time.
    /**
     * Host: one game tick. Time advances; every entity not riding saves its previous position and
     * rotation and ticks, then its passengers are placed on it and tick, and so on down.
     */
    open fun tick() {
        time++
        for (entity in entityList.toList()) {
            if (entity.method_5854() == null && !entity.method_31481()) tickWithPassengers(entity)
        }
    }

    private fun tickWithPassengers(entity: class_1297, vehicle: class_1297? = null) {
        entity.savePrevious()
        vehicle?.method_5865(entity)
        entity.method_5773()
        for (passenger in entity.method_5685()) {
            if (!passenger.method_31481() && passenger.method_5854() === entity) tickWithPassengers(passenger, entity)
        }
    }

    companion object {
        /** The overworld's key (`minecraft:overworld`). */
        @JvmField
        val field_25179: class_5321<class_1937> = class_5321.ofWorld(class_2960("minecraft", "overworld"))
    }
}
