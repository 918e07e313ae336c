/*
 * Checks that CallRideResultPayload.CODEC round trips ride results for each protocol version, and
 * that hand-built buffers with bad fields decode to a fallback instead of throwing. One shared
 * target, pose and success sync feed every case, and the raw buffers write their fields in the
 * codec's wire order.
 */
package com.solromex.cobblemonriderscall.network

import com.cobblemon.mod.common.api.riding.RidingStyle
import net.minecraft.class_243
import net.minecraft.class_9129
import net.minecraft.class_9139
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.UUID

class PayloadCodecTest {
    private fun <V> roundTrip(codec: class_9139<class_9129, V>, value: V): V {
        val buffer = class_9129()
        codec.encode(buffer, value)
        return codec.decode(buffer)
    }

    private val target = UUID.fromString("00000000-0000-0000-0000-0000000000aa")
    /**
     * The first four values give 0 + 0.36 + 0 + 0.64 = 1, a unit length. The hand-written 0.5, 0,
     * 0, 0.5 below gives 0.5, and that pose is rejected.
     */
    private val pose = Free3dMountPoseSync(0f, 0.6f, 0f, 0.8f, 10f, 20f)
    private fun sync(free3dPose: Free3dMountPoseSync? = null) =
        SuccessfulMountSync(target, RidingStyle.AIR, 90f, class_243(0.1, 0.2, 0.3), class_243(0.0, 0.0, 0.4), free3dPose)

    @Test
    fun `call ride result round trips for versions 2 and 3, and with a free-3D pose`() {
        val v2 = CallRideResultPayload(RidersCallProtocol.LEGACY_RESULT_VERSION, 7L, RidersCallResult.SUCCESS, sync())
        // The legacy version carries the result but not the mount facts.
        assertEquals(v2.copy(successfulMount = null), roundTrip(CallRideResultPayload.CODEC, v2))
        val v3 = CallRideResultPayload(RidersCallProtocol.MOTION_RESULT_VERSION, 8L, RidersCallResult.SUCCESS, sync())
        assertEquals(v3, roundTrip(CallRideResultPayload.CODEC, v3))
        val v4 = CallRideResultPayload(RidersCallProtocol.VERSION, 9L, RidersCallResult.SUCCESS, sync(pose))
        assertEquals(v4, roundTrip(CallRideResultPayload.CODEC, v4))
    }

    @Test
    fun `unknown result and bad mount facts decode safely`() {
        // Nothing follows code 99, so an unknown code reads no mount facts and falls back to
        // GENERIC_FAILURE.
        val unknown = class_9129().method_52997(4).method_52974(1L).method_52997(99)
        assertEquals(RidersCallResult.GENERIC_FAILURE, CallRideResultPayload.CODEC.decode(unknown).result)

        // Laid out as a real result (yaw, then six doubles, then the yaw-only pose kind) but for the riding style.
        val badStyle = class_9129().method_52997(4).method_52974(2L).method_52997(0)
            .method_10797(target).method_52997(9).method_52941(90f)
        // The 9 sits where the buffer below writes 0, outside the three RidingStyle entries. The
        // six doubles fill the sync's two class_243 vectors.
        repeat(6) { badStyle.method_52940(0.0) }
        badStyle.method_52997(0)
        val decodedStyle = CallRideResultPayload.CODEC.decode(badStyle)
        assertEquals(RidersCallResult.SUCCESS, decodedStyle.result)
        // A bad field drops only the mount facts, and the result stays SUCCESS.
        assertNull(decodedStyle.successfulMount)

        // A free-3D pose whose quaternion is not a unit one.
        val raw = class_9129().method_52997(4).method_52974(3L).method_52997(0).method_10797(target).method_52997(0)
            .method_52941(90f)
        repeat(6) { raw.method_52940(0.0) }
        raw.method_52997(1)
        listOf(0.5f, 0f, 0f, 0.5f, 0f, 0f).forEach { raw.method_52941(it) }
        val decodedPose = CallRideResultPayload.CODEC.decode(raw)
        assertEquals(RidersCallResult.SUCCESS, decodedPose.result)
        assertNull(decodedPose.successfulMount)
    }
}
