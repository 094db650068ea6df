/*
 * Holds the scan results that the screen shows; they are filled by a callback that init registers
 * on BleTestUtil.
 */
package com.ixlerio.hdylight.ui.bleTest

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel

class BleTestViewModel : ViewModel() {

    // 扫描到的设备：地址 -> (名称, 最近的信号强度)
    val devices = mutableStateMapOf<String, Pair<String, Int>>()

    /**
     * Until init runs, devices stays empty.
     */
    fun init() {
        BleTestUtil.getInstance().setScanCallbackDevice1 { name, address, rssi ->
            // -1000 reports a device that has gone.
            if (rssi == -1000) devices.remove(address) else devices[address] = name to rssi
        }
    }
}
