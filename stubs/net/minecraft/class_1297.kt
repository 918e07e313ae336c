// Stand-in for Minecraft's Entity (intermediary class_1297), with the LivingEntity members the mod calls: id, UUID, position, rotation, velocity, box, riding, removal, fluids.
package net.minecraft

import com.cobblemon.mod.common.OrientationController
import com.cobblemon.mod.common.OrientationControllable
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

open class class_1297(world: class_1937) : OrientationControllable {
    private var level: class_1937 = world
    private var entityId: Int = NEXT_ID.incrementAndGet()
    private var entityUuid: UUID = UUID.randomUUID()

    // Position, and the previous tick's position.
    private var posX = 0.0
    private var posY = 0.0
    private var posZ = 0.0
    @JvmField var field_6014 = 0.0
    @JvmField var field_6036 = 0.0
    @JvmField var field_5969 = 0.0

    // Rotation.
    private var yaw = 0.0f
    private var pitch = 0.0f
    @JvmField var field_5982 = 0.0f
    @JvmField var field_6004 = 0.0f
    @JvmField var field_6283 = 0.0f
    @JvmField var field_6220 = 0.0f
    @JvmField var field_6241 = 0.0f
    @JvmField var field_6259 = 0.0f

    // Living movement input.
    @JvmField var field_6212 = 0.0f
    @JvmField var field_6250 = 0.0f
    @JvmField var field_6282 = false

    private var velocity: class_243 = class_243.field_1353
    private var onGround = false
    private var noGravity = false
    @JvmField var field_5960 = false
    @JvmField var field_6017 = 0.0f
    private var sprinting = false
    private var sneaking = false

    /** Size; the bounding box is these dimensions at the position. */
    var dimensions: class_4048 = class_4048(0.6f, 1.8f)

    /** Health of a living entity; alive needs it above 0. */
    var health: Float = 20.0f

    /** Whether other entities collide with this one (boats do, living entities do not). */
    var collidable: Boolean = false

    private var vehicle: class_1297? = null
    private val passengers = ArrayList<class_1297>()

    /** Why the entity was removed, or null while it is in play. */
    var removalReason: class_5529? = null
        private set

    private val dataTracker = class_2945()
    private val brain = class_4095<class_1297>()

    /** Cobblemon's free 3D orientation of this entity. */
    override val orientationController: OrientationController = OrientationController(this)

    private var interpolationSteps = 0
    private var interpolationTarget: DoubleArray? = null

    enum class class_5529 {
        /** DISCARDED. */
        field_26999,
    }

    // Identity and level.
    fun method_5628(): Int = entityId
    fun method_5838(id: Int) { entityId = id }
    fun method_5667(): UUID = entityUuid
    fun method_5826(uuid: UUID) { entityUuid = uuid }
    fun method_37908(): class_1937 = level

    /** Host: moves the entity to another level object (done by `class_1937.addEntity`). */
    internal fun assignLevel(world: class_1937) { level = world }

    open fun method_5477(): class_2561 = class_2561.method_43470(javaClass.simpleName)

    // Position.
    fun method_23317(): Double = posX
    fun method_23318(): Double = posY
    fun method_23321(): Double = posZ
    fun method_19538(): class_243 = class_243(posX, posY, posZ)

    /** Sets the position (setPosition); the box follows. */
    open fun method_5814(x: Double, y: Double, z: Double) {
        posX = x
        posY = y
        posZ = z
    }

    fun method_33574(pos: class_243) = method_5814(pos.field_1352, pos.field_1351, pos.field_1350)

    fun method_5829(): class_238 = dimensions.method_18377(posX, posY, posZ)
    fun method_17681(): Float = dimensions.comp_2185()
    fun method_17682(): Float = dimensions.comp_2186()

    /** Eye position between the previous and current position. */
    fun method_5836(tickDelta: Float): class_243 {
        val d = tickDelta.toDouble()
        return class_243(
            field_6014 + (posX - field_6014) * d,
            field_6036 + (posY - field_6036) * d + dimensions.comp_2188(),
            field_5969 + (posZ - field_5969) * d,
        )
    }

    // Rotation.
    fun method_36454(): Float = yaw
    fun method_36455(): Float = pitch
    fun method_36456(yaw: Float) { if (yaw.isFinite()) this.yaw = yaw }
    fun method_36457(pitch: Float) { if (pitch.isFinite()) this.pitch = pitch }

    // Velocity and flags.
    fun method_18798(): class_243 = velocity
    fun method_18799(velocity: class_243) { this.velocity = velocity }

    /** Movement this tick: a rider moves with its vehicle, anything else by its velocity. */
    open fun method_60478(): class_243 = vehicle?.method_60478() ?: velocity

