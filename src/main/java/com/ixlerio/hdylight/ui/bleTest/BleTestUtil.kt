/*
 * Scans for Bluetooth LE devices whose names contain one of three substrings, connects to nearby
 * ones while fewer than eight are reserved, and, once a device exposes the fff0/fff3
 * characteristic, writes the same cycling colour command to every ready device every 500 ms while
 * isSend is true. init starts two endless coroutines: a scan cycle and a send loop. Three
 * concurrent maps keyed by device address track each device: macs reserves a slot when connecting
 * starts, gatts and writes are filled only after discovery, and all three are cleared on
 * disconnect or error. An RSSI read after each write disconnects devices that have drifted too far
 * away, and Compose state fields give the UI the thresholds, the send switch and status text.
 */
package com.ixlerio.hdylight.ui.bleTest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.ixlerio.bletestutil.BleDataUtil

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BleTestUtil {

    private var context: Context? = null
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bleScanner: BluetoothLeScanner? = null
    /**
     * Position in the eight-step colour sequence; only getSendData advances it, wrapping 7 back to
     * 0.
     */
    private var count = 0
    /**
     * Called for accepted scan hits, for every RSSI read, and with rssi -1000 when a device drops.
     */
    private var scanCallbackDevice: (name: String, address: String, rssi: Int) -> Unit =
        { _, _, _ -> }
    var stateCallback: (address: String, state: Int) -> Unit = { _, _ -> }

    /**
     * Address to GATT for devices whose service discovery succeeded; sendData also locks on this
     * map.
     */
    private var gatts = ConcurrentHashMap  <String, BluetoothGatt>()
    private var writes = ConcurrentHashMap  <String, BluetoothGattCharacteristic>()
    /**
     * Address to 0 for every device being connected or connected. An entry blocks a second connect
     * attempt, and the map's size enforces the eight-device cap.
     */
    var macs = ConcurrentHashMap<String, Int>()

    /**
     * Stored as a positive magnitude and negated when compared: with 75, a scan at -70 dBm
     * qualifies and one at -80 dBm does not.
     */
    var connectValue = mutableStateOf(75);//-75以上可连接
    /**
     * Also negated: with 90, an RSSI read of -92 dBm disconnects the device and -88 dBm keeps it.
     */
    var disconnectValue = mutableStateOf(90);//-90以下断开

    /**
     * The send loop keeps ticking while this is false, but sendData returns at once.
     */
    var isSend=mutableStateOf(false)

    var connectedDevices =mutableStateOf("")
    /**
     * Produces the label followed by each ready address and four spaces, in whatever order the map
     * iterates.
     */
    fun updateConnectedDevices(){
        var s="已连接设备"
        gatts.keys().iterator().forEach {
         s +="${it}    "
        }
        connectedDevices.value =s
    }
    var connectInfo =mutableStateOf("")
    fun updateConnectInfo(info:String){
        connectInfo.value=info
    }



    /**
     * Must run before scanning does anything, because bleScanner stays null until then. Each call
     * launches two more endless loops.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        bluetoothManager =
            this.context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager!!.adapter
        bleScanner = bluetoothAdapter!!.bluetoothLeScanner

        // Cycle: wait 2 s, scan for 5 s, stop, pause 2 s, request GC, and repeat for the life of
        // the process.
        CoroutineScope(Dispatchers.Default).launch {
            delay(2000L)
            while (true) {
                scanDevice()
                delay(5000L)
                stopScan()
                delay(2000L)
                System.gc()
            }
        }

        // One send per tick, so writes go out roughly every 500 ms plus the time sendData takes.
        CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                sendData()
                delay(500L)
            }
        }

    }


    fun setScanCallbackDevice1(scanCallbackDevice: (name: String, address: String, rssi: Int) -> Unit) {
        this.scanCallbackDevice = scanCallbackDevice
    }

    fun setStateCallback1(stateCallback: (address: String, state: Int) -> Unit) {
        this.stateCallback = stateCallback
    }

    @SuppressLint("MissingPermission")
    fun scanDevice() {
        // Stopping first keeps the same scanCallback from being registered twice when a scan is
        // already running.
        stopScan()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .build()
        // A null filter list reports all advertisers; name filtering happens in onScanResult.
        bleScanner?.startScan(null, settings, scanCallback)
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            if (result == null) return
            // Unnamed advertisers are ignored, and the name match is a case-sensitive substring
            // test.
            if (result.device.name == null) return
            if (!(result.device.name.contains("ELBU") ||
                        result.device.name.contains("MELK") ||
                        result.device.name.contains("HYD"))
            ) return
            val taken = macs[result.device.address]
            // Devices that pass the signal test but find all eight slots taken are still reported
            // to the UI without connecting. A later scan retries them.
            if (result.rssi > -(connectValue.value) && taken == null) {
                scanCallbackDevice(result.device.name, result.device.address, result.rssi)
                if (macs.size<8) {
                    macs.put(result.device.address, 0)
                    // Start time for the connection latency printed in onServicesDiscovered.
                    // Entries are overwritten on reconnect and never removed.
                    times.put(result.device.address, System.currentTimeMillis())
                    result.device.connectGatt(context!!, false, gattCallback)
                    updateConnectInfo("开始连接：${result.device.address}")
                }
            }

        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
        }
    }
    private var times: MutableMap<String, Long> = ConcurrentHashMap()
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Any non-success status is handled as a disconnect, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // The device stays out of gatts and writes until onServicesDiscovered
                        // accepts it.
                        gatt!!.discoverServices()
                        updateConnectInfo("连接成功：${gatt.device.address}")
                        println("onConnectionStateChange 连接成功")
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        gatts.remove(gatt!!.device.address)
                        writes.remove(gatt.device.address)
                        macs.remove(gatt.device.address)
                        // -1000 tells the UI the device is gone.
                        scanCallbackDevice(gatt.device.name, gatt.device.address, -1000)
                        repeat(11) { gatt.close() }
                        updateConnectInfo("断开连接：${gatt.device.address}")
                        updateConnectedDevices()
                    }
                }
            } else {
                // Same cleanup as a normal disconnect, which frees the device's slot in macs so
                // scanning can reconnect it. The status code is also shown.
                gatts.remove(gatt!!.device.address)
                writes.remove(gatt.device.address)
                macs.remove(gatt.device.address)
                scanCallbackDevice(gatt.device.name, gatt.device.address, -1000)
                repeat(11) { gatt.close() }
                updateConnectedDevices()
                updateConnectInfo("断开连接：${gatt.device.address}  错误码：$status")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            println("onServicesDiscovered 发现服务")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // If the fff0 service or its fff3 characteristic is missing, the device is
                // disconnected. The resulting onConnectionStateChange then removes it from macs.
                val characteristic = gatt!!.getService(
                    UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
                )?.getCharacteristic(
                    UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
                ) ?: return gatt.disconnect()
                // Incoming notifications reach onCharacteristicChanged, which does nothing with
                // them.
                gatt.setCharacteristicNotification(characteristic, true)
                println("characteristic 使能")
                // Devices enter gatts and writes only after service discovery succeeds, so
                // sendData never addresses a device that is still connecting. A device without
                // the characteristic, or whose discovery fails, is disconnected, which frees its
                // place in macs.
                gatts.put(gatt.device.address, gatt)
                writes.put(gatt.device.address, characteristic)
                updateConnectInfo("${gatt.device.address}设备可通信")
                updateConnectedDevices()
                // times always has this address here, because the scan callback stores it before
                // connectGatt.
                println(
                    "${gatt.device.address}连接耗时：${System.currentTimeMillis() - times[gatt.device.address]!!}ms"
                )
            } else gatt!!.disconnect()
        }


        // Results of the readRemoteRssi issued by sendData after each write. This is the only path
        // to an RSSI-based disconnect.
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            scanCallbackDevice(gatt!!.device.name, gatt.device.address, rssi)
            if (rssi < -(disconnectValue.value)) {
                gatt.disconnect()
            }
        }


        @SuppressLint("MissingPermission")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic, value: ByteArray
        ) {
            // Notification payloads are discarded.
            super.onCharacteristicChanged(gatt, characteristic, value)

        }


    }

    @SuppressLint("MissingPermission")
    fun sendData() {
        if (!isSend.value) return
        synchronized(gatts) {
            // Computed once per tick, so every ready device receives the same colour.
            val sendData = getSendData()
            gatts.keys.forEach {
                // Discovery and disconnects change gatts and writes on other threads, so a
                // device may be missing from either while this runs.
                val write = writes[it] ?: return@forEach
                write.setValue(sendData)
                gatts[it]?.writeCharacteristic(write)
                gatts[it]?.readRemoteRssi()
            }
        }
    }


    private fun getSendData(): ByteArray {
        // Pre-increment means the first call moves count from 0 to 1 (green). After count 7, the
        // next call gives 8, which resets to 0 (red). One full cycle is eight ticks, about 4 s.
        if (++count >= 8) count = 0;
        // Steps 0–6 use first argument 1 with RGB triples. Step 7 uses first argument 2 with 100,
        // 0, 0.
        val sendData: ByteArray = when (count) {
            0 -> BleDataUtil.getInstance().getNewColorData(1, 255, 0, 0)//红
            1 -> BleDataUtil.getInstance().getNewColorData(1, 0, 255, 0)//绿
            2 -> BleDataUtil.getInstance().getNewColorData(1, 0, 0, 255)//蓝
            3 -> BleDataUtil.getInstance().getNewColorData(1, 255, 255, 0)//黄
            4 -> BleDataUtil.getInstance().getNewColorData(1, 0, 255, 255)//青
            5 -> BleDataUtil.getInstance().getNewColorData(1, 255, 0, 255)//紫
            6 -> BleDataUtil.getInstance().getNewColorData(1, 255, 255, 255)//白
            else -> BleDataUtil.getInstance().getNewColorData(2, 100, 0, 0)
        }
        return sendData
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        bleScanner?.stopScan(scanCallback)
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Stops only the current scan. The scan loop restarts scanning on its next cycle, and
        // connections and the send loop continue.
        bleScanner?.stopScan(scanCallback)
    }


    companion object {
        private var bleUtil: BleTestUtil? = null
        /**
         * Created on first call and returned on every later call.
         */
        fun getInstance(): BleTestUtil {
            if (bleUtil == null) bleUtil = BleTestUtil()
            return bleUtil!!
        }
    }

}
