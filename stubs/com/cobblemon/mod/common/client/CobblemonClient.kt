// Stand-in for Cobblemon's CobblemonClient: the client's view of the player's storage (the party and its selected slot).
package com.cobblemon.mod.common.client

import com.cobblemon.mod.common.client.storage.ClientStorageManager

object CobblemonClient {
    /** The client's copy of the local player's storage; the host fills it. */
    @JvmStatic
    var storage: ClientStorageManager = ClientStorageManager()
}
