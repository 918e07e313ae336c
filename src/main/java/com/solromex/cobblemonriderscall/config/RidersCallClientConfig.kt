package com.solromex.cobblemonriderscall.config

data class RidersCallClientConfig(
    val configVersion: Int = CONFIG_VERSION,
    val cinematicCameraEnabled: Boolean = true,
    val cameraDistanceOverrides: CameraDistanceOverrides = CameraDistanceOverrides.EMPTY
) {
    companion object {
        /**
         * Current version; encode always writes this, so a loaded version-1 file is saved back as
         * version 2.
         */
        const val CONFIG_VERSION = 2
        const val LEGACY_CONFIG_VERSION = 1
        const val MAX_OVERRIDES = 1024

        @JvmField
        val DEFAULT = RidersCallClientConfig()

        /**
         * Fallback returned whenever the whole file is rejected: default values with the cinematic
         * camera off.
         */
        @JvmField
        val SAFE_DISABLED = DEFAULT.copy(cinematicCameraEnabled = false)
    }
}
