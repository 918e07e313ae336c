/*
 * Turns configuration JSON text into a RidersCallConfig and back. decode rejects text that does
 * not parse, is not a JSON object, or carries an unusable configVersion. In each of those cases it
 * returns SAFE_DISABLED with accepted false. Otherwise a StrictReader reads each known key, either
 * substituting defaults or clipping into range, and appends a message to one shared issues list;
 * such results are still accepted. encode writes pretty-printed JSON with the current version and
 * a true recallSessionSpawnOnFailure, whatever the passed config holds.
 */
package com.solromex.cobblemonriderscall.config

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.math.BigDecimal

object RidersCallConfigCodec {
    /**
     * HTML escaping is off so characters such as < or = in strings are written literally, and
     * pretty printing keeps the file readable for hand editing.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    fun decode(json: String): RidersCallConfigDecodeResult {
        // Any parse failure, such as malformed or truncated text, becomes a rejected result
        // instead of an exception reaching the caller.
        val root = try {
            JsonParser.parseString(json)
        } catch (exception: Exception) {
            return RidersCallConfigDecodeResult(
                config = RidersCallConfig.SAFE_DISABLED,
                issues = listOf("configuration JSON could not be parsed: ${exception.safeMessage()}"),
                accepted = false,
            )
        }
        // A top-level array, string or number parses without error, so it has to be refused
        // separately here.
        if (!root.isJsonObject) {
            return RidersCallConfigDecodeResult(
                config = RidersCallConfig.SAFE_DISABLED,
                issues = listOf("configuration root must be a JSON object"),
                accepted = false,
            )
        }
        return decodeObject(root.asJsonObject)
    }

    /**
     * The copy overrides configVersion and recallSessionSpawnOnFailure, and the trailing line
     * separator ends the file with a newline.
     */
    fun encode(config: RidersCallConfig): String = gson.toJson(
        config.copy(
            configVersion = RidersCallConfig.CONFIG_VERSION,
            recallSessionSpawnOnFailure = true,
        ),
    ) + System.lineSeparator()

    private fun decodeObject(root: JsonObject): RidersCallConfigDecodeResult {
        val issues = ArrayList<String>()
        val reader = StrictReader(root, issues)
        // A missing configVersion counts as current. A non-numeric or non-integer value yields
        // null, and a readable integer such as 2 yields 2; both are rejected below.
        val version = reader.optionalExactInt("configVersion", RidersCallConfig.CONFIG_VERSION)
        if (version != RidersCallConfig.CONFIG_VERSION) {
            // When the value is null, the reader has already recorded why, so only a readable but
            // wrong number adds a message here.
            if (version != null) {
                issues += "configVersion $version is unsupported; expected 1"
            }
            return RidersCallConfigDecodeResult(RidersCallConfig.SAFE_DISABLED, issues, accepted = false)
        }

        // The requested value is read only so it can be reported; the built config sets the flag
        // to true either way.
        val requestedRecallOnFailure = reader.boolean("recallSessionSpawnOnFailure", true)
        if (!requestedRecallOnFailure) {
            issues += "recallSessionSpawnOnFailure cannot be disabled and was forced to true"
        }
        // A missing key takes its default silently. A wrong type or an out-of-range value adds an
        // issue but still produces a usable value, and a non-boolean enabled falls back to false
        // rather than its default true.
        val config = RidersCallConfig(
            enabled = reader.boolean("enabled", true, false),
            spawnDistance = reader.double("spawnDistance", 6.0, RidersCallConfig.MIN_SPAWN_DISTANCE, RidersCallConfig.MAX_SPAWN_DISTANCE),
            spawnSearchRadius = reader.int("spawnSearchRadius", 3, RidersCallConfig.MIN_SPAWN_SEARCH_RADIUS, RidersCallConfig.MAX_SPAWN_SEARCH_RADIUS),
            airSupportScanDistance = reader.double("airSupportScanDistance", 2.0, RidersCallConfig.MIN_AIR_SUPPORT_SCAN_DISTANCE, RidersCallConfig.MAX_AIR_SUPPORT_SCAN_DISTANCE),
            chaseSpeedMultiplier = reader.double("chaseSpeedMultiplier", 3.0, RidersCallConfig.MIN_CHASE_SPEED_MULTIPLIER, RidersCallConfig.MAX_CHASE_SPEED_MULTIPLIER),
            chaseTimeoutTicks = reader.long("chaseTimeoutTicks", 120L, RidersCallConfig.MIN_CHASE_TIMEOUT_TICKS, RidersCallConfig.MAX_CHASE_TIMEOUT_TICKS),
            chaseRetargetIntervalTicks = reader.long("chaseRetargetIntervalTicks", 3L, RidersCallConfig.MIN_CHASE_RETARGET_INTERVAL_TICKS, RidersCallConfig.MAX_CHASE_RETARGET_INTERVAL_TICKS),
            mountDistancePadding = reader.double("mountDistancePadding", 0.4, RidersCallConfig.MIN_MOUNT_DISTANCE_PADDING, RidersCallConfig.MAX_MOUNT_DISTANCE_PADDING),
            requestCooldownTicks = reader.long("requestCooldownTicks", 10L, RidersCallConfig.MIN_REQUEST_COOLDOWN_TICKS, RidersCallConfig.MAX_REQUEST_COOLDOWN_TICKS),
            inheritMomentum = reader.boolean("inheritMomentum", true),
            maxInheritedHorizontalSpeed = reader.double("maxInheritedHorizontalSpeed", 2.5, RidersCallConfig.MIN_INHERITED_HORIZONTAL_SPEED, RidersCallConfig.HARD_MAX_INHERITED_HORIZONTAL_SPEED),
            maxInheritedVerticalSpeed = reader.double("maxInheritedVerticalSpeed", 1.5, RidersCallConfig.MIN_INHERITED_VERTICAL_SPEED, RidersCallConfig.HARD_MAX_INHERITED_VERTICAL_SPEED),
            playSummonEffects = reader.boolean("playSummonEffects", true),
            recallSessionSpawnOnFailure = true,
        )
        return RidersCallConfigDecodeResult(config, issues, accepted = true)
    }

