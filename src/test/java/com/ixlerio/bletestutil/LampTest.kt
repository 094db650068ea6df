/*
 * Drives BleTestUtil against simulated lamps on Robolectric's Bluetooth shadows. It covers which
 * lamps get chosen, connection and service discovery, the send loop, RSSI reads and the dropping
 * of lamps. Every test starts with Bluetooth on and a fresh BleTestUtil, and tearDown switches
 * sending off, because the util's background loops outlive a test. Waiting goes through idle and
 * waitFor, since connection callbacks are posted to the main looper while the loops run on other
 * threads.
 */
package com.ixlerio.bletestutil

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import com.ixlerio.hdylight.ui.bleTest.BleTestService
import com.ixlerio.hdylight.ui.bleTest.BleTestUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LampTest {

    /**
     * This is a getter rather than a stored value, so after newBleTestUtil every access returns
     * the new instance.
     */
    private val util get() = BleTestUtil.getInstance()

    @Before
    fun setUp() {
        bluetoothOn()
        newBleTestUtil()
    }

    @After
    fun tearDown() {
        // Switches the send loop off so it stops writing to this test's lamps.
        util.isSend.value = false
        closeActivities()
    }

    /** A lamp advertising at [rssi] dBm. Asked, it answers later, as a real one: it connects, then its
     *  services ([offers], with fff3) are discovered. */
    private fun lamp(address: String, name: String?, rssi: Int, offers: String = "fff0"): BluetoothDevice {
        val device = bluetoothAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        // Answers connectGatt by posting connect to the main looper, and then service discovery
        // one round later. Callbacks therefore arrive only as the looper is idled.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(uuid(offers), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(uuid("fff3"),
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
            val main = Handler(Looper.getMainLooper())
            main.post {
                gatt.connect()
                shadowOf(gatt).addDiscoverableService(service)
                main.post { gatt.discoverServices() }
            }
        }
        shadowOf(bluetoothAdapter().bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0L))
        return device
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, so fff3 becomes
     * 0000fff3-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * Returns the newest connection, because a reconnect adds another gatt.
     */
    private fun gatt(device: BluetoothDevice) = shadowOf(shadowOf(device).bluetoothGatts.last())

    private fun connectedLamp(): BluetoothDevice {
        val device = lamp("AA:BB:CC:DD:EE:01", "ELBU-01", -60)
        util.scanDevice()
        idle()
        return device
    }

    @Test
    fun serviceRunsInTheForegroundAndScans() {
        val controller = Robolectric.buildService(BleTestService::class.java).create()
        val service = controller.get()

        assertEquals("foreground_channel", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.foregroundServiceType)
        val scanner = shadowOf(bluetoothAdapter().bluetoothLeScanner)
        // The scan is not yet active right after create, so it is polled for.
        waitFor { scanner.activeScans.isNotEmpty() }

        controller.destroy()
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun aScannedLampIsConnectedAndReadyToTalk() {
        val activity = launch(MainActivity::class.java)
        lamp("AA:BB:CC:DD:EE:01", "ELBU-01", -60)

        util.scanDevice()
        // Right after the scan, only the start of the connection has been reported. Reading the
        // screen idles the looper, which runs the posted connect and discovery.
        assertEquals("开始连接：AA:BB:CC:DD:EE:01", util.connectInfo.value)
        val shown = texts(activity)
        assertTrue(shown.contains("AA:BB:CC:DD:EE:01设备可通信"))
        assertTrue(shown.any { it.startsWith("已连接设备AA:BB:CC:DD:EE:01") })
    }

    @Test
    fun onlyNamedNearLampsNotYetTakenAreConnectedAndAtMostEight() {
        // None of these may be connected: LAMP-1 has an unknown prefix, MELK-2 is at -80 while
        // accepted lamps are at -70, and the third has no name.
        val others = listOf(lamp("AA:BB:CC:DD:EE:F1", "LAMP-1", -60),
            lamp("AA:BB:CC:DD:EE:F2", "MELK-2", -80), lamp("AA:BB:CC:DD:EE:F3", null, -60))
        // Names cycle by it % 3, so 1 gives MELK-1, 2 gives HYD-2 and 3 gives ELBU-3.
        val lamps = (1..9).map { lamp("AA:BB:CC:DD:EE:0$it", listOf("ELBU-", "MELK-", "HYD-")[it % 3] + it, -70) }
        Robolectric.buildService(BleTestService::class.java).create()

        // A second scan must not connect a lamp twice. Each connected lamp has exactly one gatt,
        // and eight of the nine fill macs.
        util.scanDevice()
        util.scanDevice()
        idle()
        others.forEach { assertTrue(shadowOf(it).bluetoothGatts.isEmpty()) }
        assertEquals(8, lamps.count { shadowOf(it).bluetoothGatts.size == 1 })
        assertEquals(1, lamps.count { shadowOf(it).bluetoothGatts.isEmpty() })
        assertEquals(8, util.macs.size)
    }

    @Test
    fun startSendsColourFramesAndReadsTheRssiUntilPaused() {
        val activity = launch(MainActivity::class.java)
        val gatt = gatt(connectedLamp())
        gatt.setRssi(-55)

        // Starting turns the button into 暂停, and the send loop writes colour frames, command 0x5,
        // to the lamp.
        tap(activity, "开始")
        assertTrue(texts(activity).contains("暂停"))
        waitFor { gatt.latestWrittenBytes != null }
        val frame = gatt.latestWrittenBytes
        assertEquals(listOf(0x1D, 0x5), frame.take(2).map { it.toInt() })
        assertEquals(0xd1.toByte(), frame[8])
        waitFor { texts(activity).contains("ELBU-01  AA:BB:CC:DD:EE:01  -55") }

        tap(activity, "暂停")
        // Allows 100 ms for the pause to take hold, then requires that no frame is written during
        // the next 700 ms.
        Thread.sleep(100)
        val last = gatt.latestWrittenBytes
        Thread.sleep(700)
        assertSame(last, gatt.latestWrittenBytes)
    }

    @Test
    fun aWeakOrFailedLampIsDroppedAndMayConnectAgain() {
        val activity = launch(MainActivity::class.java)
        val device = connectedLamp()
        val gatt = gatt(device)
        util.isSend.value = true

        // At -90 the lamp is still kept. One dBm weaker, at -91, its gatt is closed, its address
        // is freed from macs and the disconnect is reported.
        gatt.setRssi(-90)
        waitFor { texts(activity).contains("ELBU-01  AA:BB:CC:DD:EE:01  -90") }
        assertFalse(gatt.isClosed)
        gatt.setRssi(-91)
        waitFor { util.connectedDevices.value == "已连接设备" }
        util.isSend.value = false
        assertTrue(gatt.isClosed)
        assertNull(util.macs["AA:BB:CC:DD:EE:01"])
        assertEquals("断开连接：AA:BB:CC:DD:EE:01", util.connectInfo.value)

        // A dropped lamp may be taken again: the next scan opens a second gatt and lists the lamp
        // once more, with trailing spaces after each address.
        util.scanDevice()
        idle()
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
        assertEquals("已连接设备AA:BB:CC:DD:EE:01    ", util.connectedDevices.value)
        // A disconnect with status 133 closes the new gatt and puts the status into the message.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(gatt(device).isClosed)
        assertEquals("断开连接：AA:BB:CC:DD:EE:01  错误码：133", util.connectInfo.value)
    }

    @Test
    fun aLampWithoutTheLampServiceIsDroppedAndFreesItsPlace() {
        // Offering fff1 instead of fff0 leaves the lamp's service missing after discovery.
        val device = lamp("AA:BB:CC:DD:EE:02", "ELBU-02", -60, offers = "fff1")
        Robolectric.buildService(BleTestService::class.java).create()
        util.scanDevice()
        idle()
        assertTrue(gatt(device).isClosed)
        assertTrue(util.macs.isEmpty())
    }

    @Test
    fun thePanelListsReportedLampsUntilTheyAreGone() {
        val activity = launch(MainActivity::class.java)
        val device = connectedLamp()
        assertTrue(texts(activity).contains("ELBU-01  AA:BB:CC:DD:EE:01  -60"))

        // A clean disconnect, with status 0, takes the lamp off the panel.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(texts(activity).none { it.startsWith("ELBU-01") })
    }
}
