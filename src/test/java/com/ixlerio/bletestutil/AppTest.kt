/*
 * Checks the app's screens, its service start and ResizeUtil under Robolectric, using Screen.kt's
 * helpers to drive activities and read the Compose semantics tree. Each test shows its own
 * activities, and tearDown closes them so that no composition carries over into the next test. The
 * tests cover MainActivity's start sequence, the two broadcast boxes of MainActivity2,
 * ResizeUtil's scaling and the previews.
 */
package com.ixlerio.bletestutil

import android.Manifest
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlerio.hdylight.ui.bleTest.BleTestService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun tearDown() = closeActivities()

    @Test
    fun startRequestsPermissionsStartsTheServiceAndShowsTheTestScreen() {
        val app = RuntimeEnvironment.getApplication()
        val controller = show(MainActivity::class.java)
        val activity = controller.get()

        // A single request, with code 1, covers scanning, connecting, location and the
        // connected-device foreground service.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("foreground_channel"))
        assertEquals(BleTestService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(texts(activity).containsAll(listOf("蓝牙测试", "开始")))

        // Destroying the activity stops the service it started.
        controller.destroy()
        assertEquals(BleTestService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aTapOnEitherBoxAdvertisesThePayloadUnlessUnsupported() {
        bluetoothOn()
        val adapter = shadowOf(bluetoothAdapter())
        adapter.setIsMultipleAdvertisementSupported(true)
        val activity = show(MainActivity2::class.java).get()
        val advertiser = shadowOf(bluetoothAdapter().bluetoothLeAdvertiser)

        // Exactly two clickable nodes exist. Each tap advertises the current payload, empty here,
        // under manufacturer key 0x5A80, and the request count is still 1 after every tap.
        nodes(activity).filter { SemanticsActions.OnClick in it.config }.also { assertEquals(2, it.size) }.forEach {
            it.config[SemanticsActions.OnClick].action!!()
            assertArrayEquals(byteArrayOf(), advertiser.lastAdvertisingData.manufacturerSpecificData[0x5A80])
            assertEquals(1, advertiser.advertisementRequestCount)
        }

        // Once multiple advertisement is reported as unsupported, starting again sends nothing
        // new: the last data is still the empty payload, not the byte that was set just before.
        adapter.setIsMultipleAdvertisementSupported(false)
        BluetoothBroadcast.getInstance().setByteArray(byteArrayOf(1))
        BluetoothBroadcast.getInstance().startBluetoothAdvertising()
        assertArrayEquals(byteArrayOf(), advertiser.lastAdvertisingData.manufacturerSpecificData[0x5A80])
    }

    @Test
    fun resizeUtilScalesFromTheDesignInPortraitAndLandscape() {
        // At 320x470dp and xhdpi there are two px per dp. Design sizes scale with the screen, so
        // getWidth(39.3f) gives 32dp, getHeight(85.2f) gives 47dp and getTextSize(19.65f) gives
        // 16sp.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-port-xhdpi")
        show(MainActivity::class.java)
        val resize = ResizeUtil.getInstance()
        assertEquals(24.dp, resize.getStatusBarHeight())
        assertEquals(320.dp, resize.getMaxWidth())
        assertEquals(32.dp, resize.getWidth(39.3f))
        assertEquals(47.dp, resize.getHeight(85.2f))
        assertEquals(16.sp, resize.getTextSize(19.65f))
        assertEquals(20, resize.getDpToPx(10f))
        assertEquals(10, resize.getPxtoDp(20f))

        // In landscape the maximum width drops to 160dp and widths scale with it, so 39.3 now
        // gives 16dp. The same ResizeUtil instance picks up the new screen once the activity is
        // shown again.
        RuntimeEnvironment.setQualifiers("w470dp-h320dp-land")
        show(MainActivity::class.java)
        assertEquals(160.dp, resize.getMaxWidth())
        assertEquals(16.dp, resize.getWidth(39.3f))
    }

    @Test
    fun frostedGlassAndPreviewsCompose() {
        val activity = show(ComponentActivity::class.java).get()
        // Each setContent replaces the previous content on the same activity, so each check sees
        // only the latest preview.
        activity.setContent { GreetingPreview() }
        assertTrue(texts(activity).containsAll(listOf("蓝牙测试", "开始")))
        activity.setContent { GreetingPreview2() }
        assertEquals(2, nodes(activity).count { SemanticsActions.OnClick in it.config })
        activity.setContent { PreviewFrostedGlass() }
        // Collects every layout node's pixel size by walking the tree. The child-list getter is
        // internal to Compose UI, so it is reached through reflection.
        fun sizes(node: LayoutInfo): List<Pair<Int, Int>> = listOf(node.width to node.height) +
            (node.javaClass.getMethod("getFoldedChildren\$ui_release").invoke(node) as List<*>).flatMap { sizes(it as LayoutInfo) }
        // PreviewFrostedGlass must lay out some node at 200x200 px.
        assertTrue(200 to 200 in sizes(nodes(activity).first().layoutInfo))
    }
}
