/*
 * Moves a ridden PokemonEntity's orientation, rider rotation and riding velocity between states,
 * for example when one mount hands the rider over to another. Yaw and full 3D poses go through
 * applyYaw, initializeOrientation, captureFree3dPose and applyFree3dPose, which are gated on the
 * entity's riding controller having an active context of the expected style. Velocity conversion
 * and seeding walk nested composite behaviours down to the active leaf through
 * withActiveBehaviour. A RidingVelocitySnapshot keeps the leaf state and the composite choices
 * that led to it, so restore can reselect that same leaf before writing its velocity back.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.OrientationControllable
import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourState
import com.cobblemon.mod.common.api.riding.behaviour.types.air.BirdBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.air.JetBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.composite.CompositeBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.composite.CompositeSettings
import com.cobblemon.mod.common.api.riding.behaviour.types.composite.CompositeState
import com.cobblemon.mod.common.api.riding.behaviour.types.liquid.DolphinBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.liquid.DolphinState
import com.cobblemon.mod.common.duck.RidePassenger
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.network.Free3dMountPoseSync
import net.minecraft.class_1657
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3532
import org.joml.Matrix3f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal object MountHandoffSupport {
    fun applyYaw(
        entity: PokemonEntity,
        rawYaw: Float,
        synchronizePrevious: Boolean = false
    ): Float {
        // A non-finite yaw (NaN or infinite) becomes 0 before it reaches class_3532.method_15393,
        // so one bad value cannot spread into the entity's rotation fields.
        val yaw = if (rawYaw.isFinite()) class_3532.method_15393(rawYaw) else 0f
        entity.method_36456(yaw)
        entity.field_6283 = yaw
        entity.field_6241 = yaw

        // Only when synchronizePrevious is set are field_5982, field_6220 and field_6259 also
        // given the yaw; otherwise they keep their values.
        if (synchronizePrevious) {
            entity.field_5982 = yaw
            entity.field_6220 = yaw
            entity.field_6259 = yaw
        }

        // The yaw is also written to the entity's PokemonEntity.SPAWN_DIRECTION entry, and the
        // value that was actually applied is returned so callers can reuse it.
        entity.method_5841().method_12778(PokemonEntity.SPAWN_DIRECTION, yaw)
        return yaw
    }

    fun initializeOrientation(
        entity: PokemonEntity,
        style: RidingStyle,
        rawYaw: Float,
        synchronizePrevious: Boolean = false
    ): Boolean {
        // Each guard returns false without touching the entity: there must be a controller, a
        // context, a style identical (===) to the requested one and an active behaviour.
        val controller = entity.ridingController ?: return false
        val context = controller.context ?: return false
        if (context.style !== style) return false
        val behaviour = controller.behaviour ?: return false
        if (!behaviour.isActive(context.settings, context.state, entity)) return false

        // The yaw is applied once before the orientation controller is reset and once again after
        // it, so the last writes are always the requested yaw with zero pitch.
        val yaw = applyYaw(entity, rawYaw, synchronizePrevious)
        entity.method_36457(0f)
        if (synchronizePrevious) entity.field_6004 = 0f

        val orientationController = (entity as OrientationControllable).orientationController
        orientationController.reset()
        // The orientation controller is only reactivated when the behaviour reports that it rolls;
        // an updateOrientation with the identity lambda then keeps the current matrix.
        if (behaviour.shouldRoll(context.settings, context.state, entity)) {
            orientationController.isActive = true
            orientationController.updateOrientation { it }
        }

        applyYaw(entity, yaw, synchronizePrevious)
        entity.method_36457(0f)
        if (synchronizePrevious) entity.field_6004 = 0f
        return true
    }

    fun captureFree3dPose(
        entity: PokemonEntity,
        passenger: class_1657
    ): Free3dMountPoseSync? {
        // Returns null unless the active leaf behaviour is a bird, jet or dolphin one and the
        // controller holds an active, valid rotation matrix.
        if (!usesCompatibleFree3dCoordinates(entity)) return null

        val controller = (entity as OrientationControllable).orientationController
        if (!controller.isActive) return null
        val orientation = controller.orientation ?: return null
        val matrix = Matrix3f(orientation)
        if (!isValidRotationMatrix(matrix)) return null

        // setFromNormalized expects an orthonormal matrix, which isValidRotationMatrix has just
        // checked; the normalize call removes small drift.
        val quaternion = Quaternionf().setFromNormalized(matrix).normalize()
        val ridePassenger = passenger as RidePassenger
        val pose = Free3dMountPoseSync(
            quaternion.x,
            quaternion.y,
            quaternion.z,
            quaternion.w,
            class_3532.method_15393(ridePassenger.`cobblemon$getRideXRot`()),
            class_3532.method_15393(ridePassenger.`cobblemon$getRideYRot`())
        )
        // The rider's ride rotations go into the same pose, so the pose holds both the mount's
        // orientation and the passenger's view.
        return pose.takeIf { it.isValid }
    }

    fun applyFree3dPose(
        entity: PokemonEntity,
        style: RidingStyle,
        pose: Free3dMountPoseSync,
        synchronizePrevious: Boolean = false
    ): Boolean {
        // Uses the same context and style guards as initializeOrientation, plus the check that the
        // pose is valid and the leaf behaviour is compatible.
        if (!pose.isValid || !usesCompatibleFree3dCoordinates(entity)) return false

        val controller = entity.ridingController ?: return false
        val context = controller.context ?: return false
        if (context.style !== style) return false
        val behaviour = controller.behaviour ?: return false
        if (!behaviour.isActive(context.settings, context.state, entity)) return false

        // The quaternion is normalized and its matrix checked again, because a pose from elsewhere
        // may carry a scaled or broken quaternion.
        val quaternion = Quaternionf(
            pose.quaternionX,
            pose.quaternionY,
            pose.quaternionZ,
            pose.quaternionW
        ).normalize()
        val matrix = Matrix3f().set(quaternion)
        if (!isValidRotationMatrix(matrix)) return false

        val orientationController = (entity as OrientationControllable).orientationController
        orientationController.reset()
        orientationController.isActive = true
        // A copy of the matrix is handed over, so the controller never shares the local instance.
        orientationController.updateOrientation { Matrix3f(matrix) }

        // Yaw and pitch are read back from the controller rather than derived here, so entity
        // rotation matches what the controller computed from the matrix.
        val yaw = orientationController.yaw
            ?.takeIf(Float::isFinite)
            ?.let(class_3532::method_15393)
            ?: return false
        val pitch = orientationController.pitch
            ?.takeIf(Float::isFinite)
            ?.let(class_3532::method_15393)
            ?: return false

        applyYaw(entity, yaw, synchronizePrevious)
        entity.method_36457(pitch)
        if (synchronizePrevious) entity.field_6004 = pitch
        return true
    }

    /**
     * Writes only the rider's ride rotations from the pose; the mount is left untouched.
     */
    fun applyPassengerFree3dPose(passenger: class_1657, pose: Free3dMountPoseSync): Boolean {
        if (!pose.isValid) return false

        val ridePassenger = passenger as RidePassenger
        ridePassenger.`cobblemon$setRideXRot`(class_3532.method_15393(pose.rideXRot))
        ridePassenger.`cobblemon$setRideYRot`(class_3532.method_15393(pose.rideYRot))
        return true
    }

    /**
     * The root behaviour must be active, and the leaf chosen through composites must have the
     * bird, jet or dolphin key.
     */
    fun usesCompatibleFree3dCoordinates(entity: PokemonEntity): Boolean {
        val controller = entity.ridingController ?: return false
        val context = controller.context ?: return false
        val behaviour = controller.behaviour ?: return false
        if (!behaviour.isActive(context.settings, context.state, entity)) return false

        return withActiveBehaviour(entity) { activeBehaviour, _ ->
            activeBehaviour.key == BirdBehaviour.KEY ||
                activeBehaviour.key == JetBehaviour.KEY ||
                activeBehaviour.key == DolphinBehaviour.KEY
        } ?: false
    }

    /**
     * Converts a world-space velocity into the mount's local frame, using its 3D orientation when
     * that is usable and otherwise a yaw-only rotation.
     */
    fun worldToLocal(entity: PokemonEntity, worldVelocity: class_243, rawYaw: Float): class_243 {
        val yaw = rawYaw.takeIf(Float::isFinite) ?: 0f
        val orientation = (entity as OrientationControllable).orientationController.orientation
            ?.let(::Matrix3f)
            ?.takeIf { usesCompatibleFree3dCoordinates(entity) && isValidRotationMatrix(it) }
        if (orientation != null) {
            // Undo the mount's rotation, then flip Z into the model's local frame
            val local = Vector3f(
                worldVelocity.field_1352.toFloat(),
                worldVelocity.field_1351.toFloat(),
                worldVelocity.field_1350.toFloat()
            ).mul(Matrix3f(orientation).transpose())
            // If the rotated result has any non-finite component, the code falls through to the
            // yaw-based path.
            val modelLocal = class_243(local.x.toDouble(), local.y.toDouble(), -local.z.toDouble())
            if (modelLocal.field_1352.isFinite() && modelLocal.field_1351.isFinite() && modelLocal.field_1350.isFinite()) {
                return modelLocal
            }
        }

        // Worked example: yaw 90 gives cos 0 and sin 1, so a world velocity of (1, 0, 0) becomes
        // (0, 0, -1); at yaw 0 the vector is unchanged.
        val yawRadians = Math.toRadians(yaw.toDouble())
        val yawCos = cos(yawRadians)
        val yawSin = sin(yawRadians)
        val standardLocal = class_243(
            worldVelocity.field_1352 * yawCos + worldVelocity.field_1350 * yawSin,
            worldVelocity.field_1351,
            -worldVelocity.field_1352 * yawSin + worldVelocity.field_1350 * yawCos
        )
        // Bird, jet and dolphin behaviours use a mirrored local X axis
        val mirrorsLocalX = withActiveBehaviour(entity) { behaviour, _ ->
            behaviour.key == BirdBehaviour.KEY ||
                behaviour.key == JetBehaviour.KEY ||
                behaviour.key == DolphinBehaviour.KEY
        } ?: false

        // For those behaviours the first component is negated, so the example above becomes (-0,
        // 0, -1).
        return if (mirrorsLocalX) {
            class_243(-standardLocal.field_1352, standardLocal.field_1351, standardLocal.field_1350)
        } else {
            standardLocal
        }
    }

    /**
     * Seeds a new mount with velocity: the local value goes into the root context state, and the
     * world value into a dolphin leaf state.
     */
    fun seedRideVelocity(entity: PokemonEntity, localVelocity: class_243, worldVelocity: class_243) {
        val context = entity.ridingController?.context ?: return
        context.state.rideVelocity.set(localVelocity, true)
        withActiveBehaviour(entity) { _, state ->
            if (state is DolphinState) {
                // A non-finite world velocity is replaced by the zero vector before it is stored.
                state.lastVelocity.set(worldVelocity.finiteOrZero(), true)
            }
        }
    }

    fun captureRidingVelocity(entity: PokemonEntity): RidingVelocitySnapshot? {
        val controller = entity.ridingController ?: return null
        val context = controller.context ?: return null
        val behaviour = controller.behaviour ?: return null

        // Records the composite choices leading to the leaf state so restore can reselect them
        val activePath = mutableListOf<CompositePathEntry>()
        // Any exception while walking the composites yields null, so capture never throws on an
        // inconsistent behaviour tree.
        val leafState = runCatching {
            withActiveBehaviour(behaviour, context.settings, context.state, activePath) { _, state ->
                state
            }
        }.getOrNull() ?: return null

        // Both the read velocities are sanitised; a non-dolphin leaf leaves dolphinLastVelocity
        // null.
        return RidingVelocitySnapshot(
            rootState = context.state,
            activePath = activePath.toList(),
            leafState = leafState,
            rideVelocity = leafState.rideVelocity.get().finiteOrZero(),
            dolphinLastVelocity = (leafState as? DolphinState)?.lastVelocity?.get()?.finiteOrZero()
        )
    }

    /**
     * Returns null when the entity has no controller, context or behaviour; otherwise it returns
     * the result of the action on the active leaf.
     */
    private fun <T> withActiveBehaviour(
        entity: PokemonEntity,
        action: (
            RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>,
            RidingBehaviourState
        ) -> T
    ): T? {
        val controller = entity.ridingController ?: return null
        val context = controller.context ?: return null
        val behaviour = controller.behaviour ?: return null
        return withActiveBehaviour(behaviour, context.settings, context.state, null, action)
    }

    private fun <T> withActiveBehaviour(
        behaviour: RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>,
        settings: RidingBehaviourSettings,
        state: RidingBehaviourState,
        activePath: MutableList<CompositePathEntry>?,
        action: (
            RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>,
            RidingBehaviourState
        ) -> T
    ): T {
        // Composites recurse through chooseBehaviour until a non-composite behaviour is reached,
        // and only that leaf and its state are passed to action.
        if (behaviour is CompositeBehaviour && settings is CompositeSettings && state is CompositeState) {
            // Each composite level is recorded before descending, so activePath lists the levels
            // from root to leaf.
            activePath?.add(CompositePathEntry(state, state.activeBehaviour.get()))
            return behaviour.chooseBehaviour(settings, state) { activeBehaviour, activeSettings, activeState ->
                withActiveBehaviour(activeBehaviour, activeSettings, activeState, activePath, action)
            }
        }

        return action(behaviour, state)
    }

    /**
     * Returns the receiver when all three components are finite, otherwise class_243.field_1353.
     */
    private fun class_243.finiteOrZero(): class_243 {
        return takeIf { field_1352.isFinite() && field_1351.isFinite() && field_1350.isFinite() } ?: class_243.field_1353
    }

    /**
     * Accepts a matrix only if its entries are finite, its columns are near unit length and near
     * perpendicular, and its determinant is near +1.
     */
    private fun isValidRotationMatrix(matrix: Matrix3f): Boolean {
        val values = floatArrayOf(
            matrix.m00(),
            matrix.m01(),
            matrix.m02(),
            matrix.m10(),
            matrix.m11(),
            matrix.m12(),
            matrix.m20(),
            matrix.m21(),
            matrix.m22()
        )
        if (values.any { !it.isFinite() }) return false

        // Multiplying a basis vector by the matrix picks out a column, so these are the three
        // column axes.
        val xAxis = Vector3f(1f, 0f, 0f).mul(matrix)
        val yAxis = Vector3f(0f, 1f, 0f).mul(matrix)
        val zAxis = Vector3f(0f, 0f, 1f).mul(matrix)
        // Squared lengths are compared with 1; for example a uniform scale of 1.1 gives 1.21,
        // which is off by 0.21 and so rejected.
        if (abs(xAxis.lengthSquared() - 1f) > ROTATION_AXIS_TOLERANCE ||
            abs(yAxis.lengthSquared() - 1f) > ROTATION_AXIS_TOLERANCE ||
            abs(zAxis.lengthSquared() - 1f) > ROTATION_AXIS_TOLERANCE ||
            abs(xAxis.dot(yAxis)) > ROTATION_DOT_TOLERANCE ||
            abs(xAxis.dot(zAxis)) > ROTATION_DOT_TOLERANCE ||
            abs(yAxis.dot(zAxis)) > ROTATION_DOT_TOLERANCE
        ) {
            return false
        }

        // A positive determinant excludes mirrored matrices, whose determinant is about -1 even
        // though their axes pass the checks above.
        val determinant = matrix.determinant()
        return determinant.isFinite() &&
            determinant > 0f &&
            abs(determinant - 1f) <= ROTATION_DETERMINANT_TOLERANCE
    }

    /**
     * All three tolerances allow an absolute error of 0.05.
     */
    private const val ROTATION_AXIS_TOLERANCE = 0.05f
    private const val ROTATION_DOT_TOLERANCE = 0.05f
    private const val ROTATION_DETERMINANT_TOLERANCE = 0.05f

    /**
     * Pairs one composite state with the behaviour id it held as active at capture time.
     */
    data class CompositePathEntry(
        val state: CompositeState,
        val activeBehaviour: class_2960
    )

    /**
     * Holds state objects by reference; restore compares them by identity rather than by value.
     */
    data class RidingVelocitySnapshot(
        private val rootState: RidingBehaviourState,
        private val activePath: List<CompositePathEntry>,
        private val leafState: RidingBehaviourState,
        private val rideVelocity: class_243,
        private val dolphinLastVelocity: class_243?
    ) {
        fun restore(entity: PokemonEntity) {
            val context = entity.ridingController?.context ?: return
            // A changed root state object means the entity rode off into a different context, so
            // nothing is restored.
            if (context.state !== rootState) return

            // Re-selecting each captured composite choice makes the walk below reach the same leaf
            // again.
            for (entry in activePath) {
                entry.state.activeBehaviour.set(entry.activeBehaviour, true)
            }

            val currentLeafState = runCatching {
                withActiveBehaviour(entity) { _, state -> state }
            }.getOrNull()
            // If the walk fails or ends at another state object, restore stops before writing any
            // velocity.
            if (currentLeafState !== leafState) return

            // A dolphin leaf also gets its last velocity back, but only when one was captured.
            leafState.rideVelocity.set(rideVelocity, true)
            (leafState as? DolphinState)?.let { dolphinState ->
                dolphinLastVelocity?.let { dolphinState.lastVelocity.set(it, true) }
            }
        }
    }
}
