/*
 * Converts between JSON text and RidersCallClientConfig using Gson's tree model. decode parses the
 * text, requires an object root, reads the version and then each field. A bad field adds a message
 * to a shared issues list and falls back, instead of throwing. An unparsable file, a non-object
 * root or an unusable version yields SAFE_DISABLED with false as the third, positional result
 * argument. Override rows are checked one at a time, so a bad row is skipped without affecting the
 * rest. encode always writes the current version and sorts the rows, so equal content always
 * produces the same text.
 */
package com.solromex.cobblemonriderscall.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.math.BigDecimal

object RidersCallClientConfigCodec {
    private const val FORM_SCOPE = "form"
    private const val APPEARANCE_SCOPE = "appearance"
    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()

    fun decode(json: String): RidersCallClientConfigDecodeResult {
        val root = try {
            JsonParser.parseString(json)
        } catch (exception: Exception) {
            // Any parser exception rejects the whole file; safeMessage keeps only the first line
            // of the exception message, cut to 240 characters.
            return rejected("client configuration JSON could not be parsed: ${exception.safeMessage()}")
        }
        if (!root.isJsonObject) {
            return rejected("client configuration root must be a JSON object")
        }
        return decodeObject(root.asJsonObject)
    }

    fun encode(config: RidersCallClientConfig): String {
        val root = JsonObject().apply {
            // Writes CONFIG_VERSION whatever config.configVersion holds, so saving a config
            // decoded from a version 1 file upgrades that file to version 2.
            addProperty("configVersion", RidersCallClientConfig.CONFIG_VERSION)
            addProperty("cinematicCameraEnabled", config.cinematicCameraEnabled)
            add("cameraDistanceOverrides", encodeOverrides(config.cameraDistanceOverrides))
        }
        return gson.toJson(root) + System.lineSeparator()
    }

    private fun decodeObject(root: JsonObject): RidersCallClientConfigDecodeResult {
        val issues = mutableListOf<String>()
        // null means the key was present but unusable, and readVersion has already recorded why; a
        // missing key counts as version 1.
        val version = readVersion(root, issues)
        // A null version is never in the range, so it takes this rejecting branch together with
        // out-of-range numbers such as 0 or 3.
        if (version !in
            RidersCallClientConfig.LEGACY_CONFIG_VERSION..RidersCallClientConfig.CONFIG_VERSION
        ) {
            // Only non-null versions get this message, because a null version already has its
            // issue recorded.
            version?.let { issues += "configVersion $it is unsupported; expected 1 or 2" }
            return RidersCallClientConfigDecodeResult(
                config = RidersCallClientConfig.SAFE_DISABLED,
                issues = issues,
                false,
                sourceVersion = version
            )
        }
        // Version 1 files never read overrides, even when the key is present, so their overrides
        // always come out empty.
        val overrides = if (version == RidersCallClientConfig.CONFIG_VERSION) {
            readOverrides(root, issues)
        } else {
            CameraDistanceOverrides.EMPTY
        }
        // Overrides were read first, so their issues come before any cinematicCameraEnabled issue
        // in the list; the new config takes the default configVersion even when the source was
        // version 1.
        return RidersCallClientConfigDecodeResult(
            config = RidersCallClientConfig(
                cinematicCameraEnabled = readCinematicCameraEnabled(root, issues),
                cameraDistanceOverrides = overrides
            ),
            issues = issues,
            true,
            sourceVersion = version,
            migrationRequired = version == RidersCallClientConfig.LEGACY_CONFIG_VERSION
        )
    }

    private fun readVersion(root: JsonObject, issues: MutableList<String>): Int? {
        if (!root.has("configVersion")) {
            return RidersCallClientConfig.LEGACY_CONFIG_VERSION
        }
        val primitive = root["configVersion"].takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        if (primitive?.isNumber != true) {
            issues += "configVersion must be an integer"
            return null
        }
        return try {
            // intValueExact throws when there is a nonzero fraction or the value does not fit an
            // Int: 2.0 gives 2, while 2.5 and 1e10 are rejected.
            primitive.asBigDecimal.intValueExact()
        } catch (_: ArithmeticException) {
            issues += "configVersion must be an integer"
            null
        } catch (_: NumberFormatException) {
            issues += "configVersion must be an integer"
            null
        }
    }

