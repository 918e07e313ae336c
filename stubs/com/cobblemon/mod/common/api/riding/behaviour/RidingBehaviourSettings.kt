// Stand-in for Cobblemon's RidingBehaviourSettings: a species' settings for one riding behaviour, named by its key.
package com.cobblemon.mod.common.api.riding.behaviour

import net.minecraft.class_2960

open class RidingBehaviourSettings(val key: class_2960)
