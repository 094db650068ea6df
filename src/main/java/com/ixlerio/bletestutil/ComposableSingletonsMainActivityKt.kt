package com.ixlerio.bletestutil

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlerio.bletestutil.ui.theme.BleTestUtilTheme

// Shared composable lambdas for the MainActivity content and preview.
internal object ComposableSingletonsMainActivityKt {
    /**
     * Receives the Scaffold's inner padding, so the greeting never overlaps areas the Scaffold
     * reserves.
     */
    internal val `lambda-1`: @Composable (PaddingValues) -> Unit = { it: PaddingValues ->
        Greeting(
            "Android", Modifier.padding(paddingValues = it)
        )
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Scaffold(modifier = Modifier.fillMaxSize(), content = `lambda-1`)
    }

    /**
     * BleTestUtilTheme sits outermost, so the Scaffold and greeting inherit its styling.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        BleTestUtilTheme(content = `lambda-2`)
    }

    /**
     * Shows the greeting without theme, Scaffold or inset padding.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        Greeting("Android")
    }
}