    private fun readCinematicCameraEnabled(root: JsonObject, issues: MutableList<String>): Boolean {
        if (!root.has("cinematicCameraEnabled")) {
            // A missing key means enabled, but a present value of the wrong type, such as the
            // string "true", falls back to false below.
            return true
        }
        val primitive = root["cinematicCameraEnabled"].takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        if (primitive?.isBoolean == true) {
            return primitive.asBoolean
        }
        issues += "cinematicCameraEnabled must be a JSON boolean and used its safe fallback"
        return false
    }

    private fun readOverrides(
        root: JsonObject,
        issues: MutableList<String>
    ): CameraDistanceOverrides {
        // A missing array is not an issue; only a present value of the wrong type is reported.
        if (!root.has("cameraDistanceOverrides")) return CameraDistanceOverrides.EMPTY
        val element = root["cameraDistanceOverrides"]
        if (!element.isJsonArray) {
            issues += "cameraDistanceOverrides must be a JSON array and used its empty fallback"
            return CameraDistanceOverrides.EMPTY
        }

        val array = element.asJsonArray
        // With 1500 entries, one issue is recorded and only indexes 0 to 1023 are read.
        if (array.size() > RidersCallClientConfig.MAX_OVERRIDES) {
            issues += "cameraDistanceOverrides exceeded 1024 entries; extra entries were ignored"
        }
        // Re-putting an existing key in a LinkedHashMap replaces its value but keeps its first
        // position, so the last duplicate's value wins at the earliest slot.
        val formRows = LinkedHashMap<CameraFormKey, CameraDistanceMultiplier>()
        val aspectRows = LinkedHashMap<CameraAspectKey, CameraDistanceMultiplier>()
        for (index in 0 until minOf(array.size(), RidersCallClientConfig.MAX_OVERRIDES)) {
            val path = "cameraDistanceOverrides[$index]"
            val item = array[index]
            if (!item.isJsonObject) {
                issues += "$path must be a JSON object and was ignored"
                continue
            }
            val row = item.asJsonObject
            // Each reader records its own issue, so continue needs no message. scope, species and
            // multiplier are all checked before the scope's value, so a row with an unknown scope
            // and no species reports only the species.
            val scope = row.readRequiredString("scope", path, issues) ?: continue
            val species = row.readRequiredString("species", path, issues) ?: continue
            val multiplier = row.readMultiplier(path, issues) ?: continue
            // The comparison is case-sensitive, so "Form" falls through to the else branch.
            when (scope) {
                FORM_SCOPE -> {
                    val form = row.readRequiredString("form", path, issues) ?: continue
                    val aspects = row.readRequiredStringArray("formAspects", path, issues) ?: continue
                    // Key construction does the identity checks; only IllegalArgumentException is
                    // caught, and its message is added to the row's issue.
                    val key = try {
                        CameraFormKey.of(species, form, aspects)
                    } catch (exception: IllegalArgumentException) {
                        issues += "$path has an invalid form identity and was ignored: ${exception.safeMessage()}"
                        continue
                    }
                    // put returns the earlier value, so a non-null result means an earlier row in
                    // this array built an equal key.
                    if (formRows.put(key, multiplier) != null) {
                        issues += "$path duplicated a form identity; the last valid value was used"
                    }
                }
                APPEARANCE_SCOPE -> {
                    val aspects = row.readRequiredStringArray("aspects", path, issues) ?: continue
                    val key = try {
                        CameraAspectKey.of(species, aspects)
                    } catch (exception: IllegalArgumentException) {
                        issues += "$path has an invalid appearance identity and was ignored: ${exception.safeMessage()}"
                        continue
                    }
                    if (aspectRows.put(key, multiplier) != null) {
                        issues += "$path duplicated an appearance identity; the last valid value was used"
                    }
                }
                else -> issues += "$path scope must be 'form' or 'appearance' and was ignored"
            }
        }
        return CameraDistanceOverrides(formRows, aspectRows)
    }

    private fun JsonObject.readRequiredString(
        key: String,
        path: String,
        issues: MutableList<String>
    ): String? {
        // A JSON null, a number or an object all fail the isString check; the number 5 is rejected
        // rather than read as "5".
        val primitive = takeIf { has(key) }?.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        if (primitive?.isString == true) {
            return primitive.asString
        }
        issues += "$path.$key must be a JSON string and the entry was ignored"
        return null
    }

