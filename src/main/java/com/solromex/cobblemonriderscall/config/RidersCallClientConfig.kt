/*
 * Holds the client camera settings and the checks that turn raw species, form and aspect text into
 * validated identity text. Each check trims its input and fails through require with
 * IllegalArgumentException, so a caller needs to catch only that one exception type.
 */
package com.solromex.cobblemonriderscall.config

data class RidersCallClientConfig(
    val configVersion: Int = CONFIG_VERSION,
    val cinematicCameraEnabled: Boolean = true,
    val cameraDistanceOverrides: CameraDistanceOverrides = CameraDistanceOverrides.EMPTY
) {
    companion object {
        const val CONFIG_VERSION = 2
        const val LEGACY_CONFIG_VERSION = 1
        const val MAX_OVERRIDES = 1024

        @JvmField
        val DEFAULT = RidersCallClientConfig()

        @JvmField
        val SAFE_DISABLED = DEFAULT.copy(cinematicCameraEnabled = false)
    }
}

// Namespaced resource identifier, e.g. "namespace:path".
private val SPECIES_ID_PATTERN = Regex("^[a-z0-9_.-]+:[a-z0-9/._-]+$")

internal fun normalizeSpeciesId(value: String): String {
    val normalized = value.trim()
    // Only lowercase characters are allowed, so " mod:species_a " passes as "mod:species_a" but
    // "Mod:Species" fails.
    require(SPECIES_ID_PATTERN.matches(normalized)) { "species must be a namespaced resource identifier" }
    return normalized
}

internal fun normalizeIdentityText(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.isNotEmpty()) { "$label must not be empty" }
    // Runs after trimming, so a tab or newline inside the text is rejected, while one at either
    // end is removed.
    require(normalized.none { it.isISOControl() }) { "$label must not contain control characters" }
    return normalized
}

// Normalizes each aspect, then drops duplicates and sorts the result.
internal fun normalizeAspects(values: Collection<String>): List<String> =
    values.map { normalizeIdentityText(it, "aspect") }.distinct().sorted()
