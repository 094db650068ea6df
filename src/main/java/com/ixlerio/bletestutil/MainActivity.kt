/*
 * Runs the Bluetooth test screen. onCreate requests Bluetooth and location permissions, hands the
 * activity to ResizeUtil, creates a notification channel, starts BleTestService and sets the
 * Compose content, in that order, and onDestroy stops the same service through the saved intent.
 * Greeting builds a BleTestViewModel, calls its init, and lays out a title bar, a start/pause
 * toggle, two status texts and a list holding BluetoothDialog. The toggle and status texts read
 * and write state on the BleTestUtil singleton rather than on the view model, and most sizes come
 * from ResizeUtil.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import com.ixlerio.bletestutil.ui.theme.BleTestUtilTheme
import com.ixlerio.hdylight.ui.bleTest.BleTestService
import com.ixlerio.hdylight.ui.bleTest.BleTestUtil
import com.ixlerio.hdylight.ui.bleTest.BleTestViewModel

class MainActivity : ComponentActivity() {

    /**
     * Held so onDestroy can stop the service this activity started; it stays null until onCreate
     * assigns it.
     */
    private var serviceIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val permission = mutableListOf<String>()
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31, so they join the request
        // only there, while the older permissions below are added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission.add(Manifest.permission.BLUETOOTH_CONNECT)
            permission.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        permission.add(Manifest.permission.BLUETOOTH)
        permission.add(Manifest.permission.BLUETOOTH_ADMIN)
        permission.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permission.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permission.add(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)
        // Runs before setContent, so ResizeUtil already has this activity when Greeting first asks
        // it for sizes.
        ResizeUtil.getInstance().init(this)

        // The request is asynchronous, so onCreate goes on to start the service and show content
        // without waiting for the user's answer; request code 1 tags the result.
        ActivityCompat.requestPermissions(
            this,
            permission.toTypedArray(),
            1
        )
        createNotificationChannel(this)
        serviceIntent = Intent(this, BleTestService::class.java)
        // Started with startService rather than startForegroundService, and stopped again in
        // onDestroy.
        startService(serviceIntent)

        setContent {
            AppContent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops only the service started through this saved intent.
        if (serviceIntent!=null){
            stopService(serviceIntent)
        }
    }

    fun createNotificationChannel(context: Context) {
        // NotificationChannel exists only from API 26, so on older versions no channel is made and
        // the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "foreground_channel",
                "Foreground Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                enableLights(true)
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // Calling this again on a later onCreate with the same id keeps the existing channel,
            // updating only its name and description.
            notificationManager.createNotificationChannel(channel)
        }
    }
}

// The theme, Scaffold and Greeting that setContent shows.
@Composable
fun AppContent() {
    MainActivityContent.themedContent()
}

@Composable
@androidx.compose.ui.tooling.preview.Preview(widthDp = 1152, heightDp = 2176, showBackground = true)
fun GreetingPreview() {
        BleTestUtilTheme {
            Greeting("Android")
        }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
        // remember keeps one view model across recompositions, but a new one is built, and init
        // runs again, whenever Greeting re-enters composition, such as after the activity is
        // recreated.
        val viewModel = remember { BleTestViewModel() }

        //init
        DisposableEffect(Unit) {
                // Keyed on Unit, so init runs once per entry into composition; onDispose is empty,
                // so nothing is released when Greeting leaves.
                viewModel.init()
                onDispose {}
        }

        Box(Modifier.fillMaxSize().background(color = Color.Black))

        //假导航
        Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = ResizeUtil.getInstance().getStatusBarHeight(), bottom = ResizeUtil.getInstance().getNavigationBarHeight())
                    .fillMaxWidth()
        ) {
                //返回栏
                Row(
                        modifier = Modifier
                            .padding(
                                    start = ResizeUtil.getInstance().getWidth(16f),
                                    top = ResizeUtil.getInstance().getWidth(8f),
                                    end = ResizeUtil.getInstance().getWidth(16f)
                            )
                            .height(ResizeUtil.getInstance().getWidth(40f))
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                        // The two equal-weight spacers split the free width and centre the title;
                        // because the title's end padding counts toward its width, the text itself
                        // sits half that padding left of centre.
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                                text = "蓝牙测试",
                                color = Color(0xFFF9F9F9),
                                modifier = Modifier.padding(end = ResizeUtil.getInstance().getWidth(40f)),
                                fontSize = ResizeUtil.getInstance().getTextSize(20f)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                }

                // Tapping flips BleTestUtil's isSend, and the label shows 暂停 (pause) while it is
                // true and 开始 (start) while it is false.
                Text(
                        text = if (BleTestUtil.getInstance().isSend.value) "暂停" else "开始",
                        modifier =  Modifier
                            .size(ResizeUtil.getInstance().getWidth(80f), ResizeUtil.getInstance().getWidth(40f))
                            .clickable {
                                    BleTestUtil.getInstance().isSend.value = !BleTestUtil.getInstance().isSend.value
                            },
                        color = Color.White,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                )

                // Shows BleTestUtil's connected-device text at 8 sp inside a fixed box of
                // getWidth(393f) by getWidth(100f).
                Text(
                        text = BleTestUtil.getInstance().connectedDevices.value,
                        modifier =  Modifier
                            .size(ResizeUtil.getInstance().getWidth(393f), ResizeUtil.getInstance().getWidth(100f)),
                        color = Color.White,
                        fontSize = 8.sp,
                        textAlign = TextAlign.Center
                )

                Text(
                        text =BleTestUtil.getInstance().connectInfo.value,
                        modifier =  Modifier
                            .size(ResizeUtil.getInstance().getWidth(393f), ResizeUtil.getInstance().getWidth(100f)),
                        color = Color.White,
                        textAlign = TextAlign.Center

                )

                //todo 此处使用LazyColumn是否差异很大？
                LazyColumn(
                        modifier = Modifier
                            .padding(ResizeUtil.getInstance().getWidth(16f))
                            .fillMaxWidth()
                            .weight(1f)
                            .background(
                                    color = Color(0x4D464646),
                                    shape = RoundedCornerShape(ResizeUtil.getInstance().getWidth(20f))
                            )
                ) {
                // A one-element array gives the list exactly one item, so the LazyColumn only
                // frames BluetoothDialog in the rounded panel, and weight(1f) gives it the height
                // left below the texts.
                items(arrayOf(0)) {
                        if (it == 0) {
                                BluetoothDialog(viewModel)
                        }
                }
        }
        }
}
