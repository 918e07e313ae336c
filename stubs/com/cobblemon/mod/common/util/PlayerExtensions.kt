// Stand-in for Cobblemon's player extension functions: the party, and whether the player is in battle or busy.
package com.cobblemon.mod.common.util

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import net.minecraft.class_3222

fun class_3222.party(): PlayerPartyStore = Cobblemon.storage.getParty(this)

fun class_3222.isInBattle(): Boolean = party().inBattle

fun class_3222.isPartyBusy(): Boolean = party().busy
