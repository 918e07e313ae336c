// Stand-in for Cobblemon's Pokemon: species, form, aspects, state, health, riding data, owner, send-out and recall.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState
import com.cobblemon.mod.common.pokemon.activestate.PokemonState
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.pokemon.riding.RidingProperties
import java.util.UUID
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222

/** The owner is the player whose party holds the Pokemon. */
open class Pokemon @JvmOverloads constructor(
    var species: Species = Species("Bulbasaur"),
    var form: FormData = FormData(),
    var uuid: UUID = UUID.randomUUID(),
) {
    var aspects: Set<String> = emptySet()
    var state: PokemonState = InactivePokemonState()

    /** Fainted at 0. */
    var currentHealth: Int = 20
    var tetheringId: UUID? = null
    var effectiveScale: Float = 1.0F
    var rideStamina: Float = 1.0F

    /** Set by the party store that holds the Pokemon. */
    internal var party: PlayerPartyStore? = null

    val riding: RidingProperties get() = form.riding

    val entity: PokemonEntity? get() = (state as? SentOutState)?.entity

    fun isFainted(): Boolean = currentHealth <= 0

    fun getOwnerUUID(): UUID? = party?.playerUuid

    @get:JvmName("ownerUUIDValue")
    val ownerUUID: UUID? get() = getOwnerUUID()

    fun getOwnerEntity(): class_3222? = party?.player?.takeIf { it.method_5667() == getOwnerUUID() }

    /**
     * Makes an entity for the Pokemon at the position and runs `mutation` on it before it enters the
     * level; then the Pokemon is sent out as it. The caller publishes POKEMON_SENT_POST.
     */
    fun sendOut(level: class_3218, position: class_243, illusion: Any?, mutation: (PokemonEntity) -> Unit = {}): PokemonEntity? {
        // This stub ignores illusion, while Cobblemon applies it to the new entity.
        val created = PokemonEntity(level, this)
        created.method_33574(position)
        created.method_6174(getOwnerUUID())
        mutation(created)
        level.addEntity(created)
        state = SentOutState(created)
        return created
    }

    /** Back to storage: inactive, and any sent-out entity is removed. */
    fun recall() {
        val sentOut = entity
        state = InactivePokemonState()
        if (sentOut != null && !sentOut.method_31481()) sentOut.method_31472()
    }
}
