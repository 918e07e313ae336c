/*
 * Reports a configuration request's success, whether anything changed, the reason, and the
 * resulting snapshot.
 */
package com.solromex.cobblemonriderscall.config

data class RidersCallClientConfigUpdateResult(
    val success: Boolean,
    val changed: Boolean,
    val message: String,
    val config: RidersCallClientConfig
)
