package com.ixlerio.bletestutil

import android.Manifest
import android.app.NotificationManager
import com.ixlerio.hdylight.ui.bleTest.BleTestService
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

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("foreground_channel"))
        assertEquals(BleTestService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(texts(activity).containsAll(listOf("蓝牙测试", "开始")))

        controller.destroy()
        assertEquals(BleTestService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
