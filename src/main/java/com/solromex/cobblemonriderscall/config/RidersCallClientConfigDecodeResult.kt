/*
 * Bundles a decoded client config with its issue messages, an acceptance flag and optional version
 * details.
 */
package com.solromex.cobblemonriderscall.config

data class RidersCallClientConfigDecodeResult(
    val config: RidersCallClientConfig,
    val issues: List<String>,
    val accepted: Boolean,
    val sourceVersion: Int? = null,
    val migrationRequired: Boolean = false,
)
