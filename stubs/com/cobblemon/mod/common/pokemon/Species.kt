// Stand-in for Cobblemon's Species: a species' display name and identifier.
package com.cobblemon.mod.common.pokemon

import net.minecraft.class_2960

class Species(
    val name: String,
    val resourceIdentifier: class_2960 = class_2960("cobblemon", name.lowercase()),
)
