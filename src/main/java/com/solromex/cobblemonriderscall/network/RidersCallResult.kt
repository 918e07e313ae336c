/*
 * Lists every outcome of a ride call, each with a fixed integer used on the wire and a suffix for
 * a client translation key. Decoding goes through a lookup table built from all the entries. Any
 * id not in the table falls back to GENERIC_FAILURE.
 */
package com.solromex.cobblemonriderscall.network

enum class RidersCallResult(val wireId: Int, private val translationSuffix: String) {
    SUCCESS(0, "success"),
    FEATURE_NOT_READY(1, "feature_not_ready"),
    DISABLED(2, "disabled"),
    COOLDOWN(3, "cooldown"),
    REQUEST_IN_PROGRESS(4, "request_in_progress"),
    INVALID_SLOT(5, "invalid_slot"),
    NOT_OWNED(6, "not_owned"),
    PLAYER_UNAVAILABLE(7, "player_unavailable"),
    PLAYER_IN_BATTLE(8, "player_in_battle"),
    PARTY_BUSY(9, "party_busy"),
    FAINTED_OR_BUSY(10, "fainted_or_busy"),
    WRONG_ENVIRONMENT_LAND(11, "wrong_environment_land"),
    WRONG_ENVIRONMENT_LIQUID(12, "wrong_environment_liquid"),
    WRONG_ENVIRONMENT_AIR(13, "wrong_environment_air"),
    LAVA_UNSUPPORTED(14, "lava_unsupported"),
    NOT_RIDEABLE(15, "not_rideable"),
    ALREADY_RIDING_SELECTED(16, "already_riding_selected"),
    UNSUPPORTED_VEHICLE(17, "unsupported_vehicle"),
    ENTITY_UNAVAILABLE(18, "entity_unavailable"),
    NO_SPAWN_POSITION(19, "no_spawn_position"),
    NO_PATH(20, "no_path"),
    TIMEOUT(21, "timeout"),
    MOUNT_CANCELLED(22, "mount_cancelled"),
    MOUNT_FAILED(23, "mount_failed"),
    PROTOCOL_MISMATCH(24, "protocol_mismatch"),
    /**
     * This entry sits apart from the consecutive ids 0 to 24 and doubles as the result for any id
     * that cannot be decoded.
     */
    GENERIC_FAILURE(127, "generic_failure"),
    ;

    val translationKey: String
        get() = "message.cobblemon_riders_call.$translationSuffix"

    companion object {
        /**
         * Built once from all entries; if two entries shared a wireId, the later one would replace
         * the earlier.
         */
        private val byWireId = entries.associateBy(RidersCallResult::wireId)

        /**
         * For example, fromWireId(3) gives COOLDOWN, while fromWireId(99) gives GENERIC_FAILURE.
         */
        fun fromWireId(wireId: Int): RidersCallResult = byWireId[wireId] ?: GENERIC_FAILURE
    }
}
