// Stand-in for Minecraft's PacketCodec (intermediary class_9139): writes a value into a buffer and reads it back.
package net.minecraft

interface class_9139<B, V> {
    fun encode(buffer: B, value: V)
    fun decode(buffer: B): V

    fun interface Encoder<B, V> {
        fun encode(buffer: B, value: V)
    }

    fun interface Decoder<B, V> {
        fun decode(buffer: B): V
    }

    companion object {
        /** The encoder takes the buffer first and the value second. */
        @JvmStatic
        fun <B, V> method_56437(encoder: Encoder<B, V>, decoder: Decoder<B, V>): class_9139<B, V> =
            object : class_9139<B, V> {
                override fun encode(buffer: B, value: V) = encoder.encode(buffer, value)
                override fun decode(buffer: B): V = decoder.decode(buffer)
            }
    }
}