    /**
     * Reads typed values from one JSON object and appends a message to the shared issues list
     * whenever it substitutes or clips a value. Keys that decodeObject never asks for are ignored.
     */
    private class StrictReader(
        private val root: JsonObject,
        private val issues: MutableList<String>,
    ) {
        fun boolean(key: String, defaultValue: Boolean, invalidFallback: Boolean = defaultValue): Boolean {
            // Only an absent key returns the default quietly; an explicit JSON null is a JsonNull,
            // fails the primitive check and is reported.
            val value = root[key] ?: return defaultValue
            val primitive = value as? JsonPrimitive
            if (primitive != null && primitive.isBoolean) return primitive.asBoolean
            issues += "$key must be a JSON boolean and used its ${if (invalidFallback == defaultValue) "default" else "safe fallback"}"
            return invalidFallback
        }

        fun double(key: String, defaultValue: Double, minimum: Double, maximum: Double): Double {
            // Reading through BigDecimal keeps the written number exact until conversion, so an
            // oversized value such as 1e400 becomes infinity and is caught below.
            val decimal = decimal(key) ?: return defaultValue
            val value = decimal.toDouble()
            if (!value.isFinite()) {
                issues += "$key must be finite and used its default"
                return defaultValue
            }
            // For example, 5.0 with bounds [1.0, 4.0] becomes 4.0 and adds an issue, and NaN never
            // gets here because the finite check excludes it.
            val clipped = value.coerceIn(minimum, maximum)
            if (clipped != value) {
                issues += "$key was outside [$minimum, $maximum] and was clipped"
            }
            return clipped
        }

        fun int(key: String, defaultValue: Int, minimum: Int, maximum: Int): Int {
            val decimal = decimal(key) ?: return defaultValue
            // stripTrailingZeros lets 3.0 count as an integer (scale 0) and gives 1e3 a negative
            // scale, so both pass, while 3.5 keeps scale 1 and falls back to the default.
            if (decimal.stripTrailingZeros().scale() > 0) {
                issues += "$key must be an integer and used its default"
                return defaultValue
            }
            // Comparing as BigDecimal before narrowing makes 1e30 clip to the maximum instead of
            // overflowing, and intValueExact runs only within range.
            return when {
                decimal < minimum.toBigDecimal() -> {
                    issues += "$key was outside [$minimum, $maximum] and was clipped"
                    minimum
                }
                decimal > maximum.toBigDecimal() -> {
                    issues += "$key was outside [$minimum, $maximum] and was clipped"
                    maximum
                }
                else -> decimal.intValueExact()
            }
        }

        /**
         * Follows the same integer check and clipping as int, over the Long range.
         */
        fun long(key: String, defaultValue: Long, minimum: Long, maximum: Long): Long {
            val decimal = decimal(key) ?: return defaultValue
            if (decimal.stripTrailingZeros().scale() > 0) {
                issues += "$key must be an integer and used its default"
                return defaultValue
            }
            return when {
                decimal < minimum.toBigDecimal() -> {
                    issues += "$key was outside [$minimum, $maximum] and was clipped"
                    minimum
                }
                decimal > maximum.toBigDecimal() -> {
                    issues += "$key was outside [$minimum, $maximum] and was clipped"
                    maximum
                }
                else -> decimal.longValueExact()
            }
        }

        /**
         * Unlike the other readers, this returns null for a present but unusable value so the
         * caller can reject the whole file. A value of 1.0 yields 1, while 1.5 or 1e10 throws in
         * intValueExact and is reported.
         */
        fun optionalExactInt(key: String, defaultValue: Int): Int? {
            if (!root.has(key)) return defaultValue
            val decimal = decimal(key) ?: return null
            return try {
                decimal.intValueExact()
            } catch (_: ArithmeticException) {
                issues += "$key must be an integer"
                null
            }
        }

        private fun decimal(key: String): BigDecimal? {
            // Shared by the numeric readers; null means missing or unusable, and only the unusable
            // case records an issue.
            val value = root[key] ?: return null
            val primitive = value as? JsonPrimitive
            if (primitive == null || !primitive.isNumber) {
                issues += "$key must be a JSON number and used its default"
                return null
            }
            return try {
                // Number text that BigDecimal cannot represent is reported here instead of
                // propagating.
                primitive.asBigDecimal
            } catch (_: NumberFormatException) {
                issues += "$key must be a finite JSON number and used its default"
                null
            }
        }
    }

    /**
     * Keeps only the first line of the message, capped at 240 characters, and uses the exception's
     * class name when there is no message.
     */
    private fun Exception.safeMessage(): String = message?.lineSequence()?.firstOrNull()?.take(240) ?: javaClass.simpleName
}
