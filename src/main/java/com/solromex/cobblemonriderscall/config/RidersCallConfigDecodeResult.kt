/*
 * Bundles a decoded config, its reader messages and the acceptance flag.
 */
package com.solromex.cobblemonriderscall.config

data class RidersCallConfigDecodeResult(
    val config: RidersCallConfig,
    val issues: List<String>,
    val accepted: Boolean,
)
