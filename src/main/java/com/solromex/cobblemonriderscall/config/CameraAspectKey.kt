/*
 * Value key pairing a species id with a full aspect list, both normalized in the factory, so
 * equality and hashing compare only the normalized forms; the private constructor forces every key
 * through of.
 */
package com.solromex.cobblemonriderscall.config

/** Exact normalized full aspect set, including Cobblemon aspects without forms. */
class CameraAspectKey private constructor(
    val speciesId: String,
    val aspects: List<String>,
) {
    override fun equals(other: Any?): Boolean =
        other is CameraAspectKey &&
            speciesId == other.speciesId &&
            aspects == other.aspects

    override fun hashCode(): Int = 31 * speciesId.hashCode() + aspects.hashCode()

    /**
     * Species id followed directly by the list text, for example x[a, b].
     */
    override fun toString(): String = speciesId + aspects

    companion object {
        @JvmStatic
        fun of(
            speciesId: String,
            aspects: Collection<String>,
        ): CameraAspectKey = CameraAspectKey(
            speciesId = normalizeSpeciesId(speciesId),
            aspects = normalizeAspects(aspects),
        )
    }
}