    fun method_24828(): Boolean = onGround
    fun method_24830(onGround: Boolean) { this.onGround = onGround }
    fun method_5740(): Boolean = noGravity
    fun method_5875(noGravity: Boolean) { this.noGravity = noGravity }
    fun method_5624(): Boolean = sprinting
    fun method_5728(sprinting: Boolean) { this.sprinting = sprinting }
    fun method_5715(): Boolean = sneaking
    fun method_5660(sneaking: Boolean) { this.sneaking = sneaking }

    fun method_5841(): class_2945 = dataTracker
    fun method_18868(): class_4095<*> = brain

    // Riding.
    fun method_5854(): class_1297? = vehicle
    fun method_5685(): List<class_1297> = passengers.toList()
    fun method_5668(): class_1297 {
        var root = this
        while (true) root = root.vehicle ?: return root
    }

    /** Whether this counts as a living entity for controlling a vehicle. */
    open val isLivingEntity: Boolean get() = true

    /** The first passenger, when it is a living entity. */
    open fun method_5642(): class_1297? = passengers.firstOrNull()?.takeIf { it.isLivingEntity }

    /** The vehicle, when this entity controls it. */
    fun method_49694(): class_1297? = vehicle?.takeIf { it.method_5642() === this }

    fun method_5804(vehicle: class_1297): Boolean = method_5873(vehicle, false)

    /** Starts riding; `force` skips the sneaking and room checks. */
    open fun method_5873(vehicle: class_1297, force: Boolean): Boolean {
        if (vehicle === this.vehicle || vehicle === this) return false
        if (method_31481() || vehicle.method_31481() || vehicle.level !== level) return false
        // No loops: the new vehicle must not be carried by this entity.
        var current: class_1297? = vehicle
        while (current != null) {
            if (current === this) return false
            current = current.vehicle
        }
        if (!force && (sneaking || !vehicle.canAddPassenger(this))) return false
        if (this.vehicle != null) method_5848()
        this.vehicle = vehicle
        vehicle.addPassenger(this)
        return true
    }

    /** Stops riding; both sides forget each other. */
    open fun method_5848() {
        val old = vehicle ?: return
        vehicle = null
        old.removePassenger(this)
    }

    /** Room for another passenger. */
    protected open fun canAddPassenger(passenger: class_1297): Boolean = passengers.isEmpty()

    /** Adds a passenger whose vehicle is already this entity; a player goes first unless a player is already first. */
    protected open fun addPassenger(passenger: class_1297) {
        check(passenger.vehicle === this) { "Use startRiding to add a passenger" }
        // The player is moved to the front on either side here, while Minecraft does this only on
        // the server.
        if (passenger is class_1657 && passengers.firstOrNull() !is class_1657) passengers.add(0, passenger) else passengers.add(passenger)
    }

    protected open fun removePassenger(passenger: class_1297) {
        passengers.remove(passenger)
    }

    /** Places a passenger on top of this vehicle (updatePassengerPosition). */
    open fun method_5865(passenger: class_1297) {
        passenger.method_5814(posX, posY + method_17682(), posZ)
    }

    // Removal.
    fun method_31481(): Boolean = removalReason != null
    open fun method_5805(): Boolean = !method_31481() && health > 0.0f

    fun method_31472() = method_5650(class_5529.field_26999)

    /** Removes the entity: passengers get off, it leaves its vehicle and its level. */
    open fun method_5650(reason: class_5529) {
        if (removalReason != null) return
        removalReason = reason
        for (passenger in passengers.toList()) passenger.method_5848()
        method_5848()
        level.removeEntity(this)
    }

    // Fluids.
    private fun touchesFluid(tag: class_6862<class_3611>): Boolean {
        val box = method_5829().method_1002(0.001, 0.001, 0.001)
        for (pos in class_2338.method_10094(
            floor(box.field_1323).toInt(), floor(box.field_1322).toInt(), floor(box.field_1321).toInt(),
            floor(box.field_1320).toInt(), floor(box.field_1325).toInt(), floor(box.field_1324).toInt(),
        )) {
            val fluid = level.method_8316(pos)
            if (!fluid.method_15767(tag)) continue
            if (pos.method_10264() + fluid.method_15763(level, pos) > box.field_1322) return true
        }
        return false
    }

    fun method_5771(): Boolean = touchesFluid(class_3486.field_15518)
    fun method_5799(): Boolean = touchesFluid(class_3486.field_15517)

    /** True when the eyes are inside a fluid of the tag. */
    fun method_5777(tag: class_6862<class_3611>): Boolean {
        val eyeY = posY + dimensions.comp_2188()
        val pos = class_2338.method_49637(posX, eyeY, posZ)
        val fluid = level.method_8316(pos)
        return fluid.method_15767(tag) && eyeY < pos.method_10264() + fluid.method_15763(level, pos)
    }

    fun method_5869(): Boolean = method_5777(class_3486.field_15517)

