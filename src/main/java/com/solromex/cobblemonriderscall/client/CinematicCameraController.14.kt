package com.solromex.cobblemonriderscall.client

import net.minecraft.class_5498

internal class CinematicCameraController {

    /**
     * Camera transition state; only one phase at a time, with tick counters advancing from the
     * moment the phase began.
     */
    private sealed interface State {
        data object Idle : State
        data class RestoringFront(val elapsedTicks: Int) : State
        /**
         * Holds the camera type and starting distance and anchor so the exit can return to them; a
         * null anchor means none was captured.
         */
        data class Exiting(
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val startAnchor: AnchorFrame?,
            val elapsedTicks: Int,
        ) : State
    }

    data class TargetRefreshResult(
        val updated: Boolean,
        val visibleNow: Boolean,
    )

}
