/*
 * Handles server-side ride-call requests: each payload passes protocol and slot checks, the
 * enabled flag, an active-session check and a per-player cooldown before a session is begun
 * through RideCallSessionManager. That session then goes through environment classification, style
 * recording, eligibility validation and target acquisition, ending either in a finished session
 * carrying a rejection result or in a started chase. Two per-player tick maps, one for the
 * cooldown and one for throttling malformed-request replies, are shared with the quit and
 * server-stopping hooks that clear them. init registers the tick and lifecycle hooks that drive
 * and clean up sessions.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.CobblemonRidersCall
import com.solromex.cobblemonriderscall.config.RidersCallConfigManager
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.RidersCallNetworking
import com.solromex.cobblemonriderscall.network.RidersCallProtocol
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.solromex.cobblemonriderscall.validation.EligibilityResult
import com.solromex.cobblemonriderscall.validation.EnvironmentClassification
import com.solromex.cobblemonriderscall.validation.EnvironmentClassifier
import com.solromex.cobblemonriderscall.validation.RideEligibilityValidator

import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.event.events.common.PlayerEvent
import dev.architectury.event.events.common.TickEvent

import java.util.UUID

import net.minecraft.class_3222

object CallRideService {
    /**
     * Minimum gap in ticks between replies to malformed requests from one player; a reply at tick
     * 50 suppresses further malformed replies until tick 60.
     */
    private const val MALFORMED_RESPONSE_INTERVAL_TICKS = 10L

    /**
     * Tick of each player's last request that passed the cooldown check; entries are removed on
     * quit and all cleared at server stop.
     */
    private val lastRequestTicks = mutableMapOf<UUID, Long>()
    /**
     * Tick of the last malformed-request reply sent to each player, read and written only by
     * allowMalformedResponse.
     */
    private val lastMalformedResponseTicks = mutableMapOf<UUID, Long>()
    private var initialized = false

    @Synchronized
    fun init() {
        // Together with @Synchronized, the flag makes repeated init calls register the event hooks
        // only once.
        if (initialized) return
        initialized = true

        // Quitting aborts the session and drops the player's tick entries, while dimension changes
        // and respawns only abort the session.
        PlayerEvent.PLAYER_QUIT.register(::forget)
        PlayerEvent.CHANGE_DIMENSION.register { player, _, _ ->
            RideCallSessionManager.abortForPlayerState(player)
        }
        PlayerEvent.PLAYER_RESPAWN.register { player, _, _ ->
            RideCallSessionManager.abortForPlayerState(player)
        }
        TickEvent.SERVER_POST.register(RideCallSessionManager::tick)
        // Stopping the server aborts every session and empties both maps, so tick values from one
        // server run are never compared with the next.
        LifecycleEvent.SERVER_STOPPING.register { server ->
            RideCallSessionManager.abortAll(server)
            lastRequestTicks.clear()
            lastMalformedResponseTicks.clear()
        }
    }

    fun handle(player: class_3222, payload: CallRidePayload) {
        val now = player.method_51469().method_8510()
        // Protocol and slot checks run first, and their replies are throttled per player, so a
        // stream of malformed packets gets at most one reply per interval; the request is dropped
        // either way.
        if (payload.protocolVersion != RidersCallProtocol.VERSION) {
            if (allowMalformedResponse(player.method_5667(), now)) {
                reply(player, payload, RidersCallResult.PROTOCOL_MISMATCH)
            }
            return
        }
        // The slot must name one of six party positions before the party lookup below uses it.
        if (payload.selectedSlot !in 0..5) {
            if (allowMalformedResponse(player.method_5667(), now)) {
                reply(player, payload, RidersCallResult.INVALID_SLOT)
            }
            return
        }

        // Config is read only after the malformed checks, so DISABLED and later replies are never
        // throttled.
        val config = RidersCallConfigManager.current()
        if (!config.enabled) {
            reply(player, payload, RidersCallResult.DISABLED)
            return
        }
        // A player with an active session is turned away without touching the cooldown entry.
        if (RideCallSessionManager.hasActive(player.method_5667())) {
            reply(player, payload, RidersCallResult.REQUEST_IN_PROGRESS)
            return
        }

        val lastRequestTick = lastRequestTicks[player.method_5667()]
        // With last tick 100 and cooldown 40, a request at tick 130 gets COOLDOWN and one at 140
        // proceeds; if now is earlier than the stored tick, the request is let through.
        if (lastRequestTick != null && now >= lastRequestTick && now - lastRequestTick < config.requestCooldownTicks) {
            reply(player, payload, RidersCallResult.COOLDOWN)
            return
        }
        // Stamped before the slot lookup, so a request for an empty slot still starts the
        // cooldown.
        lastRequestTicks[player.method_5667()] = now

        val pokemon = player.party()[payload.selectedSlot.toInt()]
        if (pokemon == null) {
            reply(player, payload, RidersCallResult.INVALID_SLOT)
            return
        }
        val session = RideCallSessionManager.tryBegin(
            player = player,
            payload = payload,
            pokemon = pokemon,
            now = now,
            config = config,
        )
        // tryBegin can still refuse after the hasActive check above, and that refusal is reported
        // the same way as an active session.
        if (session == null) {
            reply(player, payload, RidersCallResult.REQUEST_IN_PROGRESS)
            return
        }
        // From here a session exists, so each branch ends it through finish or beginChase, and any
        // thrown exception finishes it with GENERIC_FAILURE.
        try {

            // The classification supplies the riding style used for the rest of the request; a
            // rejected environment ends the session with its own result.
            val style = when (val classification = EnvironmentClassifier.classify(player, config.airSupportScanDistance)) {
                is EnvironmentClassification.Rejected -> {
                    RideCallSessionManager.finish(player, session, classification.result)
                    return
                }
                is EnvironmentClassification.Allowed -> classification.style
            }
            // A style the session refuses to record ends the request as GENERIC_FAILURE.
            if (!session.setExpectedStyle(style)) {
                RideCallSessionManager.finish(player, session, RidersCallResult.GENERIC_FAILURE)
                return
            }

            // Eligibility and target acquisition run in turn, and only an acquired target starts
            // the chase, which receives the request tick.
            when (val eligibility = RideEligibilityValidator.validate(player, pokemon, style)) {
                is EligibilityResult.Rejected -> RideCallSessionManager.finish(player, session, eligibility.result)
                is EligibilityResult.Allowed -> {
                    when (
                        val acquisition = TargetEntityAcquirer.acquire(session, player, pokemon, style)
                    ) {
                        is TargetAcquisition.Rejected -> RideCallSessionManager.finish(player, session, acquisition.result)
                        is TargetAcquisition.Acquired -> RideCallSessionManager.beginChase(
                            player = player,
                            session = session,
                            pokemon = pokemon,
                            acquired = acquisition,
                            style = style,
                            now = now,
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            CobblemonRidersCall.LOGGER.error(
                "Rider's Call request handling failed for player {} and request {}",
                player.method_5667(),
                payload.requestId,
                exception,
            )
            RideCallSessionManager.finish(player, session, RidersCallResult.GENERIC_FAILURE)
        }
    }

    /**
     * Registered for player quit.
     */
    private fun forget(player: class_3222) {
        RideCallSessionManager.abortForDisconnect(player)
        lastRequestTicks.remove(player.method_5667())
        lastMalformedResponseTicks.remove(player.method_5667())
    }

    // Rate-limits replies to malformed requests per player.
    private fun allowMalformedResponse(playerUuid: UUID, now: Long): Boolean {
        val lastSentTick = lastMalformedResponseTicks[playerUuid]
        // Suppresses a reply only while the stored tick is at or before now and less than the
        // interval behind it; the tick is stamped only when a reply is allowed.
        if (lastSentTick != null && now >= lastSentTick && now - lastSentTick < MALFORMED_RESPONSE_INTERVAL_TICKS) {
            return false
        }
        lastMalformedResponseTicks[playerUuid] = now
        return true
    }

    private fun reply(player: class_3222, payload: CallRidePayload, result: RidersCallResult) {
        RidersCallNetworking.sendResult(
            player = player,
            requestId = payload.requestId,
            result = result,
            protocolVersion = if (result == RidersCallResult.PROTOCOL_MISMATCH) {
                // A protocol mismatch echoes the client's own version; every other result carries
                // the server's VERSION.
                payload.protocolVersion
            } else {
                RidersCallProtocol.VERSION
            },
        )
    }
}