    // Movement.
    /** Moves by the vector; unless noClip, it stops at solid blocks and lands on them. */
    open fun method_5784(type: class_1313, movement: class_243) {
        if (field_5960) {
            method_5814(posX + movement.field_1352, posY + movement.field_1351, posZ + movement.field_1350)
            return
        }
        var box = method_5829()
        val obstacles = level.blockBoxes(box.method_18804(movement))
        var dy = movement.field_1351
        // The axes are always resolved Y, X, Z. Minecraft resolves Z before X when the Z movement
        // is larger and steps entities up low ledges, which this stub never does.
        for (o in obstacles) dy = clip(o, box, dy, Axis.Y)
        box = box.method_989(0.0, dy, 0.0)
        var dx = movement.field_1352
        for (o in obstacles) dx = clip(o, box, dx, Axis.X)
        box = box.method_989(dx, 0.0, 0.0)
        var dz = movement.field_1350
        for (o in obstacles) dz = clip(o, box, dz, Axis.Z)
        method_5814(posX + dx, posY + dy, posZ + dz)
        val blockedDown = movement.field_1351 < 0.0 && dy != movement.field_1351
        // Landing on a block sets on-ground; a level move keeps it while a solid block is just below.
        onGround = blockedDown || (movement.field_1351 == 0.0 && level.blockBoxes(method_5829().let {
            class_238(it.field_1323, it.field_1322 - 1.0E-3, it.field_1321, it.field_1320, it.field_1322, it.field_1324)
        }).isNotEmpty())
        if (blockedDown) field_6017 = 0.0f else if (dy < 0.0) field_6017 -= dy.toFloat()
        // Only vertical velocity is zeroed, while Minecraft also zeroes an X or Z component whose
        // movement was blocked.
        if (dy != movement.field_1351) velocity = class_243(velocity.field_1352, 0.0, velocity.field_1350)
    }

    private enum class Axis { X, Y, Z }

    /** How far `box` may go along the axis before hitting `o`. */
    private fun clip(o: class_238, box: class_238, wanted: Double, axis: Axis): Double {
        if (wanted == 0.0) return 0.0
        val (oMin, oMax, bMin, bMax) = when (axis) {
            Axis.X -> listOf(o.field_1323, o.field_1320, box.field_1323, box.field_1320)
            Axis.Y -> listOf(o.field_1322, o.field_1325, box.field_1322, box.field_1325)
            Axis.Z -> listOf(o.field_1321, o.field_1324, box.field_1321, box.field_1324)
        }
        val overlapsOthers = when (axis) {
            Axis.X -> o.field_1322 < box.field_1325 && o.field_1325 > box.field_1322 && o.field_1321 < box.field_1324 && o.field_1324 > box.field_1321
            Axis.Y -> o.field_1323 < box.field_1320 && o.field_1320 > box.field_1323 && o.field_1321 < box.field_1324 && o.field_1324 > box.field_1321
            Axis.Z -> o.field_1323 < box.field_1320 && o.field_1320 > box.field_1323 && o.field_1322 < box.field_1325 && o.field_1325 > box.field_1322
        }
        if (!overlapsOthers) return wanted
        return if (wanted > 0.0 && bMax <= oMin + EPSILON) min(wanted, oMin - bMax)
        else if (wanted < 0.0 && bMin >= oMax - EPSILON) max(wanted, oMax - bMin)
        else wanted
    }

    /** Client interpolation toward a tracked position: applied at once for one step, else spread over the ticks. */
    fun method_5759(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, steps: Int) {
        if (steps <= 1) {
            method_5814(x, y, z)
            method_36456(yaw)
            method_36457(pitch)
            interpolationSteps = 0
            interpolationTarget = null
        } else {
            interpolationSteps = steps
            interpolationTarget = doubleArrayOf(x, y, z, yaw.toDouble(), pitch.toDouble())
        }
    }

    // Ticking (driven by class_1937.tick).
    /** Copies the current position and rotation into the previous-tick fields. */
    fun savePrevious() {
        field_6014 = posX
        field_6036 = posY
        field_5969 = posZ
        field_5982 = yaw
        field_6004 = pitch
        field_6220 = field_6283
        field_6259 = field_6241
    }

    /** One tick of the entity's own behaviour (Entity.tick); here only pending interpolation. */
    open fun method_5773() {
        val target = interpolationTarget ?: return
        val steps = interpolationSteps
        method_5814(
            posX + (target[0] - posX) / steps,
            posY + (target[1] - posY) / steps,
            posZ + (target[2] - posZ) / steps,
        )
        method_36456(yaw + class_3532.method_15393((target[3] - yaw).toFloat()) / steps)
        method_36457(pitch + ((target[4] - pitch) / steps).toFloat())
        interpolationSteps--
        if (interpolationSteps <= 0) interpolationTarget = null
    }

    override fun toString(): String =
        "${javaClass.simpleName}[id=$entityId, uuid=$entityUuid, pos=(${posX}, ${posY}, ${posZ})${if (method_31481()) ", removed" else ""}]"

    companion object {
        private val NEXT_ID = AtomicInteger()
        private const val EPSILON = 1.0E-7
    }
}
