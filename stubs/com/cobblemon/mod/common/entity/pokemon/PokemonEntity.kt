// Stand-in for Cobblemon's PokemonEntity: a mob carrying a Pokemon, with seats, riding controller, flags and recall.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.Seat
import com.cobblemon.mod.common.api.riding.controller.RidingController
import com.cobblemon.mod.common.entity.PlatformType
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.ai.PokemonMoveControl
import com.cobblemon.mod.common.entity.pokemon.ai.PokemonNavigation
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.class_1297
import net.minecraft.class_1937
import net.minecraft.class_2561
import net.minecraft.class_2940
import net.minecraft.class_3222

/** Its size is the form's hitbox scaled by the form's base scale and the Pokemon's scale. */
open class PokemonEntity(world: class_1937, val pokemon: Pokemon) : class_1297(world) {
    /** One seat per seat of the Pokemon's riding data; none when it is not rideable. */
    val seats: List<Seat> = pokemon.riding.seats.map { Seat(it) }

    /** Passengers take the seats in order: the first passenger the first seat, and so on. */
    val occupiedSeats: Map<Seat, class_1297> get() = seats.zip(method_5685()).toMap()

    /** Null when the Pokemon has no riding behaviours. */
    val ridingController: RidingController? =
        if (pokemon.riding.behaviours.isNullOrEmpty()) null else RidingController(this)

    var isEvolving = false
    var isBattling = false
    var isBusy = false
    var beamMode = 0
    var phasingTargetId = -1
    var platform = PlatformType.NONE
    var tethering: Any? = null
    var enablePoseTypeRecalculation = true
    /**
     * This stub gives an empty delegate on both sides, while Cobblemon picks a server or client
     * delegate by side.
     */
    var delegate: PokemonSideDelegate = object : PokemonSideDelegate {}

    override fun method_5477(): class_2561 = class_2561.method_43470(pokemon.species.name)

    @get:JvmName("navigationProperty")
    val navigation = PokemonNavigation()
    private val moveControl = PokemonMoveControl()
    private var aiDisabled = false
    private var ownerUuid: UUID? = pokemon.getOwnerUUID()
    private val behaviourFlags = EnumSet.noneOf(PokemonBehaviourFlag::class.java)
    private var recall: CompletableFuture<Pokemon>? = null
    private var recallTicks = 0

    init {
        dimensions = pokemon.form.hitbox.method_18383(pokemon.form.baseScale * pokemon.effectiveScale)
    }

    fun getSeatForPassenger(passenger: class_1297): Seat? = occupiedSeats.entries.firstOrNull { it.value === passenger }?.key

    fun getNavigation(): PokemonNavigation = navigation

    fun method_5962(): PokemonMoveControl = moveControl
    fun method_5987(): Boolean = aiDisabled
    fun method_5977(disabled: Boolean) { aiDisabled = disabled }
    fun method_6139(): UUID? = ownerUuid
    fun method_6174(uuid: UUID?) { ownerUuid = uuid }

    fun getBehaviourFlag(flag: PokemonBehaviourFlag): Boolean = flag in behaviourFlags
    fun setBehaviourFlag(flag: PokemonBehaviourFlag, on: Boolean) {
        if (on) behaviourFlags += flag else behaviourFlags -= flag
    }

    fun canWalk(): Boolean = pokemon.form.behaviour.moving.walk.canWalk
    fun canSwimInWater(): Boolean = pokemon.form.behaviour.moving.swim.canSwimInWater
    fun canWalkOnWater(): Boolean = pokemon.form.behaviour.moving.swim.canWalkOnWater
    fun canFly(): Boolean = pokemon.form.behaviour.moving.fly.canFly

    /**
     * Seats the player when a seat is free and it is not riding here yet. A ride with no riding
     * context yet starts one: liquid first in water, else land, then air, then liquid.
     */
    fun tryRidingPokemon(player: class_3222): Boolean {
        if (seats.none { it !in occupiedSeats } || player in method_5685()) return false
        if (!player.method_5804(this)) return false
        val controller = ridingController
        if (controller != null && controller.context == null) {
            val order = if (method_5799()) listOf(RidingStyle.LIQUID, RidingStyle.LAND, RidingStyle.AIR)
            else listOf(RidingStyle.LAND, RidingStyle.AIR, RidingStyle.LIQUID)
            order.firstNotNullOfOrNull { pokemon.riding.behaviours?.get(it) }?.let { controller.changeBehaviour(it.key) }
        }
        return true
    }

    /**
     * Starts the recall beam toward the owner (beam mode 3, no physics or gravity, passengers off);
     * RECALL_TICKS ticks later the Pokemon is recalled and the future completes with it.
     */
    fun recallWithAnimation(): CompletableFuture<Pokemon> {
        recall?.let { return it }
        val future = CompletableFuture<Pokemon>()
        if (method_31481()) return future.apply { complete(pokemon) }
        beamMode = 3
        phasingTargetId = pokemon.getOwnerEntity()?.method_5628() ?: -1
        field_5960 = true
        method_5875(true)
        navigation.method_6340()
        moveControl.stop()
        method_5685().forEach { it.method_5848() }
        recall = future
        recallTicks = RECALL_TICKS
        return future
    }

    override fun method_5773() {
        super.method_5773()
        val future = recall ?: return
        if (--recallTicks > 0) return
        recall = null
        if (pokemon.entity === this) pokemon.recall() else method_31472()
        future.complete(pokemon)
    }

    /** Removing the entity the Pokemon is sent out as makes the Pokemon inactive. */
    override fun method_5650(reason: class_1297.class_5529) {
        super.method_5650(reason)
        if (pokemon.entity === this) pokemon.state = InactivePokemonState()
    }

    override fun canAddPassenger(passenger: class_1297): Boolean = method_5685().size < seats.size

    /** A seated passenger sits at its seat's offset, turned with the entity's yaw (x left, y up, z forward). */
    override fun method_5865(passenger: class_1297) {
        val offset = getSeatForPassenger(passenger)?.properties?.offset ?: return super.method_5865(passenger)
        val yaw = Math.toRadians(method_36454().toDouble())
        passenger.method_5814(
            method_23317() + offset.field_1352 * cos(yaw) - offset.field_1350 * sin(yaw),
            method_23318() + offset.field_1351,
            method_23321() + offset.field_1352 * sin(yaw) + offset.field_1350 * cos(yaw),
        )
    }

    companion object {
        const val RECALL_TICKS = 10

        @JvmField
        val MOVING = class_2940("moving", false)

        @JvmField
        val POSE_TYPE = class_2940("pose_type", PoseType.STAND)

        @JvmField
        val SPAWN_DIRECTION = class_2940("spawn_direction", 0.0F)

        @JvmField
        val RIDE_STAMINA = class_2940("ride_stamina", 1.0F)
    }
}
