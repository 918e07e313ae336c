/*
 * Defines a ride-call request payload under the id cobblemon_riders_call:call_ride, carrying a
 * protocol version, a selected slot and a request id. Its CODEC uses encode and decode, which
 * write and read these three fields in the same order.
 */
package com.solromex.cobblemonriderscall.network

import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * Ride call request for [selectedSlot], tagged with [requestId].
 */
data class CallRidePayload(
    val protocolVersion: Byte,
    val selectedSlot: Byte,
    val requestId: Long
) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        @JvmField
        val TYPE: class_8710.class_9154<CallRidePayload> =
            class_8710.class_9154(class_2960.method_60655("cobblemon_riders_call", "call_ride"))

        @JvmField
        val CODEC: class_9139<class_9129, CallRidePayload> = class_9139.method_56437(
            { buf, payload -> encode(buf, payload) },
            { buf -> decode(buf) }
        )

        private fun encode(buf: class_9129, payload: CallRidePayload) {
            buf.method_52997(payload.protocolVersion.toInt())
            // The slot is passed as its Byte value widened to Int, and decode reads it back with
            // readByte. A negative Byte stays negative after toInt, so -1 is still -1.
            buf.method_52997(payload.selectedSlot.toInt())
            buf.method_52974(payload.requestId)
        }

        private fun decode(buf: class_9129): CallRidePayload =
            CallRidePayload(
                protocolVersion = buf.readByte(),
                selectedSlot = buf.readByte(),
                requestId = buf.readLong()
            )
    }
}
