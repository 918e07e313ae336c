// Stand-in for Cobblemon's CompositeSettings: a composite behaviour's child behaviour settings, the first one the default.
package com.cobblemon.mod.common.api.riding.behaviour.types.composite

import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings

class CompositeSettings(val behaviours: List<RidingBehaviourSettings>) : RidingBehaviourSettings(CompositeBehaviour.KEY) {
    init {
        require(behaviours.isNotEmpty()) { "A composite behaviour needs at least one child behaviour" }
    }
}
