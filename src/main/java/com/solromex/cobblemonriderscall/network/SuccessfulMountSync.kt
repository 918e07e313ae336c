/*
 * Holds what a successful mount result carries to the client: target UUID, riding style, yaw, two
 * velocities and an optional pose.
 */
package com.solromex.cobblemonriderscall.network

import com.cobblemon.mod.common.api.riding.RidingStyle

import java.util.UUID

import net.minecraft.class_243

data class SuccessfulMountSync(
    val targetEntityUuid: UUID,
    val style: RidingStyle,
    val yaw: Float,
    val worldVelocity: class_243,
    val localRideVelocity: class_243,
    val free3dPose: Free3dMountPoseSync? = null,
)
