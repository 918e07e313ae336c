// Stand-in for Architectury's NetworkManager (dev.architectury.networking.NetworkManager): payload channels between the client and the server of one JVM.
package dev.architectury.networking

import net.minecraft.class_1657
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3222
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * A send encodes the payload with the codec registered for its side and id into a fresh
 * [class_9129], and the receiver registered for that side and id decodes it from those bytes and
 * runs at once. `context.queue` defers a task to the receiving side's queue, which the host drains
 * on that side's tick with [runQueuedTasks].
 *
 * Host setting: [localServerPlayer] is the server player the local client plays as. It is the
 * sender of every C2S payload and the only player whose client can receive S2C payloads; the
 * client player is `class_310.method_1551().field_1724`. With no local server player the client is
 * not connected: C2S sends go nowhere and `canServerReceive` is false.
 */
object NetworkManager {
    enum class Side { S2C, C2S }

    fun interface NetworkReceiver<T> {
        fun receive(value: T, context: PacketContext)
    }

    interface PacketContext {
        /** C2S: the sending server player; S2C: the client player. */
        val player: class_1657

        /** Runs [task] on the receiving side at its next tick. */
        fun queue(task: Runnable)
    }

    /** What was sent, in order, whether delivered or not (for tests). */
    data class SentPayload(val side: Side, val player: class_3222?, val payload: class_8710)

    @JvmStatic
    var localServerPlayer: class_3222? = null

    @JvmStatic
    val sent: MutableList<SentPayload> = mutableListOf()

    private val codecs = Side.entries.associateWith { mutableMapOf<class_2960, class_9139<in class_9129, *>>() }
    private val receivers = Side.entries.associateWith { mutableMapOf<class_2960, NetworkReceiver<*>>() }
    private val tasks = Side.entries.associateWith { ArrayDeque<Runnable>() }

    @JvmStatic
    fun s2c(): Side = Side.S2C

    @JvmStatic
    fun c2s(): Side = Side.C2S

    @JvmStatic
    fun <T : class_8710> registerReceiver(
        side: Side,
        type: class_8710.class_9154<T>,
        codec: class_9139<in class_9129, T>,
        receiver: NetworkReceiver<T>,
    ) {
        codecs.getValue(side)[type.id] = codec
        receivers.getValue(side)[type.id] = receiver
    }

    @JvmStatic
    fun <T : class_8710> registerS2CPayloadType(type: class_8710.class_9154<T>, codec: class_9139<in class_9129, T>) {
        codecs.getValue(Side.S2C)[type.id] = codec
    }

    @JvmStatic
    fun canServerReceive(type: class_8710.class_9154<*>): Boolean =
        localServerPlayer != null && type.id in receivers.getValue(Side.C2S)

    @JvmStatic
    fun canPlayerReceive(player: class_3222, type: class_8710.class_9154<*>): Boolean =
        player === localServerPlayer && type.id in receivers.getValue(Side.S2C)

    @JvmStatic
    fun sendToServer(payload: class_8710) {
        sent += SentPayload(Side.C2S, null, payload)
        val sender = localServerPlayer ?: return
        deliver(Side.C2S, payload, sender)
    }

    @JvmStatic
    fun sendToPlayer(player: class_3222, payload: class_8710) {
        sent += SentPayload(Side.S2C, player, payload)
        // Nothing is delivered to any other player, while Architectury would send it over that
        // player's connection. Encoding still runs, so an unregistered type throws.
        if (player !== localServerPlayer) {
            encode(Side.S2C, payload)
            return
        }
        val clientPlayer = class_310.method_1551().field_1724
        if (clientPlayer == null) {
            encode(Side.S2C, payload)
            return
        }
        deliver(Side.S2C, payload, clientPlayer)
    }

    @JvmStatic
    fun sendToPlayers(players: Iterable<class_3222>, payload: class_8710) {
        players.forEach { sendToPlayer(it, payload) }
    }

    /**
     * Host: bytes from the server for [type] reach the client as they came off the wire, bytes a peer may write that
     * this build's own codec never would; they are decoded with the registered codec and received as a sent payload.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun receiveOnClient(type: class_8710.class_9154<*>, buffer: class_9129) {
        val clientPlayer = class_310.method_1551().field_1724 ?: return
        val receiver = receivers.getValue(Side.S2C)[type.id] as NetworkReceiver<class_8710>? ?: return
        val codec = codecs.getValue(Side.S2C).getValue(type.id) as class_9139<class_9129, class_8710>
        receiver.receive(codec.decode(buffer), Context(clientPlayer, Side.S2C))
    }

    /** Host: runs the tasks queued for [side] (including any they queue in turn). */
    @JvmStatic
    fun runQueuedTasks(side: Side) {
        val queue = tasks.getValue(side)
        while (queue.isNotEmpty()) queue.removeFirst().run()
    }

    @Suppress("UNCHECKED_CAST")
    private fun encode(side: Side, payload: class_8710): class_9129 {
        val id = payload.method_56479().id
        val codec = codecs.getValue(side)[id] as class_9139<class_9129, class_8710>?
            ?: throw IllegalStateException("Payload type $id is not registered for $side")
        return class_9129().also { codec.encode(it, payload) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(side: Side, payload: class_8710, contextPlayer: class_1657) {
        // The receiver runs synchronously inside the send call, whereas Architectury delivers once
        // the packet arrives.
        val buffer = encode(side, payload)
        val id = payload.method_56479().id
        val receiver = receivers.getValue(side)[id] as NetworkReceiver<class_8710>? ?: return
        val codec = codecs.getValue(side).getValue(id) as class_9139<class_9129, class_8710>
        val decoded = codec.decode(buffer)
        check(buffer.readableBytes() == 0) {
            "Payload $id left ${buffer.readableBytes()} bytes unread after decoding"
        }
        receiver.receive(decoded, Context(contextPlayer, side))
    }

    private class Context(override val player: class_1657, private val side: Side) : PacketContext {
        override fun queue(task: Runnable) {
            tasks.getValue(side).addLast(task)
        }
    }
}
