// Stand-in for Cobblemon's ClientStorageManager: the client's party and the party slot selected in the HUD.
package com.cobblemon.mod.common.client.storage

class ClientStorageManager {
    /** The local player's party as the client knows it. */
    val party: ClientParty = ClientParty()

    /** The selected party slot, 0-based (the HUD selection). */
    var selectedSlot: Int = 0
}
