/*
 * Builds MainActivity's screen as three nested lambdas: themedContent wraps scaffold in
 * BleTestUtilTheme, and scaffold lays out a full-window Scaffold. That Scaffold gives its inner
 * padding to scaffoldContent, which draws Greeting inside it. Because each layer passes its
 * content inward, the theme reaches everything below it, while preview bypasses every layer and
 * draws Greeting alone.
 */
package com.ixlerio.bletestutil

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlerio.bletestutil.ui.theme.BleTestUtilTheme

// Shared composable lambdas for the MainActivity content and preview.
internal object MainActivityContent {
    /**
     * Receives the Scaffold's inner padding, so the greeting never overlaps areas the Scaffold
     * reserves.
     */
    internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
        Greeting(
            "Android", Modifier.padding(paddingValues = innerPadding)
        )
    }

    /**
     * Filling the window first means the padding handed to scaffoldContent is measured against the
     * whole screen.
     */
    internal val scaffold: @Composable () -> Unit = {
        Scaffold(modifier = Modifier.fillMaxSize(), content = scaffoldContent)
    }

    /**
     * BleTestUtilTheme sits outermost, so the Scaffold and greeting inherit its styling.
     */
    internal val themedContent: @Composable () -> Unit = {
        BleTestUtilTheme(content = scaffold)
    }

    /**
     * Shows the greeting without theme, Scaffold or inset padding.
     */
    internal val preview: @Composable () -> Unit = {
        Greeting("Android")
    }
}
