// Stand-in for Minecraft's RegistryByteBuf (intermediary class_9129): the packet writes over a netty ByteBuf, with netty's reads.
package net.minecraft

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Wraps a netty ByteBuf for packet writes and reads; identifiers carry a four-byte int length
 * before their UTF-8 bytes, where Minecraft's buffer writes a VarInt length.
 */
class class_9129(private val source: ByteBuf = Unpooled.buffer()) {
    fun method_52997(value: Int): class_9129 = apply { source.writeByte(value) }
    fun method_52974(value: Long): class_9129 = apply { source.writeLong(value) }
    fun method_53002(value: Int): class_9129 = apply { source.writeInt(value) }
    fun method_52940(value: Double): class_9129 = apply { source.writeDouble(value) }
    fun method_52941(value: Float): class_9129 = apply { source.writeFloat(value) }
    fun method_52964(value: Boolean): class_9129 = apply { source.writeBoolean(value) }
    fun method_10797(value: UUID): class_9129 = apply {
        source.writeLong(value.mostSignificantBits)
        source.writeLong(value.leastSignificantBits)
    }
    fun method_10790(): UUID = UUID(source.readLong(), source.readLong())
    fun method_10812(value: class_2960): class_9129 = apply {
        val bytes = value.toString().toByteArray(StandardCharsets.UTF_8)
        source.writeInt(bytes.size)
        source.writeBytes(bytes)
    }
    fun method_10810(): class_2960 {
        val bytes = ByteArray(source.readInt())
        source.readBytes(bytes)
        return class_2960.parse(String(bytes, StandardCharsets.UTF_8))
    }

    fun readByte(): Byte = source.readByte()
    fun readUnsignedByte(): Short = source.readUnsignedByte()
    fun readBoolean(): Boolean = source.readBoolean()
    fun readInt(): Int = source.readInt()
    fun readLong(): Long = source.readLong()
    fun readFloat(): Float = source.readFloat()
    fun readDouble(): Double = source.readDouble()
    fun readableBytes(): Int = source.readableBytes()
}
