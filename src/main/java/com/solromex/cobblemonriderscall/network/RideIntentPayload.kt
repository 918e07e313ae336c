/*
 * Defines the message that carries one rider input sample, tagged with a protocol version, a
 * request id and a sequence number. Every instance reports the shared TYPE key, and CODEC flattens
 * the nested RideInputIntent after those header fields.
 */
package com.solromex.cobblemonriderscall.network

import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * The payload that carries the rider's input intent during the chase.
 */
internal data class RideIntentPayload(
    val protocolVersion: Byte,
    val requestId: Long,
    val sequence: Int,
    val intent: RideInputIntent,
) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        @JvmField
        val TYPE = class_8710.class_9154<RideIntentPayload>(
            class_2960.method_60655(
                "cobblemon_riders_call",
                "ride_intent"
            )
        )

        /**
         * Writer and reader must keep the same order and sizes (byte, long, int, three axis bytes,
         * boolean), or every later read shifts.
         */
        @JvmField
        val CODEC = class_9139.method_56437<class_9129, RideIntentPayload>(
            { buffer, payload ->
                buffer.method_52997(payload.protocolVersion.toInt())
                buffer.method_52974(payload.requestId)
                buffer.method_53002(payload.sequence)
                // The decoder reads the axes back with readByte and no range check, so an
                // out-of-range byte builds a RideInputIntent whose isValid is false.
                buffer.method_52997(payload.intent.strafe.toInt())
                buffer.method_52997(payload.intent.vertical.toInt())
                buffer.method_52997(payload.intent.forward.toInt())
                buffer.method_52964(payload.intent.sprinting)
            },
            { buffer ->
                RideIntentPayload(
                    buffer.readByte(),
                    buffer.readLong(),
                    buffer.readInt(),
                    RideInputIntent(
                        strafe = buffer.readByte(),
                        vertical = buffer.readByte(),
                        forward = buffer.readByte(),
                        sprinting = buffer.readBoolean()
                    )
                )
            }
        )
    }
}
