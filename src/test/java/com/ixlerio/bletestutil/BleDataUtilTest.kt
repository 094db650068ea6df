/*
 * Checks every frame that BleDataUtil builds against its expected bytes. A frame is nine bytes: a
 * fixed first byte, the command, six payload bytes padded with 0xff, and a fixed last byte.
 */
package com.ixlerio.bletestutil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class BleDataUtilTest {

    private val data = BleDataUtil.getInstance()

    /** The frame as unsigned numbers, after checking its nine bytes: 0x1D, [command], ..., 0xd1. */
    private fun payload(command: Int, frame: ByteArray): List<Int> {
        // Masking with 0xff turns signed bytes into 0..255, so 0xff compares as 255 rather than
        // -1.
        val bytes = frame.map { it.toInt() and 0xff }
        assertEquals(9, bytes.size)
        assertEquals(listOf(0x1D, command), bytes.take(2))
        assertEquals(0xd1, bytes[8])
        return bytes.subList(2, 8)
    }

    @Test
    fun framesCarryTheirRules() {
        assertEquals(listOf(3, 0x0f, 0xff, 0xff, 0xff, 0xff), payload(0x4, data.getNewOpenOrCloseData(3, true)))
        assertEquals(0x00, payload(0x4, data.getNewOpenOrCloseData(3, false))[1])
        assertEquals(listOf(1, 255, 0, 128, 0xff, 0xff), payload(0x5, data.getNewColorData(1, 255, 0, 128)))
        assertEquals(listOf(0, 80, 0xff, 0xff, 0xff, 0xff), payload(0x1, data.getNewBrightnessData(brightness = 80)))
        assertEquals(listOf(7, 0xff, 0xff, 0xff, 0xff, 0xff), payload(0x2, data.getNewSpeedData(7)))
        assertEquals(listOf(2, 9, 0xff, 0xff, 0xff, 0xff), payload(0x3, data.getNewModelData(2, 9)))
        assertEquals(listOf(5, 0xff, 0xff, 0xff, 0xff, 0xff), payload(0x7, data.getNewSensitivityData(5)))
        // The mic model is not copied as given: 2 is sent as 3.
        assertEquals(listOf(3, 0xff, 0xff, 0xff, 0xff, 0xff), payload(0x6, data.getNewExternalMicModel(2)))
        // Points are sent low byte first: 300 is 0x012C, so 0x2C goes out before 0x01.
        assertEquals(listOf(0x2C, 0x01, 0xff, 0xff, 0xff, 0xff), payload(0x8, data.getNewPointData(300)))
        // The last flag sets the top bit of the fifth byte, turning 0x05 into 0x85. A true second
        // flag gives 0x0f, as in the open frame.
        assertEquals(listOf(1, 0x0f, 7, 30, 0x85, 0xff), payload(0xa, data.getNewSetTimerData(1, true, 7, 30, 0x05, true)))
        assertEquals(0x05, payload(0xa, data.getNewSetTimerData(1, false, 7, 30, 0x05, false))[4])
        // Each colour order has its own code; RGB and any unknown string, lower case included,
        // give 1.
        val orders = listOf("RBG", "BRG", "BGR", "GRB", "GBR", "RGB", "rbg")
        assertEquals(listOf(2, 3, 4, 5, 6, 1, 1), orders.map { payload(0x9, data.getNewLineSequenceData(it))[0] })

        assertEquals(listOf(0x2, 0xff, 0xff, 0xff, 0xff, 0xff), payload(0xb, data.getNewSynchronizationTimeData(false)))
        // With sync on, bytes 1 to 3 hold the current hour, minute and second, and byte 4 holds
        // Calendar's day of week. The encoded time may be at most one second behind now.
        val time = payload(0xb, data.getNewSynchronizationTimeData(true))
        val now = Calendar.getInstance()
        val sent = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, time[1]); set(Calendar.MINUTE, time[2]); set(Calendar.SECOND, time[3]) }
        assertEquals(listOf(0x1, now.get(Calendar.DAY_OF_WEEK), 0xff), listOf(time[0], time[4], time[5]))
        assertTrue(now.timeInMillis - sent.timeInMillis in 0..1000)
    }
}
