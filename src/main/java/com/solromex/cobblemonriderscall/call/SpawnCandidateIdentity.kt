/*
 * Immutable value naming one spawned candidate by dimension and entity and Pokémon identifiers;
 * data-class equality compares all five fields.
 */
package com.solromex.cobblemonriderscall.call

import java.util.UUID
import net.minecraft.class_1937
import net.minecraft.class_5321

internal data class SpawnCandidateIdentity(
    val dimension: class_5321<class_1937>,
    val entityId: Int,
    val entityUuid: UUID,
    val pokemonUuid: UUID,
    val requiresClientTombstone: Boolean
)
