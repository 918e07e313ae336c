/*
 * Holds two immutable multiplier tables, one keyed by form and one by exact aspect set, capped
 * together at RidersCallClientConfig.MAX_OVERRIDES entries. Lookups try the aspect table first,
 * then the form table, then fall back to 1.00. Each with or without method copies a table, edits
 * the copy and builds a new instance, so the size check reruns on every change and callers holding
 * the old instance see nothing change.
 */
package com.solromex.cobblemonriderscall.config

/** Immutable camera override table; exact aspect overrides always have precedence. */
class CameraDistanceOverrides(
    formOverrides: Map<CameraFormKey, CameraDistanceMultiplier> = emptyMap(),
    exactAspectOverrides: Map<CameraAspectKey, CameraDistanceMultiplier> = emptyMap(),
) {
    /**
     * toMap copies the argument, so later edits to the caller's maps do not reach this table.
     */
    val formOverrides: Map<CameraFormKey, CameraDistanceMultiplier> = formOverrides.toMap()
    val exactAspectOverrides: Map<CameraAspectKey, CameraDistanceMultiplier> =
        exactAspectOverrides.toMap()

    init {
        // Counts both tables together; a with call that adds a new key when the total is already
        // at the cap throws IllegalArgumentException from here, while replacing an existing key
        // does not.
        require(this.formOverrides.size + this.exactAspectOverrides.size <= RidersCallClientConfig.MAX_OVERRIDES) {
            "camera distance overrides exceed 1024 entries"
        }
    }

    fun resolve(
        formKey: CameraFormKey,
        aspectKey: CameraAspectKey?,
    ): CameraDistanceMultiplier {
        aspectKey?.let { key ->
            exactAspectOverrides[key]?.let { return it }
        }
        return formOverrides[formKey] ?: CameraDistanceMultiplier.ONE
    }

    fun withFormOverride(
        key: CameraFormKey,
        multiplier: CameraDistanceMultiplier,
    ): CameraDistanceOverrides {
        val updated = formOverrides.toMutableMap()
        updated[key] = multiplier
        return CameraDistanceOverrides(updated, exactAspectOverrides)
    }

    fun withExactAspectOverride(
        key: CameraAspectKey,
        multiplier: CameraDistanceMultiplier,
    ): CameraDistanceOverrides {
        val updated = exactAspectOverrides.toMutableMap()
        updated[key] = multiplier
        return CameraDistanceOverrides(formOverrides, updated)
    }

    fun withoutFormOverride(key: CameraFormKey): CameraDistanceOverrides {
        // Returns this same instance when the key is absent, skipping the copy.
        if (key !in formOverrides) return this
        val updated = formOverrides.toMutableMap()
        updated.remove(key)
        return CameraDistanceOverrides(updated, exactAspectOverrides)
    }

    fun withoutExactAspectOverride(
        key: CameraAspectKey,
    ): CameraDistanceOverrides {
        if (key !in exactAspectOverrides) return this
        val updated = exactAspectOverrides.toMutableMap()
        updated.remove(key)
        return CameraDistanceOverrides(formOverrides, updated)
    }

    /**
     * Equality compares table contents, so two separately built instances with the same entries
     * are equal.
     */
    override fun equals(other: Any?): Boolean = other is CameraDistanceOverrides &&
        formOverrides == other.formOverrides &&
        exactAspectOverrides == other.exactAspectOverrides

    override fun hashCode(): Int = 31 * formOverrides.hashCode() + exactAspectOverrides.hashCode()

    override fun toString(): String =
        "CameraDistanceOverrides(formOverrides=$formOverrides, exactAspectOverrides=$exactAspectOverrides)"

    companion object {
        @JvmField
        val EMPTY = CameraDistanceOverrides()
    }
}
