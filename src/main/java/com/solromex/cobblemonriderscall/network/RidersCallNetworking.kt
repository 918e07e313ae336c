/*
 * Sends and receives this mod's packets through Architectury's NetworkManager. initCommon
 * registers the client-to-server receivers: ride-call requests go to CallRideService and
 * ride-intent updates go to RideCallSessionManager. On a dedicated server it also registers the
 * server-to-client payload types. initClient registers the client-side receivers, which call the
 * handlers its caller passes in. Each init method runs its registration at most once per process,
 * guarded by a flag under @Synchronized. The send helpers build payloads stamped with a protocol
 * version byte and target one player or all capable players in a dimension.
 */
package com.solromex.cobblemonriderscall.network

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.call.CallRideService
import com.solromex.cobblemonriderscall.call.RideCallSessionManager
import com.solromex.cobblemonriderscall.call.SpawnCandidateIdentity

import dev.architectury.networking.NetworkManager
import dev.architectury.platform.Platform
import dev.architectury.utils.Env

import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

object RidersCallNetworking {
    /**
     * Set before any registration happens, and only read or written inside the synchronized init
     * methods, so repeated or concurrent calls return early.
     */
    private var commonInitialized = false
    private var clientInitialized = false

    @Synchronized
    fun initCommon() {
        if (commonInitialized) {
            return
        }
        commonInitialized = true

        NetworkManager.registerReceiver(
            NetworkManager.c2s(),
            CallRidePayload.TYPE,
            CallRidePayload.CODEC,
        ) { payload, context ->
            context.queue {
                // The work runs inside context.queue rather than on the receiving thread. Packets
                // whose sender is not a class_3222 are dropped without a reply.
                val player = context.player as? class_3222 ?: return@queue
                CallRideService.handle(player, payload)
            }
        }
        NetworkManager.registerReceiver(
            NetworkManager.c2s(),
            RideIntentPayload.TYPE,
            RideIntentPayload.CODEC,
        ) { payload, context ->
            context.queue {
                val player = context.player as? class_3222 ?: return@queue
                // Intent updates only feed the session manager; no result payload is sent back for
                // them.
                RideCallSessionManager.updateInputIntent(player, payload)
            }
        }

        // A dedicated server has no client receivers, so the S2C payload types are registered here instead.
        if (Platform.getEnvironment() == Env.SERVER) {
            NetworkManager.registerS2CPayloadType(CallRideResultPayload.TYPE, CallRideResultPayload.CODEC)
            NetworkManager.registerS2CPayloadType(DiscardSummonedEntityPayload.TYPE, DiscardSummonedEntityPayload.CODEC)
            NetworkManager.registerS2CPayloadType(ApproachFramePayload.TYPE, ApproachFramePayload.CODEC)
        }
    }

    /**
     * Handlers are captured by the receiver closures, so the first call's handlers are kept for
     * good and later calls with other handlers are ignored.
     */
    @Synchronized
    fun initClient(
        resultHandler: (CallRideResultPayload) -> Unit,
        discardHandler: (DiscardSummonedEntityPayload) -> Unit,
        approachFrameHandler: (ApproachFramePayload) -> Unit,
    ) {
        if (clientInitialized) {
            return
        }
        clientInitialized = true

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            CallRideResultPayload.TYPE,
            CallRideResultPayload.CODEC,
        ) { payload, context ->
            context.queue {
                // Queued like the server side, so handlers run on the thread context.queue
                // targets, not on the thread that received the packet.
                resultHandler(payload)
            }
        }
        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DiscardSummonedEntityPayload.TYPE,
            DiscardSummonedEntityPayload.CODEC,
        ) { payload, context ->
            context.queue {
                discardHandler(payload)
            }
        }
        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            ApproachFramePayload.TYPE,
            ApproachFramePayload.CODEC,
        ) { payload, context ->
            context.queue {
                approachFrameHandler(payload)
            }
        }
    }

    /**
     * The reply for a request id is sent without a canPlayerReceive check. protocolVersion
     * defaults to VERSION, but a caller may stamp a different byte, such as LEGACY_RESULT_VERSION.
     */
    fun sendResult(
        player: class_3222,
        requestId: Long,
        result: RidersCallResult,
        successfulMount: SuccessfulMountSync? = null,
        protocolVersion: Byte = RidersCallProtocol.VERSION,
    ) {
        NetworkManager.sendToPlayer(
            player,
            CallRideResultPayload(protocolVersion, requestId, result, successfulMount),
        )
    }

    internal fun sendApproachFrame(player: class_3222, requestId: Long, entity: PokemonEntity) {
        // Players whose connection cannot receive this payload type get nothing, so clients
        // without the receiver are simply skipped.
        if (!NetworkManager.canPlayerReceive(player, ApproachFramePayload.TYPE)) {
            return
        }
        // Position and both rotations are read at call time, so each frame is a snapshot of the
        // entity at the moment of sending.
        val entityId = entity.method_5628()
        val entityUuid = entity.method_5667()
        NetworkManager.sendToPlayer(
            player,
            ApproachFramePayload(
                protocolVersion = RidersCallProtocol.VERSION,
                requestId = requestId,
                entityId = entityId,
                entityUuid = entityUuid,
                x = entity.method_23317(),
                y = entity.method_23318(),
                z = entity.method_23321(),
                yRot = entity.method_36454(),
                xRot = entity.method_36455(),
            ),
        )
    }

    internal fun broadcastDiscardedCandidate(
        server: MinecraftServer,
        requestId: Long,
        identity: SpawnCandidateIdentity,
    ) {
        // If the server returns no level for the candidate's dimension, there is nobody to notify
        // and the method returns.
        val level = server.method_3847(identity.dimension) ?: return
        // Only players in that dimension's level, and only those able to receive the discard
        // payload, are notified.
        val recipients = level.method_18456().filter { player ->
            NetworkManager.canPlayerReceive(player, DiscardSummonedEntityPayload.TYPE)
        }
        // An empty recipient list skips building and sending the payload.
        if (recipients.isEmpty()) {
            return
        }
        NetworkManager.sendToPlayers(
            recipients,
            DiscardSummonedEntityPayload(
                protocolVersion = RidersCallProtocol.VERSION,
                requestId = requestId,
                dimensionId = identity.dimension.method_29177(),
                entityId = identity.entityId,
                entityUuid = identity.entityUuid,
                pokemonUuid = identity.pokemonUuid,
            ),
        )
    }
}
