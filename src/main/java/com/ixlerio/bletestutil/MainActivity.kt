package com.ixlerio.bletestutil

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import com.ixlerio.hdylight.ui.bleTest.BleTestService

class MainActivity : ComponentActivity() {

    private var intent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from Android 12. The legacy Bluetooth
        // and location permissions are requested on every version.
        val permission = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission.add(Manifest.permission.BLUETOOTH_CONNECT)
            permission.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        permission.add(Manifest.permission.BLUETOOTH)
        permission.add(Manifest.permission.BLUETOOTH_ADMIN)
        permission.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permission.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permission.add(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)
        ResizeUtil.getInstance().init(this)

        // Request code 1 identifies this request in the permission result callback. The service
        // below starts without waiting for the user's answer.
        ActivityCompat.requestPermissions(
            this,
            permission.toTypedArray(),
            1
        )
        // A channel must exist before a notification can be posted to it, so it is created before
        // the service starts.
        createNotificationChannel(this)
        intent = Intent(this, BleTestService::class.java)
        // Started, not bound. onDestroy stops it again.
        startService(intent)

        setContent {
            AppContent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (intent!=null){
            stopService(intent)
        }
    }

    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0, so nothing is created on older
        // versions. Registering the same id again does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "foreground_channel",
                "Foreground Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                enableLights(true)
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
