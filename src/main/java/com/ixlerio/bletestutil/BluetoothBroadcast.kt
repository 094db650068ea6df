/*
 * Sends a byte payload as a non-connectable BLE advertisement under manufacturer id 0x5A80. init
 * must run first so that an adapter is available. setByteArray replaces the payload, and the new
 * payload is used on the next start. Each startBluetoothAdvertising call stops the previous
 * advertisement and starts a new one carrying the current payload, which times out after one
 * second.
 */
package com.ixlerio.bletestutil

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context

class BluetoothBroadcast {
    var bluetoothManager: BluetoothManager? = null
    var bluetoothAdapter: BluetoothAdapter? = null
    var start = 0x56
    var end = 0x87
    /**
     * Built once at construction from end, so changing end afterwards does not alter this array.
     */
    private var byteArray = byteArrayOf(
        0x01,
        0x56,
        0x24,
        0xbe.toByte(),
        end.toByte(),
        0xc0.toByte(),
        0x01,
        0x06,
        0x08,
        0x00,
    )  // 蓝牙广播数据


    /**
     * The same callback object is passed on every start, which lets stopAdvertising find and end
     * the previous run; results are only printed.
     */
    private val callback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            println("广播成功")
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            println("广播失败：$errorCode")
        }
    }

    /**
     * Until this runs, bluetoothAdapter stays null and startBluetoothAdvertising returns without
     * doing anything.
     */
    fun init(context: Context) {
        bluetoothManager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
    }

    fun setByteArray(byteArray: ByteArray) {
        this.byteArray = byteArray
    }


    fun startBluetoothAdvertising() {
        /*检查蓝牙适配器*/
        if (bluetoothAdapter == null || !bluetoothAdapter!!.isMultipleAdvertisementSupported) {
            /*当前系统不支持蓝牙广播*/
            return
        }
        // Stopping first lets the same callback be started again, since Android reports an
        // already-started error when a callback still in use is passed to startAdvertising.
        bluetoothAdapter!!.bluetoothLeAdvertiser.stopAdvertising(callback)

        /**
         * 封装广播的广播设置
         */
        val settings = AdvertiseSettings.Builder()
            /*设置广播模式，会影响广播间隔和功耗策略*/
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            /*设置广播的发射功率等级，发射功率越大，广播的传播距离越远*/
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            /*设置广播的类型，是否是可连接的*/
            .setConnectable(false)
            .setTimeout(1000)
            .build()

        /*封装广播时的数据*/
        val data = AdvertiseData.Builder()
            /*是否要发送当前设备的名称*/
            .setIncludeDeviceName(false)
            /*添加自定义的厂商数据*/
            .addManufacturerData(
                0x5A80, /*厂商id*/
                byteArray /*自定义想要广播的数据*/
            )
            .build()


        /*发起广播*/
        val advertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
        if (advertiser != null) {
            advertiser.startAdvertising(settings, data, callback)
        }
    }


    companion object {
        private var bluetoothBroadcast: BluetoothBroadcast? = null

        fun getInstance() : BluetoothBroadcast {
            if (bluetoothBroadcast == null) {
                bluetoothBroadcast = BluetoothBroadcast()
            }
            return bluetoothBroadcast!!
        }
    }
}
