/*
 * Runs as a started foreground service whose lifetime bounds BleTestUtil's work. On creation it
 * posts its notification, enters the foreground and only then initialises BleTestUtil, and on
 * destruction it stops BleTestUtil.
 */
package com.ixlerio.hdylight.ui.bleTest

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ixlerio.bletestutil.R

/**
 * Keeps the scan and send loops of BleTestUtil running in the foreground. Started, not bound.
 */
class BleTestService : Service() {

    override fun onCreate() {
        super.onCreate()
        // "foreground_channel" is created by MainActivity before it starts this service.
        val notification = NotificationCompat.Builder(this, "foreground_channel")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_name))
            .build()
        // Enters the foreground as a connected-device service before BleTestUtil.init, so the
        // scanning that init starts already runs under it.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        BleTestUtil.getInstance().init(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping BleTestUtil here ends its scan, as LampTest checks after destroy.
        BleTestUtil.getInstance().stop()
    }

    /**
     * Returning null refuses every bind request.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
