/*
 * Value key for a species, form name and form aspect list, each normalized by the factory;
 * equality and hashing cover all three, so the same species and name with different form aspects
 * give distinct keys.
 */
package com.solromex.cobblemonriderscall.config

/** Normalized species and form identity for camera distance overrides. */
class CameraFormKey private constructor(
    val speciesId: String,
    val formName: String,
    val formAspects: List<String>,
) {
    override fun equals(other: Any?): Boolean =
        other is CameraFormKey &&
            speciesId == other.speciesId &&
            formName == other.formName &&
            formAspects == other.formAspects

    override fun hashCode(): Int =
        ((speciesId.hashCode() * 31) + formName.hashCode()) * 31 + formAspects.hashCode()

    /**
     * Renders as species/name followed by the aspect list, for example x/y[a].
     */
    override fun toString(): String = "$speciesId/$formName$formAspects"

    companion object {
        @JvmStatic
        fun of(
            speciesId: String,
            formName: String,
            formAspects: Collection<String>,
        ): CameraFormKey = CameraFormKey(
            speciesId = normalizeSpeciesId(speciesId),
            formName = normalizeIdentityText(formName, "form name"),
            formAspects = normalizeAspects(formAspects),
        )
    }
}
