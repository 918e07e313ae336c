/*
 * Turns a Pokemon into a form key and an exact-aspect key and looks both up in the override table,
 * reporting the multiplier and which table supplied it. The single-argument resolve reads the
 * table from RidersCallClientConfigManager.current() on each call.
 */
package com.solromex.cobblemonriderscall.config

import com.cobblemon.mod.common.pokemon.Pokemon

/** Resolves camera distance scaling for a concrete Pokemon instance. */
object CameraDistanceProfiles {
    enum class Source {
        DEFAULT,
        FORM,
        APPEARANCE,
    }

    data class Identity(
        val formKey: CameraFormKey,
        val appearanceKey: CameraAspectKey,
    )

    data class Resolution(
        val multiplier: CameraDistanceMultiplier,
        val source: Source,
    )

    /**
     * Any IllegalArgumentException while building either key gives null, which resolve maps to
     * 1.00 with Source.DEFAULT.
     */
    fun identity(pokemon: Pokemon): Identity? = try {
        val species = pokemon.species.resourceIdentifier.toString()
        val form = pokemon.form
        Identity(
            formKey = CameraFormKey.of(
                speciesId = species,
                formName = form.name,
                formAspects = form.aspects.toList(),
            ),
            appearanceKey = CameraAspectKey.of(species, pokemon.aspects.toList()),
        )
    } catch (_: IllegalArgumentException) {
        null
    }

    fun resolve(pokemon: Pokemon): Resolution {
        val identity = identity(pokemon) ?: return Resolution(
            CameraDistanceMultiplier.ONE,
            Source.DEFAULT,
        )
        return resolve(identity, RidersCallClientConfigManager.current().cameraDistanceOverrides)
    }

    /**
     * Same order as CameraDistanceOverrides.resolve, aspect match first, then form, then 1.00, but
     * it also records which source matched.
     */
    fun resolve(identity: Identity, overrides: CameraDistanceOverrides): Resolution {
        overrides.exactAspectOverrides[identity.appearanceKey]?.let {
            return Resolution(it, Source.APPEARANCE)
        }
        overrides.formOverrides[identity.formKey]?.let {
            return Resolution(it, Source.FORM)
        }
        return Resolution(CameraDistanceMultiplier.ONE, Source.DEFAULT)
    }

    /**
     * Returns raw hundredths, for example 150 for 1.50.
     */
    fun multiplierHundredths(pokemon: Pokemon): Int =
        resolve(pokemon).multiplier.hundredths
}
