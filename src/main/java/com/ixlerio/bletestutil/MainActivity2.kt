package com.ixlerio.bletestutil

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity2 : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The Bluetooth broadcast helper gets this activity before the Compose content is set.
        BluetoothBroadcast.getInstance().init(this)
        setContent {
            AppContent2()
        }
    }
}
