package com.solromex.cobblemonriderscall.network

import com.cobblemon.mod.common.api.riding.RidingStyle
import net.minecraft.class_243
import net.minecraft.class_2960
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
    private val pose = Free3dMountPoseSync(0f, 0.6f, 0f, 0.8f, 10f, 20f)
    private fun sync(free3dPose: Free3dMountPoseSync? = null, style: RidingStyle = RidingStyle.AIR) =
        SuccessfulMountSync(target, style, 90f, class_243(0.1, 0.2, 0.3), class_243(0.0, 0.0, 0.4), free3dPose)

    @Test
    fun `call ride result round trips for versions 2, 3 and 4`() {
        val v2 = CallRideResultPayload(RidersCallProtocol.LEGACY_RESULT_VERSION, 7L, RidersCallResult.SUCCESS, sync())
        assertEquals(v2.copy(successfulMount = null), roundTrip(CallRideResultPayload.CODEC, v2))
        val v3 = CallRideResultPayload(RidersCallProtocol.MOTION_RESULT_VERSION, 8L, RidersCallResult.SUCCESS, sync())
        assertEquals(v3, roundTrip(CallRideResultPayload.CODEC, v3))
        for (mount in listOf(sync(), sync(pose))) {
            val v4 = CallRideResultPayload(RidersCallProtocol.VERSION, 9L, RidersCallResult.SUCCESS, mount)
            assertEquals(v4, roundTrip(CallRideResultPayload.CODEC, v4))
        }
        val failure = CallRideResultPayload(RidersCallProtocol.VERSION, 10L, RidersCallResult.TIMEOUT)
        assertEquals(failure, roundTrip(CallRideResultPayload.CODEC, failure))
    }

    @Test
    fun `unknown result and bad mount facts decode safely`() {
        val unknown = class_9129().method_52997(4).method_52974(1L).method_52997(99)
        assertEquals(RidersCallResult.GENERIC_FAILURE, CallRideResultPayload.CODEC.decode(unknown).result)

        val badStyle = class_9129().method_52997(4).method_52974(2L).method_52997(0)
            .method_10797(target).method_52997(9)
        repeat(7) { badStyle.method_52940(0.0) }
        badStyle.method_52997(0)
        val decodedStyle = CallRideResultPayload.CODEC.decode(badStyle)
        assertEquals(RidersCallResult.SUCCESS, decodedStyle.result)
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

    @Test
    fun `request, intent, approach and discard payloads round trip`() {
        val call = CallRidePayload(RidersCallProtocol.VERSION, 5, 42L)
        assertEquals(call, roundTrip(CallRidePayload.CODEC, call))
        // A slot of 200 narrowed to a byte reads back as -56, as the payload comment says.
        assertEquals((-56).toByte(), roundTrip(CallRidePayload.CODEC, call.copy(selectedSlot = 200.toByte())).selectedSlot)

        val intent = RideIntentPayload(RidersCallProtocol.VERSION, 42L, 3, RideInputIntent(-1, 0, 1, true))
        assertEquals(intent, roundTrip(RideIntentPayload.CODEC, intent))

        val frame = ApproachFramePayload(RidersCallProtocol.VERSION, 42L, 12, target, 1.5, 64.0, -3.25, 45f, -10f)
        assertEquals(frame, roundTrip(ApproachFramePayload.CODEC, frame))

        val discard = DiscardSummonedEntityPayload(
            RidersCallProtocol.VERSION, 42L, class_2960.method_60655("minecraft", "overworld"), 12, target, UUID.randomUUID()
        )
        assertEquals(discard, roundTrip(DiscardSummonedEntityPayload.CODEC, discard))
    }
}
