/*
 * Immutable record of a mount handoff: entity UUID, riding style, yaw, world and ride-local
 * velocities, plus an optional pose that defaults to null.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.solromex.cobblemonriderscall.network.Free3dMountPoseSync

import java.util.UUID

import net.minecraft.class_243

data class CommittedMountHandoff(
    val entityUuid: UUID,
    val style: RidingStyle,
    val yaw: Float,
    val worldVelocity: class_243,
    val localRideVelocity: class_243,
    val free3dPose: Free3dMountPoseSync? = null,
)
