/*
 * Runs a test screen that hands this activity to the BluetoothBroadcast singleton in onCreate
 * before setting content, so later taps can advertise through it. Greeting2 shows two identical
 * cyan 200 dp boxes, and tapping either one sets the advertising byte array and then starts
 * advertising, in that order.
 */
package com.ixlerio.bletestutil

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ixlerio.bletestutil.ui.theme.BleTestUtilTheme

class MainActivity2 : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // init comes before setContent, so the singleton is set up before either box can be
        // tapped.
        BluetoothBroadcast.getInstance().init(this)
        setContent {
            AppContent2()
        }
    }
}

// The theme, Scaffold and Greeting2 that setContent shows.
@Composable
fun AppContent2() {
    MainActivity2Content.themedContent()
}

@Composable
fun Greeting2(name: String, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .size(200.dp)
                .background(Color.Cyan).clickable {
                    // Each tap repeats both calls, setting the byte array before advertising
                    // starts; the second box runs the same pair.
                    BluetoothBroadcast.getInstance()
                        .setByteArray(byteArrayOf())
                    BluetoothBroadcast.getInstance().startBluetoothAdvertising()
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                                ""
            )
        }

        Box(
            modifier = Modifier
                .size(200.dp)
                .background(Color.Cyan).clickable {
                    BluetoothBroadcast.getInstance()
                        .setByteArray(byteArrayOf())
                    BluetoothBroadcast.getInstance().startBluetoothAdvertising()
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                                ""
            )
        }



    }




}

/**
 * Renders Greeting2 inside the app theme for the design preview only.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview2() {
    BleTestUtilTheme {
        Greeting2("Android")
    }
}
