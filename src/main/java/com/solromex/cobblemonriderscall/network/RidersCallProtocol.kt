/*
 * Version bytes for payloads; VERSION is current, the lower ones are older.
 */
package com.solromex.cobblemonriderscall.network

object RidersCallProtocol {
    const val LEGACY_RESULT_VERSION: Byte = 2
    const val MOTION_RESULT_VERSION: Byte = 3
    const val VERSION: Byte = 4
}
