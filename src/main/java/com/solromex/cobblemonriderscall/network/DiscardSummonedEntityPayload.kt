/*
 * Defines the message that names one summoned entity by dimension, numeric entity id and UUID,
 * alongside a Pokémon UUID, a protocol version byte and a request id. Every instance reports the
 * single TYPE key, and CODEC turns the six fields into bytes and back.
 */
package com.solromex.cobblemonriderscall.network

import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * The payload that asks the client to remove the entity a call summoned.
 */
data class DiscardSummonedEntityPayload(
    val protocolVersion: Byte,
    val requestId: Long,
    val dimensionId: class_2960,
    val entityId: Int,
    val entityUuid: UUID,
    val pokemonUuid: UUID,
) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> {
        return TYPE
    }

    companion object {
        @JvmField
        val TYPE: class_8710.class_9154<DiscardSummonedEntityPayload> = class_8710.class_9154(
            class_2960.method_60655(
                "cobblemon_riders_call",
                "discard_summoned_entity"
            )
        )

        /**
         * The decoder reads in exactly the order the encoder writes (version byte, long,
         * identifier, int, then two UUIDs), so any field that is added or moved must change both
         * lambdas together.
         */
        @JvmField
        val CODEC: class_9139<class_9129, DiscardSummonedEntityPayload> = class_9139.method_56437(
        { buffer, data ->
            buffer.method_52997(data.protocolVersion.toInt())
            buffer.method_52974(data.requestId)
            buffer.method_10812(data.dimensionId)
            buffer.method_53002(data.entityId)
            buffer.method_10797(data.entityUuid)
            buffer.method_10797(data.pokemonUuid)
        },
        { buffer ->
            DiscardSummonedEntityPayload(
                buffer.readByte(),
                buffer.readLong(),
                buffer.method_10810(),
                buffer.readInt(),
                buffer.method_10790(),
                buffer.method_10790()
            )
        })
    }
}
