package com.ixlerio.bletestutil

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlerio.bletestutil.ui.theme.BleTestUtilTheme

// Shared composable lambdas for the MainActivity2 content and preview.
internal object ComposableSingletonsMainActivity2Kt {
    /**
     * Gets the Scaffold's inner padding; applying it keeps the greeting out of space the Scaffold
     * reserves.
     */
    internal val `lambda-1`: @Composable (PaddingValues) -> Unit = { it: PaddingValues ->
        Greeting2(
            "Android", Modifier.padding(paddingValues = it)
        )
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Scaffold(modifier = Modifier.fillMaxSize(), content = `lambda-1`)
    }

    /**
     * The theme wraps the whole Scaffold, so both pick up BleTestUtilTheme styling.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        BleTestUtilTheme(content = `lambda-2`)
    }

    /**
     * Renders the greeting alone, with no theme, Scaffold or padding.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        Greeting2("Android")
    }
}
