/*
 * Defines a network payload that carries one entity's id, UUID, position and two rotation values,
 * tagged with a protocol version and a requestId. The companion builds a single TYPE under the id
 * cobblemon_riders_call:approach_frame, which method_56479 returns for every instance, and a CODEC
 * that routes through the private encode and decode.
 */
package com.solromex.cobblemonriderscall.network

import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139
import java.util.UUID

/**
 * One approach frame: identifies the entity and carries its position and rotation.
 */
data class ApproachFramePayload(
    val protocolVersion: Byte,
    val requestId: Long,
    val entityId: Int,
    val entityUuid: UUID,
    val x: Double,
    val y: Double,
    val z: Double,
    val yRot: Float,
    val xRot: Float
) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        @JvmField
        val TYPE: class_8710.class_9154<ApproachFramePayload> =
            class_8710.class_9154(class_2960.method_60655("cobblemon_riders_call", "approach_frame"))

        @JvmField
        val CODEC: class_9139<class_9129, ApproachFramePayload> = class_9139.method_56437(
            { buf, payload -> encode(buf, payload) },
            { buf -> decode(buf) }
        )

        private fun encode(buf: class_9129, payload: ApproachFramePayload) {
            // The Byte is widened to Int only for this call, and decode reads it back with
            // readByte.
            buf.method_52997(payload.protocolVersion.toInt())
            buf.method_52974(payload.requestId)
            buf.method_53002(payload.entityId)
            buf.method_10797(payload.entityUuid)
            buf.method_52940(payload.x)
            buf.method_52940(payload.y)
            buf.method_52940(payload.z)
            buf.method_52941(payload.yRot)
            buf.method_52941(payload.xRot)
        }

        /**
         * Reads fields in the same order that encode writes them. Reordering either side alone
         * would misalign every later field, because the buffer carries no field tags.
         */
        private fun decode(buf: class_9129): ApproachFramePayload =
            ApproachFramePayload(
                protocolVersion = buf.readByte(),
                requestId = buf.readLong(),
                entityId = buf.readInt(),
                entityUuid = buf.method_10790(),
                x = buf.readDouble(),
                y = buf.readDouble(),
                z = buf.readDouble(),
                yRot = buf.readFloat(),
                xRot = buf.readFloat()
            )
    }
}