    private fun JsonObject.readRequiredStringArray(
        key: String,
        path: String,
        issues: MutableList<String>
    ): List<String>? {
        val array = takeIf { has(key) }?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        if (array == null) {
            issues += "$path.$key must be a JSON string array and the entry was ignored"
            return null
        }
        val values = ArrayList<String>(array.size())
        for ((index, item) in array.withIndex()) {
            val primitive = item.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
            // One non-string element discards the whole row, while an empty array is accepted as
            // an empty list.
            if (primitive?.isString != true) {
                issues += "$path.$key[$index] must be a JSON string and the entry was ignored"
                return null
            }
            values += primitive.asString
        }
        return values
    }

    private fun JsonObject.readMultiplier(
        path: String,
        issues: MutableList<String>
    ): CameraDistanceMultiplier? {
        val primitive = takeIf { has("multiplier") }?.get("multiplier")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        if (primitive?.isNumber != true) {
            issues += "$path.multiplier must be a JSON number and the entry was ignored"
            return null
        }
        val decimal = try {
            // Number text that cannot become a BigDecimal, such as a non-finite value, lands here.
            primitive.asBigDecimal
        } catch (_: NumberFormatException) {
            issues += "$path.multiplier must be a finite JSON number and the entry was ignored"
            return null
        }
        // Checks scale, not value: 1.5 and 1.50 pass, while 1.125 and even 1.100 are rejected.
        // Exponent forms such as 1E+1 have a negative scale and pass this check.
        if (decimal.scale() > 2) {
            issues += "$path.multiplier must have at most two decimal places and the entry was ignored"
            return null
        }
        // null means the value is outside the range named in the issue below; for example, 4.01
        // gives null.
        val multiplier = CameraDistanceMultiplier.fromBigDecimal(decimal)
        if (multiplier == null) {
            issues += "$path.multiplier must be in [0.50, 4.00] and the entry was ignored"
        }
        // Returns null after recording the issue, so the row is skipped by the caller's elvis
        // continue.
        return multiplier
    }

    private fun encodeOverrides(overrides: CameraDistanceOverrides): JsonArray {
        val array = JsonArray()
        // Rows are sorted by species, then form, then the aspects joined with NUL. NUL sorts below
        // every other character, so ["a","b"] comes before ["ab"], and ["a"] before ["a","b"]. All
        // form rows are written before any appearance row.
        overrides.formOverrides.entries
            .sortedWith(
                compareBy(
                    { it.key.speciesId },
                    { it.key.formName },
                    { it.key.formAspects.joinToString("\u0000") }
                )
            )
            .forEach { (key, multiplier) ->
                array.add(JsonObject().apply {
                    addProperty("scope", FORM_SCOPE)
                    addProperty("species", key.speciesId)
                    addProperty("form", key.formName)
                    add("formAspects", encodeStringArray(key.formAspects))
                    add("multiplier", encodeMultiplier(multiplier))
                })
            }
        // Same NUL-joined ordering, by species and then aspects.
        overrides.exactAspectOverrides.entries
            .sortedWith(compareBy({ it.key.speciesId }, { it.key.aspects.joinToString("\u0000") }))
            .forEach { (key, multiplier) ->
                array.add(JsonObject().apply {
                    addProperty("scope", APPEARANCE_SCOPE)
                    addProperty("species", key.speciesId)
                    add("aspects", encodeStringArray(key.aspects))
                    add("multiplier", encodeMultiplier(multiplier))
                })
            }
        return array
    }

    private fun encodeStringArray(values: List<String>): JsonArray {
        return JsonArray().apply { values.forEach { add(it) } }
    }

    private fun encodeMultiplier(multiplier: CameraDistanceMultiplier): JsonPrimitive {
        // Writes hundredths at scale 2, so 150 is written as 1.50; that has exactly two decimal
        // places, which readMultiplier accepts on the next load.
        return JsonPrimitive(BigDecimal.valueOf(multiplier.hundredths.toLong(), 2))
    }

    private fun rejected(issue: String): RidersCallClientConfigDecodeResult {
        // Used only for parse failures and a non-object root; no sourceVersion is passed because
        // no version was read.
        return RidersCallClientConfigDecodeResult(
            config = RidersCallClientConfig.SAFE_DISABLED,
            issues = listOf(issue),
            false
        )
    }

    private fun Exception.safeMessage(): String {
        // Falls back to the exception's class name only when there is no message at all.
        return message?.lineSequence()?.firstOrNull()?.take(240) ?: javaClass.simpleName
    }
}
