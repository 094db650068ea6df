/*
 * Lists every entry of BleTestViewModel.devices as one white text line, with padding and text size
 * scaled through ResizeUtil.
 */
package com.ixlerio.bletestutil

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ixlerio.hdylight.ui.bleTest.BleTestViewModel

// 设备列表：名称、地址和最近的信号强度
@Composable
fun BluetoothDialog(viewModel: BleTestViewModel) {
    Column(modifier = Modifier.padding(ResizeUtil.getInstance().getWidth(16f))) {
        // Reading the state map here recomposes the list whenever an entry is added or removed; a
        // lamp shows as, for example, ELBU-01  AA:BB:CC:DD:EE:01  -60.
        viewModel.devices.forEach { (address, device) ->
            Text(
                text = "${device.first}  $address  ${device.second}",
                color = Color.White,
                fontSize = ResizeUtil.getInstance().getTextSize(14f)
            )
        }
    }
}
