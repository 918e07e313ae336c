/*
 * Serializes the outcome of a Rider's Call request, pairing a request id and result with optional
 * mount synchronization facts. encode writes a fixed header and, only for SUCCESS, a body whose
 * layout depends on the protocol version: target UUID and riding style, then motion, then a
 * pose-kind tag with an optional free-3D pose. decode reads the same order back, and a body that
 * fails validation yields a null sync instead of an exception. Both directions share the private
 * validators, so the sender applies the same finite-value checks the receiver does.
 */
package com.solromex.cobblemonriderscall.network

import com.cobblemon.mod.common.api.riding.RidingStyle
import kotlin.jvm.JvmField
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * successfulMount belongs only to SUCCESS results; decode can still produce a SUCCESS payload with
 * a null sync, which encode would then reject through requireNotNull.
 */
data class CallRideResultPayload(
    val protocolVersion: Byte,
    val requestId: Long,
    val result: RidersCallResult,
    val successfulMount: SuccessfulMountSync? = null,
) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        @JvmField
        val TYPE: class_8710.class_9154<CallRideResultPayload> = class_8710.class_9154(
            class_2960.method_60655("cobblemon_riders_call", "call_ride_result"),
        )
        /**
         * encode and decode must stay in the same byte order, or every field after the first
         * mismatch is misread.
         */
        @JvmField
        val CODEC: class_9139<class_9129, CallRideResultPayload> = class_9139.method_56437(
            { buffer, payload -> encode(buffer, payload) },
            { buffer -> decode(buffer) },
        )

        private const val POSE_KIND_YAW_ONLY = 0
        private const val POSE_KIND_FREE_3D = 1
        /**
         * The free-3D pose is six 4-byte floats, so 6 × 4 = 24 bytes.
         */
        private const val FREE_3D_POSE_WIRE_BYTES = 24

        private fun encode(buffer: class_9129, payload: CallRideResultPayload) {
            buffer.method_52997(payload.protocolVersion.toInt())
            buffer.method_52974(payload.requestId)
            buffer.method_52997(payload.result.wireId)
            // Every non-success result ends after the header: version byte, request id, result id.
            if (payload.result != RidersCallResult.SUCCESS) return
            val sync = requireNotNull(payload.successfulMount) {
                "A successful Rider's Call result requires mount synchronization facts"
            }
            buffer.method_10797(sync.targetEntityUuid)
            buffer.method_52997(sync.style.toWireId())
            // An unknown version throws here instead of writing a body the receiver could not
            // parse.
            when (payload.protocolVersion) {
                // Protocol 2 carries only the target and riding style.
                RidersCallProtocol.LEGACY_RESULT_VERSION -> Unit
                RidersCallProtocol.MOTION_RESULT_VERSION -> {
                    require(hasValidMotion(sync)) {
                        "A successful Rider's Call result requires finite mount handoff facts"
                    }
                    writeMountMotion(buffer, sync)
                }
                RidersCallProtocol.VERSION -> {
                    require(isValid(sync)) {
                        "A successful Rider's Call result requires valid mount handoff facts"
                    }
                    writeMountMotion(buffer, sync)
                    val pose = sync.free3dPose
                    // The tag is written even without a pose, so the receiver can tell yaw-only
                    // from free-3D.
                    buffer.method_52997(if (pose == null) POSE_KIND_YAW_ONLY else POSE_KIND_FREE_3D)
                    pose?.let { writeFree3dPose(buffer, it) }
                }
                else -> error("Unsupported Rider's Call success protocol ${payload.protocolVersion}")
            }
        }

        /**
         * Validation failures in the body produce a null sync; the header fields are always
         * returned as read.
         */
        private fun decode(buffer: class_9129): CallRideResultPayload {
            val protocolVersion = buffer.readByte()
            val requestId = buffer.readLong()
            val result = RidersCallResult.fromWireId(buffer.readUnsignedByte().toInt())
            val sync = when {
                result != RidersCallResult.SUCCESS -> null
                // The legacy body is read and discarded so the buffer is fully consumed, which
                // leaves legacy successes without mount facts.
                protocolVersion == RidersCallProtocol.LEGACY_RESULT_VERSION -> {
                    buffer.method_10790()
                    buffer.readUnsignedByte()
                    null
                }
                protocolVersion == RidersCallProtocol.MOTION_RESULT_VERSION -> {
                    val targetEntityUuid = buffer.method_10790()
                    val style = ridingStyleFromWireId(buffer.readUnsignedByte().toInt())
                    val motion = readMountMotion(buffer)
                    // An unknown style id gives a null sync, but the motion bytes have already
                    // been read, so the buffer position stays consistent.
                    style?.let {
                        SuccessfulMountSync(
                            targetEntityUuid,
                            it,
                            motion.yaw,
                            motion.worldVelocity,
                            motion.localRideVelocity,
                        ).takeIf(::hasValidMotion)
                    }
                }
                protocolVersion == RidersCallProtocol.VERSION -> {
                    val targetEntityUuid = buffer.method_10790()
                    val style = ridingStyleFromWireId(buffer.readUnsignedByte().toInt())
                    val motion = readMountMotion(buffer)
                    // The pose kind must be the final field, because readFree3dPoseKind checks the
                    // exact count of remaining bytes.
                    val pose = readFree3dPoseKind(buffer)
                    if (style == null || !pose.valid) {
                        null
                    } else {
                        SuccessfulMountSync(
                            targetEntityUuid,
                            style,
                            motion.yaw,
                            motion.worldVelocity,
                            motion.localRideVelocity,
                            pose.pose,
                        ).takeIf(::isValid)
                    }
                }
                else -> null
            }
            return CallRideResultPayload(
                protocolVersion,
                requestId,
                result,
                sync.takeIf { result == RidersCallResult.SUCCESS },
            )
        }

        /**
         * The ids here must mirror ridingStyleFromWireId; the when has no else, so it covers every
         * RidingStyle value.
         */
        private fun RidingStyle.toWireId(): Int = when (this) {
            RidingStyle.LAND -> 0
            RidingStyle.LIQUID -> 1
            RidingStyle.AIR -> 2
        }

        /**
         * Ids outside 0 to 2 map to null rather than throwing, which lets decode drop the sync.
         */
        private fun ridingStyleFromWireId(wireId: Int): RidingStyle? = when (wireId) {
            0 -> RidingStyle.LAND
            1 -> RidingStyle.LIQUID
            2 -> RidingStyle.AIR
            else -> null
        }

        private data class MountMotion(
            val yaw: Float,
            val worldVelocity: class_243,
            val localRideVelocity: class_243,
        )

        /**
         * valid false means a malformed pose section; valid true with a null pose means yaw-only.
         */
        private data class DecodedPose(
            val valid: Boolean,
            val pose: Free3dMountPoseSync?,
        )

        /**
         * The layout is a yaw float followed by three doubles per velocity vector, 4 + 6 × 8 = 52
         * bytes, read back by readMountMotion in the same component order.
         */
        private fun writeMountMotion(buffer: class_9129, sync: SuccessfulMountSync) {
            buffer.method_52941(sync.yaw)
            buffer.method_52940(sync.worldVelocity.field_1352)
            buffer.method_52940(sync.worldVelocity.field_1351)
            buffer.method_52940(sync.worldVelocity.field_1350)
            buffer.method_52940(sync.localRideVelocity.field_1352)
            buffer.method_52940(sync.localRideVelocity.field_1351)
            buffer.method_52940(sync.localRideVelocity.field_1350)
        }

        private fun readMountMotion(buffer: class_9129): MountMotion = MountMotion(
            buffer.readFloat(),
            class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
        )

        private fun writeFree3dPose(buffer: class_9129, pose: Free3dMountPoseSync) {
            buffer.method_52941(pose.quaternionX)
            buffer.method_52941(pose.quaternionY)
            buffer.method_52941(pose.quaternionZ)
            buffer.method_52941(pose.quaternionW)
            buffer.method_52941(pose.rideXRot)
            buffer.method_52941(pose.rideYRot)
        }

        /**
         * The pose section must end the buffer exactly. An empty buffer is invalid. Tag 0 is valid
         * only with no trailing bytes. Tag 1 needs exactly 24 trailing bytes, so 23 or 25 fails
         * before anything is read. Any other tag is invalid.
         */
        private fun readFree3dPoseKind(buffer: class_9129): DecodedPose {
            if (buffer.readableBytes() < Byte.SIZE_BYTES) return DecodedPose(false, null)
            return when (buffer.readUnsignedByte().toInt()) {
                POSE_KIND_YAW_ONLY -> DecodedPose(buffer.readableBytes() == 0, null)
                POSE_KIND_FREE_3D -> {
                    if (buffer.readableBytes() != FREE_3D_POSE_WIRE_BYTES) return DecodedPose(false, null)
                    val pose = Free3dMountPoseSync(
                        buffer.readFloat(),
                        buffer.readFloat(),
                        buffer.readFloat(),
                        buffer.readFloat(),
                        buffer.readFloat(),
                        buffer.readFloat(),
                    )
                    // Six floats that read correctly can still be rejected by the pose's own
                    // isValid check.
                    pose.isValid.let { DecodedPose(it, if (it) pose else null) }
                }
                else -> DecodedPose(false, null)
            }
        }

        /**
         * This rejects NaN or infinity in the yaw or in any velocity component.
         */
        private fun hasValidMotion(sync: SuccessfulMountSync): Boolean =
            sync.yaw.isFinite() &&
                isFinite(sync.worldVelocity) &&
                isFinite(sync.localRideVelocity)

        /**
         * A missing pose counts as valid; a pose that is present must also pass its own isValid.
         */
        private fun isValid(sync: SuccessfulMountSync): Boolean =
            hasValidMotion(sync) && (sync.free3dPose?.isValid ?: true)

        private fun isFinite(vec: class_243): Boolean =
            vec.field_1352.isFinite() && vec.field_1351.isFinite() && vec.field_1350.isFinite()
    }
}
